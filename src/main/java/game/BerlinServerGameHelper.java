/*
 * Loads the game's textures in one pass: the base helper's bitmaps, two shared single bitmaps, the
 * segmented textures and four single part bitmaps. The counter erridx marks how far loading got,
 * so the log line written on any exception names the stage. Loading stops at the first exception,
 * and every field not yet reached keeps its previous value. A memory report is logged only when
 * all loads succeed.
 */
package game;

import android.content.Context;
import android.graphics.BitmapFactory;

import app.CoreApplication;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;
import display.gl.MultisegmentTexture;

import game.graphics.TextureSegment;

import java.util.Locale;

public class BerlinServerGameHelper extends ServerGameHelper {

    /**
     * Segmented textures whose segment count equals the number of appendSegment calls below. The
     * count ranges from one (zeppelin, auto3 to auto5, motorka, tuktuk) up to six (plant0).
     */
    MultisegmentTexture tex_zeppelin, tex_ballon0, tex_ballon1,
            tex_chodec, tex_kolo, tex_auto0, tex_auto1, tex_auto2, tex_auto3, tex_auto4, tex_auto5,
            tex_motorka, tex_tuktuk, tex_jezdec, tex_wagen, tex_velo,
            tex_stozar0, tex_stozar1, tex_plant0, tex_plant1, tex_vetrak0;
    // TODOOOOO udelat z tex_stozar_dil0 MultisegmentTexture
    BitmapTexture tex_stozar_dil0, tex_stozar_dil1, tex_vetrak_dil0, tex_vetrak_dil1;

