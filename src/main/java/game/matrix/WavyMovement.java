package game.matrix;

import android.graphics.PointF;

import app.CoreApplication;

import game.Controller;
import game.geometry.Calculate;
import game.geometry.Vertex;

import java.util.Locale;

/**
 * Waving movement of enemies - sinus speed positions<br>
 * Creatures are rotated by the angle of their movement.
 */
public class WavyMovement extends MatrixMovement {
	/**
	 * The path is a translation along the matrix direction plus a sine wave across it, both driven
	 * by the accumulated phase.
	 */
	private float xstep, ystep;
	// 'coordinates' of matrix of creatures
	private float x = 0, y = 0;
	double matrixSin, matrixCos;
	// cached precomputed parameters
	private double phase;
	// when waving - change period of wave --> we need x for solving this
	float amplitudeShiftX = 0;
	
	// pre-computed speed values - added to one phase increase step
	double amplitudeSpeed, translateSpeed;
	// last positions of the creatures
	protected Vertex[] lastPositions = null; 
	
	WavyMovement(Controller.Button matrixDirection, float xstep, float ystep, float speedX, float speedY, float angleSpeed) {
		super(matrixDirection, speedX, speedY, angleSpeed);
		this.xstep = xstep;
		this.ystep = ystep;
		final double angle = 
				getMatrixDirection() * Math.PI / 180;
		this.matrixCos = Math.cos(angle);
		// The sine uses the negated angle, so translation contributes -sin(angle) to y.
		this.matrixSin = Math.sin(-angle);
		this.phase = 0;

		
		// precompute speeds
		this.amplitudeSpeed = getSpeedy() * (0.2 * Math.PI) / ystep;
		this.translateSpeed = getSpeedx() / 5;
		// Phase shift per pixel of column offset, so columns wave out of step. RIGHT reverses the
		// shift.
		this.amplitudeShiftX = 0.77f / xstep;
		
		if(matrixDirection == Controller.Button.RIGHT){
			this.amplitudeShiftX = -this.amplitudeShiftX;
		}
		
		 
	}
	
	@Override
	public void setCreatureCount(int creatureCount) {
		super.setCreatureCount(creatureCount);
		lastPositions = new Vertex[creatureCount];
		for (int i = 0; i < creatureCount; ++i) {
			lastPositions[i] = new Vertex();
		}		
	}
	
	@Override
	void moveStep(double dt) {
		// Elapsed time is the only moving state. Positions are recomputed from it.
		phase += dt;
	}

	@Override
	float[] getPositionForOffset(final PointF offset, int creatureIndex) {
		try {
			// old angle of position
			Vertex old = lastPositions[creatureIndex];

			// phase of sinus move
			double ampl = 0.6d * ystep;
			
			double phase = (this.phase * (amplitudeSpeed) - offset.x * amplitudeShiftX) ;

			double tr = ampl * Math.sin(phase);

			// new x,y
			double newX = translateSpeed * this.phase * matrixCos + tr * matrixSin;
			double newY = translateSpeed * this.phase * matrixSin + tr * matrixCos;
			// angle of movement from the last position, already in field coordinates
			final double angle = Math.atan2(- newY + old.y, newX - old.x);
			float degree = (float)(angle * 180 / Math.PI);
			old.set(newX,  newY);

			
			// Wave displacement is applied on top of the creature's grid offset and the matrix
			// offset.
			calculatedPosition[0] = (float)newX + offset.x + xOffset; // x
			calculatedPosition[1] = (float)newY + offset.y + yOffset; // y
			calculatedPosition[2] = Calculate.normalizeAngle(degree); // rotation
			calculatedPosition[3] = 1f; // zoom - unchanged here, will be updated in calculatePerspective()
			calculatePerspective(calculatedPosition, offset, creatureIndex);
			return calculatedPosition;
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, 
					"WavyMovement.nextMove() err=%s", e.getMessage()), true);
		}
		// On failure the values from the previous call are returned.
		return calculatedPosition;
	}
	
	@Override
	boolean canGoAlive() {
		return true;
	}
	

}
