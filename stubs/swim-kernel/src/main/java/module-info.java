// Stand-in for the host's kernel module: the kernel base, and the stage that runs tasks.
module swim.kernel {
  requires transitive swim.store;

  exports swim.concurrent;
  exports swim.kernel;
}
