/*
 * Moves a creature matrix along a fixed list of straight steps, each with a heading and a length,
 * and turns toward each new heading at the angular speed while it travels. The constructor picks
 * one of two step lists. Each frame, moveStep first uses up part of the pending turn, then moves
 * along the current velocity until the step's length is spent. It then advances the index and
 * calls programNewRotation and programNewMovement to load the next step. Position and heading are
 * kept in x, y and rotation, which getPositionForOffset combines with each creature's offset.
 */
package game.matrix;

import android.graphics.PointF;

import app.CoreApplication;

import game.Controller;
import game.geometry.Calculate;

import java.util.Locale;

/**
 * Movement along a repeating zigzag pattern of straight steps.
 */
class ZigzagMovement extends MatrixMovement {
	/**
	 * Length still to travel on the current step. It starts at zero, like rotDistance, so the
	 * first moveStep call loads step 0.
	 */
	private double moveDistance = 0.0;
	private float rotDistance = 0f;
	/**
	 * Index of the current step in pattern. Past the end it wraps to loopIndex, so steps 0 and 1
	 * run only once as a lead-in and the remaining steps repeat.
	 */
	private int moveIndex = 0;
	private final int loopIndex = 2;
	
	private final MoveStep[] pattern;
	
	private float x = 0f;
	private float y = 0f;
	private float rotation = 0f;
	
	
	ZigzagMovement(Controller.Button matrixDirection, float moveLength, float wavelength,
			float speedX, float speedY, float angleSpeed, int patternIndex) {
		super(matrixDirection, speedX, speedY, angleSpeed);
		
		if (patternIndex == 0)
			pattern = createPattern0(moveLength, wavelength);
		else
			pattern = createPattern1(moveLength, wavelength);
	}
	
	private static MoveStep[] createPattern0(float moveLength, float wavelength) {
		final float aFac = moveLength/2f;
		// Diagonal step length and heading. For example, moveLength 100 and wavelength 40 give
		// aFac 50, a length of sqrt(2500+1600) ≈ 64.0 and an angle of atan2(50, -40) ≈ 128.7
		// degrees.
		final float aFacFortyFive = (float)Math.sqrt(Math.pow(aFac,2) + Math.pow(wavelength,2));
		final float aFacFortyFiveAngle = (float)(Math.atan2(aFac, -wavelength)*180f/Math.PI);
		return new MoveStep[]{
				new MoveStep(0f, wavelength), 
				new MoveStep(90f, aFac), new MoveStep(0f, wavelength), 
				new MoveStep(-90f, moveLength), new MoveStep(0f, wavelength), 
				new MoveStep(90f, moveLength), new MoveStep(0f, wavelength), 
				new MoveStep(-90f, moveLength*3f/4f), new MoveStep(0f+aFacFortyFiveAngle, aFacFortyFive).dbg(), new MoveStep(-90f, aFac), new MoveStep(180f-aFacFortyFiveAngle, aFacFortyFive).dbg(), new MoveStep(-90f, moveLength*3f/4f), 
				new MoveStep(0f, wavelength), new MoveStep(90f, moveLength),
		};
	}
	
	private static MoveStep[] createPattern1(float moveLength, float wavelength) {
		final float aFac = moveLength/2f;
		return new MoveStep[]{
				new MoveStep(0f, wavelength), 
				new MoveStep(90f, aFac), new MoveStep(0f, wavelength), 
				new MoveStep(-90f, moveLength), new MoveStep(0f, wavelength), 
				new MoveStep(90f, moveLength),
		};
	}
	
