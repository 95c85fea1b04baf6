// Stand-in for the host's stage: a small pool of threads that runs the tasks bound to it.
package swim.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class Stage {

  private final ExecutorService executor;

  public Stage(int threads) {
    this.executor = Executors.newFixedThreadPool(threads, runnable -> {
      final Thread thread = new Thread(runnable, "stage");
      thread.setDaemon(true);
      return thread;
    });
  }

  public void task(AbstractTask task) {
    task.stage = this;
  }

  void execute(Runnable run) {
    try {
      this.executor.execute(run);
    } catch (RejectedExecutionException ex) {
      throw new IllegalStateException("The stage has stopped.", ex);
    }
  }

  /**
   * Runs that were already scheduled still run; later cues throw.
   */
  public void stop() {
    this.executor.shutdown();
  }

}
