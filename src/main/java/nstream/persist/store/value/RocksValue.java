/*
 * Adapts a ValueBackingStore to the ValueDataBinding interface, so reads, writes and the transient
 * flag all pass straight through to the backing store. Typed views are produced by wrapping this
 * same binding with a Form. On each set, the attached data context, if any, is told of the new and
 * old values.
 */
package nstream.persist.store.value;

import nstream.persist.store.state.ValueBackingStore;

import swim.api.data.ValueData;
import swim.store.StoreBinding;
import swim.store.ValueDataBinding;
import swim.store.ValueDataContext;
import swim.store.ValueDataView;
import swim.structure.Form;
import swim.structure.Text;
import swim.structure.Value;

public class RocksValue implements ValueDataBinding {

    private final String name;

    private final ValueBackingStore state;

    private StoreBinding storeBinding;
    private ValueDataContext context;

    public RocksValue(ValueBackingStore state, StoreBinding storeBinding, String name) {
        this.storeBinding = storeBinding;
        this.name = name;
        this.state = state;
        this.context = null;
    }

    @Override
    public Value name() {
        return Text.from(name);
    }

    @Override
    public long dataSize() {
        // size is not tracked
        return -1;
    }

    @Override
    public Form<Value> valueForm() {
        return Form.forValue();
    }

    @Override
    public <V2> ValueData<V2> valueForm(Form<V2> valueForm) {
        return new ValueDataView<V2>(this, valueForm);
    }

    @Override
    public <V2> ValueData<V2> valueClass(Class<V2> valueClass) {
        // Derives a form from the class and delegates to valueForm(Form), so both typed paths
        // build the same kind of view.
        return valueForm(Form.forClass(valueClass));
    }

    @Override
    public boolean isResident() {
        return true;
    }

    @Override
    public ValueDataContext dataContext() {
        return this.context;
    }

    @Override
    public void setDataContext(ValueDataContext dataContext) {
        this.context = dataContext;
    }

    @Override
    public StoreBinding storeBinding() {
        return this.storeBinding;
    }

    @Override
    public void setStoreBinding(StoreBinding storeBinding) {
        this.storeBinding = storeBinding;
    }

    /**
     * Closing leaves the backing store untouched.
     */
    @Override
    public void close() {

    }

    /**
     * Returns this binding for RocksValue or any of its supertypes, and null otherwise; for
     * example, unwrapData(String.class) gives null.
     */
    @Override
    public <T> T unwrapData(Class<T> dataClass) {
        if (dataClass.isInstance(this)) {
            return dataClass.cast(this);
        }
        return null;
    }

    @Override
    public ValueDataBinding isResident(boolean isResident) {
        // residency is fixed; the flag is ignored
        return this;
    }

    @Override
    public RocksValue isTransient(boolean isTransient) {
        // The flag is kept on the backing store, not in this object.
        this.state.setIsTransient(isTransient);
        return this;
    }

    @Override
    public boolean isTransient() {
        return this.state.isTransient();
    }

    @Override
    public Value get() {
        return this.state.get();
    }

    @Override
    public Value set(Value newValue) {
        // The store is updated before any listener runs. Until setDataContext is called the
        // context is null, so no notifications are sent.
        Value old = this.state.set(newValue);

        if (this.context != null) {
            this.context.didSet(newValue, old);
            this.context.didChange();
        }
        return old;
    }
}
