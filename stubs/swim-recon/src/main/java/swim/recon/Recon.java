// Stand-in for the recon module's entry point.
package swim.recon;

import java.nio.charset.StandardCharsets;

import swim.structure.Item;
import swim.structure.Value;

public final class Recon {

  private Recon() {
  }

  public static String toString(Item item) {
    return ReconWriter.write(item);
  }

  /**
   * The length of the item's Recon text in UTF-8 bytes.
   */
  public static int sizeOf(Item item) {
    return toString(item).getBytes(StandardCharsets.UTF_8).length;
  }

  public static ReconWriter structureWriter() {
    return new ReconWriter();
  }

  public static ReconParser<Item, Value> structureParser() {
    return new ReconParser<>();
  }

}
