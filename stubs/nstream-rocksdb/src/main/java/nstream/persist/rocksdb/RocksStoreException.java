// Stand-in for the rocks store's failure.
package nstream.persist.rocksdb;

public class RocksStoreException extends Exception {

  private static final long serialVersionUID = 1L;

  public RocksStoreException(String message) {
    super(message);
  }

  public RocksStoreException(String message, Throwable cause) {
    super(message, cause);
  }

}
