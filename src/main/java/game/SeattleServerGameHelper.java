/*
 * Loads the game's images and GL textures, extending whatever the parent helper loads. loadBitmaps
 * first runs the parent's loading, then decodes the level icons without density scaling, creates
 * single-image BitmapTextures, and builds MultisegmentTexture and CoronaTexture objects by
 * chaining segment appends that end in addToHelper. A stage counter goes up between groups, so any
 * exception caught at the end is logged with the stage reached. Fields assigned before a failure
 * keep their new objects; later fields keep whatever they held before, which is null on a first
 * call. Memory info is logged between the heavier stages.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.CoreApplication;

import cz.broukpytlik.seattleproject.R;

import display.gl.BitmapTexture;
import display.gl.MultisegmentTexture;

import game.graphics.CoronaTexture;
import game.graphics.TextureSegment;

import java.util.Locale;

/**
 * Adds this game's textures on top of the parent helper. Fields such as tex_herz, tex_fish_y and
 * icon_game_level are assigned here but declared higher up the hierarchy.
 */
public class SeattleServerGameHelper extends ServerGameHelper {

    /**
     * Single-bitmap laser effect textures, each loaded from one drawable.
     */
    BitmapTexture tex_laser_ball_1, tex_laser_ball_2, tex_laser_ball_3, tex_laser_ball_4,
            tex_laser_ball_5, tex_laser_ball_6, tex_laser_plasma_ring, tex_laser_red_glow;
    /**
     * Laser lightning texture built from five appended segments.
     */
    MultisegmentTexture tex_laser_lightning;
    /**
     * Corona, shot and bonus textures. Each bonus texture stacks the shared BONUS_TELO segment
     * under one overlay segment.
     */
    MultisegmentTexture tex_korona, tex_bonus_med, tex_korona_shot, tex_korona_shot_big,
            tex_alien, tex_bonus_1, tex_bonus_2, tex_bonus_3, tex_bonus_5, tex_bonus_4;
    /**
     * Multi-segment creature and vehicle textures, each assembled segment by segment.
     */
    MultisegmentTexture tex_u_boat, tex_panzer, tex_komar, tex_moucha, tex_radioaktiv, tex_meduza;


