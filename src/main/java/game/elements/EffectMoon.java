/*
 * Moon element. The constructor draws a white disc, tints it, and places it at x 150 and 15% of
 * the game height, behind other elements at z -1, with a 3 s fade. gameStep moves it toward x 850
 * while the game is not paused. videoJupiter is read only in the constructor, so a change affects
 * only moons created afterwards.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import display.gl.BitmapTexture;

import game.BaseGame;
import game.GameHelper;

/**
 * A moon (a pale disc, or an orange Jupiter when videoJupiter is set at construction) that fades
 * in, drifts slowly across the upper sky for 20 s and then leaves by itself.
 */
public class EffectMoon extends SceneElement {
    /** When set before the moon effect is created, the effect uses its Jupiter variant. */
    public static boolean videoJupiter = false;

    private static final double CROSSING_TIME = 20.0;
    private static final float START_X = 150f, END_X = 850f;

    private double age = 0;

    public EffectMoon() {
        setName(videoJupiter ? "effect-jupiter" : "effect-moon");
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        new Canvas(bitmap).drawCircle(32, 32, 30, paint);
        setGlElement(new BitmapTexture(bitmap).name(getName()));
        setColor(videoJupiter ? 0xFFE0A060 : 0xFFF0F0D8);
        float side = videoJupiter ? 160f : 110f;
        getSize().set(side, side);
        getPosition().set(START_X, GameHelper.GAME_HEIGHT * 0.15f);
        setzOrder(-1);
        setFadeInterval(3.0);
    }

    /** Drifts from left to right; leaves over 3 s once it has crossed. */
    @Override
    public void gameStep(double seconds) {
        super.gameStep(seconds);
        // A finished moon is not moved any further.
        if (getElementState() == State.DONE)
            return;
        // While paused, age does not advance, so the moon holds still and its crossing takes
        // longer.
        if (BaseGame.state() != null && BaseGame.state().isGamePaused())
            return;
        // age counts every unpaused step from the first, including the fade-in.
        age += seconds;
        // Linear in time and clamped at the end: after 10 s x = 150 + 700 × 0.5 = 500, and from 20
        // s on x stays at 850.
        getPosition().x = START_X + (END_X - START_X) * (float) Math.min(1.0, age / CROSSING_TIME);
        // The LEAVING check keeps the 3 s leave from being restarted on every later step.
        if (age >= CROSSING_TIME && getElementState() != State.LEAVING)
            elementLeave(3.0);
    }
}
