/*
 * Feeds a bitmap to GLTexture, which uploads it on the GL thread at the first draw. The bitmap's
 * pixel size serves as the natural size while no scale is set. Replacing the bitmap clears the
 * initialised flag, so the next render uploads the new picture and deletes the old texture.
 */
package display.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * A quad showing one bitmap: a drawable decoded without density scaling, or a given bitmap.
 * While no scale is set it is drawn at the bitmap's pixel size.
 */
public class BitmapTexture extends GLTexture {
    private Bitmap bitmap;

    /**
     * Decodes the drawable now (no GL context needed); the upload happens at the first draw.
     */
    public BitmapTexture(Context context, int drawableResId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the file's own pixel size whatever the screen density, so the natural size matches
        // the image file.
        options.inScaled = false;
        bitmap = BitmapFactory.decodeResource(context.getResources(), drawableResId, options);
    }

    public BitmapTexture(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public BitmapTexture name(String name) {
        super.name(name);
        return this;
    }

    /**
     * Replaces the picture; it is uploaded again at the next draw.
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The next render uploads again, deleting the old GL texture when it belongs to the
        // current surface.
        setInitialized(false);
    }

    /**
     * @return Bitmap width in pixels (0 without a bitmap).
     */
    public int getWidth() {
        return bitmap == null ? 0 : bitmap.getWidth();
    }

    /**
     * @return Bitmap height in pixels (0 without a bitmap).
     */
    public int getHeight() {
        return bitmap == null ? 0 : bitmap.getHeight();
    }

    @Override
    protected Bitmap getBitmap() {
        return bitmap;
    }

    @Override
    protected float[] naturalSize() {
        // For example, a 64 x 32 bitmap with no scale set draws as 64 x 32 field units; without a
        // bitmap the quad is 0 x 0.
        return new float[]{getWidth(), getHeight()};
    }
}
