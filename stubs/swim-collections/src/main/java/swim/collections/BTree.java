// Stand-in for the immutable sorted map: a java.util.TreeMap that each change copies.
package swim.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import swim.util.OrderedMap;
import swim.util.OrderedMapCursor;

/**
 * Keys in their natural order. A change that changes nothing returns this same tree.
 */
public final class BTree<K, V> implements OrderedMap<K, V> {

  private static final BTree<?, ?> EMPTY = new BTree<>(new TreeMap<>());

  private final TreeMap<K, V> tree;

  private BTree(TreeMap<K, V> tree) {
    this.tree = tree;
  }

  @SuppressWarnings("unchecked")
  public static <K, V> BTree<K, V> empty() {
    return (BTree<K, V>) EMPTY;
  }

  public static <K, V> BTree<K, V> from(Map<K, V> map) {
    return new BTree<>(new TreeMap<>(map));
  }

  public BTree<K, V> updated(K key, V value) {
    if (this.tree.containsKey(key) && Objects.equals(this.tree.get(key), value)) {
      return this;
    }
    // Every change copies the whole tree here, so it costs time linear in the size, where a
    // persistent B-tree copies only the nodes on one path.
    final TreeMap<K, V> copy = new TreeMap<>(this.tree);
    copy.put(key, value);
    return new BTree<>(copy);
  }

  public BTree<K, V> removed(K key) {
    if (!this.tree.containsKey(key)) {
      return this;
    }
    final TreeMap<K, V> copy = new TreeMap<>(this.tree);
    copy.remove(key);
    return new BTree<>(copy);
  }

  /**
   * The first n entries.
   */
  public BTree<K, V> take(int n) {
    if (n >= size()) {
      return this;
    }
    return n <= 0 ? empty() : new BTree<>(new TreeMap<>(this.tree.headMap(getIndex(n).getKey())));
  }

  /**
   * All but the first n entries.
   */
  public BTree<K, V> drop(int n) {
    if (n <= 0) {
      return this;
    }
    return n >= size() ? empty() : new BTree<>(new TreeMap<>(this.tree.tailMap(getIndex(n).getKey())));
  }

  public Set<K> keySet() {
    return Collections.unmodifiableSet(this.tree.keySet());
  }

  @Override
  public int size() {
    return this.tree.size();
  }

  @Override
  public boolean containsValue(Object value) {
    return this.tree.containsValue(value);
  }

  @Override
  @SuppressWarnings("unchecked")
  public int indexOf(Object key) {
    return this.tree.containsKey(key) ? this.tree.headMap((K) key).size() : -1;
  }

  @Override
  public V get(Object key) {
    return this.tree.get(key);
  }

  @Override
  @SuppressWarnings("unchecked")
  public Map.Entry<K, V> getEntry(Object key) {
    return this.tree.containsKey(key) ? this.tree.floorEntry((K) key) : null;
  }

  @Override
  public Map.Entry<K, V> getIndex(int index) {
    if (index < 0 || index >= size()) {
      return null;
    }
    // Reaches the index by walking the entries one by one, a linear cost, where a B-tree finds it
    // by descending its nodes.
    return this.tree.entrySet().stream().skip(index).findFirst().map(AbstractMap.SimpleImmutableEntry::new).get();
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    return this.tree.firstEntry();
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    return this.tree.lastEntry();
  }

  @Override
  public Map.Entry<K, V> nextEntry(K key) {
    return this.tree.higherEntry(key);
  }

  @Override
  public Map.Entry<K, V> previousEntry(K key) {
    return this.tree.lowerEntry(key);
  }

  @Override
  public V put(K key, V value) {
    throw new UnsupportedOperationException();
  }

  @Override
  public V remove(Object key) {
    throw new UnsupportedOperationException();
  }

  @Override
  public void clear() {
    throw new UnsupportedOperationException();
  }

  @Override
  public OrderedMapCursor<K, V> iterator() {
    return OrderedMapCursor.over(this.tree.entrySet().iterator(), AbstractMap.SimpleImmutableEntry::new);
  }

  @Override
  public Comparator<? super K> comparator() {
    return this.tree.comparator();
  }

}
