/*
 * Binds one media.MediaPlayer to a GLVideoTexture and offers loading, playing and pausing as a
 * scene element. The constructor wires the player to this element and the texture to the player
 * before installing the texture as the GL element. loadVideo() hands the file and the onPrepared
 * callback to the player and reports a failed open at once. start() records the playing request
 * and either starts the prepared player or defers to startWhenNotPrepared(). Nothing, children
 * included, is drawn until the player is prepared.
 */
package game.elements;

import app.CoreApplication;

import display.gl.GLVideoTexture;

import java.util.Locale;

import media.DownloadManager;
import media.MediaManager;
import media.MediaPlayer;

/**
 * A scene element showing a video: it holds a media.MediaPlayer and the GLVideoTexture that
 * receives its frames. Videos are files under the app's external files directory, given by their
 * data/... paths; a missing file leaves the element in isError(). isPlaying() is the requested
 * state: start() before preparation marks the element playing and the onPrepared callback starts
 * the player.
 */
public class VideoElement extends SceneElement {
    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final GLVideoTexture videoTexture = new GLVideoTexture();
    private MediaPlayer.SelfRunnable preStartCallback = null;
    /**
     * Set before the player is checked in start(), so an onPrepared callback that runs later can
     * read isPlaying() and start the player itself.
     */
    private boolean playing = false;

    public VideoElement() {
        setName("video");
        mediaPlayer.setVideoElement(this);
        videoTexture.setMediaPlayer(mediaPlayer);
        setGlElement(videoTexture);
    }

    /** The element's player; never null. */
    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public GLVideoTexture getVideoTexture() {
        return videoTexture;
    }

    /**
     * Opens a video file by its data/... path; onPrepared runs bound to the player once it is
     * prepared, onError (may be null) right away when the file cannot be opened. The files are not
     * downloaded: the download type and flag only describe how a missing file may be fetched.
     */
    public void loadVideo(String file, DownloadManager.DownloadType type, boolean allowDownload,
                          MediaPlayer.SelfRunnable onPrepared, MediaPlayer.SelfRunnable onError) {
        mediaPlayer.load(file, onPrepared);
        // The error is checked straight after load(), so a file that cannot be opened is reported
        // synchronously, while onPrepared arrives later through the player.
        if (mediaPlayer.isError()) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "VideoElement.loadVideo(%s) type=%s download=%s err=not playable",
                    file, type, allowDownload ? "y" : "n"));
            if (onError != null)
                onError.runWith(mediaPlayer);
        }
    }

    /** Opens the video of a media id. */
    public void loadVideo(MediaManager.Media id, MediaPlayer.SelfRunnable onPrepared) {
        // Media ids load with the Wi-Fi download type, downloads allowed and no error callback.
        loadVideo(id.getFile(), DownloadManager.DownloadType.WIFI, true, onPrepared, null);
    }

    /** Runs just before each start of a prepared player. */
    public void setPreStartCallback(MediaPlayer.SelfRunnable callback) {
        preStartCallback = callback;
    }

    /** Called when playback completes (not for looping videos). */
    public void setOnCompletionListener(android.media.MediaPlayer.OnCompletionListener listener) {
        mediaPlayer.setOnCompletionListener(listener);
    }

    /** Marks the element playing and starts a prepared player; otherwise startWhenNotPrepared(). */
    public void start() {
        playing = true;
        if (mediaPlayer.isPrepared()) {
            // The pre-start callback runs only on this prepared path, before each start.
            if (preStartCallback != null)
                preStartCallback.runWith(mediaPlayer);
            mediaPlayer.start();
        } else {
            startWhenNotPrepared();
        }
    }

    /** Hook for start() before preparation; the onPrepared callback starts the player later. */
    public void startWhenNotPrepared() {
    }

    /** Clears the playing state and pauses the player (safe in any player state). */
    public void pause() {
        playing = false;
        mediaPlayer.pause();
    }

    /** The requested playing state. */
    public boolean isPlaying() {
        return playing;
    }

    /** True when the video could not be opened or played. */
    public boolean isError() {
        return mediaPlayer.isError();
    }

    /** Draws the current frame once the video is prepared. */
    @Override
    public void render() {
        // Skipping super.render() also hides the children until the video is prepared.
        if (mediaPlayer.isPrepared())
            super.render();
    }
}
