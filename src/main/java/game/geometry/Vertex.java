/*
 * Implements a double-precision 2-D point whose mutators change it in place and return it for
 * chaining.
 */
package game.geometry;

import android.graphics.PointF;

/**
 * A mutable 2-D point or vector. Every mutator works in place and returns this, so calls chain.
 */
public class Vertex {
    public double x;
    public double y;

    public Vertex() {
    }

    public Vertex(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public Vertex set(double x, double y) {
        this.x = x;
        this.y = y;
        return this;
    }

    public Vertex set(PointF p) {
        return set(p.x, p.y);
    }

    /**
     * Copies the coordinates; for a {@link Vector} these are its components.
     */
    public Vertex set(Vertex v) {
        return set(v.x, v.y);
    }

    public Vertex add(Vertex v) {
        x += v.x;
        y += v.y;
        return this;
    }

    /**
     * Subtracts a float point in place, making this vertex relative to that PointF.
     */
    public Vertex sub(PointF p) {
        x -= p.x;
        y -= p.y;
        return this;
    }

    public Vertex mul(double k) {
        x *= k;
        y *= k;
        return this;
    }

    /**
     * @return Length sqrt(x² + y²).
     */
    public double distance() {
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Returns a new PointF narrowed to float, so changes to it do not reach this vertex.
     */
    public PointF asPointF() {
        return new PointF((float) x, (float) y);
    }
}
