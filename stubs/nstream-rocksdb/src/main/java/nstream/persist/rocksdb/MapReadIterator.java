// Stand-in for the rocks store's reader of one map's entries.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

public interface MapReadIterator extends AutoCloseable {

  boolean hasEntry();

  ByteBuffer currentKey();

  ByteBuffer currentValue();

  void advance();

  @Override
  void close();

}
