// Stand-in for the collections module: immutable maps, sets and sequences over java.util.
module swim.collections {
  exports swim.collections;
  exports swim.util;
}
