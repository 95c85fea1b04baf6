// Stand-in for the host's API module: the data types that stores hand out, and StoreException.
module swim.api {
  requires transitive swim.collections;
  requires transitive swim.structure;

  exports swim.api.data;
  exports swim.api.store;
}
