package nstream.persist.store.task;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.rocksdb.Batch;
import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.store.state.BatchAssembler;
import nstream.persist.store.state.StoreState;

import swim.api.store.StoreException;
import swim.concurrent.AbstractTask;

/**
 * Task that commits updates to a {@link nstream.persist.rocksdb.RocksStoreApi} in batches prepared by
 * its associated {@link BatchAssembler}.
 */
public class RocksStoreTask extends AbstractTask implements CommitTrigger {

    /**
     * Field updaters give atomic get-and-set and compare-and-set on the volatile fields below. The
     * field names given here must match those declarations exactly.
     */
    private static final AtomicReferenceFieldUpdater<RocksStoreTask, CountDownLatch> SHUTDOWN_LATCH =
            AtomicReferenceFieldUpdater.newUpdater(RocksStoreTask.class, CountDownLatch.class, "shutdownLatch");

    private static final AtomicIntegerFieldUpdater<RocksStoreTask> TRIGGERED =
            AtomicIntegerFieldUpdater.newUpdater(RocksStoreTask.class, "triggered");

    /**
     * Container to read updates from.
     */
    private final StoreState state;

    /**
     * {@link RocksStoreApi} to update.
     */
    private final RocksStoreApi store;

    /**
     * Maximum amount of data to try and commit on every task iteration.
     */
    private final long maxBatchSize;

    /**
     * Trigger that indicates if additional {@link #runTask()} operations should be scheduled as this
     * task is flip-flopping between {@link Runnable#run()} semantics and {@link AbstractTask#runTask()}.
     */
    private volatile int triggered;

    /**
     * Latch used by external callers to indicate that the payload should start shutting down.
     * Also used internally to trigger a shutdown once all data is committed to the {@link RocksStoreApi}.
     */
    private volatile CountDownLatch shutdownLatch;

    /**
     * Locally held {@link BatchAssembler} that is written to the {@link RocksStoreApi} in chunks over
     * the course of this potentially very long task.
     */
    private BatchAssembler assembler;

    /**
     * Local reference to the {@link #shutdownLatch} that is only counted down once this class' state is
     * {@link TaskState#Stopped}
     */
    private CountDownLatch shuttingDown;

    /**
     * State the task is operating at.  The value affects how the {@link #runTask()} operation operates.
     */
    private TaskState taskState = TaskState.Running;

    /**
     * Starts Running with no latch, no pending trigger and no held assembler, so the first run
     * takes a fresh snapshot from the state.
     */
    public RocksStoreTask(RocksStoreApi store, StoreState state, long maxBatchSize) {
        this.store = store;
        this.state = state;
        this.maxBatchSize = maxBatchSize;

        // locally held writing variables
        this.assembler = null;

        this.triggered = 0;
        this.shutdownLatch = null;

        this.shuttingDown = null;
    }

    /**
     * Checks if the task should start to shutdown.
     *
     * @return true if the task should attempt to start the shutdown process.
     */
    private boolean checkShutdown() {

        // Atomic get+null so that this is a one time event
        CountDownLatch latch = SHUTDOWN_LATCH.getAndSet(this, null);

        // A null latch means either no shutdown was requested or another call already claimed it.
        // Either way the task state must stay as it is.
        if (latch == null) {
            return false;
        }

        // hold the latch but change the state to stopping so that no further cues can happen
        this.taskState = TaskState.Stopping;
        this.shuttingDown = latch;
        return true;
    }

    /**
     * Each run commits at most one batch of maxBatchSize and re-cues itself while data remains. A
     * large backlog is therefore spread over many runs.
     */
    @Override
    public void runTask() {

        // Once stopped, late cues do nothing, so the state is never read after the latch is
        // released.
        if (taskState == TaskState.Stopped) {
            return;
        }

        try {
            // grab a snapshot of the assembler
            BatchAssembler current;
            if (this.assembler == null) {
                if (checkShutdown()) {
                    current = state.takeFinal();
                } else {
                    current = state.takePending();
                }
                // The flag is cleared only when a new snapshot is taken. While a held assembler is
                // being drained, the flag is left for the check after commit.
                TRIGGERED.set(this, 0);
            } else {
                current = this.assembler;
            }

            try (Batch batch = store.createBatch()) {
                boolean hasMore = current.prepareBatch(batch, maxBatchSize);

                boolean didStop = false;
                if (hasMore) {
                    this.assembler = current;
                    // requires an additional cue
                    cue();
                } else if (taskState == TaskState.Stopping) {
                    // The final snapshot is fully written. The assembler is cleared before
                    // cancel(), so the cancellation path finds nothing left to write.
                    this.assembler = null;
                    didStop = true;
                } else if (checkShutdown()) {
                    // A shutdown arrived after a pending snapshot was drained. The following runs
                    // drain the final snapshot before stopping.
                    this.assembler = state.takeFinal();
                    // requires an additional cue
                    cue();
                } else {
                    this.assembler = null;
                }

                batch.commit();

                // The latch is counted down only after the last batch commits, so a waiter is
                // released after the final write.
                if (didStop) {
                    cancel();
                    shuttingDown.countDown();
                    shuttingDown = null;
                    taskState = TaskState.Stopped;
                } else {
                    // a trigger arrived while this run was in progress
                    if (TRIGGERED.getAndSet(this, 0) != 0) {
                        cue();
                    }
                }
            }
        } catch (RocksStoreException ex) {
            throw new StoreException(ex);
        }
    }

