/*
 * Runs the game screen. onCreate inflates the layout, registers this activity with BaseGame,
 * applies the stored settings, initialises and resets the game, and starts a ControlHandler on the
 * application's listening port for remote controllers. Keys and the game pad stick and hat are
 * kept in two separate button sets. buttonsChanged merges them and hands the union to the local
 * player's controller, creating that player on the first change. The settings flags are public
 * statics, so code can read them without holding the activity. updateScoreView reaches the current
 * activity through BaseGame, so any thread can ask for a redraw.
 */
package app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import cz.broukpytlik.seattleproject.R;

import game.BaseGame;
import game.Controller;
import game.ControlView;
import game.GameView;
import game.ScoreView;
import game.ServerPlayerInfo;

import java.util.EnumSet;
import java.util.Locale;

import network.ControlHandler;

/**
 * The game activity: the game view with the score view and the control view over it, the network listener,
 * the live settings, the saved configuration and the local player's keys and game pad
 */
public class BaseActivity extends Activity {

	/** Live settings, reloaded by loadConfigPreferences() */
	public static boolean crossMarks = true;
	public static boolean debugInfo = false;
	public static boolean secondaryDisplayBackground = false;

	/**
	 * Static, so it outlives any one activity instance; onCreate logs it, and the log shows "null"
	 * when setAppVersion was never called.
	 */
	private static String appVersion = null;

	private GameView gameView;
	private ScoreView scoreView;
	private ControlView controlView;
	private ControlHandler controlHandler;

