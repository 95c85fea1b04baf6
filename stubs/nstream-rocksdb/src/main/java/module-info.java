// Stand-in for the maker's rocks store module: a working replacement over RocksDB's Java package.
module nstream.rocksdb {
  requires rocksdbjni;

  exports nstream.persist.rocksdb;
}
