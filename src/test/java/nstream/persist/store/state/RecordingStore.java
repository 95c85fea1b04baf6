/*
 * Fakes RocksStoreApi for the state and task tests by turning each batch operation into a text
 * line such as "value 1 abcd" and keeping each committed batch's lines in order. The first commit
 * counts down entered and then blocks until gate opens. This lets a test know that a task is in
 * the middle of a commit, change state while the task waits, and then release it. drain opens the
 * gate and commits everything an assembler holds in one batch. The read methods throw, so only
 * write paths can be exercised.
 */
package nstream.persist.store.state;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import nstream.persist.rocksdb.Batch;
import nstream.persist.rocksdb.MapReadIterator;
import nstream.persist.rocksdb.RocksStoreApi;
import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.rocksdb.ValueConsumer;

/**
 * Keeps each committed batch as lines of text. The first commit waits for the gate.
 */
class RecordingStore implements RocksStoreApi {

  /**
   * Synchronized because commits run on the stage's thread while the test thread reads the list.
   */
  final List<List<String>> committed = Collections.synchronizedList(new ArrayList<>());

  /**
   * Reaches zero when the first commit begins, so a test can await that point.
   */
  final CountDownLatch entered = new CountDownLatch(1);

  /**
   * Holds the first commit until a test counts it down.
   */
  final CountDownLatch gate = new CountDownLatch(1);

  /**
   * Writes into a 1024-byte buffer, flips it and decodes it as UTF-8; the consumer's return value
   * is not checked.
   */
  private static String text(ValueConsumer value) {
    final ByteBuffer buffer = ByteBuffer.allocate(1024);
    value.write(buffer);
    return StandardCharsets.UTF_8.decode(buffer.flip()).toString();
  }

  /**
   * Writes what the assembler holds, without a size limit, and returns it.
   */
  List<String> drain(BatchAssembler assembler) throws RocksStoreException {
    // The gate opens first so that drain's own commit never blocks, even if it is the first
    // commit.
    this.gate.countDown();
    final Batch batch = createBatch();
    assembler.prepareBatch(batch, Long.MAX_VALUE);
    batch.commit();
    // Removes and returns the batch this drain just committed, so committed is left holding only
    // the batches made elsewhere.
    return this.committed.remove(this.committed.size() - 1);
  }

  @Override
  public Batch createBatch() {
    // Each batch has its own list; commit adds that same list object to committed.
    final List<String> lines = new ArrayList<>();
    return new Batch() {
      @Override
      public void putValue(long id, ValueConsumer value) {
        lines.add("value " + id + " " + text(value));
      }

      @Override
      public void putMapEntry(long id, ValueConsumer key, ValueConsumer value) {
        lines.add("put " + id + " " + text(key) + " " + text(value));
      }

      @Override
      public void removeMapEntry(long id, ValueConsumer key) {
        lines.add("remove " + id + " " + text(key));
      }

      @Override
      public void clearMap(long id) {
        lines.add("clear " + id);
      }

      @Override
      public void commit() {
        // Only a commit that finds entered still at one waits on the gate; every later commit goes
        // straight through.
        if (entered.getCount() > 0) {
          entered.countDown();
          try {
            gate.await();
          } catch (InterruptedException ex) {
            throw new AssertionError(ex);
          }
        }
        committed.add(lines);
      }

      @Override
      public void close() {
      }
    };
  }

  @Override
  public long idFor(String name) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ByteBuffer getValue(long id, ByteBuffer buffer) {
    throw new UnsupportedOperationException();
  }

  @Override
  public MapReadIterator getMap(long id) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void close() {
  }

}
