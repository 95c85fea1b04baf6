// Stand-in for the host's map data: an ordered map, with views of other key and value forms.
package swim.api.data;

import swim.structure.Form;
import swim.util.OrderedMap;

public interface MapData<K, V> extends OrderedMap<K, V> {

  Form<K> keyForm();

  <K2> MapData<K2, V> keyForm(Form<K2> keyForm);

  <K2> MapData<K2, V> keyClass(Class<K2> keyClass);

  Form<V> valueForm();

  <V2> MapData<K, V2> valueForm(Form<V2> valueForm);

  <V2> MapData<K, V2> valueClass(Class<V2> valueClass);

  /**
   * Removes the first n entries.
   */
  void drop(int lower);

  /**
   * Keeps the first n entries.
   */
  void take(int upper);

}