    /**
     * Runs the parent's loading first and then this class's stages in a fixed order. It never
     * throws an Exception to the caller; a failure stops loading at that point and is only logged.
     */
    @Override
    public void loadBitmaps(Context context) {
        // Stage index for the error log. For example, if decoding a level icon throws, two
        // increments have run, so the log shows erridx=2. A failure inside super.loadBitmaps shows
        // erridx=0.
        int i = 0;
        try {
            // The parent loads before anything here. If it throws, none of this class's textures
            // are created.
            super.loadBitmaps(context);

            i++;
            // These options are passed only to the three level-icon decodes below.
            final BitmapFactory.Options noScale = new BitmapFactory.Options();
            // With inScaled off, the icons are decoded at the resource's pixel size rather than
            // rescaled for screen density.
            noScale.inScaled = false;


            // RACHOTINY
            tex_arrow_white = new BitmapTexture(context, R.drawable.arrow_white).name("arrow_white");
            tex_herz = new BitmapTexture(context, R.drawable.herz).name("herz");

            i++;
            // A fresh three-slot array. Indices 0 to 2 take the level resources numbered 1 to 3.
            icon_game_level = new Bitmap[3];

            icon_game_level[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.seattle_alien_level_1, noScale);
            icon_game_level[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.seattle_alien_level_2, noScale);
            icon_game_level[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.seattle_alien_level_3, noScale);

            i++;
            // Single-image creature textures, built the same way as the laser bitmaps below.
            tex_fish_y= new BitmapTexture(context, R.drawable.fish_y).name("fish_y");
            tex_fish_by = new BitmapTexture(context, R.drawable.fish_by).name("fish_by");
            tex_meduza_single = new BitmapTexture(context, R.drawable.meduza).name("medůza_single");
            tex_komar_single = new BitmapTexture(context, R.drawable.komar).name("komár_single");
            tex_moucha_single = new BitmapTexture(context, R.drawable.moucha).name("moucha_single");

            tex_laser_ball_1 = new BitmapTexture(context, R.drawable.laser_ball_1).name("laser_ball_1");
            tex_laser_ball_2 = new BitmapTexture(context, R.drawable.laser_ball_2).name("laser_ball_2");
            tex_laser_ball_3 = new BitmapTexture(context, R.drawable.laser_ball_3).name("laser_ball_3");
            tex_laser_ball_4 = new BitmapTexture(context, R.drawable.laser_ball_4).name("laser_ball_4");
            tex_laser_ball_5 = new BitmapTexture(context, R.drawable.laser_ball_5).name("laser_ball_5");
            tex_laser_ball_6 = new BitmapTexture(context, R.drawable.laser_ball_6).name("laser_ball_6");
            tex_laser_plasma_ring = new BitmapTexture(context, R.drawable.laser_plasma_ring).name("laser_plasma_ring");
            tex_laser_red_glow = new BitmapTexture(context, R.drawable.laser_red_glow).name("laser_red_glow");

            // GÉČKO textury
            i++;
            // Each chain sets a name, appends segments in order, and calls addToHelper last. The
            // field stores the object that addToHelper returns.
            tex_panzer = new MultisegmentTexture(context)
                    .name("panzer")
                    .appendSegment(TextureSegment.PANZER)
                    .addToHelper();

            // GÉČKO textury
            tex_u_boat = new MultisegmentTexture(context)
                    .name("boat")
                    .appendSegment(TextureSegment.UBOAT)
                    .addToHelper();

            i++;
            // Logs memory state between loading stages. Together with the stage index, this shows
            // how far loading got.
            CoreApplication.memInfo();

            // Twelve segments: body, head and wing parts, then three left and three right legs.
            tex_moucha = new MultisegmentTexture(context)
                    .name("moucha")
                    .appendSegment(TextureSegment.MOUCHA_0_TELO_P)
                    .appendSegment(TextureSegment.MOUCHA_1_TELO_Z)
                    .appendSegment(TextureSegment.MOUCHA_2_HLAVA)
                    .appendSegment(TextureSegment.MOUCHA_2_TAP)
                    .appendSegment(TextureSegment.MOUCHA_KRIDLO_L)
                    .appendSegment(TextureSegment.MOUCHA_KRIDLO_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_1_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_2_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_3_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_1_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_2_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_3_P)
                    .addToHelper();

            i++;
            // Only the first six segments differ from the moucha chain. The six leg segments are
            // the same MOUCHA entries, so both textures share that leg artwork.
            tex_komar = new MultisegmentTexture(context)
                    .name("komár")
                    .appendSegment(TextureSegment.KOMAR_0_TELO_P)
                    .appendSegment(TextureSegment.KOMAR_1_TELO_Z)
                    .appendSegment(TextureSegment.KOMAR_2_HLAVA)
                    .appendSegment(TextureSegment.KOMAR_2_TAP)
                    .appendSegment(TextureSegment.KOMAR_KRIDLO_L)
                    .appendSegment(TextureSegment.KOMAR_KRIDLO_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_1_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_2_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_3_L)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_1_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_2_P)
                    .appendSegment(TextureSegment.MOUCHA_NOHA_3_P)
                    .addToHelper();

            i++;
            CoreApplication.memInfo();

            // Four segments. It is built in the same stage as tex_alien, so both share one stage
            // index.
            tex_meduza = new MultisegmentTexture(context)
                    .name("medůza")
                    .appendSegment(TextureSegment.MEDUZA_KLOBOUK)
                    .appendSegment(TextureSegment.MEDUZA_ZAHADLA)
                    .appendSegment(TextureSegment.MEDUZA_CHAPADLA_0)
                    .appendSegment(TextureSegment.MEDUZA_CHAPADLA_1)
                    .addToHelper();

            // Two segments, one for each animation step named in the segment constants.
            tex_alien = new MultisegmentTexture(context)
                    .name("tex-alien")
                    .appendSegment(TextureSegment.ALIEN_STEP_1)
                    .appendSegment(TextureSegment.ALIEN_STEP_2)
                    .addToHelper();

            // KORONÁŘ
            i++;
            // Uses CoronaTexture with the default constructor. The body is added with
            // appendSegment and the three spike-related parts with appendMultiSegment, and the
            // spike zoom is 1.23.
            tex_korona = new CoronaTexture(context)
                    .name("koroňák")
                    .appendSegment(TextureSegment.CORONA_TELO)
                    .appendMultiSegment(TextureSegment.CORONA_SPITZ)
                    .appendMultiSegment(TextureSegment.CORONA_SPITZ_POD)
                    .appendMultiSegment(TextureSegment.CORONA_PUNKT)
                    .setSpitzeZoom(1.23f)
                    .addToHelper();

            // Uses only the body and spike segments, with extra constructor arguments (5, 0, 0)
            // and a spike zoom of 3.0.
            tex_korona_shot_big = new CoronaTexture(context, 5, 0, 0)
                    .name("koronavir-big")
                    .appendSegment(TextureSegment.CORONA_TELO)
                    .appendMultiSegment(TextureSegment.CORONA_SPITZ)
                    .setSpitzeZoom(3.0f)
                    .addToHelper();
            // KORONÁŘ SHOT
            tex_korona_shot = new CoronaTexture(context, 3, 0, 0)
                    .name("koronavir-small")
                    .appendSegment(TextureSegment.CORONA_TELO)
                    .appendMultiSegment(TextureSegment.CORONA_SPITZ)
                    .setSpitzeZoom(5.0f)
                    .addToHelper();


            // The bonus and lightning textures below all share this stage index.
            i++;
            // BONUS
            tex_bonus_med = new MultisegmentTexture(context)
                    .name("bonusfood-med")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_MEDIKIT)
                    .addToHelper();
            // BONUS 1-5
            tex_bonus_1 = new MultisegmentTexture(context)
                    .name("bonusfood1")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_FLEK_1)
                    .addToHelper();
            // BONUS 1-5
            tex_bonus_2 = new MultisegmentTexture(context)
                    .name("bonusfood2")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_FLEK_2)
                    .addToHelper();
            // BONUS 1-5
            tex_bonus_3 = new MultisegmentTexture(context)
                    .name("bonusfood3")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_FLEK_3)
                    .addToHelper();
            // BONUS 1-5
            tex_bonus_4 = new MultisegmentTexture(context)
                    .name("bonusfood4")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_FLEK_4)
                    .addToHelper();
            // BONUS 1-5
            tex_bonus_5 = new MultisegmentTexture(context)
                    .name("bonusfood5")
                    .appendSegment(TextureSegment.BONUS_TELO)
                    .appendSegment(TextureSegment.BONUS_FLEK_5)
                    .addToHelper();
            // ZELENÝ LASER Lightning
            tex_laser_lightning = new MultisegmentTexture(context)
                    .name("laser-green-lightning")
                    .appendSegment(TextureSegment.LASER_LIGHTNING_1)
                    .appendSegment(TextureSegment.LASER_LIGHTNING_2)
                    .appendSegment(TextureSegment.LASER_LIGHTNING_3)
                    .appendSegment(TextureSegment.LASER_LIGHTNING_4)
                    .appendSegment(TextureSegment.LASER_LIGHTNING_5)
                    .addToHelper();


            // Last stage. A failure here logs erridx=9, after all earlier textures are already
            // assigned.
            i++;
            // One-segment multisegment texture.
            tex_radioaktiv = new MultisegmentTexture(context)
                    .name("tex-radioaktiv")
                    .appendSegment(TextureSegment.RADIOAKTIV)
                    .addToHelper();

            // Final memory report, reached only if every stage succeeded.
            CoreApplication.memInfo();

        } catch (Exception e) {
            // Only Exception subclasses are caught, so Errors such as OutOfMemoryError pass to the
            // caller. If the exception has no message, String.format writes "null" for err.
            // Locale.ENGLISH keeps the number formatting of erridx independent of the device
            // locale.
            CoreApplication.logMsg(String.format(Locale.ENGLISH,
                    "SeattleServerGameHelper.loadBitmaps() erridx=%d err=%s", i, e.getMessage()), true);
        }
    }

}
