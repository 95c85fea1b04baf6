/*
 * Holds the settings for one RocksDB store: its name and path, commit thresholds, batch and
 * shutdown limits, and optional engine sizes. Every numeric setter rejects zero and negatives. The
 * two optional sizes use null for unset and are exposed as Optional. RocksKernel reads these
 * values when it opens the store.
 */
package nstream.persist;

import java.util.Objects;
import java.util.Optional;

import swim.store.StoreDef;
import swim.structure.Form;
import swim.structure.Kind;

public final class RocksStoreDef implements StoreDef {

  public static final long DEFAULT_MIN_COMMIT_INTERVAL = 60_000L;

  /**
   * 4 * 1024 * 1024 = 4,194,304.
   */
  public static final long DEFAULT_MIN_COMMIT_SIZE = 4 * 1024 * 1024L;

  /**
   * 1024 * 1024 = 1,048,576.
   */
  public static final long DEFAULT_MAX_BATCH_SIZE = 1024 * 1024L;

  public static final long DEFAULT_SHUTDOWN_TIMEOUT = 10_000L;

  public static final boolean DEFAULT_SMALL_DB = false;

  @Kind
  public static final Form<RocksStoreDef> FORM = new RocksStoreDefForm();

  private final String name;

  private final String path;

  private long minCommitInterval;

  private long minCommitSize;

  private long maxBatchSize;

  private long  shutdownTimeout;

  /**
   * Null means not configured; getWriteBufferSize then returns an empty Optional and the engine
   * option is left alone.
   */
  private Long writeBufferSize;

  private Long maxWalSize;

  private boolean smallDb;

  /**
   * Starts every tunable at its default, with both optional sizes unset.
   */
  public RocksStoreDef(String name, String path) {
    this.name = name;
    this.path = path;
    this.minCommitInterval = DEFAULT_MIN_COMMIT_INTERVAL;
    this.minCommitSize = DEFAULT_MIN_COMMIT_SIZE;
    this.maxBatchSize = DEFAULT_MAX_BATCH_SIZE;
    this.shutdownTimeout = DEFAULT_SHUTDOWN_TIMEOUT;
    this.writeBufferSize = null;
    this.maxWalSize = null;
    this.smallDb = DEFAULT_SMALL_DB;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    RocksStoreDef that = (RocksStoreDef) o;
    // Compares all nine fields, so two definitions that differ only in, say, shutdown timeout are
    // not equal.
    return minCommitInterval == that.minCommitInterval && minCommitSize == that.minCommitSize && maxBatchSize == that.maxBatchSize && shutdownTimeout == that.shutdownTimeout && smallDb == that.smallDb && Objects.equals(name, that.name) && Objects.equals(path, that.path) && Objects.equals(writeBufferSize, that.writeBufferSize) && Objects.equals(maxWalSize, that.maxWalSize);
  }

  @Override
  public int hashCode() {
    // Uses the same fields as equals. Since most fields are mutable, calling a setter after the
    // object is used as a hash key changes its hash.
    return Objects.hash(name, path, minCommitInterval, minCommitSize, maxBatchSize, shutdownTimeout, smallDb, writeBufferSize, maxWalSize);
  }

  public String storeName() {
    return this.name;
  }

  public String storePath() {
    return this.path;
  }

  public long getMinCommitInterval() {
    return minCommitInterval;
  }

  public void setMinCommitInterval(long interval) {
    // Zero is rejected as well as negatives, and on rejection the previous value is kept.
    if (interval <= 0) {
      throw new IllegalArgumentException("The minimum commit interval must be positive.");
    }

    this.minCommitInterval = interval;
  }

  public long getMinCommitSize() {
    return minCommitSize;
  }

  public void setMinCommitSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The minimum commit size must be positive.");
    }

    this.minCommitSize = size;
  }

  public long getMaxBatchSize() {
    return maxBatchSize;
  }

  public void setMaxBatchSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The maximum commit batch size must be positive.");
    }

    this.maxBatchSize = size;
  }

  public long getShutdownTimeout() {
    return this.shutdownTimeout;
  }

  public void setShutdownTimeout(long timeout) {
    if (timeout <= 0) {
      throw new IllegalArgumentException("Shutdown timeout must be positive.");
    }

    this.shutdownTimeout = timeout;
  }

  public Optional<Long> getWriteBufferSize() {
    return Optional.ofNullable(this.writeBufferSize);
  }

  /**
   * Takes a primitive, so this setter cannot clear the value; unsetWriteBufferSize does that.
   */
  public void setWriteBufferSize(long bufferSize) {
    if (bufferSize <= 0) {
      throw new IllegalArgumentException("Write buffer size must be positive.");
    }
    this.writeBufferSize = bufferSize;
  }

  public void unsetWriteBufferSize() {
    this.writeBufferSize = null;
  }

  public Optional<Long> getMaxWalSize() {
    return Optional.ofNullable(this.maxWalSize);
  }

  public void setMaxWalSize(long walSize) {
    if (walSize <= 0) {
      throw new IllegalArgumentException("Maximum write ahead log size must be positive.");
    }
    this.maxWalSize = walSize;
  }

  public void unsetMaxWalSize() {
    this.maxWalSize = null;
  }

  public void setSmallDb(boolean flag) {
    this.smallDb = flag;
  }

  public boolean smallDb() {
    return this.smallDb;
  }
}
