/*
 * Renders a smoke video masked so it does not cover its power structure, using only the blend
 * function and the framebuffer alpha channel. render() saves the current blend factors and clears
 * destination alpha over the play area. It then writes the structure's primary and secondary
 * colour segments into alpha with colour writes suppressed. Finally it draws the video once per
 * smoke node of the structure's mover, adding colour only where that alpha is low, and restores
 * the saved factors. setMaskStructure must be called before render(), since drawSmoke reads the
 * structure without a null check.
 */
package game.elements;

import android.graphics.Color;
import android.opengl.GLES20;
import android.util.SparseArray;

import app.BaseApplication;

import cz.broukpytlik.neonbase.R;

import display.gl.BitmapTexture;
import display.gl.GLRect;
import display.gl.MultisegmentTexture;

import game.GameHelper;
import game.graphics.ColorCategory;
import game.movement.NodeMover;

public class MaskedVideoElement extends VideoElement {
    /**
     * Four corners of a unit square; drawQuad scales it to the requested width and height.
     */
    private final float[] quadVertices = new float[]{0, 0, 1, 0, 0, 1, 1, 1};
    private final GLRect glQuad = new GLRect();

    private MultisegmentTexture maskTexture = null;
    PowerStructure maskStructure = null;
    /**
     * Saved blend factors in glBlendFuncSeparate order: source RGB, destination RGB, source alpha,
     * destination alpha.
     */
    private final int[] last_blend_mode = new int[4];
    BitmapTexture bitmapTexture;

    public MaskedVideoElement() {
        super();
        bitmapTexture = new BitmapTexture(BaseApplication.instance().getApplicationContext(), R.drawable.white).name("white");
        bitmapTexture.setAlpha(1f);
        initQuad();
    }

    private void drawRect(float x, float y, float w, float h, int color) {
        bitmapTexture.setPosition(x, y);
        bitmapTexture.setScale(w, h);
        bitmapTexture.setColor(color);
        bitmapTexture.render();
    }

    private void initQuad() {
        glQuad.setVertices(quadVertices);
    }

    private void drawQuad(float x, float y, float w, float h, int color) {
        glQuad.setPosition(x, y);
        glQuad.setScale(w, h);
        glQuad.setColor(color);
        glQuad.render();
    }

    /**
     * Caches the structure's texture so renderMask can switch its segments without fetching it
     * again each frame.
     */
    public void setMaskStructure(PowerStructure maskStructure) {
        this.maskStructure = maskStructure;
        this.maskTexture = maskStructure.getTexture();
    }

    /**
     * A segment is shown only if one of its layers is primary or secondary coloured, and it is
     * forced fully opaque, so only those parts mark the mask.
     */
    public void renderMask() {
        if (maskTexture != null) {
            for (MultisegmentTexture.SegmentInfo seg : maskTexture.getSegments()) {
                MultisegmentTexture.TextureInfo texs[] = seg.getTextures();
                boolean visible = false;
                for (MultisegmentTexture.TextureInfo t : texs) {
                    if (t.getTextureLayer().getColorCategory() == ColorCategory.PRIMARY_COLOR ||
                            t.getTextureLayer().getColorCategory() == ColorCategory.SECONDARY_COLOR) {
                        visible = true;
                        break;
                    }
                }
                seg.setVisible(visible);
                seg.setAlpha(1f);
            }
        }
        if (maskStructure != null) {
            this.maskStructure.setNormalBlending(false);
            this.maskStructure.renderSelf();
            this.maskStructure.setNormalBlending(true);
        }
    }

    /**
     * Draws the same video frame once per node, resizing and repositioning this element each time.
     * For example, zoom 0.77 gives a width of 1000 × 0.77 / 3 ≈ 256.7. The last node's size and
     * position remain afterwards.
     */
    public void drawSmoke() {
        SparseArray<NodeMover.Node> nodes = maskStructure.getSmokeVideoMover().getNodes();
        for (int i = 0; i < nodes.size(); i += 1) {
            PowerStructure.SmokeVideoMover.VideoNode node =
                    (PowerStructure.SmokeVideoMover.VideoNode) nodes.valueAt(i);
            getSize().set(1000 * node.zoom / 3f, GameHelper.GAME_HEIGHT * node.zoom / 3f);
            setFlipX(maskStructure.getFlipX());
            getPosition().set(node.getTarget().x, node.getTarget().y - getSize().y / 2);
            super.render();
        }
    }

    @Override
    public void render() {
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_RGB, last_blend_mode, 0);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_RGB, last_blend_mode, 1);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_SRC_ALPHA, last_blend_mode, 2);
        GLES20.glGetIntegerv(GLES20.GL_BLEND_DST_ALPHA, last_blend_mode, 3);

        // With these factors colour is kept and destination alpha becomes zero, so this full-area
        // quad only resets the mask.
        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE,
                GLES20.GL_ZERO, GLES20.GL_ZERO);

        drawQuad(0, 0, 1000, GameHelper.GAME_HEIGHT, Color.WHITE);

        // Colour stays unchanged while mask alpha accumulates as srcA² + dstA, marking where the
        // structure is drawn.
        GLES20.glBlendFuncSeparate(GLES20.GL_ZERO, GLES20.GL_ONE,
                GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);

        renderMask();

        // Smoke colour is scaled by 1 − dstA, so it disappears behind the masked structure.
        // Destination alpha becomes dstA².
        GLES20.glBlendFuncSeparate(GLES20.GL_ONE_MINUS_DST_ALPHA, GLES20.GL_ONE,
                GLES20.GL_ZERO, GLES20.GL_DST_ALPHA);

        drawSmoke();

        GLES20.glBlendFuncSeparate(last_blend_mode[0], last_blend_mode[1],
                last_blend_mode[2], last_blend_mode[3]);
    }
}
