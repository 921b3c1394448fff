/*
 * Runs the Seattle test scene inside a started game and checks which elements it adds, then drives
 * its video playlist. ShadowMediaPlayer is given media info for a file created under the app's
 * external files directory, so the playlist has a playable entry. The elements present before
 * createTestElements are recorded and compared with those after, which isolates what the scene
 * added. The second test calls the video controls in attract mode and expects them to do nothing.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.GameHost;
import app.SeattleApplication;

import game.elements.Creature;
import game.elements.Element;
import game.elements.SceneElement;
import game.elements.VideoPlaylist;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import media.MediaPlayer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * The Seattle test scene in a running game: its creatures, dollar sign and video playlist appear, and the
 * playlist controls play, seek and pause it
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class SeattleTestControllerTest {

    @After
    public void finish() {
        GameHost.finishGame();
    }

    @Test
    public void testSceneAppearsAndPlaylistControlsAct() throws Exception {
        // the playlist's first file is missing, the second one is there (a ten-minute video)
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null),
                "data/Iceland, Eyjafjallajökull - May 1st and 2nd, 2010.mp4");
        // mkdirs creates the data directory under the external files directory so the file can be
        // written.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Sixteen bytes are written so that the file exists; the player's duration comes from
            // the MediaInfo registered below, not from the file's contents.
            out.write(new byte[16]);
        }
        // MediaInfo takes a duration of 600,000 ms, which is ten minutes, and a preparation delay
        // of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(600_000, 0));

        GameHost.startGame();
        BaseGame.state().touch(1, 1);
        assertTrue(BaseGame.state().isGameRunning());
        List<Element> before = new ArrayList<>(BaseGame.scene().elements);
        SeattleTestController test = new SeattleTestController();
        test.createTestElements();
        List<Element> added = BaseGame.scene().elements.stream().filter(e -> !before.contains(e)).collect(Collectors.toList());
        // Exactly 28 new elements must appear, 3 + 10 + 13 + 2.
        assertEquals(3 + 10 + 13 + 2, added.size());
        Set<Creature.Type> types = added.stream().filter(e -> e instanceof Creature).map(e -> ((Creature) e).getType())
                .collect(Collectors.toSet());
        assertTrue(types.containsAll(EnumSet.of(Creature.Type.SUPERMUF, Creature.Type.HELICOPTER, Creature.Type.SHIP,
                Creature.Type.FISH, Creature.Type.FISH_BLUE_YELLOW, Creature.Type.SHARK_BLUE, Creature.Type.SHARK_GRAY,
                Creature.Type.MEDUZA_OLD, Creature.Type.KOMAR, Creature.Type.MOUCHA)));
        // Comparing the exact class excludes SceneElement subclasses, and the GL element picks out
        // the dollar sign by the helper's tex_dolar.
        assertTrue(added.stream().anyMatch(e -> e.getClass() == SceneElement.class
                && ((SceneElement) e).getGlElement() == BaseGame.helper().tex_dolar));
        VideoPlaylist playlist = (VideoPlaylist) added.stream().filter(e -> e instanceof VideoPlaylist).findFirst().orElse(null);
        assertNotNull(playlist);

        test.testVideoStart();
        MediaPlayer player = playlist.getMediaPlayer();
        assertTrue(GameHost.runUntil(1, player::isPlaying));
        // The path is relative and begins with the data directory, which matches the file created
        // above.
        assertTrue(player.getFilePath().startsWith("data/Iceland"));
        int at = player.getCurrentPosition();
        test.testVideoFF();
        // The seek completes only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle(); // the seek completes
        // Fast forward moves 60,000 ms ahead of the recorded position, within 100 ms; rewind then
        // brings it back to the same point.
        assertEquals(at + 60_000, player.getCurrentPosition(), 100);
        test.testVideoRW();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at, player.getCurrentPosition(), 100);

        test.testVideoPause();
        assertFalse(player.isPlaying());
        test.testVideoStart();
        assertTrue(player.isPlaying());
        // One more second of frames must leave every added element in the scene.
        GameHost.runUntil(1, () -> false);
        assertTrue(BaseGame.scene().elements.containsAll(added));
    }

    @Test
    public void playlistControlsDoNothingWithoutAPlaylist() throws Exception {
        GameHost.startGame();
        SeattleTestController test = new SeattleTestController();
        test.createTestElements(); // in the attract mode: no playlist
        test.testVideoStart();
        test.testVideoPause();
        // No playlist element is created in attract mode, and both controls return without effect.
        assertTrue(BaseGame.scene().elements.stream().noneMatch(e -> e instanceof VideoPlaylist));
    }
}
