/*
 * Keeps one persisted ordered map in memory as an immutable BTree, wrapped with a clear epoch and
 * a tombstone set in a MapStateInner snapshot held in a volatile field. Each mutation reads the
 * current snapshot, builds a replacement and installs it by compare-and-set, retrying until no
 * other thread has changed it in between. Only after the swap succeeds does it report the change
 * to the owning StoreState, unless the state is transient, so a retried loop never reports twice.
 * Reads take one snapshot and answer from it, so each read sees a consistent map.
 */
package nstream.persist.store.state;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.rocksdb.RocksStoreException;

import swim.api.store.StoreException;
import swim.collections.BTree;
import swim.recon.Recon;
import swim.structure.Value;
import swim.util.OrderedMapCursor;

public class MapState extends StateBase implements MapBackingStore {

  /**
   * Field updater used for the compare-and-set loops on contents, which avoids allocating a
   * separate AtomicReference per map.
   */
  private static final AtomicReferenceFieldUpdater<MapState, MapStateInner> CONTENTS =
      AtomicReferenceFieldUpdater.newUpdater(MapState.class, MapStateInner.class, "contents");


  private final long id;
  private final StoreState owner;
  /**
   * Replaced only as a whole; the snapshot it points to is never mutated.
   */
  private volatile MapStateInner contents;

  public MapState(
      StoreState owner,
      long id,
      BTree<Value, Value> contents
  ) {
    this.owner = owner;
    this.id = id;
    this.contents = new MapStateInner(contents);
  }

  @Override
  public Value put(Value key, Value newValue) {
    // Keys are committed before use so the stored key cannot change after insertion.
    key = Objects.requireNonNull(key).commit();
    // A null value is stored as extant rather than rejected.
    newValue = Objects.requireNonNullElseGet(newValue, Value::extant).commit();

    MapStateInner oldInner, newInner;
    Value prev;
    // prev and newInner are recomputed on every retry so they always match the snapshot that was
    // finally swapped in.
    do {
      oldInner = CONTENTS.get(this);
      prev = oldInner.getMap().get(key);
      newInner = oldInner.updated(key, newValue);
    } while (!CONTENTS.compareAndSet(this, oldInner , newInner));

    // updated returns the same snapshot when neither the tree nor the tombstones change, so an
    // identical put is not reported and adds nothing to the commit size.
    if (!isTransient() && newInner != oldInner) {
      try {
        // The Recon size of the value is what the owner adds to its pending commit size.
        owner.mapKeyUpdated(this.id, newInner.getEpoch(), key, Recon.sizeOf(newValue));
      } catch (RocksStoreException e) {
        throw new StoreException(e);
      }
    }
    return prev;
  }

  @Override
  public Value remove(Object key) {
    if (key instanceof Value) {
      Value typedKey = ((Value)key).commit();
      MapStateInner oldInner, newInner;
      Value prev;
      do {
        oldInner = CONTENTS.get(this);
        prev = oldInner.getMap().get(typedKey);
        // An absent key ends the call without swapping or reporting anything, so removing a
        // missing key costs nothing.
        if (prev == null) {
          return null;
        }
        newInner = oldInner.removed(typedKey);
      } while (!CONTENTS.compareAndSet(this, oldInner , newInner));

      if (!isTransient() && newInner != oldInner) {
        try {
          // A size of 0 records the key as deleted in the owner's changeset.
          owner.mapKeyUpdated(this.id, newInner.getEpoch(), typedKey, 0L);
        } catch (RocksStoreException e) {
          throw new StoreException(e);
        }
      }

      return prev;
    } else {
      // Keys that are not Values can never be in the map, so the call does nothing.
      return null;
    }
  }

  @Override
  public void clear() {
    MapStateInner oldInner, newInner;
    do {
      oldInner = CONTENTS.get(this);
      newInner = oldInner.cleared();
    } while (!CONTENTS.compareAndSet(this, oldInner , newInner));
    // Unlike put, the clear is reported even when the map was already empty, because cleared
    // always builds a new snapshot with the next epoch.
    if (!isTransient()) {
      try {
        owner.mapCleared(this.id, newInner.getEpoch());
      } catch (RocksStoreException e) {
        throw new StoreException(e);
      }
    }
  }

