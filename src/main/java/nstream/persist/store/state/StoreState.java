/*
 * Registers the value and map states of one store by id and collects which of them changed since
 * the last commit. Value changes land in dirtyValues, map changes in MapChangesets, and each adds
 * to a running commitSize; after each report the CommitPredicate decides whether to fire the
 * CommitTrigger. takePending swaps out the collected changes and subtracts their size, handing
 * them with the current state registries to a BatchAssembler; takeFinal does the same and marks
 * the store closed. All shared maps are immutable and replaced by compare-and-set.
 */
package nstream.persist.store.state;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLongFieldUpdater;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.store.commit.CommitPredicate;
import nstream.persist.store.task.CommitTrigger;

import swim.collections.BTree;
import swim.collections.HashTrieMap;
import swim.structure.Value;

public class StoreState {

  /**
   * The double cast gives the generic HashTrieMap type the field updater needs; the field holds an
   * immutable map replaced whole.
   */
  private static final AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, ValueState>> VALUE_STATES
      = AtomicReferenceFieldUpdater.newUpdater(StoreState.class, (Class<HashTrieMap<Long, ValueState>>) (Class<?>) HashTrieMap.class, "valueStates");

  private static final AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, MapState>> MAP_STATES
      = AtomicReferenceFieldUpdater.newUpdater(StoreState.class, (Class<HashTrieMap<Long, MapState>>) (Class<?>) HashTrieMap.class, "mapStates");

  private static final AtomicReferenceFieldUpdater<StoreState, HashTrieMap<Long, Long>> DIRTY_VALUES
      = AtomicReferenceFieldUpdater.newUpdater(StoreState.class, (Class<HashTrieMap<Long, Long>>) (Class<?>) HashTrieMap.class, "dirtyValues");

  private static final AtomicLongFieldUpdater<StoreState> COMMIT_SIZE
      = AtomicLongFieldUpdater.newUpdater(StoreState.class, "commitSize");

  private final MapChangesets dirtyMaps;
  private final CommitPredicate commitPred;

  private volatile HashTrieMap<Long, ValueState> valueStates = HashTrieMap.empty();
  private volatile HashTrieMap<Long, MapState> mapStates = HashTrieMap.empty();
  /**
   * Pending byte size per dirty value id; null once takeFinal has run, which makes later value
   * updates fail.
   */
  private volatile HashTrieMap<Long, Long> dirtyValues = HashTrieMap.empty();
  private volatile CommitTrigger taskRef = null;
  /**
   * Sum of the sizes of all pending changes, compared against the commit predicate.
   */
  private volatile long commitSize;

  public StoreState(CommitPredicate commitPred) {
    this.dirtyMaps = new MapChangesets();
    this.commitPred = Objects.requireNonNull(commitPred);
    this.commitSize = 0L;
  }

  public void setTaskRef(CommitTrigger taskRef) {
    this.taskRef = taskRef;
  }

  /**
   * The new state is built before the loop; if another thread registered the id first, that
   * instance is returned and this one is dropped, so one id maps to one state.
   */
  public ValueState openValueState(long id, Value value) {
    ValueState state = new ValueState(this, id, value);
    HashTrieMap<Long, ValueState> oldMap;
    HashTrieMap<Long, ValueState> newMap;
    while (true) {
      oldMap = VALUE_STATES.get(this);
      ValueState existing = oldMap.get(id);
      if (existing != null) {
        return existing;
      } else {
        newMap = oldMap.updated(id, state);
      }
      if (VALUE_STATES.compareAndSet(this, oldMap, newMap)) {
        return state;
      }
    }
  }

  public MapState openMapState(long id, BTree<Value, Value> contents) {
    MapState state = new MapState(this, id, contents);
    HashTrieMap<Long, MapState> oldMap;
    HashTrieMap<Long, MapState> newMap;
    while (true) {
      oldMap = MAP_STATES.get(this);
      MapState existing = oldMap.get(id);
      if (existing != null) {
        return existing;
      } else {
        newMap = oldMap.updated(id, state);
      }
      if (MAP_STATES.compareAndSet(this, oldMap, newMap)) {
        return state;
      }
    }
  }

