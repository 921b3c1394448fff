/*
 * Moves a traffic item along one straight pass across the camera area, either sideways or from top
 * to bottom. goHorizontal or goVertical must run first: it picks the start and end points,
 * velocity and time to live from the parent's speed, size and type and from preferredDirection.
 * gameStep then advances a base position, adds an optional sine wobble, writes the result into the
 * parent's position and counts the time to live down. Vertical passes also ramp speed and zoom
 * with progress for a perspective effect. When time runs out, horizontal items are removed from
 * the scene and the others are told to leave.
 */
package game.movement;

import android.graphics.PointF;

import app.CoreApplication;

import game.BaseGame;
import game.GameStepObject;
import game.elements.TrafficItem;
import game.geometry.Calculate;

import java.util.Locale;

public class TrafficMover implements GameStepObject {

	private final TrafficItem parent;
	private int gameStepPrio = -1;
	/**
	 * True when the horizontal pass runs toward larger x.
	 */
	boolean smerDoprava = false;
	private double timeToLive = 0;
	private float speed = 0;
	private final PointF effectVelocity = new PointF(0, 0);
	private final PointF effectPos = new PointF(0, 0);
	// zapl, pokud jede po horizontale
	boolean horiz = false;
	/**
	 * Set by goVertical; gameStep then ramps speed and zoom and applies the wobble on x.
	 */
	boolean vert = false;
	/**
	 * Its sign picks the favoured horizontal direction; 0 means no preference.
	 */
	int preferredDirection = 0;
	double oscilationSpeed = 0;
	double oscilationAngle = 0;
	float oscilationAmplitude = 0;
	/**
	 * Full duration of the pass, kept so gameStep can measure progress on vertical passes.
	 */
	double origTimeToLive;
	/**
	 * Stays 1 unless a vertical pass overwrites it.
	 */
	float perspectiveZoom = 1;

	public TrafficMover(TrafficItem parent) {
		super();
		this.parent = parent;
	}

	public int getGameStepPrio() {
		return gameStepPrio;
	}

	public void setGameStepPrio(int gameStepPrio) {
		this.gameStepPrio = gameStepPrio;
	}

	public double getTimeToLive() {
		return timeToLive;
	}

	private void setTimeToLive(double timeToLive) {
		this.timeToLive = timeToLive;
	}

	public void setSpeed(float speed) {
		this.speed = speed;
	}

	public PointF getEffectVelocity() {
		return effectVelocity;
	}

	public PointF getEffectPos() {
		return effectPos;
	}

	public boolean isHoriz() {
		return horiz;
	}

	public void setPreferredDirection(int preferredDirection) {
		this.preferredDirection = preferredDirection;
	}
	
	public void setWavy(double oscilationSpeed, float oscilationAmplitude) {
		this.oscilationSpeed = oscilationSpeed;
		this.oscilationAmplitude = oscilationAmplitude;
	}

	public void goHorizontal(float cameraBoxLeft, float cameraBoxwidth, float cameraBoxTop, float cameraBoxHeight) {

		speed = parent.getSpeed();
		horiz = true;

		// Type y-factors above 1 shrink the width used for the start and end x; factors below 1
		// shrink the width used for the box and the y offsets. With size.x 100 and factor 2, these
		// widths are 50 and 100.
		final float znizeniYfactor = parent.getType().getyFactor() > 1f ? 1 / parent.getType().getyFactor() : 1f;
		final float znizeniBasicFactor = parent.getType().getyFactor() < 1f ? parent.getType().getyFactor() : 1f;
		final float firstFactor = parent.getSize().x * znizeniYfactor;
		final float secondFactor = parent.getSize().x * znizeniBasicFactor;

		final float boxWidth = Math.max(cameraBoxwidth, secondFactor * 1.5f);
		final float boxHeight = Math.max(cameraBoxHeight, secondFactor * 1.5f);

		// summon points on left and right of screen (out of screen boundary)
		final float startY = cameraBoxLeft + (boxWidth - cameraBoxwidth) / 2 - secondFactor / 2 - ((boxWidth - secondFactor) * CoreApplication.rand.nextFloat());
		final float endY = cameraBoxTop + (boxHeight - cameraBoxHeight) / 2 - secondFactor / 2 - ((boxHeight - secondFactor) * CoreApplication.rand.nextFloat());

		// extract direction from preferences
		this.smerDoprava = this.preferredDirection != 0 && CoreApplication.rand.nextInt(4) != 0 ? (this.preferredDirection > 0)
				: CoreApplication.rand.nextBoolean();

		float targetPosY, targetPosX;
		// Start and end x lie half a scaled width outside the span 0 to 1000, so the item starts
		// and ends just beyond it.
		if (this.smerDoprava) {
			effectPos.set(0 - firstFactor / 2, startY);
			targetPosX = firstFactor / 2 + 1000;
		} else {
			effectPos.set(firstFactor / 2 + 1000, startY);
			targetPosX = 0 - firstFactor / 2;
		}
		targetPosY = endY;

		final PointF target = new PointF(targetPosX, targetPosY);
		final double distance = Calculate.distance(this.effectPos, target);
		final double angle = Math.atan2(targetPosY - startY, targetPosX - effectPos.x);

		getEffectVelocity().x = (float) (speed * Math.cos(angle));
		getEffectVelocity().y = (float) (speed * Math.sin(angle));

		// Travel is straight at constant speed: a distance of 1100 at speed 5 gives 220 time
		// units.
		setTimeToLive(origTimeToLive = distance / speed);
	}

