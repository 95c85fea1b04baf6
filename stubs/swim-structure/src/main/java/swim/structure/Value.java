// Stand-in for the value model's values: each read gives orElse when the value is not of that kind.
package swim.structure;

public abstract class Value extends Item {

  private static final Value EXTANT = new Unit(1);

  private static final Value ABSENT = new Unit(0) {
    @Override
    public boolean isDefined() {
      return false;
    }
  };

  Value() {
  }

  public static Value extant() {
    return EXTANT;
  }

  public static Value absent() {
    return ABSENT;
  }

  public Value get(String key) {
    return absent();
  }

  public Value getAttr(String name) {
    return absent();
  }

  public long longValue(long orElse) {
    return orElse;
  }

  public String stringValue(String orElse) {
    return orElse;
  }

  public boolean booleanValue(boolean orElse) {
    return orElse;
  }

  public boolean isDefined() {
    return true;
  }

  @Override
  public Value toValue() {
    return this;
  }

  @Override
  public Value commit() {
    return this;
  }

  /**
   * Absent and extant: one instance each, told apart by rank.
   */
  private static class Unit extends Value {

    private final int rank;

    Unit(int rank) {
      this.rank = rank;
    }

    @Override
    int rank() {
      return this.rank;
    }

    @Override
    int compareSame(Item that) {
      return 0;
    }

    @Override
    public int hashCode() {
      return this.rank;
    }

  }

}
