/*
 * Builds a grid of creatures, moves it along a zigzag or wavy path into the game area, and makes
 * random living creatures in it shoot. The constructor picks the start offset, the movement
 * strategy and the enter and leave areas from the direction and creature type. Each gameStep
 * places the creatures from the movement's current state, then advances the movement and the grid.
 * Once every creature is dead, the grid is dropped and the next step asks the game to remove this
 * element. Shooting runs on a wall-clock timer, with separate cooldowns that swap stronger shot
 * types for weaker ones.
 */
package game.matrix;

import android.graphics.RectF;

import app.CoreApplication;

import game.BaseGame;
import game.Controller;
import game.GameHelper;
import game.SeattleGame;
import game.elements.Creature;
import game.elements.SceneElement;
import game.elements.Shot;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import media.MediaManager;

/**
  * Matica Aliens-ov: ich rozlozenie, pohyb a strelba.
  */
public class CreatureMatrix extends SceneElement {

    /**
     * Set only from the constructor argument. It is read back by the getter and toString.
     */
    Controller.Button matrixDirection = Controller.Button.NONE;               // smer pohybu matrixu Creatures
    private SquareMatrix matrix;                        // Basic pole Aliens-ov
    private MatrixMovement movement;                    // strategia pohybu matrixu
    /**
     * Only stored and returned here; it stays null until the setter is called.
     */
    private RectF gravityArea = null;

    private int numberX, numberY;
    private float speedZoom;

    private long shootingTime = 0;                      // timestamp dalsej strelby, ak je timestamp == 0, nastavi sa novy cas strelby
    /**
     * Because this is a set, a creature drawn twice in one round fires once, but each draw still
     * lowers the shooter count.
     */
    private Set<Creature> shootingCreatures = new HashSet<>();                      // Aliens vybrane na strelbu
    private long shootingRadioactive = 0;       // koniec odkladu radioaktivnej strelby
    private long shootingKorona = 0;            // koniec odkladu strelby korony

