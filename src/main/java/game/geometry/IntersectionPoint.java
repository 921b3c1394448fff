/*
 * Marks a Vertex as the result of a line intersection; it adds no state.
 */
package game.geometry;

/**
 * The point where two lines meet (result of {@link Triangulation#lineIntersection}).
 */
public class IntersectionPoint extends Vertex {
    public IntersectionPoint(double x, double y) {
        super(x, y);
    }
}
