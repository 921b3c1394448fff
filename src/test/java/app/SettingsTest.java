/*
 * Checks the settings screen reached through the game-settings menu function and the configuration
 * saved on exit. The first test opens the screen from a running game and inspects its preferences.
 * It also checks that committed changes reach the restart entry and the static game flag. The
 * second test saves while a game runs, changes the preferences, and starts again to see the loader
 * restore the saved values.
 */
package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import game.BaseGame;
import game.GameHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings screen and the saved configuration
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class SettingsTest {

	@After
	public void finish() {
		GameHost.finishGame();
	}

	@Test
	public void settingsScreenOpensFromTheMenu() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Set before the game starts, so the start sees 950.
		preferences.edit().putInt("game_height", 950).commit();
		GameHost.startGame();
		BaseGame.game().processMenuFunction("game-settings");
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SettingsHelper.SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsHelper.SettingsActivity settings = Robolectric.buildActivity(SettingsHelper.SettingsActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().getFragments().get(0);

		ListPreference aspect = fragment.findPreference("aspect_ratio");
		assertTrue(aspect.getSummary().toString().contains(RuntimeEnvironment.getApplication().getString(cz.broukpytlik.neonbase.R.string.settings_aspect_detail)));
		SeekBarPreference height = fragment.findPreference("game_height");
		// The seek bar shows 900, not the 950 stored before the start.
		assertEquals(900, height.getValue());

		// The restart entry is disabled at first and becomes enabled once the height changes after
		// the screen has opened.
		assertFalse(fragment.findPreference("settings_app_restart").isEnabled());
		preferences.edit().putInt("game_height", 800).commit();
		assertTrue(fragment.findPreference("settings_app_restart").isEnabled());

		// Reset first so the assertion shows that the commit itself set the flag.
		BaseGame.SHOW_TARGET_VIS = false;
		preferences.edit().putBoolean("target_vis", true).commit();
		assertTrue(BaseGame.SHOW_TARGET_VIS);
	}

	@Test
	public void exitSaveIsLoadedBackByTheLoader() throws Exception {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		BaseActivity activity = GameHost.startGame();
		preferences.edit().putInt("game_height", 777).putBoolean("debug_info", true).commit();
		// Saved while the game runs, with height 777 and debug info on.
		activity.saveConfiguration();
		assertTrue(CoreApplication.instance().getConfigFile().isFile());
		GameHost.finishGame();

		// Changed after the save, so the next start has to restore the values from the file.
		preferences.edit().putInt("game_height", 600).putBoolean("debug_info", false).commit();
		GameHost.startGame();
		assertEquals(777, preferences.getInt("game_height", 0));
		// The restored values reach GameHelper and BaseActivity as well as the preferences.
		assertEquals(777, GameHelper.GAME_HEIGHT);
		assertTrue(BaseActivity.debugInfo);
	}
}
