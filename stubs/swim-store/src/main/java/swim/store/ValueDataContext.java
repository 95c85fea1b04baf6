// Stand-in for the host's listener of changes to value data.
package swim.store;

import swim.structure.Value;

public interface ValueDataContext {

  void didSet(Value newValue, Value oldValue);

  void didChange();

}
