package game.movement;

import android.util.SparseArray;

import game.GameStepObject;
import game.RenderableObject;
import game.elements.MovingCrossMark;
import game.geometry.Vertex;

/**
 * Draws combined leg forces for a HexapodMover. visualizeForces first lets every leg draw its own
 * arrows with the shared forceIndicator. It then sums each leg's central force and torsion into
 * one torsion indicator and one total-force arrow. Both render and game-step priorities start at
 * -1 until set.
 */
public class HexapodVisualizer implements RenderableObject, GameStepObject {

    private HexapodMover hexapodMover = null;
    private MovingCrossMark forceIndicator;
    private MovingCrossMark torsionIndicator;
    private final double rotSpeed = 2*Math.PI;
    private double rotator = 0;
    private float size;

    // GameStepObject
    @Override
    public void gameStep(double delta) {

    }
    // priority
    @Override
    public int getRenderPrio() {
        return renderPrio;
    }
    @Override
    public void setRenderPrio(int prio) {
        renderPrio = prio;
    }
    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }
    @Override
    public void setGameStepPrio(int prio) {
        gameStepPrio = prio;
    }
    // vlastní priority
    private int renderPrio = -1;
    private int gameStepPrio = -1;


    public HexapodVisualizer(HexapodMover hexapodMover) {
        init(hexapodMover);
    }

    private void init(HexapodMover parent) {}

    @Override
    public void render() {

    }

    private void visualizeForces() {
        SparseArray<HexapodMoverLeg> legs = hexapodMover.getLegs();
        for (int i = 0; i < legs.size(); i++) {
            HexapodMoverLeg leg = legs.valueAt(i);
            // Legs draw first, so the total-force settings below override those each leg left on
            // the shared indicator.
            leg.renderLegForce(forceIndicator, rotator);
        }

        // celková centrální síla
        Vertex centralForce = new Vertex(0, 0);
        double centralTorsionForce = 0;
        for (int i = 0; i < legs.size(); i++) {
            HexapodMoverLeg leg = legs.valueAt(i);
            centralForce.add(leg.getLegCenterForce());
            centralTorsionForce += leg.getLegTorsionForce();
        }
        // Length grows with the summed torsion relative to size and flips sign with the turning
        // direction.
        torsionIndicator.getGlElement().setScaleVector(27 * (float)(centralTorsionForce / size), 256);
        torsionIndicator.render();

        // Unlike the per-leg arrows, no 90° offset is added here.
        forceIndicator.setRotation((float) (Math.atan2(centralForce.y, centralForce.x)*180d/Math.PI) - hexapodMover.getHexapodDirection());
        // Dividing by size times the leg count scales the sum to a per-leg average, so the length
        // is 177 × mean force / size.
        forceIndicator.getGlElement().setScaleVector((float)(centralForce.distance() / (size*legs.size()) * 177), 768);
        forceIndicator.setColor(0x50FF00FF);
        forceIndicator.render();
    }
}
