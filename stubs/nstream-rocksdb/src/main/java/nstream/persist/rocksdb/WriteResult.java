// Stand-in for the outcome of writing into a buffer.
package nstream.persist.rocksdb;

public enum WriteResult {

  Done,

  /**
   * The buffer was too small: ask again with a larger one.
   */
  Overflow

}
