/*
 * Narrows the CoreApplication singleton to this type and forwards the settings request to
 * SettingsHelper.
 */
package app;

/**
 * Base of the two game applications: the typed singleton and the settings screen
 */
public abstract class BaseApplication extends CoreApplication {

	/**
	 * @return The running application
	 */
	public static BaseApplication instance() {
		// The cast throws ClassCastException if the running application is not a BaseApplication;
		// null passes through as null.
		return (BaseApplication) CoreApplication.instance();
	}

	/**
	 * Opens the settings screen (menu function "game-settings")
	 */
	public void openSettings() {
		SettingsHelper.openSettings();
	}
}