	public void goVertical(float cameraBoxLeft, float cameraBoxwidth, float cameraBoxTop, float cameraBoxHeight, float clipUpperLeftY, float clipLowerRightY) {

		speed = parent.getSpeed();
		vert = true;

		float znizeniYfactor = 1f;
		if (parent.getType().getyFactor() > 1f) {
			znizeniYfactor = 1f / parent.getType().getyFactor();
		}

		float znizeniBasicFactor = 1f;
		if (parent.getType().getyFactor() < 1f) {
			znizeniBasicFactor = parent.getType().getyFactor();
		}

		// The y-factor split matches goHorizontal; here the width shrunk by the smaller factor
		// only insets the top and bottom ends.
		float scaledZerosize = parent.getSize().x * znizeniYfactor;
		float scaledSize = parent.getSize().x * znizeniBasicFactor;

		float boxWidth = Math.max(cameraBoxwidth, scaledZerosize * 1.5f);
		final float boxHeight = Math.max(cameraBoxHeight, scaledZerosize * 1.5f);

		// summon points on left and right of screen (out of screen boundary)
		
		float upperX = cameraBoxLeft - (boxWidth - cameraBoxwidth) / 2 + scaledZerosize / 2 + ((boxWidth - scaledZerosize) * CoreApplication.rand.nextFloat());
		float lowerX = cameraBoxTop - (boxHeight - cameraBoxHeight) / 2 + scaledZerosize / 2 + ((boxHeight - scaledZerosize) * CoreApplication.rand.nextFloat());
		// Both ends sit inside the clip's top and bottom edges by half the scaled size.
		float upperY = clipUpperLeftY + scaledSize / 2;
		float lowerY = clipLowerRightY - scaledSize / 2;

		effectPos.set(upperX, upperY);

		final PointF target = new PointF(lowerX, lowerY);
		final double distance = Calculate.distance(this.effectPos, target);
		final double angle = Math.atan2(lowerY - upperY, lowerX - upperX);

		effectVelocity.x = (float) (speed * Math.cos(angle));
		effectVelocity.y = (float) (speed * Math.sin(angle));

		// gameStep ramps the speed up from 0 to full over the time to live, so the path takes twice
		// distance over speed.
		setTimeToLive(origTimeToLive = 2 * distance / speed);
	}

	public float getPerspectiveZoom() {
		return perspectiveZoom;
	}

	public void gameStep(double timeRatio) {
		// perspektiva - vertikalni pohyb = sever - jih
		float moveFactor = 1;
		if (vert) {

			// Progress p runs from 0 at the start to 1 when time runs out. Zoom is 0.3 + 0.7p², so
			// it is 0.3 at first, 0.475 at p 0.5 and 1 at the end, and movement scales by p.
			final double relativeTimeToLive = (origTimeToLive - timeToLive) / origTimeToLive;
			this.perspectiveZoom = (float) (0.70 * relativeTimeToLive * relativeTimeToLive) + 0.30f;
			parent.setZoom(this.perspectiveZoom);
			moveFactor = (float) relativeTimeToLive;
		}

		effectPos.x += effectVelocity.x * timeRatio * moveFactor;
		effectPos.y += effectVelocity.y * timeRatio * moveFactor;

		float wavyX = 0;
		float wavyY = 0;

		// The wobble angle advances only when a positive oscillation speed is set; its offset goes
		// on y for horizontal passes and on x for vertical ones.
		if (oscilationSpeed > 0) {
			oscilationAngle += oscilationSpeed * timeRatio;
			final float wavyoffset = (float) (oscilationAmplitude * Math.sin(oscilationAngle));
			if (horiz) wavyY += wavyoffset;
			if (vert) wavyX += wavyoffset;
		}

		// The parent's position is rebuilt from the unwobbled base each step, so the offsets never
		// accumulate.
		parent.getPosition().x = effectPos.x + wavyX;
		parent.getPosition().y = effectPos.y + wavyY;

		// Counting stops at zero, so removal or leaving happens once; a mover whose go method
		// never ran has 0 and never expires.
		if (timeToLive > 0) {
			timeToLive -= timeRatio;
			if (timeToLive <= 0) {
				timeToLive = 0;
				if (horiz)
					BaseGame.scene().removeElement(parent);
				else
					parent.elementLeave(7.0);
				CoreApplication.logMsg(String.format(Locale.ENGLISH, "TrafficMover.gameStep() %s %s%s timeToLive=0", parent.getName(), horiz ? "horiz" : "", vert ? "vert" : ""));
				
			}
		}
	}

}
