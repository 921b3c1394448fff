/*
 * Stores its settings until render, which maps the two vertices through scale and position into a
 * reused array. render then sets the GL line width and draws through GLTexture.draw with no
 * texture, so the shared program, projection and blending apply.
 */
package display.gl;

import android.opengl.GLES20;

/**
 * A single line segment (or any primitive of two vertices) in a solid colour. The vertices are
 * scaled by the scale and moved by the position; both callers use (0,0) and (1,1), so the
 * vertices are field coordinates.
 */
public class GLLine {
    private final float[] vertices = new float[4];
    /**
     * Reused on every render, so drawing allocates nothing.
     */
    private final float[] drawn = new float[4];
    private float posX, posY;
    private float scaleX = 1, scaleY = 1;
    private int color = 0xFFFFFFFF;
    /**
     * In draw it is clamped to 0..1 and multiplied with the colour's own alpha.
     */
    private float alpha = 1f;
    private int shapeType = GLES20.GL_LINES;
    private float width = 1f;
    private String name = "";

    public GLLine() {
    }

    public void setColor(int argb) {
        color = argb;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    /**
     * @param shapeType GL primitive, e.g. GLES20.GL_LINES (1).
     */
    public void setShapeType(int shapeType) {
        this.shapeType = shapeType;
    }

    /**
     * @param width Line width in pixels.
     */
    public void setWidth(float width) {
        this.width = width;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Sets the segment from (x1,y1) to (x2,y2).
     */
    public void setVertices(float x1, float y1, float x2, float y2) {
        vertices[0] = x1;
        vertices[1] = y1;
        vertices[2] = x2;
        vertices[3] = y2;
    }

    /**
     * Draws the segment now.
     */
    public void render() {
        for (int i = 0; i < 4; i += 2) {
            // For example, position (10, 20), scale (2, 1) and vertex (5, 5) give (20, 25).
            drawn[i] = posX + vertices[i] * scaleX;
            drawn[i + 1] = posY + vertices[i + 1] * scaleY;
        }
        // Line width is global GL state, so it is set on every draw; the GL implementation may
        // clamp it to its supported range.
        GLES20.glLineWidth(width);
        // Two vertices, no texture coordinates and texture 0 give a flat colour in the chosen
        // primitive.
        GLTexture.draw(shapeType, drawn, 2, null, 0, false, color, alpha);
    }
}
