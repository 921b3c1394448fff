/*
 * Keeps the logical field 1000 units wide, a countdown for the periodic moon effect, and a lazily
 * created full-field background, and makes every scene change through BaseGame.scene(). gameStep()
 * counts the moon timer down by the elapsed seconds and then steps the shared state. initPlayers()
 * and informPlayers() work on the state's player list and player map. Subclasses extend these
 * hooks and answer their own menu ids in processMenuFunction.
 */
package game;

import android.graphics.RectF;

import game.elements.EffectMoon;
import game.elements.Element;
import game.elements.SceneElement;
import game.elements.Shot;

import java.util.ArrayList;

import network.ControlHandler;

/**
 * Base of the game controllers: the game area, the scene's rendering lists, the players' set-up, the moon effect
 * and the per-frame step. The engine calls init() once, then reset(); on the GL side resetTextures() and
 * addSceneObjects(); then gameStep() every frame.
 */
public class GameController {

    /** Seconds between two moon effects (each switches day and night). */
    static final double MOON_INTERVAL = 150;

    /** The game's sprite factory, set by the game's init() (its methods are static; this records which one is in use). */
    SpriteFactory spriteFactory;

    private final RectF gameArea = new RectF(0, 0, 1000f, GameHelper.GAME_HEIGHT);
    /**
     * Seconds left until the next moon effect; init() restores the full interval.
     */
    private double moonTime = MOON_INTERVAL;
    private SceneElement background = null;

    /** One-time set-up, before reset() and addSceneObjects(). */
    public void init() {
        moonTime = MOON_INTERVAL;
    }

    /**
     * Clears the scene's main elements for a new round or the attract mode. Background elements stay, and so do
     * shots in flight: they leave by themselves.
     */
    public void reset() {
        GameScene scene = BaseGame.scene();
        // Iterating a copy keeps the loop on a fixed snapshot while removeElement() changes the
        // list and calls onRemove() on each element.
        for (Element e : new ArrayList<>(scene.elements)) {
            if (!(e instanceof Shot)) scene.removeElement(e);
        }
    }

    /** After the GL context was (re)created: textures re-upload on their next draw. */
    void resetTextures() {
        BaseGame.helper().resetTextures();
    }

    /** Releases the GL resources of the helper's textures. */
    public void deinitTextures() {
        BaseGame.helper().deinitTextures();
    }

    /** Puts the static game background (the helper's background drawable) behind everything. */
    void addSceneObjects() {
        // The background is built once, and only after the helper's texture exists. Later calls
        // reuse it, so a new GL surface adds the same element again, which addBackgroundElement
        // ignores as a duplicate.
        if (background == null && BaseGame.helper().tex_background != null) {
            background = new SceneElement();
            background.setName("background");
            background.setGlElement(BaseGame.helper().tex_background);
            background.getSize().set(1000f, GameHelper.GAME_HEIGHT);
            // Position is the centre, x 500 and y GAME_HEIGHT/2 (345 for the default height 690),
            // so the 1000 by GAME_HEIGHT size covers the whole field.
            background.getPosition().set(500f, GameHelper.GAME_HEIGHT / 2f);
            background.setzOrder(-100);
            background.setFadeAlpha(1f);
            background.initRendering();
        }
        if (background != null) addBackgroundElement(background);
    }

    /** Switches day and night and shows the moon effect. */
    public void createMoonEffect() {
        SpriteFactory.dayNight = !SpriteFactory.dayNight;
        EffectMoon moon = new EffectMoon();
        moon.elementEnter(5);
        addBackgroundElement(moon);
    }

    /** Base part of the players' set-up: old players leave, every joined player starts with full lives. */
    public void initPlayers() {
        BaseGameState state = BaseGame.state();
        // This is the same players lock the renderer holds while stepping, so players are not
        // swapped in the middle of a frame.
        synchronized (state.getPlayers()) {
            for (ServerPlayerInfo info : state.getPlayerList()) {
                BaseGame.scene().removeElement(info.getPlayer());
                info.setPlayer(null);
            }
            state.getPlayerList().clear();
            // Keys 1 to 8 are looked up; empty slots return null and are skipped.
            for (int i = 1; i <= 8; i++) {
                PlayerInfo info = state.getPlayers().get(i);
                if (info != null) info.resetForGame();
            }
        }
    }

    /** Sets the state of every listed player and sends it to their remote controllers. */
    void informPlayers(ControlHandler.PlayerState playerState) {
        for (ServerPlayerInfo info : BaseGame.state().getPlayerList()) {
            info.setState(playerState);
            // Remote controllers receive the text STATE followed by the state's string form.
            if (info.getRemote() != null) info.getRemote().send("STATE " + playerState);
        }
    }

    /** The element is stepped and drawn from now on. */
    public void addRenderingElement(SceneElement e) {
        BaseGame.scene().addElement(e);
    }

    /** Undoes addRenderingElement or addBackgroundElement (no second onRemove from inside onRemove). */
    public void removeRenderingElement(SceneElement e) {
        BaseGame.scene().removeElement(e);
    }

    /** Adds to the scene's background elements, drawn behind the others; no duplicates. */
    public void addBackgroundElement(SceneElement e) {
        if (!BaseGame.scene().backgroundElements.contains(e)) BaseGame.scene().backgroundElements.add(e);
    }

    /** The logical field (0, 0, 1000, GAME_HEIGHT), y down; the live object. */
    public RectF getGameArea() {
        return gameArea;
    }

    /** Per-frame step: the moon timer and the state's checks (exit message timeout, game over). */
    public void gameStep(double elapsed) {
        moonTime -= elapsed;
        // At or below zero the timer restarts at the full interval and drops the overshoot: with
        // 0.05 left and a step of 0.1 it becomes 150, not 149.95.
        if (moonTime <= 0) {
            moonTime = MOON_INTERVAL;
            createMoonEffect();
        }
        BaseGame.state().step();
    }

    /** Menu command; the games handle their own ids. */
    public void processMenuFunction(String function) {
    }
}
