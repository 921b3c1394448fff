/*
 * Moves a target-following mover and also pulls it back toward a rectangular area when its target
 * drifts outside. Each step first applies the pull, then runs the normal target movement. The pull
 * shifts position, future position and target together, so the base movement does not undo it. It
 * also redefines "moving" as having moved at least 1 unit during the last step.
 */
package game.movement;

import android.graphics.PointF;
import android.graphics.RectF;

import game.geometry.Calculate;

public class TargetGravityMover extends TargetMover {

    /**
     *  Pulls the target back into 'gravityArea' when it leaves it,
     *  with a pull speed of 'gravitySpeed'.
     */

    private RectF gravityArea = null;
    private PointF gravitySpriteSize = null;
    private float gravitySpeed = 0;

    private float currentGravityX = 0, currentGravityY = 0;
    private float speedEffectivity = 1;

    /**
     * The point starts as NaN, so the distance check returns false until the first step records a
     * real position.
     */
    final PointF lastPosition = new PointF(Float.NaN, Float.NaN);
    @Override
    boolean isPositionMoving() {
        //  check if changes of last position to actual
        return (float)Calculate.distance(lastPosition, getPosition()) >= 1f;
    }

    public TargetGravityMover(PointF initPosition) {
        super(initPosition);
    }

    public void setGravityArea(RectF gravityArea) {
        this.gravityArea = gravityArea;
    }

    /**
     * Must be called before a gravity area is set on an active mover, because adaptByGravity reads
     * gravitySpriteSize.
     */
    public void setup(PointF gravitySpriteSize, float speed) {
        this.gravitySpriteSize = gravitySpriteSize;
        this.gravitySpeed = speed;
    }

    protected void adaptByGravity(RectF gravityArea, double dt) {

        //  leaving factors are in range 0..1, depending on how far the target is outside the area

        float leavingX = 0, leavingY = 0;
        PointF spr = getTarget();
        // The margin is the average sprite side. Example: a 20 by 40 sprite gives a margin of 30,
        // so a target 15 left of the area gives leavingX = 0.5, and 30 or more gives 1.
        float gravityMargin = (gravitySpriteSize.x + gravitySpriteSize.y) / 2;
        if (spr.x < gravityArea.left) {
            leavingX += Math.min(1, Math.abs(spr.x - gravityArea.left) / gravityMargin);
        }
        if (spr.x > gravityArea.right) {
            leavingX -= Math.min(1, Math.abs(spr.x - gravityArea.right) / gravityMargin);
        }
        if (spr.y < gravityArea.top) {
            leavingY += Math.min(1, Math.abs(spr.y - gravityArea.top) / gravityMargin);
        }
        if (spr.y > gravityArea.bottom) {
            leavingY -= Math.min(1, Math.abs(spr.y - gravityArea.bottom) / gravityMargin);
        }

        // The pull approaches maxGravityDistance * leaving, changing by at most maxGravityDistance
        // per step. Example: speed 60, dt 0.1 and leavingX 0.5 give a limit of 6, so the pull
        // becomes 3. Once back inside the area, the pull drops back to 0.
        double maxGravityDistance = gravitySpeed * dt;
        currentGravityX = (float) (currentGravityX + Math.min(Math.max(maxGravityDistance * leavingX - currentGravityX, -maxGravityDistance), maxGravityDistance));
        currentGravityY = (float) (currentGravityY + Math.min(Math.max(maxGravityDistance * leavingY - currentGravityY, -maxGravityDistance), maxGravityDistance));
        speedEffectivity = Math.min(Math.max(1 - Math.abs(leavingX) - Math.abs(leavingY), 0.2f), 1f);

        //  move position, future position AND target
        if (currentGravityX != 0) {
            getPosition().x += currentGravityX;
            getFuturePosition().x += currentGravityX;
            getTarget().x += currentGravityX;
        }
        if (currentGravityY != 0) {
            getPosition().y += currentGravityY;
            getFuturePosition().y += currentGravityY;
            getTarget().y += currentGravityY;
        }
    }

    @Override
    public void gameStep(double dt) {

        speedEffectivity = 1f;
        // Recorded before the pull and the base step, so isPositionMoving measures the movement of
        // the whole step.
        lastPosition.set(getPosition());
        if ( gravityArea!=null && active)
            adaptByGravity(gravityArea, dt);

        super.gameStep(dt);
    }


}
