/*
 * Plays the Berlin game through GameHost's frame loop and checks what the players and the board
 * do. Each test starts the game itself, and finish() ends it afterwards so that static game state
 * does not carry into the next test. Players register with a null argument, and a touch at (1, 1)
 * starts the round. runUntil takes a time limit in seconds and a condition, and its result is
 * asserted, so a false result means the condition never held in time. The last test drives a
 * TrafficMover on its own, with no game running.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.PointF;

import app.BerlinApplication;
import app.GameHost;

import game.elements.Creature;
import game.elements.MaskedVideoElement;
import game.elements.PowerStructure;
import game.elements.Structure;
import game.elements.TrafficItem;
import game.elements.player.BerlinPlayer;
import game.movement.TrafficMover;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Berlin play through the game loop: a joined player flies its zeppelin while the building grows, the traffic
 * follows the epoch and food items are placed on the board.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = BerlinApplication.class)
public class BerlinPlayTest {

    /** Land traffic of the historic epoch (the weights of Traffic.getLandHistoric). */
    private static final List<TrafficItem.Type> HISTORIC = Arrays.asList(TrafficItem.Type.JEZDEC,
            TrafficItem.Type.POVOZ, TrafficItem.Type.VELOCIPED, TrafficItem.Type.KOLO, TrafficItem.Type.CHODEC);

    @After
    public void finish() {
        // Runs after every test, including failed ones, so the game started by each test is always
        // finished.
        GameHost.finishGame();
    }

    @Test
    public void zeppelinPlayerFliesWhileTheBuildingGrowsAndTrafficFollowsTheEpoch() throws Exception {
        GameHost.startGame();
        // The player registers before the start touch, so it is on the list when the round begins.
        ServerPlayerInfo info = BerlinGame.state().registerPlayerInfo(null);
        BerlinGame.state().touch(1, 1);
        assertTrue(GameHost.runUntil(2, info::isPlaying));
        BerlinPlayer player = (BerlinPlayer) info.getPlayer();
        // In Berlin, a joined player's creature is a zeppelin.
        assertEquals(Creature.Type.ZEPPELIN, player.getCreature().getType());

        float x = player.getPosition().x;
        // The new button set is placed on the controller, and controllerChanged then passes the
        // change to the state.
        info.getController().setButtons(EnumSet.of(Controller.Button.RIGHT));
        BerlinGame.state().controllerChanged(info);
        // it enters over 2 s, then flies
        assertTrue(GameHost.runUntil(4, () -> player.getPosition().x > x + 50));
        PointF at = player.getPosition(), zeppelin = player.getCreature().getPosition();
        // The zeppelin creature stays within 30 units of the player's position while flying, so it
        // moves with the player instead of being left behind.
        assertTrue(Math.hypot(at.x - zeppelin.x, at.y - zeppelin.y) < 30);

        BerlinGameController game = BerlinGame.game();
        // Up to 30 seconds are allowed for all three to hold together: the building shows
        // progress, traffic items exist and food has been placed.
        assertTrue(GameHost.runUntil(30, () -> game.getStructureProgress() > 0 && !game.traffic.items.isEmpty()
                && !game.foodElements.isEmpty()));
        // Every food element the game tracks must also be among the scene's elements.
        assertTrue(BerlinGame.scene().elements.containsAll(game.foodElements));
        // A historicEpoch of exactly 1 means every item must be historic: air items are balloons,
        // and land items come from HISTORIC, with the type name used as the failure message.
        assertEquals(1f, game.historicEpoch, 0f);
        for (TrafficItem item : game.traffic.items) {
            if (item.getCategory() == TrafficItem.Category.AIR)
                assertEquals(TrafficItem.Type.BALON, item.getType());
            else
                assertTrue(item.getType().toString(), HISTORIC.contains(item.getType()));
        }
    }

    @Test
    public void twoPlayersTakeOppositePlacesOnTheEllipse() throws Exception {
        GameHost.startGame();
        ServerPlayerInfo first = BerlinGame.state().registerPlayerInfo(null);
        ServerPlayerInfo second = BerlinGame.state().registerPlayerInfo(null);
        BerlinGame.state().touch(1, 1);
        // Positions are read right after the start touch, before any frame runs, so the two places
        // are set when the players are set up; they must be more than 150 apart.
        PointF a = first.getPlayer().getPosition(), b = second.getPlayer().getPosition();
        assertTrue(a + " " + b, Math.hypot(a.x - b.x, a.y - b.y) > 150);
    }

    @Test
    public void aBrokenCreatureCostsOnlyItsStep() throws Exception {
        GameHost.startGame();
        ServerPlayerInfo info = BerlinGame.state().registerPlayerInfo(null);
        BerlinGame.state().touch(1, 1);
        assertTrue(GameHost.runUntil(2, info::isPlaying));
        BerlinPlayer player = (BerlinPlayer) info.getPlayer();
        // The replacement creature's gameStep always throws.
        player.setCreature(new Creature(Creature.Type.ZEPPELIN) {
            @Override
            public void gameStep(double timeElapsed) {
                throw new IllegalStateException("broken");
            }
        });
        // A condition that never holds makes runUntil play the full 0.1 seconds of frames; the
        // exception from the step must neither stop the loop nor remove the player from the scene.
        GameHost.runUntil(0.1, () -> false);
        assertTrue(BerlinGame.scene().elements.contains(player));
    }

    @Test
    public void aRemovedPlantTakesItsSmokeVideoAlong() throws Exception {
        GameHost.startGame();
        PowerStructure plant = new PowerStructure(Structure.Type.NUCLEAR_PLANT);
        MaskedVideoElement video = new MaskedVideoElement();
        // setupVideo links the smoke video to the plant, and the video is then placed among the
        // projection elements by hand.
        plant.setupVideo(video);
        BerlinGame.scene().addElement(plant);
        BerlinGame.scene().projectionElements.add(video);
        BerlinGame.scene().removeElement(plant);
        // Removing the plant from the scene also removes its video from projectionElements.
        assertFalse(BerlinGame.scene().projectionElements.contains(video));
    }

    @Test
    public void verticalTrafficReachesTheEndOfItsPathWhenItsTimeRunsOut() {
        // With a null traffic owner, the item and its mover run alone, outside any Traffic.
        TrafficItem balloon = new TrafficItem(TrafficItem.Type.BALON, null);
        balloon.setStandardSize(40, 40);
        balloon.setSpeed(30);
        TrafficMover mover = new TrafficMover(balloon);
        // Steps of 0.02 s run until timeToLive reaches zero; the final position must be the path's
        // end, which is y -20 because half of the 40-unit size lies beyond the top edge, with a
        // tolerance of 1 for the last step.
        mover.goVertical(250, 500, 0, 1000, 300, 0);
        while (mover.getTimeToLive() > 0) mover.gameStep(0.02);
        // from y 300 up to half its size beyond the top edge
        assertEquals(-20, mover.getEffectPos().y, 1);
    }
}
