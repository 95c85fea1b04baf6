/*
 * Holds a value that only one consumer can take; any later or concurrent caller of consume gets
 * null.
 */
package nstream.persist.store.state;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

import swim.structure.Value;

/**
 * Wraps a value that can be consumed at most once.
 */
final class FlaggedValue {

  private static final AtomicIntegerFieldUpdater<FlaggedValue> FLAGGED =
      AtomicIntegerFieldUpdater.newUpdater(FlaggedValue.class, "flagged");

  final Value value;
  private volatile int flagged;

  FlaggedValue(final Value value) {
    this.value = value;
    this.flagged = 0;
  }

  Value consume() {
    // The compare-and-set from 0 to 1 succeeds for exactly one caller, even under races.
    if (FLAGGED.compareAndSet(this, 0, 1)) {
      return value;
    } else {
      return null;
    }
  }

}
