// Stand-in for the codec's binary factory: inputs and outputs over byte buffers.
package swim.codec;

import java.nio.ByteBuffer;

public final class Binary {

  private Binary() {
  }

  public static Input inputBuffer(ByteBuffer buffer) {
    return new Input(buffer);
  }

  public static Output outputBuffer(ByteBuffer buffer) {
    return new Output(buffer);
  }

}
