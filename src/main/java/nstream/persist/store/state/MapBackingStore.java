/*
 * Ordered Value-to-Value map store with a transience flag, prefix trimming and snapshots.
 */
package nstream.persist.store.state;

import swim.structure.Value;
import swim.util.OrderedMap;

public interface MapBackingStore extends BackingStore, OrderedMap<Value, Value> {

  void dropPrefix(int lower);

  void takePrefix(int keep);

  OrderedMap<Value, Value> snapshot();

}
