/*
 * Backing store for a single value, read with get and replaced with set.
 */
package nstream.persist.store.state;

import swim.structure.Value;

public interface ValueBackingStore extends BackingStore {

  Value get();

  Value set(Value newValue);

}
