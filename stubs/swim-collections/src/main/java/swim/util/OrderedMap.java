// Stand-in for the ordered map type: entries in key order, read by key, by index and by neighbour.
package swim.util;

import java.util.Comparator;
import java.util.Map;

public interface OrderedMap<K, V> extends Iterable<Map.Entry<K, V>> {

  int size();

  default boolean isEmpty() {
    return size() == 0;
  }

  default boolean containsKey(Object key) {
    return getEntry(key) != null;
  }

  boolean containsValue(Object value);

  /**
   * The key's position in key order, or -1 when the key is missing.
   */
  int indexOf(Object key);

  V get(Object key);

  Map.Entry<K, V> getEntry(Object key);

  Map.Entry<K, V> getIndex(int index);

  Map.Entry<K, V> firstEntry();

  default K firstKey() {
    return keyOf(firstEntry());
  }

  default V firstValue() {
    return valueOf(firstEntry());
  }

  Map.Entry<K, V> lastEntry();

  default K lastKey() {
    return keyOf(lastEntry());
  }

  default V lastValue() {
    return valueOf(lastEntry());
  }

  /**
   * The entry just after the key, or null at the end.
   */
  Map.Entry<K, V> nextEntry(K key);

  default K nextKey(K key) {
    return keyOf(nextEntry(key));
  }

  default V nextValue(K key) {
    return valueOf(nextEntry(key));
  }

  Map.Entry<K, V> previousEntry(K key);

  default K previousKey(K key) {
    return keyOf(previousEntry(key));
  }

  default V previousValue(K key) {
    return valueOf(previousEntry(key));
  }

  V put(K key, V value);

  V remove(Object key);

  void clear();

  @Override
  OrderedMapCursor<K, V> iterator();

  Comparator<? super K> comparator();

  private static <K> K keyOf(Map.Entry<K, ?> entry) {
    return entry != null ? entry.getKey() : null;
  }

  private static <V> V valueOf(Map.Entry<?, V> entry) {
    return entry != null ? entry.getValue() : null;
  }

}
