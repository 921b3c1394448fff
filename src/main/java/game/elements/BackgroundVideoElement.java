/*
 * Plays a muted, looping, slowed video as a full-width background. The constructor places, sizes
 * and tints the element, then loads the file with a prepared callback. That callback fits the
 * video texture to a 1000 by GAME_HEIGHT target, mutes the player, sets looping and 0.4 speed, and
 * starts the player only if the element already reports playing. A pre-start callback rewinds to 0
 * when less than 20000 of the duration remains. When a game step is reported done, the element
 * pauses and runs the callback given through setAfterEnd.
 */
package game.elements;

import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.GameHelper;

import java.util.Locale;

import media.DownloadManager;
import media.MediaPlayer;

public class BackgroundVideoElement extends VideoElement {
    /**
     * Must be set through setAfterEnd before gameStepDone is reached, since that method calls
     * run() on it with no null check.
     */
    private Runnable afterEnd = null;

    public BackgroundVideoElement(String file) {
        super();
        setup(file);
    }

    @Override
    public void gameStepDone() {
        super.gameStepDone();
        CoreApplication.logMsg("BackgroundVideoElement() pause " + getMediaPlayer().getFilePath());
        pause();
        afterEnd.run();
    }

    public void setAfterEnd(Runnable r) {
        afterEnd = r;
    }

    @Override
    public void start() {
        super.start();
        CoreApplication.logMsg(String.format(Locale.ENGLISH, "BackgroundVideoElement.onVideoPrepared(%s) start isPrepared=%s isPlaying=%s",
                getMediaPlayer().getFilePath(),
                getMediaPlayer().isPrepared()?"y":"n",
                !isPlaying()?"n":"y"));
    }

    @Override
    public void startWhenNotPrepared() {
        super.startWhenNotPrepared();
        CoreApplication.logMsg("BackgroundVideoElement.BackgroundVideoElement() startWhenNotPrepared ??? "+getMediaPlayer().getFilePath());
    }

    private void setup(String file) {
        getPosition().set(500, GameHelper.GAME_HEIGHT / 2);
        setColor(0xff80c0ff);
        getSize().set(1000, GameHelper.GAME_HEIGHT);
        setAlpha(0.7f);

        MediaPlayer.SelfRunnable onPrepared = new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
            MediaPlayer thisPlayer = getThisPlayer();
                // Acts only once the player reports prepared and bound to a video element;
                // otherwise the callback changes nothing.
                if( thisPlayer.isPrepared() && thisPlayer.getVideoElement() != null) {
                    VideoElement videoElement = thisPlayer.getVideoElement();
                    int videoWidth = thisPlayer.getVideoWidth(), videoHeight = thisPlayer.getVideoHeight();

                    GLVideoTexture videoTexture = videoElement.getVideoTexture();
                    // The source is expanded to cover the 1000 by GAME_HEIGHT area that setup gave
                    // the element, and initRendering follows so the new texture mapping is used.
                    videoTexture.expandSourceTextureToFitTarget( videoWidth, videoHeight,
                            1000, GameHelper.GAME_HEIGHT);
                    videoTexture.setSourceTextureRatio( 1, 1 );
                    videoElement.initRendering();

                    thisPlayer.setVolume( 0.f, 0.f );
                    thisPlayer.setLooping(true);
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "BackgroundVideoElement.onVideoPrepared(%s)",
                            thisPlayer.getFilePath()));

                    thisPlayer.setSpeedRatio(0.4f);
                    // The player is started here only when the element already reports playing at
                    // the moment preparation completes.
                    if( videoElement.isPlaying() ) {
                        thisPlayer.start();
                    }
                }
            }
        };

        setPreStartCallback(new MediaPlayer.SelfRunnable() {
            @Override
            public void run() {
                MediaPlayer thisPlayer = getThisPlayer();
                int mDuration = thisPlayer.getDuration();
                int mCurrent = thisPlayer.getCurrentPosition();
                // Example: with duration 60000 and position 45000, 45000+20000 is 65000, which
                // exceeds 60000, so playback restarts from 0. A clip of 20000 or less is never
                // rewound here.
                if( mDuration > 20000 && mCurrent + 20000 > mDuration )
                    thisPlayer.seekTo(0);
            }
        });

        loadVideo(file, DownloadManager.DownloadType.WIFI, true,
                onPrepared, null );
    }
}
