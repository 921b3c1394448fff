/*
 * Debug marker element. The constructor draws a white arrow or cross into a square bitmap, wraps
 * it in a texture, and sets the size and position. renderSelf skips drawing while crossMarks is
 * off, but the marker is still stepped like any element.
 */
package game.elements;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import app.BaseActivity;
import display.gl.BitmapTexture;

/**
 * A debug marker drawn at its position with its rotation, size and colour: shape 1 is an arrow
 * pointing along the rotation (0 degrees = +x), shape 0 a cross. The white shape is drawn into
 * its own bitmap of bitmapSize pixels and tinted by the colour. Shown while the "cross_marks" setting is on.
 */
public class CrossMark extends SceneElement {
    CrossMark(int shape, int bitmapSize, float x, float y) {
        setName(shape == 1 ? "arrow-mark" : "cross-mark");
        // The side is at least 8 px; n is also the size the element is given.
        int n = Math.max(8, bitmapSize);
        Bitmap bitmap = Bitmap.createBitmap(n, n, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        // The stroke is a tenth of the side, so the shape's weight scales with the bitmap.
        paint.setStrokeWidth(n / 10f);
        if (shape == 1) {
            // The shaft runs from 10% to 70% of the width along the middle. The head triangle has
            // its tip at 95% and its base at 60%, overlapping the shaft's end.
            canvas.drawLine(n * 0.1f, n / 2f, n * 0.7f, n / 2f, paint);
            Path head = new Path();
            head.moveTo(n * 0.95f, n / 2f);
            head.lineTo(n * 0.6f, n * 0.25f);
            head.lineTo(n * 0.6f, n * 0.75f);
            head.close();
            canvas.drawPath(head, paint);
        } else {
            // Two diagonals, each with a 10% margin at both ends.
            canvas.drawLine(n * 0.1f, n * 0.1f, n * 0.9f, n * 0.9f, paint);
            canvas.drawLine(n * 0.9f, n * 0.1f, n * 0.1f, n * 0.9f, paint);
        }
        setGlElement(new BitmapTexture(bitmap).name(getName()));
        getSize().set(n, n);
        getPosition().set(x, y);
    }

    @Override
    public void renderSelf() {
        if (BaseActivity.crossMarks) super.renderSelf();
    }
}
