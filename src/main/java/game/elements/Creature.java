/*
 * Models an enemy or bonus sprite: it holds its type, life state, health and shot timers, and
 * turns hits into health loss, a hit sound, a kill report and a spinning exit. Each frame gameStep
 * advances the time since the last shot and decays the damage-visualisation value with a
 * half-life; for fish types it also rescales the sprite so it pulses. getRenderRotation adds a
 * wobble driven by that decaying value. Movement comes from a TargetMover attached with
 * setTargetMover, which must happen before setSpeed or getMovementDirection, since both
 * dereference it. fire builds a shot aimed at the nearest player, sometimes leading a moving
 * target, and places it at a type-specific muzzle point computed by updateFirePos.
 */
package game.elements;

import android.graphics.Color;
import android.graphics.PointF;

import app.CoreApplication;

import display.gl.GLTexture;

import game.BaseGame;
import game.Controller;
import game.GameState;
import game.SeattleGame;
import game.SeattleSpriteFactory;
import game.elements.player.Player;
import game.elements.player.SeattlePlayer;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;
import game.movement.CreatureVisualizer;
import game.movement.TargetMover;

import java.util.Locale;

import media.MediaManager;

public class Creature extends SceneElement implements HealthElement, ShootingElement {
  public static final boolean hexapodVisualisationEnabled = false;
  public static final boolean hexapodLegsVisualisationEnabled = false;

  /**
   * The constructor drops its int and name arguments and keeps only the graphic size and yFactor.
   * Size sets the margin width and the base sprite size used by fishMove; yFactor scales the
   * margin height.
   */
  public enum Type {
    NOTHING     ( 0, "NOTHING"    , 0, 1),
    FISH        ( 1, "RYBA_ŽLUTÁ" , 80, 1),
    FISH_BLUE_YELLOW ( 2, "RYBA_MODROŽLUTÁ" , 80, 1),
    SHARK_BLUE  ( 3, "ŽRALOK_MODRÝ", 140, 0.5f),
    SHARK_GRAY  ( 4, "ŽRALOK_ŠEDÝ", 140, 0.5f),
    MEDUZA      ( 5, "MEDŮZA"    , 80, 1),
    KOMAR       ( 6, "KOMÁR"     , 77, 1),
    MOUCHA      ( 7, "MOUCHA"    , 80, 1),
    HELICOPTER  ( 8, "VRTULNÍK"  , 80, 0.5f),
    SHIP        ( 9, "LOĎ"       , 200, 0.27f),
    CORONA      (10, "CORONA"    , 107, 1),
    ALIEN       (11, "ALIEN"     , 80, 0.77f),
    SUPERMUF    (13, "SUPERMUF"  , 100, 1),
    PANZER      (14, "PANZER"    , 120, 0.44f),
    U_BOAT      (15, "U-BOAT"    , 205, 0.27f),
    ZEPPELIN    (16, "ZEPPELIN"  , 205, 0.27f),
    ZEPPELIN_GROSS(17, "ZEPPELIN-GROSS", 333, 0.27f),
    BALLON0     (18, "BALLON0" ,120, 1),

    MEDUZA_OLD  (19, "MEDŮZA"  ,80,  1),

    BONUS_MEDIKIT (31, "BONUS MEDIKIT" , 60, 1),
    BONUS1        (28, "BONUS1 LASER FAST"    , 60, 1),
    BONUS2        (33, "BONUS2 PLASMA FAST"   , 60, 1),
    BONUS3        (37, "BONUS3 DOUBLE LASER" , 60, 1),
    BONUS4        (27, "BONUS4 LASER LEVEL" , 60, 1),
    BONUS5        (27, "BONUS5 PLASMA LEVEL" , 60, 1),
    ;

    private final float size;
    private final float yFactor;
    Type(int value, String name, float graphicSize, float yFactor) {
      this.size = graphicSize;
      this.yFactor = yFactor;
    }
    public float getSize() {
      return size;
    }
    public float getyFactor() {
      return yFactor;
    }
  }

