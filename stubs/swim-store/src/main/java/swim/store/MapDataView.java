// Stand-in for the host's typed view of map data: keys and values are molded into Values on the
// way in and cast back on the way out.
package swim.store;

import java.util.AbstractMap;
import java.util.Comparator;
import java.util.Map;

import swim.api.data.MapData;
import swim.structure.Form;
import swim.structure.Value;
import swim.util.OrderedMapCursor;

public class MapDataView<K, V> implements MapData<K, V> {

  private final MapDataBinding dataBinding;

  private final Form<K> keyForm;

  private final Form<V> valueForm;

  public MapDataView(MapDataBinding dataBinding, Form<K> keyForm, Form<V> valueForm) {
    this.dataBinding = dataBinding;
    this.keyForm = keyForm;
    this.valueForm = valueForm;
  }

  @SuppressWarnings("unchecked")
  private Value moldKey(Object key) {
    return this.keyForm.mold((K) key).toValue();
  }

  @SuppressWarnings("unchecked")
  private Value moldValue(Object value) {
    return this.valueForm.mold((V) value).toValue();
  }

  private Map.Entry<K, V> cast(Map.Entry<Value, Value> entry) {
    if (entry == null) {
      return null;
    }
    return new AbstractMap.SimpleImmutableEntry<>(this.keyForm.cast(entry.getKey()),
                                                  this.valueForm.cast(entry.getValue()));
  }

  @Override
  public Form<K> keyForm() {
    return this.keyForm;
  }

  @Override
  public <K2> MapData<K2, V> keyForm(Form<K2> keyForm) {
    return new MapDataView<>(this.dataBinding, keyForm, this.valueForm);
  }

  @Override
  public <K2> MapData<K2, V> keyClass(Class<K2> keyClass) {
    return keyForm(Form.forClass(keyClass));
  }

  @Override
  public Form<V> valueForm() {
    return this.valueForm;
  }

  @Override
  public <V2> MapData<K, V2> valueForm(Form<V2> valueForm) {
    return new MapDataView<>(this.dataBinding, this.keyForm, valueForm);
  }

  @Override
  public <V2> MapData<K, V2> valueClass(Class<V2> valueClass) {
    return valueForm(Form.forClass(valueClass));
  }

  @Override
  public void drop(int lower) {
    this.dataBinding.drop(lower);
  }

  @Override
  public void take(int upper) {
    this.dataBinding.take(upper);
  }

  @Override
  public int size() {
    return this.dataBinding.size();
  }

  @Override
  public boolean containsValue(Object value) {
    return this.dataBinding.containsValue(moldValue(value));
  }

  @Override
  public int indexOf(Object key) {
    return this.dataBinding.indexOf(moldKey(key));
  }

  @Override
  public V get(Object key) {
    return this.valueForm.cast(this.dataBinding.get(moldKey(key)));
  }

  @Override
  public Map.Entry<K, V> getEntry(Object key) {
    return cast(this.dataBinding.getEntry(moldKey(key)));
  }

  @Override
  public Map.Entry<K, V> getIndex(int index) {
    return cast(this.dataBinding.getIndex(index));
  }

  @Override
  public Map.Entry<K, V> firstEntry() {
    return cast(this.dataBinding.firstEntry());
  }

  @Override
  public Map.Entry<K, V> lastEntry() {
    return cast(this.dataBinding.lastEntry());
  }

  @Override
  public Map.Entry<K, V> nextEntry(K key) {
    return cast(this.dataBinding.nextEntry(moldKey(key)));
  }

  @Override
  public Map.Entry<K, V> previousEntry(K key) {
    return cast(this.dataBinding.previousEntry(moldKey(key)));
  }

  @Override
  public V put(K key, V value) {
    return this.valueForm.cast(this.dataBinding.put(moldKey(key), moldValue(value)));
  }

  @Override
  public V remove(Object key) {
    return this.valueForm.cast(this.dataBinding.remove(moldKey(key)));
  }

  @Override
  public void clear() {
    this.dataBinding.clear();
  }

  @Override
  public OrderedMapCursor<K, V> iterator() {
    return OrderedMapCursor.over(this.dataBinding.iterator(), this::cast);
  }

  @Override
  public Comparator<? super K> comparator() {
    return (a, b) -> moldKey(a).compareTo(moldKey(b));
  }

}
