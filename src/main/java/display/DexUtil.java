/*
 * Detects the DeX desktop mode and caches it in three public statics. The Configuration overload
 * reads two fields by reflection and reports off when they are absent. The Context overload
 * fetches the current configuration first. checkDesktopMode adds the display count. setEnabled is
 * the single writer of the on/off flag: switching off also resets dual mode and the text.
 * Switching on leaves those two unchanged until checkDesktopMode sets them.
 */
package display;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.display.DisplayManager;

import app.CoreApplication;

import java.util.Locale;

/**
 * Samsung DeX detection. The DeX flag lives in Samsung's Configuration fields, read by reflection;
 * elsewhere they are missing and DeX reads as off. Nothing here throws.
 */
public class DexUtil {

    /** DeX desktop mode is on */
    public static boolean dexModeEnabled = false;
    /** DeX is on while a second display runs beside the device's own screen */
    public static boolean dexDualMode = false;
    /** Text form of the mode for logs: off, standalone or dual */
    public static String dexModeString = "off";

    /**
     * Evaluates DeX mode from the context's current configuration
     */
    public static boolean dexModeEnabled(Context context) {
        try {
            return dexModeEnabled(context.getResources().getConfiguration());
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DexUtil.dexModeEnabled() err=%s", e.getMessage()), true);
            // Any failure to reach the configuration is treated as mode off.
            return setEnabled(false);
        }
    }

    /**
     * Evaluates DeX mode from the given configuration: Samsung's semDesktopModeEnabled equals SEM_DESKTOP_MODE_ENABLED
     */
    public static boolean dexModeEnabled(Configuration configuration) {
        try {
            Class<?> c = configuration.getClass();
            // The constant is static, so it is read with a null receiver. Either lookup throws
            // NoSuchFieldException where the fields do not exist, which lands in the catch below.
            int enabled = c.getField("SEM_DESKTOP_MODE_ENABLED").getInt(null);
            int value = c.getField("semDesktopModeEnabled").getInt(configuration);
            // The mode counts as on only when the current value equals the enabled constant.
            return setEnabled(enabled == value);
        } catch (Exception e) {
            // not a Samsung device
            return setEnabled(false);
        }
    }

    /**
     * Refreshes dexModeEnabled, dexDualMode (DeX with more than one display) and dexModeString
     */
    public static void checkDesktopMode(Context context) {
        dexModeEnabled(context);
        // Defaults to one display, so a failed lookup can never report dual mode.
        int displays = 1;
        try {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            displays = displayManager.getDisplays().length;
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "DexUtil.checkDesktopMode() err=%s", e.getMessage()), true);
        }
        // For example, mode on with 2 displays gives "dual", mode on with 1 display gives
        // "standalone", and mode off gives "off" whatever the count.
        dexDualMode = dexModeEnabled && displays > 1;
        dexModeString = dexModeEnabled ? (dexDualMode ? "dual" : "standalone") : "off";
    }

    private static boolean setEnabled(boolean enabled) {
        dexModeEnabled = enabled;
        if (!enabled) {
            dexDualMode = false;
            dexModeString = "off";
        }
        return enabled;
    }
}
