// Stand-in for the value model's booleans.
package swim.structure;

public final class Bool extends Value {

  private final boolean value;

  private Bool(boolean value) {
    this.value = value;
  }

  public static Bool from(boolean value) {
    // Each call allocates a new instance here, whereas swim's Bool.from returns its shared true
    // and false instances.
    return new Bool(value);
  }

  @Override
  public boolean booleanValue(boolean orElse) {
    return this.value;
  }

  @Override
  int rank() {
    return 2;
  }

  @Override
  int compareSame(Item that) {
    return Boolean.compare(this.value, ((Bool) that).value);
  }

  @Override
  public int hashCode() {
    return Boolean.hashCode(this.value);
  }

  @Override
  public String toString() {
    return Boolean.toString(this.value);
  }

}
