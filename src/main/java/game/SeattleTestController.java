/*
 * Fills the rendering list with orbiting, spinning creatures, an optional video playlist element
 * and a dollar-sign sprite, then drives that playlist from test and game-lifecycle hooks.
 * createTestElements builds everything through SeattleSpriteFactory and
 * SeattleGame.game().addRenderingElement, drawing nearly every speed, phase and offset from the
 * shared CoreApplication.rand. The playlist exists only if the game state reports running when the
 * elements are created. The start, pause, seek and lifecycle methods share the videoPlaylist field
 * and the playlistPlaying flag. pauseGame records in resumePlaylist whether it interrupted
 * playback, so resumeGame restarts only in that case.
 */
package game;

import android.graphics.PointF;

import app.CoreApplication;

import game.elements.Creature;
import game.elements.SceneElement;
import game.elements.VideoPlaylist;

import media.DownloadManager;

public class SeattleTestController {
    /**
     * Stays null unless createTestElements runs while the game is running; testVideoStart and
     * testVideoPause return at once while it is null.
     */
    private VideoPlaylist videoPlaylist = null;
    /**
     * True from the call that starts playback until the next call that pauses it; seeking and the
     * lifecycle hooks check it first.
     */
    private boolean playlistPlaying = false;
    /**
     * Set only by pauseGame when it interrupted playback, and cleared by resumeGame after
     * restarting.
     */
    private boolean resumePlaylist = false;

    SeattleTestController() {
    }

    public void createTestElements() {
        // Cleared first so that, when the game is not running, the playback methods cannot reach a
        // playlist built by an earlier call.
        videoPlaylist = null;

        Creature creature;
        float   orbitSpeed, phase, speedZ;

        creature = SeattleSpriteFactory.createCreature( Creature.Type.SUPERMUF );
        creature.setPosition(new PointF(600, 466));
        // Orbit speed falls in [0.03, 0.04), and phase is a uniform angle in [0, 2π).
        orbitSpeed  = .03f + 0.01f * CoreApplication.rand.nextFloat();
        phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
        // The first two arguments are drawn independently, each from (273, 333], since nextFloat
        // lies in [0, 1).
        creature.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f,
                333.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
        SeattleGame.game().addRenderingElement(creature);

        creature = SeattleSpriteFactory.createCreature( Creature.Type.HELICOPTER );
        creature.setPosition(new PointF(666, 333));
        orbitSpeed  = .03f + 0.01f * CoreApplication.rand.nextFloat();
        phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
        creature.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f,
                333.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
        SeattleGame.game().addRenderingElement(creature);

        creature = SeattleSpriteFactory.createCreature( Creature.Type.SHIP );
        creature.setPosition(new PointF(333, 333));
        // The ship's speed range starts lower, at [0.01, 0.02), so it always gets a smaller
        // orbitSpeed than the two creatures above.
        orbitSpeed  = .01f + 0.01f * CoreApplication.rand.nextFloat();
        phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
        creature.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 60.0f,
                333.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
        SeattleGame.game().addRenderingElement(creature);

        for (int i = 0; i < 10; ++i) {
            Creature.Type t;
            // The first five indices give fixed types, one each, with index 4 yielding MEDUZA_OLD.
            // The last five use nextInt(7), where 4, 5 and 6 all map to MEDUZA_OLD, so that type
            // has a 3 in 7 chance and each other type a 1 in 7 chance.
            switch( i<5?i:CoreApplication.rand.nextInt(7)  ) {
                case 0:         t = Creature.Type.FISH;              break;
                case 1:         t = Creature.Type.FISH_BLUE_YELLOW;  break;
                case 2:         t = Creature.Type.SHARK_BLUE;        break;
                case 3:         t = Creature.Type.SHARK_GRAY;        break;
                case 4: case 5: case 6: t = Creature.Type.MEDUZA_OLD; break;
                default:        t = Creature.Type.NOTHING;           break;
            }
            Creature e = SeattleSpriteFactory.createCreature(t);
            // nextInt's bound is exclusive, so x ranges over 400 to 599 and y over 333 to 465.
            e.setPosition(new PointF(400 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));

            SeattleGame.game().addRenderingElement(e);

            // Magnitude lies in [0.13, 0.26). 2*nextInt(2)-1 is either -1 or +1, so the sign of
            // the orbit speed is picked at random per creature.
            orbitSpeed  = (.13f + .13f * CoreApplication.rand.nextFloat()) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);
            phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
            e.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f,
                    233.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
            // Even indices draw a spin of up to 17*23/7 ≈ 55.9 and odd indices up to 17*17/7 ≈
            // 41.3, each with a random sign. Between them the two ifs cover every i.
            if ((i % 2) == 0) {
                speedZ = CoreApplication.rand.nextFloat() * 17f * 23f / 7f *
                        (CoreApplication.rand.nextInt(2) * 2 - 1f);
                e.setRotation(0, speedZ, 0);
            }
            if ((i % 2) == 1) {
                speedZ = CoreApplication.rand.nextFloat() * 17f * 17f / 7f *
                        (CoreApplication.rand.nextInt(2) * 2 - 1f);
                e.setRotation(0, speedZ, 0);
            }
            // The flutter arguments are drawn from [7, 10), [0, 3), two angles in [0, 2π), [2.3,
            // 2.5) and [2.3, 4.0).
            e.initFlutterEffect(7.0f + 3.0f * CoreApplication.rand.nextFloat(),
                    3.0f * CoreApplication.rand.nextFloat(),
                    CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f,
                    CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f,
                    2.3f + .2f * CoreApplication.rand.nextFloat(),
                    2.3f + 1.7f * CoreApplication.rand.nextFloat());
        }


