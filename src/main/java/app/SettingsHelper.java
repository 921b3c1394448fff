/*
 * Provides the settings screen. openSettings starts SettingsActivity from the application context;
 * the activity hosts a SettingsFragment in a FrameLayout built in code, and the fragment loads the
 * seattle_preferences XML and registers a change listener. The listener updates the aspect ratio
 * summary, enables the restart entry after changes that need a restart, and makes the game
 * activity reload its config preferences for display-related keys. Between onResume and onStop the
 * game state is flagged as having settings active, and the media manager is refreshed at both
 * transitions.
 */
package app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceManager;
import androidx.preference.SeekBarPreference;

import cz.broukpytlik.neonbase.R;

import game.BaseGame;
import game.CoreGame;

import java.util.Locale;

/**
 * Settings screen helpers
 */
public class SettingsHelper {

	public static void openSettings() {
		// Starting from the application context rather than an Activity requires
		// FLAG_ACTIVITY_NEW_TASK on the intent.
		Intent intent = new Intent(CoreApplication.instance().getApplicationContext(), SettingsActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		CoreApplication.instance().startActivity(intent);
	}

	private static class NeonPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {

		private final PreferenceManager preferenceManager;

		NeonPreferenceChangeListener(PreferenceManager preferenceManager) {
			this.preferenceManager = preferenceManager;
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, @NonNull String key) {
			try {
				// On an aspect_ratio change the summary puts the detail text first and the
				// selected entry second. This is the reverse of the order set when the fragment is
				// created.
				if (key.equals("aspect_ratio")) {
					ListPreference lp = preferenceManager.findPreference("aspect_ratio");
					if (lp != null) lp.setSummary(String.format(Locale.ENGLISH, "%s\n%s", CoreGame.getString(R.string.settings_aspect_detail), lp.getEntry()));
				}
				// These keys enable settings_app_restart, whose click calls
				// CoreApplication.triggerRebirth. secondary_display_background also matches the
				// reload check below, so it gets both.
				if (key.equals("aspect_ratio") || key.equals("game_height") || key.equals("secondary_display_background")) {
					Preference restartPreference = preferenceManager.findPreference("settings_app_restart");
					if (restartPreference != null) restartPreference.setEnabled(true);
				}

				if (key.equals("cross_marks") || key.equals("secondary_display_background") || key.equals("debug_info") || key.equals("debug_info_vis") || key.equals("target_vis")) {
					// These keys take effect at once because the game activity reloads its config
					// preferences. Any exception in the listener is only logged.
					BaseGame.activity().loadConfigPreferences();
				}
			} catch (Exception e) {
				CoreApplication.logMsg(String.format(Locale.ENGLISH, "NeonPreferenceChangeListener.onSharedPreferenceChanged() err=%s", e.getMessage()), true);
			}
		}
	}

	public static class SettingsFragment extends PreferenceFragmentCompat {

		private NeonPreferenceChangeListener preferenceChangeListener = null;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
			SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(CoreApplication.instance().getApplicationContext());
			// 690 is the fallback when the preferences or the key are missing. It lies within the
			// 500 to 900 bounds set on the seek bar below.
			int h = 690;
			if (sharedPref != null) {
				h = sharedPref.getInt("game_height", 690);
			}
			setPreferencesFromResource(R.xml.seattle_preferences, rootKey);
			SeekBarPreference sp = getPreferenceManager().findPreference("game_height");
			if (sp != null) {
				// The bounds are set before the value, so the stored height is clamped to the 500
				// to 900 range; for example, a stored 950 would show as 900.
				sp.setMax(900);
				sp.setMin(500);
				sp.setValue(h);
			} else {
				CoreApplication.logMsg("SettingsActivity.SettingsFragment.onCreatePreferences game_height not found", true);
			}
			ListPreference lp = getPreferenceManager().findPreference("aspect_ratio");
			if (lp != null) lp.setSummary(String.format(Locale.ENGLISH, "%s\n(%s)", lp.getEntry(), CoreGame.getString(R.string.settings_aspect_detail)));
			// The listener is kept in a field so onDestroy can unregister the same instance.
			// Because SharedPreferences holds listeners weakly, the field also keeps the listener
			// alive while the fragment exists.
			preferenceChangeListener = new NeonPreferenceChangeListener(getPreferenceManager());
			getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		}

		@Override
		public void onDestroy() {
			getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			super.onDestroy();
		}

		@Override
		public boolean onPreferenceTreeClick(Preference preference) {
			// The click is still passed to the superclass after triggering the restart.
			if (preference.getKey().equals("settings_app_restart")) {
				CoreApplication.triggerRebirth();
			}
			return super.onPreferenceTreeClick(preference);
		}
	}

	public static class SettingsActivity extends AppCompatActivity {

		/**
		 * Used only as the view id of the container, so the fragment transaction can target it.
		 */
		private static final int NEON_SETTINGS_CODE = 7123;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			FrameLayout container = new FrameLayout(this);
			container.setId(NEON_SETTINGS_CODE);
			setContentView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			SettingsFragment fragment = new SettingsFragment();
			getSupportFragmentManager().beginTransaction().add(NEON_SETTINGS_CODE, fragment).commit();
		}

		@Override
		protected void onResume() {
			super.onResume();
			// The flag is set on resume and cleared on stop, each time followed by
			// updateMusicOrNoise so the media manager sees the new value.
			BaseGame.state().setSettingsFragmentActive(true);
			BaseGame.mediaManager().updateMusicOrNoise();
		}

		@Override
		protected void onStop() {
			super.onStop();
			BaseGame.state().setSettingsFragmentActive(false);
			BaseGame.mediaManager().updateMusicOrNoise();
		}
	}

}
