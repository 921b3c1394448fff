/*
 * Starts each game through GameHost and checks what a real start must leave behind. The checks
 * cover the right activity type, the loader at its last stage and finishing, and game content that
 * appears only after some frames. A third test presses keys on the activity and checks that they
 * create and steer a local player in slot 1.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import game.BaseGame;
import game.Controller;
import game.ServerPlayerInfo;
import game.BerlinGame;
import game.GameHelper;
import game.SeattleGame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Each game starts from its launcher through every loader stage to its game activity and runs frames;
 * the device's keys drive a local player
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@After
	public void finish() {
		GameHost.finishGame();
	}

	@Test
	@Config(application = SeattleApplication.class)
	public void seattleStartsAndShowsMatrixAfterVideo() throws Exception {
		BaseActivity activity = GameHost.startGame();
		assertTrue(activity instanceof SeattleActivity);
		assertSame(activity, BaseGame.activity());
		// The loader has reached its last stage, GAME_STATE, before handing over.
		assertEquals(LoaderActivity.Progress.GAME_STATE, GameHost.loader.getProgress());
		assertEquals(690, GameHelper.GAME_HEIGHT);
		assertTrue(GameHost.loader.isFinishing());
		// the video phase comes first, the matrix after it
		assertFalse(GameHost.runUntil(2, () -> SeattleGame.game().getCreatureMatrix() != null));
		assertTrue(GameHost.runUntil(15, () -> SeattleGame.game().getCreatureMatrix() != null));
	}

	@Test
	@Config(application = BerlinApplication.class)
	public void berlinStartsAndBuilds() throws Exception {
		BaseActivity activity = GameHost.startGame();
		assertTrue(activity instanceof BerlinActivity);
		assertSame(activity, BaseGame.activity());
		assertEquals(LoaderActivity.Progress.GAME_STATE, GameHost.loader.getProgress());
		assertTrue(GameHost.runUntil(20, () -> !BerlinGame.game().structures.isEmpty()));
		float progress = BerlinGame.game().getStructureProgress();
		// The progress is read once here, and the game must raise it within 20 more seconds.
		assertTrue(GameHost.runUntil(20, () -> BerlinGame.game().getStructureProgress() > progress));
	}

	@Test
	@Config(application = SeattleApplication.class)
	public void keysDriveALocalPlayer() throws Exception {
		BaseActivity activity = GameHost.startGame();
		// Space starts the game and puts a local player in slot 1.
		activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
		assertTrue(BaseGame.state().isGameRunning());
		// 1 is the slot key in the players array, not an index.
		ServerPlayerInfo info = (ServerPlayerInfo) BaseGame.state().getPlayers().get(1);
		assertTrue(info.isLocal());
		assertNotNull(info.getPlayer());
		activity.onKeyUp(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
		// Space is released first; holding left then puts LEFT in the slot's controller.
		activity.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertTrue(info.getController().getButtons().contains(Controller.Button.LEFT));
		// One game second is 60 frames with LEFT still held, and the player must survive it.
		GameHost.runUntil(1, () -> false);
		assertTrue(info.isAlive());
	}
}
