/*
 * Runs one game mode: it sets up three background videos, an optional tinted background rectangle
 * and a Traffic element, then turns each connected player into a BerlinPlayer placed on an ellipse
 * in the lower part of the board. On each unpaused game step, structureLogic drops timed food
 * items and runs a timer cycle that builds a scene of power structures, keeps it for a while and
 * then removes it. The progress of all current structures is summed and turned into four epoch
 * weights and a debug status line. init must run before reset, because reset clears collections
 * that init creates. createPlant leaves the new plant in tmpPowerPlant, createPowerline reads it
 * to link its line to that plant, and createStructures clears it at the end.
 */
package game;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import app.BaseApplication;
import app.CoreApplication;

import game.elements.BackgroundRectangle;
import game.elements.BackgroundVideoElement;
import game.elements.Creature;
import game.elements.Food;
import game.elements.FoodItem;
import game.elements.MaskedVideoElement;
import game.elements.MultitexCreature;
import game.elements.PowerStructure;
import game.elements.Structure;
import game.elements.Traffic;
import game.elements.TrafficItem;
import game.elements.VideoElement;
import game.elements.player.BerlinPlayer;
import game.elements.player.Player;
import game.geometry.Calculate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import media.MediaManager;

import network.ControlHandler;

public class BerlinGameController extends GameController {
  /**
   * Start delay for the first VETRAK0 line; elektroDelay2 works out to 3*29 = 87 for the second
   * one. createPowerline adds a random share of nextStructureDelay on top for each structure.
   */
  public static final float elektroDelay = 74f;
  public static final float elektroDelay2 = (3f *29f) *1f;
  /**
   * Evaluates to 2*23+1 = 47 and is the start delay of the third, horizontal line in
   * createStructures.
   */
  public static final float horizontDelay = (2f *23f + 1f) *1f;
  public static final float plantSideDelay = 3f;
  /**
   * Evaluates to 26*0.5 = 13 and is used for the line on the side opposite the plant, while
   * plantSideDelay (3) is used for the line next to it.
   */
  public static final float plantOppositeDelay = (27f -1f) *0.5f;
  /**
   * Evaluates to 30 and is the construction delay given to the plant itself.
   */
  public static final float powerPlantConstructionDelay = (31f -1f) *1f;
  /**
   * Evaluates to 13; each structure in a line starts between 0 and just under 13*0.2*2 = 5.2 later
   * than the one before it.
   */
  public static final float nextStructureDelay = (29f -16f) *1f;
  public static final float berlinPlayerSpeed = 87f;
  /**
   * A finished scene stays for this plus up to buildingSceneLifetimeVari, so between 120 and 127,
   * before structureLogic removes it.
   */
  public static final float buildingSceneLifetime = 120f;
  public static final float buildingSceneLifetimeVari = 7f;
  public static final float buildingSegmentDefaultTime = 7f;
  public static final float buildingSegmentDefaultVari = 1.5f;

  public static final float swarmCreationInterval = 9f;
  public static final float swarmCreationIntervalVari = 2f;
  public static final int swarmSizeRange = 3;
  public static final int swarmMinSize = 5;
  public static final float swarmEnteringInterval1 = 1f;
  public static final float swarmEnteringVari1 = 0.5f;
  public static final float swarmAIRDelayRange = 8f;
  public static final float swarmMeanDelay = 4f;
  public static final float swarmDelayRange = 4f;
  /**
   * Shown in printProgress as the limits next to the current AIR and LAND traffic counts.
   */
  public static final int maxCountAir = 7;
  public static final int maxCountLand = 13;
  public static final int swarmSize_UzJenChodec = 7;
  /**
   * Holds the plant and all line pieces of the current scene in creation order; createStructures
   * relies on that order to pick a line's last pieces by index from the end.
   */
  public ArrayList<Structure> structures;

  /**
   * Thresholds on the progress fraction, progress/maxProgress; updateEpochState crossfades between
   * neighbouring epochs across each interval.
   */
  private static final float epochT0 = 0.17f; // zaciatocna historicka doba  170
  private static final float epochT1 = 0.44f; // priemyslena revolucia   440
  private static final float epochT2 = 0.66f; // uhlova elektrina        660
  private static final float epochT3 = 0.99f; // elektromagneticka elektrina
  /**
   * Food items added by placeItemToBoard; reset empties the set.
   */
  public Set<FoodItem> foodElements;

  /**
   * Each player gets a copy of playerArea as its bounding area; foodArea is the top 30% of the
   * board, where food is placed.
   */
  private final RectF playerArea = new RectF(0, 0, 1000f, GameHelper.GAME_HEIGHT);
  private final RectF foodArea = new RectF(0, 0, 1000f, GameHelper.GAME_HEIGHT*.3f);

