package app;

import android.app.Application;
import android.util.Log;

import java.util.Locale;
import java.util.Random;

/**
 * Base of the game applications: the shared random source, the log and the application singleton
 */
public class CoreApplication extends Application {

	private static final String TAG = "Game";

	/** The shared random source; ready before any game object exists */
	public static final Random rand = new Random();

	private static CoreApplication instance;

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
			Log.i(TAG, String.valueOf(msg));
		} catch (Throwable ignored) {
		}
	}

	/**
	 * Writes a log line; an important one (an error or a status change) when the flag is set. Never throws.
	 */
	public static void logMsg(String msg, boolean important) {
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
		logMsg(String.format(Locale.ENGLISH, "memInfo() used=%dkB free=%dkB max=%dkB",
				(rt.totalMemory() - rt.freeMemory()) / 1024, rt.freeMemory() / 1024, rt.maxMemory() / 1024));
	}
}
