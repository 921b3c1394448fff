/*
 * Drives a started Seattle game by touching its game view: one touch starts play and a second
 * brings up the exit message with the menu functions. Banners are read by reflection from private
 * fields of the game state. The test finds them by sampling a grid of points after the score view
 * is drawn, then changes the level through the menu and ends the game by touching a banner. Each
 * step waits through await(), which polls the condition while idling the main looper.
 */
package app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import game.BaseGame;
import game.BaseGameState;
import game.ControlView;
import game.ScoreView;
import game.SeattleGameState;
import game.elements.Banner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Touches on the game view, the exit message with its banners on the score view, and the menu functions
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class ScoreViewTest {

	/**
	 * Size used for both the score view's layout and the bitmap it draws into; 690 matches the
	 * game height that StartTest expects.
	 */
	private static final int WIDTH = 1000, HEIGHT = 690;

	@After
	public void finish() {
		GameHost.finishGame();
	}

	@Test
	public void exitMessageBannersAreDrawnAndTouched() throws Exception {
		BaseActivity activity = GameHost.startGame();
		ScoreView scoreView = activity.findViewById(cz.broukpytlik.seattleproject.R.id.score_view);
		scoreView.layout(0, 0, WIDTH, HEIGHT);

		// A touch near the top centre of the game view.
		touch(activity, WIDTH / 2f, 20);
		await(() -> BaseGame.state().isGameRunning());
		touch(activity, WIDTH / 2f, 20);
		// the menu functions show with the exit message
		await(() -> activity.getControlView().getVisibility() == View.VISIBLE);

		Banner exit = banner(BaseGameState.class, "exitBanner");
		Banner gameOver = banner(SeattleGameState.class, "squareBanner3");
		// Before the score view has been drawn, no grid point lies in either banner.
		assertFalse(pointIn(exit) != null || pointIn(gameOver) != null);
		scoreView.draw(new Canvas(Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)));
		assertTrue(pointIn(exit) != null);
		assertTrue(pointIn(banner(SeattleGameState.class, "squareBanner2")) != null);
		assertTrue(pointIn(banner(SeattleGameState.class, "squareBanner4")) != null);

		ControlView controlView = activity.getControlView();
		int level = BaseGame.GAME_LEVEL;
		// Every child is read as a TextView, and the one whose text is game-level is clicked.
		for (int i = 0; i < controlView.getChildCount(); i++) {
			if ("game-level".contentEquals(((android.widget.TextView) controlView.getChildAt(i)).getText()))
				controlView.getChildAt(i).performClick();
		}
		// The level wraps modulo 3, so from level 2 the expected level is 0.
		await(() -> BaseGame.GAME_LEVEL == (level + 1) % 3);

		PointF p = pointIn(gameOver);
		touch(activity, p.x, p.y);
		await(() -> BaseGame.state().isGameOver());
	}

	private static void touch(BaseActivity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Only ACTION_DOWN is sent; no up event follows it.
		activity.getGameView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** Waits for the GL thread to handle a queued event (and for what it hands on to the main looper) */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		// At most 500 rounds of 10 ms, about five seconds, before the assertion fails.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	private static Banner banner(Class<?> type, String name) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return (Banner) field.get(BaseGame.state());
	}

	/** @return A point of the view where the banner was drawn, or null */
	private static PointF pointIn(Banner banner) {
		// Samples every 10 pixels from 5 in both directions, 100 by 69 points, so a banner
		// narrower than the grid spacing can be missed.
		for (int x = 5; x < WIDTH; x += 10)
			for (int y = 5; y < HEIGHT; y += 10)
				if (banner.contains(x, y)) return new PointF(x, y);
		return null;
	}
}
