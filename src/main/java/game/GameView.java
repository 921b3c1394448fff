/*
 * Sets up a GLSurfaceView whose EGL context factory creates an ES 2 context. A projection view's
 * context is shared with the game view's context, which a static field records. On each frame the
 * GameRenderer computes a capped elapsed time and, in the game view only, steps the scene and the
 * controller under the players' lock; then it draws the scene. Touches and menu actions are queued
 * onto the GL thread and run under the same lock. Both renderers synchronise on the GameView
 * class, so the two views never create surfaces or draw at the same time.
 */
package game;

import android.app.Activity;
import android.content.Context;
import android.opengl.EGL14;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import app.BaseActivity;
import app.CoreApplication;

import display.gl.GLTexture;

import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game surface (OpenGL ES 2). Its renderer steps the scene and the game and draws the scene each frame;
 * a touch goes to the game state on the GL thread. A view made with a non-activity context (the projection
 * on a second display) only draws, and its background only with the "secondary_display_background" setting.
 * It shares the game view's GL context (the textures and shader programs are the same objects), and the views
 * draw one at a time.
 */
public class GameView extends GLSurfaceView {

    /** The longest step one frame may take, so a stall does not jump the game */
    private static final double MAX_STEP_SECONDS = 0.1;

    /** The controller whose scene objects were added, so they are added once per game */
    private static GameController sceneObjectsAddedFor = null;

    /** The game view's GL context, which the projection view's context shares */
    private static volatile EGLContext gameContext = null;

    private final GameRenderer renderer;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // An Activity context marks the game view; the projection view lives in a non-activity
        // context.
        final boolean stepsGame = context instanceof Activity;
        setEGLContextFactory(new EGLContextFactory() {
            @Override
            public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
                int[] attributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                // The game view always creates an unshared context, and so does a projection view
                // created before the game view's context exists.
                EGLContext share = stepsGame || gameContext == null ? EGL10.EGL_NO_CONTEXT : gameContext;
                EGLContext created = egl.eglCreateContext(display, config, share, attributes);
                if (stepsGame) gameContext = created;
                return created;
            }

            @Override
            public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
                // Clearing the reference stops a later projection context from sharing a destroyed
                // context.
                if (context == gameContext) gameContext = null;
                egl.eglDestroyContext(display, context);
            }
        });
        renderer = new GameRenderer(stepsGame);
        setRenderer(renderer);
        setRenderMode(RENDERMODE_CONTINUOUSLY);
    }

    /**
     * @return The renderer (the host drives it directly where there is no GL thread)
     */
    public GameRenderer getGameRenderer() {
        return renderer;
    }

    /**
     * A touch goes, in view pixels, to the game state on the GL thread
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the first down of a gesture counts; moves and ups are consumed but ignored, since
        // true is returned for every event.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            final float x = event.getX();
            final float y = event.getY();
            // The coordinates are read now, because the MotionEvent may be reused after this
            // method returns.
            queueGameEvent(() -> BaseGame.state().touch(x, y));
        }
        return true;
    }

    /**
     * Runs a game action on the GL thread between two frames (touches, menu functions)
     */
    public void queueGameEvent(Runnable action) {
        queueEvent(() -> renderer.run(action));
    }

    /**
     * Renders a frame: the scene and the game step by the time since the last frame, then the scene is drawn
     */
    public static class GameRenderer implements Renderer {

        private final boolean stepsGame;
        /**
         * -1 until the first frame, which therefore steps by zero seconds.
         */
        private long lastFrameTime = -1;

        GameRenderer(boolean stepsGame) {
            this.stepsGame = stepsGame;
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            synchronized (GameView.class) {
                surfaceCreated();
            }
        }

        private void surfaceCreated() {
            try {
                GLTexture.onSurfaceCreated();
                BaseGame.game().resetTextures();
                // Scene objects are added once per controller, while textures are reset on every
                // new surface.
                if (sceneObjectsAddedFor != BaseGame.game()) {
                    sceneObjectsAddedFor = BaseGame.game();
                    BaseGame.game().addSceneObjects();
                }
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameView.onSurfaceCreated() err=%s", e.getMessage()), true);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLTexture.onSurfaceChanged(width, height);
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            synchronized (GameView.class) {
                drawFrame();
            }
        }

        private void drawFrame() {
            try {
                long now = SystemClock.uptimeMillis();
                // Elapsed is capped at MAX_STEP_SECONDS: a 250 ms gap between frames steps the
                // game by 0.1 s, and a 16 ms gap by 0.016 s.
                double elapsed = lastFrameTime < 0 ? 0 : Math.min((now - lastFrameTime) / 1000.0, MAX_STEP_SECONDS);
                lastFrameTime = now;
                GLTexture.beginFrame();
                if (stepsGame) {
                    // This is the same lock that run() and initPlayers() take, so queued actions
                    // never run in the middle of a step.
                    synchronized (BaseGame.state().getPlayers()) {
                        BaseGame.scene().gameStep(elapsed);
                        BaseGame.game().gameStep(elapsed);
                    }
                }
                // The projection on a second display shows the background only with "secondary_display_background"
                BaseGame.scene().render(stepsGame || BaseActivity.secondaryDisplayBackground);
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameView.onDrawFrame() err=%s", e.getMessage()), true);
            }
        }

        /**
         * Runs a game action between two steps, under the players' lock that the step holds
         */
        void run(Runnable action) {
            // An exception in the action is logged here rather than reaching the GL thread.
            try {
                synchronized (BaseGame.state().getPlayers()) {
                    action.run();
                }
            } catch (Exception e) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameView.run() err=%s", e.getMessage()), true);
            }
        }
    }
}
