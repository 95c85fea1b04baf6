// Stand-in for the recon writer: attributes as @name(value), records in braces, text bare when it
// is an identifier and quoted otherwise, extant as () and absent as nothing.
package swim.recon;

import java.nio.charset.StandardCharsets;

import swim.codec.Output;
import swim.codec.Writer;
import swim.structure.Attr;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Slot;
import swim.structure.Text;
import swim.structure.Value;

public final class ReconWriter {

  ReconWriter() {
  }

  static String write(Item item) {
    final StringBuilder out = new StringBuilder();
    writeItem(out, item);
    return out.toString();
  }

  private static boolean isIdent(String text) {
    return text.matches("[A-Za-z_][A-Za-z0-9_]*") && !"true".equals(text) && !"false".equals(text);
  }

  private static void writeItem(StringBuilder out, Item item) {
    if (item instanceof Attr) {
      out.append('@').append(item.key().stringValue(null));
      if (item.toValue() != Value.extant()) {
        out.append('(');
        writeAttrValue(out, item.toValue());
        out.append(')');
      }
    } else if (item instanceof Slot) {
      writeItem(out, item.key());
      out.append(':');
      if (item.toValue() != Value.extant()) {
        writeItem(out, item.toValue());
      }
    } else if (item instanceof Record) {
      writeRecord(out, (Record) item);
    } else if (item instanceof Text) {
      writeText(out, item.toValue().stringValue(null));
    } else if (item == Value.extant()) {
      out.append("()");
    } else if (item.toValue().isDefined()) {
      out.append(item);
    }
  }

  /**
   * A record of slots alone goes inside the parentheses without braces.
   */
  private static void writeAttrValue(StringBuilder out, Value value) {
    boolean slots = value instanceof Record && ((Record) value).iterator().hasNext();
    if (slots) {
      for (Item item : (Record) value) {
        slots &= item instanceof Slot;
      }
    }
    if (!slots) {
      writeItem(out, value);
      return;
    }
    String separator = "";
    for (Item item : (Record) value) {
      out.append(separator);
      writeItem(out, item);
      separator = ",";
    }
  }

  /**
   * Leading attributes come before the braces, which hold the other items.
   */
  private static void writeRecord(StringBuilder out, Record record) {
    boolean attrs = false;
    boolean braces = false;
    for (Item item : record) {
      if (item instanceof Attr && !braces) {
        attrs = true;
      } else {
        out.append(braces ? ',' : '{');
        braces = true;
      }
      writeItem(out, item);
    }
    if (braces) {
      out.append('}');
    } else if (!attrs) {
      out.append("{}");
    }
  }

  private static void writeText(StringBuilder out, String text) {
    if (isIdent(text)) {
      out.append(text);
      return;
    }
    out.append('"');
    for (char c : text.toCharArray()) {
      switch (c) {
        case '"':
        case '\\':
          out.append('\\').append(c);
          break;
        case '\n':
          out.append("\\n");
          break;
        case '\r':
          out.append("\\r");
          break;
        case '\t':
          out.append("\\t");
          break;
        default:
          out.append(c);
      }
    }
    out.append('"');
  }

  /**
   * Writes the whole text, or nothing when it does not fit: the writer is then not done.
   */
  public Writer<?, ?> writeValue(Output output, Value value) {
    return new Writer<>(output.write(write(value).getBytes(StandardCharsets.UTF_8)));
  }

}
