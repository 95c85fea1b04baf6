/*
 * Exposes a MapBackingStore as a Swim MapDataBinding. Reads and writes go to the backing store,
 * and nulls the store returns for missing keys or values become Value.absent(). Each mutation
 * (put, remove, clear, drop, take) is applied to the store first and then reported to the attached
 * MapDataContext. The context starts null and is supplied through setDataContext; until then
 * mutations still reach the store but nobody is notified. The typed key and value accessors return
 * MapDataView wrappers over this same binding.
 */
package nstream.persist.store.map;

import java.util.Comparator;
import java.util.Map;

import nstream.persist.store.state.MapBackingStore;

import swim.api.data.MapData;
import swim.store.MapDataBinding;
import swim.store.MapDataContext;
import swim.store.MapDataView;
import swim.store.StoreBinding;
import swim.structure.Form;
import swim.structure.Text;
import swim.structure.Value;
import swim.util.OrderedMap;
import swim.util.OrderedMapCursor;

public class RocksMap implements MapDataBinding {

  private final String name;
  private final MapBackingStore state;
  /**
   * Null until setDataContext is called; every mutator checks it before notifying.
   */
  protected MapDataContext context;
  private StoreBinding storeBinding;

  public RocksMap(final MapBackingStore state,
                  final StoreBinding storeBinding,
                  final String name) {
    this.storeBinding = storeBinding;
    this.name = name;
    this.state = state;
    this.context = null;
  }

  /**
   * The backing store signals a missing entry with null, while callers of this binding get
   * Value.absent(). For example, get on an unknown key returns absent, not null.
   */
  private static Value orAbsent(final Value v) {
    if (v == null) {
      return Value.absent();
    }
    return v;
  }


  @Override
  public MapDataContext dataContext() {
    return context;
  }

  public StoreBinding storeBinding() {
    return this.storeBinding;
  }

  public void setStoreBinding(final StoreBinding storeBinding) {
    this.storeBinding = storeBinding;
  }

  @Override
  public <T> T unwrapData(Class<T> dataClass) {
    // Returns this binding when it is an instance of the requested class, such as MapDataBinding
    // or RocksMap; any other class yields null.
    if (dataClass.isInstance(this)) {
      return dataClass.cast(this);
    }
    return null;
  }

  @Override
  public void setDataContext(MapDataContext dataContext) {
    this.context = dataContext;
  }

  @Override
  public Value name() {
    return Text.from(this.name);
  }

  @Override
  public long dataSize() {
    // Always reports -1 rather than computing a byte size.
    return -1L;
  }

  @Override
  public Form<Value> keyForm() {
    return Form.forValue();
  }

  @Override
  public <K2> MapData<K2, Value> keyForm(final Form<K2> keyForm) {
    // Wraps this binding in a view that converts keys through the given form while values stay raw
    // Value; the keyClass and value variants below work the same way.
    return new MapDataView(this, keyForm, Form.forValue());
  }

  @Override
  public <K2> MapData<K2, Value> keyClass(final Class<K2> keyClass) {
    return new MapDataView(this, Form.forClass(keyClass), Form.forValue());
  }

  @Override
  public Form<Value> valueForm() {
    return Form.forValue();
  }

  @Override
  public <V2> MapData<Value, V2> valueForm(final Form<V2> valueForm) {
    return new MapDataView(this, Form.forValue(), valueForm);
  }

  @Override
  public <V2> MapData<Value, V2> valueClass(final Class<V2> valueClass) {
    return new MapDataView(this, Form.forValue(), Form.forClass(valueClass));
  }

  @Override
  public boolean isResident() {
    // Always resident; the setter below ignores its argument and returns this unchanged.
    return true;
  }

  @Override
  public MapDataBinding isResident(boolean isResident) {
    return this;
  }

  @Override
  public RocksMap isTransient(boolean isTransient) {
    // The transience flag is stored on the backing store, and isTransient reads it back from
    // there.
    state.setIsTransient(isTransient);
    return this;
  }

  @Override
  public boolean isTransient() {
    return state.isTransient();
  }

  @Override
  public void drop(int lower) {
    // The store is trimmed before didDrop and didChange fire, so listeners observe the post-drop
    // state; take follows the same order.
    state.dropPrefix(lower);
    if (context != null) {
      context.didDrop(lower);
      context.didChange();
    }
  }

  @Override
  public void take(int keep) {
    state.takePrefix(keep);
    if (context != null) {
      context.didTake(keep);
      context.didChange();
    }
  }

  public OrderedMap<Value, Value> snapshot() {
    return state.snapshot();
  }

  @Override
  public void close() {
  }

  @Override
  public boolean isEmpty() {
    return state.isEmpty();
  }

  @Override
  public int size() {
    return state.size();
  }

  @Override
  public boolean containsKey(final Object key) {
    return state.containsKey(key);
  }

  @Override
  public boolean containsValue(final Object value) {
    return state.containsValue(value);
  }

  @Override
  public int indexOf(final Object key) {
    return state.indexOf(key);
  }

  @Override
  public Value get(final Object key) {
    return orAbsent(state.get(key));
  }

  @Override
  public Map.Entry<Value, Value> getEntry(final Object key) {
    return state.getEntry(key);
  }

  @Override
  public Map.Entry<Value, Value> getIndex(final int index) {
    return state.getIndex(index);
  }

  @Override
  public Map.Entry<Value, Value> firstEntry() {
    return state.firstEntry();
  }

  @Override
  public Value firstKey() {
    return orAbsent(state.firstKey());
  }

  @Override
  public Value firstValue() {
    return orAbsent(state.firstValue());
  }

  @Override
  public Map.Entry<Value, Value> lastEntry() {
    return state.lastEntry();
  }

  @Override
  public Value lastKey() {
    return orAbsent(state.lastKey());
  }

  @Override
  public Value lastValue() {
    return orAbsent(state.lastValue());
  }

  @Override
  public Map.Entry<Value, Value> nextEntry(final Value key) {
    return state.nextEntry(key);
  }

  @Override
  public Value nextKey(final Value key) {
    return orAbsent(state.nextKey(key));
  }

  @Override
  public Value nextValue(final Value key) {
    return orAbsent(state.nextValue(key));
  }

  @Override
  public Map.Entry<Value, Value> previousEntry(final Value key) {
    return state.previousEntry(key);
  }

  @Override
  public Value previousKey(final Value key) {
    return orAbsent(state.previousKey(key));
  }

  @Override
  public Value previousValue(final Value key) {
    return orAbsent(state.previousValue(key));
  }

  @Override
  public Value put(final Value key, final Value newValue) {
    final Value old = state.put(key, newValue);
    if (context != null) {
      // The context receives the raw old value, which is null for a new key, while the caller gets
      // absent in that case.
      context.didUpdate(key, newValue, old);
      context.didChange();
    }
    return orAbsent(old);
  }

  @Override
  public Value remove(final Object key) {
    final Value old = state.remove(key);

    // Notifies only when an entry was actually removed and the key is a Value, because didRemove
    // takes a Value key; removing a missing key changes nothing and is silent.
    if (old != null && context != null && key instanceof Value) {
      context.didRemove((Value) key, old);
      context.didChange();
    }
    return orAbsent(old);
  }

  @Override
  public void clear() {
    state.clear();
    if (context != null) {
      // Notifies even if the store was already empty.
      context.didClear();
      context.didChange();
    }
  }

  @Override
  public OrderedMapCursor<Value, Value> iterator() {
    // Iteration order and the comparator both come straight from the store.
    return state.iterator();
  }

  @Override
  public Comparator<? super Value> comparator() {
    return state.comparator();
  }

}
