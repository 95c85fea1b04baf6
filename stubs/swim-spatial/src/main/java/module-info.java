// Stand-in for the host's spatial module: the types that the store interfaces name.
module swim.spatial {
  exports swim.math;
  exports swim.spatial;
}
