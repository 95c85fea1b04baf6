// Stand-in for the host's value data: one value, with views of other forms.
package swim.api.data;

import swim.structure.Form;

public interface ValueData<V> {

  V get();

  /**
   * Returns the value that it replaced.
   */
  V set(V newValue);

  Form<V> valueForm();

  <V2> ValueData<V2> valueForm(Form<V2> valueForm);

  <V2> ValueData<V2> valueClass(Class<V2> valueClass);

}
