/*
 * Plays a MediaPlayer's video on a GL quad. upload() runs on the GL thread and creates an
 * external-OES texture, wraps it in a SurfaceTexture and a Surface, and hands that Surface to the
 * player. The SurfaceTexture callback only raises frameAvailable. render() then latches the frame
 * and maps each corner through the frame's transform matrix before drawing. setMediaPlayer, upload
 * and deinit synchronize on the instance, so the Surface field and the player's target change
 * together. deinit detaches the player before the Surface it renders into is released.
 */
package display.gl;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.view.Surface;

import app.CoreApplication;

import java.util.Locale;

/**
 * A quad showing the frames of a video player. On the GL thread it makes an external-OES texture
 * with a SurfaceTexture and gives the player a Surface on it; each draw latches the newest frame
 * (only on the GL thread that made it: a second view sharing the texture draws the latched frame).
 */
public class GLVideoTexture extends GLTexture implements SurfaceTexture.OnFrameAvailableListener {
    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /** The GL thread whose context the SurfaceTexture is attached to */
    private Thread glThread;
    /**
     * Written by the SurfaceTexture callback and read by render() on the GL thread, hence
     * volatile.
     */
    private volatile boolean frameAvailable = false;
    /**
     * Starts as identity and keeps the last latched transform, so a thread that cannot latch still
     * draws with the last matrix.
     */
    private final float[] texMatrix = new float[16];
    private final float[] quad = new float[8];
    /**
     * Reused each draw for the four transformed texture coordinates.
     */
    private final float[] uv = new float[8];
    private float targetW = 1, targetH = 1;
    private float ratioX = 1, ratioY = 1;

    public GLVideoTexture() {
        Matrix.setIdentityM(texMatrix, 0);
    }

    /**
     * Connects the player (null detaches): it gets the Surface now if it exists, otherwise when
     * the texture is set up at its next draw.
     */
    public synchronized void setMediaPlayer(MediaPlayer player) {
        this.player = player;
        // Without a Surface yet, the player is connected later by upload().
        if (player != null && surface != null) {
            player.setSurface(surface);
        }
    }

    /**
     * Maps the whole srcW x srcH video frame onto the targetW x targetH area, which becomes the
     * drawn size while no scale is set.
     */
    public void expandSourceTextureToFitTarget(float srcW, float srcH, float targetW, float targetH) {
        this.targetW = targetW;
        this.targetH = targetH;
    }

    /**
     * @param rx Part of the frame width shown (1 = all of it).
     * @param ry Part of the frame height shown (1 = all of it).
     */
    public void setSourceTextureRatio(float rx, float ry) {
        ratioX = rx;
        ratioY = ry;
    }

    @Override
    protected float[] naturalSize() {
        return new float[]{targetW, targetH};
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        frameAvailable = true;
    }

    @Override
    protected synchronized void upload() {
        try {
            // Re-uploading, for example after a new GL surface, first drops the previous Surface,
            // SurfaceTexture and texture name.
            releaseSurface();
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            surfaceTexture = new SurfaceTexture(textureId);
            // Recorded so render() calls updateTexImage only on this thread, whose context the
            // SurfaceTexture is attached to.
            glThread = Thread.currentThread();
            surfaceTexture.setOnFrameAvailableListener(this);
            surface = new Surface(surfaceTexture);
            if (player != null) {
                player.setSurface(surface);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.upload() err=%s", e.getMessage()), true);
        }
        // Reached even when setup throws; render() then finds surfaceTexture null and draws
        // nothing.
        markUploaded();
    }

    private void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
            surfaceTexture = null;
        }
        // A texture name from an earlier GL surface belongs to a lost context, so it is deleted
        // only when uploaded on the current one.
        if (textureId != 0 && uploadedOnCurrentSurface()) {
            GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        }
        textureId = 0;
    }

    @Override
    public synchronized void deinit() {
        try {
            if (player != null) {
                // Detaching first keeps the player from writing into a Surface that is about to be
                // released.
                player.setSurface(null);
            }
            releaseSurface();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.deinit() err=%s", e.getMessage()), true);
        }
        setInitialized(false);
    }

    /**
     * Latches the newest frame and draws it with the current parameters.
     */
    @Override
    public void render() {
        try {
            ensureUploaded();
            if (surfaceTexture == null) {
                return;
            }
            if (frameAvailable && glThread == Thread.currentThread()) {
                // Cleared before latching, so a frame that arrives during updateTexImage sets the
                // flag again and is latched next draw.
                frameAvailable = false;
                surfaceTexture.updateTexImage();
                surfaceTexture.getTransformMatrix(texMatrix);
            }
            for (int i = 0; i < 4; i++) {
                // frame coordinates have their origin at the bottom-left
                float s = QUAD_UV[2 * i] * ratioX, t = 1 - QUAD_UV[2 * i + 1] * ratioY;
                // Multiplies (s, t, 0, 1) by the column-major matrix; with the identity matrix and
                // ratios 0.5, a corner with QUAD_UV (1, 1) gets uv (0.5, 0.5).
                uv[2 * i] = texMatrix[0] * s + texMatrix[4] * t + texMatrix[12];
                uv[2 * i + 1] = texMatrix[1] * s + texMatrix[5] * t + texMatrix[13];
            }
            float[] size = drawnSize();
            corners(quad, posX, posY, size[0], size[1], rotation, flipX, flipY);
            drawQuad(quad, uv, textureId, true, color, alpha);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "GLVideoTexture.render() err=%s", e.getMessage()), true);
        }
    }
}
