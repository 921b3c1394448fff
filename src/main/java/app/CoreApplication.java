/*
 * Provides the process-wide application base. The constructor records the singleton, and onCreate
 * gives BaseGame its media manager. The static helpers (logging, memInfo, triggerRebirth) are
 * usable from anywhere. triggerRebirth saves the default preferences to the config file, starts
 * the loader activity in a fresh task and exits the process. Subclasses supply the name, title,
 * activity descriptor, config directory, port, and the staged set-up that LoaderActivity runs on
 * its worker thread.
 */
package app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import game.BaseGame;

import java.io.File;
import java.util.Locale;
import java.util.Random;

import media.MediaManager;

/**
 * Base of the game applications: the shared random source, the log, the application singleton,
 * the media manager and what each game application must tell about itself
 */
public abstract class CoreApplication extends Application {

	/**
	 * Describes an application: the activity that loads, the activity that runs the game, its name and icon
	 */
	public static class CoreAppInfo {
		/**
		 * triggerRebirth starts the loader activity, and LoaderActivity.startGame starts the main
		 * activity once loading ends.
		 */
		public final Class<? extends Activity> loaderActivity;
		public final Class<? extends Activity> mainActivity;
		public final String appName;
		public final int iconResId;

		public CoreAppInfo(Class<? extends Activity> loaderActivity, Class<? extends Activity> mainActivity, String appName, int iconResId) {
			this.loaderActivity = loaderActivity;
			this.mainActivity = mainActivity;
			this.appName = appName;
			this.iconResId = iconResId;
		}
	}

	/** Name of the saved configuration file in the game's config directory */
	private static final String CONFIG_FILE = "config.prefs";

	/**
	 * One tag for every line, so the log can be filtered to the game alone.
	 */
	private static final String TAG = "Game";

	/** The shared random source; ready before any game object exists */
	public static final Random rand = new Random();

	private static CoreApplication instance;

	/**
	 * The framework builds the Application before any activity runs, so instance() is set by then;
	 * before construction it returns null.
	 */
	public CoreApplication() {
		instance = this;
	}

	/**
	 * @return The running application
	 */
	public static CoreApplication instance() {
		return instance;
	}

	/**
	 * Writes a log line. Never throws.
	 */
	public static void logMsg(String msg) {
		try {
			// String.valueOf turns a null message into "null", and the catch keeps a failing Log
			// call from reaching the caller.
			Log.i(TAG, String.valueOf(msg));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Writes a log line; an important one (an error or a status change) when the flag is set. Never throws.
	 */
	public static void logMsg(String msg, boolean important) {
		// Ordinary lines go out at info level and important ones at warning level.
		if (!important) {
			logMsg(msg);
			return;
		}
		try {
			Log.w(TAG, String.valueOf(msg));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Logs the heap in use, free and at most
	 */
	public static void memInfo() {
		Runtime rt = Runtime.getRuntime();
		// Used heap is total minus free, in whole kB. For example, total 65536 kB with 16384 kB
		// free logs used=49152kB.
		logMsg(String.format(Locale.ENGLISH, "memInfo() used=%dkB free=%dkB max=%dkB",
				(rt.totalMemory() - rt.freeMemory()) / 1024, rt.freeMemory() / 1024, rt.maxMemory() / 1024));
	}

	/**
	 * Makes the one process-wide media manager before any game object exists
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// A failure here is logged, and the application still starts.
			BaseGame.setMediaManager(new MediaManager(getApplicationContext()));
		} catch (Exception e) {
			logMsg(String.format(Locale.ENGLISH, "CoreApplication.onCreate() err=%s", e.getMessage()), true);
		}
	}

	/**
	 * Relaunches the launcher in a new task and ends the process, so the restart-only settings take effect.
	 * The configuration is saved first, because the loader loads it back.
	 */
	public static void triggerRebirth() {
		CoreApplication app = instance();
		try {
			// Saved before the restart, because the new loader reads config.prefs back into the
			// preferences.
			Preferences.saveSharedPreferencesToFile(PreferenceManager.getDefaultSharedPreferences(app), app.getConfigFile());
			Intent intent = new Intent(app, app.getAppInfo().loaderActivity);
			// NEW_TASK is needed to start an activity from the application context; CLEAR_TASK
			// drops the old activities, so only the new loader remains.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			app.startActivity(intent);
		} catch (Exception e) {
			logMsg(String.format(Locale.ENGLISH, "CoreApplication.triggerRebirth() err=%s", e.getMessage()), true);
		}
		// Reached even when the start failed, so the process ends in every case.
		Runtime.getRuntime().exit(0);
	}

	/**
	 * @return The saved configuration file: config.prefs in the getConfigDirectory() folder under the external files directory
	 * (the folder is made when missing)
	 */
	public File getConfigFile() {
		File dir = new File(getExternalFilesDir(null), getConfigDirectory());
		// A failed mkdirs is only logged; the file is still returned, and a later save or load
		// reports the failure.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			logMsg("CoreApplication.getConfigFile() cannot make " + dir, true);
		}
		return new File(dir, CONFIG_FILE);
	}

	/**
	 * @return App name
	 */
	public abstract String getAppName();

	/**
	 * @return Game title
	 */
	public abstract String getGameTitle();

	/**
	 * @return A new descriptor of the loader and game activities, the name and the icon
	 */
	public abstract CoreAppInfo getAppInfo();

	/**
	 * Builds the game globals stage by stage, setting the loader's progress before each stage. Never throws.
	 */
	public abstract void initGameVariables(@NonNull LoaderActivity activity);

	/**
	 * @return Config directory name for this game
	 */
	public abstract String getConfigDirectory();

	/**
	 * @return TCP port on which remote controllers connect
	 */
	public abstract int listeningPort();
}
