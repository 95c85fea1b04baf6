/*
 * Holds one persisted value in a volatile FlaggedValue that set replaces atomically. Each
 * non-transient set reports the new value's Recon size to the owning StoreState, which tracks it
 * as a pending change; consume is called from this package only.
 */
package nstream.persist.store.state;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import nstream.persist.rocksdb.RocksStoreException;

import swim.api.store.StoreException;
import swim.recon.Recon;
import swim.structure.Value;

public final class ValueState extends StateBase implements ValueBackingStore {

  private static final AtomicReferenceFieldUpdater<ValueState, FlaggedValue> VALUE
      = AtomicReferenceFieldUpdater.newUpdater(ValueState.class, FlaggedValue.class, "value");

  private final long id;
  private final StoreState owner;
  private volatile FlaggedValue value;

  ValueState(
      StoreState owner,
      long id,
      Value value
  ) {
    this.owner = owner;
    this.id = id;
    VALUE.set(this, new FlaggedValue(value));
  }

  @Override
  public Value get() {
    return VALUE.get(this).value;
  }

  @Override
  public Value set(Value newValue) {
    // A null value is stored as extant.
    newValue = Objects.requireNonNullElseGet(newValue, Value::extant);
    // The swap is atomic, so each concurrent set gets back the value it replaced.
    FlaggedValue prev = VALUE.getAndSet(this, new FlaggedValue(newValue));
    if (!isTransient()) {
      try {
        // Reported on every set, even when the value is unchanged.
        owner.valueUpdated(this.id, Recon.sizeOf(newValue));
      } catch (RocksStoreException ex) {
        throw new StoreException(ex);
      }
    }
    return prev.value;
  }

  Value consume() {
    return VALUE.get(this).consume();
  }
}
