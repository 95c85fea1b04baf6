// Stand-in for the host's typed view of value data: the value is molded into a Value on the way
// in and cast back on the way out.
package swim.store;

import swim.api.data.ValueData;
import swim.structure.Form;

public class ValueDataView<V> implements ValueData<V> {

  private final ValueDataBinding dataBinding;

  private final Form<V> valueForm;

  public ValueDataView(ValueDataBinding dataBinding, Form<V> valueForm) {
    this.dataBinding = dataBinding;
    this.valueForm = valueForm;
  }

  @Override
  public V get() {
    return this.valueForm.cast(this.dataBinding.get());
  }

  @Override
  public V set(V newValue) {
    return this.valueForm.cast(this.dataBinding.set(this.valueForm.mold(newValue).toValue()));
  }

  @Override
  public Form<V> valueForm() {
    return this.valueForm;
  }

  @Override
  public <V2> ValueData<V2> valueForm(Form<V2> valueForm) {
    return new ValueDataView<>(this.dataBinding, valueForm);
  }

  @Override
  public <V2> ValueData<V2> valueClass(Class<V2> valueClass) {
    return valueForm(Form.forClass(valueClass));
  }

}
