// Stand-in for the host's binding of one named piece of data to its store.
package swim.store;

import swim.structure.Value;

public interface DataBinding {

  Value name();

  long dataSize();

  StoreBinding storeBinding();

  void setStoreBinding(StoreBinding storeBinding);

  /**
   * This binding as the class, or null when it is not one.
   */
  <T> T unwrapData(Class<T> dataClass);

  boolean isResident();

  DataBinding isResident(boolean isResident);

  boolean isTransient();

  DataBinding isTransient(boolean isTransient);

  void close();

}
