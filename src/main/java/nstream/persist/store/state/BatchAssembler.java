/*
 * Drains the queued dirty value and map ids into a write batch, serializing the current contents
 * of the registered stores. Dirty values are written before dirty maps. Assembly stops when adding
 * the next entry would push the batch past maxBatchSize; that entry goes back to the head of its
 * queue, so the next call resumes with it.
 */
package nstream.persist.store.state;

import java.util.ArrayDeque;

import nstream.persist.rocksdb.Batch;
import nstream.persist.rocksdb.RocksStoreException;

import swim.collections.HashTrieMap;
import swim.structure.Value;

public class BatchAssembler {

  private final HashTrieMap<Long, ValueState> valueStores;
  private final HashTrieMap<Long, MapState> mapStores;
  private final ArrayDeque<IdWithSize> dirtyValues;

  private final ArrayDeque<IdWithChangeSet> dirtyMaps;

  BatchAssembler(final HashTrieMap<Long, ValueState> valueStores,
                 final HashTrieMap<Long, MapState> mapStores,
                 final ArrayDeque<IdWithSize> dirtyValues,
                 final ArrayDeque<IdWithChangeSet> dirtyMaps) {
    this.valueStores = valueStores;
    this.mapStores = mapStores;
    this.dirtyValues = dirtyValues;
    this.dirtyMaps = dirtyMaps;
  }

  public boolean prepareBatch(final Batch batch,
                              final long maxBatchSize) throws RocksStoreException {
    long batchSize = 0;
    IdWithSize entry;
    while ((entry = dirtyValues.poll()) != null) {
      // The first entry is always accepted even if it alone exceeds the limit, so an oversized
      // entry cannot stall the queue. Example: with max 100 and batchSize 80, a 30-byte entry
      // would make 110, so it is requeued and true is returned.
      if (batchSize > 0 && batchSize + entry.size > maxBatchSize) {
        dirtyValues.addFirst(entry);
        return true;
      }
      final ValueState store = this.valueStores.get(entry.id);
      // Ids with no registered store are discarded without counting toward the size.
      if (store != null) {
        batchSize += entry.size;
        final Value value = store.consume();
        // A null from consume writes nothing for this id, though its size was already counted.
        if (value != null) {
          batch.putValue(entry.id, Ser.writeValue(value));
        }
      }
    }

    IdWithChangeSet mapEntry;
    while ((mapEntry = dirtyMaps.poll()) != null) {
      final long id = mapEntry.id;
      final MapChangeset changeset = mapEntry.changeset;
      final long size = changeset.getCommitSize();
      if (batchSize > 0 && batchSize + size > maxBatchSize) {
        dirtyMaps.addFirst(mapEntry);
        return true;
      }
      final MapState store = this.mapStores.get(id);
      if (store != null) {
        batchSize += size;
        // A cleared changeset wipes the stored map before its changed keys are written back.
        if (changeset.isCleared()) {
          batch.clearMap(id);
        }
        for (Value key : changeset.keys()) {
          final Value value = store.get(key);
          // Each changed key is read from the live map. A key that is no longer present becomes a
          // delete; otherwise its current value is written.
          if (value == null) {
            batch.removeMapEntry(id, Ser.writeValue(key));
          } else {
            batch.putMapEntry(id, Ser.writeValue(key), Ser.writeValue(value));
          }
        }
      }
    }

    // false means both queues are drained; an earlier true means work remains.
    return false;
  }

}
