/*
 * Runs the game flow and keeps the player registry. Touches, controller buttons, menu actions and
 * the per-frame step() all synchronize on the players SparseArray. Starting a game and returning
 * to selection are posted to the main thread, and they check the state again once they run. Every
 * state change goes through setState, which refreshes the music and the score view. The playerList
 * is a CopyOnWriteArrayList, so getNearestPlayer can iterate it without the lock while players
 * join or leave.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import app.CoreApplication;

import game.elements.Banner;
import game.elements.player.Player;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import network.ControlHandler;

/**
 * The game flow and the players. SELECTION first (attract mode, no players); a touch, or FUNC1 of a joined player,
 * starts a game (GAME_RUNNING, reset(), initPlayers()); during a game a touch shows the exit message, a touch while
 * it shows goes to touchExitMessage(); when every listed player is out of lives, or callGameOver() runs, the game is
 * over, and a touch or FUNC1 returns to SELECTION. Every change is made under the lock of getPlayers().
 */
public class BaseGameState extends GameState {

    /** The exit message hides itself after this long without touches. */
    static final long EXIT_MESSAGE_TIMEOUT_MS = 5000;

    /**
     * Read by step() for the timeout and by touch() to choose between showing the message and
     * passing the touch on.
     */
    boolean showExitGameMessage = false;
    final Banner exitBanner = new Banner();
    /** When the exit message appeared (ms). */
    long exitGameMessageTime = 0;
    /** When the last touch came (ms); 0 after a banner action. */
    long touchTime = 0;

    /**
     * Volatile because the is… getters read it without the lock from other threads.
     */
    private volatile GameState.State state = GameState.State.SELECTION;
    private volatile boolean settingsFragmentActive = false;
    private final SparseArray<PlayerInfo> players = new SparseArray<>();
    /**
     * Iteration works on a snapshot, so reading it without the lock never throws
     * ConcurrentModificationException while the list is changed.
     */
    private final List<ServerPlayerInfo> playerList = new CopyOnWriteArrayList<>();

    // ------------------------------------------------------------------ input

    /**
     * A touch on the game view at (x, y) in score-view pixels: starts a game, returns from game over, shows the
     * exit message or hands the touch to it.
     */
    public void touch(float x, float y) {
        synchronized (players) {
            switch (state) {
                case SELECTION:
                    startGame();
                    break;
                case GAME_OVER:
                    backToSelection();
                    break;
                default:
                    if (showExitGameMessage) {
                        // Every touch on the message restarts its timeout in step().
                        touchTime = System.currentTimeMillis();
                        touchExitMessage(new PointF(x, y));
                    } else {
                        // The first touch during a game only shows the message.
                        switchExitGameMessage(true);
                    }
                    break;
            }
        }
    }

    /**
     * Call after changing info.getController()'s buttons. FUNC1 on the selection or game-over screen drives the
     * game flow; otherwise the player (if any) reads its controller.
     */
    public void controllerChanged(ServerPlayerInfo info) {
        synchronized (players) {
            // The button is checked on every change, so FUNC1 held from an earlier change still
            // acts.
            boolean func1 = info.getController().getButtons().contains(Controller.Button.FUNC1);
            if (func1 && isGameSelection()) {
                startGame();
            } else if (func1 && isGameOver()) {
                backToSelection();
            } else if (info.getPlayer() != null) {
                info.getPlayer().controllerChanged();
            }
        }
    }

    // ------------------------------------------------------------------ game flow

    private void startGame() {
        onMainThread(() -> {
            // Checked again because the state may have changed after posting; two quick touches
            // queue two starts, and the second finds GAME_RUNNING and does nothing.
            if (!isGameSelection()) return;
            CoreApplication.logMsg("BaseGameState.startGame()", true);
            // The state is GAME_RUNNING before reset() and initPlayers() run.
            setState(GameState.State.GAME_RUNNING);
            BaseGame.game().reset();
            BaseGame.game().initPlayers();
        });
    }

