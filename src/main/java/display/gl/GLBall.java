/*
 * Builds one 32 x 32 alpha-falloff bitmap lazily, the first time any instance asks for it. All
 * instances then return that same bitmap, while each instance uploads its own GL texture from it.
 */
package display.gl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * The generic shot texture: a round white blob with a soft edge, made in code, tinted by the
 * element colour.
 */
public class GLBall extends GLTexture {
    private static final int SIZE = 32;
    private static Bitmap ball;

    public GLBall() {
    }

    @Override
    protected Bitmap getBitmap() {
        // The class lock makes the one-time build hold even if more than one thread asks at once.
        synchronized (GLBall.class) {
            if (ball == null) {
                ball = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
                // c is 15.5, the point between the two middle pixels, so the blob is symmetric.
                float c = (SIZE - 1) / 2f;
                for (int y = 0; y < SIZE; y++) {
                    for (int x = 0; x < SIZE; x++) {
                        // The distance is divided by 16, so r is 0 at the centre and 1 at 16
                        // pixels out.
                        double r = Math.hypot(x - c, y - c) / (SIZE / 2f);
                        // Alpha is (1 - r) * 3 clamped to 0..1: fully opaque up to r = 2/3, then
                        // fading out by r = 1. For example, r = 0.8 gives 0.6, which is alpha 153;
                        // the corners beyond r = 1 are transparent.
                        int a = (int) (255 * Math.max(0, Math.min(1, (1 - r) * 3)));
                        ball.setPixel(x, y, Color.argb(a, 255, 255, 255));
                    }
                }
            }
            return ball;
        }
    }
}