  public enum State {
    NONE  (0, "NONE"),
    ALIVE (1, "ALIVE"),
    KILLED(2, "KILLED"),
    DEAD  (3, "DEAD"),
    ;

    private final int value;
    private final String name;
    State(int value, String name) {
      this.value = value;
      this.name = name;
    }
    public int getValue() {
      return value;
    }
    @Override
    public String toString() {
      return name;
    }
  }


  /**
   * Recomputed in place by updateMargin, so callers of getMarginSize hold the live object, not a
   * snapshot.
   */
  private final PointF marginSize;
  private GLTexture texture;

  private Type type;
  private State state;
  private Shot.Type shotType;
  /**
   * Zero means no recent shot. fire sets a tiny positive value so gameStep starts counting, and
   * gameStep resets it to 0 once it passes 5 seconds.
   */
  private double timeFromShooting;
  private static final boolean renderCreatureFireCross = false;
  private MovingCrossMark creatureFireCross;

  /**
   * Half-life in seconds for the exponential decay of damageVisualizationValue, which damage
   * raises by each amount of health actually removed.
   */
  private double damageHalflife;
  private double damageVisualizationValue;

  private float health;

  private PointF targetPosition;

  private TargetMover targetMover;

  // Creature visualizer
  private CreatureVisualizer creatureVisualizer;

  /**
   * The type field is assigned before init runs, so init's fish check sees the real type. At this
   * point getTargetMover() is still null, so a visualizer created in init only receives its mover
   * later, in setTargetMover.
   */
  public Creature(Type creatureType) {
    super();
    marginSize = new PointF();
    texture = null;
    type = Type.NOTHING;
    state = State.ALIVE;
    shotType = Shot.Type.NOTHING;
    timeFromShooting = 0;
    creatureFireCross = null;
    damageHalflife = 1.0;
    damageVisualizationValue = 0;
    health = 0;
    targetPosition = new PointF();
    targetMover = null;
    creatureVisualizer = null;


    this.type = creatureType;
    setName("creature");

    init();
  }

  public PointF getMarginSize() {
    return marginSize;
  }

  /**
   * Example: SHARK_BLUE has size 140 and yFactor 0.5, giving a 140 by 70 margin.
   */
  public void updateMargin() {
    marginSize.x = type.getSize();
    marginSize.y = type.getSize() * type.getyFactor();
  }


  /**
   * Scales the maximum tilt in setUboatRotation. decTiltFactor lowers it but never below 0, where
   * the sprite stays level.
   */
  float tiltFactor = 1.0f;

  public void initialUpdatePosition() {
  }

  public void setTexture(GLTexture texture) {
    this.texture = texture;
    setGlElement(texture);
    updateMargin();
  }

  public void setColorTriple(int color1, int color2, int color3) {
  }

  public Type getType() {
    return type;
  }

  /**
   * The margin keeps the previous type's values until updateMargin or setTexture runs again.
   */
  public void setType(Type type) {
    this.type = type;
  }

  public State getState() {
    return state;
  }

  public void setState(State state) {
    this.state = state;
  }

  public Shot.Type getShotType() {
    return shotType;
  }

  public void setShotType(Shot.Type shotType) {
    this.shotType = shotType;
  }

  public double getTimeFromShooting() {
    return timeFromShooting;
  }

  public void setDamageHalflife(double damageHalflife) {
    this.damageHalflife = damageHalflife;
  }

  public double getDamageVisualizationValue() {
    return damageVisualizationValue;
  }

  public void setDamageVisualizationValue(double damageVisualizationValue) {
    this.damageVisualizationValue = damageVisualizationValue;
  }

  /**
   * Returns a fresh random value in (-v, v] on each call, so the sprite jitters from frame to
   * frame. It is exactly 0 once gameStep has snapped the value to zero.
   */
  public double getDamageVisualizationRotation() {
    return damageVisualizationValue == 0 ? 0 : (1.0f - CoreApplication.rand.nextFloat() * 2.0f) * damageVisualizationValue;
  }

  public float getHealth() {
    return health;
  }

