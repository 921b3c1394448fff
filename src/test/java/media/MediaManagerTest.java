/*
 * Runs MediaManager, its recycled sound banks, the background track and video elements against
 * Robolectric's media player shadow, with time advanced by idling the main looper. Every player
 * created is collected so that tests can read the volume of the last one. Each test first sets a
 * default duration for all sources, so any sound prepares and then completes.
 */
package media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import game.elements.BackgroundVideoElement;
import game.elements.VideoElement;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import media.MediaManager.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * Sound effects, banks, music or noise and videos, under Robolectric's media player shadow: every
 * placeholder sound "decodes" to 100 ms, videos only when their file exists and is registered.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerTest {
    private Application app;
    private MediaManager manager;
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Every data source gets a duration of 100 ms unless a test registers another, so one-shot
        // sounds end well before a 2000 ms idle.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(100, 0));
        // Collects each shadow in creation order, so the last entry is the most recent player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        manager = new MediaManager(app);
    }

    private static void idle(long ms) {
        // Advances the main looper's clock, which runs the timed completion and fade callbacks
        // posted there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Registers a video file under the external files directory, as the host would decode it. */
    private File video(String path, int durationMs) throws Exception {
        // The file is real and non-empty, and its absolute path is registered with a duration. A
        // path without a file, like the missing video below, must fail.
        File file = new File(app.getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new MediaInfo(durationMs, 0));
        return file;
    }

    @Test
    public void soundsLoopUntilPausedAndOneShotsEnd() {
        MediaManagerSoundBank bank = manager.getSoundBank();
        // Pausing a sound that never started must not throw.
        bank.pause(Media.FX_LASER_BURST2); // nothing plays: harmless
        bank.play(Media.FX_LASER_BURST1);
        bank.play(Media.FX_EXPLODE_1);
        manager.play(Media.FX_PLASMA1);
        // Playing the same effect twice must overlap rather than restart.
        manager.play(Media.FX_PLASMA1); // overlapping
        manager.pause(Media.FX_BONUS1);
        assertTrue(bank.isPlaying(Media.FX_LASER_BURST1));
        assertTrue(manager.isPlaying(Media.FX_PLASMA1));
        assertFalse(manager.isPlaying(Media.FX_LASER_BURST1)); // banks are separate channels

        // 2000 ms is far past the 100 ms clips. Only the looping burst is still playing, while the
        // explosion and the plasma have ended.
        idle(2000);
        assertTrue(bank.isPlaying(Media.FX_LASER_BURST1));
        assertFalse(bank.isPlaying(Media.FX_EXPLODE_1));
        assertFalse(manager.isPlaying(Media.FX_PLASMA1));

        bank.pause(Media.FX_LASER_BURST1);
        bank.pause(Media.FX_LASER_BURST2);
        assertFalse(bank.isPlaying(Media.FX_LASER_BURST1));

        bank.play(Media.FX_PLASMA_BURST2);
        // Returning a bank stops whatever it is playing, and the next request hands out the same
        // instance again.
        manager.returnSoundBank(bank);
        assertFalse(bank.isPlaying(Media.FX_PLASMA_BURST2));
        assertSame(bank, manager.getSoundBank()); // recycled
    }

    @Test
    public void fadedSoundRunsForItsDuration() {
        // The fade lasts 1000 ms. Halfway through, at 500 ms, the volume is near the sine peak,
        // sin(π·0.5) = 1. By 1100 ms the sound has stopped.
        manager.playWithFading(Media.FX_TRAFFIC_TATRA, 1000);
        idle(500);
        assertTrue(manager.isPlaying(Media.FX_TRAFFIC_TATRA));
        ShadowMediaPlayer shadow = players.get(players.size() - 1);
        assertTrue(shadow.getLeftVolume() > 0.9f); // the middle of the sine arch
        idle(600);
        assertFalse(manager.isPlaying(Media.FX_TRAFFIC_TATRA));
    }

    @Test
    public void updateMusicOrNoiseSwitchesTracks() {
        // With both flags false the noise track starts after a short idle.
        manager.updateMusicOrNoise(false, false);
        idle(10);
        assertTrue(manager.background.isPlaying(Media.NOISE));

        // Switching to music takes time, so the test idles 1000 ms before expecting music alone.
        manager.updateMusicOrNoise(false, true);
        idle(1000);
        assertTrue(manager.background.isPlaying(Media.MUSIC));
        assertFalse(manager.background.isPlaying(Media.NOISE));
        manager.setMusicVolume(0.1f);
        // The music player is the last one created, so the new volume shows on its left channel.
        assertEquals(0.1f, players.get(players.size() - 1).getLeftVolume(), 1e-6);

        // The switch back to noise takes effect with no idling.
        manager.updateMusicOrNoise(true, true); // settings screen during a game
        assertTrue(manager.background.isPlaying(Media.NOISE));
        assertFalse(manager.background.isPlaying(Media.MUSIC));
    }

    @Test
    public void videosErrorWhenMissingAndStartOnlyWhenAsked() throws Exception {
        VideoElement missing = new VideoElement();
        // A missing file sets the error flag as soon as loadVideo returns.
        missing.loadVideo("data/none.mp4", DownloadManager.DownloadType.WIFI, true, null, null);
        assertTrue(missing.isError());

        video("data/Neon Underwater.mp4", 10000);
        BackgroundVideoElement idleVideo = new BackgroundVideoElement("data/Neon Underwater.mp4");
        BackgroundVideoElement asked = new BackgroundVideoElement("data/Neon Underwater.mp4");
        // Calling start before preparation makes playback begin once preparation finishes. The
        // video that was never asked stays prepared but silent.
        asked.start(); // before preparation
        idle(10);
        assertTrue(idleVideo.getMediaPlayer().isPrepared());
        assertFalse(idleVideo.getMediaPlayer().isPlaying());
        assertTrue(asked.getMediaPlayer().isPlaying());
        assertFalse(asked.isError());
    }

    @Test
    public void explosionVideoPlaysOnceAndCompletes() throws Exception {
        video(Media.VID_EXPLODE1.getFile(), 1000);
        MediaManagerSoundBank bank = manager.getSoundBank();
        // The idle lets the bank prepare before a video is requested.
        idle(10);
        VideoElement explosion = bank.videoPlay(Media.VID_EXPLODE1);
        assertNotNull(explosion);
        assertTrue(explosion.getMediaPlayer().isPlaying());
        // The explosion clip must play only once, and a non-looping clip is what lets its
        // completion fire.
        assertFalse(explosion.getMediaPlayer().isLooping());
        boolean[] completed = {false};
        idle(100);
        // A listener attached after playback has begun still receives the completion at the end of
        // the 1000 ms clip.
        explosion.setOnCompletionListener(mp -> completed[0] = true); // attached after the start
        idle(1000);
        assertTrue(completed[0]);
    }
}
