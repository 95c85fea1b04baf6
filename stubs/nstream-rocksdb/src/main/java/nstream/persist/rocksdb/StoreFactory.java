// Stand-in for the rocks store factory: opens a RocksDB database through RocksDB's Java package.
package nstream.persist.rocksdb;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.rocksdb.RocksDB;
import org.rocksdb.RocksDBException;

public final class StoreFactory {

  private StoreFactory() {
  }

  /**
   * Creates the folder and the database when they are missing.
   */
  public static RocksStoreApi open(String path, Options options) throws RocksStoreException {
    RocksDB.loadLibrary();
    final org.rocksdb.Options rocksOptions = options.toRocksOptions();
    try {
      Files.createDirectories(Path.of(path));
      return new RocksStore(RocksDB.open(rocksOptions, path), rocksOptions);
    } catch (IOException | RocksDBException ex) {
      rocksOptions.close();
      throw new RocksStoreException("Failed to open " + path, ex);
    }
  }

}