        for (int i = 0; i < 13; ++i) {
            Creature.Type t = Creature.Type.NOTHING;

            // Indices 0 to 3 alternate between KOMAR and MOUCHA, which guarantees two of each.
            // Later indices pick one of the two at random.
            switch( (i<4)?(i%2):CoreApplication.rand.nextInt(2) ) {
                case 0: t = Creature.Type.KOMAR; break;
                case 1: t = Creature.Type.MOUCHA;  break;
                default: break;
            }
            Creature m = SeattleSpriteFactory.createCreature(t);

            SeattleGame.game().addRenderingElement(m );
            m.setPosition(new PointF(600 + CoreApplication.rand.nextInt(200), 333 + CoreApplication.rand.nextInt(133)));

            // Insects get a faster signed orbit than the sea creatures, with a magnitude in [0.17,
            // 0.40).
            orbitSpeed  = ( .17f + .23f * CoreApplication.rand.nextFloat()) * (2.0f * CoreApplication.rand.nextInt(2) - 1.0f);
            phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
            m.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f,
                    233.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
            // Spin magnitude lies in [0, 200), with a random sign.
            speedZ = (200f) * CoreApplication.rand.nextFloat() *
                    (CoreApplication.rand.nextInt(2) * 2 - 1f);
            m.setRotation(0, speedZ, 0);
            m.initFlutterEffect(7.0f + 3.0f * CoreApplication.rand.nextFloat(),
                    3.0f * CoreApplication.rand.nextFloat(),
                    CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f,
                    CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f,
                    2.3f + .2f * CoreApplication.rand.nextFloat(),
                    2.3f + 1.7f * CoreApplication.rand.nextFloat());
        }
        // The game state is checked only at this moment. If it is not running, videoPlaylist stays
        // null and no video element is added.
        if( SeattleGame.state().isGameRunning() ) {
            String[] shortPlaylist = {

                    "data/Alex Murphy funeral - shots fired over coffin - IRA funeral -.mkv",
                    "data/The Perfect Workout ♥ Full Body Blast & Tone.mkv",
                    "data/Ruedi Muster - Roman im Schuss.mkv",
                    "data/Ruedi Muster - flott aufgespielt .Alpen-Welle Video.mp4",
            };

            String[] longPlaylist = {

                    "data/Angkor Wat Cambodia from the sky 2018.mp4",
                    "data/Iceland, Eyjafjallajökull - May 1st and 2nd, 2010.mp4",
                    "data/Musk ox attacks camera man.mp4",
                    "data/Hardangervidda 2009 - Jan Beispiel.mp4",
                    "data/Mountain goat with gopro climbing cliffs.mp4",

                    "data/The Perfect Workout ♥ Full Body Blast & Tone.mkv",
                    "data/Alex Murphy funeral - shots fired over coffin - IRA funeral -.mkv",
            };

            String[] spotPlaylist = {
                    "data/Neon Solar Spots.mp4",
                    "data/Neon Moon Phases.mp4",
            };

            // This assignment alone decides which of the three arrays is loaded into the playlist.
            String[] playlist = longPlaylist;

            videoPlaylist = new VideoPlaylist();
            videoPlaylist.setPlaylist(playlist);
            videoPlaylist.setDownloadType(DownloadManager.DownloadType.WIFI);
            videoPlaylist.getMediaPlayer().setVolume(.4f, .4f);
            videoPlaylist.getPosition().set(500, GameHelper.GAME_HEIGHT / 2);
            videoPlaylist.getSize().set(640, 640);
            // Magnitude lies in [0.17, 0.34). The sign comes from direction below, which is
            // applied to both the orbit and the spin.
            orbitSpeed  = .17f + .17f * CoreApplication.rand.nextFloat();
            phase  = CoreApplication.rand.nextFloat() * 2.0f * 3.1415927f;
            // random direction, +1 or -1
            float direction = CoreApplication.rand.nextInt(2) * 2 - 1f;
            videoPlaylist.setCenterRotation(333.0f - CoreApplication.rand.nextFloat() * 30.0f,
                    333.0f - CoreApplication.rand.nextFloat() * 30.0f, phase, orbitSpeed * direction);
            // Spin magnitude lies in [23, 40), since 7*17/7 is 17. Its sign is always opposite to
            // the orbit's, because orbitSpeed is positive and the spin is negated.
            speedZ = -(CoreApplication.rand.nextFloat() * 7f * 17f / 7f + 23f) * direction;
            // The random phase is reused as the first rotation argument, where the creatures pass
            // 0.
            videoPlaylist.setRotation(phase, speedZ, 0);

            // testVideoPause restores this same tint when it is called while already paused.
            videoPlaylist.setColor(0xff80c0ff);
            videoPlaylist.setAlpha(1);
            SeattleGame.game().addRenderingElement(videoPlaylist);
            //video sound louder
            BaseGame.mediaManager().setMusicVolume(1);
        }

