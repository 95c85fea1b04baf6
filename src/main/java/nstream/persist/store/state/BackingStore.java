/*
 * Holds the transience flag shared by the persistent state stores.
 */
package nstream.persist.store.state;

public interface BackingStore {

  boolean isTransient();

  void setIsTransient(boolean isTransient);

}
