// Stand-in for the host's spatial data; stores here hand out none.
package swim.api.data;

public interface SpatialData<K, S, V> {
}
