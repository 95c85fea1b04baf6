// The example host, which runs RocksKernel from a store config.
module nstream.persist.example {
  requires nstream.persist;
  requires swim.recon;
}
