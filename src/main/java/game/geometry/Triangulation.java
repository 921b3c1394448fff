/*
 * Computes line and segment intersections with parametric cross products.
 */
package game.geometry;

/**
 * Intersections of lines given as {@link Vector}s (start point + direction).
 */
public class Triangulation {

    /**
     * Intersects the lines (or segments) l1 and l2.
     *
     * @param bounded1 true restricts l1 to its segment (start .. start + components), false is the unbounded line
     * @param bounded2 the same for l2
     * @return The intersection, or null when the lines are parallel (or a direction is zero) or
     * the point lies outside a bounded segment.
     */
    public static IntersectionPoint lineIntersection(Vector l1, Vector l2, boolean bounded1, boolean bounded2) {
        double den = l1.x * l2.y - l1.y * l2.x;
        if (den == 0) {
            return null;
        }
        double bx = l2.start.x - l1.start.x;
        double by = l2.start.y - l1.start.y;
        // t and u are the positions along l1 and l2 in units of their components; l1 (0,0)+(2,0)
        // and l2 (1,-1)+(0,2) give den 4, t 0.5, u 0.5 and the point (1, 0).
        double t = (bx * l2.y - by * l2.x) / den;
        double u = (bx * l1.y - by * l1.x) / den;
        if ((bounded1 && (t < 0 || t > 1)) || (bounded2 && (u < 0 || u > 1))) {
            return null;
        }
        return new IntersectionPoint(l1.start.x + t * l1.x, l1.start.y + t * l1.y);
    }
}
