// Stand-in for the host's store binding: the store as its users see it.
package swim.store;

import java.util.Iterator;

import swim.api.data.ListData;
import swim.api.data.MapData;
import swim.api.data.SpatialData;
import swim.api.data.ValueData;
import swim.math.R2Shape;
import swim.math.Z2Form;
import swim.structure.Value;

public interface StoreBinding {

  StoreContext storeContext();

  void setStoreContext(StoreContext storeContext);

  Iterator<DataBinding> dataBindings();

  void closeData(Value name);

  /**
   * A nested store.
   */
  StoreBinding openStore(Value name);

  ListData<Value> listData(Value name);

  ListData<Value> listData(String name);

  MapData<Value, Value> mapData(Value name);

  MapData<Value, Value> mapData(String name);

  <S> SpatialData<Value, S, Value> spatialData(Value name, Z2Form<S> shapeForm);

  <S> SpatialData<Value, S, Value> spatialData(String name, Z2Form<S> shapeForm);

  SpatialData<Value, R2Shape, Value> geospatialData(Value name);

  SpatialData<Value, R2Shape, Value> geospatialData(String name);

  ValueData<Value> valueData(Value name);

  ValueData<Value> valueData(String name);

  void close();

}
