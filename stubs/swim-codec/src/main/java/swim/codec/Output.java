// Stand-in for the codec's output: writes bytes into a buffer while they fit.
package swim.codec;

import java.nio.ByteBuffer;

public final class Output {

  private final ByteBuffer buffer;

  Output(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  /**
   * Writes all of the bytes, or none of them when the buffer lacks the room, and tells which.
   */
  public boolean write(byte[] bytes) {
    if (this.buffer.remaining() < bytes.length) {
      return false;
    }
    this.buffer.put(bytes);
    return true;
  }

}
