/*
 * Creature whose body is moved by a HexapodMover with a foot mover for each leg. The constructor
 * registers the mover and every foot mover as game step objects with the values -3 and -2. If
 * setup throws, it logs the error instead of rethrowing. Size, speed and target-mover changes are
 * forwarded to the mover and its legs, and each render first updates the leg texture placement.
 */
package game.elements;

import app.CoreApplication;

import display.gl.MultisegmentTexture;

import game.graphics.ITextureSegment;
import game.movement.HexapodMover;
import game.movement.HexapodMoverLeg;
import game.movement.HexapodVisualizer;
import game.movement.TargetMover;

import java.util.Locale;

public class HexapodCreature extends MultitexCreature {
    private HexapodMover hexapodMover = null;
    private HexapodVisualizer hexapodVisualizer = null;


    public HexapodCreature(Type t, MultisegmentTexture mstex) {
        super(t);
        setName("virtual-hexapod");
        setTexture(mstex);
        try {
            hexapodMover = new HexapodMover(this);
            hexapodMover.initialUpdate();
            addGameStepObject( hexapodMover, -3 );
            // Each leg's foot mover is registered separately from the body mover.
            for( int li=0; li<hexapodMover.getLegs().size(); ++li )
                addGameStepObject(hexapodMover.getLegs().valueAt(li).getFootMover(), -2);
            for( int li=0; li<hexapodMover.getLegs().size(); ++li ) {
                HexapodMoverLeg leg = hexapodMover.getLegs().valueAt(li);
                leg.showAbsoluteLegRange = true;
            }
        } catch (Exception exc) {
            CoreApplication.logMsg( String.format(Locale.ENGLISH,"HexapodCreature() err=%s",exc.getMessage()),true);
        }

    }

    @Override
    public void setFlipX( boolean flip ) { super.setFlipX(false); };

    @Override
    public void setState(Creature.State state) {
        // ALIVE resets the mover to its zero position, and KILLED detaches it from the target
        // mover; both happen before the state change in super.
        if( state == Creature.State.ALIVE )
            hexapodMover.setZeroPosition();
        if( state == Creature.State.KILLED )
            getTargetMover().removeManipulatedObject( hexapodMover );

        super.setState(state);
    }

    public HexapodCreature defineLeg(int leg, ITextureSegment tseg ) {
        hexapodMover.defineLeg(leg, tseg);
        return this;
    }

    public HexapodMover getHexapodMover() { return hexapodMover; }

    @Override
    public void setGraphicSize(float scale) {
        super.setGraphicSize(scale);
        // The mover and then each leg are resized after the graphic, so they read the new size.
        hexapodMover.updateSize();
        for( int li=0; li<hexapodMover.getLegs().size(); ++li )
            hexapodMover.getLegs().valueAt(li).updateParentSize();
    }

    @Override
    public void setTargetMover(TargetMover tm) {
        super.setTargetMover( tm );
        tm.addManipulatedObject( hexapodMover );
        // initialUpdate is repeated only when a visualizer is present.
        if( hexapodVisualizer != null )
            hexapodMover.initialUpdate();
    }

    @Override
    public void setSpeed(float speed) {
        super.setSpeed(speed);
        hexapodMover.setSpeed(speed);
        for( int li=0; li<hexapodMover.getLegs().size(); ++li )
            hexapodMover.getLegs().valueAt(li).getFootMover().setSpeed(5*speed);
    }

    @Override
    public void initialUpdatePosition() {
        // The target is copied from the current position before the mover is re-zeroed.
        getTargetPosition().set( getPosition() );
        hexapodMover.setZeroPosition();
    }

    @Override
    public void render() {
        // Leg texture placement is refreshed before the body draws, so this frame uses the current
        // leg state.
        for( int li=0; li<hexapodMover.getLegs().size(); ++li )
            hexapodMover.getLegs().valueAt(li).updateTexturePlacement();
        super.render();
    }
}
