/*
 * Lets a player control a Creature that draws and moves on the player's behalf. The creature's
 * TargetGravityMover keeps following the player's position. In gameStep the player picks up nearby
 * food, counts down timed bonuses, and turns the buttons that controllerChanged remapped to the
 * matrix direction into movement and fire flags. It then steps the creature and runs
 * shootingLogic, which spawns laser and plasma shots on millisecond deadlines. Hits go through
 * HealthInfo while the player is playing. reincarnate and die both sink the player, and the
 * following onRemove either respawns it (after reincarnate) or releases its sound bank.
 * setCreature must run first, because many paths use creature and targetGravityMover without a
 * null check.
 */
package game.elements.player;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import app.BaseActivity;
import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.SeattleGame;
import game.SeattlePlayerInfo;
import game.SeattleSpriteFactory;
import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.DamageElement;
import game.elements.EffectBubble;
import game.elements.Element;
import game.elements.HealthInfo;
import game.elements.HealthOwner;
import game.elements.HexapodCreature;
import game.elements.ManipulatedObject;
import game.elements.SceneElement;
import game.elements.ShootingElement;
import game.elements.Shot;
import game.elements.VideoElement;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;
import game.movement.TargetGravityMover;

import java.util.EnumSet;
import java.util.Locale;

import media.MediaManager;
import media.MediaManagerSoundBank;