  @Override
  public void setHealth(float health) {
    this.health = health;
  }

  public PointF getTargetPosition() {
    return targetPosition;
  }

  /**
   * Stores the caller's PointF itself, so later changes to that object move the target. The same
   * object is forwarded to the mover and the visualizer when they exist.
   */
  public void setTargetPosition(PointF targetPosition) {
    this.targetPosition = targetPosition;
    if (targetMover != null) {
      targetMover.setTarget(targetPosition);
    }
    if (creatureVisualizer != null) {
      creatureVisualizer.updateTargetPosition(targetPosition);
    }
  }

  public TargetMover getTargetMover() {
    return targetMover;
  }

  /**
   * The mover must be non-null. It starts at the creature's position and current target. Its
   * speedup uses half the sprite width, and it is registered for game steps with order value -4,
   * unlike the visualizer's 1.
   */
  public void setTargetMover(TargetMover targetMover) {
    this.targetMover = targetMover;
    targetMover.setPosition(getPosition());
    targetMover.setTarget(targetPosition);
    targetMover.setSpeedup(0, 0.5d * getSize().x, 0.7d);
    addGameStepObject(targetMover, -4);

    if (creatureVisualizer != null) {
      creatureVisualizer.setTargetMover(targetMover);
    }
  }

  public void setGraphicSize(float size) {
    getSize().set(size, size);
  }

  public void setSpeed(float speed) {
    targetMover.setSpeed(speed);
  }

  public float getMovementDirection() {
    return targetMover.getLastDirection();
  }

  /**
   * resetHealth gives every new creature 100 health.
   */
  private void init() {
    resetHealth();

    if (BaseGame.SHOW_TARGET_VIS) {
      creatureVisualizer = new CreatureVisualizer(getTargetMover());
      addRenderableObject(creatureVisualizer, 1);
      addGameStepObject(creatureVisualizer, 1);
      if (type == Type.FISH || type == Type.FISH_BLUE_YELLOW) {
        creatureVisualizer.getRealPositionArrow().setColor(Color.MAGENTA);
      }
    }
  }

  public CreatureVisualizer getCreatureVisualizer() {
    return creatureVisualizer;
  }

  @Override
  public void resetHealth() {
    setHealth(100);
  }

  @Override
  public float removeHealth(float hp) {
    // Health never goes below zero. With health 80 and hp 50 it returns 50 and leaves 30; with
    // health 30 and hp 50 it returns 30 and leaves 0.
    if (health > hp) {
      health -= hp;
    } else {
      hp = health;
      health = 0;
    }
    return hp;
  }

  /**
   * Exact comparison works because removeHealth sets health to exactly 0 rather than letting it go
   * negative.
   */
  public boolean isDead() {
    return (health == 0);
  }

  /**
   * Fish replace the random damage wobble with fishPulsingRotation. ALIEN gets half the wobble,
   * and MEDUZA, MEDUZA_OLD, PANZER and U_BOAT get none. The result is added to the base rotation.
   */
  @Override
  public float getRenderRotation() {
    double rotation = getDamageVisualizationRotation();
    if (getType() == Type.FISH || getType() == Type.FISH_BLUE_YELLOW) {
      rotation = fishPulsingRotation;
    }

    if (getType() == Type.ALIEN) {
      rotation = rotation / 2;
    }
    if (getType() == Type.MEDUZA || getType() == Type.MEDUZA_OLD || getType() == Type.PANZER || getType() == Type.U_BOAT) {
      rotation = 0;
    }
    return getRotation() + (float) rotation;
  }

