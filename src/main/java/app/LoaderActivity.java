/*
 * Launches the game. onCreate shows the application's name and icon, copies config.prefs into the
 * default preferences when the file exists, and reads game_height into GameHelper.GAME_HEIGHT. It
 * then runs the application's initGameVariables on a thread named "loader". That code reports each
 * stage through setProgress, which writes the volatile field and moves the text update to the UI
 * thread. When initGameVariables returns, startGame runs on the UI thread, opens the main activity
 * and finishes the loader.
 */
package app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import game.GameHelper;

import java.io.File;
import java.util.Locale;

/**
 * The launcher: shows the application's icon and name, applies the settings, loads the saved configuration,
 * builds the game stage by stage on a worker thread while showing the stage, then starts the game activity
 */
public class LoaderActivity extends Activity {

	/**
	 * Loading stages, in the order they run
	 */
	public enum Progress {
		START("Starting"),
		LOAD_TEXTURES("Loading textures"),
		GAME_SCENE("Game scene"),
		GAME_CONTROLLER("Game controller"),
		GAME_STATE("Game state");

		private final String name;

		Progress(String name) {
			this.name = name;
		}

		/**
		 * @return Display and log name of the stage
		 */
		public String getName() {
			return name;
		}
	}

	/**
	 * Volatile because the loader thread writes it and other threads may read it.
	 */
	private volatile Progress progress = Progress.START;
	private TextView progressView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CoreApplication app = (CoreApplication) getApplication();
		CoreApplication.CoreAppInfo info = app.getAppInfo();
		progressView = new TextView(this);
		progressView.setGravity(Gravity.CENTER);
		progressView.setText(info.appName);
		// The icon is drawn above the name, as the top compound drawable.
		progressView.setCompoundDrawablesWithIntrinsicBounds(0, info.iconResId, 0, 0);
		setContentView(progressView);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		File config = app.getConfigFile();
		// With no file (the first run), the preferences keep their current values.
		if (config.isFile()) {
			boolean loaded = Preferences.loadSharedPreferencesFromFile(preferences, config);
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "LoaderActivity.onCreate() config %s loaded=%b", config, loaded));
		}
		// Read after the config load, so a saved height wins over 690. It is set before the game
		// is built and before any GL surface reads it for the projection.
		GameHelper.GAME_HEIGHT = preferences.getInt("game_height", 690);

		// The build runs off the UI thread, so the name and stage stay on screen.
		// initGameVariables never throws, so startGame is always scheduled.
		new Thread(() -> {
			app.initGameVariables(this);
			runOnUiThread(this::startGame);
		}, "loader").start();
	}

	/**
	 * Starts the game activity of the application and closes the loader
	 */
	private void startGame() {
		CoreApplication.CoreAppInfo info = ((CoreApplication) getApplication()).getAppInfo();
		startActivity(new Intent(this, info.mainActivity));
		// Finishing removes the loader from the back stack, so Back does not return to it.
		finish();
	}

	/**
	 * Records the current stage and shows it; callable from any thread
	 */
	void setProgress(Progress p) {
		progress = p;
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "LoaderActivity.setProgress() %s", p.getName()));
		// The view may only be changed on the UI thread; from the UI thread itself the text
		// changes at once.
		runOnUiThread(() -> progressView.setText(p.getName()));
	}

	/**
	 * @return The last stage set, never null
	 */
	Progress getProgress() {
		return progress;
	}
}
