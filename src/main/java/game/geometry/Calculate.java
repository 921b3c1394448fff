/*
 * Provides stateless static float and double helpers shared by the geometry code.
 */
package game.geometry;

import android.graphics.PointF;

/**
 * Small geometric helpers: distances, angles, tolerant comparison and circle intersection.
 */
public class Calculate {

    /**
     * @return Length of the difference vector (dx, dy).
     */
    public static float distance(float dx, float dy) {
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * @return Length of the difference vector (dx, dy).
     */
    public static double distance(double dx, double dy) {
        return Math.sqrt(dx * dx + dy * dy);
    }

    public static double distance(PointF a, PointF b) {
        // The coordinates are widened to double before subtracting, so the difference is not
        // rounded to float first.
        return distance((double) b.x - a.x, (double) b.y - a.y);
    }

    public static double distance(Vertex a, Vertex b) {
        return distance(b.x - a.x, b.y - a.y);
    }

    /**
     * @return The signed equivalent of deg in (−180, 180].
     */
    public static float normalizeAngle(float deg) {
        // Java's % keeps the sign of deg, so one correction suffices: 540 gives 180, 190 gives
        // -170 and -190 gives 170.
        float a = deg % 360f;
        if (a > 180f) {
            a -= 360f;
        } else if (a <= -180f) {
            a += 360f;
        }
        return a;
    }

    public static boolean isEqual(double a, double b, double tolerance) {
        return Math.abs(a - b) <= tolerance;
    }

    /**
     * Classifies the circles (x0,y0,r0) and (x1,y1,r1). When they overlap, writes into result the
     * intersection on the left of the directed line c0→c1 (leftSide, the side of +(−dy, dx)) or on
     * its right; otherwise result stays unchanged.
     */
    public static CircleCircleIntersection.Type calculateCircleIntersections(float x0, float y0, double r0,
                                                                             float x1, float y1, double r1,
                                                                             boolean leftSide, PointF result) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        double d = Math.sqrt(dx * dx + dy * dy);
        if (d > r0 + r1) {
            return CircleCircleIntersection.Type.SEPARATE;
        }
        // Checked before the formulas below, which divide by d; equal circles on the same centre
        // also land here.
        if (d == 0) {
            return CircleCircleIntersection.Type.CONCENTRIC;
        }
        if (d < Math.abs(r0 - r1)) {
            return CircleCircleIntersection.Type.ECCENTRIC_CONTAINED;
        }
        double a = (r0 * r0 - r1 * r1 + d * d) / (2 * d);
        // a is the distance from c0 to the chord's midpoint and h half the chord; max(0, …)
        // absorbs rounding when the circles just touch, where h is 0 and both sides give one
        // point. Example: (0,0) r 5 and (8,0) r 5 give a 4, h 3 and the left point (4, 3).
        double h = Math.sqrt(Math.max(0, r0 * r0 - a * a));
        double mx = x0 + a * dx / d;
        double my = y0 + a * dy / d;
        double side = leftSide ? 1 : -1;
        result.set((float) (mx - side * h * dy / d), (float) (my + side * h * dx / d));
        return CircleCircleIntersection.Type.OVERLAPPING;
    }
}
