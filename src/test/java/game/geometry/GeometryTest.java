/*
 * Checks the static geometry helpers in Calculate, Triangulation and Vector with small inputs
 * whose answers can be worked by hand. Robolectric runs it because PointF is an Android class.
 */
package game.geometry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The geometry rules the movers rely on.
 */
@RunWith(RobolectricTestRunner.class)
public class GeometryTest {

    @Test
    public void distanceOverloadsAgree() {
        // A 3-4-5 triangle. The two-point overloads take the coordinate differences, (4-1, 5-1) =
        // (3, 4), so the order of the points does not change the result.
        float f = Calculate.distance(3f, 4f);
        assertEquals(5f, f, 1e-6);
        assertEquals(5.0, Calculate.distance(3.0, -4.0), 1e-9);
        assertEquals(5.0, Calculate.distance(new PointF(1, 1), new PointF(4, 5)), 1e-6);
        assertEquals(5.0, Calculate.distance(new Vertex(4, 5), new Vertex(1, 1)), 1e-9);
    }

    @Test
    public void normalizeAngleWrapsToSignedRange() {
        // Each case wraps by whole turns into the signed range: -190+360 = 170, 190-360 = -170,
        // 810-720 = 90, and -45 is already in range.
        assertEquals(170f, Calculate.normalizeAngle(-190f), 1e-4);
        assertEquals(-170f, Calculate.normalizeAngle(190f), 1e-4);
        assertEquals(90f, Calculate.normalizeAngle(810f), 1e-4);
        assertEquals(-45f, Calculate.normalizeAngle(-45f), 1e-4);
        // A weight that is 1 at a 90° angle and 0 at 0° or 180°: 45-90 = -45, abs gives 45, and
        // (90-45)/90 = 0.5.
        float side = (90 - Math.abs(Calculate.normalizeAngle(45f - 90f))) / 90f;
        assertEquals(0.5f, side, 1e-6);
    }

    @Test
    public void circleIntersectionClassifiesAndPicksSide() {
        // Starts at (7, 7) so the test can tell whether a call wrote into it.
        PointF p = new PointF(7, 7);
        // The centres are 10 apart and the radii sum to 2, so the circles never meet.
        assertEquals(CircleCircleIntersection.Type.SEPARATE,
                Calculate.calculateCircleIntersections(0, 0, 1, 10, 0, 1, true, p));
        // The centres are 1 apart and the radii differ by 4, so the small circle lies inside the
        // large one.
        assertEquals(CircleCircleIntersection.Type.ECCENTRIC_CONTAINED,
                Calculate.calculateCircleIntersections(0, 0, 5, 1, 0, 1, true, p));
        assertTrue(Calculate.calculateCircleIntersections(0, 0, 5, 0, 0, 5, true, p)
                != CircleCircleIntersection.Type.OVERLAPPING);
        // The non-overlapping cases leave the output point untouched.
        assertEquals(new PointF(7, 7), p);

        // radii 5 and 5, centres 8 apart: the points are (4, ±3)
        assertEquals(CircleCircleIntersection.Type.OVERLAPPING,
                Calculate.calculateCircleIntersections(0, 0, 5, 8, 0, 5, true, p));
        // The chord lies at a = (8² + 5² - 5²)/(2·8) = 4 from the first centre, with half-height h
        // = √(25 - 16) = 3.
        assertEquals(4f, p.x, 1e-4);
        assertEquals(3f, p.y, 1e-4);
        // The boolean picks the other side of the centre line, so y flips to -3.
        Calculate.calculateCircleIntersections(0, 0, 5, 8, 0, 5, false, p);
        assertEquals(-3f, p.y, 1e-4);
    }

    @Test
    public void linesIntersectOrAreParallel() {
        // a runs along y = x and b along y = 4 - x, so they meet at (2, 2). c has a's slope of 1,
        // so it is parallel to a and gives null.
        Vector a = new Vector().set(new Vertex(0, 0), new Vertex(1, 1));
        Vector b = new Vector().set(new Vertex(4, 0), new Vertex(3, 1));
        IntersectionPoint x = Triangulation.lineIntersection(a, b, false, false);
        assertEquals(2.0, x.x, 1e-9);
        assertEquals(2.0, x.y, 1e-9);
        Vector c = new Vector().set(new Vertex(0, 1), new Vertex(2, 3));
        assertNull(Triangulation.lineIntersection(a, c, false, false));
        // The direction vectors are (1, 1) and (-1, 1), so 1·1 - 1·(-1) = 2.
        assertEquals(2.0, Vector.crossProduct(a, b), 1e-9);
        // Copying b into a Vertex gives its direction, 3 - 4 = -1, and not its start point.
        assertEquals(-1.0, new Vertex().set(b).x, 1e-9);
    }
}
