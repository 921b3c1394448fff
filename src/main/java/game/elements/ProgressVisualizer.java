/*
 * Draws a pie-shaped progress indicator into a 64 by 64 bitmap and shows it as its GL element.
 * Callers set the total, the progress and the step count, then call updateGraphic(), which redraws
 * only when the number of filled steps changed. The first drawing call creates the BitmapTexture;
 * later calls swap its bitmap.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import display.gl.BitmapTexture;

/**
 * A round progress indicator: a pie whose filled part shows progress / total value, in whole
 * steps (the full circle has the steps given by setStep()). Drawn white into a bitmap and tinted by the colour.
 */
public class ProgressVisualizer extends SceneElement {
    private static final int BITMAP_SIZE = 64;

    private float totalValue = 1f;
    private float progress = 0f;
    private float step = 20f;
    /**
     * -1 matches no real step count, so the first updateGraphic() always draws, even when nothing
     * is filled.
     */
    private int drawnSteps = -1;
    private BitmapTexture texture = null;

    ProgressVisualizer() {
        setName("progress-visualizer");
    }

    public void setTotalValue(float totalValue) {
        this.totalValue = totalValue;
    }

    public float getTotalValue() {
        return totalValue;
    }

    /** Current value, in the units of the total value. */
    public void setProgress(float progress) {
        this.progress = progress;
    }

    /** Number of steps of the full circle. */
    public void setStep(float step) {
        this.step = step;
    }

    /** Redraws the pie when the number of filled steps changed. */
    public void updateGraphic() {
        int steps = Math.max(1, Math.round(step));
        // Progress is clamped to 0..1 of the total and rounded up to whole steps, so any progress
        // above zero fills at least one step; with step 20, progress 0.26 of 1 gives ceil(5.2) = 6
        // steps and a 108 degree sweep.
        float fraction = totalValue > 0 ? Math.max(0f, Math.min(1f, progress / totalValue)) : 0f;
        int filled = (int) Math.ceil(fraction * steps);
        if (filled == drawnSteps)
            return;
        drawnSteps = filled;
        Bitmap bitmap = Bitmap.createBitmap(BITMAP_SIZE, BITMAP_SIZE, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The arc starts at -90 degrees, the top in Android's clockwise angles, and the 2 pixel
        // inset keeps the pie's edge inside the bitmap.
        new Canvas(bitmap).drawArc(new RectF(2, 2, BITMAP_SIZE - 2, BITMAP_SIZE - 2), -90f, 360f * filled / steps, true, paint);
        if (texture == null) {
            texture = new BitmapTexture(bitmap).name(getName());
            setGlElement(texture);
        } else {
            texture.setBitmap(bitmap);
        }
    }
}
