/*
 * Drives a Creature sprite as a player's body, together with the player's health, sounds and
 * direction arrow. Position and speed set on the player are passed to the creature's TargetMover.
 * Controller buttons are summed into one heading, and each game step tilts and turns the creature
 * toward the stored inverse direction. Health starts at 100 and tints the creature as it drops.
 * Death or reincarnation plays an explosion, sinks the player downward and marks it not playing.
 * onRemove then either puts the player back into the scene or releases its resources. Most death
 * and rendering paths expect setCreature to have been called first.
 */
package game.elements.player;

import android.graphics.Color;
import android.graphics.PointF;
import android.media.MediaPlayer;

import app.CoreApplication;

import game.BaseGame;
import game.BerlinGame;
import game.BerlinPlayerInfo;
import game.BerlinSpriteFactory;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.elements.Creature;
import game.elements.DamageElement;
import game.elements.EffectBubble;
import game.elements.Element;
import game.elements.HealthInfo;
import game.elements.HealthOwner;
import game.elements.SceneElement;
import game.elements.Shot;
import game.elements.VideoElement;
import game.geometry.Calculate;
import game.movement.TargetMover;

import java.util.Locale;

import media.MediaManager;
import media.MediaManagerSoundBank;

public class BerlinPlayer extends Player implements HealthOwner {
    /**
     * Taken from the media manager in the constructor and handed back only in the plain removal
     * branch of onRemove.
     */
    private final MediaManagerSoundBank soundBank;
	/**
	 * Multiplies standardSize into the element size, e.g. a standard size of 40x30 at zoom 1.5
	 * gives 60x45.
	 */
	private float zoom = 1.0f;
	private PointF standardSize = new PointF();
	private Creature creature = null;
	private SceneElement sipka = null;
	boolean sipkaLeftRight = false;
	/**
	 * Set by reincarnate so that the next onRemove restores the player instead of tearing it down.
	 */
	private boolean afterReincarnate = false;
	private final HealthInfo healthInfo;
	/**
	 * Heading in degrees that gameStep passes to setCreatureRotation.
	 */
	private float inverseDirection = 0;
	/**
	 * While idle the tilt factor drops by step / 7 on each game step.
	 */
	float tiltFactorTime = 7;

	public BerlinPlayer(PlayerInfo playerInfo, RemoteDevice remoteDevice) {
		super(playerInfo, remoteDevice);

		if(remoteDevice == null)
			setName("berlin-player");
		else
			setName("remote-player");

        soundBank = BaseGame.mediaManager().getSoundBank();
		healthInfo = new HealthInfo(this, playerInfo);

		// start with full health
		healthInfo.setHealth(100.0f);
	}

	@Override
	public void onRemove() {
		super.onRemove();

		// After reincarnate the player is reset to full health, movement and bounds, then added to
		// the scene again.
		if(afterReincarnate) {
			afterReincarnate = false;
            healthInfo.setHealth(100.0f);

            // restore to begin props
			setBoundingArea(BaseGame.game().getGameArea());
			adaptToArea(getPosition(), BaseGame.game().getGameArea(), getMarginSize());
			// Undoes the speed of 51 that drown set.
			setSpeed(233); // initial value
			setMoving(false);
			getPlayerInfo()
					.setPlaying(true);
			elementEnter(1.0);
			creature.elementEnter(1.0);

			// readd to scene after inits
			BaseGame.scene().addElement(this);

			// install sipka again
			installSipka();
		} else {
			// A removal without reincarnation is final, so the sound bank and the rendering entry
			// are given up.
			stopActions();
			BaseGame.mediaManager().returnSoundBank(soundBank);
			BaseGame.game().removeRenderingElement(this);
		}
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
        // Recomputed here so that a new zoom takes effect at once, not only at the next
        // setStandardSize.
        getSize().set(standardSize.x * zoom, standardSize.y * zoom);
	} // setZoom

	public void setStandardSize(float x, float y) {
		standardSize.x = x;
		standardSize.y = y;
        getSize().set(standardSize.x * zoom, standardSize.y * zoom);
	}

