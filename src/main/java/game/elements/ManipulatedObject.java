package game.elements;

import android.graphics.PointF;

/**
 * An object driven by a target mover: the mover asks for its slow factor and reports its new
 * position and heading after each step.
 */
public interface ManipulatedObject {
    /** Current heading in degrees. */
    float getDirection();

    /** Values of 1 or more slow the mover down; smaller values are ignored. */
    float getSlowFactor();

    /** Called by the mover after each step with its position (may be null) and heading in degrees. */
    void updateManipulatedPosition(PointF position, float direction);
}
