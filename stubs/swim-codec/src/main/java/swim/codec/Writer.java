// Stand-in for the codec's writer state: done once the whole output fit, else waiting for more room.
package swim.codec;

public final class Writer<I, O> {

  private final boolean done;

  public Writer(boolean done) {
    this.done = done;
  }

  public boolean isDone() {
    return this.done;
  }

  /**
   * Writing here never fails: a writer short of room is only not done yet.
   */
  public boolean isError() {
    return false;
  }

  public Throwable trap() {
    throw new IllegalStateException("The writer is not in error.");
  }

}
