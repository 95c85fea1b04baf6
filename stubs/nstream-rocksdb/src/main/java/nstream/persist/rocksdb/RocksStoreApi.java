// Stand-in for the rocks store: named values and maps by id, read directly and written in batches.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

public interface RocksStoreApi extends AutoCloseable {

  /**
   * The same name gives the same id, also after a reopen.
   */
  long idFor(String name) throws RocksStoreException;

  /**
   * The stored bytes, in the buffer when it is large enough, or null when nothing is stored.
   */
  ByteBuffer getValue(long id, ByteBuffer buffer) throws RocksStoreException;

  MapReadIterator getMap(long id) throws RocksStoreException;

  Batch createBatch();

  @Override
  void close() throws RocksStoreException;

}
