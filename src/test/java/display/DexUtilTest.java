/*
 * Checks DexUtil's desktop-mode detection on its off side, the mode line logged when the game
 * starts, and the second-display path. That path runs by calling the activity's private
 * initSecondDisplay through reflection. It must put the projection view on the added display, open
 * the settings activity, and leave the game running.
 */
package display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.BaseActivity;
import app.GameHost;
import app.SeattleApplication;
import app.SettingsHelper;

import cz.broukpytlik.seattleproject.R;

import game.GameView;
import game.SeattleGame;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * DeX detection (Configuration is final and lacks Samsung's fields here, so only the off side can be set up),
 * its log line at the game's start, and the projection on a second display
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class DexUtilTest {

    @After
    public void finish() {
        GameHost.finishGame();
    }

    @Test
    public void offWithoutDesktopFieldsEvenWithASecondDisplayAndNeverThrows() {
        Application app = RuntimeEnvironment.getApplication();
        // Adding a second display alone does not switch the mode on.
        ShadowDisplayManager.addDisplay("w1280dp-h720dp");
        DexUtil.checkDesktopMode(app);
        assertFalse(DexUtil.dexModeEnabled);
        assertFalse(DexUtil.dexDualMode);
        assertEquals("off", DexUtil.dexModeString);
        assertFalse(DexUtil.dexModeEnabled(app.getResources().getConfiguration()));
        // A null context neither throws nor changes the flags.
        DexUtil.checkDesktopMode(null);
        assertFalse(DexUtil.dexModeEnabled);
    }

    @Test
    public void startLogsTheModeAndSecondDisplayShowsProjectionAndSettings() throws Exception {
        BaseActivity activity = GameHost.startGame();
        // The game logs the mode when it starts, and the message must match exactly.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.equals("SeattleActivity.checkDexMode() DeX=no Dex Mode=off")));

        // Added after the start, so only the reflective call below reacts to the new display.
        Display display = activity.getSystemService(DisplayManager.class).getDisplay(ShadowDisplayManager.addDisplay("w1280dp-h720dp"));
        // the path afterOnCreate takes when DeX runs dual
        Method init = activity.getClass().getDeclaredMethod("initSecondDisplay");
        // The method is private, so it is reached through reflection.
        init.setAccessible(true);
        init.invoke(activity);

        // The window manager of the display's own context lists the views added to that display.
        WindowManager windows = activity.createDisplayContext(display).getSystemService(WindowManager.class);
        List<View> shown = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        // Exactly one view was added, and it is the projection layout that holds a GameView.
        assertEquals(1, shown.size());
        assertTrue(shown.get(0).findViewById(R.id.projection_game_view) instanceof GameView);
        // The second-display setup also starts the settings activity.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsHelper.SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // the game goes on with the projection attached
        assertTrue(GameHost.runUntil(15, () -> SeattleGame.game().getCreatureMatrix() != null));
    }
}
