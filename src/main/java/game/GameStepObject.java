/*
 * Lets the game loop advance any object by elapsed seconds and order children by an integer step
 * priority.
 */
package game;

/**
 * Anything advanced by the game loop: elements, movers and visualizers. Objects registered as
 * children of an element are stepped from the element's own gameStep, lower priority first.
 */
public interface GameStepObject {
    /** Advances the object by the elapsed time in seconds. */
    void gameStep(double seconds);

    int getGameStepPrio();

    void setGameStepPrio(int prio);
}
