/*
 * Supplies the Berlin-specific values the shared application base asks for: app and game titles
 * from resources, launcher info, a fixed config directory name and a fixed listening port.
 * initGameVariables fills the static BerlinGame holders in a fixed order: first the game and
 * application types, then the server helper with its background and bitmaps, then scene,
 * controller and state. It reports each loading stage to the LoaderActivity before starting it, so
 * a failure is logged together with the stage it happened in.
 */
package app;

import androidx.annotation.NonNull;

import cz.broukpytlik.core.R;

import game.BaseGame;
import game.BerlinGame;
import game.BerlinGameController;
import game.BerlinGameState;
import game.BerlinServerGameHelper;
import game.GameScene;
import game.GameState;

import java.util.Locale;

import network.ControlHandler;

/**
 * Berlin variation of application
 */
public class BerlinApplication extends BaseApplication {

	/**
	 * @return App name
	 */
	@Override
	public String getAppName() {
		return getString(R.string.app_name_berlin);
	}

	/**
	 * @return Game name
	 */
	@Override
	public String getGameTitle() {
		return getString(R.string.game_title_berlin);
	}


	@Override
	public CoreApplication.CoreAppInfo getAppInfo() {
		// Bundles LoaderActivity, BerlinActivity, the Berlin app name and the icon drawable. The
		// icon comes from the Berlin project's own R class, while the name comes from the core R
		// imported at the top.
		return new CoreApplication.CoreAppInfo(
				LoaderActivity.class,
				BerlinActivity.class,
				getResources().getString(R.string.app_name_berlin),
				cz.broukpytlik.berlinproject.R.drawable.berlin_icon);
	}

	/**
	 * Initialize all game variables per application
	 */
	@Override
	public void initGameVariables(@NonNull LoaderActivity activity) {
		try {
			BaseGame.setGameType(GameState.GameType.BERLIN);
			BerlinGame.setApplicationType(ControlHandler.ApplicationType.BERLIN_PROJECT);
			// Kept in a local as well as installed, so loadBitmaps below is called on the concrete
			// BerlinServerGameHelper type.
			BerlinServerGameHelper serverHelper = new BerlinServerGameHelper();
			BerlinGame.setHelper(serverHelper);
			BerlinGame.helper().setBackgroundResourceId(cz.broukpytlik.berlinproject.R.drawable.berlin_background);
			activity.setProgress(LoaderActivity.Progress.LOAD_TEXTURES);
			serverHelper.loadBitmaps(getBaseContext());
			activity.setProgress(LoaderActivity.Progress.GAME_SCENE);
			BerlinGame.setScene(new GameScene());
			activity.setProgress(LoaderActivity.Progress.GAME_CONTROLLER);
			BerlinGame.setGame(new BerlinGameController());
			activity.setProgress(LoaderActivity.Progress.GAME_STATE);
			BerlinGame.setState(new BerlinGameState());
		} catch(Exception e) {
			// Any exception ends initialization at that step, and the stage last set tells which
			// step failed. For example, a throw in loadBitmaps logs the LOAD_TEXTURES stage name,
			// and scene, controller and state are then never set.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinApplication.initGameVariables() loader state=%s err=%s", activity.getProgress().getName(), e.getMessage()), true);
		}
	}

	/**
	 * Config directory name for this game
	 *
	 * @return "berlinproject"
	 */
	@Override
	public String getConfigDirectory() {
		return "berlinproject";
	}

	/**
	 * Set Berlin listening port
	 *
	 * @return port number int (1701)
	 */
	@Override
	public int listeningPort() {
		// Fixed port returned to the base class, distinct from the Seattle variant's 1667.
		return 1701;
	}

}
