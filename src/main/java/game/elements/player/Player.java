/*
 * Base for a player's sprite that keeps lives on its PlayerInfo and reacts to lost lives.
 * lostLife() decrements the lives, respawns through the subclass's reincarnate() while any remain
 * or calls die() otherwise, and refreshes the score view either way. Each gameStep() runs the
 * sprite step and then polls a server player's controller, applying controllerChanged() while its
 * changed flag stays set.
 */
package game.elements.player;

import app.BaseActivity;
import app.CoreApplication;

import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.ServerPlayerInfo;
import game.elements.DamageElement;
import game.elements.Sprite;

import java.util.Locale;

/**
 * A player's sprite, driven by the controller of its player info. Lives are kept on the player
 * info: losing a life respawns the player through reincarnate() while lives remain, otherwise the
 * player dies and leaves the scene.
 */
public abstract class Player extends Sprite {
    private final PlayerInfo playerInfo;
    private float controllerDirection = 0f;

    /** False once the player has died. */
    public boolean playerAlive = true;
    /** Colour id of the player (PlayerInfo.getPlayerColor()). */
    public int playerColor;

    /** remoteDevice is null for a local player (the subclasses read it; the base keeps none). */
    protected Player(PlayerInfo playerInfo, RemoteDevice remoteDevice) {
        this.playerInfo = playerInfo;
    }

    public PlayerInfo getPlayerInfo() {
        return playerInfo;
    }

    /** Called once after construction, before the player is added for rendering. */
    public void initGraphic() {
        initRendering();
    }

    /** Takes one life from the player info, then respawns while lives remain, else dies. */
    public void lostLife() {
        // A dead player ignores further life losses, so the count cannot drop again after death.
        if (!playerAlive)
            return;
        // Lives never go below 0; with 1 life left the count becomes 0 and the player dies instead
        // of respawning.
        int lives = Math.max(0, playerInfo.getLives() - 1);
        playerInfo.setLives(lives);
        if (lives > 0)
            reincarnate();
        else
            die();
        sendScore();
    }

    /** Final death: the player stops and leaves the scene over 5 s. */
    public void die() {
        playerAlive = false;
        elementLeave(5.0);
    }

    /** Loses the current body and respawns. */
    public abstract void reincarnate();

    /** Stops firing and other running actions. */
    public abstract void stopActions();

    /** Applies the controller state; clears the controller's changed flag when it used it. */
    public abstract void controllerChanged();

    public abstract void damage(DamageElement damageElement);

    /** Publishes the player's score and lives to the score view. */
    protected void sendScore() {
        BaseActivity.updateScoreView();
    }

    /** Stores the raw controller angle in degrees. */
    protected void setControllerDirection(float degrees) {
        controllerDirection = degrees;
    }

    /** Steps the player and retries a controller change that is still flagged. */
    @Override
    public void gameStep(double seconds) {
        super.gameStep(seconds);
        try {
            // Only ServerPlayerInfo has a controller; other player infos skip the poll.
            if (playerInfo instanceof ServerPlayerInfo) {
                Controller controller = ((ServerPlayerInfo) playerInfo).getController();
                if (controller != null && controller.isChanged())
                    controllerChanged();
            }
        } catch (Exception e) {
            // Errors from the controller code are logged so the game step still completes.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "Player.gameStep() err=%s", e.getMessage()), true);
        }
    }
}
