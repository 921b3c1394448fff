package game.movement;

import android.graphics.PointF;

import game.GameStepObject;

/**
 * A gentle periodic flutter: getDeltaPosition().x swings by amplitude (used as a rotation in
 * degrees) at the frequency segment (Hz) from phase1, and getDeltaPosition().y by the small
 * fraction freqY (used as a relative vertical stretch) at the frequency series (Hz) from phase2.
 */
public class FlutterMover implements GameStepObject {
    private final float amplitude, freqY, phase1, phase2, segment, series;
    private final PointF delta = new PointF();
    private double time = 0;
    private int gameStepPrio = -1;

    public FlutterMover(float amplitude, float freqY, float phase1, float phase2, float segment, float series) {
        this.amplitude = amplitude;
        this.freqY = freqY;
        this.phase1 = phase1;
        this.phase2 = phase2;
        this.segment = segment;
        this.series = series;
        update();
    }

    private void update() {
        delta.set(amplitude * (float) Math.sin(phase1 + 2 * Math.PI * segment * time),
                freqY * (float) Math.sin(phase2 + 2 * Math.PI * series * time));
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
