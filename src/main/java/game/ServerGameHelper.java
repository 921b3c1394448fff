/*
 * Holds the textures and level icons shared by the games on the game device.
 * setBackgroundResourceId must be called before loadBitmaps. loadBitmaps loads a fixed set of
 * drawables plus the optional background, names each texture and registers it through addTexture.
 * Texture fields that loadBitmaps does not assign are not loaded by this class.
 */
package game;

import android.content.Context;
import android.graphics.Bitmap;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;

/**
 * Helper of the game device: the shared textures the games only read, the level icons and the background.
 */
public class ServerGameHelper extends GameHelper {

    /** Slot n holds the icon of level n + 1 (loaded by the game). */
    Bitmap[] icon_game_level;

    BitmapTexture tex_arrow_white, tex_herz;
    BitmapTexture tex_fish_y, tex_fish_by, tex_meduza_single, tex_komar_single, tex_moucha_single;
    BitmapTexture tex_shark_b, tex_shark_g, tex_muf_green, tex_helicopter, tex_ship, tex_dolar;
    /** The static game background, from setBackgroundResourceId. */
    BitmapTexture tex_background;

    /**
     * 0 means no background; loadBitmaps then leaves tex_background unset.
     */
    private int backgroundResourceId = 0;

    /** Drawable of the static game background; set before loadBitmaps. */
    public void setBackgroundResourceId(int drawableId) {
        backgroundResourceId = drawableId;
    }

    /** Loads the shared textures. Runs at start-up, off the GL thread: the upload happens on the first draw. */
    public void loadBitmaps(Context context) {
        tex_dolar = load(context, R.drawable.dolar, "dolar");
        tex_shark_b = load(context, R.drawable.shark_b, "shark_b");
        tex_shark_g = load(context, R.drawable.shark_g, "shark_g");
        tex_muf_green = load(context, R.drawable.muf_green, "muf_green");
        tex_helicopter = load(context, R.drawable.helicopter, "helicopter");
        tex_ship = load(context, R.drawable.ship, "ship");
        // The background loads only when an id was already set, so setting one later has no effect
        // until loadBitmaps runs again.
        if (backgroundResourceId != 0) tex_background = load(context, backgroundResourceId, "background");
    }

    private BitmapTexture load(Context context, int drawableId, String name) {
        BitmapTexture t = new BitmapTexture(context, drawableId);
        t.name(name);
        // Each texture is registered with the helper as well as returned to its field.
        addTexture(t);
        return t;
    }
}
