// Stand-in for the rocks store's map reader: a RocksDB iterator over the keys of one map's prefix.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.rocksdb.RocksIterator;

final class RocksMapIterator implements MapReadIterator {

  private final RocksIterator iterator;

  private final byte[] prefix;

  RocksMapIterator(RocksIterator iterator, byte[] prefix) {
    this.iterator = iterator;
    this.prefix = prefix;
    iterator.seek(prefix);
  }

  @Override
  public boolean hasEntry() {
    if (!this.iterator.isValid()) {
      return false;
    }
    final byte[] key = this.iterator.key();
    return key.length >= this.prefix.length
        && Arrays.equals(key, 0, this.prefix.length, this.prefix, 0, this.prefix.length);
  }

  @Override
  public ByteBuffer currentKey() {
    final byte[] key = this.iterator.key();
    return ByteBuffer.wrap(key, this.prefix.length, key.length - this.prefix.length);
  }

  @Override
  public ByteBuffer currentValue() {
    return ByteBuffer.wrap(this.iterator.value());
  }

  @Override
  public void advance() {
    this.iterator.next();
  }

  @Override
  public void close() {
    this.iterator.close();
  }

}