    /**
     * Every exception is caught and only logged, so callers get no failure signal and must not
     * assume all fields are set.
     */
    public void loadBitmaps(Context context) {
        // A value of 0 in the log means the base load failed, 1 means the Options or the first two
        // bitmaps failed, and 2 means anything after.
        int erridx=0;
        try {
            // The base textures load first; a failure here leaves erridx at 0.
            super.loadBitmaps(context);
            erridx++;/*1*/
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inScaled = false;
            // These two fields are declared in the base helper and load from the imported R class,
            // not the project resources used further down.
            tex_arrow_white = new BitmapTexture(context, R.drawable.arrow_white) .name("arrow_white");
            tex_herz = new BitmapTexture(context, R.drawable.herz) .name("herz");
            erridx++;/*2*/
            // Segments are appended in the order given, and addToHelper comes last on each chain,
            // after all segments are in place.
            tex_zeppelin = new MultisegmentTexture(context) .name("zeppelin") .appendSegment(TextureSegment.ZEPPELIN) .addToHelper();
            tex_ballon0 = new MultisegmentTexture(context) .name("balón0") .appendSegment(TextureSegment.BALLON00).appendSegment(TextureSegment.BALLON01) .addToHelper();
            tex_ballon1 = new MultisegmentTexture(context) .name("balón1") .appendSegment(TextureSegment.BALLON10).appendSegment(TextureSegment.BALLON11) .addToHelper();
            tex_chodec = new MultisegmentTexture(context) .name("chodec0") .appendSegment(TextureSegment.CHODEC0).appendSegment(TextureSegment.CHODEC1).appendSegment(TextureSegment.CHODEC2).appendSegment(TextureSegment.CHODEC3) .addToHelper();
            tex_kolo = new MultisegmentTexture(context) .name("kolo0") .appendSegment(TextureSegment.KOLO0).appendSegment(TextureSegment.KOLO1) .addToHelper();
            tex_auto0 = new MultisegmentTexture(context) .name("auto0") .appendSegment(TextureSegment.AUTO00).appendSegment(TextureSegment.AUTO01).appendSegment(TextureSegment.AUTO02).appendSegment(TextureSegment.AUTO03) .addToHelper();
            tex_auto1 = new MultisegmentTexture(context) .name("auto1") .appendSegment(TextureSegment.AUTO10).appendSegment(TextureSegment.AUTO11).appendSegment(TextureSegment.AUTO12).appendSegment(TextureSegment.AUTO13) .addToHelper();
            tex_auto2 = new MultisegmentTexture(context) .name("auto2") .appendSegment(TextureSegment.AUTO20).appendSegment(TextureSegment.AUTO21).appendSegment(TextureSegment.AUTO22).appendSegment(TextureSegment.AUTO23) .addToHelper();
            tex_auto3 = new MultisegmentTexture(context) .name("auto3") .appendSegment(TextureSegment.AUTO30) .addToHelper();
            tex_auto4 = new MultisegmentTexture(context) .name("auto4") .appendSegment(TextureSegment.AUTO40) .addToHelper();
            tex_auto5 = new MultisegmentTexture(context) .name("auto5") .appendSegment(TextureSegment.AUTO50) .addToHelper();
            tex_motorka = new MultisegmentTexture(context) .name("moto0") .appendSegment(TextureSegment.MOTORKA0) .addToHelper();
            tex_tuktuk = new MultisegmentTexture(context) .name("tuktuk") .appendSegment(TextureSegment.TUKTUK) .addToHelper();
            tex_jezdec = new MultisegmentTexture(context) .name("jezdec0") .appendSegment(TextureSegment.JEZDEC0).appendSegment(TextureSegment.JEZDEC1) .addToHelper();
            tex_wagen = new MultisegmentTexture(context) .name("wagen0") .appendSegment(TextureSegment.WAGEN0).appendSegment(TextureSegment.WAGEN1).appendSegment(TextureSegment.WAGEN2).appendSegment(TextureSegment.WAGEN3) .addToHelper();
            tex_velo = new MultisegmentTexture(context) .name("velo0") .appendSegment(TextureSegment.VELOCIPED0).appendSegment(TextureSegment.VELOCIPED1) .addToHelper();
            tex_stozar0 = new MultisegmentTexture(context) .name("stožár0") .appendSegment(TextureSegment.STOZAR00).appendSegment(TextureSegment.STOZAR01).appendSegment(TextureSegment.STOZAR02).appendSegment(TextureSegment.STOZAR03) .addToHelper();
            tex_stozar1 = new MultisegmentTexture(context) .name("stožár1") .appendSegment(TextureSegment.STOZAR10).appendSegment(TextureSegment.STOZAR11).appendSegment(TextureSegment.STOZAR12).appendSegment(TextureSegment.STOZAR13) .addToHelper();
            // plant0 takes six segments and plant1 five, so the two have different segment counts.
            tex_plant0 = new MultisegmentTexture(context) .name("nuclear-power-plant0") .appendSegment(TextureSegment.PLANT00).appendSegment(TextureSegment.PLANT01).appendSegment(TextureSegment.PLANT02).appendSegment(TextureSegment.PLANT03).appendSegment(TextureSegment.PLANT04).appendSegment(TextureSegment.PLANT05) .addToHelper();
            tex_plant1 = new MultisegmentTexture(context) .name("refinery-plant0") .appendSegment(TextureSegment.PLANT10).appendSegment(TextureSegment.PLANT11).appendSegment(TextureSegment.PLANT12).appendSegment(TextureSegment.PLANT13).appendSegment(TextureSegment.PLANT14) .addToHelper();
            tex_vetrak0 = new MultisegmentTexture(context) .name("větrák0") .appendSegment(TextureSegment.VETRAK00).appendSegment(TextureSegment.VETRAK01) .addToHelper();
            // The fully qualified R is needed because the imported R points to a different package
            // without these drawables.
            tex_stozar_dil0 = new BitmapTexture(context, cz.broukpytlik.berlinproject.R.drawable.stozar_part0) .name("stozar-dil0");
            tex_stozar_dil1 = new BitmapTexture(context, cz.broukpytlik.berlinproject.R.drawable.stozar_part1) .name("stozar-dil1");
            tex_vetrak_dil0 = new BitmapTexture(context, cz.broukpytlik.berlinproject.R.drawable.vetrnik_part0) .name("vetrak-dil0");
            tex_vetrak_dil1 = new BitmapTexture(context, cz.broukpytlik.berlinproject.R.drawable.vetrnik_part1) .name("vetrak-dil1");
            // Reached only when every load above succeeded, because an exception jumps straight to
            // the catch.
            CoreApplication.memInfo();
        }
        catch (Exception e) {
            // For example, a failure while building tex_kolo logs erridx=2. Locale.ENGLISH keeps
            // the number format the same on every device, and a null message prints as "null".
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinServerGameHelper.loadBitmaps() erridx=%d err=%s", erridx, e.getMessage()), true);
        }
    }

}
