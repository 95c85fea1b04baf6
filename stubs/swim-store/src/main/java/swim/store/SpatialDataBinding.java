// Stand-in for the host's binding of spatial data; stores here hand out none.
package swim.store;

public interface SpatialDataBinding<S> extends DataBinding {
}
