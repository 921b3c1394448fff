/*
 * Base scene element. gameStep first steps the registered child objects in priority order. It then
 * puts a never-stepped element into its fade-in and calls the hook for the current phase.
 * startFade records the alpha a fade starts from and resets its clock. The fade-in and fade-out
 * hooks interpolate from that alpha and change phase once the interval has passed. elementEnter
 * and elementLeave can restart a fade from any phase.
 */
package game.elements;

import app.CoreApplication;

import game.GameStepObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Base of everything in the scene. Owns the name, the child step objects and the life cycle:
 * IDLE (never stepped) -> ENTERING (fade-in) -> OPERATING -> LEAVING (fade-out) -> DONE, after
 * which the scene removes the element and calls onRemove(). The fade progress lives in the fade
 * hooks, so a subclass that skips them freezes its fade.
 */
public class Element implements GameStepObject {

    /** Life-cycle phase. */
    public enum State { IDLE, ENTERING, OPERATING, LEAVING, DONE }

    private static final double DEFAULT_FADE_INTERVAL = 1.0;

    private String name = "element";
    private State elementState = State.IDLE;
    /**
     * Starts at 0, so a new element fades in from invisible.
     */
    private float fadeAlpha = 0f;
    private float fadeStartAlpha = 0f;
    private double fadeInterval = DEFAULT_FADE_INTERVAL;
    private double fadeTime = 0;
    private int gameStepPrio = -1;
    private final List<GameStepObject> stepObjects = new ArrayList<>();

    public Element() {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getGameStepPrio() {
        return gameStepPrio;
    }

    @Override
    public void setGameStepPrio(int prio) {
        gameStepPrio = prio;
    }

    /** Registers o to be stepped from this element's gameStep, lower priorities first. */
    public void addGameStepObject(GameStepObject o, int prio) {
        o.setGameStepPrio(prio);
        addGameStepObject(o);
    }

    /** Registers o keeping its own priority. */
    public void addGameStepObject(GameStepObject o) {
        synchronized (stepObjects) {
            int i = 0;
            // Inserting after every entry of equal or lower priority keeps equal priorities in the
            // order they were added. Adding 2, 1 and then 2 gives 1, 2, 2, with the first 2 still
            // ahead of the second.
            while (i < stepObjects.size() && stepObjects.get(i).getGameStepPrio() <= o.getGameStepPrio())
                i++;
            stepObjects.add(i, o);
        }
    }

    /**
     * Steps the child objects, then runs the hook of the current phase. Errors are logged, never
     * thrown.
     */
    @Override
    public void gameStep(double seconds) {
        try {
            GameStepObject[] children;
            synchronized (stepObjects) {
                // Steps a copy, so a child may register step objects during its own step, and the
                // lock is not held while children run.
                children = stepObjects.toArray(new GameStepObject[0]);
            }
            for (GameStepObject o : children)
                o.gameStep(seconds);
            // On its first step, an element starts fading in from its current alpha with the
            // current interval, and the fade-in hook runs in the same step.
            if (elementState == State.IDLE)
                startFade(State.ENTERING, fadeInterval);
            switch (elementState) {
                case ENTERING: gameStepFadeIn(seconds); break;
                case OPERATING: gameStepOperate(seconds); break;
                case LEAVING: gameStepFadeOut(seconds); break;
                default: break;
            }
        } catch (Exception e) {
            // An exception skips the remaining children and the phase hook for this step only; the
            // next step runs normally.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Element.gameStep(%s) err=%s", name, e.getMessage()), true);
        }
    }

    private void startFade(State state, double seconds) {
        elementState = state;
        fadeInterval = seconds;
        // A fade continues from the current alpha, so leaving in the middle of a fade-in fades
        // down from partial visibility.
        fadeStartAlpha = fadeAlpha;
        fadeTime = 0;
    }

    /**
     * Fade-in phase: raises the fade alpha to 1 over the fade interval, then OPERATING (at once
     * when the fade alpha is already 1).
     */
    public void gameStepFadeIn(double seconds) {
        fadeTime += seconds;
        // When the start alpha is already 1, for example after setFadeAlpha(1) before the first
        // step, the element becomes OPERATING at once.
        if (fadeTime >= fadeInterval || fadeStartAlpha >= 1f) {
            fadeAlpha = 1f;
            elementState = State.OPERATING;
        } else {
            // With a start of 0.4 and a 1 s interval, at 0.5 s the alpha is 0.4 + 0.6 × 0.5 = 0.7.
            fadeAlpha = fadeStartAlpha + (1f - fadeStartAlpha) * (float) (fadeTime / fadeInterval);
        }
    }

    /** Normal phase. */
    public void gameStepOperate(double seconds) {
    }

    /** Fade-out phase: lowers the fade alpha to 0 over the fade interval, then DONE and gameStepDone(). */
    public void gameStepFadeOut(double seconds) {
        fadeTime += seconds;
        // With a zero interval, the first fade-out step ends the fade.
        if (fadeTime >= fadeInterval) {
            fadeAlpha = 0f;
            // The state is set to DONE before gameStepDone runs, so the hook sees the final state;
            // later steps call no phase hook.
            elementState = State.DONE;
            gameStepDone();
        } else {
            // Fading from 1 over 5 s, the alpha is 0.6 at 2 s.
            fadeAlpha = fadeStartAlpha * (1f - (float) (fadeTime / fadeInterval));
        }
    }

    /** Runs once when the fade-out has finished. */
    public void gameStepDone() {
    }

    public State getElementState() {
        return elementState;
    }

    /** Starts the fade-in over the given seconds, also on an element that is DONE. */
    public void elementEnter(double seconds) {
        // Sets ENTERING from any phase, so a DONE element starts a new fade-in.
        startFade(State.ENTERING, seconds);
    }

    /**
     * Starts the fade-out over the given seconds. An element that was never stepped starts it
     * fully visible, so it is seen while it leaves.
     */
    public void elementLeave(double seconds) {
        // A never-stepped element has alpha 0, and a leave starting from 0 would stay invisible.
        if (elementState == State.IDLE)
            fadeAlpha = 1f;
        startFade(State.LEAVING, seconds);
    }

    /** Sets the length of the current or next fade. */
    public void setFadeInterval(double seconds) {
        // Does not restart the clock, so changing it during a fade changes that fade's remaining
        // progress.
        fadeInterval = seconds;
    }

    /** Current fade multiplier 0..1. */
    public float getFadeAlpha() {
        return fadeAlpha;
    }

    public void setFadeAlpha(float fadeAlpha) {
        this.fadeAlpha = fadeAlpha;
        // Resetting the start alpha makes the next interpolation in a running fade proceed from
        // this value.
        fadeStartAlpha = fadeAlpha;
    }

    /** Called by the scene when the element is added. */
    public void onAdd() {
    }

    /** Called by the scene when the element is removed. */
    public void onRemove() {
    }
}
