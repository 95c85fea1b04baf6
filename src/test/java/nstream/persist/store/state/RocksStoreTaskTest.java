/*
 * Drives RocksStoreTask on a stage with a StoreState whose commit policy never fires, so runs
 * start only from explicit triggers, and records the batches in a RecordingStore. The helper sets
 * three values and triggers the task. The test then waits until the first commit is held at the
 * gate, leaving the other two values as backlog. Each test then shuts down or cancels the task and
 * opens the gate, and checks which single-value batches were committed and how many.
 */
package nstream.persist.store.state;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import nstream.persist.store.task.RocksStoreTask;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import swim.concurrent.Stage;
import swim.structure.Text;
import swim.structure.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RocksStoreTaskTest {

  private final Stage stage = new Stage(1);

  private final RecordingStore store = new RecordingStore();

  /**
   * The policy always answers false, so a size check never starts a run by itself.
   */
  private final StoreState state = new StoreState(size -> false);

  /**
   * A task whose first run writes one of three values, holds the other two, and waits at the gate.
   */
  private RocksStoreTask taskHoldingABacklog() throws InterruptedException {
    // The task is registered with the stage and given to the state as its trigger before any value
    // is set.
    final RocksStoreTask task = new RocksStoreTask(this.store, this.state, 1L);
    this.stage.task(task);
    this.state.setTaskRef(task);
    for (int i = 0; i < 3; i++) {
      this.state.openValueState(i, Value.extant()).set(Text.from("v" + i));
    }
    task.trigger();
    // Returns only once the first commit is blocked at the gate, holding one value while the other
    // two wait.
    this.store.entered.await();
    return task;
  }

  @AfterEach
  void stopStage() {
    this.stage.stop();
  }

  @Test
  void backlogIsWrittenOverSeveralRunsAndAShutdownDuringItStillWritesTheFinalChanges() throws InterruptedException {
    final RocksStoreTask task = taskHoldingABacklog();
    // The fourth value arrives while the first commit is still held, before shutdown is requested.
    this.state.openValueState(3L, Value.extant()).set(Text.from("v3"));
    final CountDownLatch latch = new CountDownLatch(1);
    assertTrue(task.shutdown(latch));
    this.store.gate.countDown();
    assertTrue(latch.await(5L, TimeUnit.SECONDS));
    // Each batch carries exactly one value, in id order, and the value set during the held commit
    // is still written by the shutdown.
    assertEquals(List.of(List.of("value 0 v0"), List.of("value 1 v1"), List.of("value 2 v2"), List.of("value 3 v3")),
        this.store.committed);
  }

  @Test
  void cancelWritesTheHeldBacklogOnce() throws InterruptedException {
    final RocksStoreTask task = taskHoldingABacklog();
    // A second cancel must not start another write of the same backlog.
    task.cancel();
    task.cancel();
    this.store.gate.countDown();
    for (int i = 0; i < 500 && this.store.committed.size() < 3; i++) {
      Thread.sleep(10L);
    }
    // The extra wait gives any duplicate commit time to appear before the size is checked to be
    // exactly three.
    Thread.sleep(50L);
    assertEquals(Set.of(List.of("value 0 v0"), List.of("value 1 v1"), List.of("value 2 v2")),
        new HashSet<>(this.store.committed));
    assertEquals(3, this.store.committed.size());
  }

}
