/*
 * Declares two enums only: the game variant a process runs and the phases the game flow moves
 * through.
 */
package game;

/**
 * The game variants and the states of the game flow.
 */
public class GameState {

    /** Which game runs in this process. */
    public enum GameType {
        SEATTLE,
        BERLIN
    }

    /**
     * Game flow: SELECTION (attract mode, no players) -> GAME_RUNNING <-> GAME_PAUSED -> GAME_OVER -> SELECTION.
     */
    public enum State {
        SELECTION,
        GAME_RUNNING,
        GAME_PAUSED,
        GAME_OVER
    }
}
