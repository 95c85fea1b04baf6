// Stand-in for the recon parser: reads the text that ReconWriter writes, and store configs.
package swim.recon;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import swim.codec.Input;
import swim.codec.Parser;
import swim.structure.Attr;
import swim.structure.Bool;
import swim.structure.Item;
import swim.structure.Num;
import swim.structure.Record;
import swim.structure.Slot;
import swim.structure.Text;
import swim.structure.Value;

/**
 * A block is items apart by commas, semicolons or new lines: none is absent, one value is itself,
 * and anything else a record of the items.
 */
public final class ReconParser<I, V> {

  private String text;

  private int index;

  ReconParser() {
  }

  @SuppressWarnings("unchecked")
  public Parser<V> parseBlock(Input input) {
    this.text = input.readText();
    this.index = 0;
    try {
      return Parser.done((V) block(-1));
    } catch (IllegalArgumentException ex) {
      return Parser.error();
    }
  }

  private int peek() {
    return this.index < this.text.length() ? this.text.charAt(this.index) : -1;
  }

  private int next() {
    final int c = peek();
    this.index++;
    return c;
  }

  private IllegalArgumentException failure() {
    return new IllegalArgumentException("Unexpected input at " + this.index);
  }

  /**
   * Comments are not skipped here, unlike Recon, where # opens a comment to the end of the line,
   * so a # outside a string fails the parse.
   */
  private void skipSpace(boolean newLines) {
    int c = peek();
    while (c == ' ' || c == '\t' || c == '\r' || newLines && c == '\n') {
      this.index++;
      c = peek();
    }
  }

  private boolean atItemEnd() {
    final int c = peek();
    return c == ',' || c == ';' || c == '\n' || c == '}' || c == ')' || c == -1;
  }

  /**
   * Empty parentheses are extant, an empty text absent.
   */
  private Value block(int close) {
    final List<Item> items = items(close);
    if (items.isEmpty()) {
      return close < 0 ? Value.absent() : Value.extant();
    } else if (items.size() == 1 && items.get(0) instanceof Value) {
      return (Value) items.get(0);
    }
    final Record record = Record.create();
    items.forEach(record::add);
    return record;
  }

  private List<Item> items(int close) {
    final List<Item> items = new ArrayList<>();
    skipSpace(true);
    while (peek() != close) {
      items.add(item());
      skipSpace(false);
      final int c = peek();
      if (c == ',' || c == ';' || c == '\n') {
        this.index++;
        skipSpace(true);
      } else if (c != close) {
        throw failure();
      }
    }
    this.index++;
    return items;
  }

  private Item item() {
    final Value value = value();
    skipSpace(false);
    if (peek() != ':') {
      return value;
    }
    this.index++;
    skipSpace(false);
    return new Slot(value, atItemEnd() ? Value.extant() : value());
  }

  /**
   * Attributes, then a value: a record's items join the attributes, another value follows them.
   */
  private Value value() {
    if (peek() != '@') {
      return primary();
    }
    final Record record = Record.create();
    while (peek() == '@') {
      this.index++;
      final String name = ident();
      Value value = Value.extant();
      if (peek() == '(') {
        this.index++;
        value = block(')');
      }
      record.add(new Attr(name, value));
      skipSpace(false);
    }
    if (!atItemEnd() && peek() != ':') {
      final Value value = primary();
      if (value instanceof Record) {
        ((Record) value).forEach(record::add);
      } else {
        record.add(value);
      }
    }
    return record;
  }

  /**
   * Bracketed markup and % data, which Recon has, are not read here and fail the parse.
   */
  private Value primary() {
    final int c = peek();
    if (c == '{') {
      this.index++;
      final Record record = Record.create();
      items('}').forEach(record::add);
      return record;
    } else if (c == '(') {
      this.index++;
      return block(')');
    } else if (c == '"') {
      return string();
    } else if (c == '-' || c >= '0' && c <= '9') {
      return number();
    }
    final String ident = ident();
    return "true".equals(ident) || "false".equals(ident) ? Bool.from("true".equals(ident)) : Text.from(ident);
  }

  /**
   * Only ASCII letters, underscores and later digits are taken, unlike Recon identifiers, which
   * may hold hyphens, so a name like max-size fails the parse at its hyphen.
   */
  private String ident() {
    final int start = this.index;
    int c = peek();
    while (c == '_' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z' || this.index > start && c >= '0' && c <= '9') {
      this.index++;
      c = peek();
    }
    if (this.index == start) {
      throw failure();
    }
    return this.text.substring(start, this.index);
  }

  private Value string() {
    final StringBuilder out = new StringBuilder();
    this.index++;
    int c = next();
    while (c != '"') {
      if (c == '\\') {
        c = next();
        c = c == 'n' ? '\n' : c == 'r' ? '\r' : c == 't' ? '\t' : c;
      }
      if (c < 0) {
        throw failure();
      }
      out.append((char) c);
      c = next();
    }
    return Text.from(out.toString());
  }

  private void digits() {
    while (peek() >= '0' && peek() <= '9') {
      this.index++;
    }
  }

  /**
   * A number with a point or an exponent is a decimal; a malformed one fails to parse.
   */
  private Value number() {
    // Hex such as 0x1F, which Recon reads, fails here at the x.
    final int start = this.index;
    if (peek() == '-') {
      this.index++;
    }
    digits();
    boolean decimal = false;
    if (peek() == '.') {
      decimal = true;
      this.index++;
      digits();
    }
    if (peek() == 'e' || peek() == 'E') {
      decimal = true;
      this.index++;
      if (peek() == '+' || peek() == '-') {
        this.index++;
      }
      digits();
    }
    final String number = this.text.substring(start, this.index);
    return decimal ? Num.from(Double.parseDouble(number)) : Num.from(new BigInteger(number));
  }

}
