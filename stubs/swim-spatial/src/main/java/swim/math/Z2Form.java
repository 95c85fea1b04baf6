// Stand-in for the host's form of shapes in the plane; spatial data is not supported here.
package swim.math;

public interface Z2Form<S> {
}
