/*
 * Draws a solid triangle strip. setVertices copies the shape and sizes a matching output array.
 * render maps each pair through scale and position and passes the result to GLTexture.draw with no
 * texture and alpha 1.
 */
package display.gl;

import android.opengl.GLES20;

/**
 * A flat polygon in a solid colour, given as a triangle strip of (x, y) pairs that are scaled by
 * the scale and moved by the position. Drawn with the caller's blend function.
 */
public class GLRect {
    private float[] vertices = new float[0];
    private float[] drawn = new float[0];
    private float posX, posY;
    private float scaleX = 1, scaleY = 1;
    private int color = 0xFFFFFFFF;

    public GLRect() {
    }

    /**
     * @param xy Triangle strip as x, y pairs.
     */
    public void setVertices(float[] xy) {
        // The copy keeps later changes to the caller's array from moving the shape; drawn is
        // resized to match.
        vertices = xy.clone();
        drawn = new float[xy.length];
    }

    /**
     * Translation of the vertex (0,0).
     */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setColor(int argb) {
        color = argb;
    }

    /**
     * Draws the polygon now.
     */
    public void render() {
        // The i + 1 bound skips a trailing odd value, and vertices.length / 2 below drops it from
        // the count as well.
        for (int i = 0; i + 1 < vertices.length; i += 2) {
            drawn[i] = posX + vertices[i] * scaleX;
            drawn[i + 1] = posY + vertices[i + 1] * scaleY;
        }
        // An empty shape has count 0, and draw returns without drawing; alpha 1 leaves only the
        // colour's own alpha.
        GLTexture.draw(GLES20.GL_TRIANGLE_STRIP, drawn, vertices.length / 2, null, 0, false, color, 1f);
    }
}
