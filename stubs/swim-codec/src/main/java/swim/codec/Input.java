// Stand-in for the codec's input: the remaining bytes of a buffer, read as UTF-8 text.
package swim.codec;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Input {

  private final ByteBuffer buffer;

  Input(ByteBuffer buffer) {
    this.buffer = buffer;
  }

  public String readText() {
    return StandardCharsets.UTF_8.decode(this.buffer).toString();
  }

}
