// Stand-in for the immutable sequence: a list that each append copies.
package swim.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class FingerTrieSeq<T> implements Iterable<T> {

  private static final FingerTrieSeq<?> EMPTY = new FingerTrieSeq<>(Collections.emptyList());

  private final List<T> items;

  private FingerTrieSeq(List<T> items) {
    this.items = items;
  }

  @SuppressWarnings("unchecked")
  public static <T> FingerTrieSeq<T> empty() {
    return (FingerTrieSeq<T>) EMPTY;
  }

  public FingerTrieSeq<T> appended(T item) {
    // Each append copies every item, a linear cost, where a finger trie appends in amortized
    // constant time.
    final List<T> copy = new ArrayList<>(this.items);
    copy.add(item);
    return new FingerTrieSeq<>(Collections.unmodifiableList(copy));
  }

  public boolean isEmpty() {
    return this.items.isEmpty();
  }

  @Override
  public Iterator<T> iterator() {
    return this.items.iterator();
  }

}
