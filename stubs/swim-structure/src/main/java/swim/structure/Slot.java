// Stand-in for the value model's slots: a key and its value.
package swim.structure;

public final class Slot extends Field {

  public Slot(Value key, Value value) {
    super(key, value);
  }

  public static Slot of(String key, Value value) {
    return new Slot(Text.from(key), value);
  }

  @Override
  int rank() {
    return 7;
  }

}
