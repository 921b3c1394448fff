/*
 * Builds layered, tintable sprites from segment definitions. append() records each segment in an
 * ordered set and in a map by its definition, and decodes the layer pictures into a static cache
 * shared by every instance. render() then walks the visible segments in order. It uploads each
 * layer picture to a per-instance GL texture on first use, and computes the layer's four corners
 * either from the segment pivot transform or from the texture's preset placement. The element
 * position, flips and rotation come last. upload() and deinit() drop the per-instance layer
 * textures of the current GL surface, so the next render() uploads them again.
 */
package display.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import app.CoreApplication;

import game.BaseGame;
import game.graphics.IColorCategory;
import game.graphics.ITextureSegment;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * A texture made of ordered segments, one per appended {@link ITextureSegment}. A segment holds
 * one {@link TextureInfo} per layer; each layer has a picture and a colour category, tinted with the
 * colour set for that category. Segments are shown, hidden, faded, rotated and scaled one by one.
 *
 * The texture is drawn in a square of side {@link #setSize(float)} centred at the position, turned
 * by the rotation and mirrored by the flips (after {@link #setTargetRectangleAspectRatio} the square
 * is fitted into the scale rectangle instead). Everything is read at draw time, so one instance can
 * serve many elements. Segment geometry is in units of the texture size, centred, y down.
 */
public class MultisegmentTexture extends GLTexture {

    /** Decoded layer pictures by drawable id, shared by all textures. */
    private static final Map<Integer, Bitmap> LAYER_BITMAPS = new HashMap<>();

    private final Context context;
    /**
     * Each new segment gets order segments.size(), so while nothing is removed the orders are 0,
     * 1, 2, … and never collide in the TreeSet.
     */
    private final TreeSet<SegmentInfo> segments = new TreeSet<>();
    /**
     * Appending the same definition twice keeps both segments in the set, but this map only points
     * to the later one.
     */
    private final Map<ITextureSegment, SegmentInfo> segmentsByDefinition = new HashMap<>();
    private final Map<IColorCategory, Integer> categoryColors = new HashMap<>();
    /** GL texture names of this texture's layer pictures by drawable id. */
    private final Map<Integer, Integer> layerTextureIds = new HashMap<>();
    /**
     * Surface generation the names in layerTextureIds belong to; -1 means none yet, so the first
     * releaseLayers deletes nothing.
     */
    private int layerGeneration = -1;
    /**
     * Stays 0 until setSize, in which case render() falls back to relX = relY = 1.
     */
    private float size;
    /**
     * Reused for every drawn layer, so render() allocates no corner arrays.
     */
    private final float[] quad = new float[8];

    /**
     * A layer of a segment: its picture, colour category and rectangle (centre and size in units of
     * the texture size).
     */
    public static class TextureLayer {
        final int drawableId;
        final IColorCategory colorCategory;
        final float cx, cy, w, h;

        public TextureLayer(int drawableId, IColorCategory colorCategory, float cx, float cy, float w, float h) {
            this.drawableId = drawableId;
            this.colorCategory = colorCategory;
            this.cx = cx;
            this.cy = cy;
            this.w = w;
            this.h = h;
        }

        public IColorCategory getColorCategory() {
            return colorCategory;
        }
    }

    /**
     * One drawn copy of a layer. With independent placement of its segment it is placed by the
     * preset fields: presetX/Y is the anchor (offset from the texture centre in field units at the
     * current size when presetPositionRelative, else absolute field coordinates drawn without the
     * element's position, rotation and flip), presetRotation in degrees, presetScaleX/Y multiply the
     * layer's size.
     */
    public static class TextureInfo {
        private final TextureLayer textureLayer;
        /**
         * Starts as the layer's category and is replaced by setupTextureColorCategory; colorOf
         * reads this field, not the layer's.
         */
        IColorCategory colorCategory;
        public boolean presetPositionRelative = false;
        public float presetX, presetY;
        public float presetRotation;
        public float presetScaleX = 1, presetScaleY = 1;

        public TextureInfo(TextureLayer textureLayer) {
            this.textureLayer = textureLayer;
            this.colorCategory = textureLayer.getColorCategory();
        }

        public TextureLayer getTextureLayer() {
            return textureLayer;
        }
    }

    /**
     * A segment: its layers and its per-frame parameters (visibility, alpha, rotation in degrees,
     * scale and pre-rotation in radians about the segment pivot, zoom). Ordered by append order.
     */
    public static class SegmentInfo implements Comparable<SegmentInfo> {
        private final ITextureSegment textureSegment;
        private final int order;
        /**
         * One entry per layer of the definition, in the same order as getLayers().
         */
        private final TextureInfo[] textures;
        boolean independent = false;
        boolean visible = true;
        float alpha = 1f;
        float rotation = 0f, scaleX = 1f, scaleY = 1f, preRotation = 0f, zoom = 1f;

        SegmentInfo(ITextureSegment textureSegment, int order) {
            this.textureSegment = textureSegment;
            this.order = order;
            TextureLayer[] layers = textureSegment.getLayers();
            textures = new TextureInfo[layers.length];
            for (int i = 0; i < layers.length; i++) {
                textures[i] = new TextureInfo(layers[i]);
            }
        }

        /**
         * @return One texture per layer (the templates of a multi segment).
         */
        public TextureInfo[] getTextures() {
            return textures;
        }

        public ITextureSegment getTextureSegment() {
            return textureSegment;
        }

        /**
         * Places each texture from its preset fields instead of the segment layout.
         */
        public void independentTexturePlacement() {
            independent = true;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public void setAlpha(float alpha) {
            this.alpha = alpha;
        }

        /**
         * @param rotationDeg Rotation about the pivot in degrees.
         */
        public void setChangingParameters(float rotationDeg, float scaleX, float scaleY) {
            this.rotation = rotationDeg;
            setChangingScale(scaleX, scaleY);
        }

        public void setChangingScale(float scaleX, float scaleY) {
            this.scaleX = scaleX;
            this.scaleY = scaleY;
        }

        /**
         * @param radians Rotation about the pivot applied before the changing scale.
         */
        public void setChangingPreRotation(float radians) {
            this.preRotation = radians;
        }

        public void setZoom(float zoom) {
            this.zoom = zoom;
        }

        public float getZoom() {
            return zoom;
        }

        /**
         * Plain segments draw their templates; MultiSegmentInfo overrides this with its drawn
         * copies.
         */
        TextureInfo[] texturesToDraw() {
            return textures;
        }

        @Override
        public int compareTo(SegmentInfo other) {
            // Only the append order counts, so the segment whose definition was appended first is
            // drawn first and ends up underneath.
            return Integer.compare(order, other.order);
        }
    }

    /**
     * A segment drawn as many copies of its layer templates: {@link #getTextures()} are the
     * templates, {@link #getTexturesToRender()} the copies actually drawn.
     */
    public static class MultiSegmentInfo extends SegmentInfo {
        private TextureInfo[] texturesToRender;

        MultiSegmentInfo(ITextureSegment textureSegment, int order) {
            super(textureSegment, order);
        }

        /**
         * Allocates a new empty array of n drawn textures.
         */
        public void allocMultiTextures(int n) {
            // Replaces any earlier array; its slots stay null until filled, and render() skips
            // null slots.
            texturesToRender = new TextureInfo[n];
        }

        /**
         * @return The internal array of drawn textures (null until allocated).
         */
        public TextureInfo[] getTexturesToRender() {
            return texturesToRender;
        }

        @Override
        TextureInfo[] texturesToDraw() {
            // Before allocMultiTextures the segment draws nothing.
            return texturesToRender == null ? new TextureInfo[0] : texturesToRender;
        }
    }

    public MultisegmentTexture(Context context) {
        this.context = context;
    }

    /**
     * Decodes its layers with the application context.
     */
    public MultisegmentTexture() {
        this(CoreApplication.instance());
    }

    @Override
    public MultisegmentTexture name(String name) {
        super.name(name);
        return this;
    }

    /**
     * Appends a plain segment built from the definition.
     */
    public MultisegmentTexture appendSegment(ITextureSegment segment) {
        // The order is taken before the add, so the first segment gets 0.
        return append(new SegmentInfo(segment, segments.size()));
    }

    /**
     * Appends a {@link MultiSegmentInfo} built from the definition.
     */
    public MultisegmentTexture appendMultiSegment(ITextureSegment segment) {
        return append(new MultiSegmentInfo(segment, segments.size()));
    }

    private MultisegmentTexture append(SegmentInfo info) {
        segments.add(info);
        segmentsByDefinition.put(info.getTextureSegment(), info);
        // Decodes now, on the appending thread, so render() only has to upload.
        for (TextureLayer layer : info.getTextureSegment().getLayers()) {
            loadLayerBitmap(layer.drawableId);
        }
        return this;
    }

    private void loadLayerBitmap(int drawableId) {
        synchronized (LAYER_BITMAPS) {
            // A picture already decoded by any instance is reused; without a context nothing is
            // decoded.
            if (LAYER_BITMAPS.containsKey(drawableId) || context == null) {
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Decodes at the resource's own pixel size instead of scaling it for the screen
            // density.
            options.inScaled = false;
            LAYER_BITMAPS.put(drawableId, BitmapFactory.decodeResource(context.getResources(), drawableId, options));
        }
    }

    /**
     * Registers the texture with the game helper (reset after a new GL surface) and prepares it
     * ({@link #init()}), so it can be drawn right away.
     */
    public MultisegmentTexture addToHelper() {
        // The helper may not exist yet; the texture is still prepared.
        if (BaseGame.helper() != null) {
            BaseGame.helper().addTexture(this);
        }
        init();
        return this;
    }

    /**
     * @return The segment appended for the definition, null when it was never appended.
     */
    public SegmentInfo getSegment(ITextureSegment segment) {
        return segmentsByDefinition.get(segment);
    }

    /**
     * @return The segments in append order.
     */
    public TreeSet<SegmentInfo> getSegments() {
        return segments;
    }

    /**
     * Colours every texture of the category, from the next draw on.
     */
    public void setColor(IColorCategory category, int argb) {
        // The ARGB value replaces any earlier one for the category and is multiplied channel by
        // channel with the texture colour.
        categoryColors.put(category, argb);
    }

    /**
     * Makes the texture's colour that of the category.
     */
    protected void setupTextureColorCategory(IColorCategory category, TextureInfo info) {
        info.colorCategory = category;
    }

    /**
     * @param size Side of the square the texture is drawn in, in field units.
     */
    public void setSize(float size) {
        this.size = size;
    }

    public float getSize() {
        return size;
    }

    @Override
    public void deinit() {
        releaseLayers();
        super.deinit();
    }

    @Override
    protected void upload() {
        releaseLayers();
        super.upload();
    }

    private void releaseLayers() {
        // Names from an earlier generation died with their context; deleting those numbers now
        // could remove unrelated textures of the new one.
        if (layerGeneration == surfaceGeneration()) {
            for (int id : layerTextureIds.values()) {
                GLES20.glDeleteTextures(1, new int[]{id}, 0);
            }
        }
        layerTextureIds.clear();
        // Even when nothing was deleted, the map is empty and tied to the current surface.
        layerGeneration = surfaceGeneration();
    }

    private int layerTextureId(int drawableId) {
        Integer id = layerTextureIds.get(drawableId);
        // Uploads lazily on the first draw of each drawable, so the GL call happens on the drawing
        // thread.
        if (id == null) {
            Bitmap bitmap;
            // Appends on other threads may add to the map while it is read here.
            synchronized (LAYER_BITMAPS) {
                bitmap = LAYER_BITMAPS.get(drawableId);
            }
            id = uploadBitmap(bitmap);
            layerTextureIds.put(drawableId, id);
        }
        return id;
    }

    /**
     * Draws the visible segments in order, each layer tinted by its category colour times the
     * texture colour, with alpha = texture alpha x segment alpha.
     */
    @Override
    public void render() {
        try {
            ensureUploaded();
            // Default corner scale: one texture unit equals size times the scale vector in each
            // axis.
            float unitX = size * scaleVecX, unitY = size * scaleVecY;
            // With a target aspect ratio and a non-negative scale, the square is fitted into the
            // scale rectangle through drawnSize().
            if (targetAspectW > 0 && targetAspectH > 0 && scaleW >= 0) {
                float[] s = drawnSize();
                unitX = s[0];
                unitY = s[1];
            }
            // relative presets are field units at the current size
            float relX = size > 0 ? unitX / size : 1, relY = size > 0 ? unitY / size : 1;
            double er = Math.toRadians(rotation);
            float ecos = (float) Math.cos(er), esin = (float) Math.sin(er);
            for (SegmentInfo seg : segments) {
                if (!seg.visible) {
                    continue;
                }
                ITextureSegment def = seg.getTextureSegment();
                // Segment transforms turn and scale about this point, given in texture units.
                float px = def.getPivotX(), py = def.getPivotY();
                float pcos = (float) Math.cos(seg.preRotation), psin = (float) Math.sin(seg.preRotation);
                double sr = Math.toRadians(seg.rotation);
                float scos = (float) Math.cos(sr), ssin = (float) Math.sin(sr);
                for (TextureInfo t : seg.texturesToDraw()) {
                    if (t == null) {
                        continue;
                    }
                    TextureLayer l = t.getTextureLayer();
                    // Absolute copies ignore relX/relY, the flips, the element rotation and the
                    // position.
                    boolean absolute = seg.independent && !t.presetPositionRelative;
                    double tr = Math.toRadians(t.presetRotation);
                    float tcos = (float) Math.cos(tr), tsin = (float) Math.sin(tr);
                    for (int i = 0; i < 4; i++) {
                        // For example, a corner whose QUAD_UV u is 0, with cx 0.25 and w 0.5,
                        // gives x = 0.
                        float x = l.cx + (QUAD_UV[2 * i] - 0.5f) * l.w, y = l.cy + (QUAD_UV[2 * i + 1] - 0.5f) * l.h;
                        if (seg.independent) {
                            // layer in field units, turned by presetRotation, at the preset anchor
                            float ax = x * size * t.presetScaleX, ay = y * size * t.presetScaleY;
                            x = t.presetX + ax * tcos - ay * tsin;
                            y = t.presetY + ax * tsin + ay * tcos;
                            if (absolute) {
                                quad[2 * i] = x;
                                quad[2 * i + 1] = y;
                                continue;
                            }
                            x *= relX;
                            y *= relY;
                        } else {
                            // about the pivot: pre-rotation, scale, rotation, zoom
                            float dx = x - px, dy = y - py;
                            // Example: pivot (0, 0), corner (0.5, 0), no pre-rotation and scaleX 2
                            // give bx 1, by 0; with rotation 90 and zoom 1, x becomes 0 and y
                            // becomes unitY.
                            float bx = (dx * pcos - dy * psin) * seg.scaleX, by = (dx * psin + dy * pcos) * seg.scaleY;
                            x = (px + (bx * scos - by * ssin) * seg.zoom) * unitX;
                            y = (py + (bx * ssin + by * scos) * seg.zoom) * unitY;
                        }
                        // Flips mirror about the element centre, before the element rotation.
                        if (flipX) {
                            x = -x;
                        }
                        if (flipY) {
                            y = -y;
                        }
                        // Element rotation in degrees about its position, shared by every layer of
                        // the frame.
                        quad[2 * i] = posX + x * ecos - y * esin;
                        quad[2 * i + 1] = posY + x * esin + y * ecos;
                    }
                    // Every layer shows its whole picture, tinted by the category colour times the
                    // element colour.
                    drawQuad(quad, QUAD_UV, layerTextureId(l.drawableId), false,
                            multiply(colorOf(t), color), alpha * seg.alpha);
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining layers of this frame only; the next render() starts
            // over.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MultisegmentTexture.render() %s err=%s", name, e.getMessage()), true);
        }
    }

    private int colorOf(TextureInfo t) {
        if (t.colorCategory == null) {
            // Opaque white leaves the other colour unchanged in multiply, since (255 · c + 127) /
            // 255 = c for every c from 0 to 255.
            return 0xFFFFFFFF;
        }
        Integer c = categoryColors.get(t.colorCategory);
        // A category without a colour from setColor uses its own default.
        return c != null ? c : t.colorCategory.getDefaultColor();
    }

    /**
     * @return The channel-wise product of two ARGB colours.
     */
    private static int multiply(int a, int b) {
        int r = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF, cb = (b >>> shift) & 0xFF;
            // Rounds the scaled product of each channel, alpha included; for example 128 × 128
            // gives (16384 + 127) / 255 = 64.
            r |= ((ca * cb + 127) / 255) << shift;
        }
        return r;
    }
}
