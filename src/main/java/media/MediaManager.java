/*
 * Routes all playback through MediaManagerSoundBank instances. One shared bank plays effects, one
 * background bank plays the looping music or noise, and a pool of per-player banks is handed out
 * by getSoundBank and taken back by returnSoundBank. The banks call back into soundUri and
 * getContext to open their files. The background choice and the music volume are guarded by the
 * manager's own lock, and the pool by its list's lock.
 */
package media;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import game.BaseGame;
import game.BaseGameState;

import java.util.ArrayList;
import java.util.List;

/**
 * The process-wide sound manager, reached through BaseGame.mediaManager(): sound effects on a
 * shared channel, one sound bank per player, and the background track (music during a game,
 * noise otherwise).
 */
public class MediaManager {

    /**
     * Sounds and videos, each naming its file: sounds are res/raw resources ("raw/name"), videos
     * are data/... paths under the app's external files directory (not shipped).
     */
    public enum Media {
        /**
         * NONE has no file. Banks return without playing when getFile() is null, so NONE never
         * sounds.
         */
        NONE(null),
        FX_SEATTLE_HIT1("raw/fx_seattle_hit1"),
        FX_SEATTLE_HIT2("raw/fx_seattle_hit2"),
        FX_SEATTLE_HIT3("raw/fx_seattle_hit3"),
        FX_SEATTLE_HIT5("raw/fx_seattle_hit5"),
        FX_TRAFFIC_ZEPPELIN1("raw/fx_traffic_zeppelin1"),
        FX_TRAFFIC_ZEPPELIN2("raw/fx_traffic_zeppelin2"),
        FX_TRAFFIC_TATRA("raw/fx_traffic_tatra"),
        FX_TRAFFIC_TUKTUK("raw/fx_traffic_tuktuk"),
        FX_TRAFFIC_KAEFER("raw/fx_traffic_kaefer"),
        FX_TRAFFIC_KNECHT("raw/fx_traffic_knecht"),
        FX_TRAFFIC_WAGEN("raw/fx_traffic_wagen"),
        FX_EXPLODE_1("raw/fx_explode_1"),
        FX_EXPLODE_2("raw/fx_explode_2"),
        FX_EXPLODE_3("raw/fx_explode_3"),
        FX_EXPLODE_4("raw/fx_explode_4"),
        FX_EXPLODE_5("raw/fx_explode_5"),
        FX_DEATH("raw/fx_death"),
        FX_LASER_BURST1S("raw/fx_laser_burst1s"),
        FX_LASER_BURST2S("raw/fx_laser_burst2s"),
        /**
         * Constants marked true loop when played. The others end on completion unless they are
         * played with fading.
         */
        FX_LASER_BURST1("raw/fx_laser_burst1", true),
        FX_LASER_BURST2("raw/fx_laser_burst2", true),
        FX_PLASMA_BURST1S("raw/fx_plasma_burst1s"),
        FX_PLASMA_BURST2S("raw/fx_plasma_burst2s"),
        FX_PLASMA_BURST1("raw/fx_plasma_burst1", true),
        FX_PLASMA_BURST2("raw/fx_plasma_burst2", true),
        FX_BONUS1("raw/fx_bonus1"),
        FX_BONUS2("raw/fx_bonus2"),
        FX_BONUS3("raw/fx_bonus3"),
        FX_BONUS4("raw/fx_bonus4"),
        FX_BONUS5("raw/fx_bonus5"),
        FX_MEDIKIT("raw/fx_medikit"),
        FX_POWERDOWN("raw/fx_powerdown"),
        FX_LASER_ALIEN1("raw/fx_laser_alien1"),
        FX_LASER_ALIEN2("raw/fx_laser_alien2"),
        FX_BUBBLE1("raw/fx_bubble1"),
        FX_PLASMA1("raw/fx_plasma1"),
        FX_PLASMA2("raw/fx_plasma2"),
        /** Creature death, picked by playDino() */
        FX_DINO("raw/fx_dino"),
        /** Splat, picked by playSplt() */
        FX_SPLT("raw/fx_splt"),
        /** Background track during a game */
        MUSIC("raw/music", true),
        /** Background ambience outside a game and on the settings screen */
        NOISE("raw/noise", true),
        VID_EXPLODE1("data/explode1.mp4"),
        VID_BERLIN_STEAM1("data/berlin_steam1.mp4");

        private final String file;
        private final boolean loop;

        Media(String file) {
            this(file, false);
        }

        Media(String file, boolean loop) {
            this.file = file;
            this.loop = loop;
        }

        /**
         * The file: "raw/name" for a sound, "data/..." for a video; null for NONE.
         */
        public String getFile() {
            return file;
        }

        boolean isLoop() {
            return loop;
        }

