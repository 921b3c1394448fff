/*
 * Rendering contract: render draws the object, and the priority orders it among its siblings.
 */
package game;

/**
 * Anything drawn on the GL thread: scene elements and the debug visualizers. Children of an
 * element are drawn after it, lower priority first.
 */
public interface RenderableObject {
    void render();

    int getRenderPrio();

    void setRenderPrio(int prio);
}
