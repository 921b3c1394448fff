/*
 * Keeps static references, with their Berlin-specific types, to the running controller, game state
 * and server helper, so other code can reach them without casting. Each setter hands the same
 * object to the matching BaseGame setter before storing it here, which keeps both views in step.
 */
package game;

public class BerlinGame extends BaseGame {

    public static int STRUCTURES = 10;
    private static BerlinGameController game;
    private static BerlinGameState state;
    private static BerlinServerGameHelper helper;

    public static BerlinGameController game() {
        return game;
    }

    static public void setGame(BerlinGameController game) {
        // The base setter is called first, so code reading BaseGame sees the object too.
        BaseGame.setGame(game);
        BerlinGame.game = game;
    }

    public static BerlinGameState state() {
        return state;
    }

    public static void setState(BerlinGameState state) {
        BaseGame.setState(state);
        BerlinGame.state = state;
    }

    public static BerlinServerGameHelper helper() {
        return helper;
    }

    public static void setHelper(BerlinServerGameHelper helper) {
        BaseGame.setHelper(helper);
        BerlinGame.helper = helper;
    }

}