  /**
   * Only the health actually removed is reported back through useDamage and added to the damage
   * visualisation. A 50-damage shot hitting a creature with 30 health uses just 30.
   */
  @Override
  public void damage(DamageElement shotWithHitCreature) {
    float damage = removeHealth(shotWithHitCreature.getDamage());

    shotWithHitCreature.useDamage(damage);
    damageVisualizationValue += damage;

    // Two times in three, or whenever damage exceeds 10, HIT3 is chosen; otherwise HIT1. The sound
    // is skipped if that same sound is still playing, so rapid hits do not stack.
    MediaManager.Media soundId = (CoreApplication.rand.nextInt(3) > 0 || damage > 10) ? MediaManager.Media.FX_SEATTLE_HIT3 : MediaManager.Media.FX_SEATTLE_HIT1;

    if (!SeattleGame.mediaManager().isPlaying(soundId)) {
      SeattleGame.mediaManager().play(soundId);
    }

    if (isDead()) {
      // A kill is credited only when the shot's parent is a SeattlePlayer; any other source is
      // just logged. A damage source that is not a Shot must be an Element, or the cast in the log
      // line fails.
      if (shotWithHitCreature instanceof Shot) {
        Shot shot = (Shot)shotWithHitCreature;
        if (shot.getParent() instanceof SeattlePlayer) {
          ((SeattlePlayer)shot.getParent()).kill(shot, this);
        } else {
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.damage() %s by %s", shot.getParent().getName(), shot.getName()));
        }
      } else {
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.damage() by %s", ((Element)shotWithHitCreature).getName()));
      }

      leave();
    }
  }

  /**
   * Can be called without the creature dying; the leave sound is then suppressed by the isDead
   * check. The creature is marked KILLED and given 1.5 to leave.
   */
  public void leave() {
    setState(State.KILLED);

    elementLeave(1.5);

    if (SeattleGame.state().isGameRunning() && isDead()) {
      playLeaveSound();
    }

    if (getType() != Type.MEDUZA_OLD) {
      // Spin amount is random between 177 and 410 degrees with a random sign, and a fifth of it is
      // passed as the third argument. MEDUZA_OLD leaves without spinning.
      float driftRotation = 177.0f + 233.0f * CoreApplication.rand.nextFloat();
      setRotation(0, (CoreApplication.rand.nextInt(2) == 0 ? 1 : -1) * driftRotation, driftRotation/5);
    }
  }

  @Override
  public void onRemove() {
    super.onRemove();
    BaseGame.game().removeRenderingElement(this);
  }

  private void playLeaveSound() {

    // Cases fall through with no break. The first group plays both the dino and splt sounds, the
    // second group plays only splt, and all other types stay silent.
    switch (type) {
      case ALIEN:
      case SHIP:
      case HELICOPTER:
      case FISH_BLUE_YELLOW:
      case FISH:
      case SHARK_BLUE:
      case SHARK_GRAY:
      case SUPERMUF:
        SeattleGame.mediaManager().playDino();
      case MEDUZA:
      case MEDUZA_OLD:
      case CORONA:
      case MOUCHA:
      case KOMAR:
        SeattleGame.mediaManager().playSplt();
      default:
        break;
    }
  }

  /**
   * Depends on the shot type set with setShotType; with power 3 the score is 30.
   */
  public float getScore() {
    return shotType.getPower()*10;
  }

  /**
   * Writes the muzzle point into newPos: distance units from the centre along directionRelative
   * degrees. Example: a FISH with size 80 and rotation 0 fires from 32 units to the right. Types
   * not listed fire from the centre.
   */
  public void updateFirePos(PointF newPos, Shot.Type shotType) {
    float directionRelative, distance;
    switch (getType()) {
      case FISH_BLUE_YELLOW:
      case FISH:
        directionRelative = getRotation();
        distance = getSize().x * 0.4f;
        break;
      case MOUCHA:
      case KOMAR:
        directionRelative = getRotation() - 90.0f;
        distance = getSize().x * 0.4f;
        break;
      case U_BOAT:
        CreatureMatrix creatureMatrix = SeattleGame.game().getCreatureMatrix();
        // For U_BOAT, lasers leave at 20 degrees off the hull and other shots at 160. Non-laser
        // shots switch to 250 when the creature matrix is not moving DOWN. A flipped sprite
        // mirrors the offset around the rotation plus 180.
        boolean isLaser = (shotType == Shot.Type.LASER_1 ||shotType == Shot.Type.LASER_2 ||shotType == Shot.Type.LASER_3 ||shotType == Shot.Type.LASER_4);
        float angleOffset = isLaser ? 20f : 160f;
        if (creatureMatrix != null && creatureMatrix.getMatrixDirection() != Controller.Button.DOWN && !isLaser) {
          angleOffset = 250f;
        }
        distance = getSize().x * (isLaser ? 0.20f : 0.13f);
        directionRelative = getFlipX() ? angleOffset + (getRotation() + 180.0f) : -angleOffset + getRotation();
        break;
      case ALIEN:
        directionRelative = getRotation() + 90.0f;
        distance = getSize().x * 0.2f;
        break;
      default:
        directionRelative = getRotation();
        distance = 0.0f;
        break;
    }

    double direction = directionRelative * Math.PI / 180.0;

    newPos.x = (float)(distance * Math.cos(direction) + getPosition().x);
    newPos.y = (float)(distance * Math.sin(direction) + getPosition().y);
  }

