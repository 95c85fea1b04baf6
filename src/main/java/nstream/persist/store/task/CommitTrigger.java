package nstream.persist.store.task;

import java.util.concurrent.CountDownLatch;

/**
 * Integration point that controls the lifecycle of a {@link nstream.persist.store.state.StoreState}.
 */
public interface CommitTrigger {

    /**
     * Should trigger a task that commits updates to a {@link nstream.persist.rocksdb.RocksStoreApi}
     * when queued.  Multiple invocations will be queued on the underlying task as they should be
     * collated to not place extra pressure on the trigger threadpool.
     */
    void trigger();

    /**
     * Should initiate the task shutdown process.  If the shutdown latch isn't {@code null}, then
     * this should only be triggered once.  Any additional task requests should not throw any errors
     * while trigger is called.  The running task and its collated tasks should finish their operations
     * and then count down on the latch.  Once this is complete, it should not be possible to interact
     * any {@link nstream.persist.store.state.StoreState} instance.
     *
     * @return true if this event triggered the latch countdown execution.
     */
    boolean shutdown(CountDownLatch shutdownLatch);
}
