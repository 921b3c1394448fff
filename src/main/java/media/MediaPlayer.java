/*
 * Subclasses the platform player to track preparation and failure in two volatile flags, so
 * isPrepared and isError can be read from any thread. load's listeners set the flags, and reset
 * and release clear them. load resolves a data/... path, prepares asynchronously, and runs a
 * SelfRunnable bound to this player. start and pause check the flags so that they do nothing in
 * states the player is not ready for, and start applies the stored speed ratio.
 */
package media;

import android.media.PlaybackParams;

import app.CoreApplication;

import game.elements.VideoElement;

import java.io.File;
import java.util.Locale;

/**
 * The engine's player: an android.media.MediaPlayer that knows its file, whether it is prepared or
 * failed, the video element it feeds, and a playback speed that is applied when it starts.
 */
public class MediaPlayer extends android.media.MediaPlayer {

    /**
     * A callback that knows the player it runs for: getThisPlayer() is bound before run().
     */
    public static abstract class SelfRunnable implements Runnable {
        /**
         * Null until runWith is called, so calling run() directly sees no player.
         */
        private MediaPlayer thisPlayer;

        public MediaPlayer getThisPlayer() {
            return thisPlayer;
        }

        /**
         * Binds the player, then runs the callback.
         */
        public void runWith(MediaPlayer player) {
            thisPlayer = player;
            run();
        }
    }

    /**
     * Set only by the prepared listener. It is cleared by reset, release and a playback error.
     */
    private volatile boolean prepared = false;
    /**
     * Not cleared by release, so a released player that failed still reports isError.
     */
    private volatile boolean error = false;
    private String filePath = null;
    private VideoElement videoElement = null;
    private float speedRatio = 1f;

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the file is missing or could not be played.
     */
    public boolean isError() {
        return error;
    }

    /**
     * The data/... path given to load().
     */
    public String getFilePath() {
        return filePath;
    }

    public VideoElement getVideoElement() {
        return videoElement;
    }

    public void setVideoElement(VideoElement videoElement) {
        this.videoElement = videoElement;
    }

    /**
     * Playback-rate factor. It is only stored and applied at the next start(), because setting the
     * speed of a prepared Android player would start it.
     */
    public void setSpeedRatio(float ratio) {
        speedRatio = ratio;
    }

    /**
     * Opens a file given by its data/... path under the app's external files directory and prepares
     * it asynchronously; onPrepared runs, bound to this player, once it is prepared. A missing or
     * unplayable file leaves the player in isError(); nothing is thrown.
     */
    public void load(String path, final SelfRunnable onPrepared) {
        try {
            // Resets first so load can be called again on a used player; the reset also clears
            // both flags.
            reset();
            filePath = path;
            File file = new File(CoreApplication.instance().getExternalFilesDir(null), path);
            // For an absent file only the error flag is set and no listener or data source is
            // installed, so the player stays idle.
            if (!file.isFile()) {
                error = true;
                CoreApplication.logMsg("MediaPlayer.load() missing " + file.getAbsolutePath(), true);
                return;
            }
            setOnPreparedListener(mp -> {
                prepared = true;
                if (onPrepared != null) {
                    // Passes this player so the callback can reach it through getThisPlayer.
                    onPrepared.runWith(this);
                }
            });
            setOnErrorListener((mp, what, extra) -> {
                prepared = false;
                error = true;
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaPlayer.onError(%s) what=%d extra=%d", filePath, what, extra), true);
                // Returning true marks the error as handled, so the platform does not follow it
                // with a completion callback.
                return true;
            });
            setDataSource(file.getAbsolutePath());
            prepareAsync();
        } catch (Exception e) {
            error = true;
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaPlayer.load(%s) err=%s", path, e.getMessage()), true);
        }
    }

    /**
     * Starts a prepared player at the stored speed ratio; does nothing before preparation.
     */
    @Override
    public void start() {
        if (!prepared) {
            return;
        }
        try {
            // Only a ratio other than 1 touches the playback params; for example, 1.5 plays at one
            // and a half times normal speed.
            if (speedRatio != 1f) {
                setPlaybackParams(new PlaybackParams().setSpeed(speedRatio));
            }
            super.start();
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaPlayer.start() err=%s", e.getMessage()), true);
        }
    }

    /**
     * Pauses a playing player; harmless in any other state.
     */
    @Override
    public void pause() {
        try {
            // isPlaying is consulted only once prepared is true.
            if (prepared && isPlaying()) {
                super.pause();
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaPlayer.pause() err=%s", e.getMessage()), true);
        }
    }

    @Override
    public void reset() {
        // The flags are cleared before the platform reset, so no reader sees a prepared player
        // that is being reset.
        prepared = false;
        error = false;
        super.reset();
    }

    @Override
    public void release() {
        prepared = false;
        super.release();
    }
}