  /**
   * The direction argument is a base angle in degrees. The shot's final direction is this base
   * plus the aim correction and random spread computed below.
   */
  @Override
  public Shot fire(float direction, Shot.Type type) {
    Shot shot = SeattleSpriteFactory.createShot(type);

    shot.setParent(this);

    // Any positive value starts the post-shot pulse timer in gameStep.
    timeFromShooting = 0.000001; // not zero

    float shootRandomAngle = 0;
    float speed = 0;

    // Calculate the random rotation angle
    shootRandomAngle = (CoreApplication.rand.nextFloat() * 2.0f - 1.0f) * (7.0f + 23.0f * CoreApplication.rand.nextFloat());

    switch (type) {
      case RADIOAKTIV_1:
        shootRandomAngle *= 0.3;
        speed = 273.0f;
        break;
      case KORONA_1:
        speed = 177.0f;
        break;
      case KORONA_2:
        speed = 223.0f;
        break;
      case KORONA_3:
        shootRandomAngle *= 0.666;
        speed = 297.0f;
        break;
      case LASER_ALIEN_1:
        speed = 100.0f;
        break;
      case LASER_ALIEN_2:
        shootRandomAngle += (shootRandomAngle > 0) ? 7.0f : -7.0f;
        speed = 166.0f;
        break;
      case LASER_ALIEN_3:
        speed = 278.0f;
        break;
      default:
        break;
    }


    float speedFactor = 1.0f;
    // Example: on level 0 a KORONA_3 shot keeps 0.666 of the random spread, then ×1.7, and its
    // speed becomes 297 / 1.8 = 165. Level 2 narrows the spread to 0.7 and keeps full speed.
    switch (BaseGame.GAME_LEVEL) {
      case 0:
        shootRandomAngle *= 1.7f;
        speedFactor = 1.8f;
        break;
      case 1:
        speedFactor = 1.3f;
        break;
      case 2:
        shootRandomAngle *= 0.7f;
        speedFactor = 1.0f;
        break;
      default:
        break;
    }

    // A larger shootingAccuracy shrinks the spread proportionally; at 2 it is halved.
    shootRandomAngle /= SeattleGame.game().shootingAccuracy;

    // Only these four types are slowed by the level's speedFactor. KORONA_1 and the first two
    // alien lasers keep their base speed on every level.
    switch (type) {
    case KORONA_2:
    case KORONA_3:
    case LASER_ALIEN_3:
    case RADIOAKTIV_1:
      speed /= speedFactor;
      break;
    default:
      break;
    }

    shot.setSpeed(speed);

    Player nearestPlayer = SeattleGame.state().getNearestPlayer(getPosition());

    if (nearestPlayer != null) {
      float playerXDistance = nearestPlayer.getPosition().x - getPosition().x;
      float playerYDistance = nearestPlayer.getPosition().y - getPosition().y;

      double distance = Calculate.distance(playerXDistance, playerYDistance);

      // Example: a player 300 units away and a shot speed of 200 give 1.5 s of flight.
      double shootDuration = distance / shot.getSpeed();

      // player is moving: aim at his expected position
      if (CoreApplication.rand.nextInt(2) == 0 && nearestPlayer.isMoving()) {
        double beta = nearestPlayer.getDirection() * Math.PI / 180; // precalc

        if (shootDuration > 1.5) {
            shootDuration = 1.5;
        }

        double hratosx = playerXDistance + shootDuration * nearestPlayer.getSpeed() * Math.cos(beta);
        double hratosy = playerYDistance + shootDuration * nearestPlayer.getSpeed() * Math.sin(beta);

        playerXDistance = (float) hratosx;
        playerYDistance = (float) hratosy;
      }

      // Calculate angle for shooting.
      if (playerXDistance != 0 || playerYDistance != 0) {
        double pointDirection = Math.atan2(playerYDistance, playerXDistance) * 180 / Math.PI;
        shootRandomAngle += pointDirection - direction;
      }

      // Flight time is recomputed from the unled distance. Beyond 1.5 s the shot speeds up by at
      // most 50%: 2.5 s gives boost 0.5 and speed ×1.25, while 3.5 s or more gives ×1.5.
      shootDuration = distance / shot.getSpeed();
      if (shootDuration > 1.5) {
        double boost = (shootDuration - 1.5)/2;
          if (boost > 1)
              boost = 1;

        shot.setSpeed(shot.getSpeed() * (1 + 0.5f*(float)boost));
      }
    } else {
      // With no player to aim at, during game over or selection one shot in three gets a random
      // angle in (-180, 180].
      if (SeattleGame.state().isGameOver() || SeattleGame.state().isGameSelection()) {
        if (CoreApplication.rand.nextInt(3) == 0)
          shootRandomAngle = (float) (360 * (0.5 - CoreApplication.rand.nextFloat()));
      }
    }

    direction = direction + shootRandomAngle;

    shot.setDirection(direction);

    // Only when shot.isRotating() is false is the shot's rotation set once to its flight
    // direction.
    if (!shot.isRotating()) {
      shot.setRotation(direction);
    }
    // The start point is written straight into the shot's own position object.
    updateFirePos(shot.getPosition(), type);

    shot.setMoving(true);
    shot.initRendering();

    return shot;
  }