    private void backToSelection() {
        onMainThread(() -> {
            if (!isGameOver()) return;
            CoreApplication.logMsg("BaseGameState.backToSelection()", true);
            switchExitGameMessage(false);
            setState(GameState.State.SELECTION);
            BaseGame.game().reset();
            // Detaches the player objects but keeps the slots in players, so joined devices stay
            // registered for the next game.
            for (ServerPlayerInfo info : playerList) info.setPlayer(null);
            playerList.clear();
        });
    }

    /**
     * Runs a game-flow change on the main thread, under the players' lock: the players it creates own Handlers,
     * which need the main Looper (touches may come on the GL thread, buttons on network threads).
     */
    private void onMainThread(Runnable change) {
        Runnable locked = () -> {
            synchronized (players) {
                change.run();
            }
        };
        // On the main thread the change runs right away; elsewhere it runs later and the caller
        // returns before it happens.
        if (Looper.myLooper() == Looper.getMainLooper()) locked.run();
        else new Handler(Looper.getMainLooper()).post(locked);
    }

    private void setState(GameState.State newState) {
        state = newState;
        // The media manager may not be registered yet.
        if (BaseGame.mediaManager() != null) BaseGame.mediaManager().updateMusicOrNoise();
        app.BaseActivity.updateScoreView();
    }

    /** Toggles pause through the overridable togglePauseGame(boolean). */
    public void togglePauseGame() {
        togglePauseGame(false);
    }

    /** true forces pause; false switches running and paused. Other states stay. */
    public void togglePauseGame(boolean forcePause) {
        synchronized (players) {
            // SELECTION and GAME_OVER are left unchanged.
            if (state == GameState.State.GAME_RUNNING) setState(GameState.State.GAME_PAUSED);
            else if (state == GameState.State.GAME_PAUSED && !forcePause) setState(GameState.State.GAME_RUNNING);
        }
    }

    /** Ends the game: the game-over state, the exit message hidden, the remotes told. */
    void gameOver() {
        CoreApplication.logMsg("BaseGameState.gameOver()", true);
        switchExitGameMessage(false);
        setState(GameState.State.GAME_OVER);
        BaseGame.game().informPlayers(ControlHandler.PlayerState.GAME_OVER);
    }

    /** Menu action "end game". */
    public void callGameOver() {
        synchronized (players) {
            // Only a running or paused game ends, so repeated menu calls do not end it twice or
            // notify the players again.
            if (isGameActive()) gameOver();
        }
    }

    /**
     * Per-frame check from GameController.gameStep: hides the exit message after a few seconds without touches
     * and ends the game when every listed player is out of lives.
     */
    void step() {
        synchronized (players) {
            // The timeout counts from the later of showing and the last touch; shown at 1000 ms
            // and touched at 4000 ms, the message hides after 9000 ms.
            long lastTouch = Math.max(exitGameMessageTime, touchTime);
            if (showExitGameMessage && System.currentTimeMillis() - lastTouch > EXIT_MESSAGE_TIMEOUT_MS)
                switchExitGameMessage(false);
            // With no listed players the game never ends by itself.
            if (isGameRunning() && !playerList.isEmpty()) {
                for (ServerPlayerInfo info : playerList)
                    if (info.isAlive()) return;
                gameOver();
            }
        }
    }

    // ------------------------------------------------------------------ exit message

    /** Shows or hides the exit message; only a change acts. */
    public void switchExitGameMessage(boolean show) {
        // The banner is added only on a change, so showing twice does not add it twice.
        if (show && !showExitGameMessage) {
            exitGameMessageTime = System.currentTimeMillis();
            exitBanner.add(CoreGame.getString(cz.broukpytlik.core.R.string.game_menu),
                    CoreGame.getString(cz.broukpytlik.core.R.string.game_touch_to_pause));
        }
        // Removed only when it was showing, matching the single add.
        if (!show && showExitGameMessage) exitBanner.remove();
        setShowExitGameMessage(show);
        app.BaseActivity.updateScoreView();
    }

