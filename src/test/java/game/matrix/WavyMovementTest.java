/*
 * Samples creature 0 of a one-creature upward wave before and after one step, then checks that the
 * angle in slot 2 of the returned array equals the direction of travel.
 */
package game.matrix;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.PointF;

import game.Controller;
import game.geometry.Calculate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The wavy matrix movement turns its creatures along their way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WavyMovementTest {

    @Test
    public void creaturesOfAnUpwardWaveFaceTheirWay() {
        WavyMovement wave = new WavyMovement(Controller.Button.UP, 100, 60, 50, 50, 0);
        wave.setCreatureCount(1);
        PointF offset = new PointF(0, 0);
        // The clone keeps the first sample even if the method hands back a reused array.
        float[] at = wave.getPositionForOffset(offset, 0).clone();
        wave.moveStep(0.1);
        float[] next = wave.getPositionForOffset(offset, 0);
        // The y difference is reversed so that screen y, which grows downward, gives a
        // counter-clockwise angle in degrees.
        float heading = (float) Math.toDegrees(Math.atan2(at[1] - next[1], next[0] - at[0]));
        // Normalising makes headings that differ by a whole turn, such as 359 and -1, compare as
        // equal.
        assertEquals(0, Calculate.normalizeAngle(next[2] - heading), 0.01);
    }
}