  public void setTiltFactor(float tiltFactor) {
    this.tiltFactor = tiltFactor;
  }

  public void decTiltFactor(double delta) {
    tiltFactor -= delta;

    // do not allow negative value
    if (tiltFactor < 0.0f) {
      tiltFactor = 0;
    }
  }

  /**
   * Flips the sprite with 0.5 degree hysteresis, so directions near the vertical keep the current
   * flip. It then tilts toward sideNorm × limit, where direction 90 gives sideNorm 1 and direction
   * 0 gives 0. The limit is 13 degrees for U_BOAT and the zeppelins, scaled by tiltFactor.
   */
  private void setUboatRotation(float direction, float rotationSpeedFactor, double timeElapsed) {
    boolean newFlip = getFlipX();

    if ((direction - 0.5f > 90f && direction + 0.5f < 270f) || (direction + 0.5f < -90)) {
      newFlip = true;
    }
    if ((direction + 0.5f < 90f && direction - 0.5f > -90f) || (direction - 0.5f > 270f)) {
      newFlip = false;
    }
    boolean flipChanged = newFlip != getFlipX();

    float maxAngleLimit = 13.0f;
    if (type != Type.U_BOAT && type != Type.ZEPPELIN && type != Type.ZEPPELIN_GROSS) {
      maxAngleLimit = 30.0f;
    }

    maxAngleLimit *= tiltFactor;

    float sideNorm = 0;
    float angle = 0;

    sideNorm = (90 - Math.abs(Calculate.normalizeAngle(direction - 90))) / 90.0f;

    if (newFlip) {
      sideNorm = -sideNorm;
    }

    angle = sideNorm * maxAngleLimit;
    float newUboatRotation;
    float currentRotation = getRotation();
    angle = Calculate.normalizeAngle(angle - currentRotation);
    float absangle = Math.abs(angle);
    if (absangle > 0.01) {
      // The turn rate is 44 degrees per second, slowed inside 20 degrees of the target. At 10
      // degrees off the factor is 0.65, so one 0.1 s step turns at most 2.86 degrees.
      double change = 44.0f * timeElapsed;
      if (absangle < 20.0f) {
        change *= 0.3f + 0.7f * absangle / 20.0f; // slow down near the target angle
      }
      angle = (float)((angle > 0) ? Math.min(angle, change) : Math.max(angle, -change));
      newUboatRotation = Calculate.normalizeAngle(getRotation() + angle);
    } else {
      newUboatRotation = getRotation();
    }

    if (flipChanged && newFlip != getFlipX()) {
      setFlipX(newFlip);
    }

    setRotation(newUboatRotation);
  }