  /**
   * Keeps the first n entries in key order and removes the rest; for 5 keys and n = 2, the keys at
   * indexes 2, 3 and 4 are removed and reported.
   */
  @Override
  public void takePrefix(int n) {
    ArrayList<Value> removed = new ArrayList<>(n);

    MapStateInner oldInner, newInner;
    do {
      // Emptied on each retry so keys collected against a snapshot that lost the race are not
      // reported.
      removed.clear();
      oldInner = CONTENTS.get(this);
      newInner = oldInner.taken(n, removed);
    } while (!CONTENTS.compareAndSet(this, oldInner , newInner));

    // Each removed key is reported one at a time against the new epoch; a failure part way through
    // leaves the earlier keys reported.
    if (!isTransient()) {
      try {
        for (Value key : removed) {
          owner.mapKeyUpdated(this.id, newInner.getEpoch(), key, 0L);
        }
      } catch (RocksStoreException e) {
        throw new StoreException(e);
      }
    }

  }

  /**
   * Removes the first n entries in key order and reports each removed key, with the same retry
   * handling as takePrefix.
   */
  @Override
  public void dropPrefix(int n) {
    ArrayList<Value> removed = new ArrayList<>(n);

    MapStateInner oldInner, newInner;
    do {
      removed.clear();
      oldInner = CONTENTS.get(this);
      newInner = oldInner.dropped(n, removed);
    } while (!CONTENTS.compareAndSet(this, oldInner , newInner));

    if (!isTransient()) {
      try {
        for (Value key : removed) {
          owner.mapKeyUpdated(this.id, newInner.getEpoch(), key, 0L);
        }
      } catch (RocksStoreException e) {
        throw new StoreException(e);
      }
    }
  }

  @Override
  public boolean isEmpty() {
    return CONTENTS.get(this).getMap().isEmpty();
  }

  @Override
  public int size() {
    return CONTENTS.get(this).getMap().size();
  }

  @Override
  public boolean containsKey(Object key) {
    return CONTENTS.get(this).getMap().containsKey(key);
  }

  @Override
  public boolean containsValue(Object value) {
    return CONTENTS.get(this).getMap().containsValue(value);
  }

  @Override
  public int indexOf(Object key) {
    return CONTENTS.get(this).getMap().indexOf(key);
  }

  @Override
  public Value get(Object key) {
    return CONTENTS.get(this).getMap().get(key);
  }

  @Override
  public Map.Entry<Value, Value> getEntry(Object key) {
    return CONTENTS.get(this).getMap().getEntry(key);
  }

  @Override
  public Map.Entry<Value, Value> getIndex(int index) {
    return CONTENTS.get(this).getMap().getIndex(index);
  }

  @Override
  public Map.Entry<Value, Value> firstEntry() {
    return CONTENTS.get(this).getMap().firstEntry();
  }

  @Override
  public Value firstKey() {
    return CONTENTS.get(this).getMap().firstKey();
  }

  @Override
  public Value firstValue() {
    return CONTENTS.get(this).getMap().firstValue();
  }

  @Override
  public Map.Entry<Value, Value> lastEntry() {
    return CONTENTS.get(this).getMap().lastEntry();
  }

  @Override
  public Value lastKey() {
    return CONTENTS.get(this).getMap().lastKey();
  }

  @Override
  public Value lastValue() {
    return CONTENTS.get(this).getMap().lastValue();
  }

  @Override
  public Map.Entry<Value, Value> nextEntry(Value key) {
    return CONTENTS.get(this).getMap().nextEntry(key);
  }

  @Override
  public Value nextKey(Value key) {
    return CONTENTS.get(this).getMap().nextKey(key);
  }

  @Override
  public Value nextValue(Value key) {
    return CONTENTS.get(this).getMap().nextValue(key);
  }

  @Override
  public Map.Entry<Value, Value> previousEntry(Value key) {
    return CONTENTS.get(this).getMap().previousEntry(key);
  }

  @Override
  public Value previousKey(Value key) {
    return CONTENTS.get(this).getMap().previousKey(key);
  }

  @Override
  public Value previousValue(Value key) {
    return CONTENTS.get(this).getMap().previousValue(key);
  }

  @Override
  public OrderedMapCursor<Value, Value> iterator() {
    return CONTENTS.get(this).getMap().iterator();
  }

  @Override
  public Comparator<? super Value> comparator() {
    return CONTENTS.get(this).getMap().comparator();
  }

  /**
   * The returned tree is immutable, so later writes to this map do not show through it.
   */
  @Override
  public BTree<Value, Value> snapshot() {
    return CONTENTS.get(this).getMap();
  }
}
