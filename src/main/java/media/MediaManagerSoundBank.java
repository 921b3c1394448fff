/*
 * Every play request creates its own platform player wrapped in a Sound. The Sound stays in the
 * sounds list while it prepares or plays. Its prepared callback starts it, and completion or error
 * removes and releases it through stop. Fading sounds are reshaped on the main looper every
 * FADE_STEP_MS until their time is up. Videos are separate: loadVideo prepares one VideoElement
 * per id, videoPlay hands it out, starts it and queues a replacement, and stopped videos are
 * released on the next videoPlay.
 */
package media;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.CoreApplication;

import game.elements.VideoElement;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A sound channel: sound effects that may overlap, loops that run until paused, sounds whose volume
 * is shaped over a given time, and preloaded videos (explosions). Each player gets its own bank
 * from MediaManager.getSoundBank(); the manager's shared channel and its music are banks too.
 */
public class MediaManagerSoundBank {
    private static final int FADE_STEP_MS = 50;

    /**
     * One sound that is playing or being prepared.
     */
    private static final class Sound {
        final MediaManager.Media id;
        final android.media.MediaPlayer player = new android.media.MediaPlayer();
        /**
         * Taken at creation, before preparation, so a fade's duration includes the prepare delay.
         */
        final long startMs = SystemClock.uptimeMillis();
        final int fadeMs;

        Sound(MediaManager.Media id, int fadeMs) {
            this.id = id;
            this.fadeMs = fadeMs;
        }
    }

    private final MediaManager manager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Sound> sounds = new ArrayList<>();
    private float volume = 1f;
    /** Loaded videos waiting for videoPlay, by id */
    private final Map<MediaManager.Media, VideoElement> videos = new EnumMap<>(MediaManager.Media.class);
    /** Videos handed out by videoPlay; their players are released once they stop */
    private final List<VideoElement> videosPlaying = new ArrayList<>();

    MediaManagerSoundBank(MediaManager manager) {
        this.manager = manager;
    }

    /**
     * Plays the sound; the burst loops keep playing until pause(). Several sounds, the same one
     * too, may play at once.
     */
    public void play(MediaManager.Media id) {
        start(id, 0);
    }

    /**
     * Plays the sound repeatedly for durationMs, its volume rising and falling again over that time.
     */
    void playWithFading(MediaManager.Media id, int durationMs) {
        // Clamped to at least 1 because a fadeMs of 0 means an unfaded sound in start and
        // prepared. A duration of 0 therefore becomes a 1 ms fade that stops at its first step.
        start(id, Math.max(durationMs, 1));
    }

    /**
     * Stops every instance of the sound in this bank; harmless when it does not play.
     */
    public void pause(MediaManager.Media id) {
        for (Sound sound : snapshot()) {
            if (sound.id == id) {
                stop(sound);
            }
        }
    }

