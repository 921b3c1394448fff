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
    private MaskedVideoElement videoSteam;
    
    MediaManagerVideoBank()
    {
        try
        {
            CoreApplication.rand.nextFloat();
            videoSteam = new MaskedVideoElement();
            // Runs when the player reports preparation. It does nothing unless the player is
            // prepared and has a video element.
            MediaPlayer.SelfRunnable listener = new MediaPlayer.SelfRunnable()
            {
                @Override
                public void run()
                {
                    MediaPlayer create = getThisPlayer();
                    if (!create.isPrepared()) return;
                    if (create.getVideoElement() == null) return;
                    VideoElement piece = create.getVideoElement();
                    // Roztahneme texturu videa na cilovou plochu
                    int ratioX = create.getVideoWidth();
                    int ratioY = create.getVideoHeight();
                    GLVideoTexture texture = piece.getVideoTexture();
                    // Stretches the video onto a 1000 x GAME_HEIGHT area, then sets the source
                    // ratio to 1:1.
                    texture.expandSourceTextureToFitTarget(ratioX,ratioY,1000.0f,GameHelper.GAME_HEIGHT);
                    texture.setSourceTextureRatio(1,1);
                    piece.initRendering();
                    
                    // Looping starts off. getVideo turns it on later.
                    create.setLooping(false);
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "MediaManagerVideoBank.onVideoPrepared(%s)", create.getFilePath()));

                    // Playback starts only if the element was already marked playing before
                    // preparation finished.
                    if (piece.isPlaying()) create.start();
                }
            };
            videoSteam.loadVideo(MediaManager.Media.VID_BERLIN_STEAM1, listener);
            videoSteam.setColor(0xffc0c0ff);
            // One third of the 1000-wide target area in each direction.
            videoSteam.getSize().set(333.33334f,GameHelper.GAME_HEIGHT/3.0f);
            videoSteam.setAlpha(1f);
            videoSteam.setFlipY(true);
        }
        catch (Exception ex)
        {            
            // On failure videoSteam may be null or partly set up, and getVideo returns it as is.
            BaseApplication.logMsg(String.format(java.util.Locale.ENGLISH, "MediaManagerVideoBank() err=%s", ex.getMessage()));
        }
    }
    
    /**
     * Only VID_BERLIN_STEAM1 maps to a video. Other IDs return null.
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
                    // Looping is switched on only for a prepared video that is not playing.
                    video.getMediaPlayer().setLooping(true);
                }
            }
        }
        return video;
    }
}
