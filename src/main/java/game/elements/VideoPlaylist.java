/*
 * Plays a list of files in turn on one VideoElement. setPlaylist() copies the list and resets the
 * position, and start() loads the first playable file on demand. The completion listener moves to
 * the next file, whose onPrepared callback fits the frame to the element and starts playback while
 * the element is still marked playing.
 */
package game.elements;

import media.DownloadManager;
import media.MediaPlayer;

/**
 * A video element that plays a list of files one after the other, skipping files that cannot be
 * opened, and can seek forward and back.
 */
public class VideoPlaylist extends VideoElement {
    private String[] playlist = new String[0];
    private int index = -1;
    private DownloadManager.DownloadType downloadType = DownloadManager.DownloadType.WIFI;

    /** Stretches the frame onto the element and starts the player if the element is playing. */
    private final MediaPlayer.SelfRunnable onPrepared = new MediaPlayer.SelfRunnable() {
        @Override
        public void run() {
            MediaPlayer player = getThisPlayer();
            getVideoTexture().expandSourceTextureToFitTarget(player.getVideoWidth(), player.getVideoHeight(),
                    getSize().x, getSize().y);
            getVideoTexture().setSourceTextureRatio(1, 1);
            initRendering();
            // Starting here rather than in next() covers both a first start before preparation and
            // each file loaded after a completion.
            if (isPlaying())
                player.start();
        }
    };

    public VideoPlaylist() {
        setName("playlist");
        setOnCompletionListener(mp -> next());
    }

    /** Files (data/... paths) played in order, starting with the first at the next start(). */
    public void setPlaylist(String[] files) {
        // The copy keeps later changes to the caller's array out of the playlist.
        playlist = files.clone();
        index = -1;
    }

    public void setDownloadType(DownloadManager.DownloadType type) {
        downloadType = type;
    }

    /** Loads the first file on the first start, then starts. */
    @Override
    public void start() {
        if (index < 0)
            next();
        super.start();
    }

    /** Moves on to the next file that can be opened (wrapping round); gives up after one round. */
    private void next() {
        // The loop runs at most once per file, so an empty list loads nothing and leaves index at
        // -1, and a list of unplayable files stops after one round; with three files and index 2
        // the next index is 0.
        for (int tries = 0; tries < playlist.length; tries++) {
            index = (index + 1) % playlist.length;
            loadVideo(playlist[index], downloadType, true, onPrepared, null);
            if (!isError())
                return;
        }
    }

    /** Seeks forward by ms, at most to the end. */
    public void fastForward(int ms) {
        // Seeks only on a prepared player; duration 60000 ms, position 58000 ms and ms 5000 seek
        // to 60000.
        if (getMediaPlayer().isPrepared())
            getMediaPlayer().seekTo(Math.min(getMediaPlayer().getDuration(), getMediaPlayer().getCurrentPosition() + ms));
    }

    /** Seeks back by ms, at least to the start. */
    public void fastRewind(int ms) {
        if (getMediaPlayer().isPrepared())
            getMediaPlayer().seekTo(Math.max(0, getMediaPlayer().getCurrentPosition() - ms));
    }
}
