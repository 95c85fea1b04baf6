// Stand-in for the cursor over an ordered map's entries.
package swim.util;

import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;

public interface OrderedMapCursor<K, V> extends Iterator<Map.Entry<K, V>> {

  /**
   * A cursor over the items, each turned into an entry by the function.
   */
  static <T, K, V> OrderedMapCursor<K, V> over(Iterator<T> items, Function<T, Map.Entry<K, V>> entry) {
    return new OrderedMapCursor<K, V>() {
      @Override
      public boolean hasNext() {
        return items.hasNext();
      }

      @Override
      public Map.Entry<K, V> next() {
        return entry.apply(items.next());
      }
    };
  }

}
