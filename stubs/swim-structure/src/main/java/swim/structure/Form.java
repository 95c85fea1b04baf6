// Stand-in for the structure module's forms: they mold objects into items and cast items back.
package swim.structure;

import java.util.function.Function;

public abstract class Form<T> {

  private static final Form<Value> VALUE = of(Value.class, value -> value, value -> value);

  private static final Form<String> STRING = of(String.class, Text::from, value -> value.stringValue(null));

  private static final Form<Long> LONG =
      of(Long.class, Num::from, value -> value instanceof Num ? value.longValue(0L) : null);

  private static final Form<Integer> INTEGER =
      of(Integer.class, Num::from, value -> value instanceof Num ? (int) value.longValue(0L) : null);

  private static final Form<Boolean> BOOLEAN =
      of(Boolean.class, Bool::from, value -> value instanceof Bool ? value.booleanValue(false) : null);

  public abstract Class<?> type();

  public abstract Item mold(T object);

  public abstract T cast(Item item);

  public static Form<Value> forValue() {
    return VALUE;
  }

  /**
   * Null for a class that has no form here.
   */
  @SuppressWarnings("unchecked")
  public static <T> Form<T> forClass(Class<T> type) {
    // Only these five classes get a form here; swim's Form.forClass also builds forms for other
    // classes by reflection.
    for (Form<?> form : new Form<?>[] {VALUE, STRING, LONG, INTEGER, BOOLEAN}) {
      if (form.type() == type) {
        return (Form<T>) form;
      }
    }
    return null;
  }

  private static <T> Form<T> of(Class<T> type, Function<T, Value> mold, Function<Value, T> cast) {
    return new Form<T>() {
      @Override
      public Class<?> type() {
        return type;
      }

      @Override
      public Item mold(T object) {
        return mold.apply(object);
      }

      @Override
      public T cast(Item item) {
        return cast.apply(item.toValue());
      }
    };
  }

}
