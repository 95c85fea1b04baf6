// Stand-in for the host's binding of value data.
package swim.store;

import swim.api.data.ValueData;
import swim.structure.Value;

public interface ValueDataBinding extends DataBinding, ValueData<Value> {

  ValueDataContext dataContext();

  void setDataContext(ValueDataContext dataContext);

  @Override
  ValueDataBinding isResident(boolean isResident);

  @Override
  ValueDataBinding isTransient(boolean isTransient);

}
