/*
 * Holds one immutable version of a map's state: the entries, the set of keys deleted since the
 * last clear, and the clear epoch. Each change returns a new instance, or this same instance when
 * nothing changed, which lets MapState detect no-op writes by identity. Only cleared moves the
 * epoch on.
 */
package nstream.persist.store.state;

import java.util.ArrayList;

import swim.collections.BTree;
import swim.collections.HashTrieSet;
import swim.structure.Value;

class MapStateInner {

  private final long epoch;
  private final BTree<Value, Value> contents;
  /**
   * Keys deleted since the last clear; a later put of the key takes it out again.
   */
  private final HashTrieSet<Value> tombstones;

  private MapStateInner(
      long epoch,
      BTree<Value, Value> contents,
      HashTrieSet<Value> tombstones
  ) {
    this.epoch = epoch;
    this.contents = contents;
    this.tombstones = tombstones;
  }

  /**
   * A freshly opened map starts at epoch 0 with no tombstones.
   */
  MapStateInner(BTree<Value, Value> contents) {
    this.epoch = 0L;
    this.contents = contents;
    this.tombstones = HashTrieSet.empty();
  }

  public MapStateInner updated(Value key, Value value) {
    final BTree<Value, Value> newContents = this.contents.updated(key, value);
    final HashTrieSet<Value> newTombstones = this.tombstones.removed(key);
    if (newContents == this.contents && newTombstones == this.tombstones) {
      return this;
    } else {
      return new MapStateInner(this.epoch, newContents, newTombstones);
    }
  }

  public MapStateInner removed(Value key) {
    // A key already tombstoned is already absent, so the same snapshot is returned and nothing is
    // reported.
    if (this.tombstones.contains(key)) {
      return this;
    } else {
      final BTree<Value, Value> newContents = this.contents.removed(key);
      final HashTrieSet<Value> newTombstones = this.tombstones.added(key);
      return new MapStateInner(this.epoch, newContents, newTombstones);
    }
  }

  public MapStateInner taken(int n, ArrayList<Value> removedKeys) {
    final int size = this.contents.size();
    // When n is at least the size nothing is cut, this instance is returned and removedKeys stays
    // empty.
    if (n >= size) {
      return this;
    } else {
      // The entries past index n are the ones removed; their keys become tombstones and are handed
      // back to the caller.
      final BTree<Value, Value> removed = this.contents.drop(n);
      final BTree<Value, Value> newContents = this.contents.take(n);
      final HashTrieSet<Value> newTombstones = this.tombstones.added(removed.keySet());
      removedKeys.addAll(removed.keySet());
      return new MapStateInner(this.epoch, newContents, newTombstones);
    }
  }

  public MapStateInner dropped(int n, ArrayList<Value> removedKeys) {
    if (n == 0) {
      return this;
    } else {
      // The first n entries are the ones removed, the opposite split of taken.
      final BTree<Value, Value> removed = this.contents.take(n);
      final BTree<Value, Value> newContents = this.contents.drop(n);
      final HashTrieSet<Value> newTombstones = this.tombstones.added(removed.keySet());
      removedKeys.addAll(removed.keySet());

      return new MapStateInner(this.epoch, newContents, newTombstones);
    }
  }

  public MapStateInner cleared() {
    // Bumping the epoch lets the owner tell changes made before this clear from changes made after
    // it.
    return new MapStateInner(this.epoch + 1L, BTree.empty(), HashTrieSet.empty());
  }

  public BTree<Value, Value> getMap() {
    return contents;
  }

  public long getEpoch() {
    return epoch;
  }
}
