/*
 * The static half owns the GL state. onSurfaceCreated compiles a plain and an external-image
 * program, sets blending and builds the orthographic projection, and draw is the single place that
 * loads uniforms and attributes for every shape, lines and polygons included. Each instance draws
 * through render: ensureUploaded compares its upload generation with the surface's, drawnSize
 * works out the rectangle, corners places it, and drawQuad issues it. Until onSurfaceCreated has
 * run, the programs are 0 and every draw returns without drawing.
 */
package display.gl;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import app.CoreApplication;

import game.GameHelper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

/**
 * A drawable quad of the game field (1000 x GameHelper.GAME_HEIGHT units, (0,0) top-left, y down),
 * and the owner of the GL state: the shader programs, the projection and the frame calls.
 *
 * The setters only store values; {@link #render()} reads them when it draws, so a texture shared
 * by many elements draws each with the parameters set just before. The picture ({@link #getBitmap()})
 * is uploaded lazily on the GL thread at the first draw, and again after
 * {@link #setInitialized(boolean) setInitialized(false)} or a new GL surface. Without a picture the
 * quad is a solid fill in its colour. Angles are degrees, positive turns +X toward +Y.
 */
public class GLTexture {

    /**
     * Positions arrive in field units, and uMvp (the orthographic projection) maps them to clip
     * space.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uMvp;\n"
            + "attribute vec2 aPos;\n"
            + "attribute vec2 aTex;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  vTex = aTex;\n"
            + "  gl_Position = uMvp * vec4(aPos, 0.0, 1.0);\n"
            + "}\n";
    /**
     * uUseTex above 0.5 selects texture times colour; otherwise the fragment is the flat colour.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
            + "uniform sampler2D uTex;\n"
            + "uniform float uUseTex;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_FragColor = uUseTex > 0.5 ? texture2D(uTex, vTex) * uColor : uColor;\n"
            + "}\n";
    /**
     * Used when draw is called with external true, sampling a samplerExternalOES bound as
     * GL_TEXTURE_EXTERNAL_OES.
     */
    private static final String FRAGMENT_SHADER_OES =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES uTex;\n"
            + "uniform float uUseTex;\n"
            + "uniform vec4 uColor;\n"
            + "varying vec2 vTex;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTex, vTex) * uColor;\n"
            + "}\n";

    /** Texture coordinates of a quad's corners in triangle-strip order: top-left, top-right, bottom-left, bottom-right. */
    static final float[] QUAD_UV = {0, 0, 1, 0, 0, 1, 1, 1};

    /** [0] plain 2D program, [1] external-OES program; per program: program, aPos, aTex, uMvp, uColor, uUseTex, uTex. */
    private static final int[][] programs = new int[2][7];
    /**
     * Maps x 0..1000 and y 0..GAME_HEIGHT, top edge at 0, onto the whole viewport.
     */
    private static final float[] projection = new float[16];
    /**
     * Grows when a draw needs more room and never shrinks, so later draws reuse it.
     */
    private static FloatBuffer posBuffer;
    /**
     * Eight floats hold exactly one quad's texture coordinates.
     */
    private static final FloatBuffer uvBuffer = newBuffer(8);
    /** Counts GL surfaces; a texture uploaded under an older one uploads again. */
    private static int surfaceGeneration = 0;

    /** The texture name (debug and lookup). */
    public String name = "";

    protected float posX, posY;
    /**
     * -1 marks "no scale set", which makes drawnSize use naturalSize().
     */
    protected float scaleW = -1, scaleH = -1;
    protected float scaleVecX = 1, scaleVecY = 1;
    protected float rotation;
    protected boolean flipX, flipY;
    protected int color = 0xFFFFFFFF;
    protected float alpha = 1f;
    /**
     * Zero or negative means unset, which fit ignores.
     */
    protected float aspectW, aspectH;
    protected float targetAspectW, targetAspectH;

    /** GL texture name of the uploaded picture, 0 when none. */
    protected int textureId = 0;
    private boolean initialized = false;
    /**
     * -1 never equals a surface generation, which starts at 0 and only grows, so the first render
     * always uploads.
     */
    private int uploadGeneration = -1;

    /**
     * Reused corner buffer, so render allocates nothing for the corners.
     */
    private final float[] quad = new float[8];

