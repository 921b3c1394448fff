/*
 * Accepts TCP connections from remote controllers and runs one daemon thread per connection,
 * turning each text line into calls on the current BaseGameState. start() opens the server socket
 * and an accept thread, and each accepted socket goes to serve(). serve() wraps the socket in a
 * RemoteDevice and keeps it in the shared devices set so that stop() can close it, then reads
 * lines until the peer closes. A HELLO line takes a player slot, and later BUTTONS lines update
 * that slot's controller under the players array's lock. The slot is released however the loop
 * ends.
 */
package network;

import android.util.SparseArray;

import app.CoreApplication;

import game.BaseGame;
import game.BaseGameState;
import game.Controller;
import game.PlayerInfo;
import game.RemoteDevice;
import game.ServerPlayerInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * TCP server for remote controllers. Each connection is one RemoteDevice speaking UTF-8 lines:
 * client "HELLO name" takes a player slot, answered "SLOT n APPLICATION_TYPE" (or "FULL");
 * client "BUTTONS B1 B2 ..." sets the held Controller.Button names (none = all released);
 * the server sends "STATE PLAYER_STATE" (GameController.informPlayers). A closed socket frees the slot.
 */
public class ControlHandler {

    /** The application identity sent to a controller when it joins. */
    public enum ApplicationType {
        SEATTLE_PROJECT,
        BERLIN_PROJECT
    }

    /** The player's state as told to its remote controller. */
    public enum PlayerState {
        WAITING,
        PLAYING,
        GAME_OVER
    }

    private final int port;
    /**
     * Volatile so that getLocalPort(), which is not synchronized, sees the socket that start()
     * sets and stop() clears on other threads.
     */
    private volatile ServerSocket server;
    /**
     * Copy-on-write set: serve threads add and remove devices while stop() iterates over it, with
     * no ConcurrentModificationException and no lock.
     */
    private final Set<RemoteDevice> devices = new CopyOnWriteArraySet<>();

    /** @param port listening port on all local interfaces (0 = any free port) */
    public ControlHandler(int port) {
        this.port = port;
    }

    /** Starts listening on a background thread. Never throws: a failure is logged. */
    public synchronized void start() {
        // A second start() while listening does nothing; after a failed start the field stays
        // null, so start() can be called again.
        if (server != null) return;
        try {
            final ServerSocket s = new ServerSocket(port);
            server = s;
            // The thread gets the socket itself rather than reading the field, so stop() clearing
            // the field cannot leave it without one; the name uses the bound port, which differs
            // from port when port is 0.
            Thread t = new Thread(() -> acceptLoop(s), "ControlHandler-" + s.getLocalPort());
            // Daemon threads do not keep the JVM alive once the other threads have ended.
            t.setDaemon(true);
            t.start();
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.start() port=%d", s.getLocalPort()), true);
        } catch (Exception e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.start() err=%s", e.getMessage()), true);
        }
    }

    /** Closes the server socket and every connection. */
    public synchronized void stop() {
        try {
            if (server != null) server.close();
        } catch (IOException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.stop() err=%s", e.getMessage()), true);
        }
        // Cleared even if close() threw, so a later start() opens a new socket.
        server = null;
        // Every serve thread also closes and removes its own device and releases its slot in its
        // finally block.
        for (RemoteDevice device : devices) device.close();
    }

    /** The bound port, or -1 when not listening. */
    public int getLocalPort() {
        // Read once into a local so a concurrent stop() cannot null the field between the check
        // and the call.
        ServerSocket s = server;
        return s == null ? -1 : s.getLocalPort();
    }

    private void acceptLoop(ServerSocket s) {
        // stop() closing s makes accept() throw; the loop then sees isClosed() and ends without
        // logging that expected exception.
        while (!s.isClosed()) {
            try {
                final Socket socket = s.accept();
                Thread t = new Thread(() -> serve(socket), "RemoteDevice-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!s.isClosed())
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.acceptLoop() err=%s", e.getMessage()), true);
            }
        }
    }

    /** Runs one connection until it closes, then frees its slot. */
    private void serve(Socket socket) {
        RemoteDevice device = null;
        ServerPlayerInfo info = null;
        try {
            device = new RemoteDevice(socket);
            // Added before any line is read, so stop() can close this connection even before its
            // HELLO.
            devices.add(device);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String line;
            while ((line = in.readLine()) != null) {
                // An empty line splits to one empty word, which matches no command and is ignored;
                // commands match in any case.
                String[] words = line.trim().split("\\s+");
                String command = words[0].toUpperCase(Locale.ENGLISH);
                BaseGameState state = BaseGame.state();
                // Lines that arrive while there is no game state are dropped, not queued, and the
                // connection stays open.
                if (state == null) continue;
                // Only the first accepted HELLO counts; once info is set, further HELLO lines are
                // ignored, so one device never holds two slots.
                if (command.equals("HELLO") && info == null) {
                    // The name is the trimmed line after its first word, trimmed again: "HELLO
                    // red pad " gives "red pad".
                    device.setName(line.trim().substring(words[0].length()).trim());
                    info = state.registerPlayerInfo(device);
                    // With no free slot, FULL is sent and the loop is left, so the finally block
                    // closes the connection with no slot to release.
                    if (info == null) {
                        device.send("FULL");
                        break;
                    }
                    device.send("SLOT " + info.getSlot() + " " + BaseGame.getApplicationType());
                    CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.serve() %s slot=%d",
                            device.getInfoString(), info.getSlot()), true);
                } else if (command.equals("BUTTONS") && info != null) {
                    // Each BUTTONS line replaces the whole held set, so a button left out of the
                    // line counts as released; BUTTONS before a successful HELLO is ignored.
                    EnumSet<Controller.Button> pressed = EnumSet.noneOf(Controller.Button.class);
                    for (int i = 1; i < words.length; i++) {
                        try {
                            // Unknown names are logged and skipped, so "BUTTONS left foo" still
                            // sets LEFT.
                            pressed.add(Controller.Button.valueOf(words[i].toUpperCase(Locale.ENGLISH)));
                        } catch (IllegalArgumentException e) {
                            CoreApplication.logMsg("ControlHandler.serve() unknown button " + words[i]);
                        }
                    }
                    // Holding the players array's monitor makes setting the buttons and calling
                    // controllerChanged one step for any other code that synchronizes on the same
                    // array.
                    SparseArray<PlayerInfo> lock = state.getPlayers();
                    synchronized (lock) {
                        info.getController().setButtons(pressed);
                        state.controllerChanged(info);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as a reset connection, ends the loop the same way a normal close
            // does.
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "ControlHandler.serve() err=%s", e.getMessage()), true);
        } finally {
            if (device != null) {
                device.close();
                devices.remove(device);
            }
            // The slot is released only if one was taken and a game state still exists; state() is
            // read again here because the game state can change during the connection.
            if (info != null && BaseGame.state() != null) BaseGame.state().releasePlayerInfo(info);
        }
    }
}
