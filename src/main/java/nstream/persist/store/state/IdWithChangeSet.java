/*
 * Pairs a map store id with its pending changeset for the dirty-map queue.
 */
package nstream.persist.store.state;

class IdWithChangeSet {
  public final long id;
  public final MapChangeset changeset;

  IdWithChangeSet(long id,
                  MapChangeset changeset) {
    this.id = id;
    this.changeset = changeset;
  }
}