        // Added whether or not the game is running.
        SceneElement dollarSign = new SceneElement();
        dollarSign.setGlElement(BaseGame.helper().tex_dolar);
        dollarSign.getPosition().set(300, 200);
        dollarSign.getSize().set(200, 200);
        // orbitSpeed and phase carry over from the last assignment above. That is the playlist's
        // values when the game is running, otherwise the last insect's signed speed.
        dollarSign.setCenterRotation(233.0f - CoreApplication.rand.nextFloat() * 60.0f,
                233.0f - CoreApplication.rand.nextFloat() * 60.0f, phase, orbitSpeed);
        // Spin magnitude lies in [17, 17 + 289/7 ≈ 58.3) before the random sign is applied.
        speedZ = CoreApplication.rand.nextFloat() * 17f * 17f / 7f + 17f;
        speedZ *= (CoreApplication.rand.nextInt(2) * 2 - 1f);
        dollarSign.setRotation(0,speedZ,0);
        dollarSign.setColor(0xff0080ff);
        dollarSign.setAlpha(1);
        SeattleGame.game().addRenderingElement(dollarSign);
    }


    /**
     * If already playing, only recolors the element white at 0.8 alpha; it never restarts. The
     * first call starts playback and lowers music to 0.1. Without a playlist it does nothing.
     */
    public void testVideoStart() {
        if (videoPlaylist == null)
            return;
        if( playlistPlaying ) {
            videoPlaylist.setColor(0xffffffff);
            videoPlaylist.setAlpha(0.8f);
        }
        else {
            playlistPlaying = true;
            // The flag is set before start(), so any later call goes to the recolor branch.
            videoPlaylist.start();
            //game sound quieter
            BaseGame.mediaManager().setMusicVolume(0.1f);

        }
    }

    /**
     * Mirror of testVideoStart. When already paused it only tints the element at 0.5 alpha;
     * otherwise it pauses and restores music to full volume. Without a playlist it does nothing.
     */
    public void testVideoPause() {
        if (videoPlaylist == null)
            return;
        if( !playlistPlaying ) {
            videoPlaylist.setColor(0xff80c0ff);
            videoPlaylist.setAlpha(0.5f);
        }
        else {
            playlistPlaying = false;
            videoPlaylist.pause();
            //game sound
            BaseGame.mediaManager().setMusicVolume(1);
        }
    }

    /**
     * Does nothing until playback has started. The step is 60000 only when the duration exceeds
     * both bounds, and 5*60000 is the larger of them. A duration of 360000 gets 60000; 200000 gets
     * 10000.
     */
    public void testVideoFF() {
        if( playlistPlaying ) {
            int duration = videoPlaylist.getMediaPlayer().getDuration();
            videoPlaylist.fastForward(duration > 120000 && duration > 5 * 60000 ? 60000 : 10000);
        }
    }

    /**
     * Uses the same step rule as testVideoFF, applied backwards through fastRewind.
     */
    public void testVideoRW() {
        if( playlistPlaying ) {
            int duration = videoPlaylist.getMediaPlayer().getDuration();
            videoPlaylist.fastRewind(duration > 120000 && duration > 5 * 60000 ? 60000 : 10000);
        }
    }


    ///////////////////////////////////////////////////
    // game control

    void pauseGame() {
        // resumePlaylist is set only when playback was actually interrupted, so a video that was
        // already paused stays paused on resume.
        if (playlistPlaying) {
            testVideoPause();
            resumePlaylist = true;
        }
    }

    void resumeGame() {
        if (resumePlaylist) {
            testVideoStart();
            resumePlaylist = false;
        }
    }

    /**
     * Pauses without setting resumePlaylist, so this call alone does not make a later resumeGame
     * restart the video.
     */
    void gameOver() {
        if (playlistPlaying) {
            testVideoPause();
        }
    }
}
