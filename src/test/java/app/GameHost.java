/*
 * Hosts a game inside Robolectric and drives it the way a device would. startGame() builds the
 * launcher and polls the main looper until the launcher asks for the game activity. It then builds
 * that activity and gives the renderer its surface callbacks. frame() idles the main looper by a
 * given time and then draws once. host() calls frame() on a real-time schedule, while runUntil()
 * calls it without waiting in 16 ms steps. The static loader and game fields carry the last
 * started game to the other tests, which call finishGame() afterwards.
 */
package app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import game.BaseGame;
import game.GameView;
import media.MediaManager;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Runs a game in Robolectric as its host: the launcher with the game's application, followed to the game activity,
 * then the GL thread's part (surface callbacks, one frame per 1/60 s) with the main looper idled and the clock
 * advanced in step with real time. The listening port stays open meanwhile. Also the start helper of the tests.
 * <p>
 * Usage: {@code app.GameHost seattle|berlin [seconds]} (main), or as a test method selected by name.
 */
@RunWith(RobolectricTestRunner.class)
public class GameHost {

	/**
	 * After integer division this is 16,666,666 ns, the spacing of host()'s frame schedule.
	 */
	private static final long FRAME_NANOS = 1_000_000_000L / 60;
	/** A looping sound's length: no run reaches its end, where Robolectric's player would double its events */
	private static final int LOOP_MS = 24 * 3600 * 1000;

	/** The last loader and game activity started by startGame() */
	public static LoaderActivity loader;
	/**
	 * Kept so that finishGame() and runUntil() reach the activity from the last startGame().
	 */
	static ActivityController<? extends Activity> game;

