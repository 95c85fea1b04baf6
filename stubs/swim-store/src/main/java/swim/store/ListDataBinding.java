// Stand-in for the host's binding of list data; stores here hand out none.
package swim.store;

public interface ListDataBinding extends DataBinding {
}
