// Stand-in for the rocks store's batch: a RocksDB write batch.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;

final class RocksBatch implements Batch {

  private final RocksStore store;

  private final WriteBatch batch = new WriteBatch();

  RocksBatch(RocksStore store) {
    this.store = store;
  }

  /**
   * Offers the consumer a buffer twice as large each time the last one overflowed.
   */
  private static byte[] bytesOf(ValueConsumer value) {
    ByteBuffer buffer = ByteBuffer.allocate(256);
    while (value.write(buffer) == WriteResult.Overflow) {
      buffer = ByteBuffer.allocate(buffer.capacity() * 2);
    }
    final byte[] bytes = new byte[buffer.flip().remaining()];
    buffer.get(bytes);
    return bytes;
  }

  private static byte[] entryKey(long id, ValueConsumer key) {
    return RocksStore.key(RocksStore.MAP_ENTRY, id, bytesOf(key));
  }

  @Override
  public void putValue(long id, ValueConsumer value) throws RocksStoreException {
    try {
      this.batch.put(RocksStore.key(RocksStore.VALUE, id, new byte[0]), bytesOf(value));
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to batch value " + id, ex);
    }
  }

  @Override
  public void putMapEntry(long id, ValueConsumer key, ValueConsumer value) throws RocksStoreException {
    try {
      this.batch.put(entryKey(id, key), bytesOf(value));
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to batch an entry of map " + id, ex);
    }
  }

  @Override
  public void removeMapEntry(long id, ValueConsumer key) throws RocksStoreException {
    try {
      this.batch.delete(entryKey(id, key));
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to batch a removal from map " + id, ex);
    }
  }

  @Override
  public void clearMap(long id) throws RocksStoreException {
    try {
      final byte[] empty = new byte[0];
      this.batch.deleteRange(RocksStore.key(RocksStore.MAP_ENTRY, id, empty),
                             RocksStore.key(RocksStore.MAP_ENTRY, id + 1, empty));
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to batch the clearing of map " + id, ex);
    }
  }

  @Override
  public void commit() throws RocksStoreException {
    this.store.write(this.batch);
  }

  @Override
  public void close() {
    this.batch.close();
  }

}