	/** The local player bound to this device's keys and game pad, null until the first key */
	private ServerPlayerInfo localPlayer = null;
	/**
	 * Keys currently held, each added on its first down and removed on its up. They are kept apart
	 * from padButtons so that releasing a key does not cancel a stick direction that maps to the
	 * same arrow.
	 */
	private final EnumSet<Controller.Button> keyButtons = EnumSet.noneOf(Controller.Button.class);
	/**
	 * Arrows from the stick and hat, replaced as a whole on each move event whose arrows differ.
	 */
	private final EnumSet<Controller.Button> padButtons = EnumSet.noneOf(Controller.Button.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_project);
		gameView = findViewById(R.id.projection_game_view);
		scoreView = findViewById(R.id.score_view);
		controlView = findViewById(R.id.control_view);
		// Registered before loadConfigPreferences, because its updateScoreView finds the activity
		// through BaseGame; the views are already bound, so that first redraw request reaches
		// them.
		BaseGame.setActivity(this);
		loadConfigPreferences();
		BaseGame.game().init();
		BaseGame.game().reset();
		// A failure to create or start the listener is only logged, and the game runs on without
		// remote control; controlHandler may then stay null, which onDestroy checks.
		try {
			controlHandler = new ControlHandler(CoreApplication.instance().listeningPort());
			controlHandler.start();
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BaseActivity.onCreate() err=%s", e.getMessage()), true);
		}
		// Runs after the views, the game and the listener are set up, so subclasses can rely on
		// all three.
		afterOnCreate();
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "BaseActivity.onCreate() %s version %s", getClass().getSimpleName(), appVersion));
	}

	/**
	 * Hook called once the base set-up in onCreate is done
	 */
	public void afterOnCreate() {
	}

	@Override
	protected void onResume() {
		super.onResume();
		gameView.onResume();
	}

	@Override
	protected void onPause() {
		gameView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (controlHandler != null) controlHandler.stop();
		// A newer instance may already have registered itself; clearing only while BaseGame still
		// points here keeps that newer registration.
		if (BaseGame.activity() == this) BaseGame.setActivity(null);
		super.onDestroy();
	}

	/**
	 * Stores the app version; called before onCreate, touches no view
	 */
	void setAppVersion(String version) {
		appVersion = version;
	}

	/**
	 * Asks the score view to redraw and the control view to follow the exit message. From any thread;
	 * does nothing without a game activity.
	 */
	public static void updateScoreView() {
		// Static and callable from any thread: postInvalidate and post hand the actual work to the
		// UI thread, and a missing activity or view is skipped.
		BaseActivity activity = BaseGame.activity();
		if (activity == null) return;
		if (activity.scoreView != null) activity.scoreView.postInvalidate();
		if (activity.controlView != null) activity.controlView.post(activity.controlView::update);
	}

	/**
	 * Applies the live settings from the default shared preferences
	 */
	public void loadConfigPreferences() {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The second argument of each getBoolean is the value used when the key was never stored.
		BaseGame.SHOW_TARGET_VIS = preferences.getBoolean("target_vis", false);
		crossMarks = preferences.getBoolean("cross_marks", true);
		debugInfo = preferences.getBoolean("debug_info", false);
		secondaryDisplayBackground = preferences.getBoolean("secondary_display_background", false);
		// Redraws at once, so the score view reflects the new flags without waiting for a game
		// event.
		updateScoreView();
	}

	/**
	 * Writes the settings to the configuration file at once (the process may end right after)
	 */
	public void saveConfiguration() {
		// The returned flag is only logged; a failed save is not retried.
		boolean saved = Preferences.saveSharedPreferencesToFile(PreferenceManager.getDefaultSharedPreferences(this), CoreApplication.instance().getConfigFile());
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "BaseActivity.saveConfiguration() saved=%b", saved));
	}

	/**
	 * Binds this device's keys and game pad to the local player's controller
	 */
	public void connectToPlayer(ServerPlayerInfo info) {
		// Replaces any player that buttonsChanged created earlier; all later button changes go to
		// this player.
		localPlayer = info;
		CoreApplication.logMsg("BaseActivity.connectToPlayer() local player connected");
	}

	/**
	 * @return The menu function list, or null
	 */
	public ControlView getControlView() {
		return controlView;
	}

	public GameView getGameView() {
		return gameView;
	}

	/**
	 * @return The controller button of a key, or null
	 */
	private static Controller.Button keyButton(int keyCode) {
		// Space and the pad's A both give FUNC1, and Enter and the pad's X both give FUNC2. Every
		// other key gives null, so it falls through to the default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_UP:
				return Controller.Button.UP;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				return Controller.Button.DOWN;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				return Controller.Button.LEFT;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				return Controller.Button.RIGHT;
			case KeyEvent.KEYCODE_SPACE:
			case KeyEvent.KEYCODE_BUTTON_A:
				return Controller.Button.FUNC1;
			case KeyEvent.KEYCODE_ENTER:
			case KeyEvent.KEYCODE_BUTTON_X:
				return Controller.Button.FUNC2;
			default:
				return null;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Controller.Button button = keyButton(keyCode);
		if (button == null) return super.onKeyDown(keyCode, event);
		// Auto-repeat events have a repeat count above zero, and add returns false for a button
		// already held, so the controller sees one change per press.
		if (event.getRepeatCount() == 0 && keyButtons.add(button)) buttonsChanged();
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Controller.Button button = keyButton(keyCode);
		if (button == null) return super.onKeyUp(keyCode, event);
		// remove returns false for a release with no recorded press (for example, a key held
		// before this activity got focus), and then nothing is sent.
		if (keyButtons.remove(button)) buttonsChanged();
		return true;
	}

	/**
	 * Game pad stick and hat: beyond half way counts as the arrow pressed
	 */
	@Override
	public boolean onGenericMotionEvent(MotionEvent event) {
		// The mask test needs every bit of SOURCE_JOYSTICK; other sources and non-move actions go
		// to the default handling.
		if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK || event.getAction() != MotionEvent.ACTION_MOVE)
			return super.onGenericMotionEvent(event);
		// Stick and hat are summed, so either can steer. For example, stick 0.3 plus hat 0.3 gives
		// 0.6, which is above 0.5 and counts as RIGHT; stick -1 with hat +1 gives 0, so no arrow.
		float x = event.getAxisValue(MotionEvent.AXIS_X) + event.getAxisValue(MotionEvent.AXIS_HAT_X);
		float y = event.getAxisValue(MotionEvent.AXIS_Y) + event.getAxisValue(MotionEvent.AXIS_HAT_Y);
		// Built fresh on each event, so centring the stick empties the set and releases the
		// arrows.
		EnumSet<Controller.Button> pressed = EnumSet.noneOf(Controller.Button.class);
		if (x < -0.5f) pressed.add(Controller.Button.LEFT);
		if (x > 0.5f) pressed.add(Controller.Button.RIGHT);
		if (y < -0.5f) pressed.add(Controller.Button.UP);
		if (y > 0.5f) pressed.add(Controller.Button.DOWN);
		// Only a change of the arrow set reaches the controller; the many small moves within one
		// zone send nothing.
		if (!pressed.equals(padButtons)) {
			padButtons.clear();
			padButtons.addAll(pressed);
			buttonsChanged();
		}
		return true;
	}

	/**
	 * Hands the pressed keys and pad arrows to the local player's controller; the first one creates the local player info
	 */
	private void buttonsChanged() {
		try {
			if (localPlayer == null) {
				// If the state gives no player, the change is dropped; the held buttons stay
				// recorded, so the next change retries and sends them all.
				localPlayer = BaseGame.state().registerPlayerInfo(null);
				if (localPlayer == null) return;
				CoreApplication.logMsg("BaseActivity.buttonsChanged() local player info created");
			}
			// The EnumSet overload of copyOf accepts an empty set, so releasing everything sends
			// an empty set. An arrow held on both the keys and the pad stays pressed until both
			// release it.
			EnumSet<Controller.Button> pressed = EnumSet.copyOf(keyButtons);
			pressed.addAll(padButtons);
			localPlayer.getController().setButtons(pressed);
			// The state is told only after the controller holds the new buttons, so it reads the
			// current set.
			BaseGame.state().controllerChanged(localPlayer);
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BaseActivity.buttonsChanged() err=%s", e.getMessage()), true);
		}
	}
}
