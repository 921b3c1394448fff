/*
 * Moves a position toward a target point over time and carries attached objects with it. Each step
 * advances an internal future position toward the target by an amount set by speed, distance,
 * frame time and the slowest attached object. The visible position then eases toward that future
 * position. Position and target are PointF objects stored as given and changed in place, so
 * whoever passed them in sees every change. The target must be set before the first step.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.GameStepObject;
import game.elements.ManipulatedObject;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.Locale;

public class TargetMover implements GameStepObject {

    /**
     * setPosition stores the object itself, and gameStep writes into it directly.
     */
    private PointF position;
    private final PointF futurePosition = new PointF();
    private PointF target = null;
    private float speed = 0;
    private final ArrayList<ManipulatedObject> manipulatedObjects = new ArrayList<>();
    private float inertialSlowFactor = 1f;
    /**
     * With these defaults there is no speedup, because speedupFactor is 0.
     */
    private double speedupMin = 0, speedupRange = 1, speedupFactor = 0;
    private boolean moving = false;
    private int gameStepPrio = -1;
    boolean active;

    public TargetMover(PointF initPosition) {
        this.position = initPosition;
        active = true;
    }

    public void setActive(boolean active) { this.active = active; }

    public PointF getPosition() {
        return position;
    }

    public void setPosition(PointF position) {
        this.position = position;
    }

    public PointF getFuturePosition() {
        return futurePosition;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int prio) {
        gameStepPrio = prio;
    }

    public void setSpeedup(double speedupMin, double speedupRange, double speedupFactor) {
        this.speedupMin = speedupMin;
        this.speedupRange = speedupRange;
        this.speedupFactor = speedupFactor;
    }

    float lastDirection = 0;

    public float getLastDirection() {
        return lastDirection;
    }

    /**
     * isPositionMoving is overridable. In TargetGravityMover it checks movement since the last
     * step instead of the distance to the target.
     */
    public boolean isMoving() {
        return active && isPositionMoving();
    }

    public boolean isPositionMoving(float threshold) {
        return (float) Calculate.distance(target, position) >= threshold;
    }

    boolean isPositionMoving() {
        return isPositionMoving(0.7f);
    }

    /**
     * Gives the heading in degrees from position toward target, using atan2 with 0 along the x
     * axis. It returns NaN while the position is not moving.
     */
    float calcLastDirection() {
        if (!isPositionMoving()) return Float.NaN;
        else return (float) ((Math.atan2(target.y - position.y, target.x - position.x) * 180 / Math.PI));
    }

    @Override
    public void gameStep(double dt) {

        float movementScale = 1f;
        double distance = 0;
        // i records the stage reached, so the error log shows where an exception occurred.
        int i = 0;
        try {

            if (!active) return;

            if (Float.isNaN(target.x) || Float.isNaN(target.y))
                CoreApplication.logMsg(String.format(Locale.ENGLISH,
                        "TargetMover.gameStep() target:NaN=%s", target.toString()), true);
            if (Float.isNaN(position.x) || Float.isNaN(position.y))
                CoreApplication.logMsg(String.format(Locale.ENGLISH,
                        "TargetMover.gameStep() position:NaN=%s", position.toString()), true);

            //  after a long pause position and future position may be far away from target - limit it
            distance = Calculate.distance(position, target);
            // Example: with speedupRange 100, a distance of 250 gives a scale of 2.5. Anything
            // under 150 gives 1.5.
            movementScale = Math.max(1.5f, (float)(distance / speedupRange));
            // Example: with speedupRange 100, a gap of 350 makes both points jump straight to the
            // target instead of moving toward it.
            if (distance > (speedupRange * 3)) {
                position.set(target);
                futurePosition.set(target);
            }

            i = 1;
            distance = Calculate.distance(futurePosition, target);
            // Gaps of 1 or less are not stepped. They are snapped in the else branch.
            if (distance > 1f) {
                //  move pos to target
                double angle = Math.atan2(target.y - futurePosition.y, target.x - futurePosition.x);

                // decrease speed by attached objects
                i = 2;
                float maxSlowFactor = 1;
                for (ManipulatedObject manipulatedObject : manipulatedObjects) {
                    float slowFactor = manipulatedObject.getSlowFactor();
                    if (maxSlowFactor < slowFactor) {
                        maxSlowFactor = slowFactor;
                    }
                }
                i = 3;
                // The heaviest attached object decides the slowdown, and it is squared. Example: a
                // slow factor of 1.5 becomes 2.25. It never drops below 1.
                maxSlowFactor = (float) Math.pow(maxSlowFactor, 2);
                //  approach the slow factor gradually
                if (inertialSlowFactor != maxSlowFactor) {
                    double byValue = maxSlowFactor - inertialSlowFactor;
                    // The slowdown changes by at most 10 * dt per step. For example, dt 0.016
                    // allows about 0.16 per step, so adding or removing a load changes speed
                    // gradually.
                    double byMax = 10 * dt;
                    if (byValue > 0) byValue = Math.min(byValue, byMax);
                    else byValue = Math.max(byValue, -byMax);
                    inertialSlowFactor += byValue;
                }

                i = 4;
                double move = speed * movementScale;
                // Example: speed 100, scale 1.5, speedupMin 50, speedupRange 100, speedupFactor 2
                // and distance 100 give factor 0.5, so the move is 150 * 2 = 300 per unit of dt.
                if (distance > speedupMin) {
                    //  when distance is high (target is far away)
                    //  move greater steps
                    double factor = (distance - speedupMin) / speedupRange;
                    if (factor > 1) factor = 1;
                    move *= 1 + (speedupFactor * factor);
                }
                move *= dt;

                i = 5;
                move /= inertialSlowFactor;
                //  do not move beyond the target
                if (move > distance) move = distance;
                double jx = move * Math.cos(angle);
                double jy = move * Math.sin(angle);
                futurePosition.x += jx;
                futurePosition.y += jy;
                moving = true;
            } else if (distance != 0) {
                //  snap future position to target
                i = 6;
                // Only runs when the gap is between 0 and 1. A gap of exactly 0 leaves the moving
                // flag unchanged.
                futurePosition.set(target);
                moving = false;
            }

            //  smoothly move position towards future position
            float alpha = Math.max(0, Math.min(1, ((float) (1 / dt) - 6) / 24));
            float smoothness = 0.5f;
            // Higher frame rates give a smaller easing factor. At 1/dt = 30 or more the factor is
            // 0.1, at 18 it is 0.3, and at 6 or below it is 0.5 of the remaining gap per step.
            float factor = smoothness - (alpha * (0.8f * smoothness));
            position.x += (futurePosition.x - position.x) * factor;
            position.y += (futurePosition.y - position.y) * factor;

            // Direction is updated only while moving, so it keeps the last heading when the mover
            // stops.
            if (isPositionMoving()) {
                lastDirection = calcLastDirection();
            }

            // Attached objects get the new position and heading on every active step that reaches
            // this point.
            for (ManipulatedObject manipulatedObject : manipulatedObjects)
                manipulatedObject.updateManipulatedPosition(position, lastDirection);

        } catch (Exception e) {
            // Errors are logged and the step ends early, so an attached object that throws stops
            // the update of the objects after it.
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "TargetMover.gameStep() err=%d; %s", i, e.getMessage()), true);
        }

    }

    public PointF getTarget() {
        return target;
    }

    public void setTarget(PointF target) {
        this.target = target;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void addManipulatedObject(ManipulatedObject mo) {
        this.manipulatedObjects.add(mo);
    }

    public void removeManipulatedObject(ManipulatedObject mo) {
        this.manipulatedObjects.remove(mo);
    }
}
