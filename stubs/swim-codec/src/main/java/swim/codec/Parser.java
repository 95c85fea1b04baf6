// Stand-in for the codec's parser state: done with a value, or not done when the input did not parse.
package swim.codec;

public final class Parser<O> {

  /**
   * Null when the input was not a complete, well-formed block.
   */
  private final O value;

  private Parser(O value) {
    this.value = value;
  }

  public static <O> Parser<O> done(O value) {
    return new Parser<>(value);
  }

  public static <O> Parser<O> error() {
    return new Parser<>(null);
  }

  public boolean isDone() {
    return this.value != null;
  }

  public O bind() {
    if (this.value == null) {
      throw new IllegalStateException("The input did not parse.");
    }
    return this.value;
  }

}
