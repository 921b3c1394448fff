/*
 * Drives a six-legged creature each game step: it turns its own heading toward a requested target
 * heading, then eases the body's position toward its planned position and its rotation toward that
 * heading. Every leg is recomputed whenever anything moved. Legs then step on a timer, alternating
 * between the two groups of three. The count of overstretched legs feeds back as a slow factor
 * that damps turning and speeds up stepping. updateSize must run before initialUpdate, or the legs
 * get zero ranges.
 */
package game.movement;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.SparseArray;

import app.CoreApplication;

import display.gl.GLLine;
import display.gl.MultisegmentTexture;

import game.GameStepObject;
import game.elements.Creature;
import game.elements.ManipulatedObject;
import game.elements.MultitexCreature;
import game.geometry.Calculate;
import game.geometry.Vertex;
import game.graphics.ITextureSegment;

import java.util.Locale;

public class HexapodMover implements ManipulatedObject, GameStepObject {

	static float ELLIPSE_Y = 1.7f;

	/**
	 * The mover's own heading in degrees, in the frame of getHexapodDirection; it chases
	 * targetDirection, and the body rotation chases it.
	 */
	private float direction = 0f;
	private float targetDirection = 0f;
	
	private float speed = 10f;			// mouch/sec
	private float rotationSpeed = 20f;			// degrees/sec
	private float translationSpeed = 10f;		// mouches/sec

	private int gameStepPrio = -1;

	/**
	 * Leg reach limits as fractions of body width; updateSize scales them, e.g. width 50 gives
	 * 21.5 and 28.5.
	 */
	private static float LEG_RANGE = 0.43f;
	private static float LEG_OUT_OF_RANGE = 0.57f;
	float legRange = 0.0f;
	float legOutOfRange = 0.0f;
	/**
	 * Legs flagged outOfRange at the last leg update; getSlowFactor maps this count to a slowdown.
	 */
	private int legsOutOfRangeNumber = 0;

	private SparseArray<HexapodMoverLeg> legs = new SparseArray<HexapodMoverLeg>();

	GLLine glLines;

	private Vertex centerForce = new Vertex();
	private Vertex positionDiffVektor = new Vertex();

	/**
	 * Scaled game time, spent by gameStep in chunks of legStepTime, one step tick per chunk.
	 */
	private double time = 0;

	private final MultitexCreature hexapod;
	int step = 0;

	private double legStepTime = 1.0;

	public HexapodMover(MultitexCreature hexapod) {
		this.hexapod = hexapod;
		initGraphics();

		initLegs();
	}

	public PointF getPosition() {
		return hexapod.getPosition();
	}
	PointF getPlannedPosition() {
		return hexapod.getTargetPosition();
	}

	float getHexapodDirection() {
		return hexapod.getRotation() - 90; // +90 kvuli GL coords
	}
	float getHexapodMomentOfInertia() {
		return hexapod.getSize().x / 4;
	}
	Creature.Type getHexapodType() {
		return this.hexapod.getType();
	}

	@Override
	public float getDirection() {
		return direction;
	}

	/**
	 * Rates derive from body width, e.g. width 50 and speed 10 give translationSpeed 0.2
	 * widths/sec, rotationSpeed 36 deg/sec and legStepTime 0.85 sec; until this runs the field
	 * defaults apply.
	 */
	public void setSpeed(float speed) {
		this.speed = speed;
		translationSpeed = speed / getSize().x; 
		rotationSpeed = 180 * translationSpeed;
		legStepTime = 0.17 * getSize().x / speed;
	}
	public void updateSize() {
		legRange = LEG_RANGE * hexapod.getSize().x;
		legOutOfRange = LEG_OUT_OF_RANGE * hexapod.getSize().x;
	}
	

	@Override
	public int getGameStepPrio() {
		return gameStepPrio;
	}
	@Override
	public void setGameStepPrio(int prio) {
		gameStepPrio = prio;
	}

	/**
	 * Aligns the body with the mover heading, then links each leg, sets its ranges, plans a step
	 * and snaps the foot onto that planned point so no leg starts mid-stride.
	 */
	public void initialUpdate() {

		hexapod.setRotation(getDirection() + 90); // +90 kvuli GL coords

		for (int i = 0; i < legs.size(); i++) {
			HexapodMoverLeg leg = legs.valueAt(i);

			leg.setParent(this);
			leg.setRange(legRange, legOutOfRange);
			leg.updateStep(getDirection());

			leg.getFootPosition().set(leg.P2_foot_actual);
		}
	}