  /**
   * U_BOAT and the zeppelins go to setUboatRotation, so only the fish branch reads maxAngleLimit,
   * which is 30 there.
   */
  public void setCreatureRotation(float direction, float rotationSpeedFactor, double timeElapsed) {
    float maxAngleLimit = type == Type.U_BOAT ? 10.0f : 30.0f;

    switch (type) {
      case FISH:
      case FISH_BLUE_YELLOW:
      case SHARK_BLUE:
      case SHARK_GRAY:
      {
        boolean oldFlip = getFlipX();
        float realLastRotation = getRotation();

        boolean flipchanged = false;
        boolean resetAngle = false;
        boolean angleChanged;

        // heading to the other side than the creature faces: flip is needed
        if (oldFlip && ((direction - 0.5f > 90 && direction + 0.5f < 270) || (direction + 0.5f < -90))) {
          flipchanged = true;
        }
        if (!oldFlip && ((direction + 0.5f < 90 && direction - 0.5f > -90) || (direction - 0.5f > 270))) {
          flipchanged = true;
        }

        // Within 1 degree of horizontal, rotation is reset to 0 and any pending flip is applied at
        // once.
        if ((direction >= 179 && direction <= 181) || (direction >= -181 && direction <= -179) || (direction >= -1 && direction <= 1) || (direction >= 359)) {
          // (nearly) horizontal direction: rotation is reset
          angleChanged = false;
          resetAngle = true;
        } else if (((direction > 1 && direction < 179) || (direction > -359 && direction < -181)) || ((direction > 181 && direction < 359) || (direction > -179 && direction < -1))) {
          angleChanged = true;
        } else {
          angleChanged = false;
          CoreApplication.logMsg(String.format(Locale.ENGLISH, "Creature.setCreatureRotation(%.0f) unknown direction", direction));
        }

        if (resetAngle) {
          if (flipchanged) {
            setFlipX(!oldFlip);
          }
          setRotation(0);
          realLastRotation = 0;
        }
        // The fish tilts toward side × 30 degrees, signed by the current flip, turning at most 360
        // × timeElapsed × rotationSpeedFactor degrees. That is 5.76 degrees in a 0.016 s step at
        // factor 1.
        if (angleChanged) {
          float side = (90 - Math.abs(Calculate.normalizeAngle(direction - 90))) / 90.0f;
          float angle = (!oldFlip ? -side : side) * maxAngleLimit;
          float nUhel = Calculate.normalizeAngle((flipchanged ? Calculate.normalizeAngle(180 - angle) : angle) - realLastRotation);

          double elapsed = 360 * timeElapsed * rotationSpeedFactor;
          nUhel = Calculate.normalizeAngle(realLastRotation + (float)((nUhel > 0) ? Math.min(nUhel, elapsed) : Math.max(nUhel, -elapsed)));

          float normalizedUhel = Calculate.normalizeAngle(nUhel);

          // If the turned angle has crossed into the other half-circle, the sprite is flipped and
          // the angle shifted by 180 so it stays upright.
          if (flipchanged && ((!oldFlip && ((normalizedUhel > 90 && normalizedUhel < 270) || (normalizedUhel < -90))) || (oldFlip && ((normalizedUhel < 90 && normalizedUhel > -90) || (normalizedUhel > 270))))) {
            setFlipX(!oldFlip);
            nUhel = Calculate.normalizeAngle(nUhel + 180);
          }

          setRotation(nUhel);
        }
        break;
      }
      case MOUCHA:
      case KOMAR:
      case CORONA:
        // Insect and corona sprites face the movement direction offset by 90 degrees.
        setRotation(direction+90.0f);
        break;
      case U_BOAT:
      case ZEPPELIN:
      case ZEPPELIN_GROSS:
        setUboatRotation(direction, rotationSpeedFactor,timeElapsed);
        break;

      default:
        break;
    }
  }

