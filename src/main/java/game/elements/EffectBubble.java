/*
 * Floating text element. Each step moves it up 40 units per second during the operating phase and
 * the fade-out. After lifetime seconds of operating, it starts a 0.5 s leave. renderSelf rebuilds
 * the text bitmap once after each setText or setDrawTextSize; the first rebuild creates the
 * texture, and later ones refill it.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;

import display.gl.BitmapTexture;

/**
 * A short floating text (score, bonus name) that rises from where it was made, fades out and
 * leaves the scene by itself. The white text is drawn into a bitmap and tinted by the colour.
 */
public class EffectBubble extends SceneElement {
    private static final double DEFAULT_LIFETIME = 1.5;
    private static final float RISE_SPEED = 40f;

    private final double lifetime;
    private double age = 0;
    private String text = "";
    private float textSize = 36f;
    private boolean textChanged = true;
    private BitmapTexture texture = null;

    /**
     * Starts at a copy of position; lifetime is in seconds before the bubble fades out (a value
     * of 0 or less uses 1.5 s).
     */
    public EffectBubble(PointF position, int lifetime) {
        setName("effect-bubble");
        getPosition().set(position);
        // lifetime is an int, so only whole seconds can be given; 0 or less selects 1.5 s.
        this.lifetime = lifetime > 0 ? lifetime : DEFAULT_LIFETIME;
        // The 0.2 s fade-in comes before OPERATING, so the leave starts 0.2 s plus the lifetime
        // after the first step.
        setFadeInterval(0.2);
        setzOrder(90);
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        textChanged = true;
    }

    /** Text height in game units. */
    public void setDrawTextSize(int size) {
        textSize = size;
        textChanged = true;
    }

    /** Rises while it lives, then leaves over 0.5 s. */
    @Override
    public void gameStepOperate(double seconds) {
        super.gameStepOperate(seconds);
        // age grows only in the operating phase, since this hook runs only then.
        age += seconds;
        // Lowering y moves the bubble up: 60 units over the default 1.5 s, then 20 more during the
        // 0.5 s fade-out.
        getPosition().y -= RISE_SPEED * (float) seconds;
        // Reaching the lifetime switches the bubble to LEAVING, so this hook is not called again.
        if (age >= lifetime)
            elementLeave(0.5);
    }

    @Override
    public void gameStepFadeOut(double seconds) {
        super.gameStepFadeOut(seconds);
        // The bubble keeps rising while it fades, so its motion does not stop when the leave
        // starts.
        getPosition().y -= RISE_SPEED * (float) seconds;
    }

    /** Redraws the text bitmap when the text changed, then draws it. */
    @Override
    public void renderSelf() {
        if (textChanged) {
            // The flag is cleared first, so the bitmap is rebuilt only once per change.
            textChanged = false;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSize);
            paint.setFakeBoldText(true);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The width comes from the measured text and the height from ascent to descent, each
            // at least 1 px, so createBitmap gets a positive size even for empty text.
            int w = Math.max(1, (int) Math.ceil(paint.measureText(text)));
            int h = Math.max(1, (int) Math.ceil(fm.descent - fm.ascent));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // The ascent is negative, so a baseline at -ascent puts the tallest glyphs against the
            // top edge.
            new Canvas(bitmap).drawText(text, 0, -fm.ascent, paint);
            if (texture == null) {
                texture = new BitmapTexture(bitmap).name(getName());
                setGlElement(texture);
            } else {
                // Later changes hand a new bitmap to the same texture object instead of creating
                // another.
                texture.setBitmap(bitmap);
            }
            // The element size equals the bitmap in pixels, so the text size also sets the drawn
            // size.
            getSize().set(w, h);
        }
        super.renderSelf();
    }
}
