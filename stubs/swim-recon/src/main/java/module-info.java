// Stand-in for the recon module: swim values written as Recon text and parsed back.
module swim.recon {
  requires transitive swim.codec;
  requires transitive swim.structure;

  exports swim.recon;
}