        boolean isVideo() {
            // Decided by the path prefix alone: any file starting with data/ counts as a video,
            // and NONE's null file counts as none.
            return file != null && file.startsWith("data/");
        }
    }

    private final Context context;
    /** The shared channel for play/isPlaying/pause */
    private final MediaManagerSoundBank shared;
    /** The background track: MUSIC or NOISE */
    final MediaManagerSoundBank background;
    private final List<MediaManagerSoundBank> freeBanks = new ArrayList<>();
    /**
     * The track the background bank was last told to play. It stays NONE until the first
     * updateMusicOrNoise call.
     */
    private Media backgroundId = Media.NONE;
    private float musicVolume = 1f;

    public MediaManager(Context context) {
        // The application context lives as long as the process, so holding it does not keep an
        // activity alive. The given context is used when getApplicationContext returns null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        shared = new MediaManagerSoundBank(this);
        background = new MediaManagerSoundBank(this);
    }

    Context getContext() {
        return context;
    }

    /**
     * The android.resource URI of a sound, e.g. android.resource://package/raw/fx_bonus1.
     */
    Uri soundUri(Media id) {
        // Called only from a bank's start, after NONE and videos have been rejected, so the file
        // here is always a raw/... path.
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/" + id.getFile());
    }

    /**
     * Plays a sound effect on the shared channel; it may overlap others, itself too.
     */
    public void play(Media id) {
        shared.play(id);
    }

    /**
     * True while the effect sounds on the shared channel.
     */
    public boolean isPlaying(Media id) {
        return shared.isPlaying(id);
    }

    /**
     * Plays the sound for durationMs with its volume rising and fading again over that time.
     */
    public void playWithFading(Media id, int durationMs) {
        shared.playWithFading(id, durationMs);
    }

    /**
     * Stops the sound on the shared channel; harmless when it does not play.
     */
    public void pause(Media id) {
        shared.pause(id);
    }

    public void playDino() {
        shared.play(Media.FX_DINO);
    }

    public void playSplt() {
        shared.play(Media.FX_SPLT);
    }

    /**
     * A bank of the player's own: a returned one, or a new one with its explosion video loading.
     */
    public MediaManagerSoundBank getSoundBank() {
        // Hands back the most recently returned bank first. Creating a new bank happens outside
        // the lock because it does not touch the pool.
        synchronized (freeBanks) {
            if (!freeBanks.isEmpty()) {
                return freeBanks.remove(freeBanks.size() - 1);
            }
        }
        MediaManagerSoundBank bank = new MediaManagerSoundBank(this);
        // Only a fresh bank starts loading the explosion video. A reused bank keeps whatever its
        // last videoPlay reloaded.
        bank.loadVideo(Media.VID_EXPLODE1);
        return bank;
    }

    /**
     * Stops what still sounds in the bank and keeps it for the next getSoundBank().
     */
    public void returnSoundBank(MediaManagerSoundBank bank) {
        if (bank == null) {
            return;
        }
        // Stopped before pooling so that a bank handed out again starts silent. Its videos are
        // left as they are.
        bank.stopAll();
        synchronized (freeBanks) {
            // Prevents pooling the same bank twice, which would let two later getSoundBank calls
            // return it.
            if (!freeBanks.contains(bank)) {
                freeBanks.add(bank);
            }
        }
    }

    /**
     * Sets the music level, 0..1.
     */
    public synchronized void setMusicVolume(float volume) {
        musicVolume = volume;
        // Applied at once only while music is the background track. Otherwise the value waits for
        // the next switch to MUSIC.
        if (backgroundId == Media.MUSIC) {
            background.setVolume(volume);
        }
    }

    /**
     * Plays the noise track while the settings screen is active or no game runs, the music during
     * a game.
     */
    public void updateMusicOrNoise() {
        BaseGameState state = BaseGame.state();
        // A null state counts as neither settings nor game, which selects NOISE.
        updateMusicOrNoise(state != null && state.isSettingsFragmentActive(), state != null && state.isGameActive());
    }

    synchronized void updateMusicOrNoise(boolean settingsActive, boolean gameActive) {
        // Settings open gives NOISE whatever the game state, and no game also gives NOISE. Only an
        // active game with settings closed gives MUSIC.
        Media wanted = settingsActive || !gameActive ? Media.NOISE : Media.MUSIC;
        // Skips restarting when the wanted track is already in the bank, so repeated calls do not
        // cut it off. If it ended or failed, it is started again.
        if (wanted == backgroundId && background.isPlaying(wanted)) {
            return;
        }
        // Stopping first keeps two background tracks from overlapping. The volume is set before
        // play so that the new sound's prepared callback picks it up.
        background.stopAll();
        background.setVolume(wanted == Media.MUSIC ? musicVolume : 1f);
        backgroundId = wanted;
        background.play(wanted);
    }
}