    /**
     * Triggers a call to {@link #runTask()} as there is new data to write to persistence.  Repeat
     * invocations will be collated and a total of 1 may have the last chance of being included into
     * a {@link Batch} while all the rest are dropped.
     */
    public void trigger() {
        // When cue() returns false, the flag records the request so a run in progress re-cues
        // after its commit. The second cue covers a run that finished before the flag was set.
        if (!cue()) {
            TRIGGERED.set(this, 1);
            cue();
        }
    }

    /**
     * Final method that performs the commit of all data to the {@link RocksStoreApi}.
     */
    private void complete() {
        // This is the fallback when the task cannot be cued, and it drains in the calling thread.
        // It proceeds only if this call claims the latch, so it runs at most once per latch.
        if (checkShutdown()) {
            try {

                BatchAssembler current = this.assembler;

                boolean takenFinal;
                // With no held assembler, the final snapshot is taken directly. Otherwise the held
                // one is drained first, and the final snapshot follows.
                if (current == null) {
                    current = state.takeFinal();
                    takenFinal = true;
                } else {
                    takenFinal = false;
                }

                // determine if there is any work to be done.
                if (current != null) {
                    boolean hasMore = true;
                    while (hasMore) {
                        try (Batch batch = store.createBatch()) {
                            hasMore = current.prepareBatch(batch, maxBatchSize);
                            // Switch to the final snapshot once the held one is empty. Forcing
                            // hasMore keeps the loop running for it.
                            if (!hasMore && !takenFinal) {
                                current = state.takeFinal();
                                takenFinal = true;
                                hasMore = true;
                            }

                            batch.commit();
                        }
                    }
                }
            } catch (RocksStoreException ex) {
                throw new StoreException(ex);
            } finally {
                // The latch is released and the task stopped even when a commit throws, so a
                // waiter is not left blocked by this path.
                shuttingDown.countDown();
                shuttingDown = null;
                taskState = TaskState.Stopped;
            }
        }
    }

    /**
     * Triggers the last commit to the {@link RocksStoreApi}, and shut down the task.  The latch is set once
     * and only once.  Any additional requests will be ignored.
     *
     * @return true if the latch has been set by this invocation.
     *
     * @see CommitTrigger#shutdown(CountDownLatch)
     */
    public boolean shutdown(CountDownLatch latch) {
        if (latch != null) {

            // Only the first non-null latch is accepted. Later calls return false without
            // triggering.
            boolean setLatch = SHUTDOWN_LATCH.compareAndSet(this, null, latch);
            if (setLatch) {
                try {
                    // An IllegalStateException from trigger() is taken to mean the task cannot be
                    // cued. The final commit then runs synchronously in this thread.
                    trigger();
                } catch (IllegalStateException ex) {
                    complete();
                }
            }
            return setLatch;
        }

        return false;
    }

    /**
     * Declares whether or not this {@link Runnable} will execute a blocking IO operation.
     *
     * @return true because this task requires a large volume of IO to the disk.
     */
    public boolean taskWillBlock() {
        return true;
    }

    /**
     * Makes one final attempt to write the contents of the {@link BatchAssembler} if the shutdown did not
     * complete normally.
     */
    public void taskDidCancel() {
        // The field is cleared before writing, so a repeated cancellation does not write the same
        // assembler again.
        if (this.assembler != null) {
            BatchAssembler current = this.assembler;
            this.assembler = null;

            try {
                boolean hasMore;
                do {
                    try (Batch batch = store.createBatch()) {
                        hasMore = current.prepareBatch(batch, maxBatchSize);

                        batch.commit();
                    }
                } while (hasMore);

            } catch (RocksStoreException ex) {
                throw new StoreException(ex);
            }
        }
    }
}
