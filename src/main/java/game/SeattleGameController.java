/*
 * Runs one game mode's main loop, driven by gameStep. Each cycle works like this: a background
 * video plays while the next creature matrix is chosen; after a countdown of 4 to 6.3 (in the
 * units of elapsed), that video leaves, the matrix is created, players are moved to the matrix's
 * edge, and an underwater video and a tinted background rectangle enter. Shots from players and
 * from creatures are buffered in sets and hit-tested against the nearest target within 50 units.
 * Bonus food is dropped at random intervals away from living players. The fields video,
 * creatureMatrix and nextMatrixProgrammed carry the cycle's state between steps and callbacks, and
 * removeCreatureMatrix starts the next cycle.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.elements.BackgroundRectangle;
import game.elements.BackgroundVideoElement;
import game.elements.BonusFood;
import game.elements.Creature;
import game.elements.EffectMoon;
import game.elements.HexapodCreature;
import game.elements.MultitexCreature;
import game.elements.Shot;
import game.elements.VideoElement;
import game.elements.player.Player;
import game.elements.player.SeattlePlayer;
import game.geometry.Calculate;
import game.matrix.CreatureMatrix;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import network.ControlHandler;

/**
 * Main controller for game Seattle
 */
public class SeattleGameController extends GameController {

    /**
     * Base length of the countdown between a background video starting and the matrix appearing;
     * matrixLogic adds up to 2.3 to it, giving 4 to 6.3.
     */
    private final float VIDEO_TIME = 4f;
    /**
     * Counts matrices built since the last reset; createMatrix compares it against thresholds to
     * grow the matrix size, the shot rate and the number of shooting creatures.
     */
    private int matricesCreated;
    /**
     * Cached copy of SeattleSpriteFactory.getDayNight(), refreshed on every updateBackgroundColor
     * call to pick the palette.
     */
    private boolean dayNight;

    private BackgroundRectangle backgroundColor = null;
    /**
     * True when the current matrix was chosen as the special ALIEN variant; createMoonEffect
     * copies it into EffectMoon and then clears it.
     */
    private boolean jupiter = false;
    /**
     * Keeps the last moon effect's jupiter flag, so that later background color updates still use
     * that palette after jupiter is reset to false.
     */
    private boolean lastMoonJupiter = false;

    private SeattleTestController testController = null;

    /**
     * Scratch list of slot indices that calcPlayerPositions refills and draws from without
     * replacement, so each player gets a distinct slot.
     */
    private ArrayList<Integer> tmpRandomOrder = new ArrayList<>();
    /**
     * Playfield in game units, 1000 wide and GAME_HEIGHT tall, with its origin at the top-left
     * corner.
     */
    private RectF gameArea = new RectF(0, 0, 1000f, GameHelper.GAME_HEIGHT);
    /**
     * Reused rectangle that calcPlayerPositions rebuilds for each player as that player's gravity
     * area.
     */
    private RectF playerArea = new RectF();


    /**
     * Live shots. Other code changes it only indirectly, through addShots and removeShots, which
     * shootingLogic merges in at the start and end of its pass, so shots is never modified while
     * it is being iterated.
     */
    private final Set<Shot> shots = new HashSet<>();
    private final Set<Shot> removeShots = new HashSet<>();
    private final Set<Shot> addShots = new HashSet<>();

    private int matrixSizeX;
    private int matrixSizeY;
    /**
     * Cap on creatures allowed to shoot at once. It starts at 3 in reset, and createMatrix raises
     * it per game level up to 7, 9 or 13.
     */
    public int maxShootingCreatures;
    /**
     * Starts at 1.0 in reset and grows by 0.1 + 0.03 × level on each matrix, capped at 1.3 × level
     * + 3.
     */
    public float shootingAccuracy;

    private CreatureMatrix creatureMatrix = null;
    /**
     * Speed factor passed to each new matrix. It is 1.6 plus 0.4 per level when the game is
     * running, then +0.2 per matrix up to level + 3.
     */
    private float speedZoom;

    /**
     * Guards programCreatureMatrixAndVideo so the next matrix type and player positions are chosen
     * only once per cycle; createMatrix clears it.
     */
    private boolean nextMatrixProgrammed = false;
    /**
     * Wall-clock time in milliseconds after which an ALIEN matrix may again become the jupiter
     * variant. A value of 0 means the timer is unarmed.
     */
    private long jupiterTime = 0;

    /**
     * Countdown to matrix creation, decremented by elapsed in matrixLogic. At 0 with a video
     * present, a new countdown is armed.
     */
    private double videoTime = 0;
    /**
     * The direction-specific background video currently playing. A null value tells matrixLogic
     * that a new matrix and video must be programmed.
     */
    private VideoElement video = null;

    private VideoElement videoBubliny;
    private VideoElement videoWaves;
    private VideoElement videoUnderwater;

    /**
     * Set by pauseVideos only for videos that were actually playing, so resumeVideos restarts just
     * those.
     */
    private boolean resumeVideoBackground = false;
    private boolean resumeVideoUnderwater = false;

    /**
     * Step counter; every 30th matrixLogic call re-runs initVideos to replace videos that failed.
     */
    int iter = 0;

    @Override
    public void init() {
        // Base initialization runs first, then the sprite factory is installed before the videos
        // are created.
        super.init();
        spriteFactory = new SeattleSpriteFactory();
        initVideos();
    }

    @Override
    public void reset() {
        // stop removes players from the scene and clears the video resume flags, so a pending
        // resume cannot restart videos after the reset.
        stop();
        creatureMatrix = null;
        currentPlayerOrientation = Controller.Button.NONE;
        matrixSizeX = 4;
        matrixSizeY = 3;
        maxShootingCreatures = 3;
        shootingAccuracy = 1.0f;
        // Example: at level 2 with the game running, speedZoom starts at 1.6 + 2 × 0.4 = 2.4;
        // otherwise it stays 1.6.
        speedZoom = 1.6f;
        if (SeattleGame.state().isGameRunning()) {
            speedZoom += BaseGame.GAME_LEVEL * 0.4f;
        }
        matricesCreated = 0;
        // The tinted rectangle is re-added only if one already existed, that is, once
        // addSceneObjects has prepared it.
        if (backgroundColor != null) {
            addSeattleBackground();
        }
        // Food bookkeeping is cleared before super.reset. The BonusFood scene elements themselves
        // are not removed here.
        foodElements.clear();
        eatenFood.clear();
        super.reset();
    }

