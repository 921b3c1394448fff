/*
 * Holds only the outcomes the circle intersection returns; the order of its checks decides which
 * value applies when several could.
 */
package game.geometry;

/**
 * Classification of two circles, as returned by {@link Calculate#calculateCircleIntersections}.
 */
public class CircleCircleIntersection {

    public enum Type {
        /** The circles cross in one or two points. */
        OVERLAPPING,
        /** One circle lies inside the other, the centres differ. */
        ECCENTRIC_CONTAINED,
        /** Same centre: no intersection (or the same circle). */
        CONCENTRIC,
        /** The circles lie apart. */
        SEPARATE
    }
}
