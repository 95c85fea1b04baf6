// Stand-in for the value model's keyed items: slots and attributes.
package swim.structure;

import java.util.Objects;

/**
 * Package-private in this stub, whereas swim's Field is a public class.
 */
abstract class Field extends Item {

  private final Value key;

  private final Value value;

  Field(Value key, Value value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public Value key() {
    return this.key;
  }

  @Override
  public Value toValue() {
    return this.value;
  }

  @Override
  int compareSame(Item that) {
    final int order = this.key.compareTo(that.key());
    return order != 0 ? order : this.value.compareTo(that.toValue());
  }

  @Override
  public int hashCode() {
    return Objects.hash(rank(), this.key, this.value);
  }

}
