/*
 * Unit-level checks of elements under a plain Application, using GameScene and the elements
 * directly rather than a running game loop. CountingFood and TestPlayer count their callbacks, so
 * the tests can verify how often the scene and the life logic invoke them. Each test starts with a
 * new BerlinGameState. The tests cover fade timing, movement clamping, the handling of lives,
 * changes to the scene made during its own step, traffic queuing and size, and banner hit tests.
 */
package game.elements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.RectF;

import display.gl.MultisegmentTexture;

import game.BerlinGame;
import game.BerlinGameState;
import game.GameScene;
import game.PlayerInfo;
import game.elements.player.Player;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Element life cycle, player lives, scene removal during its own step, banner hit test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ElementsTest {

    /** Counts onAdd/onRemove calls of a food item. */
    static class CountingFood extends FoodItem {
        /**
         * Both counters are incremented after the super call, so each counts completed callbacks.
         */
        int added, removed;

        @Override
        public void onAdd() { super.onAdd(); added++; }

        @Override
        public void onRemove() { super.onRemove(); removed++; }
    }

    @Before
    public void setUp() {
        // A new state for each test keeps state set in one test from being seen in another.
        BerlinGame.setState(new BerlinGameState());
    }

    @Test
    public void foodEntersFadesInLeavesAndIsRemoved() {
        GameScene scene = new GameScene();
        CountingFood food = new CountingFood();
        scene.addElement(food);
        // Adding the same element twice calls onAdd only once.
        scene.addElement(food);
        assertEquals(1, food.added);
        // An element stays IDLE until the first step.
        assertEquals(Element.State.IDLE, food.getElementState());

        // The numbers fit a one-second fade-in: 0.5 s gives alpha 0.5, and 0.6 s more passes 1.0,
        // so the element is OPERATING with its alpha capped at 1.
        scene.gameStep(0.5);
        assertEquals(Element.State.ENTERING, food.getElementState());
        assertEquals(0.5f, food.getFadeAlpha(), 1e-4);
        scene.gameStep(0.6);
        assertEquals(Element.State.OPERATING, food.getElementState());
        assertEquals(1f, food.getFadeAlpha(), 1e-4);

        // Over a 2-second leave, 1 s gives alpha 0.5 and 2 s reaches DONE; the scene then drops
        // the element and calls onRemove exactly once.
        food.elementLeave(2.0);
        scene.gameStep(1.0);
        assertEquals(Element.State.LEAVING, food.getElementState());
        assertEquals(0.5f, food.getFadeAlpha(), 1e-4);
        scene.gameStep(1.0);
        assertEquals(Element.State.DONE, food.getElementState());
        assertFalse(scene.elements.contains(food));
        assertEquals(1, food.removed);
        // A second removal of an element that is already gone does not call onRemove again.
        scene.removeElement(food);
        assertEquals(1, food.removed);

        // elementEnter starts the fade-in again even after the element has been removed.
        food.elementEnter(1.0);
        assertEquals(Element.State.ENTERING, food.getElementState());
    }

    @Test
    public void spriteMovesWhenOperatingButNotInFadeOut() {
        Sprite sprite = new Sprite();
        // With alpha already at 1, direction 90 moves the sprite along +y at 100 units per second
        // inside a 1000 by 25 area.
        sprite.setFadeAlpha(1f);
        sprite.setSpeed(100);
        sprite.setDirection(90);
        sprite.setMoving(true);
        sprite.setBoundingArea(new RectF(0, 0, 1000, 25));
        sprite.gameStep(0.1);
        // The two 0.1 s steps give y 10, one step's worth at speed 100, so one of them moves
        // nothing while the sprite reaches OPERATING.
        sprite.gameStep(0.1);
        assertEquals(Element.State.OPERATING, sprite.getElementState());
        assertEquals(10f, sprite.getPosition().y, 1e-3);
        sprite.gameStep(0.2);
        // Another 0.2 s would reach 30, but the bounding area's bottom edge holds the sprite at
        // 25.
        assertEquals(25f, sprite.getPosition().y, 1e-3);
        sprite.elementLeave(1.0);
        sprite.gameStep(0.5);
        // While leaving, a 0.5 s step leaves the position unchanged.
        assertEquals(25f, sprite.getPosition().y, 1e-3);
    }

    /** A player that counts its respawns. */
    static class TestPlayer extends Player {
        int reincarnations;

        /**
         * The second argument is passed as null.
         */
        TestPlayer(PlayerInfo info) { super(info, null); }

        /**
         * Counts respawns instead of performing one.
         */
        @Override
        public void reincarnate() { reincarnations++; }

        @Override
        public void stopActions() { }

        @Override
        public void controllerChanged() { }

        @Override
        public void damage(DamageElement damageElement) { }
    }

    @Test
    public void playerLosesLivesThenDies() {
        PlayerInfo info = new PlayerInfo();
        info.setLives(2);
        TestPlayer player = new TestPlayer(info);
        assertTrue(player.playerAlive);
        // With 2 lives, the first loss leaves 1 and respawns once.
        player.lostLife();
        assertEquals(1, info.getLives());
        assertEquals(1, player.reincarnations);
        assertTrue(player.playerAlive);
        // The last loss leaves 0 lives and no respawn, marks the player dead and starts its
        // LEAVING fade.
        player.lostLife();
        assertEquals(0, info.getLives());
        assertFalse(player.playerAlive);
        assertEquals(Element.State.LEAVING, player.getElementState());
        // Losing a life at 0 changes neither the lives nor the respawn count.
        player.lostLife();
        assertEquals(0, info.getLives());
        assertEquals(1, player.reincarnations);
    }

    @Test
    public void sceneToleratesRemovalDuringItsOwnStep() {
        final GameScene scene = new GameScene();
        final CountingFood other = new CountingFood();
        final CountingFood newcomer = new CountingFood();
        CountingFood self = new CountingFood() {
            @Override
            public void gameStep(double s) {
                super.gameStep(s);
                // During its own step, self removes another element and itself and adds a
                // newcomer, all while the scene is iterating.
                scene.removeElement(other);
                scene.removeElement(this);
                scene.addElement(newcomer);
            }
        };
        scene.addElement(self);
        scene.addElement(other);
        scene.gameStep(0.1);
        // Each callback runs once, and only the newcomer remains; removeElement(null) must not
        // throw.
        assertEquals(1, self.removed);
        assertEquals(1, other.removed);
        assertEquals(1, newcomer.added);
        assertEquals(1, scene.elements.size());
        scene.removeElement(null);

        // A background element that has left is no longer in the scene; it may re-add itself from onRemove.
        SceneElement wash = new BackgroundRectangle() {
            boolean respawned;

            @Override
            public void onRemove() {
                if (!respawned) {
                    respawned = true;
                    elementEnter(1.0);
                    scene.addElement(this);
                }
            }
        };
        // The wash leaves over 0.5 s, so a 0.6 s step finishes it. Its onRemove re-adds it once,
        // guarded by the respawned flag, through addElement, and the element therefore ends up in
        // elements rather than backgroundElements.
        scene.backgroundElements.add(wash);
        wash.elementLeave(0.5);
        scene.gameStep(0.6);
        assertFalse(scene.backgroundElements.contains(wash));
        assertTrue(scene.elements.contains(wash));
        scene.render(true);
    }

    @Test
    public void trafficItemWithoutDelayQueuesAndKeepsItsAspect() {
        Traffic traffic = new Traffic();
        TrafficItem item = new TrafficItem(TrafficItem.Type.AUTO, traffic);
        // Planned with a delay of 0, the item moves from plannedItems to waitingItems after a
        // single step.
        traffic.planItem(item, 0);
        traffic.gameStep(0.1);
        assertTrue(traffic.waitingItems.contains(item));
        assertFalse(traffic.plannedItems.contains(item));

        // The standard size is 40 by 20. With zoom 0.5 and scaleY 1.1 the size becomes x = 40 ×
        // 0.5 = 20 and y = 20 × 0.5 × 1.1 = 11.
        item.setStandardSize(40, 20);
        item.setTexture(new MultisegmentTexture());
        assertEquals(20f, item.getSize().y, 1e-4);
        item.setZoom(0.5f);
        item.setScaleY(1.1f);
        assertEquals(20f, item.getSize().x, 1e-4);
        assertEquals(11f, item.getSize().y, 1e-4);
    }

    @Test
    public void bannerContainsOnlyWhereDrawnWhileShown() {
        Banner banner = new Banner();
        // A banner with nothing shown contains no point.
        assertFalse(banner.contains(50, 50));
        banner.addSquareBanner("Testing\nKill Matrix", false, true, 0x80008000);
        assertTrue(banner.isShown());
        // Once shown but not yet laid out, the banner still contains nothing.
        assertFalse(banner.contains(50, 50));
        RectF r = banner.layout(1000, 500);
        // Laid out at 1000 by 500 with the flags (false, true), the square spans 20 to 140 on both
        // axes, so (50, 50) is inside and (200, 50) is outside.
        assertEquals(new RectF(20, 20, 140, 140), r);
        assertTrue(banner.contains(50, 50));
        assertFalse(banner.contains(200, 50));
        Banner exit = new Banner();
        exit.add("menu", "touch to pause");
        // The exit message banner laid out at the same size must not overlap the square.
        assertFalse(RectF.intersects(r, exit.layout(1000, 500)));
        banner.remove();
        // After remove, the former area no longer counts as a hit.
        assertFalse(banner.contains(50, 50));
    }
}
