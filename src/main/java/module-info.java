/**
 * Exports the persistence package and passes the API, store, structure and kernel modules on to
 * readers.
 */
module nstream.persist {

  requires transitive swim.api;
  requires transitive swim.store;
  requires transitive swim.structure;
  requires transitive swim.kernel;
  requires swim.spatial;
  requires swim.collections;
  requires swim.recon;
  requires swim.codec;
  requires nstream.rocksdb;

  exports nstream.persist;

}
