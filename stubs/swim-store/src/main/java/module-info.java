// Stand-in for the host's store module: the interfaces that a store plug-in implements, and typed data views.
module swim.store {
  requires transitive swim.api;
  requires transitive swim.spatial;

  exports swim.store;
}
