// Stand-in for the rocks store's options: each one set is handed to RocksDB, and the others keep
// RocksDB's defaults.
package nstream.persist.rocksdb;

public final class Options {

  private Long writeBufferSize;

  private Long maxWalSize;

  private boolean smallDb;

  public void setWriteBufferSize(long writeBufferSize) {
    this.writeBufferSize = writeBufferSize;
  }

  public void setMaxWalSize(long maxWalSize) {
    this.maxWalSize = maxWalSize;
  }

  public void setSmallDb(boolean smallDb) {
    this.smallDb = smallDb;
  }

  org.rocksdb.Options toRocksOptions() {
    final org.rocksdb.Options options = new org.rocksdb.Options().setCreateIfMissing(true);
    if (this.writeBufferSize != null) {
      options.setWriteBufferSize(this.writeBufferSize);
    }
    if (this.maxWalSize != null) {
      options.setMaxTotalWalSize(this.maxWalSize);
    }
    if (this.smallDb) {
      options.optimizeForSmallDb();
    }
    return options;
  }

}
