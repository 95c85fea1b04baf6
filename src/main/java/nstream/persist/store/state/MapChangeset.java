/*
 * Immutable record of which keys of one map changed since the last commit, whether the map was
 * cleared, and a running estimate of the bytes a commit would write. Each update returns a new
 * instance, which lets MapChangesets swap changesets by compare-and-set. Updates tagged with an
 * epoch older than the changeset's own epoch are ignored.
 */
package nstream.persist.store.state;

import java.util.Collection;
import java.util.Objects;

import swim.collections.HashTrieMap;
import swim.recon.Recon;
import swim.structure.Value;

public final class MapChangeset {

  private final long currentEpoch;
  private final boolean cleared;
  private final long totalSize;
  private final HashTrieMap<Value, Long> keys;

  private MapChangeset(final long currentEpoch,
                       final boolean cleared,
                       final HashTrieMap<Value, Long> keys,
                       final long totalSize) {
    this.currentEpoch = currentEpoch;
    this.cleared = cleared;
    this.keys = keys;
    this.totalSize = totalSize;
  }

  public MapChangeset(final long currentEpoch) {
    this.currentEpoch = currentEpoch;
    this.cleared = false;
    this.keys = HashTrieMap.empty();
    this.totalSize = 0;
  }

  public MapChangeset added(final long epoch, final Value key, final long valueSize) {
    // After cleared(5), a call to added(4, ...) leaves the changeset unchanged, so older writes do
    // not re-enter it.
    if (epoch < this.currentEpoch) {
      return this;
    }

    long delta;
    final Long oldSize = this.keys.get(key);
    if (oldSize == null) {
      // new key: fixed per-entry overhead plus key and value sizes
      delta = 9
          + Recon.sizeOf(key)
          + valueSize;
    } else if (valueSize == oldSize) {
      // A rewrite with the same recorded size changes nothing, so the same instance is returned.
      return this;
    } else {
      // Example: a key recorded at 10 bytes and rewritten at 14 adds 4; shrinking it to 6
      // subtracts 4.
      delta = valueSize - oldSize;
    }
    // currentEpoch is kept as it is; only cleared advances it.
    return new MapChangeset(currentEpoch, cleared, keys.updated(key, valueSize), totalSize + delta);
  }

  public MapChangeset cleared(final long epoch) {
    if (epoch < this.currentEpoch) {
      return this;
    }
    // Discards all tracked keys and size and adopts the clear's epoch.
    return new MapChangeset(epoch, true, HashTrieMap.empty(), 0L);
  }

  public boolean isCleared() {
    return this.cleared;
  }

  public Collection<Value> keys() {
    return this.keys.keySet();
  }

  public long getCommitSize() {
    // Example: a totalSize of 40 with cleared set reports 58.
    long size = totalSize;
    if (cleared) {
      // extra size accounted for clearing the map
      size += 18L;
    }
    return size;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final MapChangeset that = (MapChangeset) o;
    return currentEpoch == that.currentEpoch && cleared == that.cleared && totalSize == that.totalSize
        && Objects.equals(keys, that.keys);
  }

  @Override
  public int hashCode() {
    return Objects.hash(currentEpoch, cleared, totalSize, keys);
  }
}