    public GLTexture() {
    }

    public GLTexture name(String name) {
        this.name = name;
        return this;
    }

    /**
     * @param x Centre of the quad.
     * @param y Centre of the quad.
     */
    public void setPosition(float x, float y) {
        posX = x;
        posY = y;
    }

    /**
     * Drawn size in field units (before the scale vector).
     */
    public void setScale(float w, float h) {
        scaleW = w;
        scaleH = h;
    }

    /**
     * Multiplier of the drawn size, default (1, 1).
     */
    public void setScaleVector(float sx, float sy) {
        scaleVecX = sx;
        scaleVecY = sy;
    }

    public void setRotation(float degrees) {
        rotation = degrees;
    }

    /**
     * Mirrors the quad in its own x and y axes (before the rotation).
     */
    public void setFlip(boolean flipX, boolean flipY) {
        this.flipX = flipX;
        this.flipY = flipY;
    }

    /**
     * Tint colour (ARGB), multiplied with the picture.
     */
    public void setColor(int argb) {
        color = argb;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Proportions of the picture itself: when set, the picture is fitted undistorted into the
     * drawn rectangle.
     */
    public void setAspectSize(float w, float h) {
        aspectW = w;
        aspectH = h;
    }

    /**
     * When set, the drawn rectangle is the largest one of these proportions centred inside the
     * scale rectangle, so an element stretched non-uniformly keeps the texture's shape.
     */
    public void setTargetRectangleAspectRatio(float w, float h) {
        targetAspectW = w;
        targetAspectH = h;
    }

    /**
     * False makes the next draw (on the GL thread) create the GL objects again.
     */
    public void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * @return True when the GL objects were made on the current GL surface.
     */
    boolean uploadedOnCurrentSurface() {
        return uploadGeneration == surfaceGeneration;
    }

    private boolean isInitialized() {
        // Both must hold: the flag cleared by setInitialized(false), and an upload made under the
        // current surface.
        return initialized && uploadGeneration == surfaceGeneration;
    }

    /**
     * Prepares the texture for drawing. Needs no GL context: the upload happens at the next
     * {@link #render()}.
     */
    public void init() {
        setInitialized(false);
    }

    /**
     * Releases the GL objects; the texture stays usable and uploads again when drawn.
     */
    public void deinit() {
        // A name from an older surface belonged to a lost context and may now name another
        // texture, so only a current-surface name is deleted.
        if (textureId != 0 && uploadedOnCurrentSurface()) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = 0;
        setInitialized(false);
    }

    /**
     * @return The picture to upload, or null for a solid quad.
     */
    protected Bitmap getBitmap() {
        return null;
    }

    /**
     * Creates the GL objects (GL thread); called by render() when not initialized.
     */
    protected void upload() {
        if (textureId != 0 && uploadedOnCurrentSurface()) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        // A null picture gives 0, which makes the quad a solid fill.
        textureId = uploadBitmap(getBitmap());
        markUploaded();
    }

    /**
     * Records that the GL objects now exist for the current surface.
     */
    protected final void markUploaded() {
        uploadGeneration = surfaceGeneration;
        initialized = true;
    }

    /**
     * Uploads the texture when needed (GL thread).
     */
    protected void ensureUploaded() {
        if (!isInitialized()) {
            upload();
        }
    }

    /**
     * Draws the quad now with the current parameters.
     */
    public void render() {
        try {
            // The upload sits inside the try, so a GL or bitmap error is logged with the texture
            // name and the rest of the frame still draws.
            ensureUploaded();
            float[] size = drawnSize();
            corners(quad, posX, posY, size[0], size[1], rotation, flipX, flipY);
            drawQuad(quad, QUAD_UV, textureId, false, color, alpha);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLTexture.render() %s err=%s", name, e.getMessage()), true);
        }
    }

    /**
     * @return The natural size used while no scale was set.
     */
    protected float[] naturalSize() {
        return new float[]{1, 1};
    }

    /**
     * @return {w, h}: the scale (or natural size) times the scale vector, fitted to the target
     * rectangle proportions and then to the picture's own proportions, where these are set.
     */
    protected float[] drawnSize() {
        // For example, scale 200 x 100 with vector (1.5, 1) gives 300 x 100. A 1:1 target fits
        // that to 100 x 100, and a 2:1 aspect then fits it to 100 x 50.
        float[] s = scaleW < 0 ? naturalSize() : new float[]{scaleW, scaleH};
        s[0] *= scaleVecX;
        s[1] *= scaleVecY;
        fit(s, targetAspectW, targetAspectH);
        fit(s, aspectW, aspectH);
        return s;
    }

    /**
     * Shrinks the rectangle s to the largest one of proportions aw:ah inside it (no change when unset).
     */
    private static void fit(float[] s, float aw, float ah) {
        if (aw <= 0 || ah <= 0) {
            return;
        }
        // Taking the smaller factor keeps the result inside the rectangle on both axes.
        float k = Math.min(s[0] / aw, s[1] / ah);
        s[0] = aw * k;
        s[1] = ah * k;
    }

    /**
     * Writes the corners (triangle-strip order, see {@link #QUAD_UV}) of a w x h quad centred at
     * (cx, cy), mirrored and then rotated by rotDeg.
     */
    static void corners(float[] out, float cx, float cy, float w, float h, float rotDeg, boolean fx, boolean fy) {
        double r = Math.toRadians(rotDeg);
        float cos = (float) Math.cos(r), sin = (float) Math.sin(r);
        for (int i = 0; i < 4; i++) {
            // Offsets are ±w/2 and ±h/2 from the centre, and a flip negates its axis before the
            // rotation. For example, w = 10, h = 4 at (100, 50) rotated 90 degrees puts the first
            // corner, offset (-5, -2), at (102, 45).
            float lx = (QUAD_UV[2 * i] - 0.5f) * w * (fx ? -1 : 1);
            float ly = (QUAD_UV[2 * i + 1] - 0.5f) * h * (fy ? -1 : 1);
            out[2 * i] = cx + lx * cos - ly * sin;
            out[2 * i + 1] = cy + lx * sin + ly * cos;
        }
    }

    // ---------------------------------------------------------------- GL state

    /**
     * Surface created (GL thread): compiles the shader programs and sets the blend function.
     * Every texture uploads again at its next draw.
     */
    public static void onSurfaceCreated() {
        // Incremented first, so every texture's upload generation is now stale and uploads again;
        // the old names died with the old context.
        surfaceGeneration++;
        programs[0] = buildProgram(FRAGMENT_SHADER);
        programs[1] = buildProgram(FRAGMENT_SHADER_OES);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        // Standard alpha blending, which the fragment colours rely on for transparency.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Also set here, so draws before onSurfaceChanged already have a projection. GAME_HEIGHT
        // is read at this moment, so a later change takes effect only with the next surface.
        Matrix.orthoM(projection, 0, 0, 1000, GameHelper.GAME_HEIGHT, 0, -1, 1);
    }

    /**
     * Surface size (GL thread): the whole 1000 x GAME_HEIGHT field fills the surface.
     */
    public static void onSurfaceChanged(int widthPx, int heightPx) {
        // The viewport covers the whole surface, so the field is stretched to the surface's
        // proportions.
        GLES20.glViewport(0, 0, widthPx, heightPx);
        Matrix.orthoM(projection, 0, 0, 1000, GameHelper.GAME_HEIGHT, 0, -1, 1);
    }

    /**
     * Starts a frame: clears the surface.
     */
    public static void beginFrame() {
        // Clears to opaque black before the frame's draws.
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    private static int[] buildProgram(String fragmentSource) {
        int[] p = new int[7];
        int vs = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fs = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vs);
        GLES20.glAttachShader(program, fs);
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged, and the program handle is still returned.
        if (status[0] == 0) {
            CoreApplication.logMsg("GLTexture.buildProgram() err=" + GLES20.glGetProgramInfoLog(program), true);
        }
        p[0] = program;
        // The index layout is the one documented on programs and read by draw.
        p[1] = GLES20.glGetAttribLocation(program, "aPos");
        p[2] = GLES20.glGetAttribLocation(program, "aTex");
        p[3] = GLES20.glGetUniformLocation(program, "uMvp");
        p[4] = GLES20.glGetUniformLocation(program, "uColor");
        p[5] = GLES20.glGetUniformLocation(program, "uUseTex");
        p[6] = GLES20.glGetUniformLocation(program, "uTex");
        return p;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            CoreApplication.logMsg("GLTexture.compileShader() err=" + GLES20.glGetShaderInfoLog(shader), true);
        }
        // Returned even after a failed compile, so the link step and its log follow.
        return shader;
    }

