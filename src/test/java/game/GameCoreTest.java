/*
 * Drives the Seattle game's state through touches and banner touches, checking the transitions
 * between game selection, running, the exit message, pause and game over. Before each test the
 * game starts and its state is replaced by a subclass that records every togglePauseGame argument
 * in pauseCalls. The score view is then laid out at W by H. touchBanner draws that view and lays
 * out a probe banner with the same place flags to find where the real banner sits, then touches
 * its center. Every test ends with finishGame.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import app.BaseActivity;
import app.GameHost;
import app.SeattleApplication;

import game.elements.Banner;
import game.elements.Creature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Game flow of the core through the Seattle game: start, pause, the exit-message banners, game over, menu, creatures.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class GameCoreTest {

    /**
     * One size is used for both the score view layout and the probe banner layout; if the two
     * differed, the probe's rectangle would not match the drawn banner.
     */
    private static final int W = 1280, H = 720;
    private BaseActivity activity;
    private final List<Boolean> pauseCalls = new ArrayList<>();

    @Before
    public void start() throws Exception {
        activity = GameHost.startGame();
        // a state that records the pause calls reaching the game's override
        SeattleGame.setState(new SeattleGameState() {
            @Override
            public void togglePauseGame(boolean forcePause) {
                // The argument is recorded before the call is passed on, so pauseCalls counts
                // every call that reaches the override.
                pauseCalls.add(forcePause);
                super.togglePauseGame(forcePause);
            }
        });
        // Gives the score view the W by H bounds that touchBanner later draws it in.
        activity.findViewById(cz.broukpytlik.seattleproject.R.id.score_view).layout(0, 0, W, H);
    }

    @After
    public void finish() {
        GameHost.finishGame();
    }

    /** A touch on the place of the square banner with these flags (as the score view lays it out). */
    private void touchBanner(boolean place1, boolean place2) {
        // The score view is drawn into an offscreen W by H bitmap before the touch, as it would be
        // drawn on screen.
        activity.findViewById(cz.broukpytlik.seattleproject.R.id.score_view).draw(new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)));
        Banner probe = new Banner();
        // The probe carries the same place flags as the banner under test; the touch hits the real
        // banner when both lay out to the same rectangle.
        probe.addSquareBanner("probe", place1, place2, 0);
        RectF r = probe.layout(W, H);
        SeattleGame.state().touch(r.centerX(), r.centerY());
    }

    private ServerPlayerInfo join() {
        return SeattleGame.state().registerPlayerInfo(null);
    }

    @Test
    public void touchStartsThenExitMessagePausesAndResumes() {
        BaseGameState state = SeattleGame.state();
        // The expected sequence is selection, running, exit message, paused, running; pauseCalls
        // ends at 2 because both the pause and the resume go through togglePauseGame.
        assertTrue(state.isGameSelection());
        state.touch(1, 1);
        assertTrue(state.isGameRunning());
        state.touch(1, 1);
        assertTrue(state.showExitGameMessage);
        state.touch(1, 1);
        assertTrue(state.isGamePaused());
        state.touch(1, 1);
        assertTrue(state.isGameRunning());
        assertEquals(2, pauseCalls.size());
        // the message hides itself after a few seconds without touches
        state.exitGameMessageTime = state.touchTime = System.currentTimeMillis() - BaseGameState.EXIT_MESSAGE_TIMEOUT_MS - 1;
        // The time fields above were backdated by the timeout plus 1 ms, so a single 0.1-second
        // run of frames is enough to hide the message.
        GameHost.runUntil(0.1, () -> false);
        assertFalse(state.showExitGameMessage);

        // paused while the background video leaves (the matrix comes as it starts its fade), the fade ends in the
        // pause: one touch resumes
        assertTrue(GameHost.runUntil(15, () -> SeattleGame.game().getCreatureMatrix() != null));
        state.touch(1, 1);
        state.touch(1, 1);
        assertTrue(state.isGamePaused());
        GameHost.runUntil(9, () -> false);
        state.touch(1, 1);
        assertTrue(state.isGameRunning());
    }

    @Test
    public void bannersKillMatrixAndTakeLivesOfLivingPlayers() {
        ServerPlayerInfo alive = join(), out = join();
        SeattleGame.state().touch(1, 1);
        assertEquals(2, SeattleGame.state().getPlayerList().size());
        assertTrue(GameHost.runUntil(20, () -> SeattleGame.game().getCreatureMatrix() != null
                && Arrays.stream(SeattleGame.game().getCreatureMatrix().getCreatures()).anyMatch(c -> c.getState() == Creature.State.ALIVE)));
        // The matrix type is read before the banner touch so that the change of type can be
        // checked.
        Creature.Type type = SeattleSpriteFactory.getMatrixType();
        // This touch shows the exit message; the (false, true) banner then leaves no creature
        // ALIVE, switches the matrix type and hides the message.
        SeattleGame.state().touch(1, 1);
        touchBanner(false, true);
        for (Creature c : SeattleGame.game().getCreatureMatrix().getCreatures())
            assertNotEquals(Creature.State.ALIVE, c.getState());
        assertNotEquals(type, SeattleSpriteFactory.getMatrixType());
        assertFalse(SeattleGame.state().showExitGameMessage);

        // With 0 lives, out is skipped by the (false, false) banner: only alive drops to
        // START_LIVES - 1, and the game keeps running.
        out.setLives(0);
        SeattleGame.state().touch(1, 1);
        touchBanner(false, false);
        assertEquals(PlayerInfo.START_LIVES - 1, alive.getLives());
        assertEquals(0, out.getLives());
        assertTrue(SeattleGame.state().isGameRunning());
    }

    @Test
    public void lastLifeLostEndsTheGameAndTouchReturnsToSelection() {
        ServerPlayerInfo info = join();
        SeattleGame.state().touch(1, 1);
        assertTrue(GameHost.runUntil(15, info::isPlaying));
        // Setting the lives to 1 makes the next lostLife the last one.
        info.setLives(1);
        info.getPlayer().lostLife();
        assertTrue(GameHost.runUntil(1, () -> SeattleGame.state().isGameOver()));
        // A touch on the game-over screen returns to selection and empties the player list.
        SeattleGame.state().touch(1, 1);
        assertTrue(SeattleGame.state().isGameSelection());
        assertTrue(SeattleGame.state().getPlayerList().isEmpty());
        // the game-over banner ends a game too
        SeattleGame.state().touch(1, 1);
        // From selection, the first touch starts the game and the second shows the exit message;
        // the (true, false) banner then ends the game.
        SeattleGame.state().touch(1, 1);
        touchBanner(true, false);
        assertTrue(SeattleGame.state().isGameOver());
    }

    @Test
    public void gameLevelCyclesAndTestSceneCreaturesExist() {
        // GAME_LEVEL is static, so it is reset first; each game-level call then steps it 0 to 1 to
        // 2 and back to 0.
        BaseGame.GAME_LEVEL = 0;
        for (int expected : new int[]{1, 2, 0}) {
            SeattleGame.game().processMenuFunction("game-level");
            assertEquals(expected, BaseGame.GAME_LEVEL);
        }
        // Each of these types must yield a non-null creature from the factory, with the type name
        // as the failure message.
        for (Creature.Type t : new Creature.Type[]{Creature.Type.SUPERMUF, Creature.Type.HELICOPTER, Creature.Type.SHIP,
                Creature.Type.FISH, Creature.Type.FISH_BLUE_YELLOW, Creature.Type.SHARK_BLUE, Creature.Type.SHARK_GRAY,
                Creature.Type.MEDUZA_OLD, Creature.Type.KOMAR, Creature.Type.MOUCHA})
            assertNotNull(t.toString(), SeattleSpriteFactory.createCreature(t));
    }
}
