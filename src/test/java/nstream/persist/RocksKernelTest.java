/*
 * Tests RocksKernel end to end against a RocksDB directory under a per-test temporary folder. The
 * tests define stores from Recon config slots and open them through createStore. They write value
 * and map data, stop the kernel with didStop, then open a fresh kernel on the same path to check
 * what persisted. Other tests cover background commits, the shutdown timeout, unsupported data
 * kinds, data-context callbacks and unreadable stored bytes. The open helper builds the config for
 * each test, and rocks reaches the raw RocksStoreApi so stored bytes can be read and written
 * directly.
 */
package nstream.persist;

import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.LongConsumer;

import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.WriteResult;
import nstream.persist.store.PrefixStore;
import nstream.persist.store.map.RocksMap;
import nstream.persist.store.value.RocksValue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

import swim.api.data.MapData;
import swim.api.store.StoreException;
import swim.codec.Binary;
import swim.concurrent.AbstractTask;
import swim.concurrent.Stage;
import swim.recon.Recon;
import swim.spatial.GeoProjection;
import swim.store.MapDataContext;
import swim.store.StoreBinding;
import swim.store.StoreDef;
import swim.store.ValueDataContext;
import swim.structure.Bool;
import swim.structure.Item;
import swim.structure.Num;
import swim.structure.Record;
import swim.structure.Text;
import swim.structure.Value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RocksKernelTest {

  private static final String PROVIDER = "@store(provider: \"nstream.persist.RocksKernel\")";

  /**
   * Every kind of value, as values, map keys and map values.
   */
  private static final List<Value> KINDS = List.of(
      Text.from("q\"uote\\ new\nline ü"), Text.from("ident"), Num.from(new BigInteger("123456789012345678901234567890")),
      Num.from(-2), Num.from(-2.5), Bool.from(true), Bool.from(false), Value.extant(), Value.absent(),
      Record.create().attr("tag", Record.create().slot("x", 1L)).slot("name", "n").add(Record.create().slot("deep", true)));

  /**
   * JUnit supplies a new temporary directory for each test, so each test's "db" path starts empty.
   */
  @TempDir
  Path dir;

  /**
   * JUnit makes a new instance for each test method, so each test gets its own stage, which
   * stopStage stops afterwards.
   */
  private final Stage stage = new Stage(2);

  @AfterEach
  void stopStage() {
    this.stage.stop();
  }

  private static Value parse(String recon) {
    return Recon.structureParser().parseBlock(Binary.inputBuffer(ByteBuffer.wrap(recon.getBytes(StandardCharsets.UTF_8)))).bind();
  }

  private static Item slot(String recon) {
    return ((Record) parse(recon)).iterator().next();
  }

  private RocksKernel kernel(Stage stage) {
    final RocksKernel kernel = new RocksKernel();
    kernel.setStage(stage);
    return kernel;
  }

  /**
   * The settings text goes inside the braces after the path, so callers pass it with a leading
   * comma, as in ", shutdownTimeout: 1", or pass an empty string.
   */
  private PrefixStore open(RocksKernel kernel, String settings) {
    final String config = "s: @store {path: \"" + this.dir.resolve("db") + "\"" + settings + "}";
    return (PrefixStore) kernel.createStore(kernel.defineStore(slot(config)), null);
  }

  /**
   * Reads PrefixStore's private store field by reflection, so tests can read or write raw bytes
   * without going through the data layer.
   */
  private static RocksStoreApi rocks(PrefixStore store) throws ReflectiveOperationException {
    final Field field = PrefixStore.class.getDeclaredField("store");
    field.setAccessible(true);
    return (RocksStoreApi) field.get(store);
  }

  /**
   * Collects keys in the map's iteration order, which the tests compare against sorted
   * expectations.
   */
  private static List<Value> keys(MapData<Value, Value> map) {
    final List<Value> keys = new ArrayList<>();
    map.forEach(entry -> keys.add(entry.getKey()));
    return keys;
  }

  @Test
  void defineStoreClaimsRocksConfigsAndLeavesOthersToTheNextKernel() {
    final RocksKernel kernel = new RocksKernel();
    final RocksStoreDef def = (RocksStoreDef) kernel.defineStore(
        slot("s: " + PROVIDER + " {path: \"/p\", minCommitInterval: 5, maxWalSize: 7, smallDb: true}"));
    assertEquals("s", def.storeName());
    assertEquals("/p", def.storePath());
    assertEquals(5L, def.getMinCommitInterval());
    assertEquals(Optional.of(7L), def.getMaxWalSize());
    assertEquals(true, def.smallDb());
    assertNotNull(kernel.defineStore(slot("s: @store {path: \"/p\"}")));
    assertNull(kernel.defineStore(slot("s: @store(provider: \"other.Kernel\") {path: \"/p\"}")));
    assertNull(kernel.defineStore(slot("s: {path: \"/p\"}")));
    assertNull(kernel.defineStore(slot("s: @store {minCommitSize: 1}")));
    assertNull(kernel.defineStore(parse("@store {path: \"/p\"}")));
    assertNull(kernel.defineStore(null));
  }

  @Test
  void storeDefFormDefaultsBadSettingsAndMoldsWhatItCasts() {
    final RocksStoreDef def = RocksStoreDef.FORM.cast(
        slot("s: @store {path: \"/p\", minCommitInterval: 0, maxBatchSize: -3, writeBufferSize: 0, maxWalSize: x}"));
    assertEquals(RocksStoreDef.DEFAULT_MIN_COMMIT_INTERVAL, def.getMinCommitInterval());
    assertEquals(RocksStoreDef.DEFAULT_MAX_BATCH_SIZE, def.getMaxBatchSize());
    assertEquals(RocksStoreDef.DEFAULT_MIN_COMMIT_SIZE, def.getMinCommitSize());
    assertEquals(RocksStoreDef.DEFAULT_SHUTDOWN_TIMEOUT, def.getShutdownTimeout());
    assertEquals(Optional.empty(), def.getWriteBufferSize());
    assertEquals(Optional.empty(), def.getMaxWalSize());

    def.setMinCommitSize(3);
    def.setWriteBufferSize(4096);
    def.setSmallDb(true);
    // This round trip molds the definition to Recon text and parses it back as a slot, so it also
    // covers the settings changed just above.
    assertEquals(def, RocksStoreDef.FORM.cast(slot(Recon.toString(RocksStoreDef.FORM.mold(def)))));

    for (LongConsumer setter : List.<LongConsumer>of(def::setMinCommitInterval, def::setMinCommitSize,
        def::setMaxBatchSize, def::setShutdownTimeout, def::setWriteBufferSize, def::setMaxWalSize)) {
      assertThrows(IllegalArgumentException.class, () -> setter.accept(0));
    }
  }

  @Test
  void createStoreOpensOneStoreForEachDefinitionAndNamesAPathItCannotOpen() throws Exception {
    final RocksKernel kernel = kernel(this.stage);
    final StoreDef def = kernel.defineStore(slot("s: @store {path: \"" + this.dir.resolve("db") + "\"}"));
    final StoreBinding store = kernel.createStore(def, null);
    assertSame(store, kernel.createStore(def, null));
    assertNull(kernel.createStore(new StoreDef() { }, null));

    final Path file = Files.createFile(this.dir.resolve("file"));
    final StoreDef bad = kernel.defineStore(slot("s: @store {path: \"" + file + "\"}"));
    final StoreException ex = assertThrows(StoreException.class, () -> kernel.createStore(bad, null));
    assertEquals("Failed to open rocks store at path: " + file, ex.getMessage());
    assertNotNull(kernel.createStore(kernel.defineStore(slot("t: @store {path: \"" + file + "2\"}")), null));
    kernel.didStop();
  }

  @Test
  void nestedStoresHoldSeparateData() {
    final RocksKernel kernel = kernel(this.stage);
    final PrefixStore root = open(kernel, "");
    root.openStore(Text.from("a")).valueData("v").set(Num.from(1));
    root.openStore(Text.from("b")).valueData("v").set(Num.from(2));
    kernel.didStop();

    final PrefixStore again = open(kernel(this.stage), "");
    assertEquals(Num.from(1), again.openStore(Text.from("a")).valueData("v").get());
    assertEquals(Num.from(2), again.openStore(Text.from("b")).valueData("v").get());
    // A value that was never set reads as extant, so the root's "v" does not see the children's
    // data.
    assertEquals(Value.extant(), again.valueData("v").get());
  }

  @Test
  void valueDataOfEveryKindPersists() {
    final RocksKernel kernel = kernel(this.stage);
    final PrefixStore store = open(kernel, "");
    for (int i = 0; i < KINDS.size(); i++) {
      store.valueData("v" + i).set(KINDS.get(i));
    }
    store.valueData("cleared").set(Text.from("x"));
    // Setting null and then reopening reads extant, the same as a value that was never set.
    store.valueData("cleared").set(null);
    store.valueData("typed").valueClass(String.class).set("hi");
    kernel.didStop();

    final PrefixStore again = open(kernel(this.stage), "");
    for (int i = 0; i < KINDS.size(); i++) {
      assertEquals(KINDS.get(i), again.valueData("v" + i).get());
    }
    assertEquals(Value.extant(), again.valueData("cleared").get());
    assertEquals("hi", again.valueData("typed").valueClass(String.class).get());
  }

  @Test
  void mapDataChangesPersistInKeyOrder() {
    RocksKernel kernel = kernel(this.stage);
    PrefixStore store = open(kernel, "");
    final MapData<Value, Value> map = store.mapData("m");
    // Keys are put in descending order, yet firstKey returns 0, so the map is ordered by key and
    // not by insertion.
    for (int i = 5; i >= 0; i--) {
      map.put(Num.from(i), Text.from("v" + i));
    }
    assertEquals(Num.from(0), map.firstKey());
    assertEquals(Num.from(5), map.lastKey());
    assertEquals(Num.from(3), map.nextKey(Num.from(2)));
    assertEquals(Num.from(1), map.previousKey(Num.from(2)));
    assertEquals(4, map.indexOf(Num.from(4)));
    assertEquals(Num.from(2), map.getIndex(2).getKey());
    for (int i = 0; i < KINDS.size(); i++) {
      store.mapData("kinds").put(KINDS.get(i), KINDS.get(i));
    }
    store.mapData("cleared").put(Text.from("a"), Num.from(1));
    store.mapData("counts").keyClass(String.class).valueClass(Long.class).put("a", 7L);
    kernel.didStop();

    kernel = kernel(this.stage);
    store = open(kernel, "");
    final MapData<Value, Value> reopened = store.mapData("m");
    // On the persisted keys 0 to 5: remove(2) leaves 0,1,3,4,5; drop(1) leaves 1,3,4,5; take(3)
    // leaves 1,3,4, which the next reopen checks.
    reopened.remove(Num.from(2));
    reopened.drop(1);
    reopened.take(3);
    store.mapData("cleared").clear();
    store.mapData("cleared").put(Text.from("b"), Num.from(2));
    kernel.didStop();

    store = open(kernel(this.stage), "");
    assertEquals(List.of(Num.from(1), Num.from(3), Num.from(4)), keys(store.mapData("m")));
    assertEquals(Text.from("v3"), store.mapData("m").get(Num.from(3)));
    assertEquals(List.of(Text.from("b")), keys(store.mapData("cleared")));
    // The kinds map's keys come back in the natural order of Value, which the TreeSet reproduces.
    assertEquals(new ArrayList<>(new TreeSet<>(KINDS)), keys(store.mapData("kinds")));
    assertEquals(KINDS.get(9), store.mapData("kinds").get(KINDS.get(9)));
    assertEquals(7L, store.mapData("counts").keyClass(String.class).valueClass(Long.class).get("a"));
  }

  @Test
  void changesReachRocksWhileTheStoreIsOpenOneBatchARun() throws Exception {
    final RocksKernel kernel = kernel(this.stage);
    // Each value counts 18 bytes, so the third one starts a commit of all three.
    final PrefixStore store = open(kernel, ", minCommitInterval: 1, minCommitSize: 54, maxBatchSize: 1");
    final RocksStoreApi rocks = rocks(store);
    // The first commit waits a whole interval from the store's start.
    Thread.sleep(5L);
    final List<String> written = new ArrayList<>();
    for (int i = 0; i < 3; i++) {
      store.valueData("v" + i).set(Text.from("background"));
    }
    // Polls for up to 500 rounds of 10 ms; written is refilled from scratch each round, so the
    // loop ends only when all three values are present together.
    for (int i = 0; i < 500 && written.size() < 3; i++) {
      Thread.sleep(10L);
      written.clear();
      for (int v = 0; v < 3; v++) {
        // Values are stored as Recon text, so the Text "background" reads back as the plain bytes
        // of that word.
        final ByteBuffer stored = rocks.getValue(rocks.idFor("/v" + v), null);
        if (stored != null) {
          written.add(StandardCharsets.UTF_8.decode(stored).toString());
        }
      }
    }
    assertEquals(List.of("background", "background", "background"), written);
    kernel.didStop();
  }

  @Test
  void stopWritesPendingChangesAndTimesOutWhenTheFinalCommitCannotRun() throws Exception {
    RocksKernel kernel = kernel(this.stage);
    open(kernel, "").valueData("v").set(Num.from(1));
    this.stage.stop();
    kernel.didStop();

    final Stage blocked = new Stage(1);
    final CountDownLatch release = new CountDownLatch(1);
    final AbstractTask blocker = new AbstractTask() {
      @Override
      public void runTask() {
        try {
          release.await();
        } catch (InterruptedException ex) {
          throw new AssertionError(ex);
        }
      }
    };
    // The blocker is cued first and waits on release, occupying this stage so the store's own
    // commit task gets no run before close times out.
    blocked.task(blocker);
    blocker.cue();
    kernel = kernel(blocked);
    final PrefixStore store = open(kernel, ", shutdownTimeout: 1");
    assertEquals(Num.from(1), store.valueData("v").get());
    final StoreException ex = assertThrows(StoreException.class, store::close);
    assertEquals("Awaiting shutdown timeout out.", ex.getMessage());
    // The blocker is released only after the assertion, so the stage can stop.
    release.countDown();
    blocked.stop();
  }

  @Test
  void listAndSpatialDataAreUnsupported() {
    final RocksKernel kernel = kernel(this.stage);
    final PrefixStore store = open(kernel, "");
    for (Executable call : List.<Executable>of(() -> store.listData("l"), store::dataBindings,
        () -> store.spatialData("s", GeoProjection.wgs84Form()), () -> store.geospatialData("g"))) {
      assertThrows(UnsupportedOperationException.class, call);
    }
    kernel.didStop();
  }

  @Test
  void dataContextsHearEachChangeWithTheRawPreviousValue() {
    final RocksKernel kernel = kernel(this.stage);
    final PrefixStore store = open(kernel, "");
    final List<String> heard = new ArrayList<>();
    final RocksMap map = (RocksMap) store.openMapData(Text.from("m"));
    map.setDataContext(new MapDataContext() {
      @Override
      public void didUpdate(Value key, Value newValue, Value oldValue) {
        heard.add("update " + Recon.toString(key) + " " + (oldValue != null ? Recon.toString(oldValue) : null));
      }

      @Override
      public void didRemove(Value key, Value oldValue) {
        heard.add("remove " + Recon.toString(key) + " " + Recon.toString(oldValue));
      }

      @Override
      public void didDrop(int lower) {
        heard.add("drop " + lower);
      }

      @Override
      public void didTake(int upper) {
        heard.add("take " + upper);
      }

      @Override
      public void didClear() {
        heard.add("clear");
      }

      @Override
      public void didChange() {
        heard.add("change");
      }
    });
    assertEquals(Value.absent(), map.get(Text.from("a")));
    assertEquals(Value.absent(), map.put(Text.from("a"), Num.from(1)));
    map.put(Text.from("a"), Num.from(2));
    map.remove(Text.from("a"));
    map.remove(Text.from("a"));
    map.drop(1);
    map.take(2);
    map.clear();

    final RocksValue value = (RocksValue) store.openValueData(Text.from("v"));
    value.setDataContext(new ValueDataContext() {
      @Override
      public void didSet(Value newValue, Value oldValue) {
        heard.add("set " + Recon.toString(newValue) + " " + Recon.toString(oldValue));
      }

      @Override
      public void didChange() {
        heard.add("change");
      }
    });
    value.set(Num.from(3));
    assertEquals(List.of("update a null", "change", "update a 1", "change", "remove a 2", "change", "drop 1",
        "change", "take 2", "change", "clear", "change", "set 3 ()", "change"), heard);
    kernel.didStop();
  }

  @Test
  void storedBytesThatDoNotParseReadAsExtant() throws Exception {
    final RocksKernel kernel = kernel(this.stage);
    final PrefixStore store = open(kernel, "");
    final RocksStoreApi rocks = rocks(store);
    try (var batch = rocks.createBatch()) {
      // The writer fills the buffer it is given and returns Done to report that it finished.
      batch.putValue(rocks.idFor("/v"), buffer -> {
        buffer.put("{unclosed".getBytes(StandardCharsets.UTF_8));
        return WriteResult.Done;
      });
      batch.commit();
    }
    assertEquals(Value.extant(), store.valueData("v").get());
    kernel.didStop();
  }

}
