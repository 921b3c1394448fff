/*
 * Checks the menu functions listed by the control view of a running game, and what happens when an
 * entry is touched. startAndShowMenu starts the game and touches twice, once to start and once to
 * show the exit message. It then idles the main looper so the control view's visibility and
 * children are up to date, and reads the text of each child. touchEntry clicks the matching entry
 * and waits on a latch posted to the game view's queue. The Berlin test overrides the class's
 * Seattle application.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.BaseActivity;
import app.BerlinApplication;
import app.GameHost;
import app.SeattleApplication;
import app.SettingsHelper;

import game.elements.Creature;
import game.elements.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The menu functions as the control view runs them: it lists the running game's functions while the exit
 * message shows, and a touch on an entry runs it on the game thread
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class MenuFunctionTest {

    /**
     * Set by startAndShowMenu, so it must run before touchEntry.
     */
    private ControlView controlView;

    @After
    public void finish() {
        GameHost.finishGame();
    }

    /** Starts the game, shows the exit message and returns the ids the control view lists */
    private List<String> startAndShowMenu() throws Exception {
        BaseActivity activity = GameHost.startGame();
        controlView = activity.getControlView();
        BaseGame.state().touch(1, 1);
        BaseGame.state().touch(1, 1);
        // Idling the main looper runs the posted UI work, so the visibility check sees the exit
        // message's menu.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, controlView.getVisibility());
        List<String> ids = new ArrayList<>();
        // Each child is a TextView whose text is a function id.
        for (int i = 0; i < controlView.getChildCount(); i++)
            ids.add(((TextView) controlView.getChildAt(i)).getText().toString());
        return ids;
    }

    /** Touches the entry and waits until the game thread has run it */
    private void touchEntry(String id) throws InterruptedException {
        for (int i = 0; i < controlView.getChildCount(); i++)
            if (id.contentEquals(((TextView) controlView.getChildAt(i)).getText())) controlView.getChildAt(i).performClick();
        // The click records the id as the selected function before the game thread acts on it.
        assertEquals(id, controlView.getUiHelper().mSelectedFunction);
        CountDownLatch ran = new CountDownLatch(1);
        // The countdown is queued after the click's work, so the 10-second wait ends only once the
        // game thread has reached it.
        BaseGame.activity().getGameView().queueEvent(ran::countDown);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void seattleSettingsAndEachMatrixEntryMakesItsMatrix() throws Exception {
        assertEquals(Arrays.asList("game-exit", "game-settings", "game-level", "matrix-meduza", "matrix-moucha",
                "matrix-alien", "matrix-korona", "matrix-fish"), startAndShowMenu());

        touchEntry("game-settings");
        // Robolectric records started intents, so the settings entry's launch can be read back by
        // class name.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SettingsHelper.SettingsActivity.class.getName(), started.getComponent().getClassName());

        // A first matrix must exist, so that old is never null and each replacement can be seen.
        assertTrue(GameHost.runUntil(15, () -> SeattleGame.game().getCreatureMatrix() != null));
        Object[][] matrices = {
                {"matrix-meduza", EnumSet.of(Creature.Type.MEDUZA_OLD)},
                {"matrix-moucha", EnumSet.of(Creature.Type.MOUCHA, Creature.Type.KOMAR)},
                {"matrix-alien", EnumSet.of(Creature.Type.ALIEN)},
                {"matrix-korona", EnumSet.of(Creature.Type.CORONA)},
                {"matrix-fish", EnumSet.of(Creature.Type.FISH, Creature.Type.FISH_BLUE_YELLOW)}};
        for (Object[] m : matrices) {
            // The new matrix must be a different object from this one, not the same matrix reused.
            Object old = SeattleGame.game().getCreatureMatrix();
            touchEntry((String) m[0]);
            // the creatures leave, the video phase passes, the matrix of the named type comes and the selection clears
            assertTrue((String) m[0], GameHost.runUntil(30, () -> SeattleGame.game().getCreatureMatrix() != null
                    && SeattleGame.game().getCreatureMatrix() != old && controlView.getUiHelper().mSelectedFunction.isEmpty()));
            // Each row of the table pairs an entry id with the creature types its matrix may
            // contain; moucha and fish allow two types each.
            @SuppressWarnings("unchecked") Set<Creature.Type> types = (Set<Creature.Type>) m[1];
            for (Creature c : SeattleGame.game().getCreatureMatrix().getCreatures())
                assertTrue(m[0] + " made " + c.getType(), types.contains(c.getType()));
        }
    }

    @Test
    @Config(application = BerlinApplication.class)
    public void berlinStructureEntriesCompleteAndRemoveTheBuilding() throws Exception {
        assertEquals(Arrays.asList("game-exit", "game-settings", "test-structures-all", "test-structures-reset"),
                startAndShowMenu());
        assertTrue(GameHost.runUntil(20, () -> !BerlinGame.game().structures.isEmpty()));
        // The list is copied because the reset entry empties structures.
        List<Structure> built = new ArrayList<>(BerlinGame.game().structures);

        touchEntry("test-structures-all");
        // The structures are complete as soon as touchEntry returns, so the function ran on the
        // game thread before the latch fell.
        assertTrue(built.stream().allMatch(s -> s.getProgress() == s.getMaxProgress()));
        GameHost.runUntil(0.1, () -> false);
        // After a 0.1-second run of frames, the electric epoch stands at exactly 1.
        assertEquals(1f, BerlinGame.game().elektroEpoch, 0f);

        touchEntry("test-structures-reset");
        // The reset empties the list at once, but the buildings may take up to 6 seconds of frames
        // to leave the scene.
        assertTrue(BerlinGame.game().structures.isEmpty());
        assertTrue(GameHost.runUntil(6, () -> built.stream().noneMatch(BaseGame.scene().elements::contains)));
    }
}