    void setShowExitGameMessage(boolean show) {
        showExitGameMessage = show;
    }

    /** A touch while the exit message shows: the games check their banners; here it toggles pause. */
    void touchExitMessage(PointF point) {
        togglePauseGame();
    }

    /** Hook for the score view: the state's extra banners (none here). */
    void scoreViewPrintBanners(Canvas c, ScoreView view) {
    }

    // ------------------------------------------------------------------ players

    /** All known players by slot 1..8; the same object every time, and the lock for every player change. */
    public SparseArray<PlayerInfo> getPlayers() {
        return players;
    }

    /** The players of the current game (live list). */
    public List<ServerPlayerInfo> getPlayerList() {
        return playerList;
    }

    public void addPlayerToList(ServerPlayerInfo info) {
        playerList.add(info);
    }

    /** Factory of the game's own player info type; the games override it. Takes no slot: see registerPlayerInfo. */
    public ServerPlayerInfo createPlayerInfo() {
        return new ServerPlayerInfo();
    }

    /**
     * Gives a new player the first free slot 1..8, with its colour; remote is null for a local player.
     * @return the new info, or null when all slots are taken
     */
    public ServerPlayerInfo registerPlayerInfo(RemoteDevice remote) {
        synchronized (players) {
            // First free slot wins; with slots 1 and 3 taken, the new player gets 2.
            for (int slot = 1; slot <= 8; slot++) {
                if (players.get(slot) != null) continue;
                ServerPlayerInfo info = createPlayerInfo();
                info.setSlot(slot);
                // Colour index slot − 1, so 0 to 7.
                info.setPlayerColor(slot - 1);
                info.setRemote(remote);
                // A remote without a name, like a local player, is called "Player " plus the slot.
                info.setName(remote != null && !remote.getName().isEmpty() ? remote.getName() : "Player " + slot);
                players.put(slot, info);
                return info;
            }
            return null;
        }
    }

    /** Frees the player's slot and takes its player out of the game. */
    public void releasePlayerInfo(ServerPlayerInfo info) {
        synchronized (players) {
            // Frees the slot only when it still holds this info, so releasing a stale info cannot
            // free another player's slot.
            if (players.get(info.getSlot()) == info) players.remove(info.getSlot());
            playerList.remove(info);
            if (info.getPlayer() != null) BaseGame.scene().removeElement(info.getPlayer());
            info.setPlayer(null);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "BaseGameState.releasePlayerInfo() slot=%d", info.getSlot()), true);
        }
    }

    /** The nearest player that can be aimed at (listed, playing and alive), or null. */
    public Player getNearestPlayer(PointF pos) {
        // Runs without the lock over a snapshot of playerList.
        Player nearest = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayerInfo info : playerList) {
            Player p = info.getPlayer();
            if (p == null || !info.isPlaying() || !p.playerAlive) continue;
            double d = Math.hypot(p.getPosition().x - pos.x, p.getPosition().y - pos.y);
            // Strictly less, so on equal distances the earlier listed player is kept.
            if (d < best) {
                best = d;
                nearest = p;
            }
        }
        return nearest;
    }

    // ------------------------------------------------------------------ state

    public GameState.State getState() {
        return state;
    }

    public boolean isGameRunning() {
        return state == GameState.State.GAME_RUNNING;
    }

    public boolean isGamePaused() {
        return state == GameState.State.GAME_PAUSED;
    }

    /** A game is in progress (running or paused). */
    public boolean isGameActive() {
        return state == GameState.State.GAME_RUNNING || state == GameState.State.GAME_PAUSED;
    }

    public boolean isGameSelection() {
        return state == GameState.State.SELECTION;
    }

    public boolean isGameOver() {
        return state == GameState.State.GAME_OVER;
    }

    /** Set while the settings screen shows; the media manager plays noise then. */
    public void setSettingsFragmentActive(boolean active) {
        settingsFragmentActive = active;
    }

    public boolean isSettingsFragmentActive() {
        return settingsFragmentActive;
    }
}
