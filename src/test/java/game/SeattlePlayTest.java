/*
 * Plays Seattle rounds with one local player. Before each test the game starts at level 0, and the
 * setup waits until the player is playing and more than two matrix creatures are alive. Button
 * presses reach the game the way a controller update would. playUntil feeds frames with real
 * elapsed time, because firing depends on the wall clock. Other tests place shots, broken player
 * entries or bonus food by hand, then run the loop through GameHost.runUntil.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.BaseActivity;
import app.GameHost;
import app.SeattleApplication;

import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.ProgressVisualizer;
import game.elements.Shot;
import game.elements.player.Player;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Seattle play through the game loop: a joined player fires at the creature matrix and scores its kills; a creature's
 * shot damages the player, and a player out of health loses a life and comes back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class SeattlePlayTest {

    private BaseActivity activity;
    private ServerPlayerInfo info;

    /** Starts a game with one local player and waits for a matrix with living creatures. */
    @Before
    public void start() throws Exception {
        // GAME_LEVEL is static, so it is reset here; otherwise the level left by another test
        // would apply.
        BaseGame.GAME_LEVEL = 0;
        activity = GameHost.startGame();
        info = SeattleGame.state().registerPlayerInfo(null);
        SeattleGame.state().touch(1, 1);
        assertTrue(GameHost.runUntil(20, () -> info.isPlaying() && alive().length > 2));
    }

    @After
    public void finish() {
        GameHost.finishGame();
    }

    /**
     * Returns an empty array instead of null when there is no matrix, so the setup's length check
     * works before a matrix appears.
     */
    private static Creature[] alive() {
        if (SeattleGame.game().getCreatureMatrix() == null) return new Creature[0];
        return Arrays.stream(SeattleGame.game().getCreatureMatrix().getCreatures())
                .filter(c -> c.getState() == Creature.State.ALIVE).toArray(Creature[]::new);
    }

    private void press(Controller.Button... buttons) {
        // EnumSet.of needs at least one element, so noneOf plus addAll also handles a call with no
        // buttons, which releases them all.
        EnumSet<Controller.Button> pressed = EnumSet.noneOf(Controller.Button.class);
        pressed.addAll(Arrays.asList(buttons));
        info.getController().setButtons(pressed);
        SeattleGame.state().controllerChanged(info);
    }

    /** Frames in step with the wall clock, as the host plays them: firing and volleys follow real time. */
    private boolean playUntil(double seconds, BooleanSupplier condition) throws InterruptedException {
        // Each frame gets the real milliseconds since the previous one; the first frame gets about
        // 0, and the 10 ms sleep spaces the frames out. The method returns false once the time
        // limit is exceeded.
        long start = System.currentTimeMillis(), last = start;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis();
            if (now - start > seconds * 1000) return false;
            GameHost.frame(activity.getGameView().getGameRenderer(), now - last);
            last = now;
            Thread.sleep(10);
        }
        return true;
    }

    @Test
    public void playerShotsKillMatrixCreaturesAndScore() throws Exception {
        Creature[] creatures = SeattleGame.game().getCreatureMatrix().getCreatures();
        // With health set to 10, a few player shots are enough to kill a creature.
        for (Creature c : creatures) c.setHealth(10);
        press(Controller.Button.FUNC1, Controller.Button.FUNC2);
        assertTrue(playUntil(30, () -> info.getScore() > 0));
        // only player shots take health from creatures: the dead ones are the kills, each scored once
        int scored = 0;
        // Every dead creature must be KILLED, and their scores must add up to the player's score;
        // two kills worth 10 and 20, for example, must leave a score of 30.
        for (Creature c : creatures)
            if (c.isDead()) {
                assertEquals(Creature.State.KILLED, c.getState());
                scored += (int) c.getScore();
            }
        assertEquals(scored, info.getScore());
    }

    @Test
    public void creatureShotDamagesAndALostLifeReincarnatesThePlayer() {
        Player player = info.getPlayer();
        Creature shooter = alive()[0];
        float health = info.getHealth();
        // The shot is fired from a live creature and moved onto the player, so the next frames
        // register the hit.
        Shot shot = shooter.fire(0, Shot.Type.LASER_ALIEN_1);
        shot.getPosition().set(player.getPosition());
        SeattleGame.game().addShot(shot);
        assertTrue(GameHost.runUntil(1, () -> info.getHealth() < health));
        // Health drops by exactly the power of LASER_ALIEN_1, to within 0.01.
        assertEquals(health - Shot.Type.LASER_ALIEN_1.getPower(), info.getHealth(), 0.01f);

        Shot fatal = shooter.fire(0, Shot.Type.LASER_ALIEN_1);
        // A damage of 1000 is far above the player's health, so this hit costs a life.
        fatal.setDamage(1000);
        fatal.getPosition().set(player.getPosition());
        SeattleGame.game().addShot(fatal);
        assertTrue(GameHost.runUntil(1, () -> info.getLives() < PlayerInfo.START_LIVES));
        assertEquals(PlayerInfo.START_LIVES - 1, info.getLives());
        assertFalse(info.isPlaying());
        // it sinks, leaves the scene and comes back in the field with full health
        assertTrue(GameHost.runUntil(6, info::isPlaying));
        // Within 6 seconds the player is playing again, is back in the scene, has full health of
        // 100 and is inside the game area.
        assertTrue(BaseGame.scene().elements.contains(player));
        assertEquals(100f, info.getHealth(), 0.01f);
        assertTrue(BaseGame.game().getGameArea().contains(player.getPosition().x, player.getPosition().y));
        assertTrue(SeattleGame.state().isGameRunning());
    }

    @Test
    public void aFaultInTheHitCheckIsLoggedAndTheGameGoesOn() {
        // a listed player without a player object breaks each creature-shot check
        SeattleGame.state().addPlayerToList(SeattleGame.state().createPlayerInfo());
        // createPlayerInfo is listed without being registered, so the list gains an entry that has
        // no player object.
        SeattleGame.game().addShot(alive()[0].fire(0, Shot.Type.LASER_ALIEN_1));
        // The condition never holds, so runUntil returns false after a full second of frames with
        // this shot in play; the game must still be running.
        assertFalse(GameHost.runUntil(1, () -> false));
        assertTrue(SeattleGame.state().isGameRunning());
    }

    @Test
    public void bonusVisualizerFollowsItsFoodAndLeavesWithIt() {
        BonusFood food = SeattleSpriteFactory.createBonusFood(Creature.Type.BONUS1);
        food.getPosition().set(500, 300);
        // A time to live of 1 lets the food expire within the 2-second wait below.
        food.timeToLive = 1;
        food.addBonusVisualizer();
        SeattleGame.game().foodElements.add(food);
        BaseGame.scene().addElement(food);
        // The visualizer is found by type in the scene, and get() throws if addBonusVisualizer
        // placed none there.
        ProgressVisualizer pv = (ProgressVisualizer) BaseGame.scene().elements.stream()
                .filter(e -> e instanceof ProgressVisualizer).findFirst().get();
        GameHost.runUntil(0.2, () -> false);
        assertEquals(food.getPosition().x, pv.getPosition().x, 0.01f);
        // The visualizer sits half its height above the food: x is equal, and y is the food's y
        // minus size.y / 2, so a height of 20 at food y 300 gives 290.
        assertEquals(food.getPosition().y - pv.getSize().y / 2, pv.getPosition().y, 0.01f);

        assertTrue(GameHost.runUntil(2, () -> !BaseGame.scene().elements.contains(food)));
        // Once the food leaves the scene, its visualizer must be gone as well.
        assertFalse(BaseGame.scene().elements.contains(pv));
    }
}