  Traffic traffic = null;
  private BackgroundRectangle backgroundColor = null;
  private VideoElement videoClouds1;
  private VideoElement videoClouds2;
  private VideoElement videoClouds3;
  private VideoElement video = null;

  /**
   * Created lazily in reset; createStructures reads a video from it, so reset must run before the
   * first scene is built.
   */
  MediaManagerVideoBank videoBank;
  private boolean dayNight = false;

  @Override
  public void init() {
    super.init();
    spriteFactory = new BerlinSpriteFactory();
    initVideos();
    foodElements = new HashSet<>();
    structures = new ArrayList<>();
  }

  @Override
  public void reset() {
    stop();
    super.reset();
    if (backgroundColor != null) addBackground();
    resetTraffic();
    if (videoBank == null) videoBank = new MediaManagerVideoBank();
    foodElements.clear();
    removeStructures();
  }

  @Override
  void resetTextures() {
    super.resetTextures();
    BerlinSpriteFactory.reset();
  }

  @Override
  public void deinitTextures() {
    super.deinitTextures();
    BerlinSpriteFactory.deinit();
  }

  /**
   * A single Traffic instance is reused: each reset clears it and adds it to the new scene again.
   */
  private void resetTraffic() {
    if (traffic == null) {
      traffic = new Traffic();
    }
    traffic.reset();
    BaseGame.scene().addElement(traffic);
  }

  /**
   * Covers the whole board, 1000 wide and GAME_HEIGHT high, centred at (500, GAME_HEIGHT/2).
   */
  void prepareBackground() {
    backgroundColor = new BackgroundRectangle();
    backgroundColor.getGlElement().setScale(1000f, GameHelper.GAME_HEIGHT);
    backgroundColor.getSize().set(1000f, GameHelper.GAME_HEIGHT);
    backgroundColor.getPosition().set(500f, GameHelper.GAME_HEIGHT/2);
  }

  /**
   * Picks a random tint. When dayNight is set, each of the three colours has a 1/3 chance.
   * Otherwise case 0 and case 1 each have 1/7, cases 2 and 3 share one colour (2/7), and cases 4
   * to 6 share another (3/7).
   */
  void updateBackgroundColor() {
    int color;
    dayNight = SeattleSpriteFactory.getDayNight();
    if (dayNight) {
      switch (CoreApplication.rand.nextInt(3)) {
        case 0: color = 0x50ffff00;
          break;
        case 1: color = 0x8080c0e0;
          break;
        case 2:
        default:
          color = 0x800080ff;
          break;
      }
    }
    else {
      switch (CoreApplication.rand.nextInt(7)) {
        case 0: color = 0x60600020;
          break;
        case 1: color = 0x60006040;
          break;
        case 2:
        case 3: color = 0x600000a0;
          break;
        case 4:
        case 5:
        case 6:
        default:
          color = 0x60000000;
          break;
      }
    }
    // The colour is still drawn when no rectangle exists; it is only applied when one does.
    if (backgroundColor != null) {
      backgroundColor.setColor(color);
    }
  }

  /**
   * Fades the rectangle out only while it is in the scene's background list. The reference is then
   * dropped, so the next addBackground builds a fresh rectangle.
   */
  private void removeBackground() {
    if (backgroundColor != null) {
      if (BaseGame.scene().backgroundElements.contains(backgroundColor)) {
        backgroundColor.elementLeave(13.0);
      }
    }
    backgroundColor = null;
  }

  private void addBackground() {
    if (backgroundColor == null) prepareBackground();
    updateBackgroundColor();
    backgroundColor.elementEnter(13.0);
    addBackgroundElement(backgroundColor);
  }

  @Override
  public void createMoonEffect() {
    removeBackground();
    super.createMoonEffect();
    addBackground();
  }

