// Stand-in for the value model's numbers: whole numbers of any size, and decimals.
package swim.structure;

import java.math.BigDecimal;
import java.math.BigInteger;

public final class Num extends Value {

  /**
   * A BigInteger for a whole number, a Double for a decimal.
   */
  private final Number value;

  private Num(Number value) {
    this.value = value;
  }

  public static Num from(long value) {
    return new Num(BigInteger.valueOf(value));
  }

  public static Num from(BigInteger value) {
    return new Num(value);
  }

  public static Num from(double value) {
    // Adding 0.0 turns -0.0 into 0.0, which it compares equal to.
    return new Num(value + 0.0);
  }

  private static BigDecimal exact(Number number) {
    return number instanceof Double ? new BigDecimal((Double) number) : new BigDecimal((BigInteger) number);
  }

  @Override
  public long longValue(long orElse) {
    return this.value.longValue();
  }

  @Override
  int rank() {
    return 3;
  }

  /**
   * By value; a whole number and a decimal of the same value order the whole number first.
   */
  @Override
  int compareSame(Item that) {
    final Number other = ((Num) that).value;
    final int order = exact(this.value).compareTo(exact(other));
    return order != 0 ? order : Boolean.compare(this.value instanceof Double, other instanceof Double);
  }

  @Override
  public int hashCode() {
    return this.value.hashCode();
  }

  @Override
  public String toString() {
    return this.value.toString();
  }

}