  /**
   * Written by fishMove every step and read by getRenderRotation in place of the random damage
   * wobble.
   */
  private float fishPulsingRotation = 0;

  /**
   * After a shot the size pulses by 1 + 0.2 × (1/(t+0.5) - 1/5.5). That is about 1.36 just after
   * firing and about 1.004 at t = 4.5. Damage adds a random tilt of up to 30 degrees and a
   * matching size swing. At a value of 50 the damage factor is sin(π/4) ≈ 0.71.
   */
  private void fishMove(double timeElapsed) {
    //PULSING
    double pulseSize = 1.0d;
    if (getTimeFromShooting() > 0.0 && getTimeFromShooting() < 5.0 ) {
      double timeSinceShoot = getTimeFromShooting();
      double diff = 1.0/(timeSinceShoot + 0.5) - 1.0/5.5;
      pulseSize = 1.0 + diff*0.2;
    }
    double rotation = 0;
    fishPulsingRotation = 0;
    if (getDamageVisualizationValue() > 0) {
      double damageVisualizationFactor = Math.sin(Math.min(getDamageVisualizationValue() / 100.0, 1.0) * Math.PI/2);
      double randomFactor = (1.0f - CoreApplication.rand.nextFloat() * 2.0f);

      rotation = randomFactor * damageVisualizationFactor;
      fishPulsingRotation= (float)rotation * 30.0f;

      pulseSize *= 1.0 + 0.5 * rotation;
    }
    // During selection the fish keeps its base size, so no pulse is shown there.
    if (BaseGame.state().getState() != GameState.State.SELECTION) {
      getSize().set(getType().getSize() * (float)pulseSize, getType().getSize() * (float)pulseSize);
    } else {
      getSize().set(getType().getSize(), getType().getSize());
    }
  }

  /**
   * The fire cross, when present, follows the creature's rendering lifecycle.
   */
  @Override
  public void initRendering() {
    super.initRendering();
    if (creatureFireCross != null) {
      creatureFireCross.initRendering();
    }
  }

  @Override
  public void deinitRendering() {
    super.deinitRendering();
    if (creatureFireCross != null) {
      creatureFireCross.deinitRendering();
    }
  }

  @Override
  public void render() {
    super.render();
    if (creatureFireCross != null) {
      creatureFireCross.render();
    }
  }

  /**
   * Example: with a half-life of 1 and a 0.5 s step, the damage value shrinks by a factor of about
   * 0.707. Once it reaches 0.1 or less it is set to exactly 0, which stops the wobble. This decay
   * runs before fishMove, so fish use the updated value.
   */
  @Override
  public void gameStep(double timeElapsed) {
    super.gameStep(timeElapsed);
    if (timeFromShooting > 0) {
      timeFromShooting += timeElapsed;
      if (timeFromShooting > 5.0) {
        timeFromShooting = 0;
      }
    }
    if (damageVisualizationValue > 0) {
      damageVisualizationValue = damageVisualizationValue * Math.pow(2, -timeElapsed / damageHalflife);
      if (damageVisualizationValue <= 0.100) {
        damageVisualizationValue = 0;
      }
    }

    if (getType() == Type.FISH || getType() == Type.FISH_BLUE_YELLOW) {
      fishMove(timeElapsed);
    }

    // The cross is placed where a LASER_1 shot would leave the creature.
    if (creatureFireCross != null) {
      updateFirePos(creatureFireCross.getPosition(), Shot.Type.LASER_1);
    }
  }
}
