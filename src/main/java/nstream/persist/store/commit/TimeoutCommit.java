/*
 * Fires a commit only when two conditions hold: enough wall-clock milliseconds have passed since
 * the last successful trigger, and the pending size has reached a minimum. The last-trigger
 * timestamp is shared between callers and is advanced by compare-and-set, so among callers that
 * read the same previous timestamp only one can fire.
 */
package nstream.persist.store.commit;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;

public final class TimeoutCommit implements CommitPredicate {

  private static final AtomicLongFieldUpdater<TimeoutCommit> LAST_COMMITTED =
      AtomicLongFieldUpdater.newUpdater(TimeoutCommit.class, "lastCommitted");

  private final Clock clock;
  private final long minCommitInterval;
  private final long minCommitSize;
  private volatile long lastCommitted;

  public TimeoutCommit(final Clock clock,
                       final long minCommitInterval,
                       final long minCommitSize) {
    this.clock = clock;
    this.minCommitInterval = minCommitInterval;
    this.minCommitSize = minCommitSize;
    // The interval starts at construction, so no commit can fire until minCommitInterval ms have
    // elapsed.
    this.lastCommitted = clock.millis();
  }

  @Override
  public boolean triggerCommit(long commitSizeBytes) {
    final long prev = LAST_COMMITTED.get(this);
    final long now = clock.millis();
    if (now - prev >= minCommitInterval && commitSizeBytes >= minCommitSize) {
      // Only the caller whose CAS moves the timestamp from prev to now returns true. A racing
      // caller that read the same prev gets false. Example: with interval 1000, prev 5000 and now
      // 6200, a size at or above the minimum returns true and stores 6200.
      return LAST_COMMITTED.compareAndSet(this, prev, now);
    }
    return false;
  }
}