    /**
     * True from play() until the sound has ended or was paused.
     */
    public boolean isPlaying(MediaManager.Media id) {
        // Counts sounds that are still preparing too, since start adds them to the list before
        // preparation.
        synchronized (sounds) {
            for (Sound sound : sounds) {
                if (sound.id == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Hands out the loaded video for the id, started, and loads the next one. Returns null while
     * none is prepared (the file may be missing: videos are not shipped). The video does not loop.
     */
    public VideoElement videoPlay(MediaManager.Media id) {
        VideoElement video;
        synchronized (videos) {
            releaseStoppedVideos();
            video = videos.get(id);
            // Loaded but still preparing: returns null and keeps the entry, so a later call may
            // find it ready.
            if (video != null && !video.isError() && !video.getMediaPlayer().isPrepared()) {
                return null;
            }
            // A failed video, for example one whose file is absent, is released and dropped, and
            // loadVideo below tries again.
            if (video != null && video.isError()) {
                video.getMediaPlayer().release();
                video = null;
            }
            // Replaces the map entry with a fresh load, so each prepared video is handed out only
            // once. The handed-out video now lives only in videosPlaying.
            loadVideo(id);
            if (video == null) {
                return null;
            }
            videosPlaying.add(video);
        }
        video.start();
        return video;
    }

    /**
     * Loads a video for a later videoPlay().
     */
    void loadVideo(MediaManager.Media id) {
        try {
            VideoElement video = new VideoElement();
            // Once prepared, the callback reaches the element through its bound player and sets up
            // its rendering. Nothing happens if no element is attached.
            video.loadVideo(id, new MediaPlayer.SelfRunnable() {
                @Override
                public void run() {
                    VideoElement element = getThisPlayer().getVideoElement();
                    if (element != null) {
                        element.initRendering();
                    }
                }
            });
            // Stored only when construction and loading returned without throwing. On an exception
            // the id keeps its previous entry.
            synchronized (videos) {
                videos.put(id, video);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank.loadVideo() err=%s", e.getMessage()), true);
        }
    }

    /**
     * Sets the volume of this bank's sounds, the running ones too.
     */
    void setVolume(float volume) {
        this.volume = volume;
        for (Sound sound : snapshot()) {
            // Fading sounds are skipped because their next fade step already scales by the new
            // volume.
            if (sound.fadeMs == 0) {
                setVolume(sound, volume);
            }
        }
    }

    /**
     * Stops every sound of this bank.
     */
    void stopAll() {
        for (Sound sound : snapshot()) {
            stop(sound);
        }
    }

    private void start(MediaManager.Media id, int fadeMs) {
        if (id.getFile() == null || id.isVideo()) {
            return;
        }
        final Sound sound = new Sound(id, fadeMs);
        synchronized (sounds) {
            sounds.add(sound);
        }
        try {
            // All listeners are installed before prepareAsync, so none of the callbacks can fire
            // before it is set.
            sound.player.setOnPreparedListener(mp -> prepared(sound));
            sound.player.setOnCompletionListener(mp -> stop(sound));
            sound.player.setOnErrorListener((mp, what, extra) -> {
                stop(sound);
                return true;
            });
            // Fading sounds loop so they keep sounding for the whole duration, however short the
            // file is.
            sound.player.setLooping(id.isLoop() || fadeMs > 0);
            sound.player.setDataSource(manager.getContext(), manager.soundUri(id));
            sound.player.prepareAsync();
        } catch (Exception e) {
            // Removes the sound again so that isPlaying stops reporting it.
            stop(sound);
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank.play(%s) err=%s", id, e.getMessage()), true);
        }
    }

    private void prepared(Sound sound) {
        synchronized (sounds) {
            // The sound was stopped or paused while preparing, and its player is already released,
            // so it must not be started.
            if (!sounds.contains(sound)) {
                return;
            }
            if (sound.fadeMs > 0) {
                fade(sound);
            } else {
                setVolume(sound, volume);
            }
            sound.player.start();
        }
    }

    /**
     * Shapes the volume as a sine arch over the sound's fade time, then stops it.
     */
    private void fade(final Sound sound) {
        synchronized (sounds) {
            if (!sounds.contains(sound)) {
                return;
            }
            // Fraction of the fade that has elapsed. For example, 250 ms into a 1000 ms fade gives
            // t = 0.25 and volume·sin(π·0.25) ≈ 0.71·volume; the peak is at t = 0.5.
            float t = (SystemClock.uptimeMillis() - sound.startMs) / (float) sound.fadeMs;
            if (t >= 1f) {
                stop(sound);
                return;
            }
            setVolume(sound, volume * (float) Math.sin(Math.PI * t));
        }
        // Rescheduled outside the lock. Once the sound has been stopped, the next step finds it
        // gone and ends the chain.
        handler.postDelayed(() -> fade(sound), FADE_STEP_MS);
    }

    private void setVolume(Sound sound, float v) {
        try {
            sound.player.setVolume(v, v);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank.setVolume() err=%s", e.getMessage()), true);
        }
    }

    private void stop(Sound sound) {
        synchronized (sounds) {
            // remove doubles as a guard: only the first stop of a sound releases its player, so a
            // completion after a pause does nothing.
            if (!sounds.remove(sound)) {
                return;
            }
        }
        try {
            sound.player.release();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerSoundBank.stop() err=%s", e.getMessage()), true);
        }
    }

    private List<Sound> snapshot() {
        synchronized (sounds) {
            return new ArrayList<>(sounds);
        }
    }

    private void releaseStoppedVideos() {
        // Walks backwards so that removing by index does not skip entries. Videos that are
        // unprepared or no longer playing are released.
        for (int i = videosPlaying.size() - 1; i >= 0; i--) {
            MediaPlayer player = videosPlaying.get(i).getMediaPlayer();
            if (!player.isPrepared() || !player.isPlaying()) {
                player.release();
                videosPlaying.remove(i);
            }
        }
    }
}
