/*
 * Extends the player record with what the game device tracks for each player. That is the remote
 * device (null when the player uses the device's own keys), one controller per record, the
 * on-screen player, whether the player is currently playing, and the protocol state, which starts
 * as WAITING. The changeable references are volatile, so other threads read their latest values.
 */
package game;

import game.elements.player.Player;

import network.ControlHandler;

/**
 * Player info on the game device: the remote device (null for a local player), its controller, the on-screen
 * player and the protocol state.
 */
public class ServerPlayerInfo extends PlayerInfo {

    private volatile RemoteDevice remote;
    /**
     * Final, so the same controller object serves this record for its whole life.
     */
    private final Controller controller = new Controller();
    private volatile Player player;
    private volatile boolean playing = false;
    private volatile ControlHandler.PlayerState state = ControlHandler.PlayerState.WAITING;

    ServerPlayerInfo() {
    }

    /** The remote controller of this player, null for a local one. */
    public RemoteDevice getRemote() {
        return remote;
    }

    void setRemote(RemoteDevice remote) {
        this.remote = remote;
    }

    /** The player uses this device's own keys. */
    public boolean isLocal() {
        // Locality is derived only from remote, so setting a remote makes the player non-local.
        return remote == null;
    }

    public Controller getController() {
        return controller;
    }

    public Player getPlayer() {
        return player;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    /** Placed on the field and taking part (false while (re)spawning or drowning). */
    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public ControlHandler.PlayerState getState() {
        return state;
    }

    public void setState(ControlHandler.PlayerState state) {
        this.state = state;
    }
}
