// Stand-in for the host's binding of map data.
package swim.store;

import swim.api.data.MapData;
import swim.structure.Value;

public interface MapDataBinding extends DataBinding, MapData<Value, Value> {

  MapDataContext dataContext();

  void setDataContext(MapDataContext dataContext);

  @Override
  MapDataBinding isResident(boolean isResident);

  @Override
  MapDataBinding isTransient(boolean isTransient);

}
