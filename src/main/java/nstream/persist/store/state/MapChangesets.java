/*
 * Collects pending per-map changesets without locks and hands them off for committing. The top
 * level is a persistent map from map id to an AtomicReference holding that map's changeset. update
 * and clear either CAS the existing reference or install a new one by swapping the whole top-level
 * map. consume swaps in an empty map and nulls each taken reference, so a writer still holding a
 * taken reference sees null and retries against the fresh map. close does the same but leaves null
 * behind, after which update, clear, consume and close all throw.
 */
package nstream.persist.store.state;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.function.UnaryOperator;

import nstream.persist.rocksdb.RocksStoreException;

import swim.collections.HashTrieMap;
import swim.structure.Value;

public class MapChangesets {

  private static final AtomicReferenceFieldUpdater<MapChangesets, HashTrieMap<Long, AtomicReference<MapChangeset>>> CHANGESETS =
      AtomicReferenceFieldUpdater.newUpdater(
          MapChangesets.class,
          (Class<HashTrieMap<Long, AtomicReference<MapChangeset>>>) (Class<?>) HashTrieMap.class,
          "changesets");

  /**
   * Null means closed.
   */
  private volatile HashTrieMap<Long, AtomicReference<MapChangeset>> changesets = HashTrieMap.empty();

  /**
   * Applies op under CAS until it succeeds and returns the commit-size change it caused.
   * Long.MIN_VALUE signals that consume took the reference, and the caller must look the map up
   * again.
   */
  private static long withChangeset(AtomicReference<MapChangeset> changeset,
                                    UnaryOperator<MapChangeset> op) {
    MapChangeset oldChangeset;
    MapChangeset newChangeset;
    do {
      oldChangeset = changeset.get();
      if (oldChangeset == null) {
        return Long.MIN_VALUE;
      }
      newChangeset = op.apply(oldChangeset);
    } while (!changeset.compareAndSet(oldChangeset, newChangeset));
    // The delta can be negative. Example: a changeset at 40 that is then cleared drops to 18,
    // returning -22.
    return newChangeset.getCommitSize() - oldChangeset.getCommitSize();
  }

  private static long updateChangeset(final AtomicReference<MapChangeset> changeset,
                                      final long epoch,
                                      final Value key,
                                      final long valueSize) {
    return withChangeset(changeset, oldChangeSet -> oldChangeSet.added(epoch, key, valueSize));
  }

  private static long clearChangeset(final AtomicReference<MapChangeset> changeset,
                                     final long epoch) {
    return withChangeset(changeset, oldChangeSet -> oldChangeSet.cleared(epoch));
  }

  private static HashMap<Long, MapChangeset> toMap(HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets)
      throws RocksStoreException {
    // A null snapshot means close already ran, so any later consume or close fails.
    if (oldChangesets == null) {
      throw new RocksStoreException("Already closed.");
    }
    final HashMap<Long, MapChangeset> consumed = new HashMap<>(oldChangesets.size());
    for (Map.Entry<Long, AtomicReference<MapChangeset>> entry : oldChangesets.entrySet()) {
      // getAndSet(null) claims each changeset and marks its reference dead for concurrent writers.
      consumed.put(entry.getKey(), entry.getValue().getAndSet(null));
    }
    return consumed;
  }

  /**
   * Returns the changesets gathered since the previous consume and leaves an empty, open
   * collector.
   */
  public HashMap<Long, MapChangeset> consume() throws RocksStoreException {
    HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets =
        CHANGESETS.getAndSet(this, HashTrieMap.empty());
    return toMap(oldChangesets);
  }

  public HashMap<Long, MapChangeset> close() throws RocksStoreException {
    HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets =
        CHANGESETS.getAndSet(this, null);
    return toMap(oldChangesets);
  }

  /**
   * Returns the change in estimated commit bytes for map id. It retries when the top-level swap
   * loses a race or when the map's reference was consumed mid-update.
   */
  public long update(long id, long epoch, Value key, long valueSize) throws RocksStoreException {
    boolean done;
    long delta;
    do {
      final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets = CHANGESETS.get(this);
      if (oldChangesets == null) {
        throw new RocksStoreException("Already closed.");
      }
      final AtomicReference<MapChangeset> changeset = oldChangesets.get(id);
      if (changeset == null) {
        // first time we see this map
        final MapChangeset newChangeset = new MapChangeset(epoch).added(epoch, key, valueSize);
        final HashTrieMap<Long, AtomicReference<MapChangeset>> newChangesets =
            oldChangesets.updated(id, new AtomicReference<>(newChangeset));
        // If another thread changed the top-level map first, this CAS fails and the lookup
        // repeats, possibly finding that thread's reference.
        done = CHANGESETS.compareAndSet(this, oldChangesets, newChangesets);
        // For a new map the delta is the full size of its first changeset: 9 plus the key size
        // plus the value size.
        delta = newChangeset.getCommitSize();
      } else {
        delta = updateChangeset(changeset, epoch, key, valueSize);
        // MIN_VALUE means the reference was consumed; the loop retries against the fresh top-level
        // map.
        done = (delta != Long.MIN_VALUE);
      }
    } while (!done);
    return delta;
  }

  /**
   * Same protocol as update but records a clear. For a map not seen before the delta is 18, the
   * clear overhead.
   */
  public long clear(long id, long epoch) throws RocksStoreException {
    boolean done;
    long delta;
    do {
      final HashTrieMap<Long, AtomicReference<MapChangeset>> oldChangesets = CHANGESETS.get(this);
      if (oldChangesets == null) {
        throw new RocksStoreException("Already closed.");
      }
      final AtomicReference<MapChangeset> changeset = oldChangesets.get(id);
      if (changeset == null) {
        // first time we see this map
        final MapChangeset newChangeset = new MapChangeset(epoch).cleared(epoch);
        final HashTrieMap<Long, AtomicReference<MapChangeset>> newChangesets =
            oldChangesets.updated(id, new AtomicReference<>(newChangeset));
        done = CHANGESETS.compareAndSet(this, oldChangesets, newChangesets);
        delta = newChangeset.getCommitSize();
      } else {
        delta = clearChangeset(changeset, epoch);
        done = (delta != Long.MIN_VALUE);
      }
    } while (!done);
    return delta;
  }

}
