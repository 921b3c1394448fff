/*
 * Holds the single masked steam video element and loads it once in the constructor. A
 * prepared-listener stretches its texture over a 1000 by GAME_HEIGHT target, turns looping off and
 * starts playback only if the element is already marked as playing. getVideo later switches
 * looping on once the player is prepared but idle. This means the first run after preparation
 * plays once and later runs loop.
 */
package game;

import app.BaseApplication;
import app.CoreApplication;

import display.gl.GLVideoTexture;

import game.elements.MaskedVideoElement;
import game.elements.VideoElement;

import java.util.Locale;

import media.MediaManager;
import media.MediaPlayer;

/**
 *
 * Banka berlinskych videi.
 *
 */
public class MediaManagerVideoBank {
    /**
     * Stays null or half set up if the constructor throws; the error is only logged.
     */
    private MaskedVideoElement videoSteam;
    
    MediaManagerVideoBank()
    {
        try
        {
            CoreApplication.rand.nextFloat();
            videoSteam = new MaskedVideoElement();
            MediaPlayer.SelfRunnable listener = new MediaPlayer.SelfRunnable()
            {
                @Override
                public void run()
                {
                    MediaPlayer player = getThisPlayer();
                    // The listener ignores calls made before preparation or when no element is
                    // attached.
                    if (!player.isPrepared()) return;
                    if (player.getVideoElement() == null) return;
                    VideoElement videoElement = player.getVideoElement();
                    // Roztahneme texturu videa na cilovou plochu
                    int videoWidth = player.getVideoWidth();
                    int videoHeight = player.getVideoHeight();
                    GLVideoTexture texture = videoElement.getVideoTexture();
                    texture.expandSourceTextureToFitTarget(videoWidth,videoHeight,1000.0f,GameHelper.GAME_HEIGHT);
                    // Resets the source ratio to 1:1 after stretching, before rendering is
                    // rebuilt.
                    texture.setSourceTextureRatio(1,1);
                    videoElement.initRendering();
                    
                    player.setLooping(false);
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerVideoBank.onVideoPrepared(%s)", player.getFilePath()));

                    if (videoElement.isPlaying()) player.start();
                }
            };
            videoSteam.loadVideo(MediaManager.Media.VID_BERLIN_STEAM1, listener);
            videoSteam.setColor(0xffc0c0ff);
            // The element covers a third of the 1000-wide target horizontally (1000 / 3) and a
            // third of GAME_HEIGHT vertically.
            videoSteam.getSize().set(333.33334f,GameHelper.GAME_HEIGHT/3.0f);
            videoSteam.setAlpha(1f);
            videoSteam.setFlipY(true);
        }
        catch (Exception ex)
        {            
            BaseApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerVideoBank() err=%s", ex.getMessage()));
        }
    }
    
    /**
     * Only VID_BERLIN_STEAM1 maps to an element; any other id returns null. Looping is only
     * changed when the player is prepared and the element is not playing.
     */
    public MaskedVideoElement getVideo(MediaManager.Media fileID)
    {
        MaskedVideoElement video=null;
        switch (fileID)
        {
            case VID_BERLIN_STEAM1: video=videoSteam; break;
        }
        if (video != null)
        {
            if (video.getMediaPlayer().isPrepared())
            {
                if (!video.isPlaying())
                {
                    video.getMediaPlayer().setLooping(true);
                }
            }
        }
        return video;
    }
}
