/*
 * Adds two square banners to the base exit message, plus a touch handler that routes touches on
 * them. switchExitGameMessage adds or removes all three banners only when visibility really
 * changes. touchExitMessage then ends the game, takes a life from each living player, or toggles
 * pause. Pause and game over also drive video playback on the BerlinGame controller, so
 * BerlinGame.setGame must have run first.
 */
package game;

import android.graphics.Canvas;
import android.graphics.PointF;

import app.BaseActivity;
import app.CoreApplication;

import cz.broukpytlik.core.R;

import game.elements.Banner;

public class BerlinGameState extends BaseGameState {

    /**
     * Created once and reused: addSquareBanner fills them when the message appears, and remove
     * clears them when it hides.
     */
    private Banner squareBanner3 = new Banner(), squareBanner4 = new Banner();

    public void switchExitGameMessage(boolean show) {
        // Acts only on a change of state, so calling with the current value again neither adds
        // banners twice nor removes them twice.
        if (showExitGameMessage && !show) {
            exitBanner.remove();
            squareBanner3.remove();
            squareBanner4.remove();
        }
        if (!showExitGameMessage && show) {
            exitGameMessageTime = System.currentTimeMillis();
            exitBanner.add(CoreGame.getString(R.string.game_menu), CoreGame.getString(R.string.game_touch_to_pause));
            squareBanner3.addSquareBanner("Testing\n" + CoreGame.getString(R.string.game_gameover_action) + "\n:-(", true, false, 0x80800000);
            squareBanner4.addSquareBanner("Testing\nMínus jeden život\n:-/", false, false, 0x80000080);
        }
        // The flag is updated after both checks, so those checks compare against the old value.
        setShowExitGameMessage(show);

        // Refreshes the score view, which draws these banners through scoreViewPrintBanners.
        BaseActivity.updateScoreView();
    }

    @Override
    void touchExitMessage(PointF pointF) {
        if (squareBanner3.contains(pointF.x, pointF.y)) {
            /** exit game */
            callGameOver();
        } else if (squareBanner4.contains(pointF.x, pointF.y)) {
            /** zabijeme playery */
            zabitPlayery();
            touchTime = 0L;
            // Hiding the message removes all three banners once the lives have been taken.
            switchExitGameMessage(false);
        } else {
            /** pause game */
            togglePauseGame();
        }
    }

    @Override
    void scoreViewPrintBanners(Canvas canvas, ScoreView view) {
        view.printBanner(canvas, squareBanner3);
        view.printBanner(canvas, squareBanner4);
    }

    private void zabitPlayery() {
        // Players that are not alive are skipped, so each living player loses exactly one life per
        // touch.
        for (ServerPlayerInfo playerinfo : getPlayerList())
            if (playerinfo.isAlive())
                playerinfo.getPlayer().lostLife();
    }

    public ServerPlayerInfo createPlayerInfo() {
        return new BerlinPlayerInfo();
    }

    public void togglePauseGame(boolean forcePause) {
        CoreApplication.logMsg("pauseGame()");
        // The state is read before the base toggle changes it. A forced pause always pauses
        // videos; otherwise a running game pauses them and any other state resumes them.
        if (forcePause)
            BerlinGame.game().pauseVideos();
        else if (getState() == GameState.State.GAME_RUNNING)
            BerlinGame.game().pauseVideos();
        else
            BerlinGame.game().resumeVideos();
        super.togglePauseGame(forcePause);
    }

    void gameOver() {
        // Base game-over handling runs first, then the controller's.
        super.gameOver();
        BerlinGame.game().gameOver();
    }
}
