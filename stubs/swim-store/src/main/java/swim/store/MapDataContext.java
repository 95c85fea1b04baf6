// Stand-in for the host's listener of changes to map data.
package swim.store;

import swim.structure.Value;

public interface MapDataContext {

  void didUpdate(Value key, Value newValue, Value oldValue);

  void didRemove(Value key, Value oldValue);

  void didDrop(int lower);

  void didTake(int upper);

  void didClear();

  void didChange();

}