	private void initGraphics() {

		glLines = new GLLine();
		glLines.setColor(0x80FFFF00);
		glLines.setPosition(0.0f, 0.0f);
		glLines.setScale(1.0f, 1.0f);
		glLines.setShapeType(GLES20.GL_LINES);
		glLines.setWidth(1.f);
		glLines.setName("moucha-mover-line");

	}

	/**
	 * Only the two listed types get legs; for any other the leg loops do nothing. Legs 3 to 5
	 * mirror 0 to 2 with negated angles (217 and 143 are negatives modulo 360).
	 */
	private void initLegs() {
		if (hexapod.getType() == Creature.Type.MOUCHA) {
			legs.put(0, new HexapodMoverLeg(0, -45f, 0.23f, -27f, 0.8f));
			legs.put(1, new HexapodMoverLeg(1, -66f, 0.17f, -73f, 0.7f));
			legs.put(2, new HexapodMoverLeg(2, 0f, 0.07f, 180f + 37f, 0.7f));

			legs.put(3, new HexapodMoverLeg(3, 45f, 0.23f, 27f, 0.8f));
			legs.put(4, new HexapodMoverLeg(4, 66f, 0.17f, 73f, 0.7f));
			legs.put(5, new HexapodMoverLeg(5, 0f, 0.07f, 180f - 37f, 0.7f));
		} else if (hexapod.getType() == Creature.Type.KOMAR) {
			legs.put(0, new HexapodMoverLeg(0, -30f, 0.17f, -27f, 0.8f));
			legs.put(1, new HexapodMoverLeg(1, -30f, 0.17f, -73f, 0.7f));
			legs.put(2, new HexapodMoverLeg(2, 0f, 0.07f, 180f + 37f, 0.6f));

			legs.put(3, new HexapodMoverLeg(3, 30f, 0.17f, 27f, 0.8f));
			legs.put(4, new HexapodMoverLeg(4, 30f, 0.17f, 73f, 0.7f));
			legs.put(5, new HexapodMoverLeg(5, 0f, 0.07f, 180f - 37f, 0.6f));
		}
	}
	/**
	 * Same layout as initLegs, with visualized leg objects.
	 */
	private void initLegsVis() {
		if (hexapod.getType() == Creature.Type.MOUCHA) {
			legs.put(0, new HexapodMoverLegVisualized(0, -45f, 0.23f, -27f, 0.8f));
			legs.put(1, new HexapodMoverLegVisualized(1, -66f, 0.17f, -73f, 0.7f));
			legs.put(2, new HexapodMoverLegVisualized(2, 0f, 0.07f, 180f + 37f, 0.7f));

			legs.put(3, new HexapodMoverLegVisualized(3, 45f, 0.23f, 27f, 0.8f));
			legs.put(4, new HexapodMoverLegVisualized(4, 66f, 0.17f, 73f, 0.7f));
			legs.put(5, new HexapodMoverLegVisualized(5, 0f, 0.07f, 180f - 37f, 0.7f));
		} else if (hexapod.getType() == Creature.Type.KOMAR) {
			legs.put(0, new HexapodMoverLegVisualized(0, -30f, 0.17f, -27f, 0.8f));
			legs.put(1, new HexapodMoverLegVisualized(1, -30f, 0.17f, -73f, 0.7f));
			legs.put(2, new HexapodMoverLegVisualized(2, 0f, 0.07f, 180f + 37f, 0.6f));

			legs.put(3, new HexapodMoverLegVisualized(3, 30f, 0.17f, 27f, 0.8f));
			legs.put(4, new HexapodMoverLegVisualized(4, 30f, 0.17f, 73f, 0.7f));
			legs.put(5, new HexapodMoverLegVisualized(5, 0f, 0.07f, 180f - 37f, 0.6f));
		}
	}
	public void setZeroPosition() {
		for (int i = 0; i < legs.size(); i++) {
			HexapodMoverLeg leg = legs.valueAt(i);

			leg.getFootPosition().set(leg.P0_foot_real);
			leg.placeLegToZeroPosition();
		}
	}

	public PointF getSize() {
		return hexapod.getSize();
	}

	/**
	 * Gives 1, 1.2, 1.7 or 2.3 for zero, one, two, or three or more overstretched legs; gameStep
	 * eases toward this value.
	 */
	@Override
	public float getSlowFactor() {

		if (legsOutOfRangeNumber >= 3)
			return 2.3f;
		else if (legsOutOfRangeNumber >= 2)
			return 1.7f;
		else if (legsOutOfRangeNumber >= 1)
			return 1.2f;
		else
			return 1f;
	}

