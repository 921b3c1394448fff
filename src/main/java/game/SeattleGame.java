/*
 * Static holders for the Seattle controller, state and helper. Each setter also passes the object
 * to BaseGame, so the base accessors and the typed ones here return the same instance; use these
 * setters rather than BaseGame's.
 */
package game;

public class SeattleGame extends BaseGame
{
        private static SeattleGameController game;
        public static SeattleGameController game() { return game; }
        public static void setGame(SeattleGameController game)
        {
            BaseGame.setGame(game);
            SeattleGame.game = game;
        }

        private static SeattleGameState state;
        public static SeattleGameState state() { return state; }
        public static void setState(SeattleGameState state)
        {
            BaseGame.setState(state);
            SeattleGame.state = state;
        }

        private static SeattleServerGameHelper helper;
        public static SeattleServerGameHelper helper() { return helper; }
        public static void setHelper(SeattleServerGameHelper helper)
        {
            BaseGame.setHelper(helper);
            SeattleGame.helper = helper;
        }
}