    @Override
    void resetTextures() {
        super.resetTextures();
        SeattleSpriteFactory.reset();
    }

    @Override
    public void deinitTextures() {
        super.deinitTextures();
        SeattleSpriteFactory.deinit();
    }

    @Override
    void addSceneObjects() {
        CoreApplication.logMsg("SeattleGameController.addSceneObjects()");
        super.addSceneObjects();
        // Each background video needs its rendering set up again whenever the scene objects are
        // rebuilt.
        videoBubliny.initRendering();
        videoWaves.initRendering();
        videoUnderwater.initRendering();
        prepareBackground();
    }

    /**
     * Creates any background video that is missing, and replaces any whose isError() is true. The
     * old one is first reset and faded out by removeVideo. Runs at init and every 30 steps from
     * matrixLogic.
     */
    private void initVideos() {
        if (videoBubliny == null || videoBubliny.isError()) {
            removeVideo(videoBubliny);
            videoBubliny = createBackgroundVideo("data/Bubliny2.webm");
        }
        if (videoWaves == null || videoWaves.isError()) {
            removeVideo(videoWaves);
            videoWaves = createBackgroundVideo("data/Breaking Waves 960x540 short 7 min.mp4");
        }
        if (videoUnderwater == null || videoUnderwater.isError()) {
            removeVideo(videoUnderwater);
            videoUnderwater = createBackgroundVideo("data/Neon Underwater.mp4");
            // The underwater video is drawn half-transparent with white color and flipped
            // vertically, so the tinted background shows through.
            videoUnderwater.setColor(0xFFFFFFFF);
            videoUnderwater.setAlpha(0.5f);
            videoUnderwater.setFlipY(true);
        }
    }