	/**
	 * Falls back to the player's own size until a creature is attached.
	 */
	public PointF getMarginSize() {
		if (creature != null)
			return creature.getMarginSize();
		return getSize();
	}
	
	@Override
	public BerlinPlayerInfo getPlayerInfo() {
		return (BerlinPlayerInfo) super.getPlayerInfo();
	}

	public void setCreature(Creature creature) {
		this.creature = creature;
        // The creature follows the player's position through its own mover, which setSpeed needs.
        creature.setTargetMover(new TargetMover(creature.getPosition()));
        creature.setSpeed(getSpeed());
        creature.initRendering();
        creature.updateMargin();
        // The size is set to the margin first, but setStandardSize below overwrites it with the
        // creature size times zoom; only the adapt size keeps the margin.
        setSize(creature.getMarginSize());
        setAdaptSize(creature.getMarginSize());

        setStandardSize(creature.getSize().x, creature.getSize().y);
	}

	public Creature getCreature() {
		return creature;
	}

	@Override
	public void setMoving(boolean value) {
		// A dead player ignores movement requests, and a repeated value is dropped before it
		// reaches the superclass.
		if (!playerAlive) {
			return;
		}

		if (isMoving() == value) {
			return;
		}
		super.setMoving(value);
	}

	@Override
	public void gameStepFadeOut(double step) {
		super.gameStepFadeOut(step);

		// Keeps moving while fading out, so a drowning player goes on sinking during its fade.
		if(isMoving())
			move(step);
	}

	@Override
	public void setPosition(PointF v) {
		super.setPosition(v);

		// The creature only gets a target, and its own mover catches up at the same speed.
		if (creature != null)
			creature.setTargetPosition(getPosition());
    }

	@Override
	public void setSpeed(float value) {
		super.setSpeed(value);
		if (creature != null) {
			creature.setSpeed(value);
		}
	}

