/*
 * Copies the whole SharedPreferences map to a file with Java object serialization and restores it
 * back from such a file. Both methods return true only when their steps completed without an
 * exception, and they log any failure. The load side expects the file's first object to be the Map
 * written by the save side. It replaces the existing preferences only when that map holds at least
 * one entry.
 */
package app;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.Map;

/**
 * Helper functions for saving and loading SharedPreferences to and from a file
 */
class Preferences {

	static boolean saveSharedPreferencesToFile(SharedPreferences preferences, File dst) {
		boolean res = false;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(Files.newOutputStream(dst.toPath()));
			// The whole map goes out as one object, the same single object
			// loadSharedPreferencesFromFile reads back.
			output.writeObject(preferences.getAll());
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
			CoreApplication.logMsg("Preferences.saveSharedPreferencesToFile() error " + e.getMessage(), true);
		} finally {
			try {
				if (output != null) {
					// flush runs before close so buffered object data reaches the file. Errors
					// here are logged separately and leave res as already set.
					output.flush();
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				CoreApplication.logMsg("Preferences.saveSharedPreferencesToFile() error2 " + ex.getMessage(), true);
			}
		}
		return res;
	}

	@SuppressWarnings({"unchecked"})
	static boolean loadSharedPreferencesFromFile(SharedPreferences preferences, File src) {
		boolean res = false;
		ObjectInputStream input = null;
		InputStream file = null;
		try {
			file = Files.newInputStream(src.toPath());
			input = new ObjectInputStream(file);
			SharedPreferences.Editor preferencesEditor = preferences.edit();
			@SuppressWarnings("unchecked")
			Map<String, Object> entries = (Map<String, Object>) input.readObject();
			// An empty map leaves the current preferences untouched rather than clearing them;
			// apply still runs and res becomes true.
			if (entries.entrySet().size() > 0) {
				preferencesEditor.clear();
				// Only boolean, float, int, long and String values are put back. Other types, such
				// as string sets, are not re-put, so after the clear those keys are absent.
				for (Map.Entry<String, ?> entry : entries.entrySet()) {
					Object val = entry.getValue();
					String key = entry.getKey();
					if (val instanceof Boolean) {
						preferencesEditor.putBoolean(key, (Boolean) val);
					} else if (val instanceof Float) {
						preferencesEditor.putFloat(key, (Float) val);
					} else if (val instanceof Integer) {
						preferencesEditor.putInt(key, (Integer) val);
					} else if (val instanceof Long) {
						preferencesEditor.putLong(key, (Long) val);
					} else if (val instanceof String) {
						preferencesEditor.putString(key, ((String) val));
					}
				}
			}
			preferencesEditor.apply();
			res = true;
		} catch (Exception e) {
			e.printStackTrace();
			CoreApplication.logMsg("Preferences.loadSharedPreferencesFromFile() error " + e.getMessage(), true);
		} finally {
			try {
				// Closing the ObjectInputStream also closes the underlying file stream. file is
				// closed directly only when the ObjectInputStream constructor failed after the
				// file was opened.
				if (input != null) {
					input.close();
				} else if (file != null) {
					file.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
				CoreApplication.logMsg("Preferences.loadSharedPreferencesFromFile() error2 " + ex.getMessage(), true);
			}
		}
		return res;
	}
}
