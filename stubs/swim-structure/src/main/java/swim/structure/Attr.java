// Stand-in for the value model's attributes: a name and its value.
package swim.structure;

public final class Attr extends Field {

  public Attr(String name, Value value) {
    super(Text.from(name), value);
  }

  @Override
  int rank() {
    return 6;
  }

}
