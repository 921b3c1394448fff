/*
 * Keeps the running game's shared objects in volatile static fields, so a value stored on one
 * thread is seen by the next read on any thread. Every getter returns null until its setter has
 * run. setGame, setState and setHelper are package-private, so only the game package can replace
 * the controller, state and helper; the scene, activity and media manager can be set from
 * anywhere.
 */
package game;

import app.BaseActivity;

import media.MediaManager;

import network.ControlHandler;

/**
 * Static registry of the running game: controller, state, helper, scene, activity and media manager, plus the
 * global settings. The typed subclasses (SeattleGame, BerlinGame) register their values here too.
 */
public class BaseGame extends CoreGame {

    /** Difficulty 0, 1 or 2; the menu function "game-level" cycles it. */
    public static int GAME_LEVEL = 0;
    /** Debug: creature/target visualisers are built and drawn (preference "target_vis"). */
    public static boolean SHOW_TARGET_VIS = false;

    /**
     * Volatile because registration and lookups happen on different threads, such as the main
     * thread, the GL thread and network threads.
     */
    private static volatile GameController game;
    private static volatile BaseGameState state;
    private static volatile ServerGameHelper helper;
    private static volatile GameScene scene;
    private static volatile BaseActivity activity;
    private static volatile MediaManager mediaManager;
    private static volatile GameState.GameType gameType;
    private static volatile ControlHandler.ApplicationType applicationType;

    public static GameController game() {
        return game;
    }

    /** Only stores the controller: state() may still be null here, so nothing is initialised. */
    static void setGame(GameController g) {
        game = g;
    }

    public static BaseGameState state() {
        return state;
    }

    /**
     * Replacing the state object also replaces the lock object returned by getPlayers().
     */
    static void setState(BaseGameState s) {
        state = s;
    }

    public static ServerGameHelper helper() {
        return helper;
    }

    static void setHelper(ServerGameHelper h) {
        helper = h;
    }

    public static GameScene scene() {
        return scene;
    }

    public static void setScene(GameScene s) {
        scene = s;
    }

    /** The running game activity, registered by the activity itself. */
    public static BaseActivity activity() {
        return activity;
    }

    public static void setActivity(BaseActivity a) {
        activity = a;
    }

    public static MediaManager mediaManager() {
        return mediaManager;
    }

    /**
     * Callers such as BaseGameState.setState check this for null before using it.
     */
    public static void setMediaManager(MediaManager m) {
        mediaManager = m;
    }

    public static void setGameType(GameState.GameType t) {
        gameType = t;
    }

    /** The application identity, reported to remote controllers when they join. */
    public static void setApplicationType(ControlHandler.ApplicationType t) {
        // Stored without checks; getApplicationType returns null until this has run.
        applicationType = t;
    }

    public static ControlHandler.ApplicationType getApplicationType() {
        return applicationType;
    }
}
