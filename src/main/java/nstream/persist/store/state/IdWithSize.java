/*
 * Pairs a value store id with the byte size it adds to a batch.
 */
package nstream.persist.store.state;

class IdWithSize {
  public final long id;
  public final long size;

  IdWithSize(final long id,
             final long size) {
    this.id = id;
    this.size = size;
  }
}
