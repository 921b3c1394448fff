/*
 * Builds the game's sprites: creatures, creature matrices, shots and bonus food. Each one gets a
 * texture chosen by type from SeattleGame.helper() and then a common setup of name, size, z-order
 * and rendering. Matrix creation relies on static state: prepareNextMatrixType picks the type and
 * direction that createMatrix then reads, so it must run first. Some shots draw GLBall textures
 * from a queue-based pool that returnTexture refills and that reset and deinit walk. The methods
 * that create creatures, matrices, shots and bonus food catch exceptions, log them with
 * CoreApplication.logMsg and return whatever they had built, which may be null or only partly
 * configured.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import display.gl.BitmapTexture;
import display.gl.GLBall;
import display.gl.GLTexture;
import display.gl.MultisegmentTexture;

import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.HexapodCreature;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.graphics.CoronaTexture;
import game.graphics.TextureSegment;
import game.matrix.CreatureMatrix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class SeattleSpriteFactory extends SpriteFactory {

    // current matrix type
    static Creature.Type matrixType = Creature.Type.NOTHING;
    // preselected future matrix type
    static Creature.Type preselectMatrixType = Creature.Type.NOTHING;

    // old matrix type to avoid duplicates
    static Creature.Type oldMatrixType = Creature.Type.NOTHING;
    // to randomly select from
    static List<Creature.Type> matrixTypeList = new ArrayList<Creature.Type>();
    // current matrix direction
    static Controller.Button matrixDirection = Controller.Button.NONE;

  // ######################### multisegment creature textures #######################################

    // helper function to create creatures having multisegmented texture
    public static MultitexCreature createMultiCreature(final Creature.Type type) {
        // Stays null unless a texture is found. If an exception occurs after construction, the
        // partly set up creature is still returned, because the catch only logs.
        MultitexCreature creature = null;
        try {
            // MEDUZA and MEDUZA_OLD share tex_meduza. Types without a case, such as FISH, leave
            // tex null and the method returns null, which createCreature treats as its cue to try
            // a single-texture sprite.
            MultisegmentTexture tex = null;
            // get desired block texture
            switch(type) {
                case MOUCHA:
                    tex = SeattleGame.helper().tex_moucha;
                    break;
                case KOMAR:
                    tex = SeattleGame.helper().tex_komar;
                    break;
                case MEDUZA:
                    tex = SeattleGame.helper().tex_meduza;
                    break;
                case CORONA:
                    tex = SeattleGame.helper().tex_korona;
                    break;
                case ALIEN:
                    tex = SeattleGame.helper().tex_alien;
                    break;
                case PANZER:
                    tex = SeattleGame.helper().tex_panzer;
                    break;
                case U_BOAT:
                    tex = SeattleGame.helper().tex_u_boat;
                    break;
                case MEDUZA_OLD:
                    tex = SeattleGame.helper().tex_meduza;
                    break;
                default:
                break;
            }
            // we have not the texture -> can not create the creature
            if (tex == null) return null;

            // create the creature and customize it
            switch (type) {
                // KOMAR and MOUCHA both get six legs, indices 0 to 5, each mapped to a MOUCHA_NOHA
                // segment, so KOMAR reuses the same leg segments on its own texture. All other
                // types become plain MultitexCreature objects.
                case KOMAR:
                case MOUCHA:
                    // set hexapod-leg creature variant
                    creature = new HexapodCreature(type, tex)
                            .defineLeg(0, TextureSegment.MOUCHA_NOHA_1_L)
                            .defineLeg(1, TextureSegment.MOUCHA_NOHA_2_L)
                            .defineLeg(2, TextureSegment.MOUCHA_NOHA_3_L)
                            .defineLeg(3, TextureSegment.MOUCHA_NOHA_1_P)
                            .defineLeg(4, TextureSegment.MOUCHA_NOHA_2_P)
                            .defineLeg(5, TextureSegment.MOUCHA_NOHA_3_P);
                    break;
                default:
                    creature = new MultitexCreature(type);
                    creature.setTexture(tex);
                    break;
            }

            // common setup
            creature.setName(type.toString().toLowerCase());
            // Both branches share this setup. The order is name, type size, then z-order 2, which
            // differs from the z-order 1 that createShot gives shots, and initRendering comes
            // last.
            creature.setGraphicSize(type.getSize());
            creature.setzOrder(2);
            creature.initRendering(); // provide squares for all segments

            CoreApplication.logMsg(String.format("createMultiCreature(): %s created.", creature.getName()));
        } catch (Exception e) {
            //catch everything
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMultiCreature(%s) err=%s",
                    type.toString(), e.getMessage()), true);
        }
        return creature;
    }

    /**
     * Picks MOUCHA or KOMAR with equal odds and builds it through createMultiCreature. If that
     * returns null, the setAlpha call throws, the catch logs it and the method returns null.
     */
    public static MultitexCreature createMoucha(final PointF atPosition) {
        try {
            MultitexCreature larva = createMultiCreature(
                    CoreApplication.rand.nextBoolean() ?
                            Creature.Type.MOUCHA:
                            Creature.Type.KOMAR);

            larva.setAlpha(1.0f); // creature can be partially transparent

            // The position is applied only when the result is a HexapodCreature; for any other
            // result this method leaves the position untouched.
            if (larva instanceof HexapodCreature) {
                // set initial worldposition of the creature
                larva.setPosition(atPosition);
            }
            return larva;
        } catch (Exception e){
            //catch everything
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMoucha() err=%s",
                    e.getMessage()), true);
            return null;
        }
    }

  // ######################### common single-segment creature textures ###############################

    // helper function to create simple one-segment textured creatures
    public static Creature createCreature(final Creature.Type type) {
        // The multisegment path is tried first. MOUCHA, KOMAR and MEDUZA_OLD fall back to their
        // _single textures only when createMultiCreature yields null, for example when their
        // multisegment texture field is null or it threw before construction.
        Creature creature = null;
        try {
            // multitexture creatures
            creature = createMultiCreature(type);
            if (creature != null) return creature;
            
            // single-texture creatures
            BitmapTexture tex = null;
            switch (type) {
                case MOUCHA:
                    tex = SeattleGame.helper().tex_moucha_single;
                    break;
                case KOMAR:
                    tex = SeattleGame.helper().tex_komar_single;
                    break;
                case MEDUZA_OLD:
                    tex = SeattleGame.helper().tex_meduza_single;
                    break;
                case FISH:
                    tex = SeattleGame.helper().tex_fish_y;
                    break;
                case FISH_BLUE_YELLOW:
                    tex = SeattleGame.helper().tex_fish_by;
                    break;
                case SHARK_BLUE:
                    tex = SeattleGame.helper().tex_shark_b;
                    break;
                case SHARK_GRAY:
                    tex = SeattleGame.helper().tex_shark_g;
                    break;
                case SUPERMUF:
                    tex = SeattleGame.helper().tex_muf_green;
                    break;
                case HELICOPTER:
                    tex = SeattleGame.helper().tex_helicopter;
                    break;
                case SHIP:
                    tex = SeattleGame.helper().tex_ship;
                    break;
                default:
                    break;
            }

            // we have not the texture -> can not create the creature
            if (tex == null) return null;

            // create the creature and customize it
            creature = new Creature(type);
            creature.setTexture(tex);

            // common setup
            creature.setName(type.toString().toLowerCase());
            creature.setGraphicSize(type.getSize());
            creature.setzOrder(2);
            creature.initRendering(); // provide squares for all segments

            CoreApplication.logMsg(String.format("createCreature(): %s created.", creature.getName()));
        } catch (Exception e) {
            //catch everything
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createCreature(%s) err=%s",
                    type.toString(), e.getMessage()), true);
        }
        return creature;
    }

    // select random direction and random type for next CreatureMatrix
    static void prepareNextMatrixType() {
        // A preselection wins over the random draw and is consumed, so it applies to exactly one
        // call. oldMatrixType still shifts, so the next random draw avoids both of the last two
        // types.
        if (preselectMatrixType != Creature.Type.NOTHING) { // preselected
            oldMatrixType = matrixType;
            matrixType = preselectMatrixType;
            preselectMatrixType = Creature.Type.NOTHING; // clean up preselection
        } else { // random choice
            // fill list of allowed random types
            matrixTypeList.add(Creature.Type.ALIEN);
            matrixTypeList.add(Creature.Type.MOUCHA);
            matrixTypeList.add(Creature.Type.FISH);
            matrixTypeList.add(Creature.Type.MEDUZA_OLD);
            matrixTypeList.add(Creature.Type.CORONA);

            // remove old/duplicates from selection
            matrixTypeList.remove(matrixType); // matrix changes are the target
            matrixTypeList.remove(oldMatrixType);

            // remember last matrixType before changing it
            oldMatrixType = matrixType;

            // choose new matrixType from allowed types
            int chosenIndex = CoreApplication.rand.nextInt(matrixTypeList.size());
            matrixType = matrixTypeList.get(chosenIndex);

            matrixTypeList.clear(); // cleanup
        }

        // determine matrixDirection
        boolean vertical = true;
        if (matrixType == Creature.Type.FISH)
            vertical = false;
        if (matrixType == Creature.Type.MEDUZA_OLD)
            vertical = CoreApplication.rand.nextBoolean() && CoreApplication.rand.nextBoolean(); // vertical in 1 of 4 cases
        if (matrixType == Creature.Type.MOUCHA)
            vertical = CoreApplication.rand.nextBoolean();
        if (matrixType == Creature.Type.CORONA)
            vertical = true;

        // Horizontal matrices get LEFT or RIGHT with equal odds; vertical ones always get DOWN and
        // never UP.
        if (vertical) {
            matrixDirection = Controller.Button.DOWN;
        } else {
            matrixDirection = CoreApplication.rand.nextBoolean() ? Controller.Button.LEFT : Controller.Button.RIGHT;
        }

        CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.prepareNextMatrixType() type=%s direction=%s", matrixType.toString(), matrixDirection.toString()));
    }

    // get the Type of the next CreatureMatrix
    public static Creature.Type getMatrixType() {
        // Returns the value set by the latest prepareNextMatrixType; before the first call it is
        // NOTHING.
        return matrixType;
    }

    public static Controller.Button getMatrixDirection() {
        // Follows the same life cycle as matrixType: it is NONE until prepareNextMatrixType runs.
        return matrixDirection;
    }

    /**
     * Shared scratch map for statPrintCreatures. It is cleared at the end of each call, so counts
     * never carry over between matrices.
     */
    private static Map<Creature.Type, Integer> statMap = new HashMap<Creature.Type, Integer>();
    // part of createMatrix(): print stats of Creature type occurrence
    private static void statPrintCreatures(final StringBuilder sb, final Creature[] array) {
        // Counts each creature by type, starting from 0 for a type not yet seen.
        for (Creature creature : array) {
            Creature.Type type = creature.getType();
            Integer count = statMap.containsKey(type) ? statMap.get(type) : 0;
            ++count;
            statMap.put(type, count);
        }

        int i = 0;
        // Appends type=count pairs separated by single spaces, in HashMap iteration order, which
        // is not fixed. Example: three ALIEN and two FISH give alien=3 fish=2 or fish=2 alien=3;
        // an empty array appends nothing.
        for (Map.Entry<Creature.Type, Integer> entry : statMap.entrySet()) {
            if (i > 0) sb.append(" ");
            i += entry.getValue();
            sb.append(String.format(Locale.ENGLISH, "%s=%d", entry.getKey().toString().toLowerCase(), entry.getValue()));
        }
        statMap.clear();
    }

    // create a new monster matrix with size and direction according to params
    static CreatureMatrix createMatrix(final int mat_w, final int mat_h, float charSize) {
        // Reads the static matrixType and matrixDirection, so prepareNextMatrixType must run
        // first; otherwise the matrix is built with NOTHING and NONE.
        CreatureMatrix matrix = null;
        try {
            matrix = new CreatureMatrix(mat_w, mat_h, 66.0f, 43.0f, 177.0f, charSize, matrixType, matrixDirection);
            StringBuilder sb = new StringBuilder();
            sb.append("SeattleSpriteFactory.createMatrix() ");
            // ofs marks the end of the prefix. setLength(ofs) cuts the buffer back to it, so the
            // second log line repeats the prefix followed by the type counts instead of the matrix
            // dump.
            int ofs = sb.length();

            sb.append(matrix.toString());
            CoreApplication.logMsg(sb.toString());
            sb.setLength(ofs);

            // stats about the matrix occurrence
            statPrintCreatures(sb, matrix.getCreatures());
            CoreApplication.logMsg(sb.toString());
        } catch (Exception e) {
            // The returned matrix is null if construction failed. It is still returned when only
            // the logging or the statistics threw.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createMatrix() err=%s", e.getMessage()), true);
        }
        return matrix;
    }

  // ######################### Diverse game-related objects ###############################

    // GLBall object reuse
    private static final Queue<GLBall> GLBallReservoir = new LinkedList<GLBall>();
    /**
     * Hands out a pooled GLBall in FIFO order when one has been returned through returnTexture;
     * otherwise it allocates a new one. Like the other pool methods it is synchronized on the
     * class, so pool access from different threads is serialized.
     */
    private static synchronized GLBall createGLBall() {
        if (!GLBallReservoir.isEmpty()) {
            return GLBallReservoir.poll(); // take first ball
        }
        return new GLBall();
    }

    // MultisegmentTexture (GLCoro) object reuse
    private static final Queue<MultisegmentTexture> GLCoroReservoir = new LinkedList<MultisegmentTexture>();
    /**
     * Uses the same FIFO pooling as createGLBall, applied to MultisegmentTexture objects.
     */
    private static synchronized MultisegmentTexture createGLCoro() {
        if (!GLCoroReservoir.isEmpty()) {
            return GLCoroReservoir.poll(); // take first coro
        }
        return new MultisegmentTexture();
    }

    // reset all reservoir objects, mark it for GL upload
    static synchronized void reset() {
        // Only objects currently sitting in the pools are marked; textures still held by shots are
        // not reached here.
        for (GLBall tex : GLBallReservoir) {
            tex.setInitialized(false);
        }
        for (MultisegmentTexture tex : GLCoroReservoir) {
            tex.setInitialized(false);
        }
    }

    // deinit all reservoir objects, clean up
    static synchronized void deinit() {
        // Calls deinit on the pooled objects but leaves them in their queues, so createGLBall can
        // still hand them out afterwards.
        for (GLBall tex : GLBallReservoir) {
            tex.deinit();
        }
        for (MultisegmentTexture tex : GLCoroReservoir) {
            tex.deinit();
        }
    }

    // return a used GL texture object to the storage
    public static synchronized void returnTexture(final GLTexture texture) {
        // Only GLBall instances re-enter a pool; any other GLTexture passed in, such as a shared
        // helper texture, is not stored. A caller must stop using a ball once it is returned,
        // because the next createGLBall may give it to another shot.
        if (texture instanceof GLBall) {
            GLBallReservoir.add((GLBall)texture);
        }
        for (MultisegmentTexture tex : GLCoroReservoir) {
            tex.deinit();
        }
    }

    /**
     * Chooses a texture by type, builds the Shot, applies the name, damage and color from the
     * type, then sets the size, colors and rotation for that type.
     */
    public static Shot createShot(final Shot.Type type) {
        Shot shot = null;
        try {
            GLTexture tex = null;
            // get desired block texture
            switch(type) {
                case LASER_1:
                    tex = SeattleGame.helper().tex_laser_ball_1;
                    break;
                case LASER_ALIEN_1:
                    tex = createGLBall();
                    break;
                case LASER_ALIEN_2:
                    tex = createGLBall();
                    break;
                case LASER_ALIEN_3:
                    tex = createGLBall();
                    break;
                case LASER_2:
                    tex = SeattleGame.helper().tex_laser_ball_2;
                    break;
                case LASER_3:
                    tex = SeattleGame.helper().tex_laser_ball_3;
                    break;
                case LASER_4:
                    tex = SeattleGame.helper().tex_laser_ball_4;
                    break;
                case PLASMA_1:
                    tex = SeattleGame.helper().tex_laser_ball_5;
                    break;
                case PLASMA_2:
                    tex = SeattleGame.helper().tex_laser_ball_6;
                    break;
                case PLASMA_3:
                    tex = SeattleGame.helper().tex_laser_lightning;
                    break;
                case RADIOAKTIV_1:
                    tex = SeattleGame.helper().tex_radioaktiv;
                    break;
                case KORONA_1:
                    tex = SeattleGame.helper().tex_korona_shot;
                    break;
                case KORONA_2:
                    tex = SeattleGame.helper().tex_korona_shot_big;
                    break;
                case KORONA_3:
                    tex = SeattleGame.helper().tex_korona_shot_big;
                    break;
                default:
                    // generic shot texture
                    tex = createGLBall();
            }

            // create shot
            shot = new Shot(tex);

            shot.setName("shot-" + type.toString().toLowerCase());
            shot.setzOrder(1);
            shot.setDamage(type.getPower());
            shot.setColor(type.getColor());
            shot.setFadeAlpha(1.0f);

            boolean doRotation = false;
            // type-specific initializations
            PointF size = shot.getShotSize();
            // Laser sizes grow with the level; for example, LASER_1 is 12 by 17 and LASER_4 is 17
            // by 33. All laser and plasma cases set doRotation for the shared spin after the
            // switch.
            switch (type) {
                case LASER_ALIEN_1:
                    size.set(7f, 11f);
                    doRotation = true;
                    break;
                case LASER_ALIEN_2:
                    size.set(9f, 13f);
                    doRotation = true;
                    break;
                case LASER_ALIEN_3:
                    size.set(11f, 13f);
                    doRotation = true;
                    break;
                case LASER_1:
                    size.set(12f, 17f);
                    doRotation = true;
                    break;
                case LASER_2:
                    size.set(13f, 23f);
                    doRotation = true;
                    break;
                case LASER_3:
                    size.set(15f, 27f);
                    doRotation = true;
                    break;
                case LASER_4:
                    size.set(17f, 33f);
                    doRotation = true;
                    break;
                case PLASMA_1:
                    size.set(21f, 21f);
                    doRotation = true;
                    break;
                case PLASMA_2:
                    size.set(23f, 23f);
                    doRotation = true;
                    break;
                case PLASMA_3:
                    size.set(28f, 28f);
                    ((MultisegmentTexture)tex).setSize(28);
                    tex.setAspectSize(1f, 1f);
                    tex.setTargetRectangleAspectRatio(1f, 1f);
                    doRotation = true;
                    shot.setColor(0xFFFFFFFF, 0xFFFFFFC0, 0xFFC0FFC0);
                    break;
                case KORONA_1:
                case KORONA_2:
                case KORONA_3:
                    // Each KORONA level keeps its type color as the first of three colors and
                    // varies only the second.
                    if (type == Shot.Type.KORONA_1)
                        shot.setColor(type.getColor(), 0xFF404040, 0x80000000);
                    if (type == Shot.Type.KORONA_2)
                        shot.setColor(type.getColor(), 0xFF804000, 0x80000000);
                    if (type == Shot.Type.KORONA_3)
                        shot.setColor(type.getColor(), 0xFF0000FF, 0x80000000);
                    // KORONA_1 is 19 wide and the others 27. The CoronaTexture cast expects the
                    // helper's corona shot textures to be of that class.
                    float kron_siz = (type == Shot.Type.KORONA_1) ? 19.0f : 27.0f;
                    ((CoronaTexture)tex).setSize(kron_siz);
                    size.set(kron_siz, kron_siz);
                    // own rotation speed, no white recoloring afterwards
                    float kron_spd = 223.0f + CoreApplication.rand.nextFloat() * ((type == Shot.Type.KORONA_1) ? 223.0f : 123.0f);
                    shot.setRotation(0f, kron_spd * (CoreApplication.rand.nextInt(2) * 2f - 1f), 0f); // randomly plus/minus
                    tex.setAspectSize(1f, 1f);
                    tex.setTargetRectangleAspectRatio(1f, 1f);
                    break;
                case RADIOAKTIV_1:
                    shot.setColor(type.getColor(), 0xFF000000, 0xFF000000);
                    // rotation without white recoloring afterwards
                    shot.setRotation(0f, (CoreApplication.rand.nextFloat() * 23f * 23f + 373f) * (CoreApplication.rand.nextInt(2) * 2f - 1f), 0f); // randomly plus/minus
                    tex.setAspectSize(1f, 1f);
                    tex.setTargetRectangleAspectRatio(1f, 1f);
                    size.set(27f, 27f);
                    break;
                default:
                    // generic shot
                    size.set(10f, 10f);
                    break;
            }
            // The shared spin for laser and plasma types has speed from 373 up to 902 and a random
            // sign, then a single white color. Because it runs after the switch, this white call
            // comes after any color set there, including the three colors of PLASMA_3.
            if (doRotation) {
                float kron_spd = CoreApplication.rand.nextFloat() * 23f * 23f + 373f;
                shot.setRotation(0f, kron_spd * (CoreApplication.rand.nextInt(2) * 2f - 1f), 0f); // randomly plus/minus
                shot.setColor(0xFFFFFFFF);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createShot(%s) err=%s",
                    type.toString(), e.getMessage()), true);
        }
        return shot;
    }

    /**
     * Picks one of six bonus textures, sizes the quad to 60 by 60, sets a random flutter and glow
     * colors for the type, then initializes rendering.
     */
    public static BonusFood createBonusFood(final Creature.Type type) {
        BonusFood bonus = null;
        try {
            // Types outside the six cases keep tex null; the bonus is still created and given that
            // null texture.
            MultisegmentTexture tex = null;
            // get desired block texture
            switch(type) {
                case BONUS1:
                    tex = SeattleGame.helper().tex_bonus_1;
                    break;
                case BONUS2:
                    tex = SeattleGame.helper().tex_bonus_2;
                    break;
                case BONUS3:
                    tex = SeattleGame.helper().tex_bonus_3;
                    break;
                case BONUS4:
                    tex = SeattleGame.helper().tex_bonus_4;
                    break;
                case BONUS5:
                    tex = SeattleGame.helper().tex_bonus_5;
                    break;
                case BONUS_MEDIKIT:
                    tex = SeattleGame.helper().tex_bonus_med;
                    break;
            }

            // create food
            bonus = new BonusFood(type);

            // set food texture
            bonus.setTexture(tex);

            // set food vertex quad size
            PointF size = bonus.getSize();
            size.x = 60;
            size.y = 60;

            // initialize quad rendering
            bonus.initFlutterEffect(5f + CoreApplication.rand.nextFloat() * 3f, 5f + CoreApplication.rand.nextFloat() * 3f,
                    CoreApplication.rand.nextFloat() * 8f * (float) Math.PI, CoreApplication.rand.nextFloat() * 2f * (float) Math.PI,
                    2.3f + CoreApplication.rand.nextFloat() * 0.2f, 2.3f + CoreApplication.rand.nextFloat() * 1.7f);

            // common setup
            bonus.setName(type.toString().toLowerCase());
            bonus.setGraphicSize(type.getSize());
            bonus.setzOrder(2);

            // special bonus type handling: set glow colors
            int gradient = 0xFFFFFFFF, coroCenter = 0xFFFFFFFF, coroRadius = 0xC0FF0000;
            switch (type) {
                case BONUS1:
                    coroCenter = 0xFF0060FF;
                    break;
                case BONUS2:
                    coroCenter = 0xFF8000FF;
                    break;
                case BONUS3:
                    coroCenter = 0xFF00FF00;
                    break;
                case BONUS4:
                    coroCenter = 0xFFC0FF00;
                    break;
                case BONUS5:
                    coroCenter = 0xFFFF8080;
                    break;
            }
            bonus.setColorTriple(coroCenter, coroRadius, gradient);

            // prepare texture rendering
            bonus.initRendering();
            CoreApplication.logMsg(String.format("createBonusFood(): %s created.", bonus.getName()));
        } catch (Exception e) {
            //catch everything
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleSpriteFactory.createBonusFood(%s) err=%s",
                    type.toString(), e.getMessage()), true);
        }
        // Null only when the BonusFood constructor itself threw; later failures return the partly
        // set up object.
        return bonus;
    }
}
