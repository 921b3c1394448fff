/*
 * Stores a directed segment as a start Vertex plus its components in the inherited fields.
 */
package game.geometry;

/**
 * A directed segment: a start point plus its components (end − start). The inherited x and y
 * fields hold the components, so {@link Vertex#set(Vertex)} copies the vector itself.
 */
public class Vector extends Vertex {
    /** Start point of the segment. */
    public final Vertex start = new Vertex();

    public Vector() {
    }

    /**
     * Start at from, components to − from.
     */
    public Vector set(Vertex from, Vertex to) {
        start.set(from.x, from.y);
        set(to.x - from.x, to.y - from.y);
        return this;
    }

    public double x() {
        return x;
    }

    public double y() {
        return y;
    }

    /**
     * @return The z-component of the 2-D cross product a × b.
     */
    public static double crossProduct(Vector a, Vector b) {
        // Positive when b lies counterclockwise of a in y-up coordinates, negative when clockwise,
        // zero when they are parallel.
        return a.x * b.y - a.y * b.x;
    }
}