  void valueUpdated(long id, long size) throws RocksStoreException {
    // Each dirty value counts 8 more than its Recon size.
    final long newSize = size + 8L;
    HashTrieMap<Long, Long> oldMap;
    long oldSize;
    HashTrieMap<Long, Long> newMap;
    while (true) {
      oldMap = DIRTY_VALUES.get(this);
      if (oldMap == null) {
        throw new RocksStoreException("The store has been closed.");
      }
      // A value set twice before a commit counts once: with a stored 28 and a new size of 30,
      // newSize is 38 and commitSize rises by 10, not 38.
      oldSize = oldMap.getOrDefault(id, 0L);
      newMap = oldMap.updated(id, newSize);
      if (DIRTY_VALUES.compareAndSet(this, oldMap, newMap)) {
        break;
      }
    }

    COMMIT_SIZE.addAndGet(this, newSize - oldSize);
    // The commit check is skipped when the update left the map the same instance.
    if (newMap != oldMap) {
      checkCommit();
    }
  }

  void mapKeyUpdated(long id, long epoch, Value key, long valueSize) throws RocksStoreException {
    // MapChangesets works out how much this key change alters the pending size.
    final long commitDelta = dirtyMaps.update(id, epoch, key, valueSize);
    COMMIT_SIZE.addAndGet(this, commitDelta);
    checkCommit();
  }

  void mapCleared(long id, long epoch) throws RocksStoreException {
    final long commitDelta = dirtyMaps.clear(id, epoch);
    COMMIT_SIZE.addAndGet(this, commitDelta);
    checkCommit();
  }

  private BatchAssembler takePending(boolean close) throws RocksStoreException {
    // Swapping in null instead of an empty map is what closes the store to further value updates.
    HashTrieMap<Long, Long> valRepl = close ? null : HashTrieMap.empty();
    final HashTrieMap<Long, Long> values = DIRTY_VALUES.getAndSet(this, valRepl);
    if (values == null) {
      throw new RocksStoreException("Already closed.");
    } else {
      final HashTrieMap<Long, ValueState> valueStores = VALUE_STATES.get(this);

      // On close the map changesets are closed as well as drained.
      final HashMap<Long, MapChangeset> maps = close ? this.dirtyMaps.close()
          : this.dirtyMaps.consume();
      final HashTrieMap<Long, MapState> mapStores = MAP_STATES.get(this);

      ArrayDeque<IdWithSize> changedValues = new ArrayDeque<>();
      ArrayDeque<IdWithChangeSet> changedMaps = new ArrayDeque<>();

      long delta = 0L;
      for (Map.Entry<Long, Long> entry : values.entrySet()) {
        Long key = entry.getKey();
        Long size = entry.getValue();
        delta -= size;
        changedValues.add(new IdWithSize(key, size));
      }

      for (Map.Entry<Long, MapChangeset> entry : maps.entrySet()) {
        Long id = entry.getKey();
        MapChangeset changeset = entry.getValue();
        delta -= changeset.getCommitSize();
        changedMaps.add(new IdWithChangeSet(id, changeset));
      }

      // Subtracting exactly what was taken leaves commitSize counting only changes reported after
      // the swap.
      COMMIT_SIZE.addAndGet(this, delta);
      return new BatchAssembler(valueStores, mapStores, changedValues, changedMaps);
    }
  }

  public BatchAssembler takePending() throws RocksStoreException {
    return takePending(false);
  }

  public BatchAssembler takeFinal() throws RocksStoreException {
    return takePending(true);
  }

  private void checkCommit() {
    // Read once into a local so a concurrent shutdown setting the field to null cannot take effect
    // between the check and the trigger.
    final CommitTrigger taskRef = this.taskRef;
    if (taskRef != null) {
      long commitSize = COMMIT_SIZE.get(this);
      if (commitPred.triggerCommit(commitSize)) {
        taskRef.trigger();
      }
    }
  }

  /**
   * Returns true when there is no task or the task did not accept the shutdown; otherwise waits up
   * to timeoutMillis for the latch and returns false if time ran out.
   */
  public boolean shutdown(long timeoutMillis) throws InterruptedException {
    if (taskRef != null) {
      CountDownLatch latch = new CountDownLatch(1);
      if (taskRef.shutdown(latch)) {
        taskRef = null;
        return latch.await(timeoutMillis, TimeUnit.MILLISECONDS);
      } else {
        taskRef = null;
        return true;
      }
    } else {
      return true;
    }
  }

}