	private void programNewRotation(double moveLeft) {
		try {
			// Turn still needed to reach the new step's heading, normalized by
			// Calculate.normalizeAngle. Its sign picks which way moveStep turns.
			this.rotDistance = Calculate.normalizeAngle(this.pattern[this.moveIndex].direction - this.getRotation());
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ZigzagMovement.programNewRotation(%.3f) moveDistance=%.3f rotDistance=%.3f err=%s", 
					moveLeft, moveDistance, rotDistance, e.getMessage()), true);
		}
	}
	
	private void programNewMovement() {
		try {
			final MoveStep s = this.pattern[this.moveIndex];
			// Converts the heading to radians, and the y velocity uses -dir. The x and y speeds
			// scale the components, but only the resulting magnitude is kept, so the heading stays
			// exact. At 45 degrees with speeds 100 and 50, the components 70.7 and -35.4 give a
			// magnitude of 79.1, so the velocity becomes (55.9, -55.9).
			final double dir = (s.direction + this.getMatrixDirection())*Math.PI/180f;
			double xvel = Math.cos(dir)*this.getSpeedx();
			double yvel = Math.sin(-dir)*this.getSpeedy();
			final double dist = Calculate.distance(xvel, yvel);
			this.currentSpeedx = dist*Math.cos(dir);
			this.currentSpeedy = dist*Math.sin(-dir);
			this.moveDistance = s.length;
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ZigzagMovement.programNewMovement() moveDistance=%.3f rotDistance=%.3f err=%s", 
					moveDistance, rotDistance, e.getMessage()), true);
		}
	}
	
	private void addX(double dx) {
		x += dx;
	}
	
	private void addY(double dy) {
		y += dy;
	}
	
	void addRotation(double r) {
		rotation = Calculate.normalizeAngle(rotation + (float)r);
	}
	
	@Override
	float[] getPositionForOffset(PointF offset, int creatureIndex) {
		// The returned array is the inherited calculatedPosition field, so each call overwrites
		// the previous result.
		calculatedPosition[0] = x + offset.x + xOffset;
		calculatedPosition[1] = y + offset.y + yOffset;
		calculatedPosition[2] = Calculate.normalizeAngle(rotation + this.matrixDirection.getAngle());
		this.calculatePerspective(calculatedPosition, offset, creatureIndex);
		return calculatedPosition;
	}
	
	@Override
	boolean canGoAlive() {
		return true;
	}
	
	private double currentSpeedx;
	private double currentSpeedy;
	
	@Override
	void moveStep(double durationSeconds) {
		try {
			if (this.rotDistance != 0f) {
				// Turns at most angleSpeed*duration toward the target. For example, rotDistance
				// 30, speed 90 and 0.1 s turn 9 degrees and leave 21. The sign of rotDistance
				// picks which side is clamped.
				final double rotmove = this.getAngleSpeed()*durationSeconds;
				double delta = 0f;
				if (this.rotDistance > 0)
					delta = Math.min(this.rotDistance, rotmove);
				else
					delta = Math.max(this.rotDistance, -rotmove);
				this.addRotation(delta);
				this.rotDistance -= delta;
			}
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ZigzagMovement.nextMove(%.3f) moveDistance=%.3f rotDistance=%.3f err=%s", 
					durationSeconds, moveDistance, rotDistance, e.getMessage()), true);
			return;
		}
		try {
			if (this.moveDistance > 0) {
				double xvel = this.currentSpeedx*durationSeconds;
				double yvel = this.currentSpeedy*durationSeconds;
				final double totalMove = Calculate.distance(xvel, yvel);
				// Clamps the move to what is left of the step, so each step ends exactly at its
				// length. Time left over in this frame is not carried into the next step.
				final double moveDistance = Math.min(this.moveDistance, totalMove);
				if (moveDistance > 0) {
					// Shrinks the frame's displacement to the clamped length while keeping its
					// direction.
					xvel *= moveDistance/totalMove;
					yvel *= moveDistance/totalMove;
					this.addX(xvel);
					this.addY(yvel);
				}
				this.moveDistance -= moveDistance;
				if (this.moveDistance <= 0) {
					this.moveDistance = 0;
					this.moveIndex++;
					if (this.moveIndex >= this.pattern.length)
						this.moveIndex = this.loopIndex;
					this.programNewRotation(durationSeconds);
					this.programNewMovement();
				}
			}
			// Handles the first call, when nothing has been programmed yet, by loading the current
			// step's velocity and length.
			if (this.moveDistance == 0f && this.rotDistance == 0f) {
				this.programNewMovement();
			}
		}
		catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "ZigzagMovement.nextMove(%.3f) moveDistance=%.3f rotDistance=%.3f err=%s", 
					durationSeconds, moveDistance, rotDistance, e.getMessage()), true);
		}
	}
	
	/**
	 * One straight segment: a heading in degrees relative to the matrix direction, and the length
	 * to travel.
	 */
	private static class MoveStep {
		private boolean debug = false;
		float direction;
		float length;
		MoveStep(float direction, float length) {
			this.direction = direction;
			this.length = length;
		}
		
		MoveStep dbg() {
			this.debug = true;
			return this;
		}
	}
}
