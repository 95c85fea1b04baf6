/*
 * Gives store bindings a default behaviour for the whole store contract. List, spatial and
 * geospatial data, and enumerating bindings, always throw UnsupportedOperationException, while map
 * and value data throw unless a subclass overrides their open methods. Convenience accessors open
 * a binding, pass it through the matching inject hook, and cast the result to the data interface.
 * String names are wrapped as Text and sent to the Value overloads.
 */
package nstream.persist.store;

import java.util.Iterator;
import java.util.Objects;

import swim.api.data.ListData;
import swim.api.data.MapData;
import swim.api.data.SpatialData;
import swim.api.data.ValueData;
import swim.math.R2Shape;
import swim.math.Z2Form;
import swim.spatial.GeoProjection;
import swim.store.DataBinding;
import swim.store.ListDataBinding;
import swim.store.MapDataBinding;
import swim.store.SpatialDataBinding;
import swim.store.StoreBinding;
import swim.store.StoreContext;
import swim.store.ValueDataBinding;
import swim.structure.Text;
import swim.structure.Value;

abstract class StoreBase implements StoreBinding, StoreContext {

  /**
   * Defaults to the binding itself, so the store acts as its own context until another is set.
   */
  private StoreContext context = this;

  @Override
  public StoreContext storeContext() {
    return this.context;
  }

  @Override
  public void setStoreContext(StoreContext storeContext) {
    // Passing null resets the context to this object rather than storing null.
    this.context = Objects.requireNonNullElse(storeContext, this);
  }

  @Override
  public Iterator<DataBinding> dataBindings() {
    throw new UnsupportedOperationException("Data binding enumeration not supported.");
  }

  /**
   * Closing a named data item does nothing; no record of open bindings is kept in this class.
   */
  @Override
  public void closeData(Value name) {
    // nop
  }

  /**
   * Each inject hook returns its argument unchanged. The data accessors below therefore hand back
   * exactly what open produced unless a subclass overrides the hook.
   */
  @Override
  public StoreBinding injectStore(StoreBinding storeBinding) {
    return storeBinding;
  }

  @Override
  public ListDataBinding openListData(Value name) {
    throw new UnsupportedOperationException("List stores not supported.");
  }

  @Override
  public ListDataBinding injectListData(ListDataBinding dataBinding) {
    return dataBinding;
  }

  @Override
  public MapDataBinding openMapData(Value name) {
    throw new UnsupportedOperationException("Map stores not supported.");
  }

  @Override
  public MapDataBinding injectMapData(MapDataBinding dataBinding) {
    return dataBinding;
  }

  @Override
  public <S> SpatialDataBinding<S> openSpatialData(Value name, Z2Form<S> shapeForm) {
    throw new UnsupportedOperationException("Spatial stores not supported.");
  }

  @Override
  public <S> SpatialDataBinding<S> injectSpatialData(SpatialDataBinding<S> dataBinding) {
    return dataBinding;
  }

  @Override
  public ValueDataBinding openValueData(Value name) {
    throw new UnsupportedOperationException("Value stores not supported.");
  }

  @Override
  public ValueDataBinding injectValueData(ValueDataBinding dataBinding) {
    return dataBinding;
  }

  @Override
  public ListData<Value> listData(Value name) {
    throw new UnsupportedOperationException("List stores not supported.");
  }

  @Override
  public ListData<Value> listData(String name) {
    return listData(Text.from(name));
  }

  @Override
  public MapData<Value, Value> mapData(Value name) {
    MapDataBinding dataBinding = openMapData(name);
    dataBinding = injectMapData(dataBinding);
    // The cast requires the opened binding to also implement MapData; otherwise a
    // ClassCastException is thrown here.
    return (MapData<Value, Value>) dataBinding;
  }

  @Override
  public MapData<Value, Value> mapData(String name) {
    return mapData(Text.from(name));
  }

  @Override
  public <S> SpatialData<Value, S, Value> spatialData(Value name, Z2Form<S> shapeForm) {
    throw new UnsupportedOperationException("Spatial stores not supported.");
  }

  @Override
  public <S> SpatialData<Value, S, Value> spatialData(String name, Z2Form<S> shapeForm) {
    return spatialData(Text.from(name), shapeForm);
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public SpatialData<Value, R2Shape, Value> geospatialData(Value name) {
    // Delegates with the WGS84 form, so it throws the same UnsupportedOperationException unless
    // spatialData is overridden.
    return spatialData(name, GeoProjection.wgs84Form());
  }

  @Override
  @SuppressWarnings({"unchecked"})
  public SpatialData<Value, R2Shape, Value> geospatialData(String name) {
    return spatialData(name, GeoProjection.wgs84Form());
  }

  @Override
  public ValueData<Value> valueData(Value name) {
    ValueDataBinding dataBinding = openValueData(name);
    dataBinding = injectValueData(dataBinding);
    // As in mapData, the binding must also implement ValueData for this cast to succeed.
    return (ValueData<Value>) dataBinding;
  }

  @Override
  public ValueData<Value> valueData(String name) {
    return valueData(Text.from(name));
  }
}
