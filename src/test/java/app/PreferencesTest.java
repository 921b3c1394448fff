/*
 * Checks that Preferences writes the default shared preferences to a file and reads them back.
 * Every stored type (boolean, float, int, long, string) must return with its value, and entries
 * that are not in the file must be gone afterwards.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * The configuration file: the default shared preferences saved and loaded back
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PreferencesTest {

	@Test
	public void savedPreferencesLoadBackAndReplaceTheCurrentOnes() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// 12345678901 is beyond the int range, so it shows that the long is kept as a long.
		prefs.edit().putBoolean("target_vis", true).putFloat("volume", 0.5f).putInt("game_height", 800)
				.putLong("played", 12345678901L).putString("aspect_ratio", "keep").commit();
		File file = File.createTempFile("config", ".bin");
		assertTrue(Preferences.saveSharedPreferencesToFile(prefs, file));

		// Clearing and then adding an unrelated key makes the load prove that it replaces the
		// entries rather than merging them.
		prefs.edit().clear().putString("other", "x").commit();
		assertTrue(Preferences.loadSharedPreferencesFromFile(prefs, file));
		assertTrue(prefs.getBoolean("target_vis", false));
		assertEquals(0.5f, prefs.getFloat("volume", 0f), 0f);
		assertEquals(800, prefs.getInt("game_height", 0));
		assertEquals(12345678901L, prefs.getLong("played", 0));
		assertEquals("keep", prefs.getString("aspect_ratio", null));
		assertFalse("a non-empty file replaces the entries", prefs.contains("other"));
		// A file that does not exist makes the load return false.
		assertFalse(Preferences.loadSharedPreferencesFromFile(prefs, new File(file.getPath() + ".missing")));
	}
}