    /**
     * Acts only on a non-null video in the error state: it logs the file, resets its media player
     * and fades the element out over 2. Healthy videos are left alone.
     */
    private void removeVideo(VideoElement videoElement) {
        if (videoElement != null && videoElement.isError()) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.removeVideo(%s) src=%s",
                    videoElement.getName(), videoElement.getMediaPlayer() == null ? "-" : videoElement.getMediaPlayer().getFilePath()), true);
            videoElement.getMediaPlayer().reset();
            videoElement.elementLeave(2f);
        }
    }

    /**
     * Builds a fresh rectangle that covers the whole 1000 × GAME_HEIGHT playfield. Its position is
     * set to the center (500, GAME_HEIGHT/2), so the position is the rectangle's midpoint.
     */
    void prepareBackground() {
        backgroundColor = new BackgroundRectangle();
        backgroundColor.getGlElement().setScale(1000f, GameHelper.GAME_HEIGHT);
        backgroundColor.getSize().set(1000f, GameHelper.GAME_HEIGHT);
        backgroundColor.getPosition().set(
                500f,
                GameHelper.GAME_HEIGHT / 2
        );
    }

    void updateBackgroundColor() {
        dayNight = SeattleSpriteFactory.getDayNight();
        int bgr = 0x60000000;
        if (jupiter || lastMoonJupiter) {
            // Four outcomes: 0 and 1 each pick a color, and 2 and 3 keep the base value, so each
            // listed color has a 1 in 4 chance.
            switch (CoreApplication.rand.nextInt(4)) {
                case 0:
                    bgr = 0x600000A0;
                    break;
                case 1:
                    bgr = 0x6000A000;
                    break;
                default:
                    break;
            }
        } else if (dayNight) {
            switch (CoreApplication.rand.nextInt(3)) {
                case 0:
                    bgr = 0x60FFFF00;
                    break;
                case 1:
                    bgr = 0x80808080;
                    break;
                default:
                    bgr = 0x800080FF;
                    break;
            }
        } else {
            // Seven outcomes: 0 and 1 each pick a color, 2 and 3 share one color (2 in 7), and 4
            // to 6 keep the base value (3 in 7).
            switch (CoreApplication.rand.nextInt(7)) {
                case 0:
                    bgr = 0x60600020;
                    break;
                case 1:
                    bgr = 0x60006040;
                    break;
                case 2:
                case 3:
                    bgr = 0x600000A0;
                    break;
            }
        }
        if (backgroundColor != null)
            backgroundColor.setColor(bgr);
    }

    /**
     * Fades the rectangle out over 7 only if it is in the scene. The field is cleared either way,
     * so the next addSeattleBackground builds a new rectangle.
     */
    private void removeSeattleBackground() {
        if (backgroundColor != null && BaseGame.scene().backgroundElements.contains(backgroundColor))
            backgroundColor.elementLeave(7f);
        backgroundColor = null;
    }

    /**
     * Re-tints and fades the rectangle in over 7, creating it first if removeSeattleBackground
     * cleared it.
     */
    private void addSeattleBackground() {
        if (backgroundColor == null) {
            prepareBackground();
        }
        updateBackgroundColor();
        backgroundColor.elementEnter(7f);
        addBackgroundElement(backgroundColor);
    }

    /**
     * Order matters here. The background is removed before the effect, and EffectMoon receives the
     * jupiter flag before super creates the effect. addSeattleBackground runs while jupiter is
     * still true, so the jupiter palette is used. Only then is the flag moved into lastMoonJupiter
     * and cleared.
     */
    @Override
    public void createMoonEffect() {
        removeSeattleBackground();
        EffectMoon.videoJupiter = jupiter;
        super.createMoonEffect();
        addSeattleBackground();
        lastMoonJupiter = jupiter;
        jupiter = false;
    }

    VideoElement createBackgroundVideo(String file) {
        BackgroundVideoElement videoElement = new BackgroundVideoElement(file);
        // When any video created here finishes, the current video field is cleared, and with it
        // the resume flag that pauseVideos set for it. matrixLogic reads that null as the signal
        // to program the next matrix.
        videoElement.setAfterEnd(() -> {
            // The finished element is removed from rendering first. The next matrixLogic step then
            // sees video == null and starts a new cycle.
            removeRenderingElement(videoElement);
            if (video != null) {
                video = null;
                resumeVideoBackground = false;
            }
        });
        return videoElement;
    }

    /**
     * Pauses only videos that are playing and remembers which ones, then forwards the pause to the
     * test controller if there is one.
     */
    void pauseVideos() {
        if (video != null && video.isPlaying()) {
            resumeVideoBackground = true;
            video.pause();
        }
        if (videoUnderwater != null && videoUnderwater.isPlaying()) {
            resumeVideoUnderwater = true;
            videoUnderwater.pause();
        }
        if (testController != null)
            testController.pauseGame();
    }

    void resumeVideos() {
        if (resumeVideoBackground) {
            resumeVideoBackground = false;
            video.start();
            // A resumed background video also gets a freshly randomized tint.
            updateBackgroundColor();
        }
        if (resumeVideoUnderwater) {
            resumeVideoUnderwater = false;
            // The underwater video restarts only if it is still a background element;
            // removeCreatureMatrix may have sent it away during the pause.
            if (BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
                videoUnderwater.start();
            }
        }
        if (testController != null)
            testController.resumeGame();

    }

    void gameOver() {
        if (testController != null)
            testController.gameOver();

        stop();
    }

    /**
     * Takes every player's element out of the scene and drops the pending video resumes. Player
     * info entries stay in the list.
     */
    private void stop() {
        for (ServerPlayerInfo playerInfo : SeattleGame.state().getPlayerList()) {
            SeattleGame.scene().removeElement(playerInfo.getPlayer());
        }
        resumeVideoBackground = false;
        resumeVideoUnderwater = false;
    }


    @Override
    public void initPlayers() {
        // err records how far initialization got; the catch block logs it, so a failure can be
        // placed between the numbered steps.
        int err = 0;
        try {
            StringBuilder stringBuilder = new StringBuilder("SeattleGameController.initPlayers() ");
            int headerLength = stringBuilder.length();
            CoreApplication.logMsg(stringBuilder.toString());

            err = 1;
            super.initPlayers();

            SparseArray<PlayerInfo> playerInfos = BaseGame.state().getPlayers();
            List<ServerPlayerInfo> playersList = BaseGame.state().getPlayerList();
            err = 2;
            // The player list is cleared and rebuilt while holding the lock on the players
            // SparseArray, so it is never seen half-filled by code that takes the same lock.
            synchronized (BaseGame.state().getPlayers()) {
                playersList.clear();
                err = 2;
                // Scans player slots 1 to 8. A slot is skipped if it is empty or its remote device
                // is present but disconnected.
                for (int i = 1; i <= 8; ++i) {
                    ServerPlayerInfo info = (ServerPlayerInfo) playerInfos.get(i);
                    if (info == null || info.getRemote() != null && !info.getRemote().isConnected())
                        continue;
                    SeattlePlayer player = null;
                    if (info.isLocal()) {
                        player = new SeattlePlayer(info, null);
                        // Local players are created without a remote device and connected through
                        // the activity.
                        SeattleGame.activity().connectToPlayer(info);
                    }
                    else {
                        RemoteDevice remote = info.getRemote();
                        if (remote != null && remote.isConnected())
                            player = new SeattlePlayer(info, remote);
                    }

                    err = 3;
                    if (player != null) {
                        stringBuilder.append(String.format(Locale.ENGLISH, "%s created, %s",
                                player.getName(), info.isLocal() ? "local" : "remote ("+info.getRemote().getInfoString()+")"));
                        CoreApplication.logMsg(stringBuilder.toString());
                        // Truncates the builder back to its header, so the next log line starts
                        // clean.
                        stringBuilder.setLength(headerLength);
                        err = 4;
                        info.setPlayer(player);
                        player.setSpeed(223);
                        player.playerColor = info.getPlayerColor();
                        // Players start as not playing, so the next calcPlayerPositions gives each
                        // of them an entry position and an elementEnter fade.
                        info.setPlaying(false);
                        err = 5;
                        info.setState(ControlHandler.PlayerState.PLAYING);
                        BaseGame.state().addPlayerToList(info);
                        player.initGraphic();
                        addRenderingElement(player);
                    }
                }

                stringBuilder.append("[").append(Thread.currentThread().getName()).append("] ");
                stringBuilder.append("BaseGame.state().getPlayerList().size()=").append(BaseGame.state().getPlayerList().size());
                CoreApplication.logMsg(stringBuilder.toString());
                stringBuilder.setLength(headerLength);

                err = 6;
                // Every player is placed on a circle before the first matrix direction is known.
                // Then all players are told the state is PLAYING.
                calcPlayerDefaultPositions();
                err = 7;
                informPlayers(ControlHandler.PlayerState.PLAYING);
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.initPlayers() err=%d msg=%s",
                    err, e.getMessage()), true);
        }
    }

    /**
     * Spreads players evenly on an ellipse around the playfield center, 170 wide on each side and
     * 0.17 × GAME_HEIGHT tall, rotated by a random offset of 0 to 359 degrees. With zero or one
     * player it returns at once and positions are left unchanged.
     */
    public void calcPlayerDefaultPositions() {
        float playerCount = BaseGame.state().getPlayerList().size();
        if (playerCount <= 1)
            return;

        double offset = CoreApplication.rand.nextInt(360);
        int i = 0;
        for (ServerPlayerInfo playerInfo : BaseGame.state().getPlayerList()) {

            // playerCount is a float, so the division is not truncated. Example: four players with
            // offset 0 get angles 0, 90, 180 and 270, giving (500, H/2 + 0.17H), (670, H/2), (500,
            // H/2 − 0.17H) and (330, H/2).
            double angle = i * 360 / playerCount;
            angle = (float) (angle + offset);
            angle  *= Math.PI/180.0;
            double x = 500.0 + 170 * Math.sin(angle);
            double y = (GameHelper.GAME_HEIGHT / 2.0f) + GameHelper.GAME_HEIGHT * 0.17 * Math.cos(angle);
            PointF position = new PointF((int) x, (int) y);
            // i advances before the null check, so a player without an element still takes its
            // slot and the others keep even spacing.
            i++;
            Player player = playerInfo.getPlayer();
            if (player == null) {
                continue;
            }
            player.setPosition(position);
        }
    }
    private Controller.Button currentPlayerOrientation = Controller.Button.NONE;

    /**
     * Lines up players along the edge the matrix comes from. Each player gets a random distinct
     * slot, a creature type suited to the direction, and a narrow gravity strip along that edge,
     * which is also handed to the matrix. Only players not yet playing are moved. Players already
     * playing keep their position and only get a new creature or area.
     */
    private void calcPlayerPositions(Controller.Button orientation) {
        try {
            StringBuilder stringBuilder = new StringBuilder("SeattleGameController.calcPlayerPositions() ");
            if (creatureMatrix == null) {
                stringBuilder.append("matrix == null ");
            }
            stringBuilder.append("direction=").append(orientation.toString());
            CoreApplication.logMsg(stringBuilder.toString());
            // 44 is the length of the "SeattleGameController.calcPlayerPositions() " header, so
            // this and the later setLength(44) calls reset the builder to it.
            stringBuilder.setLength(44);

            // Half the game height, used as the center and scale of the vertical slot spread.
            double margin = (double) GameHelper.GAME_HEIGHT / 2.0F;
            if (BaseGame.state().getPlayerList().isEmpty()) {
                stringBuilder.append("[").append(Thread.currentThread().getName()).append("] ");
                stringBuilder.append("BaseGame.state().getPlayerList().isEmpty()");
                CoreApplication.logMsg(stringBuilder.toString());
                return;
            }

            currentPlayerOrientation = orientation;
            int numPlayers = BaseGame.state().getPlayerList().size();
            tmpRandomOrder.clear();
            for (int i = 0; i < numPlayers; i++) {
                tmpRandomOrder.add(i);
            }

            for (ServerPlayerInfo playerInfo : BaseGame.state().getPlayerList()) {
                double sizePos;
                // Slots are drawn without replacement from tmpRandomOrder. Example with 3 players:
                // indices 0, 1 and 2 in random order give sizePos 0, 0.5 and 1. A single player
                // gets 0.5, the center.
                if (numPlayers > 1) {
                    int randomPos = CoreApplication.rand.nextInt(tmpRandomOrder.size());
                    int idx = tmpRandomOrder.remove(randomPos);
                    sizePos = (double) idx / (numPlayers - 1);
                } else {
                    sizePos = 0.5;
                }
                double x = 0;
                double y = 0;
                boolean horizontal = false;
                switch (orientation) {
                    case DOWN:
                    case UP: {
                        horizontal = true;
                        int margin2;
                        if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA)
                            margin2 = 51;
                        else
                            margin2 = 0;
                        // Spreads slots over 90 percent of the half-width around the center.
                        // Example: sizePos 0, 0.5 and 1 give x = 275, 500 and 725.
                        x = 500.0 + 0.9 * 500.0 * (sizePos - 0.5);
                        if (orientation == Controller.Button.DOWN)
                            margin2 = GameHelper.GAME_HEIGHT - margin2;
                        y = margin2;
                        break;
                    }
                    case RIGHT:
                    case LEFT: {
                        int margin2;
                        if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA)
                            margin2 = 100;
                        else
                            margin2 = 67;
                        if (orientation != Controller.Button.LEFT)
                            margin2 = 1000 - margin2;
                        // y runs from 0.55 × margin at sizePos 0 to 1.45 × margin at sizePos 1,
                        // that is, 27.5 percent to 72.5 percent of the height.
                        y = (sizePos - 0.5) * 0.9 * margin + margin;
                        x = margin2;
                        break;
                    }
                    // Any other direction leaves x and y at 0 and is treated as horizontal.
                    default:
                        horizontal = true;
                        break;
                }

                SeattlePlayer player = (SeattlePlayer)playerInfo.getPlayer();
                if (player != null) {
                    PointF newPosition = new PointF();
                    boolean setNew = false;
                    if (!player.getPlayerInfo().isPlaying()) {
                        newPosition.set((float) x, (float) y);
                        player.getPlayerInfo().setPlaying(true);
                        player.elementEnter(2.0f);
                        player.setPosition(newPosition);
                        setNew = true;
                    }

                    // Horizontal directions pick MOUCHA or U_BOAT at random, and vertical ones
                    // always pick U_BOAT. A MOUCHA matrix forces MOUCHA, and any MOUCHA then
                    // becomes KOMAR half the time.
                    Creature.Type type = Creature.Type.NOTHING;
                    if (horizontal) {
                        if (CoreApplication.rand.nextBoolean())
                            type = Creature.Type.MOUCHA;
                        else
                            type = Creature.Type.U_BOAT;
                    } else {
                        type = Creature.Type.U_BOAT;
                    }
                    if (SeattleSpriteFactory.getMatrixType() == Creature.Type.MOUCHA)
                        type = Creature.Type.MOUCHA;
                    if (type == Creature.Type.MOUCHA) {
                        if (CoreApplication.rand.nextBoolean())
                            type = Creature.Type.MOUCHA;
                        else
                            type = Creature.Type.KOMAR;
                    }

                    MultitexCreature ntc = null;
                    if (player.getCreature() instanceof MultitexCreature) {
                        ntc = (MultitexCreature) player.getCreature();
                        // The new creature, if one is made, starts where the old creature was, so
                        // switching type doesn't make it jump.
                        newPosition.set(ntc.getPosition());
                    }
                    // A new creature is built only when the player has no MultitexCreature or its
                    // type differs. If the factory returns null, the whole method returns and the
                    // remaining players are not processed.
                    if (ntc == null || player.getCreature().getType() != type) {
                        ntc = SeattleSpriteFactory.createMultiCreature(type);
                        if (ntc == null) {
                            stringBuilder.append("calcPlayerPositions(): multitexCreature = null");
                            CoreApplication.logMsg(stringBuilder.toString());
                            stringBuilder.setLength(44);
                            return;
                        }
                        ntc.setTargetPosition(player.getPosition());
                        ntc.getPosition().set(newPosition);
                        player.setCreature(ntc);
                        if (ntc.getCreatureVisualizer() != null)
                            ntc.getCreatureVisualizer().updateMarkSize(120.0f);
                        if (ntc instanceof HexapodCreature) {
                            ntc.initialUpdatePosition();
                        }
                        setNew = true;
                    }

                    // installSipka runs only when the position or the creature changed in this
                    // call.
                    if (setNew) {
                        player.installSipka();
                    }

                    // creatureMin is always 0. creatureMax is 5 percent of the shorter playfield
                    // side, for example 0.05 × 1000 when GAME_HEIGHT ≥ 1000.
                    float creatureMin = Math.min(1000, GameHelper.GAME_HEIGHT) * 0f;
                    float creatureMax = Math.min(1000, GameHelper.GAME_HEIGHT) * 0.05f;

                    // Starts from the playfield shrunk by half the player's margin on each side,
                    // so the player's whole extent stays inside.
                    playerArea.set(gameArea);
                    playerArea.left  += player.getMarginSize().x/2f;
                    playerArea.right -= player.getMarginSize().x/2f;
                    playerArea.top   += player.getMarginSize().y/2f;
                    playerArea.bottom-= player.getMarginSize().y/2f;

                    // With a matrix present, the area collapses to a strip creatureMax deep along
                    // the matrix edge. Example for LEFT: right becomes left + creatureMax.
                    if (creatureMatrix != null) {
                        switch (orientation) {
                            case LEFT:
                                playerArea.right = playerArea.left;
                                playerArea.left += creatureMin;
                                playerArea.right += creatureMax;
                                break;
                            case RIGHT:
                                playerArea.left = playerArea.right;
                                playerArea.left += -creatureMax;
                                playerArea.right += -creatureMin;
                                break;
                            case UP:
                                playerArea.bottom = playerArea.top;
                                playerArea.top += creatureMin;
                                playerArea.bottom += creatureMax;
                                break;
                            case DOWN:
                                playerArea.top = playerArea.bottom;
                                playerArea.top += -creatureMax;
                                playerArea.bottom += -creatureMin;
                                break;
                            default:
                                playerArea = getGameArea();
                                break;
                        }
                        // If the margins made the area inverted along the axis players spread on,
                        // it is replaced by a band about 1 unit wide at its midpoint. Example:
                        // left 520 and right 480 give wDiff 40 and smallDiff 20.5, so the band
                        // runs from 499.5 to 500.5.
                        if (horizontal) {
                            float wDiff = playerArea.left - playerArea.right;
                            if (wDiff > 0) {
                                float smallDiff = (wDiff+1f) / 2f;
                                playerArea.left -= smallDiff;
                                playerArea.right += smallDiff;
                            }
                        } else {
                            float wDiff = playerArea.top - playerArea.bottom;
                            if (wDiff > 0) {
                                float smallDiff = (wDiff+1f) / 2f;
                                playerArea.top -= smallDiff;
                                playerArea.bottom += smallDiff;
                            }
                        }
                        creatureMatrix.setGravityArea(playerArea);
                    }
                    // The bounding area is a copy of the full game area, while the gravity area is
                    // the strip computed above.
                    player.setBoundingArea(new RectF(getGameArea()));
                    player.setGravityArea(playerArea);

                    stringBuilder.append("name=").append(player.getName());
                    stringBuilder.append(" newPosition=").append(player.getPosition().toString());
                    stringBuilder.append(" boundingArea=");
                    stringBuilder.append(playerArea == null ? "none" : playerArea.toString());
                    CoreApplication.logMsg(stringBuilder.toString());
                    stringBuilder.setLength(44);
                }
            }
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.calcPlayerPositions() err=%s", e.getMessage()), true);
        }
    }

    /**
     * Shots are only queued here; shootingLogic adds them to rendering and to shots on its next
     * pass.
     */
    public void addShot(final Shot shot) {
        addShots.add(shot);
    }
    public void removeShot(final Shot shot) {
        removeShots.add(shot);
    }

    /**
     * Each pass merges queued shots, then tests every shot not queued for removal. Player shots
     * hit the nearest ALIVE creature of the current matrix within 50 units. Creature shots hit the
     * nearest playing, alive player within 50 units. A hit calls damage and then leave on the
     * shot. Without a matrix, no hit tests run, but queued removals are still applied.
     */
    private void shootingLogic(double elapsed) {
        try {
            for (Shot shot : addShots) {
                addRenderingElement(shot);
            }
            shots.addAll(addShots);
            addShots.clear();

            Creature[] creatures = null;
            SeattlePlayer player = null;
            if (creatureMatrix != null) {
                creatures = creatureMatrix.getCreatures();
            }

            if (creatures != null) {
                for (Shot shot : shots) {
                    if (removeShots.contains(shot)) {
                        continue;
                    }

                    // player shot
                    if (shot.getParent() instanceof SeattlePlayer) {
                        player = (SeattlePlayer) shot.getParent();

                        PointF pos = shot.getPosition();

                        // The 1000 start only makes the first match win; the < 50 test is what
                        // limits the range. Example: creatures at distances 30 and 45 result in a
                        // hit on the one at 30.
                        double minDistance = 1000f;
                        Creature foundCreature = null;

                        for (int i = 0; i < creatures.length; ++i) {

                            if (creatures[i].getState() != Creature.State.ALIVE) {
                                continue;
                            }
                            PointF checkPos = creatures[i].getPosition();
                            double creDistance = Calculate.distance(
                                    checkPos.x - pos.x,
                                    checkPos.y - pos.y);

                            if (minDistance > creDistance && creDistance < 50) {
                                foundCreature = creatures[i];
                                minDistance = creDistance;
                            }
                        }
                        if (foundCreature != null) {
                            try {
                                foundCreature.damage(shot);
                                shot.leave();
                            } catch (Exception e) {
                                CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic() shot=%s err=%s",
                                        shot.getName(), e.getMessage()), true);
                            }
                        }
                    }

                    // creature shot
                    if (shot.getParent() instanceof Creature) {
                        PointF pos = shot.getPosition();

                        double minDistance = 1000f;
                        SeattlePlayer foundPlayer = null;

                        for (ServerPlayerInfo playerInfo : BaseGame.state().getPlayerList()) {
                            player = (SeattlePlayer) playerInfo.getPlayer();
                            if (player.getPlayerInfo() != null && player.getPlayerInfo().isPlaying() && player.playerAlive) {
                                PointF playerPos = player.getPosition();
                                double playerDistance = Calculate.distance(
                                        playerPos.x - pos.x,
                                        playerPos.y - pos.y
                                );

                                if (minDistance > playerDistance && playerDistance < 50) {
                                    foundPlayer = player;
                                    minDistance = playerDistance;
                                }
                            }
                        }
                        if (foundPlayer != null) {
                            try {
                                foundPlayer.damage(shot);
                                shot.leave();
                            } catch (Exception exc) {
                                CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic() shot=%s err=%s",
                                        shot.getName(), exc.getMessage()), true);
                            }
                        }
                    }

                }
            }
            // Removals queued during the pass, including any from the hits above, are applied only
            // after iteration ends.
            shots.removeAll(removeShots);
            removeShots.clear();

        } catch(Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.shootingLogic(%.3f) err=%s", elapsed, e.getMessage()), true);
        }
    }

    public CreatureMatrix getCreatureMatrix() {
        return creatureMatrix;
    }

    public float getSpeedZoom() {
        return speedZoom;
    }

    /**
     * The guarded part picks the next matrix type, positions players for its direction and decides
     * the jupiter variant, once per cycle. The video part runs on every call. It picks the video
     * by matrix direction and starts it only if it is not already a background element.
     */
    private void programCreatureMatrixAndVideo() {

        if (!nextMatrixProgrammed) {
            nextMatrixProgrammed = true;

            SeattleSpriteFactory.prepareNextMatrixType();

            calcPlayerPositions(SeattleSpriteFactory.getMatrixDirection());

            jupiter = false;
            if (SeattleSpriteFactory.matrixType == Creature.Type.ALIEN) {
                // Jupiter timer example: jupiterTime starts at 0, so the first ALIEN matrix is the
                // jupiter variant and arms the timer for 10 minutes later. An ALIEN chosen before
                // then is normal. The first ALIEN after that time is jupiter again and re-arms the
                // timer.
                if (System.currentTimeMillis() > jupiterTime) {
                    jupiterTime = 0;
                    jupiter = true;
                }
                if (jupiterTime == 0) {
                    // next jupiter matrix in 10 min
                    jupiterTime = System.currentTimeMillis() + 10 * 60 * 1000;
                }
            }
        }

        // LEFT and RIGHT use the waves video, UP and DOWN the other one. Any other direction keeps
        // the previous video value.
        switch (SeattleSpriteFactory.getMatrixDirection()) {
            case LEFT:
            case RIGHT:
                video = videoWaves;
                break;
            case UP:
            case DOWN:
                video = videoBubliny;
                break;
        }

        if (video != null &&
                !BaseGame.scene().backgroundElements.contains(video)) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.changeBackgroundVideo() " +
                            "videoTime=%.2f start %s",
                    videoTime, video.getMediaPlayer().getFilePath()));
            video.start();
            video.elementEnter(5f);
            addBackgroundElement(video);
        }
    }

    /**
     * Builds the next matrix with the current size and speed, then raises the difficulty for the
     * following one. It adds the matrix to the scene and, while the game runs, repositions players
     * and shows the direction arrows. Returns null on any exception, and matrixLogic stores that
     * result in creatureMatrix.
     */
    private CreatureMatrix createMatrix() {
        try {
            nextMatrixProgrammed = false;
            creatureMatrix = SeattleSpriteFactory.createMatrix(matrixSizeX, matrixSizeY, speedZoom);
            CoreApplication.logMsg("SeattleGameController.createMatrix() " + creatureMatrix.toString());
            // The matrix just built used the old speed. Example at level 0: 1.6, 1.8, 2.0 and so
            // on, reaching the cap of 3.0 after 7 matrices.
            speedZoom = Math.min(speedZoom+0.2f, BaseGame.GAME_LEVEL + 3f);

            matricesCreated++;
            // The matrix width grows once, on the second matrix, whether or not the game is
            // running. Example: 4 × 3 becomes 5 × 3.
            if (matricesCreated == 2) {
                matrixSizeX++;
            }
            if (SeattleGame.state().isGameRunning()) {
                // Integer division: levels 0 and 1 add a row at matrix 4, level 2 at matrix 3. The
                // second row is added at matrix 7, 6 or 5 for levels 0, 1 and 2.
                if (matricesCreated == 4 - BaseGame.GAME_LEVEL / 2)
                    matrixSizeY++;
                if (matricesCreated == 7 - BaseGame.GAME_LEVEL)
                    matrixSizeY++;
                if (matricesCreated == 7 && BaseGame.GAME_LEVEL == 2)
                    matrixSizeX++;

                shootingAccuracy = Math.min(shootingAccuracy + 0.1f + BaseGame.GAME_LEVEL * 0.03f,
                        BaseGame.GAME_LEVEL * 1.3f + 3f);

                // One more shooting creature every third matrix from 3 at level 0 (cap 7), every
                // third from 2 at level 1 (cap 9), and every odd matrix at level 2 (cap 13).
                switch (BaseGame.GAME_LEVEL) {
                    case 0: {
                        if (matricesCreated >= 3 && matricesCreated % 3 == 0)
                            maxShootingCreatures = Math.min(maxShootingCreatures + 1, 7);
                    }
                    break;
                    case 1: {
                        if (matricesCreated >= 2 && matricesCreated % 3 == 2)
                            maxShootingCreatures = Math.min(maxShootingCreatures + 1, 9);
                    }
                    break;
                    case 2: {
                        if (matricesCreated >= 1 && matricesCreated % 2 == 1)
                            maxShootingCreatures = Math.min(maxShootingCreatures + 1, 13);
                    }
                    break;
                }
            }

            // The matrix enters the scene before player positions are computed, so
            // calcPlayerPositions sees it and sets its gravity area.
            BaseGame.scene().addElement(creatureMatrix);
            if (SeattleGame.state().isGameRunning()) {
                calcPlayerPositions(creatureMatrix.getMatrixDirection());

                SeattleSpriteFactory.createMatrixArrows(creatureMatrix.getMatrixDirection());
            }

            ControlView view = BaseGame.activity().getControlView();
            if (view!= null) {
                String selectedFunction = null;
                if (view.getUiHelper() != null)
                    selectedFunction = view.getUiHelper().mSelectedFunction;
                // Once a new matrix exists, a selected menu function starting with "matrix" is
                // cleared.
                if (selectedFunction != null && selectedFunction.startsWith("matrix"))
                    view.getUiHelper().mSelectedFunction = "";
            }

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.createMatrix() err=%s", e.getMessage()), true);
            return null;
        }
        return creatureMatrix;
    }


    /**
     * Ends the current matrix. It removes the matrix, fades the underwater video and the tinted
     * background, then programs the next matrix and video. This makes video non-null again, so
     * matrixLogic counts down before creating the next matrix.
     */
    public void removeCreatureMatrix() {
        try {
            StringBuilder stringBuilder = new StringBuilder("SeattleGameController.removeCreatureMatrix() ");
            stringBuilder.append(creatureMatrix == null ? "-" : creatureMatrix.toString());
            CoreApplication.logMsg(stringBuilder.toString());
            BaseGame.scene().removeElement(creatureMatrix);
            creatureMatrix = null;

            if (BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
                videoUnderwater.elementLeave(5f);
                CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.removeCreatureMatrix() leave %s",
                        videoUnderwater.getMediaPlayer().getFilePath()));
            }

            removeSeattleBackground();

            programCreatureMatrixAndVideo();

        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.removeCreatureMatrix() err=%s", e.getMessage()), true);
        }
    }

    /**
     * Per-step state machine. With no video and no matrix, it programs the next cycle. With a
     * video, it arms a 4 to 6.3 countdown and counts it down; at 0 the video leaves, the matrix is
     * created if absent, and the underwater video and background enter.
     */
    private void matrixLogic(double elapsed) {
        try {
            if (++iter % 30 == 0) {
                initVideos();
            }

            if (video == null) {
                if (creatureMatrix == null) {
                    // Programming sets video, so from the next step the countdown path runs.
                    programCreatureMatrixAndVideo();
                }
                return;
            }
            if (videoTime > 0) {
                videoTime -= elapsed;
                // Clamped to exactly 0 so the equality test below fires on the step that crosses
                // zero. Example: 0.01 left minus an elapsed of 0.016 becomes 0.
                if (videoTime < 0) {
                    videoTime = 0;
                }

                if (videoTime == 0) {
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() leave %s",
                            video.getMediaPlayer().getFilePath()));
                    video.elementLeave(8f);
                    if (creatureMatrix == null) {
                        creatureMatrix = createMatrix();
                    }

                    if (!BaseGame.scene().backgroundElements.contains(videoUnderwater)) {
                        CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() start %s",
                                videoUnderwater.getMediaPlayer().getFilePath()));
                        videoUnderwater.start();
                        videoUnderwater.elementEnter(5f);
                        addBackgroundElement(videoUnderwater);
                    }

                    addSeattleBackground();
                }
                return;
            }

            if (videoTime != 0) {
                return;
            }

            // Example: nextFloat 0.5 gives 4 + 1.15 = 5.15 before the matrix appears.
            videoTime = VIDEO_TIME + CoreApplication.rand.nextFloat() * 2.3;


        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "SeattleGameController.matrixLogic() err=%s", e.getMessage()), true);
        }
    }

    @Override
    public void processMenuFunction(String function) {
        // Menu strings of the form "matrix-…" map to a creature type and force that matrix. All
        // other strings fall through to the game functions below.
        Creature.Type f = Creature.Type.NOTHING;
        switch (function) {
            case "matrix-meduza":
                f = Creature.Type.MEDUZA_OLD;
                break;
            case "matrix-moucha":
                f = Creature.Type.MOUCHA;
                break;
            case "matrix-alien":
                f = Creature.Type.ALIEN;
                break;
            case "matrix-korona":
                f = Creature.Type.CORONA;
                break;
            case "matrix-fish":
                f = Creature.Type.FISH;
                break;
        }
        if (f != Creature.Type.NOTHING) {
            testChangeMatrix(f);
            return;
        }

        switch (function) {
            case "game-exit": {
                BaseGame.activity().saveConfiguration();
                // The configuration is saved before the process exits.
                System.exit(0);
            }
            break;
            case "game-settings": {
                BaseApplication.instance()
                        .openSettings();
            }
            break;
            case "game-level": {
                // Cycles the level 0, 1, 2, 0. Effects such as speedZoom pick up the new value on
                // the next reset or matrix.
                BaseGame.GAME_LEVEL = (BaseGame.GAME_LEVEL + 1) % 3;
            }
            break;
        }
    }

    /**
     * Preselects the type for the factory's next pick, then asks the state to kill the current
     * matrix, which leads to a new one of that type.
     */
    private void testChangeMatrix(Creature.Type creatureType) {
        SeattleSpriteFactory.preselectMatrixType = creatureType;
        SeattleGame.state().killMatrix();
    }

    /**
     * Picks a random point where an element of the given size lies fully inside the area, with x
     * in [left + w/2, right − w/2]. It makes up to 17 attempts to find a point at least distance
     * from every living player. If none succeeds, or distance ≤ 0, the first pick, which is not
     * checked, is returned.
     */
    private PointF placeInDistance(RectF area, PointF size, int distance) {
        float x = area.left + size.x / 2.0f + CoreApplication.rand.nextFloat() * (area.width() - size.x);
        float y = area.top + size.y / 2.0f + CoreApplication.rand.nextFloat() * (area.height() - size.y);
        PointF position = new PointF(x, y);

        for (int i = 0; i < 17; ++i) {
            x = area.left + size.x / 2.0f + CoreApplication.rand.nextFloat() * (area.width() - size.x);
            y = area.top + size.y / 2.0f + CoreApplication.rand.nextFloat() * (area.height() - size.y);

            if (distance > 0) {
                boolean freePosition = true;
                for (ServerPlayerInfo player : SeattleGame.state().getPlayerList()) {
                    Player p = player.getPlayer();
                    if (p != null && p.playerAlive) {
                        int distX = (int) ( p.getPosition().x - x );
                        int distY = (int) ( p.getPosition().y - y );
                        // Squared integer distances avoid a square root. Example: distance 150,
                        // player at (500, 300) and candidate (600, 350) give 10000 + 2500 = 12500
                        // < 22500, so the candidate is rejected.
                        if (distX * distX + distY * distY < distance * distance) {
                            freePosition = false;
                            break;
                        }
                    }
                }

                if (freePosition) {
                    position.x = x;
                    position.y = y;
                    break;
                }
            }
        }
        return position;
    }
    /**
     * Bonus food currently placed. PlaceSpecialFood counts it by type to limit duplicates.
     */
    public final Set<BonusFood> foodElements = new HashSet<>();
    public final ArrayList<BonusFood> eatenFood = new ArrayList<>();
    private float specialFoodInterval = 0;
    /**
     * Picks a bonus type with weights out of 16: BONUS1 3, BONUS2 2, BONUS3 2, BONUS4 3, BONUS5 2
     * and BONUS_MEDIKIT 4. It places the bonus near the matrix's gravity strip, or anywhere in the
     * game area without a matrix, away from living players, with a lifetime of 13.7 to 21.4.
     */
    private void PlaceSpecialFood() {
        Creature.Type nextFood;
        switch (CoreApplication.rand.nextInt(16)) {
            default:
            case 0:
            case 1:
            case 2:
                nextFood = Creature.Type.BONUS1;
                break;
            case 3:
            case 4:
                nextFood = Creature.Type.BONUS2;
                break;
            case 5:
            case 6:
                nextFood = Creature.Type.BONUS3;
                break;
            case 7:
            case 8:
            case 9:
                nextFood = Creature.Type.BONUS4;
                break;
            case 10:
            case 11:
                nextFood = Creature.Type.BONUS5;
                break;
            case 12:
            case 13:
            case 14:
            case 15:
                nextFood = Creature.Type.BONUS_MEDIKIT;
                break;
        }

        int foodCount = 0;
        for (BonusFood f : foodElements) {
            if (f.getType() == nextFood)
                ++foodCount;
        }
        int maxCount;
        switch (nextFood) {
            case BONUS_MEDIKIT:
                maxCount = 3;
                break;
            default:
                maxCount = 2;
                break;
        }
        // Placement stops only when the count already exceeds the limit, so up to maxCount + 1 of
        // a type can exist. Example: with 3 medikits present, a fourth is still placed.
        if (foodCount > maxCount) {
            return;
        }
        BonusFood f = SeattleSpriteFactory.createBonusFood(nextFood);

        // Food keeps 300 units from players when no matrix is present and 150 when one is.
        int distance = getCreatureMatrix() == null ? 300 : 150;

        RectF area = new RectF();
        area.set(getGameArea());
        if (getCreatureMatrix() != null && getCreatureMatrix().getGravityArea() != null) {
            area.set(getCreatureMatrix().getGravityArea());

            // The strip is extended 100 units (70 for UP) away from the matrix edge, giving the
            // food room to land beside the players.
            Controller.Button direction = getCreatureMatrix().getMatrixDirection();
            if (direction == Controller.Button.DOWN) {
                area.top -= 100;
            } else if (direction == Controller.Button.LEFT) {
                area.left -= 100;
            } else if (direction == Controller.Button.RIGHT) {
                area.right += 100;
            } else if (direction == Controller.Button.UP) {
                area.bottom += 70;
            }
        }

        PointF position = placeInDistance(area, f.getSize(), distance);

        f.timeToLive = 13.7f + CoreApplication.rand.nextFloat() * 7.7f;

        f.setPosition(position);
        BaseGame.scene().addElement(f);
        foodElements.add(f);
    }

    /**
     * Runs only while the game is active. An idle interval is armed at 3.77 to 6.54 and counted
     * down, and on expiry one food item is placed and the interval is reset to 0, so the next step
     * re-arms it.
     */
    private void foodLogic(double elapsed) {
        if (!SeattleGame.state().isGameActive())
            return;

        if (specialFoodInterval > 0) {
            specialFoodInterval -= elapsed;
            if (specialFoodInterval <= 0) {
                specialFoodInterval = 0;
                PlaceSpecialFood();
            }
        } else {
            specialFoodInterval = 3.77f + CoreApplication.rand.nextFloat()*2.77f;
        }
    }

    @Override
    public void gameStep(double elapsed) {
        // While paused nothing advances, not even the base step, so countdowns and shot tests hold
        // their state.
        if (SeattleGame.state().isGamePaused())
            return;

        super.gameStep(elapsed);
        // Matrix logic runs before shooting, so a matrix created this step is already hit-tested
        // in the same step.
        matrixLogic(elapsed);
        shootingLogic(elapsed);
        foodLogic(elapsed);

    }
}
