package nstream.persist.store.task;

/**
 * Conceptually simple state used by {@link RocksStoreTask} which defines the lifecycle of the task.
 *
 */
enum TaskState {

    /**
     * Task is currently running and waiting for {@link RocksStoreTask#trigger()} or
     * {@link RocksStoreTask#shutdown(CountDownLatch)}
     */
    Running,

    /**
     * Task is shutting down and will not interact with the underlying {@link nstream.persist.store.state.StoreState}
     * any longer as ownership is transfered to the last task instance.
     */
    Stopping,

    /**
     * A {@link RocksStoreTask#shutdown(CountDownLatch)} was issued and this task is complete.  No further tasks
     * should be cued.
     */
    Stopped
}
