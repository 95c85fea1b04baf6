// Stand-in for the value model's text.
package swim.structure;

public final class Text extends Value {

  private final String value;

  private Text(String value) {
    this.value = value;
  }

  public static Text from(String value) {
    return new Text(value);
  }

  @Override
  public String stringValue(String orElse) {
    return this.value;
  }

  @Override
  int rank() {
    return 4;
  }

  @Override
  int compareSame(Item that) {
    return this.value.compareTo(((Text) that).value);
  }

  @Override
  public int hashCode() {
    return this.value.hashCode();
  }

}
