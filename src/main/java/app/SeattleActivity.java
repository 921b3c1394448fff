/*
 * Main Seattle activity that records the package version before the base onCreate runs. It
 * re-evaluates desktop mode through DexUtil after creation, on attaching to the window and on
 * every configuration change. Each check calls DexUtil.dexModeEnabled with the activity or the new
 * configuration, then checkDexMode, which calls DexUtil.checkDesktopMode and logs the resulting
 * static flags. Only after creation, and only when DexUtil.dexDualMode is set, initSecondDisplay
 * puts an overlay window with the projection layout on each non-default display and starts the
 * settings screen from that display's context.
 */
package app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import cz.broukpytlik.seattleproject.R;

import display.DexUtil;

import game.GameView;

import java.util.Locale;

/**
 * Seattle project main activity with DeX mode check and display initialization
 */
public class SeattleActivity extends BaseActivity {

	// DEX mode support
	GameView secondaryGameView = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Get app version
		try {
			// The version is read and passed to setAppVersion before super.onCreate, so it is
			// already set when the base class's creation steps run. A missing package only prints
			// the trace and skips setAppVersion.
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			setAppVersion(pInfo.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		super.onCreate(savedInstanceState);
	}


	@Override
	public void afterOnCreate() {
		super.afterOnCreate();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int height = displayMetrics.heightPixels;
		int width = displayMetrics.widthPixels;
		// DEX mode testing
		DexUtil.dexModeEnabled(this);
		// Follows dexModeEnabled so the logged flags reflect the evaluation just made.
		checkDexMode();
		// Test if DEX mode desktop detected
		if (DexUtil.dexDualMode) initSecondDisplay();
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		DexUtil.dexModeEnabled(this);
		checkDexMode();
		// Look up the "mirror" game SurfaceView
		Display display = getWindow().getDecorView().getDisplay();
		GameView projectionGameView = findViewById(R.id.projection_game_view);
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			// Here the new configuration is passed rather than the activity. Exceptions from the
			// check are caught and logged after super has already handled the change.
			DexUtil.dexModeEnabled(newConfig);
			checkDexMode();
		} catch (Exception e) {
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleActivity.onConfigurationChanged() err=%s", e.getMessage()));
		}
	}


	private void checkDexMode() {
		DexUtil.checkDesktopMode(this);
		// Logs "yes" or "no" from DexUtil.dexModeEnabled alongside DexUtil.dexModeString.
		CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleActivity.checkDexMode() DeX=%s Dex Mode=%s", DexUtil.dexModeEnabled ? "yes" : "no", DexUtil.dexModeString), true);
	}


	private void initSecondDisplay() {
		try {
			WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display defaultDisplay = windowManager.getDefaultDisplay();
			DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
			// Every display except the one the activity's window manager reports as default gets
			// its own overlay and settings start. With two external displays, this loop adds two
			// views and starts two activities.
			for (Display display : displayManager.getDisplays()) {
				if (display.getDisplayId() != defaultDisplay.getDisplayId()) {
					// createDisplayContext yields a context bound to that display, so the inflater
					// and window manager taken from it place the view there rather than on the
					// main screen.
					Context secondaryDisplayContext = createDisplayContext(display);
					WindowManager secondaryWindowManager = (WindowManager) secondaryDisplayContext.getSystemService(WINDOW_SERVICE);
					LayoutInflater layoutInflater = (LayoutInflater) secondaryDisplayContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					LinearLayout container = new LinearLayout(secondaryDisplayContext);
					// With attachToRoot true, inflate returns the container itself, which is what
					// gets added to the window; the projection GameView is looked up inside it.
					View view = layoutInflater.inflate(R.layout.activity_project, container, true);
					GameView secondaryGameView = view.findViewById(R.id.projection_game_view);
					WindowManager.LayoutParams params = new WindowManager.LayoutParams();
					params.width = WindowManager.LayoutParams.MATCH_PARENT;
					params.height = WindowManager.LayoutParams.MATCH_PARENT;
					params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;
					// FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCHABLE keep key and touch input away from
					// the overlay. The flags are OR-ed in, so naming LAYOUT_IN_SCREEN and
					// FULLSCREEN twice sets each only once.
					params.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
					params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
					params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
					params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND |
							WindowManager.LayoutParams.FLAG_BLUR_BEHIND |
							WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
							WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
							WindowManager.LayoutParams.FLAG_TOUCHABLE_WHEN_WAKING |
							WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
							WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
							WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
							WindowManager.LayoutParams.FLAG_FULLSCREEN;
					// From API 26 (O), app overlays must use TYPE_APPLICATION_OVERLAY; older
					// releases use TYPE_SYSTEM_ALERT. Both types need the draw-over-other-apps
					// permission, and without it addView throws and the catch below logs the
					// error.
					params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
					Display newDisplay = secondaryWindowManager.getDefaultDisplay();
					secondaryWindowManager.addView(view, params);
					Intent newIntent = new Intent(secondaryDisplayContext, SettingsHelper.SettingsActivity.class);
					// FLAG_ACTIVITY_NEW_TASK is required because the start comes from a display
					// context, not from an Activity.
					newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					secondaryDisplayContext.startActivity(newIntent);
				}
			}
		}
		catch (Exception e) {
			// A failure on any display ends the loop, so displays after it get no overlay.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleActivity.initSecondDisplay() err=%s", e.getMessage()));
		}
	}
}