	public static void main(String[] args) {
		String name = args.length > 0 ? args[0] : "seattle";
		// Read back by host(); the default is ten seconds.
		System.setProperty("host.seconds", args.length > 1 ? args[1] : "10");
		// Set only when it is not already given, so a value passed with -D wins.
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		// Runs only the test method named by the first argument; an unknown name ends as a failure
		// with exit code 1.
		Result result = new JUnitCore().run(Request.method(GameHost.class, name));
		for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	@Config(application = SeattleApplication.class)
	public void seattle() throws Exception {
		host();
	}

	@Test
	@Config(application = BerlinApplication.class)
	public void berlin() throws Exception {
		host();
	}

	/**
	 * Plays the game for host.seconds of real time
	 */
	private static void host() throws Exception {
		ShadowLog.stream = System.out;
		playPackagedSounds();
		double seconds = Double.parseDouble(System.getProperty("host.seconds", "10"));
		BaseActivity activity = startGame();
		System.out.printf(Locale.ENGLISH, "GameHost: %s running for %.0f s, listening on port %d%n",
				activity.getClass().getSimpleName(), seconds, CoreApplication.instance().listeningPort());
		GameView.GameRenderer renderer = activity.getGameView().getGameRenderer();
		long start = System.nanoTime();
		long advancedMs = 0;
		long frames = 0;
		long nextFrame = start;
		// Each pass advances the looper by the real time since the previous pass, not a fixed
		// step, so game time follows the wall clock even when passes run late: passes at 0, 17 and
		// 50 ms advance it by 0, 17 and 33 ms.
		while (System.nanoTime() - start < seconds * 1e9) {
			long realMs = (System.nanoTime() - start) / 1_000_000;
			frame(renderer, realMs - advancedMs);
			advancedMs = realMs;
			// 300 frames is about five seconds at 60 frames per second.
			if (++frames % 300 == 0)
				System.out.printf(Locale.ENGLISH, "GameHost: %d frames, %.1f s, state %s, %d elements%n", frames,
						advancedMs / 1000.0, BaseGame.state().getState(), BaseGame.scene().elements.size());
			// The schedule counts from the start, not from the last wake-up, so a late frame is
			// followed by shorter sleeps or none until it catches up, and there is no drift.
			nextFrame += FRAME_NANOS;
			long sleep = nextFrame - System.nanoTime();
			// Splits the remaining time into Thread.sleep's milliseconds and nanoseconds:
			// 12,345,678 ns sleeps 12 ms plus 345,678 ns.
			if (sleep > 0) Thread.sleep(sleep / 1_000_000, (int) (sleep % 1_000_000));
		}
		System.out.printf(Locale.ENGLISH, "GameHost: done, %d frames in %.1f s%n", frames, (System.nanoTime() - start) / 1e9);
		finishGame();
	}

	/**
	 * Lets Robolectric's media player play the packaged sounds (res/raw), as the device decodes them: a one-shot
	 * sound keeps its WAV's length, a looping one (set before its data source) never ends. Videos stay unknown.
	 */
	private static void playPackagedSounds() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<DataSource, MediaInfo> sounds = new HashMap<>();
		for (MediaManager.Media media : MediaManager.Media.values()) {
			String file = media.getFile();
			// Only raw resources are registered, so other media, videos among them, get no
			// MediaInfo.
			if (file == null || !file.startsWith("raw/")) continue;
			// "raw/" is four characters long, so "raw/x" looks up raw resource x.
			int id = context.getResources().getIdentifier(file.substring(4), "raw", context.getPackageName());
			try (InputStream in = context.getResources().openRawResource(id);
				 AudioInputStream audio = AudioSystem.getAudioInputStream(new BufferedInputStream(in))) {
				// Length in milliseconds from the frame count and rate: 22,050 frames at 44,100
				// frames per second gives 500 ms.
				int ms = (int) (audio.getFrameLength() * 1000 / audio.getFormat().getFrameRate());
				// Turned into the same DataSource key that the player is later asked about for
				// this resource URI.
				Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + file);
				sounds.put(DataSource.toDataSource(context, uri), new MediaInfo(ms, 0));
			}
		}
		// Remembers the player created last on each thread, so the provider can check whether the
		// player being prepared is looping.
		ThreadLocal<MediaPlayer> created = new ThreadLocal<>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> created.set(player));
		// Because of the &&, created.get() is consulted only for packaged sounds; any other source
		// gets null from sounds.get.
		ShadowMediaPlayer.setMediaInfoProvider(source -> sounds.containsKey(source) && created.get().isLooping()
				? new MediaInfo(LOOP_MS, 0) : sounds.get(source));
	}

	/**
	 * Builds the launcher, waits for its stages and starts the game activity it asks for, then gives the
	 * renderer its surface callbacks
	 */
	public static BaseActivity startGame() throws InterruptedException {
		loader = Robolectric.buildActivity(LoaderActivity.class).setup().get();
		Intent next;
		// Allows up to 120 s of wall time for the loader's stages before failing.
		long deadline = System.currentTimeMillis() + 120_000;
		while ((next = shadowOf(loader).getNextStartedActivity()) == null) {
			if (System.currentTimeMillis() > deadline) throw new IllegalStateException("the loader started no activity");
			// Idling runs the loader's posted work; the short sleep gives its other threads time
			// to post it.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// Built from the loader's own intent, so the loader's extras reach the game activity.
		game = build(next);
		BaseActivity activity = (BaseActivity) game.get();
		GameView view = activity.getGameView();
		// A view that has not been laid out reports 0, and the renderer then gets 1280 by 720.
		int width = view.getWidth() > 0 ? view.getWidth() : 1280;
		int height = view.getHeight() > 0 ? view.getHeight() : 720;
		// Called directly with null GL objects because no GL thread runs; both calls must come
		// before the first onDrawFrame.
		view.getGameRenderer().onSurfaceCreated(null, null);
		view.getGameRenderer().onSurfaceChanged(null, width, height);
		return activity;
	}

	@SuppressWarnings("unchecked")
	private static ActivityController<? extends Activity> build(Intent intent) {
		try {
			// The class comes from the intent's component; a class that cannot be found becomes an
			// IllegalStateException.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Destroys the game activity (closes the listening port)
	 */
	public static void finishGame() {
		// Runs pause, stop and destroy in lifecycle order; a second call finds game null and does
		// nothing.
		if (game != null) game.pause().stop().destroy();
		game = null;
	}

	/**
	 * One frame: the main looper idled with the clock advanced by the given time, then onDrawFrame
	 */
	public static void frame(GameView.GameRenderer renderer, long elapsedMs) {
		// Negative elapsed time is treated as 0, so the looper clock only moves forward.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, elapsedMs)));
		renderer.onDrawFrame(null);
	}

	/**
	 * Runs 1/60 s frames (without waiting) until the condition holds or the game time runs out
	 *
	 * @return Whether the condition held
	 */
	public static boolean runUntil(double gameSeconds, BooleanSupplier condition) {
		GameView.GameRenderer renderer = ((BaseActivity) game.get()).getGameView().getGameRenderer();
		// Runs gameSeconds * 60 frames of 16 ms each without sleeping: 2 s gives 120 frames and
		// 1,920 ms of looper time.
		for (int i = 0; i < gameSeconds * 60; i++) {
			if (condition.getAsBoolean()) return true;
			frame(renderer, 16);
		}
		// Checked once more after the last frame, so a condition that the last frame satisfies
		// still counts.
		return condition.getAsBoolean();
	}
}
