/*
 * Base for value and map states that keeps a transient flag as one bit in an atomically updated
 * int; transient states skip reporting their changes for persistence.
 */
package nstream.persist.store.state;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public abstract class StateBase implements BackingStore {

  private static final int TRANSIENT = 1;

  private static final AtomicIntegerFieldUpdater<StateBase> FLAGS
      = AtomicIntegerFieldUpdater.newUpdater(StateBase.class, "flags");

  private volatile int flags = 0;


  @Override
  public boolean isTransient() {
    return (FLAGS.get(this) & TRANSIENT) != 0;
  }

  @Override
  public void setIsTransient(boolean flag) {
    // Setting ORs in the bit, clearing ANDs with its complement, so other bits in flags are kept
    // even under concurrent updates.
    int mask = flag ? TRANSIENT : ~TRANSIENT;
    FLAGS.accumulateAndGet(this, mask, flag ? (f, m) -> f | m : (f, m) -> f & m);
  }

}
