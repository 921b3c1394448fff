package game.matrix;

import android.graphics.PointF;

import game.Controller;
import game.GameHelper;

/**
 * Base for matrix movements. Subclasses fill calculatedPosition as x, y, rotation, zoom. The same
 * array is reused and overwritten on every call, so callers must read it before the next call.
 */
abstract class MatrixMovement {
	private float speedx, speedy, angleSpeed;
	private float[] lastZooms;
	private float rotation = 0;
	Controller.Button matrixDirection;
	float xOffset = 0;
	float yOffset = 0;
	float[] calculatedPosition = new float[4];
	
	MatrixMovement(Controller.Button matrixDirection, float mSpeedX, float mSpeedY, float mAngleSpeed) {
		this.lastZooms = null;
		this.matrixDirection = matrixDirection;
		this.speedx = mSpeedX;
		this.speedy = mSpeedY;
		this.angleSpeed = mAngleSpeed;
	}
	
	abstract float[] getPositionForOffset(final PointF offset, int creatureIndex);
	abstract void moveStep(final double dt);
	abstract boolean canGoAlive();

	float getMatrixDirection() {
		return matrixDirection.getAngle();
	}

	float getRotation() {
		return rotation;
	}

	float getSpeedx() {
		return speedx;
	}

	float getSpeedy() {
		return speedy;
	}

	float getAngleSpeed() {
		return angleSpeed;
	}

	/**
	 * Must run before calculatePerspective for DOWN, LEFT or RIGHT, which index lastZooms per
	 * creature. Zooms start at 0, so the first computed zoom always wins the max.
	 */
	public void setCreatureCount(int creatureCount) {
		lastZooms = new float[creatureCount];
		for (int i = 0; i < creatureCount; ++i) {
			lastZooms[i] = 0;
		}
	}
	
	/**
	 * Calculate perspective manipulation - goes from original x,y position to new
	 * x,y position = to simulate looking at things from sides from player POV.<br />
	 * 
	 * For X axis manipulation - center of X axis is kept
	 * @param xy - x,y and also z,w - z=rotation, w=zoom - by value from 0.0 to 1.0
	 * @param center offset of the creature within the matrix
	 * @param creatureIndex index of the creature whose zoom is tracked
	 */
	void calculatePerspective(float[] xy, final PointF center, final int creatureIndex) {
		if (matrixDirection == Controller.Button.DOWN) {
			// apply perspective only in direction enemies normally fly - from top to down
			float newX = xy[0] - 500f;
			float yPerc = (xy[1]/GameHelper.GAME_HEIGHT);
			if (yPerc < 0f) {
				yPerc = 0f;
			}
			if (yPerc > 1f) {
				yPerc = 1f;
			}
			// Both curves map 0..1 onto 0..1. yPerc 0 gives perc 0 and zoom 0, yPerc 1 gives 1 and
			// 1, and yPerc 0.5 gives perc 0.42 and zoom 0.62.
			float perc = 2f - (float)Math.sqrt(1f + 3f * (1f - yPerc));
			float zoom = (float)Math.sqrt(0.25f + 2 * (yPerc)) - 0.5f;
			// add small non-linear increase zoom to speed-up function
			newX *= (0.7f + 0.3f * zoom);
			newX += 500f;
			float newY = GameHelper.GAME_HEIGHT * perc;
			// new x,y coordinates computed
			xy[0] = newX;
			xy[1] = newY;
			// z = zoom of enemy - not less than last computed
			float percZoomEnemy = 0.3f + 0.7f * zoom;
			// Zoom per creature only grows, so a creature never shrinks back after it has come
			// near.
			lastZooms[creatureIndex] = Math.max(lastZooms[creatureIndex], percZoomEnemy);
			// set computed zoom to fourth coordinate of creature
			xy[3] = lastZooms[creatureIndex];
		} else if ((matrixDirection == Controller.Button.LEFT) || (matrixDirection == Controller.Button.RIGHT)) {
			// apply perspective for enemies flying sideways
			float newY = xy[1] - GameHelper.GAME_HEIGHT * 0.5f;
			// The horizontal range is taken as 0..1000.
			float xPerc = (xy[0]/1000f);
			// Mirrored so that perspective grows in the direction of flight.
			if (matrixDirection == Controller.Button.LEFT) {
				xPerc = 1f - xPerc;
			}
			if (xPerc < 0f) {
				xPerc = 0f;
			}
			if (xPerc > 1f) {
				xPerc = 1f;
			}
			float percZoomEnemy = 2f - (float)Math.sqrt(1f + 3f * (1f - xPerc));
			float zoom = (float)Math.sqrt(0.25f + 2 * (xPerc)) - 0.5f;
			float percZoomMatrix = 0.3f + 0.7f * zoom;
			// add small non-linear increase zoom to speed-up function
			if (matrixDirection == Controller.Button.LEFT) {
				newY *= percZoomMatrix;
				// Mirrors the mapped x for LEFT, so newX becomes 1000 * (1 - curve).
				percZoomEnemy = 1f - percZoomEnemy;
			} else {
				newY *= percZoomMatrix;
			}
			newY += GameHelper.GAME_HEIGHT * 0.5f;
			float newX = 1000f * percZoomEnemy;
			// new x,y coordinates computed
			xy[0] = newX;
			xy[1] = newY;
			// z = zoom of enemy - not less than last computed
			percZoomEnemy = 0.8f * zoom + 0.2f;
			lastZooms[creatureIndex] = Math.max(lastZooms[creatureIndex], percZoomEnemy);
			// set computed zoom to fourth coordinate of creature
			xy[3] = lastZooms[creatureIndex];
		} else {
			// Other directions keep x and y as they are and use full zoom.
			xy[3] = 1;
		}
	}

	void setOffset(float mXOffset, float mYOffset) {
		xOffset = mXOffset;
		yOffset = mYOffset;
	}
}
