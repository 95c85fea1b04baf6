/*
 * Plugs a RocksDB-backed store into the kernel. Store configuration items are cast to
 * RocksStoreDef, and each definition is opened once, wired to a commit predicate, shared state and
 * a background task, and cached as a root PrefixStore. Anything not recognised falls through to
 * the proxied kernel. When the kernel stops, every cached root store is closed.
 */
package nstream.persist;

import java.time.Clock;
import java.util.IdentityHashMap;
import java.util.Map;

import nstream.persist.rocksdb.Options;
import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.StoreFactory;
import nstream.persist.store.PrefixStore;
import nstream.persist.store.commit.TimeoutCommit;
import nstream.persist.store.state.StoreState;
import nstream.persist.store.task.RocksStoreTask;

import swim.api.store.StoreException;
import swim.kernel.KernelProxy;
import swim.store.StoreBinding;
import swim.store.StoreDef;
import swim.structure.Item;

public class RocksKernel extends KernelProxy {

  private static final double KERNEL_PRIORITY = -0.75d;

  /**
   * Root stores already opened, keyed by object identity. Only the same definition instance
   * returns the cached store; an equal but separate instance opens another.
   */
  private final IdentityHashMap<RocksStoreDef, PrefixStore> stores = new IdentityHashMap<>();

  private static RocksStoreDef readConfig(Item storeConfig) {
    return RocksStoreDef.FORM.cast(storeConfig);
  }

  @Override
  public double kernelPriority() {
    return KERNEL_PRIORITY;
  }

  @Override
  public StoreDef defineStore(Item storeConfig) {
    // The form's cast returns null for items that are not Rocks store configs, which routes them
    // to super below.
    RocksStoreDef config = storeConfig != null ? readConfig(storeConfig) : null;

    if (config != null) {
      return config;
    }

    return super.defineStore(storeConfig);
  }

  @Override
  public StoreBinding createStore(StoreDef storeDef, ClassLoader classLoader) {
    if (storeDef instanceof RocksStoreDef) {
      RocksStoreDef def             = (RocksStoreDef) storeDef;
      PrefixStore   alreadyProvided = stores.get(def);

      if (alreadyProvided != null) {
        return alreadyProvided;
      } else {
        try {
          Options options = new Options();

          // Write buffer and WAL sizes are passed on only when configured; otherwise the Options
          // keep their own values.
          def.getWriteBufferSize().ifPresent(options::setWriteBufferSize);
          def.getMaxWalSize().ifPresent(options::setMaxWalSize);
          options.setSmallDb(def.smallDb());

          RocksStoreApi             store      = StoreFactory.open(def.storePath(), options);
          TimeoutCommit             commitPred = new TimeoutCommit(Clock.systemUTC(), def.getMinCommitInterval(),
                                                                   def.getMinCommitSize());
          StoreState                state      = new StoreState(commitPred);
          RocksStoreTask            task       = new RocksStoreTask(store, state, def.getMaxBatchSize());
          // The task is scheduled on the kernel stage and then handed to the state, and the same
          // state is shared with the root store built next.
          stage().task(task);
          state.setTaskRef(task);
          PrefixStore root = new PrefixStore(store, state, def.getShutdownTimeout());

          // The store is cached only after every step has succeeded. Any failure is rethrown as a
          // StoreException naming the path, and nothing is cached.
          stores.put(def, root);
          return root;
        } catch (Exception ex) {
          throw new StoreException(String.format("Failed to open rocks store at path: %s", def.storePath()), ex);
        }
      }
    }

    return super.createStore(storeDef, classLoader);
  }

  @Override
  public void didStop() {
    for (Map.Entry<RocksStoreDef, PrefixStore> entry : this.stores.entrySet()) {
      // Errors are rethrown and end the loop. Any other failure from one store is dropped, so the
      // remaining stores still get closed.
      try {
        entry.getValue().close();
      } catch (Error e) {
        throw e;
      } catch (Throwable ignore) {
        // TODO: Log ignored error
      }
    }
  }
}
