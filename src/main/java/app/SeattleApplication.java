/*
 * Gives the shared application base the Seattle app and game titles, launcher info, config
 * directory and listening port. It also builds the Seattle game objects on the static SeattleGame
 * holders. initGameVariables sets the game and application types, then installs a
 * SeattleServerGameHelper with its background and loaded bitmaps. It then creates the scene,
 * controller and state, advancing the LoaderActivity progress before each loading step.
 */
package app;

import androidx.annotation.NonNull;

import cz.broukpytlik.seattleproject.R;

import game.BaseGame;
import game.GameScene;
import game.GameState;
import game.SeattleGame;
import game.SeattleGameController;
import game.SeattleGameState;
import game.SeattleServerGameHelper;

import java.util.Locale;

import network.ControlHandler;

/**
 * Seattle variation of application
 */
public class SeattleApplication extends BaseApplication {

	/**
	 * @return App name
	 */
	@Override
	public String getAppName() {
		return getString(R.string.app_name_seattle);
	}

	/**
	 * @return Game name
	 */
	@Override
	public String getGameTitle() {
		return getString(R.string.game_title_seattle);
	}


	@Override
	public CoreApplication.CoreAppInfo getAppInfo() {
		// Both the name and the icon come from the Seattle project's R class; the icon is the
		// corona_icon_pi drawable.
		return new CoreApplication.CoreAppInfo(
				LoaderActivity.class,
				SeattleActivity.class,
				getResources().getString(R.string.app_name_seattle),
				R.drawable.corona_icon_pi);
	}


	@Override
	public void initGameVariables(@NonNull LoaderActivity activity) {
		try {
			BaseGame.setGameType(GameState.GameType.SEATTLE);
			SeattleGame.setApplicationType(ControlHandler.ApplicationType.SEATTLE_PROJECT);
			// Kept in a local as well as installed, so loadBitmaps is called on the concrete
			// SeattleServerGameHelper type.
			SeattleServerGameHelper serverHelper = new SeattleServerGameHelper();
			SeattleGame.setHelper(serverHelper);
			SeattleGame.helper().setBackgroundResourceId(R.drawable.seattle_background);
			activity.setProgress(LoaderActivity.Progress.LOAD_TEXTURES);
			serverHelper.loadBitmaps(getBaseContext());
			activity.setProgress(LoaderActivity.Progress.GAME_SCENE);
			SeattleGame.setScene(new GameScene());
			activity.setProgress(LoaderActivity.Progress.GAME_CONTROLLER);
			SeattleGame.setGame(new SeattleGameController());
			activity.setProgress(LoaderActivity.Progress.GAME_STATE);
			SeattleGame.setState(new SeattleGameState());
		} catch(Exception e) {
			// A throw stops the remaining steps, and the logged stage is the last one set. For
			// example, a failing SeattleGameController constructor logs GAME_CONTROLLER and leaves
			// the state unset.
			CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleApplication.initGameVariables() loader state=%s err=%s", activity.getProgress().getName(), e.getMessage()), true);
		}
	}

	/**
	 * Config directory name for this game
	 *
	 * @return "seattleproject"
	 */
	@Override
	public String getConfigDirectory() {
		return "seattleproject";
	}

	/**
	 * Set Seattle listening port
	 *
	 * @return port number int (1667)
	 */
	@Override
	public int listeningPort() {
		// Fixed listening port returned to the base class.
		return 1667;
	}

}
