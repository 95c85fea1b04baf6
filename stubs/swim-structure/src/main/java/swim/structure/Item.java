// Stand-in for the value model's base: a value, or a slot or attribute inside a record.
package swim.structure;

/**
 * Items order first by kind, then by content; equal items are those that compare as 0.
 */
public abstract class Item implements Comparable<Item> {

  Item() {
  }

  public Value key() {
    return Value.absent();
  }

  public abstract Value toValue();

  public Item commit() {
    return this;
  }

  /**
   * The place of this kind in the fixed order of kinds.
   */
  abstract int rank();

  /**
   * Compares with an item of the same rank.
   */
  abstract int compareSame(Item that);

  @Override
  public int compareTo(Item that) {
    final int order = Integer.compare(rank(), that.rank());
    return order != 0 ? order : compareSame(that);
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Item && compareTo((Item) other) == 0;
  }

  @Override
  public abstract int hashCode();

}
