/*
 * Unit tests for the store-state pieces. TimeoutCommit is checked with a hand-driven clock.
 * MapChangeset and MapChangesets are checked for size accounting and for how they treat clear
 * stamps. Other tests cover StoreState counting values and refusing updates after takeFinal, a
 * shutdown during an update, BatchAssembler splitting batches by size, and MapState reporting
 * removals. The state helper records every commit size it is asked about and never commits, and
 * idleTask gives the state a trigger that does nothing.
 */
package nstream.persist.store.state;

import java.time.Clock;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;

import nstream.persist.rocksdb.RocksStoreException;
import nstream.persist.store.commit.TimeoutCommit;
import nstream.persist.store.task.CommitTrigger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import swim.api.store.StoreException;
import swim.collections.BTree;
import swim.collections.HashTrieMap;
import swim.structure.Num;
import swim.structure.Text;
import swim.structure.Value;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoreStateTest {

  private static final Value KEY = Text.from("key");

  private final List<Long> checkedSizes = new ArrayList<>();

  /**
   * Records each commit size it is asked about, and never commits.
   */
  private StoreState state() {
    // add returns true, so "&& false" makes the policy record the size and always refuse to
    // commit.
    final StoreState state = new StoreState(size -> this.checkedSizes.add(size) && false);
    state.setTaskRef(idleTask());
    return state;
  }

  /**
   * Ignores triggers, and has nothing to wait for on shutdown.
   */
  private static CommitTrigger idleTask() {
    return new CommitTrigger() {
      @Override
      public void trigger() {
      }

      @Override
      public boolean shutdown(CountDownLatch shutdownLatch) {
        return false;
      }
    };
  }

  @Test
  void timeoutCommitWaitsForBothIntervalAndSizeAndCommitsOncePerInterval() {
    // A one-element array lets the anonymous clock read a time that the test moves by hand.
    final long[] now = {0L};
    final Clock clock = new Clock() {
      @Override
      public ZoneId getZone() {
        return ZoneOffset.UTC;
      }

      @Override
      public Clock withZone(ZoneId zone) {
        return this;
      }

      @Override
      public Instant instant() {
        return Instant.ofEpochMilli(now[0]);
      }
    };
    final TimeoutCommit commit = new TimeoutCommit(clock, 100L, 50L);
    // With interval 100 and size 50: at 99 the interval has not passed; at 100 size 49 is too
    // small; size 50 commits; an immediate repeat is refused; at 200 a full interval has passed
    // again, so 60 commits.
    now[0] = 99L;
    assertFalse(commit.triggerCommit(50L));
    now[0] = 100L;
    assertFalse(commit.triggerCommit(49L));
    assertTrue(commit.triggerCommit(50L));
    assertFalse(commit.triggerCommit(50L));
    now[0] = 200L;
    assertTrue(commit.triggerCommit(60L));
  }

  @Test
  void mapChangesetCountsSizesAndIgnoresUpdatesFromBeforeAClear() {
    final MapChangeset added = new MapChangeset(1L).added(1L, KEY, 20L);
    // Re-adding the same key replaces its size instead of adding to it, so 32 becomes 42. An
    // identical add, or one with an older stamp, returns the same instance.
    assertEquals(9 + 3 + 20, added.getCommitSize());
    assertEquals(9 + 3 + 30, added.added(1L, KEY, 30L).getCommitSize());
    assertSame(added, added.added(1L, KEY, 20L));
    assertSame(added, added.added(0L, KEY, 5L));

    // A clear at stamp 2 drops the keys and leaves size 18. Adds and clears stamped 1 are then
    // ignored, while an add stamped 2 counts on top of the 18.
    final MapChangeset cleared = added.cleared(2L);
    assertTrue(cleared.isCleared());
    assertTrue(cleared.keys().isEmpty());
    assertEquals(18, cleared.getCommitSize());
    assertSame(cleared, cleared.added(1L, KEY, 5L));
    assertSame(cleared, cleared.cleared(1L));
    assertEquals(18 + 9 + 3 + 5, cleared.added(2L, KEY, 5L).getCommitSize());
  }

  @Test
  void mapChangesetsReturnSizeDeltasAndRefuseWorkOnceClosed() throws RocksStoreException {
    final MapChangesets changesets = new MapChangesets();
    // Each call returns the change in total size: 32 for the first key, +10 when its size grows
    // from 20 to 30, then -24 when map 7's clear brings it from 42 to 18, and +18 for a clear of
    // the new map 8.
    assertEquals(9 + 3 + 20, changesets.update(7L, 0L, KEY, 20L));
    assertEquals(10, changesets.update(7L, 0L, KEY, 30L));
    assertEquals(18 - (9 + 3 + 30), changesets.clear(7L, 1L));
    assertEquals(18, changesets.clear(8L, 1L));
    // consume hands over every dirty map and empties the set, so a second call returns nothing.
    assertEquals(Set.of(7L, 8L), changesets.consume().keySet());
    assertTrue(changesets.consume().isEmpty());
    changesets.close();
    // After close, every operation, including a second close, fails with the same message.
    for (Executable call : List.<Executable>of(() -> changesets.update(7L, 0L, KEY, 1L), () -> changesets.clear(7L, 1L),
        changesets::close, changesets::consume)) {
      assertEquals("Already closed.", assertThrows(RocksStoreException.class, call).getMessage());
    }
  }

  @Test
  void storeStateCountsAValueOnceAndRefusesUpdatesAfterTakeFinal() throws RocksStoreException {
    final StoreState state = state();
    final ValueState value = state.openValueState(1L, Value.extant());
    // Opening an id that is already open returns the existing state and ignores the new initial
    // value.
    assertSame(value, state.openValueState(1L, Text.from("other")));
    value.set(Text.from("abc"));
    value.set(Text.from("abc"));
    value.set(Text.from("abcd"));
    // Only two sizes are checked: setting the same "abc" a second time asks nothing, and "abcd" is
    // checked at 12.
    assertEquals(List.of(3L + 8L, 4L + 8L), this.checkedSizes);

    final RecordingStore store = new RecordingStore();
    // takeFinal yields just the latest value. After it, a set throws StoreException and a second
    // takeFinal throws RocksStoreException.
    assertEquals(List.of("value 1 abcd"), store.drain(state.takeFinal()));
    assertThrows(StoreException.class, () -> value.set(Text.from("late")));
    assertThrows(RocksStoreException.class, state::takeFinal);
  }

  @Test
  void storeStateUpdateSurvivesAShutdownBetweenItsCheckAndItsTrigger() throws RocksStoreException {
    final StoreState[] holder = new StoreState[1];
    final StoreState state = new StoreState(size -> {
      // The other thread's shutdown drops the task while the update is checking the size.
      assertTrue(assertDoesNotThrow(() -> holder[0].shutdown(0L)));
      return true;
    });
    holder[0] = state;
    state.setTaskRef(idleTask());
    // The update has to finish without throwing, even though its size check shut the state down
    // midway.
    assertDoesNotThrow(() -> state.openValueState(1L, Value.extant()).set(Text.from("abc")));
  }

  @Test
  void batchAssemblerSplitsByMaxSizeDropsClosedStoresAndClearsFirst() throws RocksStoreException {
    final StoreState state = state();
    final HashTrieMap<Long, ValueState> values = HashTrieMap.<Long, ValueState>empty()
        .updated(1L, new ValueState(state, 1L, Text.from("a"))).updated(2L, new ValueState(state, 2L, Text.from("b")));
    final ArrayDeque<IdWithSize> dirtyValues = new ArrayDeque<>(
        List.of(new IdWithSize(1L, 60L), new IdWithSize(3L, 10L), new IdWithSize(2L, 50L)));
    final TreeMap<Value, Value> contents = new TreeMap<>();
    contents.put(KEY, Num.from(1));
    final HashTrieMap<Long, MapState> maps = HashTrieMap.<Long, MapState>empty()
        .updated(5L, new MapState(state, 5L, BTree.from(contents)));
    // The clear comes before the two adds in the same stamp, so map 5 is written as a clear
    // followed by its key changes; "gone" is not in the contents and is written as a remove.
    final MapChangeset changeset = new MapChangeset(0L).cleared(1L).added(1L, KEY, 1L).added(1L, Text.from("gone"), 0L);
    final ArrayDeque<IdWithChangeSet> dirtyMaps = new ArrayDeque<>(List.of(new IdWithChangeSet(5L, changeset)));
    final BatchAssembler assembler = new BatchAssembler(values, maps, dirtyValues, dirtyMaps);

    final RecordingStore store = new RecordingStore();
    // Opens the gate first, so the test's own commit does not block as the first commit.
    store.gate.countDown();
    final var batch = store.createBatch();
    assertTrue(assembler.prepareBatch(batch, 40L));
    batch.commit();
    assertEquals(List.of("value 1 a"), store.committed.get(0));
    final List<String> rest = store.drain(assembler);
    // Value writes come before map changes, and a map's clear comes before its puts and removes;
    // the put and remove can come in either order, so they are compared as a set.
    assertEquals(List.of("value 2 b", "clear 5"), rest.subList(0, 2));
    assertEquals(Set.of("put 5 key 1", "remove 5 gone"), new HashSet<>(rest.subList(2, 4)));
  }

  @Test
  void mapStateReportsRemovedKeysOnceAndNothingWhenTransient() throws RocksStoreException {
    final StoreState state = state();
    final TreeMap<Value, Value> contents = new TreeMap<>();
    for (int i = 0; i < 5; i++) {
      contents.put(Num.from(i), Text.from("v"));
    }
    final MapState map = state.openMapState(1L, BTree.from(contents));
    // Starting from keys 0 to 4: takePrefix(3) removes 3 and 4, dropPrefix(1) removes 0, remove(1)
    // removes 1, and the repeated remove finds nothing. The put of 2 is still counted, giving four
    // size checks.
    map.takePrefix(3);
    map.dropPrefix(1);
    map.remove(Num.from(1));
    map.remove(Num.from(1));
    map.put(Num.from(2), Text.from("v"));
    assertEquals(4, this.checkedSizes.size());
    assertEquals(List.of(Num.from(2)), new ArrayList<>(map.snapshot().keySet()));
    final RecordingStore store = new RecordingStore();
    // Each removed key is reported once, as a remove line for map 1.
    assertEquals(Set.of("remove 1 0", "remove 1 1", "remove 1 3", "remove 1 4"), new HashSet<>(store.drain(state.takePending())));

    // Once the map is transient, its changes ask no size checks and leave nothing to drain.
    map.setIsTransient(true);
    map.put(Num.from(9), Text.from("v"));
    map.takePrefix(0);
    map.clear();
    assertEquals(4, this.checkedSizes.size());
    assertEquals(List.of(), store.drain(state.takePending()));
  }

}
