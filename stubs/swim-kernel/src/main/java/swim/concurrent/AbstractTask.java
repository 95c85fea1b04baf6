// Stand-in for the host's task: cued to run on its stage, never on two threads at once.
package swim.concurrent;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class AbstractTask {

  private static final int IDLE = 0;

  private static final int CUED = 1;

  private static final int RUNNING = 2;

  /**
   * Running, with one more run cued after it.
   */
  private static final int RECUED = 3;

  private final AtomicInteger status = new AtomicInteger(IDLE);

  volatile Stage stage;

  public abstract void runTask();

  public boolean taskWillBlock() {
    return false;
  }

  public void taskDidCancel() {
  }

  /**
   * True when this call scheduled a run, false when one was already waiting to begin. Throws
   * IllegalStateException when no running stage holds the task.
   */
  public boolean cue() {
    final Stage stage = this.stage;
    if (stage == null) {
      throw new IllegalStateException("The task is not bound to a stage.");
    }
    while (true) {
      final int status = this.status.get();
      if (status == CUED || status == RECUED) {
        return false;
      } else if (this.status.compareAndSet(status, status == IDLE ? CUED : RECUED)) {
        if (status == IDLE) {
          schedule(stage);
        }
        return true;
      }
    }
  }

  private void schedule(Stage stage) {
    try {
      stage.execute(this::run);
    } catch (IllegalStateException ex) {
      this.status.set(IDLE);
      throw ex;
    }
  }

  private void run() {
    this.status.set(RUNNING);
    try {
      runTask();
    } finally {
      if (!this.status.compareAndSet(RUNNING, IDLE)) {
        this.status.set(CUED);
        final Stage stage = this.stage;
        if (stage != null) {
          schedule(stage);
        } else {
          this.status.set(IDLE);
        }
      }
    }
  }

  /**
   * Unbinds the task from its stage.
   */
  public void cancel() {
    this.stage = null;
    taskDidCancel();
  }

}
