/*
 * Builds hexapod legs on a real body, sets their rest and planned feet, computes their force, and
 * compares the results between mirror images and across the arrows drawn. It also runs
 * TargetMoverNew long enough to settle. Every leg goes through the helper, so its force is always
 * computed after both feet are placed.
 */
package game.movement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.PointF;

import display.gl.GLTexture;

import game.elements.Creature;
import game.elements.MovingCrossMark;
import game.elements.MultitexCreature;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Hexapod leg forces and the target mover's approach.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MovementTest {

    /** The leg on a hexapod body of size 80 at the origin, with its rest foot P0 and planned foot P1. */
    private static <T extends HexapodMoverLeg> T leg(T leg, float p0x, float p0y, float p1x, float p1y) {
        MultitexCreature body = new MultitexCreature(Creature.Type.MOUCHA);
        body.getSize().set(80, 80);
        // The leg needs a parent mover that wraps the body before its force can be computed.
        leg.setParent(new HexapodMover(body));
        leg.P0_foot_real.set(p0x, p0y);
        leg.P1_foot_plan.set(p1x, p1y);
        // This must come after both feet are set, because it reads them.
        leg.updateForceAndMoment();
        return leg;
    }

    @Test
    public void legAlongNegativeXTurnsTheBodyLikeItsMirrorImage() {
        // The second leg negates every x coordinate of the first. A mirrored leg must therefore
        // give the same torque with the opposite sign.
        double right = leg(new HexapodMoverLeg(0, 0, 0.2f, 0, 0.8f), 10, 1, 20, -1).getLegTorsionForce();
        double left = leg(new HexapodMoverLeg(0, 0, 0.2f, 0, 0.8f), -10, 1, -20, -1).getLegTorsionForce();
        assertTrue(right < 0);
        assertEquals(-right, left, 1e-9);
    }

    @Test
    public void visualizedLegDrawsItsForceArrows() {
        List<Float> lengths = new ArrayList<>();
        // The anonymous texture records each scale call's x factor, which gives one entry per
        // arrow drawn.
        MovingCrossMark icon = new MovingCrossMark(1, 128, 0, 0);
        icon.setGlElement(new GLTexture() {
            @Override
            public void setScaleVector(float sx, float sy) { lengths.add(sx); }
        });
        leg(new HexapodMoverLegVisualized(0, 0, 0.2f, 0, 0.8f), -10, 1, -20, -1).renderLegForce(icon, 0);
        // The leg force is drawn as three arrows, and each must have a visible length below 250.
        assertEquals(3, lengths.size());
        for (float length : lengths)
            assertTrue(lengths.toString(), length > 0 && length < 250);
    }

    @Test
    public void targetMoverNewSettlesAtTheTarget() {
        PointF position = new PointF(0, 0);
        // The mover writes straight into the PointF it was given, so the test reads position
        // itself.
        TargetMoverNew mover = new TargetMoverNew(position);
        mover.setTarget(new PointF(100, 0));
        mover.setSpeed(30);
        // 500 steps of 0.02 make 10 time units. At speed 30 the 100-unit gap needs only about 3.3
        // of them.
        for (int i = 0; i < 500; i++) mover.gameStep(0.02);
        float x = position.x;
        for (int i = 0; i < 10; i++) mover.gameStep(0.02);
        // Ten more steps must leave x still, so the mover has stopped and is not oscillating
        // around the target.
        assertEquals(x, position.x, 1e-4);
        assertEquals(100, position.x, 1);
    }
}