@SuppressWarnings("unused")
public class SeattlePlayer extends Player
		implements HealthOwner, ShootingElement {

	// Set=======================
	private final float FIRE1_INTERVAL = 0.327f;
	/**
	 * Intervals are in seconds and become milliseconds in shootingLogic. The _FAST variants set
	 * the earlier deadline that setFire1/setFire2 restore on every press or release, so a quick
	 * re-press can fire sooner than a full interval.
	 */
	private final float FIRE1_INTERVAL_FAST = 0.217f;
	/**
	 * Plasma fires every 477 ms, or 0.477 * 333 = 158 ms while bonusPlasmaFast is active. The
	 * laser interval is 327 ms, or 217 ms under bonusLaserFast.
	 */
	private final float FIRE2_INTERVAL = 0.477f;
	private final float FIRE2_INTERVAL_FAST = 0.287f;
	// END-Set===================

	private int bonusLaserLevel = 1;
	/**
	 * The laser level stays within 1..bonusLaserLevel_max and selects LASER_1..LASER_4 in
	 * shootingLogic.
	 */
	private int bonusLaserLevel_max = 4;
	/**
	 * This is the remaining time of the rapid-laser bonus, reduced by gameStep in bonusLogic. Any
	 * value above 0 means the bonus is active.
	 */
	private float bonusLaserFast = 0;
	/**
	 * While this is above 0, every laser sound switches to its BURST2 variant.
	 */
	private float bonusLaserDouble = 0;
	private int bonusPlasmaLevel = 1;
	/**
	 * The plasma level stays within 1..3 and selects PLASMA_1..PLASMA_3.
	 */
	private int bonusPlasmaLevel_max = 3;
	private float bonusPlasmaFast = 0;
	/**
	 * Each pickup adds _value and is capped at _maxlimit, so laser-fast goes 0 → 13 → 26 → 28.
	 */
	private final float bonusLaserFast_value = 13;
	private final float bonusLaserFast_maxlimit = 28;
	private final float bonusLaserDouble_value = 13;
	private final float bonusLaserDouble_maxlimit = 28;
	private final float bonusPlasmaFast_value = 13;
	private final float bonusPlasmaFast_maxlimit = 27;

	/**
	 * Size is always standardSize times zoom; standardSize 40x30 at zoom 1.5 gives 60x45.
	 */
	private float zoom = 1f;
	private PointF standardSize = new PointF();

	private Creature creature = null;
	/**
	 * Created on the first setCreature call and reused for any later creature.
	 */
	private TargetGravityMover targetGravityMover = null;
	private boolean fire1 = false;
	private boolean fire2 = false;
	/**
	 * Absolute System.currentTimeMillis deadline for the next laser shot. A value of 0 tells
	 * shootingLogic to schedule a new one.
	 */
	private long shootingTime1 = 0;
	/**
	 * Shorter deadline computed along with shootingTime1. setFire1 copies it into shootingTime1
	 * whenever the button state changes.
	 */
	private long shootingTime1Fast = 0;
	private long shootingTime2 = 0;
	private long shootingTime2Fast = 0;
	/**
	 * Time of the press that posted fire1SoundRunnable. The runnable compares against it to ignore
	 * presses that have been superseded.
	 */
	private long fire1SoundTime = 0;
	private long fire2SoundTime = 0;
	private int fire1BurstDelay = 300;
	private int fire2BurstDelay = 300;
	/**
	 * A no-argument Handler is bound to the Looper of the thread that constructs the player, so
	 * the sound runnables run on that thread.
	 */
	private final Handler fireSoundHandler = new Handler();

	/**
	 * Starts the burst loop once the button has been held. With a press at 1000 and the runnable
	 * running at 1300, 1000 + 300 - 10 < 1300, so it plays. After a re-press at 1200, the first
	 * runnable fails (1490 > 1300) and the second one plays.
	 */
	private final Runnable  fire1SoundRunnable = new Runnable() {
		@Override
		public void run() {
			if (fire1 && fire1SoundTime + fire1BurstDelay - 10 < System.currentTimeMillis()) {
				MediaManager.Media burstMedia = (bonusLaserDouble == 0f) ? MediaManager.Media.FX_LASER_BURST1 : MediaManager.Media.FX_LASER_BURST2;
				soundBank.play(burstMedia);
			}
		}
	};

	/**
	 * Same delayed start for plasma. Levels 1 and 2 use BURST1, level 3 uses BURST2.
	 */
	private final Runnable  fire2SoundRunnable = new Runnable() {
		@Override
		public void run() {
			if (fire2 && fire2SoundTime + fire2BurstDelay - 10 < System.currentTimeMillis()) {
				MediaManager.Media burstMedia = (bonusPlasmaLevel <= 2) ? MediaManager.Media.FX_PLASMA_BURST1 : MediaManager.Media.FX_PLASMA_BURST2;
				soundBank.play(burstMedia);
			}
		}
	};

	/**
	 * Arrow sprite made by installSipka and moved beside the player on every render.
	 */
	private SceneElement _sipka = null;
	/**
	 * True when the arrow sits to the right of the player.
	 */
	boolean sipkaLeftRight = false;
	/**
	 * Set by reincarnate and read by onRemove to choose between respawning and teardown. It is
	 * cleared on respawn.
	 */
	private boolean afterReincarnate = false;
	/**
	 * Taken from the media manager in the constructor and handed back only in the teardown branch
	 * of onRemove.
	 */
	final private MediaManagerSoundBank soundBank;

	private final HealthInfo healthInfo;
	/**
	 * Set by drown. While true, gameStep ignores controller input and a U_BOAT turns with its
	 * movement. It is cleared by collideWall or by a respawn.
	 */
	boolean sinking = false;

	/**
	 * A null remoteDevice marks the local player. Health starts at 100 either way.
	 */
	public SeattlePlayer(PlayerInfo playerInfo, RemoteDevice remoteDevice) {
		super(playerInfo, remoteDevice);

		if (remoteDevice == null) {
			setName("seattle-player");
		} else {
			setName("remote-player");
		}

		soundBank = BaseGame.mediaManager().getSoundBank();
		this.healthInfo = new HealthInfo(this, playerInfo);
		healthInfo.setHealth(100);
	}

	@Override
	public void onRemove() {
		CoreApplication.logMsg(String.format(Locale.ENGLISH,
				"SeattlePlayer[%s].onRemove() afterReincarnate=%s, lives=%d",
				getName(),
				 afterReincarnate ? "true" : "false", getPlayerInfo().getLives()), true);
		// The superclass removal runs first. The player then either re-enters the scene as a fresh
		// life or is taken down for good.
		super.onRemove();
		if (afterReincarnate) {
			sinking = false;
			afterReincarnate = false;
			healthInfo.setHealth(100);
			// Losing a life costs weapon levels: laser 4 becomes 2, plasma 3 becomes 2.
			downgradeLaser();
			downgradePlasma();
			Creature.Type creatureType = Creature.Type.MOUCHA;
			if (creature.getType() != Creature.Type.MOUCHA)
				creatureType = Creature.Type.KOMAR;
			CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
			// drown cleared both the gravity and bounding areas, so they are restored here and the
			// position is pulled back inside the game area.
			if (creatureMatrix != null && creatureMatrix.getGravityArea() != null) {
				targetGravityMover.setGravityArea(creatureMatrix.getGravityArea());
				setBoundingArea(BaseGame.game().getGameArea());
				adaptToArea(getPosition(), BaseGame.game().getGameArea(), getMarginSize());
			}
			// Replaces the slow speed of 51 that drown set.
			setSpeed(233);
			setMoving(false);
			getPlayerInfo().setPlaying(true);
			elementEnter(1.0);
			creature.elementEnter(1.0);
			// Re-adds the player to the scene and gives it a new arrow.
			BaseGame.scene().addElement(this);
			installSipka();
		} else {
			// Final removal: firing stops, the sound bank goes back to the media manager, and
			// rendering ends.
			stopActions();
			BaseGame.mediaManager().returnSoundBank(soundBank);
			BaseGame.game().removeRenderingElement(this);
		}
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
		this.getSize().set(standardSize.x * zoom, standardSize.y * zoom);
	}

	public void setStandardSize(float x, float y) {
		standardSize.x = x;
		standardSize.y = y;
		this.getSize().set(standardSize.x * zoom, standardSize.y * zoom);
	}

	public Creature getCreature() {
		return creature;
	}

	/**
	 * Needs setCreature to have run, since targetGravityMover is created there.
	 */
	public void setGravityArea(RectF gravityArea) { targetGravityMover.setGravityArea(gravityArea); }

	/**
	 * Ties the creature to the player. The mover gets the creature's size and the player's speed,
	 * and the creature targets the player's position. The player then takes the creature's size as
	 * its standard size, so zoom scales from it.
	 */
	public void setCreature(Creature _creature) {
		creature = _creature;
		if (targetGravityMover == null) { targetGravityMover = new TargetGravityMover(creature.getPosition()); }
		targetGravityMover.setup(creature.getSize(), getSpeed());
		creature.setTargetPosition(this.getPosition());
		creature.setTargetMover(targetGravityMover);
		creature.initRendering();
		creature.updateMargin();
		creature.setSpeed(getSpeed());
		setSize(creature.getSize());
		setStandardSize(creature.getSize().x, creature.getSize().y);
	}

	@Override
	public SeattlePlayerInfo getPlayerInfo() {
		return (SeattlePlayerInfo) super.getPlayerInfo();
	}

	/**
	 * Rebuilds convertedButtons from the raw controller buttons, with arrows rotated into the
	 * creature matrix frame. Nothing happens while the game is inactive, the player is dead or not
	 * playing. The controller's changed flag is cleared only after those checks pass.
	 */
	@Override
	public void controllerChanged() {
		Controller controller = getPlayerInfo().getController();
		if (controller == null) {
			CoreApplication.logMsg(String.format("SeattlePlayer[%s].controllerChanged() controller == null", getName()));
			return;
		}
		if (!SeattleGame.state().isGameActive())
			return;
		if (!playerAlive)
			return; // here only transfers buttons
		if (!getPlayerInfo().isPlaying())
			return;
		controller.setChanged(false);
		CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
		Controller.Button matrixDirection = Controller.Button.DOWN;
		if (creatureMatrix != null)
			matrixDirection = creatureMatrix.getMatrixDirection();
		// This method and updateOnControllerChanged both lock convertedButtons, so the set is
		// never read while it is half rebuilt.
		synchronized (convertedButtons) {
			convertedButtons.clear();
			for (Controller.Button button : controller.getButtons()) {
				if (!button.isArrow()) {
					convertedButtons.add(button);
				} else {
					float buttonAngle = button.getAngle();
					float directionAngle = matrixDirection.getAngle();
					// For each arrow, the target angle is buttonAngle - directionAngle - 90. Every
					// non-center arrow whose angle matches it within Calculate.isEqual's tolerance
					// of 10 is added. A button at 180 with a matrix direction at 90 gives 0, so
					// the arrow at 0 is added.
					float angle = buttonAngle - directionAngle - 90;
					for (Controller.Button b : Controller.Button.values()) {
						if (b.isArrow() && !b.isCenter()) {
							if (Calculate.isEqual(Calculate.normalizeAngle(angle - b.getAngle()), 0.0f, 10.0f)) {
								convertedButtons.add(b);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * EnumSet is not synchronized itself, so every access goes through its own monitor.
	 */
	private final EnumSet<Controller.Button> convertedButtons = EnumSet.noneOf(Controller.Button.class);

	/**
	 * Runs each step unless the player is sinking. It turns convertedButtons into fire flags and a
	 * movement direction. Without a creature matrix, both fire flags are forced off.
	 */
	private void updateOnControllerChanged() {
		synchronized (convertedButtons) {
			CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
			Controller.Button matrixDirection = Controller.Button.DOWN;
			if (creatureMatrix != null)
				matrixDirection = creatureMatrix.getMatrixDirection();
			if (creatureMatrix != null) {
				setFire1(convertedButtons.contains(Controller.Button.FUNC1));
				setFire2(convertedButtons.contains(Controller.Button.FUNC2));
			} else {
				setFire1(false);
				setFire2(false);
			}

			double x = 0;
			double y = 0;
			if (!convertedButtons.isEmpty()) {
				// vertical movement is slowed down outside the gravity area
				boolean nearBorder = false;
				if (creatureMatrix != null && creatureMatrix.getGravityArea() != null) {
					nearBorder = !creatureMatrix.getGravityArea().contains(getPosition().x, getPosition().y);
				}
				if (convertedButtons.contains(Controller.Button.LEFT)  ) x = -1.0;
				if (convertedButtons.contains(Controller.Button.RIGHT) ) x += 1.0;
				// Outside the gravity area, vertical input counts 0.51 instead of 1.0. RIGHT+UP
				// there gives atan2(0.51, 1) of about 27 degrees instead of 45.
				if (convertedButtons.contains(Controller.Button.UP)    ) y += nearBorder ? 0.51 : 1.0;
				if (convertedButtons.contains(Controller.Button.DOWN)  ) y -= nearBorder ? 0.51 : 1.0;
			}
			if (x != 0.0 || y != 0.0) {
				// Adds the matrix angle and shifts by 90. With a matrix angle of 0 and only RIGHT
				// held, atan2 gives 0, so the controller direction becomes 90 plus the normalized
				// 0, and the element direction is its negation.
				float angle = (float) (Math.atan2(y, x) * 180.0 / Math.PI) + matrixDirection.getAngle();
				angle = 90f + Calculate.normalizeAngle(angle);
				setControllerDirection(angle);
				setDirection(-angle);
				setMoving(true);
			} else {
				setMoving(false);
			}
		}
	}

	/**
	 * Ignored when the player is dead or the state is unchanged, so gameStep can call it every
	 * step without re-triggering the superclass.
	 */
	@Override
	public void setMoving(boolean moving) {

		if (!playerAlive)
			return;
		if (isMoving() == moving)
			return;

		super.setMoving(moving);
	}

	public boolean getFire1() { return fire1; }
	/**
	 * On any change, the next deadline becomes the fast one. A press posts the delayed loop start
	 * unless a loop is already playing. A release pauses both laser loop variants, whichever one
	 * is playing.
	 */
	private void setFire1(boolean value) {
		if (fire1 == value)
			return;
		fire1 = value;
		shootingTime1 = shootingTime1Fast;
		MediaManager.Media burstMedia = (bonusLaserDouble == 0f) ? MediaManager.Media.FX_LASER_BURST1 : MediaManager.Media.FX_LASER_BURST2;
		if (value) {
			if (!soundBank.isPlaying(burstMedia)) {
				fire1SoundTime = System.currentTimeMillis();
				fireSoundHandler.postDelayed(fire1SoundRunnable, fire1BurstDelay);
			}
		} else {
				soundBank.pause(MediaManager.Media.FX_LASER_BURST1);
				soundBank.pause(MediaManager.Media.FX_LASER_BURST2);
		}
	}


	public boolean getFire2() { return fire2; }
	/**
	 * Plasma counterpart of setFire1, with level-based sound choice.
	 */
	private void setFire2(boolean value) {
		if (fire2 == value)
			return;
		fire2 = value;
		shootingTime2 = shootingTime2Fast;
		MediaManager.Media burstMedia = (bonusPlasmaLevel <= 2) ? MediaManager.Media.FX_PLASMA_BURST1 : MediaManager.Media.FX_PLASMA_BURST2;
		if (value) {

			if (!soundBank.isPlaying(burstMedia)) {
				fire2SoundTime = System.currentTimeMillis();
				fireSoundHandler.postDelayed(fire2SoundRunnable, fire2BurstDelay);
			}
		} else {
			soundBank.pause(MediaManager.Media.FX_PLASMA_BURST1);
			soundBank.pause(MediaManager.Media.FX_PLASMA_BURST2);
		}
	}

	/**
	 * Builds a shot of the given type. It spawns 1/30 of the player size ahead along the angle, so
	 * angle 0 with width 90 starts 3 units right of centre. Speed comes from the type.
	 */
	@Override
	public Shot fire(float angle, Shot.Type type) {
		Shot shot = SeattleSpriteFactory.createShot(type);
		shot.setParent(this);
		shot.setDirection(angle);

		PointF pos = new PointF();
		double rad = (angle *Math.PI)/180.0D;
		pos.x = getPosition().x + (float) Math.cos(rad) * getSize().x / 30;
		pos.y = getPosition().y + (float) Math.sin(rad) * getSize().y / 30;
		shot.getPosition().set(pos);
		switch (type) {
			case LASER_1: { shot.setSpeed(287);	break; }
			case LASER_2: { shot.setSpeed(377);	break; }
			case LASER_3: { shot.setSpeed(388);	break; }
			case LASER_4: { shot.setSpeed(411);	break; }
			case PLASMA_1: { shot.setSpeed(177);break; }
			case PLASMA_2: { shot.setSpeed(201);break; }
			case PLASMA_3: { shot.setSpeed(277);break; }
			default: break;
		}
		// damage is scaled by the number of players and the game level
		float damageFactor = 2.7f;
		int playNumber = BaseGame.state().getPlayerList().size();
		switch (playNumber) {
			case 1: damageFactor = 1.0f; break;
			case 2: damageFactor = 1.7f; break;
			case 3: damageFactor = 2.1f; break;
			case 4: damageFactor = 2.5f; break;
		}
		// Damage scales with player count and level. Two players on level 1 give 1.7 / 2 * 0.77 =
		// 0.6545. Five or more players keep 2.7, so five gives 0.54. Levels other than 1 and 2
		// leave the factor unchanged.
		damageFactor /= playNumber;
		switch (BaseGame.GAME_LEVEL) {
			case 1 : { damageFactor *= 0.77f; break; }
			case 2 : { damageFactor *= 0.50f; break; }
		}
		shot.setDamage(shot.getDamage() * damageFactor);

		creature.updateFirePos(shot.getPosition(), type);
		shot.setMoving(true);
		shot.initRendering();
		return shot;
	}

	/**
	 * Shots go at 180 minus the matrix angle, so a matrix angle of 90 fires at 90. Without a
	 * matrix the angle is 0.
	 */
	private float getFireAngle() {
		float angle = 0f;
		CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
		if (creatureMatrix == null) {
			return angle;
		}
		Controller.Button matrixDirection = creatureMatrix.getMatrixDirection();
		angle = 180 - matrixDirection.getAngle();
		return angle;
	}

	/**
	 * Before firing, turns the creature to face the firing side. A U_BOAT flips when its flip
	 * state points toward the side opposite the LEFT or RIGHT matrix direction. A stationary
	 * hexapod is rotated if its last direction is more than 30 degrees off; a last direction of 0
	 * with matrix 90 gives |0 + 180 - 90| = 90.
	 */
	private void addShot(Shot.Type type) {

		if (creature != null) {
			CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
			Controller.Button matrixDirection = null;
			if (creatureMatrix != null)
				matrixDirection = creatureMatrix.getMatrixDirection();
			Controller.Button opposite = null;
			if (matrixDirection == Controller.Button.LEFT)
				opposite = Controller.Button.RIGHT;
			else if (matrixDirection == Controller.Button.RIGHT)
				opposite = Controller.Button.LEFT;
			if (creature.getType() == Creature.Type.U_BOAT)
				if ((creature.getFlipX() && opposite == Controller.Button.RIGHT) || (!creature.getFlipX() && opposite == Controller.Button.LEFT)) {
					CoreApplication.logMsg(String.format("SeattlePlayer.addShot(): need flip on fire; creature=%s", creature.getName()));
					creature.setFlipX(!creature.getFlipX());
				}
			if (creature instanceof HexapodCreature) {
				if (!creature.getTargetMover().isPositionMoving(1.0f)) {
					if (matrixDirection != null) {
						float da = Math.abs(Calculate.normalizeAngle(creature.getTargetMover().getLastDirection() + 180 - matrixDirection.getAngle()));
						if (da > 30) {
							HexapodCreature hexapodCreature = (HexapodCreature) creature;
							float newObjectDirection = -Calculate.normalizeAngle(matrixDirection.getAngle() + 180);
							hexapodCreature.getHexapodMover().updateManipulatedPosition(null, newObjectDirection);
							CoreApplication.logMsg(String.format("SeattlePlayer.addShot(): need rotate Hexapod on fire when not moving; creature=%s",
									creature.getName()));
						}
					}
				}
			}
		}
		Shot shot = fire(getFireAngle(), type);
		SeattleGame.game().addShot(shot);
	}

	@SuppressWarnings("ConstantConditions")
	private void shootingLogic(double gameStep) {
		if (fire1) {
			if (System.currentTimeMillis() > shootingTime1) {
				shootingTime1 = 0;
				MediaManager.Media burstStartSound = (bonusLaserDouble == 0f) ? MediaManager.Media.FX_LASER_BURST1S : MediaManager.Media.FX_LASER_BURST2S;
				MediaManager.Media burstLoopSound = (bonusLaserDouble == 0f) ? MediaManager.Media.FX_LASER_BURST1 : MediaManager.Media.FX_LASER_BURST2;
				if (!soundBank.isPlaying(burstStartSound) && !soundBank.isPlaying(burstLoopSound)) {
					soundBank.play(burstStartSound);
				}
				Shot.Type shotType = Shot.Type.LASER_1;
				switch (bonusLaserLevel) {
					case 2: shotType = Shot.Type.LASER_2;break;
					case 3: shotType = Shot.Type.LASER_3;break;
					case 4: shotType = Shot.Type.LASER_4;break;
				}
				addShot(shotType);
			}

			if (shootingTime1 == 0) {
				float fireIncrementFactor = 1f;
				if (bonusLaserFast > 0f)
					fireIncrementFactor = 0.666f;

				// The (int) cast truncates: 0.327 * 666 = 217.78 becomes 217 ms.
				shootingTime1 = System.currentTimeMillis() + (int) (FIRE1_INTERVAL * (fireIncrementFactor * 1000f)); // Miliseconds
				shootingTime1Fast = System.currentTimeMillis() + (int) (FIRE1_INTERVAL_FAST * (fireIncrementFactor * 1000f)); // Miliseconds
			}
		}

		if (fire2) {
			if (System.currentTimeMillis() > shootingTime2) {
				shootingTime2 = 0;
				Shot.Type shotType = Shot.Type.PLASMA_1;
				switch (bonusPlasmaLevel) {
					case 2: shotType = Shot.Type.PLASMA_2;break;
					case 3: shotType = Shot.Type.PLASMA_3;break;
				}
				addShot(shotType);
				MediaManager.Media burstStartSound = (bonusPlasmaLevel <= 2) ? MediaManager.Media.FX_PLASMA_BURST1S : MediaManager.Media.FX_PLASMA_BURST2S;
				MediaManager.Media burstLoopSound = (bonusPlasmaLevel <= 2) ? MediaManager.Media.FX_PLASMA_BURST1 : MediaManager.Media.FX_PLASMA_BURST2;
				if (!soundBank.isPlaying(burstStartSound) && !soundBank.isPlaying(burstLoopSound)) {
					soundBank.play(burstStartSound);
				}
			}

			if (shootingTime2 == 0) {
				float fireIncrementFactor = 1f;
				if (bonusPlasmaFast > 0f)
					fireIncrementFactor = 0.333f;
				shootingTime2 = System.currentTimeMillis() + (int) (FIRE2_INTERVAL * (fireIncrementFactor * 1000f)); //Miliseconds
				shootingTime2Fast = System.currentTimeMillis() + (int) (FIRE2_INTERVAL_FAST * (fireIncrementFactor * 1000f)); //Miliseconds
			}
		}
	}

	@Override
	public void setSize(PointF size) {
		super.setSize(size);
	}

	/**
	 * Keeps the creature moving at the player's speed.
	 */
	@Override
	public void setSpeed(float value) {
		super.setSpeed(value);
		if (creature != null)
			creature.setSpeed(value);

	}

	/**
	 * Releases both fire flags, which also pauses the burst loops.
	 */
	@Override
	public void stopActions() {
		setFire1(false);
		setFire2(false);
	}

	/**
	 * One of four random outcomes picks the sound; outcome 0 plays two sounds. The video plays at
	 * half scale and z-order 6 at the creature's position, clamped to the game area. It removes
	 * itself from the scene when it completes.
	 */
	private void explode(MediaManager.Media videoMedia) {
		switch (CoreApplication.rand.nextInt(4)) {
			case 0: soundBank.play(MediaManager.Media.FX_EXPLODE_1); soundBank.play(MediaManager.Media.FX_EXPLODE_2); break;
			case 1: soundBank.play(MediaManager.Media.FX_EXPLODE_3); break;
			case 2: soundBank.play(MediaManager.Media.FX_EXPLODE_4); break;
			case 3: soundBank.play(MediaManager.Media.FX_EXPLODE_5); break;
		}

		final VideoElement video = soundBank.videoPlay(videoMedia);
		if (video != null && creature != null) {
			video.setzOrder(6);
			video.getSize().set(video.getMediaPlayer().getVideoWidth(), video.getMediaPlayer().getVideoHeight());
			video.getGlElement().setScaleVector(0.5f, 0.5f);
			video.elementEnter(0.1);
			video.getPosition().set(creature.getPosition());
			adaptToArea(video.getPosition(), BaseGame.game().getGameArea());
			BaseGame.scene().backgroundElements.add(video);
			video.setOnCompletionListener(mp -> {
				BaseGame.scene().removeElement(video);
				BaseGame.scene().backgroundElements.remove(video);
			});
		}
	}

	/**
	 * Puts the arrow to the right of a player left of x=500 and to the left otherwise. A player at
	 * x=300 gets it on the right.
	 */
	public void installSipka(){
		// Стрелка для игроков
		sipkaLeftRight = false;
		if (this.getPosition().x < 500) { sipkaLeftRight = true; }
		_sipka = SeattleSpriteFactory.createPlayerArrow(sipkaLeftRight);
		_sipka.setColor(getPlayerInfo().getPlayerColorValue()); //todo replace color
		_sipka.elementLeave(5);
		BaseGame.scene().addElement(_sipka);
	}

	/**
	 * Keeps the arrow 0.7 of its width to the chosen side and half its height above the player. A
	 * 40-wide arrow sits 28 units off.
	 */
	private void updateSipka(){
		// Стрелка
		_sipka.getPosition().x = this.getPosition().x;

		if (sipkaLeftRight) {
			_sipka.getPosition().x += _sipka.getSize().x * 0.7;
		} else {
			_sipka.getPosition().x -= _sipka.getSize().x * 0.7;
		}
		_sipka.getPosition().y = this.getPosition().y - _sipka.getSize().y * 0.5f;
		// END-Стрелка
	}

	/**
	 * Order matters here. Firing stops, the player sinks and stops playing, afterReincarnate is
	 * set so the next onRemove respawns, and both player and creature leave over 3.0.
	 */
	@Override
	public void reincarnate() {

		CoreApplication.logMsg(String.format(Locale.ENGLISH,"Player[%s].reincarnate() score=%d, lives=%d",
				getName(), getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);
		soundBank.play(MediaManager.Media.FX_DEATH);
		explode(MediaManager.Media.VID_EXPLODE1);
		stopActions();
		drown();
		getPlayerInfo().setPlaying(false);
		afterReincarnate = true;
		elementLeave(3.0);
		creature.elementLeave(3.0);
	}

	/**
	 * Sinks the player slowly, at speed 51 in direction 90, with no bounding or gravity area
	 * limiting it. collideWall ends the sinking.
	 */
	private void drown() {
		CoreApplication.logMsg(String.format(Locale.ENGLISH,"Player[%s].drown() score=%d, lives=%d",
				getName(), getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);
		sinking = true;
		setSpeed(51f);
		setDirection(90);
		setMoving(true);
		setBoundingArea(null);
		targetGravityMover.setGravityArea(null);
	}

	/**
	 * Hits are ignored while the player is not playing, for example while sinking.
	 */
	@Override
	public void damage(DamageElement damageElement) {
		if (getPlayerInfo().isPlaying())
			healthInfo.damage(damageElement);
	}

	@Override
	public void healthDamaged(DamageElement damageElement) {
		Shot shot = null;
		if (damageElement instanceof Shot)
			shot = (Shot) damageElement;
		if (shot == null) {
			CoreApplication.logMsg(String.format("SeattlePlayer.healthDamaged() by %s",
					(damageElement instanceof Element) ? ((Element)damageElement).getName() : "nonElement"));
			return;
		}
		creature.setDamageVisualizationValue(creature.getDamageVisualizationValue() + shot.getDamage());
		MediaManager.Media media;
		switch (CoreApplication.rand.nextInt(5)) {
			case 0: case 1: media = MediaManager.Media.FX_SEATTLE_HIT3; break;
			case 2: media = MediaManager.Media.FX_SEATTLE_HIT5; break;
			default: media = MediaManager.Media.FX_SEATTLE_HIT2; break;
		}
		if (!SeattleGame.mediaManager().isPlaying(media)) {
			SeattleGame.mediaManager().play(media);
		}
		if (healthInfo.isDead())
			lostLife();
	}

	@Override
	public void collideWall() {
		if (sinking) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"SeattlePlayer[%s].collideWall() _sinking_ score=%d, lives=%d",
					getName(), getPlayerInfo().getScore(), getPlayerInfo().getLives()), true);
			sinking = false;
		}
		super.collideWall();
	}

	/**
	 * Maps health 100 → 0, 50 → 4, 0 → 8. updateColor uses this as the degree.
	 */
	public float getHealthCoefficient() {
		return (1f - healthInfo.getHealth() / 100f) * 8f;
	}

	/**
	 * Awards the creature's score truncated to int, so 12.9 gives 12, and shows it in a bubble.
	 * sendScore runs even when nothing was added.
	 */
	public void kill(Shot shot, Creature creature) {
		float score = creature.getScore();
		if (score > 0) {
			int s = (int) score;
			String text = String.format(Locale.ENGLISH, "%d", (int) score);
			EffectBubble scoreBubble = new EffectBubble(creature.getPosition(), -1);
			scoreBubble.setText(text);
			scoreBubble.setColor(getPlayerInfo().getBubbleColor());
			BaseGame.scene().addElement(scoreBubble);
			getPlayerInfo().addScore(s);
		}
		sendScore();
	}

	@Override
	public void die() {
		CoreApplication.logMsg(String.format(Locale.ENGLISH,"SeattlePlayer[%s].die() lives=%d",
				getName(), getPlayerInfo().getLives()), true);
		getPlayerInfo().setPlaying(false);
		drown();
		super.die();
		soundBank.play(MediaManager.Media.FX_EXPLODE_1);
		explode(MediaManager.Media.VID_EXPLODE1);
		elementLeave(5.0);
		creature.elementLeave(5.0);
	}

	private void updateColor() {
		// todo couldn't do this every game_step!!! do only after damage/heal

		int color = getPlayerInfo().getPlayerColor();
		float degree = getHealthCoefficient();
		// Both creature colors come from the player color, shifted by damage.
		int c1 = SeattleGame.helper().getPacmanColor(color,  1, degree);
		int c2 = SeattleGame.helper().getPacmanColor(color,  2, degree);
		int c3 = 0;
		if (creature.getType() == Creature.Type.MOUCHA) {
			int alpha = Color.alpha(c2);
			// The third color mixes the first two. With c1 red 200 and c2 blue 100, green 50, the
			// result is red 150, green 50, blue 50, with c2's alpha. KOMAR uses a fixed ARGB
			// constant, and other types get 0.
			c3 = Color.argb(alpha, (Color.red(c1) + Color.blue(c2)) / 2, Color.green(c2), Color.blue(c2) / 2);
		} else if (creature.getType() == Creature.Type.KOMAR)
			c3 = 0x70c08000;
		creature.setColorTriple(c1, c2, c3);
	}

	@Override
	public void deinitRendering() {
		super.deinitRendering();
		if (creature != null)
			creature.deinitRendering();
		stopActions();
	}

	@Override
	public void initRendering() {
		super.initRendering();
		if (creature != null)
			creature.initRendering();
	}

	@Override
	public void render() {
		try {
			if (!visible)
				return;
			if (creature != null) {
				updateColor();
				creature.render();
				if (_sipka != null)
					updateSipka();
			}
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"SeattlePlayer.render() %s gl.name=%s err=%s",
					getName(), creature.getGlName(),  e.getMessage()));
		}
	}

	@Override
	public void gameStepFadeOut(double gameStep) {
		super.gameStepFadeOut(gameStep);
		if (isMoving())
			move(gameStep);
	}

	@Override
	public void move(double gameStep) {
		super.move(gameStep);
	}

	@Override
	public void setPosition(PointF position) {
		super.setPosition(position);
		if (creature != null) {
			creature.setTargetPosition(this.getPosition());
			if (creature.getTargetMover() != null)
				creature.getTargetMover().setTarget(this.getPosition());
		}
	}

	/**
	 * Falls back to the player's own size when no creature is attached.
	 */
	public PointF getMarginSize() {
		if (creature != null) { return creature.getMarginSize(); }
		return getSize();
	}

	/**
	 * Removes the food from the game and scene lists if it is still there, plays the sound for its
	 * type, and applies the bonus. A medikit adds 20 health capped at 100, so 90 becomes 100.
	 * Score is shown here but added by CheckForFood.
	 */
	public void eat(BonusFood bonusFood) {
		if (SeattleGame.game().foodElements.contains(bonusFood)) {
			SeattleGame.game().foodElements.remove(bonusFood);
			BaseGame.scene().backgroundElements.remove(bonusFood);
			BaseGame.scene().removeElement(bonusFood);
		}
		MediaManager.Media sound = null;
		switch (bonusFood.getType()) {
			case BONUS1: 			sound = MediaManager.Media.FX_BONUS1; 			break;
			case BONUS2: 			sound = MediaManager.Media.FX_BONUS2; 			break;
			case BONUS3: 			sound = MediaManager.Media.FX_BONUS3; 			break;
			case BONUS4: 			sound = MediaManager.Media.FX_BONUS4; 			break;
			case BONUS5: 			sound = MediaManager.Media.FX_BONUS5; 			break;
			case BONUS_MEDIKIT: 	sound = MediaManager.Media.FX_MEDIKIT; 			break;
		}
		if (sound != null)
			BaseGame.mediaManager().play(sound);

		switch (bonusFood.getType()) {
			case BONUS_MEDIKIT: healthInfo.setHealth(Math.min(100, healthInfo.getHealth() + 20f)); break;
			case BONUS1: bonusLaserFast       = Math.min(bonusLaserFast      + bonusLaserFast_value,      bonusLaserFast_maxlimit);      addBonusBubble("LsrFst"); break;
			case BONUS2: bonusPlasmaFast      = Math.min(bonusPlasmaFast     + bonusPlasmaFast_value,     bonusPlasmaFast_maxlimit);     addBonusBubble("PlsmFst"); break;
			case BONUS3: bonusLaserDouble     = Math.min(bonusLaserDouble    + bonusLaserDouble_value,    bonusLaserDouble_maxlimit);    break;
			case BONUS4: upgradeLaser(); break;
			case BONUS5: upgradePlasma(); break;
		}
		int bonusFoodScore = bonusFood.getFoodScore(1f);
		if (bonusFoodScore > 0) {
			String text = String.format("%d", bonusFoodScore);
			EffectBubble scoreBubble = new EffectBubble(bonusFood.getPosition(), -1);
			scoreBubble.setText(text);
			scoreBubble.setColor(getPlayerInfo().getBubbleColor());
			BaseGame.scene().addElement(scoreBubble);
		}
		bonusFood.eaten(this);
	}

	/**
	 * Bubble with text size 28, placed 28 units above the creature.
	 */
	private void addBonusBubble(String text) {
		EffectBubble naWirdBubble = new EffectBubble(creature.getPosition(), -1);
		naWirdBubble.setDrawTextSize(28);
		naWirdBubble.setText(text);
		naWirdBubble.setColor(getPlayerInfo().getBubbleColor());
		naWirdBubble.getPosition().set(naWirdBubble.getPosition().x, naWirdBubble.getPosition().y - 28);
		BaseGame.scene().addElement(naWirdBubble);
	}

	//Laser upgrade
	private void upgradeLaser() {
		// Stops at level 4. The bubble shows only when the level actually rises.
		int upgradeVal = Math.min(bonusLaserLevel + 1, bonusLaserLevel_max); //up to 4 levels
		if (bonusLaserLevel != upgradeVal){
			bonusLaserLevel = upgradeVal;
			addBonusBubble(String.format(Locale.ENGLISH, "!Laser%d!", upgradeVal));
		}
	}

	//Plasma upgrade
	private void upgradePlasma() {
		// Stops at level 3, with the same bubble rule.
		int upgradeVal = Math.min(bonusPlasmaLevel + 1, bonusPlasmaLevel_max); //up to 3 levels
		if (bonusPlasmaLevel != upgradeVal){
			bonusPlasmaLevel = upgradeVal;
			addBonusBubble(String.format(Locale.ENGLISH, "!Plasma%d!", upgradeVal));
		}
	}

	//Laser downgrade
	private void downgradeLaser() {
		// Laser levels above 2 fall to 2 and levels 1 and 2 stay: 4 → 2, 3 → 2, 2 → 2, 1 → 1.
		int downgradeVal = Math.max(bonusLaserLevel - 2, Math.min(bonusLaserLevel, 2));
		if (bonusLaserLevel != downgradeVal){
			bonusLaserLevel = downgradeVal;
			addBonusBubble(String.format(Locale.ENGLISH, "!Laser%d!", downgradeVal));
		}
	}

	//Plasma downgrade
	private void downgradePlasma() {
		// Plasma drops one level with a floor of 1: 3 → 2, 2 → 1, 1 → 1.
		int downgradeVal = Math.max(bonusPlasmaLevel - 1, 1);
		if (bonusPlasmaLevel != downgradeVal) {
			bonusPlasmaLevel = downgradeVal;
			addBonusBubble(String.format(Locale.ENGLISH, "!Plasma%d!", downgradeVal));
		}
	}

	/**
	 * Measures from the mover's position, with offsets divided by the creature margin size. A
	 * margin 60 wide turns an 18-unit horizontal gap into 0.3, and anything within 0.5 is
	 * collected. Food is gathered into eatenFood first and eaten in a second loop, because eat
	 * removes items from foodElements, which the first loop is iterating.
	 */
	public void CheckForFood(){
		if (targetGravityMover == null)
			return;
		PointF creaturePosition = targetGravityMover.getPosition();
		for (BonusFood bonusFood : SeattleGame.game().foodElements) {
			double distance = Calculate.distance((creaturePosition.x - bonusFood.getPosition().x)/creature.getMarginSize().x,
					(creaturePosition.y - bonusFood.getPosition().y)/creature.getMarginSize().y);
			if (distance <= 0.5) {
				if (!SeattleGame.game().eatenFood.contains(bonusFood)) {
					SeattleGame.game().eatenFood.add(bonusFood);
				}
			}
		}
		int scoreDelta = 0;
		for (BonusFood bonusFood : SeattleGame.game().eatenFood) {
			eat(bonusFood);
			scoreDelta += bonusFood.getFoodScore(1);
			BaseActivity.updateScoreView();
		}
		// The shared list is cleared so the next step starts empty. The summed score is then added
		// once.
		SeattleGame.game().eatenFood.clear();
		if (scoreDelta > 0) {
			getPlayerInfo().addScore(scoreDelta);
		}
	}

	/**
	 * Counts each timed bonus down by gameStep, but only while the game is active. On expiry it
	 * clamps the value to 0 and plays a power-down. A value of 0.01 with a step of 0.016 ends that
	 * step.
	 */
	private void bonusLogic(double gameStep) {
		if (!SeattleGame.state().isGameActive())
			return;

		if (bonusLaserFast > 0) {
			bonusLaserFast -= gameStep;
			if (bonusLaserFast <= 0) {
				bonusLaserFast = 0;
				BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN); //Sound  off - bonus ended
			}
		}

		if (bonusPlasmaFast > 0) {
			bonusPlasmaFast -= gameStep;
			if (bonusPlasmaFast <= 0) {
				bonusPlasmaFast = 0;
				BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN); //Sound  off - bonus ended
			}
		}

		if (bonusLaserDouble > 0) {
			bonusLaserDouble -= gameStep;
			if (bonusLaserDouble <= 0) {
				bonusLaserDouble = 0;
				BaseGame.mediaManager().play(MediaManager.Media.FX_POWERDOWN); //Sound  off - bonus ended
			}
		}

	}

	@Override
	public void gameStep(double gameStep) {
		try {
			super.gameStep(gameStep);
			CheckForFood();
			bonusLogic(gameStep);
			if (creature != null) {
				if (!sinking)
					updateOnControllerChanged();
				if (creature.getType() == Creature.Type.U_BOAT) {
					// A U_BOAT rests at 0, or 180 when flipped. It follows its movement direction
					// while both player and mover are moving, or while sinking.
					float dir = creature.getFlipX() ? 180 : 0;
					boolean gurlenie = isMoving() && creature.getTargetMover().isMoving();
					gurlenie |= sinking;
					if (gurlenie)
						dir = creature.getMovementDirection();
					creature.setCreatureRotation(dir, SeattleGame.game().getSpeedZoom(), gameStep);
				}
				creature.gameStep(gameStep);
			}
			shootingLogic(gameStep);
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH,"SeattlePlayer.gameStep() err=%s", e.getMessage()), true);
		}
	}

	/**
	 * ManipulatedObject view of a creature. It reports the creature's rotation as its direction,
	 * uses a slow factor of 1, and ignores position updates.
	 */
	private static class CreatureRotator implements ManipulatedObject {
		private final Creature creature;
		CreatureRotator(Creature _creature) { creature = _creature; }
		@Override
		public float getDirection() { return creature.getRotation(); }
		@Override
		public float getSlowFactor() { return 1.0f; }
		@Override
		public void updateManipulatedPosition(PointF delta, float directionDelta) { }
	}

}
