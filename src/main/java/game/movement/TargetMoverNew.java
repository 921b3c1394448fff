/*
 * Steers a position toward a target point each game step, with a velocity that eases toward a
 * desired velocity instead of jumping to it. The desired velocity comes from speed, boosted with
 * distance. The position then advances along the current velocity, slowed by the heaviest attached
 * object and damped near the target. Attached objects get the position and heading while more than
 * one unit away. While active, a target must be set before stepping.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.GameStepObject;
import game.elements.ManipulatedObject;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.Locale;

public class TargetMoverNew implements GameStepObject {

	private int gameStepPrio = -1;
	private boolean active;
	/**
	 * Held by reference and changed in place by gameStep, so the caller's PointF moves with the
	 * mover.
	 */
	private PointF position;
	private PointF target = null;
	private float direction;
 	private float speed = 0;
 	private final ArrayList<ManipulatedObject> manipulatedObjects = new ArrayList<>();
 	/**
 	 * Divides the per-step travel; it eases toward the square of the largest attached slow factor
 	 * and stays at 1 or above.
 	 */
 	private float inertialSlowFactor = 1.0f;
 	private double speedupMin = 0.00;
    private double speedupRange = 1.00;
    private double speedupFactor = 0.00;
 	
 	private double currentSpeedX = 0;
 	private double currentSpeedY = 0;
 	private double newSpeed = 0;
 	private double newSpeedX = 0;
 	private double newSpeedY = 0;
 	private double angle = 0;
 	private boolean brzda = true;
 	private final PointF lastPos = new PointF();

	public TargetMoverNew(PointF position) {
		super();
		this.position = position;
		active = true;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public int getGameStepPrio() {
		return gameStepPrio;
	}

	public void setGameStepPrio(int gameStepPrio) {
		this.gameStepPrio = gameStepPrio;
	}
	
	/**
	 * Beyond speedupMin the desired speed grows linearly over speedupRange, up to speed * (1 +
	 * speedupFactor).
	 */
	public void setSpeedup(double speedupMin, double speedupRange, double speedupFactor) {
		this.speedupMin = speedupMin;
        this.speedupRange = speedupRange;
        this.speedupFactor = speedupFactor;
	}

	public void gameStep(double timeRatio) {
		int err = 0;

		try {
			if (!active)
				return;

			final double deltaX = target.x - position.x;
			final double deltaY = target.y - position.y;
			err = 1;

			double obvod = Calculate.distance(position, target);
			if (obvod > 1) {
				if ((lastPos.x != target.x) || (lastPos.y != target.y)) {
					lastPos.set(target);
				}
				brzda = false;
				angle = Math.atan2(deltaY, deltaX);
				newSpeed = this.speed;

				// With min 100, range 200, factor 1 and distance 200, delta is 0.5 and the desired
				// speed is 1.5 times speed; at distance 400 delta clamps to 1, giving twice speed.
				if (obvod > this.speedupMin) {
					double delta = (obvod - this.speedupMin);
					delta = delta / this.speedupRange;
					if (delta > 1.00) {
						delta = 1.00;
					}
					newSpeed = newSpeed * (1.00 + (this.speedupFactor * delta));
				}

				newSpeedX = newSpeed * Math.cos(angle);
				newSpeedY = newSpeed * Math.sin(angle);
				err = 2;

				// Heading in degrees from atan2, from -180 to 180 with 0 along +x; objects get the
				// position from before this step's move.
				direction = (float) (angle * 180 / Math.PI);

				for (ManipulatedObject mo : this.manipulatedObjects)
					mo.updateManipulatedPosition(this.position, direction);

			} else {
				if (obvod != 0) {
					brzda = true;
					newSpeed = 0;
					newSpeedX = 0;
					newSpeedY = 0;
				}

			}

			// delta je smerovy vektor akcelerace = #newSpeed - #currentSpeed
			double deltaSpeedX = newSpeedX - currentSpeedX;
			double deltaSpeedY = newSpeedY - currentSpeedY;
			// Velocity moves toward the desired one by a fixed step of speed * timeRatio * 2, so
			// speed 3 at ratio 1 gives 6; a smaller difference is closed exactly.
			if ((deltaSpeedX != 0) || (deltaSpeedY != 0)) {
				double deltaLen = Calculate.distance(deltaSpeedX, deltaSpeedY);
				double timedSpeed = this.speed;
				timedSpeed = timedSpeed * timeRatio;
				timedSpeed /= 0.5;
				timedSpeed = Math.min(timedSpeed, deltaLen);

				currentSpeedX += (deltaSpeedX * timedSpeed) / deltaLen;
				currentSpeedY += (timedSpeed * deltaSpeedY) / deltaLen;
			}

			if ((currentSpeedX != 0) || (currentSpeedY != 0)) {
				double allSlow = 1.00;
				for (ManipulatedObject o : this.manipulatedObjects) {
					final float slow = o.getSlowFactor();
					if (allSlow < slow)
						allSlow = slow;
				}

				// A slow factor of 2 gives 4; the current factor moves toward it by at most 10 *
				// timeRatio per step, so from 1 at ratio 1 it gets there at once.
				final float newFactor = (float) Math.pow(allSlow, 2.0f);
				if (inertialSlowFactor != newFactor) {
					final double timeSlide = 10.0 * timeRatio;
					double inertialChange = newFactor - inertialSlowFactor;
					inertialChange = inertialChange > 0 ? Math.min(inertialChange, timeSlide) : Math.max(inertialChange, -timeSlide);
					inertialSlowFactor += inertialChange;
				}

				final double totalSpeed = Calculate.distance(currentSpeedX, currentSpeedY);

				double frameDelta = totalSpeed * timeRatio / this.inertialSlowFactor;
				// When the distance is under half the current speed, travel is scaled by 0.2 plus
				// 0.8 times twice that ratio, so ratio 0.25 gives 0.6 and ratio 0 gives 0.2.
				if (obvod / totalSpeed < 0.50) {
					frameDelta *= ((0.80 * (obvod / totalSpeed) / 0.50) + (1.00 - 0.80));
				}
				position.x += (frameDelta * currentSpeedX) / totalSpeed;
				position.y += (frameDelta * currentSpeedY) / totalSpeed;
			}

			
		} catch (Exception e) {
			// err shows how far the step got: 0 before the target offsets were computed, 1 after,
			// 2 once the desired velocity was set.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "TargetMover.gameStep() err=%d; %s", err, e.getMessage()), true);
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

	/**
	 * Added objects receive position updates and contribute slow factors; duplicates are kept, and
	 * removal drops the first match.
	 */
	public void addManipulatedObject(ManipulatedObject o) {
		this.manipulatedObjects.add(o);
	}

	public void removeManipulatedObject(ManipulatedObject o) {
		this.manipulatedObjects.remove(o);
	}
}
