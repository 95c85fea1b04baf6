// Stand-in for the host's planar shape type; spatial data is not supported here.
package swim.math;

public interface R2Shape {
}
