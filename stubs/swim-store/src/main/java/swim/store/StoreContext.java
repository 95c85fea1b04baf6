// Stand-in for the host's store context: it opens data, and lets the host wrap what was opened.
package swim.store;

import swim.math.Z2Form;
import swim.structure.Value;

public interface StoreContext {

  StoreBinding injectStore(StoreBinding storeBinding);

  ListDataBinding openListData(Value name);

  ListDataBinding injectListData(ListDataBinding dataBinding);

  MapDataBinding openMapData(Value name);

  MapDataBinding injectMapData(MapDataBinding dataBinding);

  <S> SpatialDataBinding<S> openSpatialData(Value name, Z2Form<S> shapeForm);

  <S> SpatialDataBinding<S> injectSpatialData(SpatialDataBinding<S> dataBinding);

  ValueDataBinding openValueData(Value name);

  ValueDataBinding injectValueData(ValueDataBinding dataBinding);

}
