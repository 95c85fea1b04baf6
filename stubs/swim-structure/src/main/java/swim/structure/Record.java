// Stand-in for the value model's records: attributes, slots and values, in order.
package swim.structure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Record extends Value implements Iterable<Item> {

  private final List<Item> items = new ArrayList<>();

  private Record() {
  }

  public static Record create() {
    return new Record();
  }

  /**
   * Returns the record so calls can be chained; swim's Record follows List, and its add returns a
   * boolean.
   */
  public Record add(Item item) {
    this.items.add(item);
    return this;
  }

  public Record slot(String key, String value) {
    return add(Slot.of(key, Text.from(value)));
  }

  public Record slot(String key, long value) {
    return add(Slot.of(key, Num.from(value)));
  }

  public Record slot(String key, boolean value) {
    return add(Slot.of(key, Bool.from(value)));
  }

  public Record attr(String name, Value value) {
    return add(new Attr(name, value));
  }

  private Value find(Class<? extends Field> kind, String key) {
    for (Item item : this.items) {
      if (kind.isInstance(item) && item.key().equals(Text.from(key))) {
        return item.toValue();
      }
    }
    return absent();
  }

  @Override
  public Value get(String key) {
    return find(Slot.class, key);
  }

  @Override
  public Value getAttr(String name) {
    return find(Attr.class, name);
  }

  @Override
  public Record commit() {
    // Returns this unchanged, so add still works afterwards; swim's commit makes the record
    // immutable.
    return this;
  }

  @Override
  public Iterator<Item> iterator() {
    return this.items.iterator();
  }

  @Override
  int rank() {
    return 5;
  }

  /**
   * Item by item, and a record that is a prefix of the other first.
   */
  @Override
  int compareSame(Item that) {
    final List<Item> others = ((Record) that).items;
    for (int i = 0; i < this.items.size() && i < others.size(); i++) {
      final int order = this.items.get(i).compareTo(others.get(i));
      if (order != 0) {
        return order;
      }
    }
    return Integer.compare(this.items.size(), others.size());
  }

  @Override
  public int hashCode() {
    return this.items.hashCode();
  }

}