	private void explode(MediaManager.Media id) {
        // The sound is chosen at random from four cases, and case 0 plays two sounds together; the
        // id parameter picks only the video.
        switch (CoreApplication.rand.nextInt(4)) {
            case 0:
                soundBank.play(MediaManager.Media.FX_EXPLODE_1);
                soundBank.play(MediaManager.Media.FX_EXPLODE_2);
                break;
            case 1:
                soundBank.play(MediaManager.Media.FX_EXPLODE_3);
                break;
            case 2:
                soundBank.play(MediaManager.Media.FX_EXPLODE_4);
                break;
            case 3:
                soundBank.play(MediaManager.Media.FX_EXPLODE_5);
                break;
		}

		// start explosion
		final VideoElement explodeVideo = soundBank.videoPlay(id);
		if (explodeVideo != null) {
			// The video is drawn at half scale, centred on the creature, kept inside the game area
			// and removed from the background list when playback completes.
			explodeVideo.setzOrder(89);
			explodeVideo.getSize().set(explodeVideo.getMediaPlayer().getVideoWidth(), explodeVideo.getMediaPlayer().getVideoHeight());
            explodeVideo.getGlElement().setScaleVector(0.5f, 0.5f);
			explodeVideo.elementEnter(0.1);
			explodeVideo.getPosition().set(creature.getPosition());
			adaptToArea(explodeVideo.getPosition(), BaseGame.game().getGameArea());
			BaseGame.scene().backgroundElements.add(explodeVideo);
			explodeVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					BaseGame.scene().backgroundElements.remove(explodeVideo);
				}
			});
		}
	}

	public void installSipka() {
		// Players left of x = 500 get the arrow variant placed to their right, and the others get
		// it to their left.
		sipkaLeftRight = getPosition().x < 500;
		// urci strkanou sipku z Resources
		sipka = BerlinSpriteFactory.createPlayerArrow(sipkaLeftRight);
		sipka.setColor(getPlayerInfo().getPlayerColorValue());
		sipka.elementLeave(5);
		BaseGame.scene().addElement(sipka);
	}
	private void updateSipka() {
		// With an arrow 40 wide and the player at x = 300 on the left side, the arrow sits at 328,
		// raised by half its height.
		sipka.getPosition().x = getPosition().x;
		if (sipkaLeftRight)
			sipka.getPosition().x += sipka.getSize().x * 0.7;
		else
			sipka.getPosition().x -= sipka.getSize().x * 0.7;
		sipka.getPosition().y = getPosition().y - sipka.getSize().y * 0.5f;
	}

	@Override
	public void reincarnate() {
		// do a sound of death
        soundBank.play(MediaManager.Media.FX_DEATH);

		// explode body
        explode(MediaManager.Media.VID_EXPLODE1);

        // Both the player and its creature start leaving before drown sends the player downward.
        // afterReincarnate then makes onRemove restore it.
        elementLeave(3);
		creature.elementLeave(3);
        stopActions();

		// reset pacmanu
		drown();

		// deactivate player
		getPlayerInfo()
				.setPlaying(false);
		afterReincarnate = true;
	}

	private void drown() { // start again bellow
		// Removing the bounding area lets the player sink out of the game area at the slow speed
		// of 51.
		setSpeed(51);
		setDirection(90);
		setMoving(true);
		setBoundingArea(null);
	}

	@Override
	public void damage(DamageElement element) {
		// Players that are not playing, such as after death or reincarnation, take no damage.
		if (getPlayerInfo().isPlaying())
			healthInfo.damage(element);
	}

	@Override
	public void die() {
		super.die();

		// do a sound of death
        soundBank.play(MediaManager.Media.FX_EXPLODE_1);

		// explode body
        explode(MediaManager.Media.VID_EXPLODE1);

		// Unlike reincarnate, afterReincarnate is not set here, so the later onRemove removes the
		// player for good.
		drown();

		getPlayerInfo()
				.setPlaying(false);
		creature.elementLeave(5);
	}

	@Override
	public void initRendering() {
		super.initRendering();
		if (creature != null)
			creature.initRendering();
	}

	private void updateColor() {
		int color = getPlayerInfo().getPlayerColor();
		float health = getHealthCoefficient();
		// The shade depends on getHealthCoefficient, for example 2 at health 75. Flies get an
		// uplight mixed from both fills, KOMAR a fixed translucent colour and other types none.
		int fillLight = BerlinGame.helper().getPacmanColor(color, 1, health);
		int fill = BerlinGame.helper().getPacmanColor(color, 2, health);
		int muchaUplight = (creature.getType() == Creature.Type.MOUCHA) ?
				Color.argb(Color.alpha(fill), (Color.red(fillLight) + Color.blue(fill)) / 2, Color.green(fill), Color.blue(fill) / 2) :
				(creature.getType() == Creature.Type.KOMAR) ?
						0x70c08000 :
						0;

		creature.setColorTriple(fillLight, fill, muchaUplight);
	}

	@Override
	public void deinitRendering() {
		super.deinitRendering();
		if (creature != null)
			creature.deinitRendering();
		stopActions();
	}

	@Override
	public void render() {
		try {
			// Hidden or dead players draw nothing, not even the arrow.
			if (!visible) {
				return;
			}

			if (!playerAlive) {
				return;
			}

			if (creature != null) {
				// update colors by health
				updateColor();

				// render aminal
				creature.render();

				// position sipka
				if (sipka != null)
					updateSipka();
			}
		} catch(Exception e) {
			// Errors are logged and not rethrown, so one failing player does not stop the render
			// loop.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinPlayer.render() %s gl.name=%s err=%s", getName(), getGlName(), e.getMessage()));
		}
	}

	@Override
	public void stopActions() {
	}

	@Override
	public void controllerChanged() {
		// read controller and apply it to both sprites
		Controller controller = getPlayerInfo().getController();
		if(controller == null) {
			CoreApplication.logMsg(String.format("BerlinPlayer[%s].controllerChanged() controller == null", getName()));
			return;
		}
		// Cleared first, so the same controller state is not applied again.
		controller.setChanged(false);

		// Each button adds a unit vector. Buttons at 0 and 90 degrees sum to about (1, 1), which
		// gives a heading of 45. No buttons gives a zero sum, and the player stops.
		double sumY = 0;
		double sumX = 0;
		if(!controller.getButtons().isEmpty()) {
			for (Controller.Button button : controller.getButtons()) {
				double angle = button.getAngle();
				sumY += Math.sin(angle * Math.PI / 180);
				sumX += Math.cos(angle * Math.PI / 180);
			}
		}
		if (sumX == 0 && sumY == 0)
			setMoving(false);
		else {
			float angle = (float) (Math.atan2(sumY, sumX) * 180 / Math.PI);
			setControllerDirection(angle);
			// The movement direction is the controller angle negated, so 45 becomes -45, and the
			// creature's inverse heading is 180 - 45 = 135.
			setDirection(-angle);
			//	animal move direction heads to user without rotation
			float inverseDirection = Calculate.normalizeAngle(180 - angle);
			setInverseDirection(inverseDirection);
			setMoving(true);
		}
	}

	public void setInverseDirection(float inverseDirection) {
		this.inverseDirection = inverseDirection;
	}

	public float getInverseDirection() {
		return inverseDirection;
	}

	@Override
	public void gameStep(double step) {
		try {
			super.gameStep(step);

			if (creature == null) {
				return;
			}

			// fade out tiltFactor to start from horizontal position
			if (isMoving()) {
				// Moving holds the tilt at full. When idle it fades, and the heading snaps to 0 or
				// 180 to match the creature's horizontal flip.
				creature.setTiltFactor(1);
			} else {
				creature.decTiltFactor(step / tiltFactorTime);
			}

			if(!isMoving()) {
				float inverseDirection = creature.getFlipX() ? 0 : 180;
				setDirection(inverseDirection);
				setInverseDirection(inverseDirection);
			}
			creature.setCreatureRotation(getInverseDirection(), 1.0f, step);

			creature.gameStep(step);
		} catch(Exception e) {
			// The extra true argument is passed with the log message, and the exception is
			// swallowed as in render.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinPlayer.gameStep() err=%s", e.getMessage()), true);
		}
	}

	public float getHealthCoefficient() {
		// Maps health 100..0 linearly onto 0..8, e.g. health 50 gives 4.
		return (1 - (healthInfo.getHealth() / 100.0f)) * 8.0f;
	}

	@Override
	public void healthDamaged(DamageElement damageSource) {
		// Damage from anything other than a Shot is only logged and returns before the death check
		// below.
		Shot shot = null;
		if(damageSource instanceof Shot)
			shot = (Shot)damageSource;
		if(shot == null) {
			CoreApplication.logMsg(String.format("BerlinPlayer.healthDamaged() by %s", damageSource instanceof Element ? ((Element)damageSource).getName() : "nonElement"));
			return;
		}

		// register "enormous damage"
		creature.setDamageVisualizationValue(creature.getDamageVisualizationValue() + shot.getDamage());

		MediaManager.Media id;
		// A heavy shot above 10 damage always plays HIT1. Otherwise the first roll picks HIT1 two
		// times in three, and a second roll splits the rest two to one between HIT2 and HIT3.
		if(CoreApplication.rand.nextInt(3) > 0 || shot.getDamage() > 10)
			id = MediaManager.Media.FX_SEATTLE_HIT1;
		else
			id = (CoreApplication.rand.nextInt(3) > 0) ? MediaManager.Media.FX_SEATTLE_HIT2 : MediaManager.Media.FX_SEATTLE_HIT3;
		// Skipped while the same sound is still playing, so rapid hits do not stack copies.
		if(!BerlinGame.mediaManager().isPlaying(id))
			BerlinGame.mediaManager().play(id);

		// finalize this player
		if(healthInfo.isDead())
			lostLife();
	}

    public void kill(Shot shot, Creature creature) {
        // animate effectBubble
        float score = creature.getScore();
        // The score is truncated before it is shown and added, e.g. 12.7 gives a bubble reading
        // 12. A score of zero or less adds nothing, but the score is still sent below.
        if (score > 0) {
            int score2 = (int) score;
            String strBubble = String.format(Locale.ENGLISH, "%d", score2);
            EffectBubble bubble = new EffectBubble(creature.getPosition(), -1);
            bubble.setText(strBubble);
            bubble.setColor(getPlayerInfo().getBubbleColor());
            BaseGame.scene().addElement(bubble);
            getPlayerInfo().addScore(score2);
        }

        // always send player score
        sendScore();
    }

}// class BerlinPlayer
