/*
 * Produces a two-component sine offset that advances with game time. gameStep adds each step's
 * seconds to an accumulated time, and update recomputes both components from it. getDeltaPosition
 * always returns the same PointF instance.
 */
package game.movement;

import android.graphics.PointF;

import game.GameStepObject;

/**
 * A gentle periodic flutter: getDeltaPosition().x swings by amplitudeX (used as a rotation in
 * degrees) at the frequency freqX (Hz) from phase1, and getDeltaPosition().y by the small
 * fraction amplitudeY (used as a relative vertical stretch) at the frequency freqY (Hz) from phase2.
 */
public class FlutterMover implements GameStepObject {
    private final float amplitudeX, amplitudeY, phase1, phase2, freqX, freqY;
    /**
     * Overwritten in place by update, so a caller holding this object sees its values change after
     * every gameStep.
     */
    private final PointF delta = new PointF();
    private double time = 0;
    private int gameStepPrio = -1;

    public FlutterMover(float amplitudeX, float amplitudeY, float phase1, float phase2, float freqX, float freqY) {
        this.amplitudeX = amplitudeX;
        this.amplitudeY = amplitudeY;
        this.phase1 = phase1;
        this.phase2 = phase2;
        this.freqX = freqX;
        this.freqY = freqY;
        // Computed once here so the offset already holds its time-0 value before any gameStep, for
        // example amplitudeX·sin(phase1) for x.
        update();
    }

    private void update() {
        delta.set(amplitudeX * (float) Math.sin(phase1 + 2 * Math.PI * freqX * time),
                amplitudeY * (float) Math.sin(phase2 + 2 * Math.PI * freqY * time));
    }

    @Override
    public void gameStep(double seconds) {
        time += seconds;
        update();
    }

    /** Current offset: x in degrees, y as a fraction. */
    public PointF getDeltaPosition() {
        return delta;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int prio) {
        gameStepPrio = prio;
    }
}
