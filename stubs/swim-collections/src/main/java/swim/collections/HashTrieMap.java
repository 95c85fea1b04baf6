// Stand-in for the immutable hash map: a java.util.HashMap that each change copies.
package swim.collections;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class HashTrieMap<K, V> extends AbstractMap<K, V> {

  private static final HashTrieMap<?, ?> EMPTY = new HashTrieMap<>(new HashMap<>());

  private final Map<K, V> map;

  private HashTrieMap(HashMap<K, V> map) {
    this.map = Collections.unmodifiableMap(map);
  }

  @SuppressWarnings("unchecked")
  public static <K, V> HashTrieMap<K, V> empty() {
    return (HashTrieMap<K, V>) EMPTY;
  }

  /**
   * This same map when the key already has an equal value.
   */
  public HashTrieMap<K, V> updated(K key, V value) {
    if (this.map.containsKey(key) && Objects.equals(this.map.get(key), value)) {
      return this;
    }
    // Each change copies every entry, a linear cost, where a hash trie copies only the nodes on
    // the key's path.
    final HashMap<K, V> copy = new HashMap<>(this.map);
    copy.put(key, value);
    return new HashTrieMap<>(copy);
  }

  @Override
  public V get(Object key) {
    return this.map.get(key);
  }

  @Override
  public boolean containsKey(Object key) {
    return this.map.containsKey(key);
  }

  @Override
  public int size() {
    return this.map.size();
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return this.map.entrySet();
  }

}
