/*
 * A cross mark whose position and heading are set from outside through updateManipulatedPosition.
 * The stored heading is added to the mark's own rotation when it is rendered.
 */
package game.elements;

import android.graphics.PointF;

public class MovingCrossMark extends CrossMark implements ManipulatedObject {
    private float direction = 0;

    public MovingCrossMark(int shape, int bitmapSize, float x, float y) {
        super(shape, bitmapSize, x, y);
    }

    @Override
    public float getDirection() {
        return this.direction;
    }

    @Override
    public void updateManipulatedPosition(PointF position, float direction) {
        getPosition().set(position);
        this.direction = direction;
    }

    @Override
    public float getRenderRotation() {
        return direction + super.getRotation();
    }

    @Override
    public float getSlowFactor() {
        // Constant 1, so this mark is never slowed.
        return 1f;
    }
}
