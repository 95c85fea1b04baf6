// Stand-in for the immutable hash set: a java.util.HashSet that each change copies.
package swim.collections;

import java.util.Collection;
import java.util.HashSet;

public final class HashTrieSet<T> {

  private static final HashTrieSet<?> EMPTY = new HashTrieSet<>(new HashSet<>());

  private final HashSet<T> set;

  private HashTrieSet(HashSet<T> set) {
    this.set = set;
  }

  @SuppressWarnings("unchecked")
  public static <T> HashTrieSet<T> empty() {
    return (HashTrieSet<T>) EMPTY;
  }

  public HashTrieSet<T> added(T item) {
    if (this.set.contains(item)) {
      return this;
    }
    // Adding and removing copy the whole set, a linear cost, where a hash trie copies only one
    // path.
    final HashSet<T> copy = new HashSet<>(this.set);
    copy.add(item);
    return new HashTrieSet<>(copy);
  }

  public HashTrieSet<T> added(Collection<? extends T> items) {
    final HashSet<T> copy = new HashSet<>(this.set);
    return copy.addAll(items) ? new HashTrieSet<>(copy) : this;
  }

  /**
   * This same set when the item is not in it.
   */
  public HashTrieSet<T> removed(T item) {
    if (!this.set.contains(item)) {
      return this;
    }
    final HashSet<T> copy = new HashSet<>(this.set);
    copy.remove(item);
    return new HashTrieSet<>(copy);
  }

  public boolean contains(Object item) {
    return this.set.contains(item);
  }

}
