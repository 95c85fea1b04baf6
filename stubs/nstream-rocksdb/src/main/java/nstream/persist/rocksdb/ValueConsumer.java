// Stand-in for a writer of bytes that the rocks store asks for.
package nstream.persist.rocksdb;

import java.nio.ByteBuffer;

@FunctionalInterface
public interface ValueConsumer {

  /**
   * Writes the whole value into the buffer from its position.
   */
  WriteResult write(ByteBuffer buffer);

}
