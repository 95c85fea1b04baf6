/*
 * Exposes a RocksDB store as a tree of named sub-stores over one flat key space. Every PrefixStore
 * opened from a root shares its RocksStoreApi and StoreState; only the prefix differs. Opening
 * value or map data builds a key from the prefix and name, asks the store for a numeric id, loads
 * and parses the stored Recon bytes, and registers the result with the shared state. Only the root
 * shuts the state down and closes the database.
 */
package nstream.persist.store;

import java.nio.ByteBuffer;
import java.util.TreeMap;

import nstream.persist.rocksdb.MapReadIterator;
import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.store.map.RocksMap;
import nstream.persist.store.state.MapState;
import nstream.persist.store.state.StoreState;
import nstream.persist.store.state.ValueState;
import nstream.persist.store.value.RocksValue;

import swim.api.store.StoreException;
import swim.codec.Binary;
import swim.codec.Parser;
import swim.collections.BTree;
import swim.collections.FingerTrieSeq;
import swim.recon.Recon;
import swim.recon.ReconParser;
import swim.store.MapDataBinding;
import swim.store.StoreBinding;
import swim.store.StoreContext;
import swim.structure.Item;
import swim.structure.Value;

public class PrefixStore extends StoreBase implements StoreBinding, StoreContext, AutoCloseable {

  /**
   * Names appended by openStore, root first; empty exactly for the root store.
   */
  private final FingerTrieSeq<String> prefixParts;
  private final String prefix;
  private final RocksStoreApi store;
  private final StoreState state;
  private final long shutdownTimeout;

  private PrefixStore(RocksStoreApi store, StoreState state, FingerTrieSeq<String> prefixParts, long shutdownTimeout) {
    this.store = store;
    this.prefixParts = prefixParts;
    this.prefix = buildPrefix(prefixParts);
    this.state = state;
    this.shutdownTimeout = shutdownTimeout;
  }

  public PrefixStore(RocksStoreApi store, StoreState state, long shutdownTimeout) {
    this(store, state, FingerTrieSeq.<String>empty(), shutdownTimeout);
  }

  /**
   * Each part gets a leading slash, so parts a and b give "/a/b" and the root gives an empty
   * string.
   */
  private static String buildPrefix(FingerTrieSeq<String> parts) {
    StringBuilder builder = new StringBuilder();

    for (String part : parts) {
      builder.append('/');
      builder.append(part);
    }

    return builder.toString();
  }

  /**
   * Bytes that do not parse to completion become extant rather than failing the load.
   */
  private static Value parseFrom(ReconParser<Item, Value> parser, ByteBuffer buffer) {
    final Parser<Value> after = parser.parseBlock(Binary.inputBuffer(buffer));

    if (after.isDone()) {
      return after.bind();
    } else {
      return Value.extant();
    }
  }

  /**
   * Entries are gathered in a TreeMap ordered by Value before the BTree is built. If two stored
   * keys parse to the same Value, including two unparseable ones that both become extant, the
   * later one wins.
   */
  private static BTree<Value, Value> initMap(MapReadIterator it) throws RocksStoreException {
    final ReconParser<Item, Value> parser  = Recon.structureParser();
    final TreeMap<Value, Value>    builder = new TreeMap<>();

    while (it.hasEntry()) {
      final Value key   = parseFrom(parser, it.currentKey());
      final Value value = parseFrom(parser, it.currentValue());

      builder.put(key, value);

      it.advance();
    }

    return BTree.from(builder);
  }

  @Override
  public PrefixStore openStore(Value name) {
    // The name in Recon form becomes one path part, and the child shares this store's database,
    // state and timeout.
    String             part        = Recon.toString(name);
    FingerTrieSeq<String> withPart = this.prefixParts.appended(part);

    return new PrefixStore(this.store, this.state, withPart, this.shutdownTimeout);
  }

  @Override
  public void close() {
    // Closing a child store does nothing. For the root, the try block closes the database even
    // when shutdown times out or is interrupted.
    if (this.prefixParts.isEmpty()) {
      try (RocksStoreApi ignore = this.store) {
        if (!this.state.shutdown(this.shutdownTimeout)) {
          throw new StoreException("Awaiting shutdown timeout out.");
        }
      } catch (RocksStoreException ex) {
        throw new StoreException("Failed to close Rocks store.", ex);
      } catch (InterruptedException ex) {
        throw new StoreException("Interrupted whilst awaiting shutdown.", ex);
      }
    }
  }

  private String storeKey(Value name) {
    // For the root, a name rendering as x gives "/x"; under parts a and b it gives "/a/b/x".
    return this.prefix + '/' + Recon.toString(name);
  }

  @Override
  public RocksValue openValueData(Value name) {
    try {
      final String     key         = storeKey(name);
      final long       id          = store.idFor(key);
      // A null buffer means nothing is stored yet and becomes extant, the same as unparseable
      // bytes.
      final ByteBuffer valueBuffer = store.getValue(id, null);

      final Value value;

      if (valueBuffer == null) {
        value = Value.extant();
      } else {
        final Parser<Value> parser = Recon.structureParser().parseBlock(Binary.inputBuffer(valueBuffer));

        if (parser.isDone()) {
          value = parser.bind();
        } else {
          value = Value.extant();
        }
      }

      final ValueState valueState = this.state.openValueState(id, value);

      return new RocksValue(valueState, this, key);
    } catch (RocksStoreException ex) {
      throw new StoreException(ex);
    }
  }

  @Override
  public MapDataBinding openMapData(Value name) {
    try {
      final String key = storeKey(name);
      final long   id  = store.idFor(key);

      final BTree<Value, Value> contents;
      // The iterator is closed whether or not reading all entries succeeds.
      try (MapReadIterator iterator = store.getMap(id)) {
        contents = initMap(iterator);
      }

      // The full map is read into memory before it is registered with the shared state.
      final MapState mapState = this.state.openMapState(id, contents);

      return new RocksMap(mapState, this, key);
    } catch (RocksStoreException ex) {
      throw new StoreException(ex);
    }
  }
}
