// The example plays the host's part: it reads a store config, lets RocksKernel define and open the
// store, uses the store's data, and stops the kernel.
package nstream.persist.example;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import nstream.persist.RocksKernel;
import nstream.persist.RocksStoreDef;

import swim.api.data.MapData;
import swim.api.data.ValueData;
import swim.codec.Binary;
import swim.concurrent.Stage;
import swim.recon.Recon;
import swim.store.StoreBinding;
import swim.store.StoreDef;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

public final class Host {

  private static final String USAGE = "usage: CONFIG STORE NODE COMMAND LANE [ARGUMENT...], where COMMAND is\n"
      + "  value LANE [VALUE] | map LANE [KEY VALUE] | remove LANE KEY | clear LANE | drop LANE N | take LANE N";

  private Host() {
  }

  /**
   * Parses the bytes as a Recon block and binds the result into a single Value.
   */
  private static Value parse(byte[] recon) {
    return Recon.structureParser().parseBlock(Binary.inputBuffer(ByteBuffer.wrap(recon))).bind();
  }

  private static Value parse(String recon) {
    return parse(recon.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * System.exit does not return normally, so main never goes past a failed check; storeDef is
   * non-null by the time it is used.
   */
  private static void fail(String message) {
    System.err.println(message);
    System.exit(1);
  }

  public static void main(String[] args) throws IOException {
    // remove, drop and take need a KEY or N after LANE, so they need six arguments instead of
    // five; map with no key and value simply lists the map.
    final boolean keyed = args.length > 3 && args[3].matches("remove|drop|take");
    if (args.length < (keyed ? 6 : 5)) {
      fail(USAGE);
    }
    // The config must parse to a record whose slots are store definitions keyed by store name.
    final Record config = (Record) parse(Files.readAllBytes(Path.of(args[0])));
    if (!config.get(args[1]).isDefined()) {
      fail("No store " + args[1] + " in " + args[0] + ".");
    }

    final RocksKernel kernel = new RocksKernel();
    StoreDef storeDef = null;
    // Every slot is offered to the kernel, not only the chosen one. The named store is picked by
    // its key; if the kernel declines that slot, storeDef stays null.
    for (Item slot : config) {
      final StoreDef defined = kernel.defineStore(slot);
      if (args[1].equals(slot.key().stringValue(null))) {
        storeDef = defined;
      }
    }
    if (storeDef == null) {
      fail("No kernel here defines the store " + args[1] + ".");
    }
    // Prints the definition as the kernel read it, molded back to Recon; the cast expects a
    // RocksStoreDef.
    System.out.println(Recon.toString(RocksStoreDef.FORM.mold((RocksStoreDef) storeDef)));

    final Stage stage = new Stage(2);
    // The stage is set before createStore, the same order the tests use.
    kernel.setStage(stage);
    try {
      StoreBinding store = kernel.createStore(storeDef, Host.class.getClassLoader());
      // Each "/" segment of NODE opens one nested store inside the previous one, so "a/b" opens b
      // inside a.
      for (String part : args[2].split("/")) {
        store = store.openStore(Text.from(part));
      }
      run(store, args);
    } finally {
      // Runs even when a command throws, stopping the kernel before its stage.
      kernel.didStop();
      stage.stop();
    }
  }

  private static void run(StoreBinding store, String[] args) {
    if ("value".equals(args[3])) {
      final ValueData<Value> value = store.valueData(args[4]);
      if (args.length > 5) {
        value.set(parse(args[5]));
      }
      System.out.println(Recon.toString(value.get()));
      return;
    }
    // Map data is opened before the command is checked, so an unknown command still opens the lane
    // and only then fails.
    final MapData<Value, Value> map = store.mapData(args[4]);
    switch (args[3]) {
      case "map":
        // The pair is written only when both KEY and VALUE are given.
        if (args.length > 6) {
          map.put(parse(args[5]), parse(args[6]));
        }
        break;
      case "remove":
        map.remove(parse(args[5]));
        break;
      case "clear":
        map.clear();
        break;
      case "drop":
        map.drop(Integer.parseInt(args[5]));
        break;
      case "take":
        map.take(Integer.parseInt(args[5]));
        break;
      default:
        fail(USAGE);
    }
    // Lists the map after the change, in the map's iteration order.
    for (Map.Entry<Value, Value> entry : map) {
      System.out.println(Recon.toString(entry.getKey()) + ": " + Recon.toString(entry.getValue()));
    }
  }

}
