/*
 * Converts between RocksStoreDef and its Recon configuration form. cast reads a slot whose value
 * carries an @store attribute and accepts it only when the provider is absent or names
 * RocksKernel. It fills missing or non-positive numbers with defaults and returns null otherwise.
 * mold writes the reverse shape, with the store name as slot key and the settings as fields.
 */
package nstream.persist;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Slot;
import swim.structure.Value;

final class RocksStoreDefForm extends Form<RocksStoreDef> {

  private static final String PATH_KEY = "path";

  private static final String STORE_KEY = "store";

  private static final String PROVIDER_KEY = "provider";

  private static final String MIN_COMMIT_INTERVAL_KEY = "minCommitInterval";

  private static final String MIN_COMMIT_SIZE_KEY = "minCommitSize";

  private static final String MAX_BATCH_SIZE_KEY = "maxBatchSize";

  private static final String SHUTDOWN_TIMEOUT_KEY = "shutdownTimeout";

  private static final String WRITE_BUFFER_KEY = "writeBufferSize";

  private static final String MAX_WAL_SIZE_KEY = "maxWalSize";

  private static final String SMALL_DB_KEY = "smallDb";

  RocksStoreDefForm() {
  }

  /**
   * A missing field yields the default through longValue, and zero or negative values are also
   * replaced; for example, minCommitInterval -5 becomes 60000.
   */
  private static long posLongParam(Value value, String name, long defaultValue) {
    long param = value.get(name).longValue(defaultValue);

    if (param <= 0) {
      param = defaultValue;
    }
    return param;
  }

  /**
   * A missing field reads as -1, so it and any zero or negative value come back as null, meaning
   * unset.
   */
  private static Long nullablePosLongParam(Value value, String name) {
    Long param = value.get(name).longValue(-1L);

    if (param <= 0) {
      param = null;
    }
    return param;
  }

  @Override
  public Class<?> type() {
    return RocksStoreDef.class;
  }

  @Override
  public Item mold(RocksStoreDef object) {
    // The header becomes the attribute value, so the output starts with an @store attribute whose
    // provider names RocksKernel, which cast accepts again.
    Record header = Record.create();
    header.slot(PROVIDER_KEY, RocksKernel.class.getName());

    Record record = Record.create();
    record.attr(STORE_KEY, header.commit());
    record.slot(PATH_KEY, object.storePath());
    record.slot(MIN_COMMIT_INTERVAL_KEY, object.getMinCommitInterval());
    record.slot(MIN_COMMIT_SIZE_KEY, object.getMinCommitSize());
    record.slot(MAX_BATCH_SIZE_KEY, object.getMaxBatchSize());
    record.slot(SHUTDOWN_TIMEOUT_KEY, object.getShutdownTimeout());
    // Unset optional sizes are left out, and cast turns missing fields back into null, so they
    // round-trip as unset.
    object.getWriteBufferSize().ifPresent(n -> record.slot(WRITE_BUFFER_KEY, n.longValue()));
    object.getMaxWalSize().ifPresent(n -> record.slot(MAX_WAL_SIZE_KEY, n.longValue()));
    record.slot(SMALL_DB_KEY, object.smallDb());

    // The store name is the slot key, which is where cast reads it from.
    return Slot.of(object.storeName(), record.commit());
  }

  @Override
  public RocksStoreDef cast(Item item) {
    Value value  = item.toValue();
    Value header = value.getAttr(STORE_KEY);

    if (header.isDefined()) {
      // A header without a provider is treated as a Rocks store, so a plain @store config is
      // claimed by this form.
      String storeProvider = header.get(PROVIDER_KEY).stringValue(null);

      if (storeProvider == null || RocksKernel.class.getName().equals(storeProvider)) {
        // Name and path are both required. Without either, the method falls through to return null
        // even though the header matched.
        String storeName = item.key().stringValue(null);
        String path      = value.get(PATH_KEY).stringValue(null);
        long minCommitInterval = posLongParam(value,
                                              MIN_COMMIT_INTERVAL_KEY,
                                              RocksStoreDef.DEFAULT_MIN_COMMIT_INTERVAL);
        long maxBatchSize = posLongParam(value,
                                         MAX_BATCH_SIZE_KEY,
                                         RocksStoreDef.DEFAULT_MAX_BATCH_SIZE);
        long minCommitSize = posLongParam(value,
                                          MIN_COMMIT_SIZE_KEY,
                                          RocksStoreDef.DEFAULT_MIN_COMMIT_SIZE);
        long shutdownTimeout = posLongParam(value,
                                            SHUTDOWN_TIMEOUT_KEY,
                                            RocksStoreDef.DEFAULT_SHUTDOWN_TIMEOUT);
        Long writeBufferSize = nullablePosLongParam(value, WRITE_BUFFER_KEY);
        Long maxWalSize      = nullablePosLongParam(value, MAX_WAL_SIZE_KEY);
        boolean smallDb      = value.get(SMALL_DB_KEY).booleanValue(RocksStoreDef.DEFAULT_SMALL_DB);

        if (storeName != null && path != null) {
          RocksStoreDef def = new RocksStoreDef(storeName, path);
          // Values were already forced positive above, so these setters cannot throw here.
          def.setMinCommitInterval(minCommitInterval);
          def.setMinCommitSize(minCommitSize);
          def.setMaxBatchSize(maxBatchSize);
          def.setShutdownTimeout(shutdownTimeout);

          if (writeBufferSize != null) {
            def.setWriteBufferSize(writeBufferSize);
          } else {
            def.unsetWriteBufferSize();
          }

          if (maxWalSize != null) {
            def.setMaxWalSize(maxWalSize);
          } else {
            def.unsetMaxWalSize();
          }
          def.setSmallDb(smallDb);

          return def;
        }
      }
    }

    return null;
  }
}
