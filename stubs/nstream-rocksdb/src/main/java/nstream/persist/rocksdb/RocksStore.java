// Stand-in for the rocks store's database: RocksDB keys of a one-byte kind, then the 8-byte id.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;
import org.rocksdb.WriteOptions;

final class RocksStore implements RocksStoreApi {

  /**
   * The kinds of key: the next free id, a name's id, a value, a map entry (whose key follows the id).
   */
  static final byte NEXT_ID = 0;

  static final byte NAME = 1;

  static final byte VALUE = 2;

  static final byte MAP_ENTRY = 3;

  private static final byte[] NEXT_ID_KEY = {NEXT_ID};

  private final RocksDB db;

  private final org.rocksdb.Options options;

  private boolean closed;

  RocksStore(RocksDB db, org.rocksdb.Options options) {
    this.db = db;
    this.options = options;
  }

  static byte[] key(byte kind, long id, byte[] suffix) {
    return ByteBuffer.allocate(9 + suffix.length).put(kind).putLong(id).put(suffix).array();
  }

  private static byte[] idBytes(long id) {
    return ByteBuffer.allocate(8).putLong(id).array();
  }

  /**
   * RocksDB aborts the process on a closed database, so a closed store refuses instead.
   */
  private RocksDB db() throws RocksStoreException {
    if (this.closed) {
      throw new RocksStoreException("The store is closed.");
    }
    return this.db;
  }

  @Override
  public synchronized long idFor(String name) throws RocksStoreException {
    final byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
    final byte[] nameKey = ByteBuffer.allocate(1 + nameBytes.length).put(NAME).put(nameBytes).array();
    try {
      final byte[] stored = db().get(nameKey);
      if (stored != null) {
        return ByteBuffer.wrap(stored).getLong();
      }
      final byte[] next = db().get(NEXT_ID_KEY);
      final long id = next != null ? ByteBuffer.wrap(next).getLong() : 0L;
      // The counter moves on before the name is written, so no id is ever handed out twice.
      db().put(NEXT_ID_KEY, idBytes(id + 1));
      db().put(nameKey, idBytes(id));
      return id;
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to find the id of " + name, ex);
    }
  }

  @Override
  public synchronized ByteBuffer getValue(long id, ByteBuffer buffer) throws RocksStoreException {
    try {
      final byte[] bytes = db().get(key(VALUE, id, new byte[0]));
      if (bytes == null) {
        return null;
      } else if (buffer != null && buffer.capacity() >= bytes.length) {
        return buffer.clear().put(bytes).flip();
      }
      return ByteBuffer.wrap(bytes);
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to read value " + id, ex);
    }
  }

  @Override
  public synchronized MapReadIterator getMap(long id) throws RocksStoreException {
    return new RocksMapIterator(db().newIterator(), key(MAP_ENTRY, id, new byte[0]));
  }

  @Override
  public Batch createBatch() {
    return new RocksBatch(this);
  }

  synchronized void write(WriteBatch batch) throws RocksStoreException {
    try (WriteOptions options = new WriteOptions()) {
      db().write(options, batch);
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to commit a batch.", ex);
    }
  }

  @Override
  public synchronized void close() throws RocksStoreException {
    if (this.closed) {
      return;
    }
    this.closed = true;
    try {
      this.db.closeE();
    } catch (RocksDBException ex) {
      throw new RocksStoreException("Failed to close the database.", ex);
    } finally {
      this.options.close();
    }
  }

}