	public SparseArray<HexapodMoverLeg> getLegs() {
		return legs;
	}

	/**
	 * up is true for legs 0, 1 and 5 and false for 2, 3 and 4, since the third leg of each group
	 * is flipped; nothing happens unless the GL element is a MultisegmentTexture.
	 */
	public void defineLeg(int num, ITextureSegment sourceSegment) {

		HexapodMoverLeg leg = legs.get(num);
		if (hexapod.getGlElement() instanceof MultisegmentTexture) {

			MultisegmentTexture textureObject = (MultisegmentTexture) (hexapod.getGlElement());

			// Pro obe strany nohou je TextureSegment jiny
			boolean up = (num < 3);
			if (num%3 == 2)
				up = !up; 

			leg.defineTextureSegment(textureObject.getSegment(sourceSegment), up);
		}
	}

	void visualize() {
		for (int i = 0; i < legs.size(); i++) {
			 HexapodMoverLeg leg = legs.valueAt(i);
			 leg.visualize();
		}
	}

	/**
	 * Only the heading is stored; the target position is read from the creature in
	 * updateMouchaPosition. targetUpdate forces a leg update next gameStep.
	 */
	@Override
	public void updateManipulatedPosition(PointF newPosition, float targetDirection) {
		try {
			targetUpdate = true;
			this.targetDirection = targetDirection;
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MouchaMover.updateManipulatedPosition() err=%d; %s", 0, e.getMessage()), true);
		}
	}
	boolean targetUpdate = false;

	private float inertialSlowFactor = 1f;

	/**
	 * Parsed as (check && canStepRange) || outOfRange, so the unchecked partner steps only when
	 * overstretched.
	 */
	private void performStep(int legNum, boolean check) {

		HexapodMoverLeg leg = legs.get(legNum);
		if (check && leg.canStepRange || leg.outOfRange) {
			leg.updateStep(getDirection());
		}
	}

	/**
	 * Returns false without acting when the body is within 0.1 of its planned position and 0.1
	 * degrees of the mover heading; otherwise sums leg forces, then moves and turns the body.
	 */
	private boolean updateMouchaPosition(double dt) {

		positionDiffVektor.set(getPlannedPosition()).sub(getPosition());
		float currentDirection = getHexapodDirection();

		float dirDiff = Calculate.normalizeAngle(getDirection() - currentDirection);

		boolean updateFce = false;

		if (positionDiffVektor.distance() > 0.1)
			updateFce = true;
		if (!Calculate.isEqual(dirDiff, 0, 0.1))
			updateFce = true;

		if (updateFce) {

			centerForce.set(0.0, 0.0);
			for (int n = 0; n < legs.size(); n++) {
				HexapodMoverLeg leg = legs.get(n);
				leg.updateForceAndMoment();

				centerForce.add(leg.getLegCenterForce());

				leg.getLegTorsionForce();
			}
		} else {
			return false;
		}

		if (positionDiffVektor.distance() > 0.1) {

			double alfa = Math.atan2(positionDiffVektor.y, positionDiffVektor.x);

			// A sixth of the gap scaled by 27*dt*translationSpeed, capped at a sixth, e.g. gap 12,
			// dt 0.016, translationSpeed 0.2 moves 0.173; the approach slows as the gap closes.
			double moveFactor = positionDiffVektor.distance() / 6;
			moveFactor *= 27 * dt * translationSpeed;
			if (moveFactor > positionDiffVektor.distance() / 6)
				moveFactor = positionDiffVektor.distance() / 6;

			hexapod.getPosition().x += (moveFactor * Math.cos(alfa));
			hexapod.getPosition().y += (moveFactor * Math.sin(alfa));
		}

		if (!Calculate.isEqual(dirDiff, 0, 0.1)) {
			// Turn rate ramps linearly to full at 10 degrees of error, e.g. 5 degrees off with
			// rotationSpeed 36, dt 0.1 and slow factor 1 turns 1.8 degrees; the clamp below
			// prevents overshoot.
			double dirFactor = Math.abs(dirDiff);
			if (dirFactor > 10)
				dirFactor = 10;

			// at 10 is the inert
			dirFactor = dirFactor / 10.0;
			dirFactor *= rotationSpeed * dt / inertialSlowFactor;
			if (dirDiff > 0)
				dirFactor = Math.min(dirDiff, dirFactor);
			else
				dirFactor = Math.max(dirDiff, -dirFactor);

			float currentDirection2 = Calculate.normalizeAngle(currentDirection + (float) dirFactor);
			// Restores the 90-degree GL offset that getHexapodDirection removes.
			hexapod.setRotation(90 + currentDirection2);
			if (Float.isNaN(currentDirection2)) {
				CoreApplication.logMsg("Float.isNaN(currentDirection)");
			}
		}
		return true;
	}