    public CreatureMatrix(int numberX, int numberY, float speedX, float speedY, float angleSpeed, float zoom, Creature.Type type,
                          Controller.Button direction) {

        // Any exception is only logged, so the object may be left with matrix or movement still
        // null. getCreatures, render and gameStep check matrix for that reason.
        try {
            this.numberX = numberX;
            this.numberY = numberY;
            this.speedZoom = zoom;

            matrixDirection = direction;

            matrix = new SquareMatrix(numberX, numberY, type);

            // The speed is twice the larger cell spacing; for example, spacings 50 and 40 give
            // 100, and zoom 1.5 makes it 150.
            float speed = Math.max(matrix.getSpacingX(), matrix.getSpacingY()) * 2;

            matrix.setSpeed(speed * zoom);                            // rychlost podla zoom-faktora

            this.setzOrder(3);

            // oblast, po opusteni ktorej matrix odchadza zo sceny
            RectF leaveArea = new RectF(SeattleGame.game().getGameArea());

            boolean vertical = direction == Controller.Button.UP || direction == Controller.Button.DOWN;
            RectF enterArea;

            if (vertical) {
                RectF matrixArea = matrix.getMatrixArea();
                float indentY = matrix.getSpacingY() / 2;
                float spacingYDown = matrix.getSpacingY();
                boolean goingDown = direction == Controller.Button.DOWN;
                // Centres the grid horizontally on the game area.
                float shiftedX = SeattleGame.game().getGameArea().centerX() - matrixArea.centerX();
                float shiftedY;
                if (goingDown) {
                    // For a tall grid this offset is negative; spacing 40 and height 200 give 40 +
                    // 20 - 200 = -140.
                    shiftedY = matrix.getSpacingY() + indentY - matrixArea.height();
                    enterArea = new RectF(0, indentY, 1000, GameHelper.GAME_HEIGHT - spacingYDown);

                    // The leave area loses a seventh of the game height on the side the grid is
                    // heading toward.
                    leaveArea.bottom -= (GameHelper.GAME_HEIGHT / 7.0f);

                } else {
                    // Moving up, the grid starts near the bottom, one and a half spacings above
                    // GAME_HEIGHT.
                    shiftedY = GameHelper.GAME_HEIGHT - indentY - matrix.getSpacingY();
                    enterArea = new RectF(0, spacingYDown, 1000, GameHelper.GAME_HEIGHT - indentY);

                    leaveArea.top += (GameHelper.GAME_HEIGHT / 7.0f);
                }

                float moveLength = 1.7f * matrix.getSpacingX();
                // patternIndex becomes 1 once speedZoom reaches 2.4.
                int patternIndex = (speedZoom < 2.4f ? 0 : 1);

                // These speeds are not multiplied by zoom. Zoom reaches vertical motion only
                // through matrix.setSpeed and placeCreaturesToPositions.
                movement = new ZigzagMovement(direction, moveLength, (matrix.getSpacingY()/2),
                        speedX, speedY, angleSpeed, patternIndex);
                movement.setOffset(shiftedX, shiftedY);

            } else {
                RectF matrixArea = matrix.getMatrixArea();
                float indentX = matrix.getSpacingX() / 2;
                float spacingXRight = matrix.getSpacingX();
                boolean goingRight = direction == Controller.Button.RIGHT;
                float shiftedY = SeattleGame.game().getGameArea().centerY() - matrixArea.centerY();
                float shiftedX;
                // This is always 0, so the enter areas below span the full game height.
                float spacingY = GameHelper.GAME_HEIGHT * 0.0f;
                if (goingRight) {
                       shiftedX = matrix.getSpacingX() + indentX - matrixArea.width();

                       enterArea = new RectF(indentX, spacingY, 1000 - spacingXRight, GameHelper.GAME_HEIGHT - spacingY);
                       // The value equals 1000 / 7, the horizontal counterpart of GAME_HEIGHT / 7
                       // in the vertical branch.
                       leaveArea.right -= 142.85714285714286f;
                } else {
                       shiftedX = 1000 - indentX - matrix.getSpacingX();

                       enterArea = new RectF(spacingXRight, spacingY, 1000 - indentX, GameHelper.GAME_HEIGHT - spacingY);
                       leaveArea.left += 142.85714285714286f;
                }

                // The spacings take the opposite roles from the vertical branch: trajectory1 is a
                // full Y spacing and trajectory2 is half an X spacing.
                float trajectory2 = matrix.getSpacingX() / 2;
                float trajectory1 = matrix.getSpacingY();

                // For this type the zigzag pattern index is fixed at 1, whatever speedZoom is.
                if (type == Creature.Type.MOUCHA) {
                    // Unlike in the vertical branch, speedX, speedY and angleSpeed are
                    // multiplied by zoom here.
                    movement = new ZigzagMovement(direction, trajectory1, trajectory2, zoom * speedX, zoom * speedY, zoom * angleSpeed, 1);

                } else {
                    movement = new WavyMovement(direction, trajectory1, trajectory2, zoom * speedX, zoom * speedY, zoom * angleSpeed);

                }
                movement.setOffset(shiftedX, shiftedY);
            }
            // The movement gets the creature count before the first placement uses it.
            movement.setCreatureCount(matrix.getCreatures().length);
            matrix.initialUpdatePositions();
            // A time step of 0 places the creatures at their starting layout before any movement
            // has run.
            matrix.placeCreaturesToPositions(movement, zoom, 0);

            matrix.setEnterArea(enterArea);

            matrix.setLeaveArea(leaveArea);

            setName("creaturematrix");

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "CreatureMatrix(%d, %d, %.1f, %.1f, %.1f) err=%s", numberX, numberY, speedY,
                    speedX, angleSpeed, e.getMessage()),true);
        }
    }

    public Controller.Button getMatrixDirection() {
        return matrixDirection;
    }

    public RectF getGravityArea() {
        return gravityArea;
    }

    public void setGravityArea(RectF gravityArea) {
        this.gravityArea = gravityArea;
    }

    public Creature[] getCreatures() {
        return matrix != null ? matrix.getCreatures() : null;
    }

    /**
     * On the first call shootingTime is still 0, so a volley fires at once. Later volleys wait
     * until the scheduled timestamp, and then a new one is set below.
     */
    private void shootingLogic(double timeDiff) {
        if (matrix == null)
            return;
        if (System.currentTimeMillis() > shootingTime) {
            shootingTime = 0;

            // nahodny pocet strelcov podla urovne hry
            int count = CoreApplication.rand.nextInt(BaseGame.GAME_LEVEL + 2) + 1;
            int maxShots = SeattleGame.game().maxShootingCreatures;

            // A draw that lands on a dead creature uses up one of maxShots tries without lowering
            // count. A mostly dead grid therefore fires fewer shots.
            for (int c = 0; c < maxShots && count > 0; ++c) {
                // nahodne vybrany Alien striela, len ak este zije
                int rand = CoreApplication.rand.nextInt(matrix.getCreatures().length);
                if (matrix.getCreatures()[rand].getState() == Creature.State.ALIVE) {
                    shootingCreatures.add(matrix.getCreatures()[rand]);
                    count--;
                }
            }

            boolean anyShot = false;
            boolean shootLaser2 = false;
            boolean shootFish = false;
            // This is reset to true each volley and becomes false only when the cooldown expired
            // during this volley. The very first radioactive pick only starts a cooldown, so it
            // fires a LASER_ALIEN_3.
            boolean radioactiveDelayed = true;
            boolean shootLaser1 = false;
            boolean koronaDelayed = true;
            boolean shootRadio = false;
            boolean shootKorona = false;
            boolean shootKorona2 = false;

            for (Creature creature: shootingCreatures) {
                Shot.Type type;
                Shot shot;
                type = creature.getShotType();
                if (type == Shot.Type.RADIOAKTIV_1) {
                    if (shootingRadioactive > 0 && System.currentTimeMillis() > shootingRadioactive) {
                        shootingRadioactive = 0;             // odklad uplynul, radioaktivna strela sa vystreli
                        radioactiveDelayed = false;
                    }
                    // After a real radioactive shot the timer is zeroed, so a new cooldown starts
                    // right away. Later radioactive shooters in the same volley still fire for
                    // real, because the flag stays false.
                    if (shootingRadioactive == 0) {         // novy odklad radioaktivnej strelby
                        float timeSpan = 4.3f + 3.3f * CoreApplication.rand.nextFloat();                // 4.3 s .. 7.6 s
                        shootingRadioactive = System.currentTimeMillis() + (int)(timeSpan * 1000);
                    }
                    if (radioactiveDelayed)
                        type = Shot.Type.LASER_ALIEN_3;     // pocas odkladu striela obycajny laser

                } else if (type == Shot.Type.KORONA_2 || type == Shot.Type.KORONA_3) {
                    if (shootingKorona > 0 && System.currentTimeMillis() > shootingKorona) {
                        shootingKorona = 0;             // odklad uplynul, silnejsia strela korony sa vystreli
                        koronaDelayed = false;
                    }
                    // This works the same way as the radioactive cooldown, but with a shorter span
                    // and KORONA_1 as the fallback shot.
                    if (shootingKorona == 0) {         // novy odklad strelby korony
                        float timeSpan = 2.7f + 2.7f * CoreApplication.rand.nextFloat();                // 2.7 s .. 5.4 s
                        shootingKorona = System.currentTimeMillis() + (int)(timeSpan * 1000);
                    }
                    if (koronaDelayed)
                        type = Shot.Type.KORONA_1;           // pocas odkladu striela zakladna strela korony
                }

                // Shots go along the negated direction reported by the movement.
                shot = creature.fire(-movement.getMatrixDirection(), type);

                // rychlejsia matica striela rychlejsie strely
                shot.setSpeed(shot.getSpeed() * (float)Math.sqrt(speedZoom));

                // These flags use the type after any swap, so a LASER_ALIEN_3 fallback counts as
                // laser #2 here.
                if (type == Shot.Type.RADIOAKTIV_1)
                    shootRadio = true;
                else if (type == Shot.Type.KORONA_1)
                    shootKorona = true;
                else if (type == Shot.Type.KORONA_2 || type == Shot.Type.KORONA_3)
                    shootKorona2 = true;
                else if (type == Shot.Type.LASER_ALIEN_1)
                    shootLaser1 = true;
                else
                    shootLaser2 = true;

                // A fish clears the laser #1 flag set so far, but a later non-fish laser #1
                // shooter in the same volley sets it again.
                if (creature.getType() == Creature.Type.FISH || creature.getType() == Creature.Type.FISH_BLUE_YELLOW) {
                    shootFish = true;
                    if (shootLaser1)
                        shootLaser1 = false;
                }
                SeattleGame.game().addShot(shot);

                anyShot = true;
            }
            // Each sound plays at most once per volley, however many shots of that kind were
            // fired.
            if (anyShot && SeattleGame.state().isGameActive()) {
                if (shootLaser2 && shootFish) {                    // ryby spolu s laserom #2 hraju zvuk lasera #1
                    shootLaser2 = false;
                    shootLaser1 = true;
                }

                // After the swap above, this plays laser #1 whenever fish fired together with
                // laser #2.
                boolean canPlayLaserAlien1 = !shootLaser2 && shootLaser1;
                if (canPlayLaserAlien1)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_LASER_ALIEN1);

                if (shootLaser2)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_LASER_ALIEN2);

                if (shootFish)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_BUBBLE1);

                if (shootRadio)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA1);

                if (shootKorona)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA2);

                if (shootKorona2)
                    SeattleGame.mediaManager().play(MediaManager.Media.FX_PLASMA1);
            }
            // The set is emptied so the next volley draws fresh shooters.
            shootingCreatures.clear();
        }

        // This is true right after every volley, because the volley block reset the timestamp to
        // 0.
        if (shootingTime == 0) {
            float timeOfShot;

            switch (BaseGame.GAME_LEVEL) {
                case 0:
                    timeOfShot = 1.7f + 0.9f * CoreApplication.rand.nextFloat();        // 1.7 s..2.6 s
                    break;

                case 1:
                    timeOfShot = 1.3f + 0.8f * CoreApplication.rand.nextFloat();        // 1.3 s..2.1 s
                    break;

                case 2:
                    timeOfShot = 1.0f + 0.7f * CoreApplication.rand.nextFloat();        // 1.0 s..1.7 s
                    break;

                default:
                    timeOfShot = 1.0f;
                    break;
            }

            // Level 1 gives 1.3 s to 2.1 s; with speedZoom 4 that halves to 0.65 s to 1.05 s, and
            // with speedZoom 1 it doubles.
            timeOfShot *= (2.0f / speedZoom);                // rychlejsia matica striela castejsie

            // The cast drops any fraction of a millisecond.
            shootingTime = System.currentTimeMillis() + (int)(timeOfShot * 1000);
        }
    }

    @Override
    public void render() {
        // The base element is drawn first, so the creatures are drawn over it.
        super.render();

        if (matrix != null)
            matrix.render();
    }

    @Override
    public void gameStep(double timeDiff) {

        try {
            super.gameStep(timeDiff);

            // While the game is paused, neither movement nor shooting advances.
            if (SeattleGame.state().isGamePaused())
                return;

            if (matrix != null) {
                // Creatures are placed from the movement state of the previous step, and only then
                // is the movement advanced.
                matrix.placeCreaturesToPositions(movement, speedZoom, timeDiff);

                movement.moveStep(timeDiff);

                matrix.setCanGoAlive(movement.canGoAlive());

                matrix.gameStep(timeDiff);

                // ak je Matrix cely mrtvy, uvolni sa a v dalsom kroku sa odstrani z hry
                if (matrix.isDead()) {
                    // Only the grid is released here. Removal from the game happens on the next
                    // step through the else branch, and shootingLogic returns early while matrix
                    // is null.
                    matrix = null;
                }
            } else
                SeattleGame.game().removeCreatureMatrix();

            shootingLogic(timeDiff);
        }
        catch (Exception e) {
            // Errors are logged instead of thrown, so a failing step does not stop later steps.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "CreatureMatrix.gameStep(%.3f) err=%s", timeDiff, e.getMessage()),true);
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "[%dx%d] direction=%s speedZoom=%.2f", numberX, numberY,
                matrixDirection.toString(), speedZoom);
    }
}