  @Override
  void addSceneObjects() {
    CoreApplication.logMsg("BerlinGameController.addSceneObjects()");
    super.addSceneObjects();

    videoClouds1.initRendering();
    videoClouds2.initRendering();
    videoClouds3.initRendering();
  }
  /**
   * When playback ends, the element removes itself from rendering and clears the video field.
   */
  VideoElement createBackgroundVideo(String src) {
    BackgroundVideoElement videoElement = new BackgroundVideoElement(src);
    videoElement.setAfterEnd(() -> {
      removeRenderingElement(videoElement);
      if (video != null) {
        video = null;
      }
    });
    return videoElement;
  }
  /**
   * A slot is rebuilt only when it is empty or its video reports an error, so healthy videos
   * survive repeated calls. removeVideo likewise acts only on an errored element.
   */
  private void initVideos() {
    if (videoClouds1 == null || videoClouds1.isError()) {
      removeVideo(videoClouds1);
      videoClouds1 = createBackgroundVideo("data/Bubliny2.webm");
    }
    if (videoClouds2 == null || videoClouds2.isError()) {
      removeVideo(videoClouds2);
      videoClouds2 = createBackgroundVideo("data/Breaking Waves 960x540 short 7 min.mp4");
    }
    if (videoClouds3 == null || videoClouds3.isError()) {
      removeVideo(videoClouds3);
      videoClouds3 = createBackgroundVideo("data/Neon Underwater.mp4");
      videoClouds3.setColor(0xffffffff);
      videoClouds3.setAlpha(0.5f);
      videoClouds3.setFlipY(true);
    }
  }
  /**
   * Logs the source path (or "-" if there is no player), resets the media player and fades the
   * element out over 2.
   */
  private void removeVideo(VideoElement videoElement) {
    if (videoElement != null && videoElement.isError()) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH, "GameController.removeVideo(%s) src=%s", videoElement.getName(), videoElement.getMediaPlayer() == null ? "-" : videoElement.getMediaPlayer().getFilePath()), true);
      if (videoElement.getMediaPlayer() != null) videoElement.getMediaPlayer().reset();
      videoElement.elementLeave(2f);
    }
  }

  /**
   * Only the third cloud video is paused. The flag records that it was playing, so resumeVideos
   * restarts it, and only if it is still among the background elements.
   */
  void pauseVideos() {
    if (videoClouds3 != null) {
      if (videoClouds3.isPlaying()) {
        resumeVideo3 = true;
        videoClouds3.pause();
      }
    }
  }

  void resumeVideos() {
    if (resumeVideo1) {
      resumeVideo1 = false;
      video.start();
    }
    if (resumeVideo3) {
      resumeVideo3 = false;
      if (BaseGame.scene().backgroundElements.contains(videoClouds3)) videoClouds3.start();
    }
  }

  void gameOver() {
    stop();
  }

  /**
   * Removes every listed player from the scene and clears all resume flags, so a later
   * resumeVideos call restarts nothing.
   */
  private void stop() {
    for(ServerPlayerInfo playerInfo : BerlinGame.state().getPlayerList()) {
      BerlinGame.scene().removeElement(playerInfo.getPlayer());
    }
    resumeVideo1 = false;
    resumeVideo2 = false;
    resumeVideo3 = false;
  }

  private boolean resumeVideo1 = false;
  private boolean resumeVideo2 = false;
  private boolean resumeVideo3 = false;

  @Override
  public void initPlayers() {
    int step = 0;
    try {
      StringBuilder stringBuilder = new StringBuilder();
      CoreApplication.logMsg(stringBuilder.append("BerlinGameController.initPlayers() ").toString());
      // Length of the fixed prefix; each message is appended to it and then cut back to this
      // length so the prefix can be reused.
      int stringBuilderSize = stringBuilder.length();
      step = 1;
      super.initPlayers();
      SparseArray<PlayerInfo> livingPlayers = BaseGame.state().getPlayers();
      List<ServerPlayerInfo> players = BaseGame.state().getPlayerList();

      step = 2;
      // The player list is rebuilt from player slots 1 to 8 while holding the lock on the players
      // map.
      synchronized (BaseGame.state().getPlayers()) {
        players.clear();
        for(int i=1; i<=8; i++) {
          ServerPlayerInfo playerInfo = (ServerPlayerInfo) livingPlayers.get(i);
          if (playerInfo != null) {
            // A player counts as valid when it has no remote or its remote is connected.
            boolean valid = playerInfo == null || (playerInfo.getRemote() == null || playerInfo.getRemote().isConnected());
            if (valid) {
              BerlinPlayer player = null;
              // Local players get no remote device, and the activity connects to them. Remote
              // players are created only while their remote is connected; otherwise player stays
              // null and the slot is skipped.
              if (playerInfo.isLocal()) {
                player = new BerlinPlayer(playerInfo, null);
                BerlinGame.activity().connectToPlayer(playerInfo);
              }
              else {
                RemoteDevice remote = playerInfo.getRemote();
                if (remote != null && remote.isConnected()) {
                  player = new BerlinPlayer(playerInfo, remote);
                }
              }

              if (player != null) {
                step = 3;
                String playerDescription = String.format(Locale.ENGLISH, "%s created, %s", player.getName(), playerInfo.isLocal() ? "local" : "remote (" + playerInfo.getRemote().getInfoString() + ")");
                CoreApplication.logMsg(stringBuilder.append(playerDescription).toString());
                stringBuilder.setLength(stringBuilderSize);
                step = 4;

                playerInfo.setPlayer(player);
                player.setSpeed(berlinPlayerSpeed);
                player.playerColor = playerInfo.getPlayerColor();
                player.setzOrder(33);

                // Marked as not playing, so calcPlayerPositions treats the player as new, sets its
                // exact position and plays its enter animation.
                playerInfo.setPlaying(false);
                step = 5;
                playerInfo.setState(ControlHandler.PlayerState.PLAYING);
                BaseGame.state().addPlayerToList(playerInfo);
                player.initGraphic();
                addRenderingElement(player);
              }
              else step = 3;
            }
          }
        }
        stringBuilder.append("[").append(Thread.currentThread().getName()).append("] BaseGame.state().getPlayerList().size()=").append(BaseGame.state().getPlayerList().size());
        CoreApplication.logMsg(stringBuilder.toString());
        stringBuilder.setLength(stringBuilderSize);

        // calculate player positions
        step = 6;
        // Positions are computed inside the lock, after the list has been filled.
        calcPlayerPositions();
        step = 7;
        informPlayers(ControlHandler.PlayerState.PLAYING);
      }
    } catch (Exception e) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinGameController.initPlayers() err=%d msg=%s", step, e.getMessage()), true);
    }

  }
  private final ArrayList<Integer> tmpRandomOrder = new ArrayList<>();

  /**
   * Places players evenly on an ellipse centred at (500, 0.75*H), 170 wide and 0.13*H tall in
   * radius, rotated by a random offset, with each player given a random distinct slot. For
   * example, 4 players, offset 30 and slot 1 give 0.25*360+30 = 120 degrees, so x =
   * 170*sin(120°)+500 ≈ 647 and y = 0.75H - 0.065H = 0.685H.
   */
  public void calcPlayerPositions() {
    try {
      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("BerlinGameController.calcPlayerPositions() ");

      int screenHeight = GameHelper.GAME_HEIGHT;
      float numOfPlayers = BaseGame.state().getPlayerList().size();

      double angleOffsetDeg = CoreApplication.rand.nextInt(360);
      tmpRandomOrder.clear();
      // Holds the slot indices not yet used; each player removes one at random, so no two players
      // share a slot.
      for(int i=0; i<numOfPlayers; i++) tmpRandomOrder.add(i);
      Iterator<ServerPlayerInfo> iterator = BaseGame.state().getPlayerList().iterator();

      while (iterator.hasNext()) {
        ServerPlayerInfo playerInfo = iterator.next();
        if (BaseGame.state().getPlayerList().isEmpty()) {
          CoreApplication.logMsg(stringBuilder.append("[").append(Thread.currentThread().getName()).append("] BaseGame.state().getPlayerList().isEmpty()").toString());
          break;
        }

        double relativePosition;
        // A single player gets both radii set to zero and lands at the centre (500, 0.75*H).
        if (numOfPlayers > 1f) {
          int index = CoreApplication.rand.nextInt(tmpRandomOrder.size());
          int origIndex = tmpRandomOrder.remove(index);
          relativePosition = (double)origIndex / numOfPlayers;
        }
        else relativePosition = 0.5d;

        double angleDeg = relativePosition * 360.0d;
        angleDeg = (float)(angleDeg + angleOffsetDeg);
        double angleRad = angleDeg * Math.PI / 180.0d;
        double xPosPart = (numOfPlayers == 1f) ? 0d : 0.17d;
        double yPosPart = (numOfPlayers == 1f) ? 0d : 0.13d;
        double xPos = xPosPart * 1000.0 * Math.sin(angleRad) + 500.0;
        double yPos = (screenHeight * 0.75f) + yPosPart*screenHeight * Math.cos(angleRad);

        // Truncated to whole pixels, except for players entering for the first time, whose
        // position is reset to the unrounded values below.
        PointF position = new PointF((int)xPos, (int)yPos);
        BerlinPlayer player = (BerlinPlayer) playerInfo.getPlayer();
        if (player != null) {
          // A new ZEPPELIN creature is attached on every call. If the factory returns null, the
          // player keeps the creature it had.
          MultitexCreature creature = BerlinSpriteFactory.createMultiCreature(Creature.Type.ZEPPELIN);
          if (creature != null) {
            player.setCreature(creature);
            creature.setzOrder(88);
          }
          player.installSipka();

          if (!player.getPlayerInfo().isPlaying()) {
            position.set((float) xPos, (float) yPos);
            player.getPlayerInfo().setPlaying(true);
            player.elementEnter(2f);
          }
          player.setPosition(position);
          // The creature's target is set to the player's own position, so it stays in place.
          player.getCreature().setTargetPosition(player.getPosition());
          player.setBoundingArea(new RectF(playerArea));
          player.setMoving(false);
          stringBuilder.append("player.name=").append(player.getName()).append(" position=").append(player.getPosition().toString());
          CoreApplication.logMsg(stringBuilder.toString());
          stringBuilder.setLength(43);
        }
      }
    } catch (Exception e) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinGameController.calcPlayerPositions() err=%s", e.getMessage()), true);
    }
  }
  /**
   * Draws points whose item fits entirely inside the area, offset by half its size. Up to 17 draws
   * are tried, and any that falls within distance of a living player is rejected. If all 17 are
   * rejected, or if distance is not positive, the first point, drawn before the loop and never
   * checked, is returned.
   */
  private PointF placeInDistance(RectF boundingArea, PointF size, int distance) {
    float x = boundingArea.left + size.x /2f + CoreApplication.rand.nextFloat() * (boundingArea.width() - size.x);
    float y = boundingArea.top + size.y/2f + CoreApplication.rand.nextFloat() * (boundingArea.height() - size.y);
    PointF newPosition = new PointF(x, y);

    int maxRetry = 17;
    while (maxRetry-- > 0) {
      x = boundingArea.left + size.x/2f + CoreApplication.rand.nextFloat() * (boundingArea.width() - size.x);
      y = boundingArea.top + size.y/2f + CoreApplication.rand.nextFloat() * (boundingArea.height() - size.y);

      if (distance > 0) {
        // test if not too near to some Tux
        boolean tuxPlayerNear = false;
        for(ServerPlayerInfo playerInfo : BerlinGame.state().getPlayerList()) {
          Player player = playerInfo.getPlayer();
          if (player != null && player.playerAlive) {
            // Offsets are truncated to int before squaring; with distance 200 a player counts as
            // near when px²+py² < 40000.
            int px = (int)(player.getPosition().x - x);
            int py = (int)(player.getPosition().y - y);
            if (px*px + py*py < distance*distance) {
              tuxPlayerNear = true;
              break;
            }
          }
        }
        if (tuxPlayerNear) continue;
        newPosition.x = x;
        newPosition.y = y;
        break;
      }
    }
    return newPosition;
  }


  /**
   * MEDIKIT has a 1/7 chance, DOLAR 3/7 and GLASS 3/7. The item lives 13.7 to 21.4 and is kept at
   * least 200 from players if possible.
   */
  private void placeItemToBoard() {
    Food.Type type;
    switch (CoreApplication.rand.nextInt(7)) {
      case 0:
        type = Food.Type.MEDIKIT;
        break;
      case 1:
      case 2:
      case 3:
        type = Food.Type.DOLAR;
        break;
      case 4:
      case 5:
      case 6:
      default: type = Food.Type.GLASS;
    }
    FoodItem foodItem = BerlinSpriteFactory.createBonusFood(type, BerlinGame.helper().tex_stozar_dil1);
    PointF position = placeInDistance(foodArea, foodItem.getSize(), 200);
    foodItem.timeToLive = 13.7f + (CoreApplication.rand.nextFloat() *7.7f);
    foodItem.setPosition(position);
    BerlinGame.scene().addElement(foodItem);
    foodElements.add(foodItem);
  }

  /**
   * The plant of the scene being built; createPowerline links its line to it, and createStructures
   * resets it to null afterwards.
   */
  PowerStructure tmpPowerPlant = null;
  /**
   * Starts at -1, so the first scene uses variant 0; the variants then cycle 0 to 4 and back.
   */
  int powerVariant = -1;
  int maxVariant = 4;
  /**
   * Adds the plant to the background and to structures in the CAN_BUILD state, square-sized by its
   * type.
   */
  private void createPlant(Structure.Type type, float xPos, float yPos, boolean rightSide, float rotation) {
    tmpPowerPlant = (PowerStructure) BerlinSpriteFactory.createStructure(type);
    tmpPowerPlant.setState(Structure.State.CAN_BUILD);
    PointF positionTmp = new PointF();
    positionTmp.set(xPos, yPos);
    tmpPowerPlant.setPosition(positionTmp);
    float size = type.getSize();
    tmpPowerPlant.getSize().set(size, size);
    tmpPowerPlant.setFlipX(rightSide);
    tmpPowerPlant.setRotation(rotation);
    tmpPowerPlant.elementEnter(1);
    BerlinGame.scene().backgroundElements.add(tmpPowerPlant);
    structures.add(tmpPowerPlant);
  }
  /**
   * Lays up to 10 structures from the start towards the destination. Both the step and the size
   * shrink by sizeDecay each time, and the loop stops once it has passed the destination. For
   * example, from (50,640) to (190,477), a distance of about 214.9, with stepDist 170, scale 0.57
   * and decay 0.73: the steps are 96.9, 70.7 and 51.6, a total of 219.2, so three structures of
   * size 170, 124.1 and 90.6 are laid.
   */
  private void createPowerline(Structure.Type type, float xPos, float yPos, float xDest, float yDest, float stepDist, float sizeScale, float sizeDecay, double delay) {
    PointF position0 = new PointF(xPos, yPos);
    PointF position = new PointF(xPos, yPos);
    PointF destination = new PointF(xDest, yDest);

    double angle = Math.atan2(yDest - yPos, xDest - xPos);
    double distance = Calculate.distance(position0, destination);

    float stepX = (float) (stepDist * sizeScale * Math.cos(angle));
    float stepY = (float) (stepDist * sizeScale * Math.sin(angle));

    int stepCount = 10;
    int idx = -1;
    float sizeB = 1f;
    // The direction, +1 or -1, is shared by every piece of the line; each piece scales it by π/2
    // and a random factor between 0.7 and 1.3.
    float vetrnikRotSpeed = (CoreApplication.rand.nextInt(2) * 2 - 1);
    Structure structure;

    PowerStructure firstStructure, lastStructure;
    firstStructure = lastStructure = null;
    // the line runs towards the plant unless its start is the end nearer to the plant
    boolean connectToPlant = !(tmpPowerPlant != null && Calculate.distance(position0, tmpPowerPlant.getPosition()) < Calculate.distance(destination, tmpPowerPlant.getPosition()));
    while (stepCount-- > 0) {
      idx += 1;
      structure = BerlinSpriteFactory.createStructure(type);
      structure.setState(Structure.State.CAN_BUILD);
      PointF positionTmp = new PointF();
      positionTmp.set(position.x, position.y);
      structure.setPosition(positionTmp);
      position.x += stepX;
      position.y += stepY;
      stepX *= sizeDecay;
      stepY *= sizeDecay;

      float size = stepDist * sizeB;
      sizeB *= sizeDecay;
      structure.getSize().set(size, size);
      if (type == Structure.Type.VETRAK0) {
        float rand = (CoreApplication.rand.nextFloat() *2 -1f);
        float rotSpeedFactor = (float) (1 + 0.3 * rand);
        structure.setVetrnikRotSpeed(vetrnikRotSpeed * (float) (Math.PI/2.0) * rotSpeedFactor);
      }

      if (structure instanceof PowerStructure) {
        PowerStructure powerStructure = (PowerStructure) structure;
        powerStructure.addOnePhase();
        // When connecting toward the plant, each piece points to the next one and the last piece
        // points to the plant. Otherwise each piece points to the previous one and the first piece
        // points to the plant.
        if (firstStructure == null) firstStructure = powerStructure;
        if (lastStructure != null) {
          if (connectToPlant) lastStructure.setNeighbourStructure(powerStructure);
          else powerStructure.setNeighbourStructure(lastStructure);
        }
        lastStructure = powerStructure;
      }
      float rand = CoreApplication.rand.nextFloat() *2f;
      float delayFactor = (float) (0.2 * rand);
      // Delays add up, so the pieces of a line are built one after another, starting from the
      // start point.
      if (idx >= 0) delay += nextStructureDelay * delayFactor;
      structure.startConstructionDelay(delay);
      structure.elementEnter(3);
      BerlinGame.scene().backgroundElements.add(structure);
      structures.add(structure);
      if (Calculate.distance(position0, position) > distance) break;
    }
    if (tmpPowerPlant != null && lastStructure != null) {
      if (connectToPlant) lastStructure.setNeighbourStructure(tmpPowerPlant);
      else firstStructure.setNeighbourStructure(tmpPowerPlant);
    }
  }
  /**
   * Variants 0 and 1 put a nuclear plant or a refinery on the left at (250,277), variants 2 and 3
   * put one on the right at (750,320), and variant 4 builds nothing.
   */
  private void createStructures() {
    float delay;
    // create power plant

    if (++powerVariant > maxVariant) powerVariant = 0;

    boolean leftPlant = CoreApplication.rand.nextBoolean();
    boolean startFloat = CoreApplication.rand.nextBoolean();
    Structure.Type s1, s2, s3;
    s1 = startFloat ? Structure.Type.STOZAR0 : Structure.Type.STOZAR1;
    s2 = startFloat ? Structure.Type.STOZAR1 : Structure.Type.STOZAR0;
    s3 = (CoreApplication.rand.nextInt(3) == 0) ? Structure.Type.STOZAR0 : Structure.Type.STOZAR1;

    switch (powerVariant) {
      case 0:
      case 1:
        if (powerVariant == 0) createPlant(Structure.Type.NUCLEAR_PLANT, 250, 277, leftPlant, 2);
        else createPlant(Structure.Type.REFINERY, 250, 277, leftPlant, 2);
        delay = powerPlantConstructionDelay;
        tmpPowerPlant.startConstructionDelay(delay);

        createPowerline(s1, 50, 640, 190, 477, 170, 0.57f, 0.73f, plantSideDelay);
        createPowerline(s2, 950, 660, 770, 450, 170, 0.78f, 0.67f, plantOppositeDelay);
        // Last piece of the second line, taken before the third line is added. After that line is
        // built, it is linked to the third-from-last structure overall; both casts need those
        // entries to be PowerStructure instances.
        PowerStructure last1 = (PowerStructure) structures.get(structures.size() - 1);
        createPowerline(s3, 950, 444, 550, 440, 90, 1.17f, 0.93f, horizontDelay);
        Structure last3 = structures.get(structures.size() - 3);
        last1.setNeighbourStructure((PowerStructure) last3);
        createPowerline(Structure.Type.VETRAK0, 610, 340, 750, 280, 99, 0.90f, 0.67f, elektroDelay);
        createPowerline(Structure.Type.VETRAK0, 800, 320, 920, 240, 91, 0.90f, 0.71f, elektroDelay2);
        break;
      case 2:
      case 3:
        if (powerVariant == 2) createPlant(Structure.Type.NUCLEAR_PLANT, 750, 320, leftPlant, leftPlant ? 0 : -2);
        else createPlant(Structure.Type.REFINERY, 750, 320, leftPlant, leftPlant ? 0 : -2);
        delay = powerPlantConstructionDelay;
        tmpPowerPlant.startConstructionDelay(delay);

        createPowerline(s1, 950, 640, 810, 510, 170, 0.57f, 0.73f, plantSideDelay);
        createPowerline(s2, 50, 660, 230, 450, 170, 0.78f, 0.67f, plantOppositeDelay);
        PowerStructure last1b = (PowerStructure) structures.get(structures.size() - 1);
        createPowerline(s3, 50, 444, 450, 440, 90, 1.13f, 0.93f, horizontDelay);
        Structure last3b = structures.get(structures.size() - 3);
        last1b.setNeighbourStructure((PowerStructure) last3b);
        createPowerline(Structure.Type.VETRAK0, 390, 340, 250, 280, 99, 0.90f, 0.67f, elektroDelay);
        createPowerline(Structure.Type.VETRAK0, 200, 320, 80, 240, 91, 0.90f, 0.71f, elektroDelay2);
        break;
      case 4:
      default:
    }
    MaskedVideoElement video;
    // The steam video is handed to the plant; in variant 4 there is no plant, so it is not
    // attached.
    video = videoBank.getVideo(MediaManager.Media.VID_BERLIN_STEAM1);
    if (tmpPowerPlant != null) tmpPowerPlant.setupVideo(video);
    tmpPowerPlant = null;
  }

  /**
   * Zeroing both timers makes structureLogic start a new build countdown on the next step.
   */
  private void removeStructures() {
    for(Structure structure : structures) structure.elementLeave(5f);
    structures.clear();
    structCreateInterval = 0;
    structRemoveInterval = 0;
  }
  private void testConstructionComplete() {
    for(Structure structure : structures) {
      structure.testConstructionComplete();
    }
  }

  private float structCreateInterval = 0;
  private float specialFoodInterval = 0;
  private float structRemoveInterval = 0;

  /**
   * Runs a timer cycle. With both timers at zero, a build countdown of 2 to 4.3 starts. When it
   * expires, an empty board gets a new scene; if the board is not empty, a removal countdown of
   * 120 to 127 starts instead, and when that expires the scene is removed. So a scene lasts one
   * build countdown plus its lifetime.
   */
  private void structureLogic(double timeStep) {
    updateProgress();
    // A food item is placed on the board every 10 to 20 s.
    specialFoodInterval -= timeStep;
    // specialFoodInterval starts at 0, so the first item appears on the first step.
    if (specialFoodInterval <= 0) {
      placeItemToBoard();
      specialFoodInterval = 10 + CoreApplication.rand.nextFloat() * 10;
    }
    if (structCreateInterval > 0) {
      structCreateInterval -= timeStep;
      if (structCreateInterval <= 0) {
        structCreateInterval = 0;
        if (structures.size() == 0) createStructures();
        else structRemoveInterval = buildingSceneLifetime + (CoreApplication.rand.nextFloat() * buildingSceneLifetimeVari);
      }
    }
    else if (structRemoveInterval > 0) {
      structRemoveInterval -= timeStep;
      if (structRemoveInterval <= 0) {
        structRemoveInterval = 0;
        removeStructures();
      }
    }
    else {
      structCreateInterval = 2 + CoreApplication.rand.nextFloat() * 2.3f;
    }
  }

  @Override
  public void processMenuFunction(String function) {
    switch(function) {
      case "game-exit":
        BaseGame.activity().saveConfiguration();
        System.exit(0);
        break;
      case "game-settings":
        BaseApplication.instance().openSettings();
        return;
      case "test-structures-all":
        testConstructionComplete();
        break;
      case "test-structures-reset":
        removeStructures();
        break;
    }
  }

  @Override
  public void gameStep(double timeStep) {
    try {
      if (BerlinGame.state().isGamePaused()) return;
      super.gameStep(timeStep);
      structureLogic(timeStep);
    } catch (Exception e) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinGameController.gameStep() err=%s", e.getMessage()), true);
    }
  }

  float progress = 0;
  float maxProgress = 0;
  /**
   * Weights set by updateEpochState; at most two neighbouring ones are nonzero, and they sum to 1.
   */
  public float historicEpoch = 0;
  public float industrialEpoch = 0;
  public float fossilEpoch = 0;
  public float elektroEpoch = 0;

  public float getStructureProgress() {
    return progress;
  }

  /**
   * Example: a progress fraction of 0.55 lies between 0.44 and 0.66, so ratio = 0.5 and
   * industrialEpoch = fossilEpoch = 0.5.
   */
  private void updateEpochState() {
    historicEpoch = 0f; industrialEpoch = 0f; fossilEpoch = 0f; elektroEpoch = 0f;
    float progressFactor = progress / maxProgress;

    if (progressFactor < epochT0) {                     historicEpoch = 1f;
    } else if (progressFactor < epochT1) {
      float ratio = (progressFactor - epochT0)/(epochT1-epochT0);
      historicEpoch = 1f - ratio;                       industrialEpoch = ratio;
    } else if (progressFactor < epochT2) {
      float ratio = (progressFactor - epochT1)/(epochT2-epochT1);
                                                        industrialEpoch = 1f - ratio;
                                                        fossilEpoch = ratio;
    } else if (progressFactor < epochT3) {
      float ratio = (progressFactor - epochT2)/(epochT3-epochT2);
                                                        fossilEpoch = 1f - ratio;
                                                        elektroEpoch = ratio;
    } else {
                                                        elektroEpoch = 1f;
    }
  }

  /**
   * Writes the debug line to GameHelper.testScoreMessage; ttl shows the removal countdown still
   * left.
   */
  private void printProgress() {
    String str;
    String epochStr;
    str = String.format(Locale.ENGLISH, "%d/%d = %.1f%%", (int)progress, (int)maxProgress, (maxProgress > 0) ? progress*100f/maxProgress : 1f);
    epochStr = String.format(Locale.ENGLISH, "era=%d/%d/%d/%d", (int)(historicEpoch*100), (int)(industrialEpoch*100), (int)(fossilEpoch*100), (int)(elektroEpoch*100));

    int air_count = 0, land_count = 0;
    if (traffic != null) {
      air_count = traffic.getCategoryCount(TrafficItem.Category.AIR);
      land_count = traffic.getCategoryCount(TrafficItem.Category.LAND);
    }
    String trafficStr = String.format(Locale.ENGLISH, "air=%d/%d land=%d/%d", air_count, maxCountAir, land_count, maxCountLand);

    GameHelper.testScoreMessage = String.format(Locale.ENGLISH, "Progress: %s, ttl=%.1f, %s %s", str, structRemoveInterval, epochStr, trafficStr);
  }

  /**
   * Recomputed from scratch each step; maxProgress becomes 1 when there are no structures, so the
   * fraction is 0 and historicEpoch is 1.
   */
  private void updateProgress() {
    try {
      progress = 0;
    maxProgress = 0;
      for(Structure structure : structures) {
        progress += structure.getProgress();
        maxProgress += structure.getMaxProgress();
      }
    if (maxProgress == 0) maxProgress = 1;

    updateEpochState();
    printProgress();

    } catch (Exception e) {
      CoreApplication.logMsg(String.format(Locale.ENGLISH, "BerlinGameController.updateProgress() err=%s", e.getMessage()));
    }
  }

}
