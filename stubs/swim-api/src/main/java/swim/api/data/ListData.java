// Stand-in for the host's list data; stores here hand out none.
package swim.api.data;

public interface ListData<V> {
}
