// Stand-in for the rocks store's batch of changes, written all at once by commit.
package nstream.persist.rocksdb;

public interface Batch extends AutoCloseable {

  void putValue(long id, ValueConsumer value) throws RocksStoreException;

  void putMapEntry(long id, ValueConsumer key, ValueConsumer value) throws RocksStoreException;

  void removeMapEntry(long id, ValueConsumer key) throws RocksStoreException;

  /**
   * Removes every entry of the map.
   */
  void clearMap(long id) throws RocksStoreException;

  void commit() throws RocksStoreException;

  @Override
  void close();

}