    /**
     * Uploads a bitmap as a new 2D texture (GL thread).
     *
     * @return The GL texture name, 0 for a null bitmap.
     */
    static int uploadBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, ids[0]);
        // Linear filtering with no mipmaps and edge clamping, which OpenGL ES 2.0 requires for
        // textures whose sides are not powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Uploads level 0 in the bitmap's own pixel format into the texture bound just above.
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        return ids[0];
    }

    /**
     * @return The current GL surface generation (a texture made under an older one is gone).
     */
    static int surfaceGeneration() {
        return surfaceGeneration;
    }

    /**
     * Draws a textured (or, with textureId 0, solid) quad given by its four corners.
     */
    static void drawQuad(float[] xy, float[] uv, int textureId, boolean external, int argb, float alpha) {
        draw(GLES20.GL_TRIANGLE_STRIP, xy, 4, uv, textureId, external, argb, alpha);
    }

    /**
     * Draws count vertices (x,y pairs in field units) with the given primitive, in the colour
     * argb with its alpha times alpha, textured when textureId != 0. Leaves the blend function alone.
     */
    static void draw(int mode, float[] xy, int count, float[] uv, int textureId, boolean external, int argb, float alpha) {
        // Before onSurfaceCreated the chosen program is 0 and nothing is drawn; a count of 0 also
        // draws nothing.
        int[] p = programs[external ? 1 : 0];
        if (p[0] == 0 || count == 0) {
            return;
        }
        if (posBuffer == null || posBuffer.capacity() < count * 2) {
            // At least 64 floats (32 vertices); for example, a 40-vertex shape grows the buffer to
            // 80 floats.
            posBuffer = newBuffer(Math.max(count * 2, 64));
        }
        posBuffer.clear();
        // Rewinding to 0 lets GL read from the first vertex.
        posBuffer.put(xy, 0, count * 2).position(0);
        GLES20.glUseProgram(p[0]);
        GLES20.glUniformMatrix4fv(p[3], 1, false, projection, 0);
        // Channels are unpacked from ARGB, and the unsigned shift keeps alpha in 0..255. For
        // example, 0x80FF0000 with alpha 0.5 gives red with alpha about 0.25.
        GLES20.glUniform4f(p[4], ((argb >> 16) & 0xFF) / 255f, ((argb >> 8) & 0xFF) / 255f, (argb & 0xFF) / 255f,
                ((argb >>> 24) / 255f) * Math.max(0f, Math.min(1f, alpha)));
        GLES20.glUniform1f(p[5], textureId != 0 ? 1f : 0f);
        GLES20.glEnableVertexAttribArray(p[1]);
        GLES20.glVertexAttribPointer(p[1], 2, GLES20.GL_FLOAT, false, 0, posBuffer);
        // Texturing needs both a texture and coordinates; otherwise the coordinate attribute is
        // off and only the colour is drawn.
        if (textureId != 0 && uv != null) {
            uvBuffer.clear();
            // Exactly eight coordinates are copied, so only four-vertex shapes are textured.
            uvBuffer.put(uv, 0, 8).position(0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(external ? GLES11Ext.GL_TEXTURE_EXTERNAL_OES : GLES20.GL_TEXTURE_2D, textureId);
            // The sampler reads unit 0, where the texture was bound just above.
            GLES20.glUniform1i(p[6], 0);
            GLES20.glEnableVertexAttribArray(p[2]);
            GLES20.glVertexAttribPointer(p[2], 2, GLES20.GL_FLOAT, false, 0, uvBuffer);
        } else {
            GLES20.glDisableVertexAttribArray(p[2]);
        }
        GLES20.glDrawArrays(mode, 0, count);
        GLES20.glDisableVertexAttribArray(p[1]);
        // Both attributes are disabled after each draw, so the next draw starts from a known
        // state.
        GLES20.glDisableVertexAttribArray(p[2]);
    }

    private static FloatBuffer newBuffer(int floats) {
        // A direct buffer in native byte order, because GL's attribute pointers read native
        // memory.
        return ByteBuffer.allocateDirect(floats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }
}
