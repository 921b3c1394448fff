/*
 * Gives static access to localised strings through the application instance, so callers need no
 * Context of their own.
 */
package game;

import app.CoreApplication;

/**
 * Engine-wide helpers that need no running game: localised strings through the application context.
 */
public class CoreGame {

    /**
     * Localised string of an R.string id from any of the R packages. Works from any thread, since it uses the
     * application context rather than an activity.
     */
    public static String getString(int resId) {
        return CoreApplication.instance().getString(resId);
    }
}