	/**
	 * stepIndex starts at 5 so the first tick selects leg 0; stepBucket counts step ticks left
	 * since the last leg update.
	 */
	int stepIndex = 5, stepBucket = 0;

	@Override
	public void gameStep(double dt) {
		
		int err = 0;

		try {

			// not alive: legs return to zero position
			if (hexapod.getState() != Creature.State.ALIVE) {
				// A non-alive creature snaps the heading to the body so a later resume carries no
				// stale turn.
				err = 13;
				direction = getHexapodDirection();

				for (int n = 0; n < legs.size(); n++) {
					HexapodMoverLeg leg = legs.valueAt(n);
					leg.placeLegToZeroPosition();
				}
				targetUpdate = false;
				
				return;
			}

			err = 6;

			// Eases at 10 units per second, e.g. from 1 toward 2.3 with dt 0.05 it becomes 1.5.
			if (inertialSlowFactor != getSlowFactor()) {

				float delta = getSlowFactor() - inertialSlowFactor;
				double slowDelta = 10.0 * dt;
				if (delta > 0)
					slowDelta = Math.min(delta, slowDelta);
				else
					slowDelta = Math.max(delta, -slowDelta);
				inertialSlowFactor += slowDelta;
			}

			float rotDiff = Calculate.normalizeAngle(targetDirection - direction);

			if (Math.abs(rotDiff) > 0.01) {
				double rotSpeed = rotationSpeed * dt / inertialSlowFactor;

				// A target almost exactly behind has no preferred side, so a random sign picks
				// one.
				if (Math.abs(rotDiff) > 179.9)
					rotDiff = (CoreApplication.rand.nextInt(2) * 2 - 1) * Math.abs(rotDiff);

				if (rotDiff > 0)
					rotSpeed = Math.min(rotDiff, rotSpeed);
				else
					rotSpeed = Math.max(rotDiff, -rotSpeed);

				direction += (float) rotSpeed;
				direction = Calculate.normalizeAngle(direction);
				err = 7;
				targetUpdate = true;
			}

			err = 8;

			if (updateMouchaPosition(dt))
				targetUpdate = true;

			if (targetUpdate) {

				err = 9;

				// Legs are recounted, then stepBucket allows one step tick per leg, even after
				// motion stops.
				legsOutOfRangeNumber = 0;

				for (int n = 0; n < legs.size(); n++) {
					HexapodMoverLeg leg = legs.valueAt(n);

					leg.update(getDirection());

					if (leg.outOfRange)
						legsOutOfRangeNumber++;
				}
				stepBucket = legs.size();
			}

			err = 10;

			// Squaring speeds stepping when legs are overstretched, e.g. factor 2.3 runs the step
			// clock 5.29 times faster.
			time += Math.pow(inertialSlowFactor, 2) * dt;

			while (time > legStepTime) {

				time -= legStepTime;

				// Ticks with an empty bucket are still consumed so time does not pile up while
				// standing.
				if (stepBucket == 0)
					continue;
				stepBucket--;

				// Alternates groups, giving checked legs 0, 4, 2, 3, 1, 5 in a loop; the partner
				// is the mirror index in the same group, e.g. leg 0 pairs with 2 and leg 4 with
				// itself.
				int legsInterLeaved = legs.size() / 2; // 3
				int section = this.stepIndex / legsInterLeaved; // 0/1
				int legInGroup = this.stepIndex % legsInterLeaved; // 0-2
				legInGroup = (legInGroup + 1) % legsInterLeaved; // interleaved 0-2
				int section2 = 1 - section;
				this.stepIndex = section2 * legsInterLeaved + legInGroup; // 0-5

				err = 11;

				performStep(this.stepIndex, true);

				performStep(section2 * legsInterLeaved + ((legsInterLeaved - 1) - legInGroup), false);
			}
			targetUpdate = false;
			return;

		} catch (Exception ex) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "MouchaMover.gameStep() err=%d; %s", err, ex.getMessage()), true);
		}

	}

}
