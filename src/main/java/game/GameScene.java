/*
 * Owns three element lists shared by the game and the renderer. Stepping walks the background
 * elements and then the main ones, and drawing copies each list and sorts its SceneElements by
 * z-order. addElement and removeElement pair each insertion with onAdd and each removal with
 * onRemove, so one removal gives one onRemove.
 */
package game;

import app.CoreApplication;

import game.elements.Element;
import game.elements.SceneElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The elements of the running game. Background elements are drawn behind the others; both are
 * stepped every frame, and an element whose leave animation has ended (DONE) is removed and gets
 * onRemove(). The lists are copy-on-write, so elements may add or remove elements (themselves
 * included) while the scene steps or draws them.
 */
public class GameScene {
    public final List<Element> elements = new CopyOnWriteArrayList<>();
    public final List<Element> backgroundElements = new CopyOnWriteArrayList<>();
    /** Elements shown on the projection display. */
    public final List<Element> projectionElements = new CopyOnWriteArrayList<>();

    public GameScene() {
    }

    /** Adds e and calls its onAdd(); null and elements already present are ignored. */
    public void addElement(Element e) {
        if (e == null || elements.contains(e))
            return;
        elements.add(e);
        e.onAdd();
    }

    /**
     * Takes e out of every list and calls its onRemove() if it was in one of them; null and absent
     * elements are ignored.
     */
    public void removeElement(Element e) {
        if (e == null)
            return;
        // The non-short-circuit |= takes e out of all three lists even when an earlier list
        // already held it.
        boolean removed = elements.remove(e);
        removed |= backgroundElements.remove(e);
        removed |= projectionElements.remove(e);
        if (removed)
            e.onRemove();
    }

    /** Steps background elements, then elements, and removes those that are DONE. */
    public void gameStep(double seconds) {
        step(backgroundElements, seconds);
        step(elements, seconds);
    }

    private void step(List<Element> list, double seconds) {
        for (Element e : list) {
            try {
                e.gameStep(seconds);
                // list.remove returns false if e already left during its own step, so onRemove is
                // not called twice for one removal.
                if (e.getElementState() == Element.State.DONE && list.remove(e))
                    e.onRemove();
            } catch (Exception ex) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameScene.gameStep(%s) err=%s", e.getName(), ex.getMessage()), true);
            }
        }
    }

    /**
     * Draws background elements (when withBackground), then elements by z-order (higher on top).
     */
    public void render(boolean withBackground) {
        if (withBackground)
            draw(new ArrayList<>(backgroundElements));
        draw(new ArrayList<>(elements));
    }

    private void draw(List<Element> list) {
        List<SceneElement> drawn = new ArrayList<>();
        for (Element e : list)
            if (e instanceof SceneElement)
                drawn.add((SceneElement) e);
        // The sort is stable, so elements with equal z-order keep their list order and later ones
        // draw on top; the background at -100 draws before anything at 0.
        Collections.sort(drawn, (a, b) -> Integer.compare(a.getzOrder(), b.getzOrder()));
        for (SceneElement e : drawn) {
            try {
                e.render();
            } catch (Exception ex) {
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameScene.render(%s) err=%s", e.getName(), ex.getMessage()), true);
            }
        }
    }
}
