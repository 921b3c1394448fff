/*
 * Drives ControlHandler over a loopback socket with its line-based UTF-8 protocol. HELLO claims a
 * player slot, and BUTTONS lines carry pressed buttons, with FUNC1 starting the game and later
 * firing. Closing the socket frees the slot. Changes on the network thread reach the game through
 * the main looper, so every wait idles it. GameHost advances the game until a condition holds.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PointF;
import android.os.Looper;

import app.GameHost;
import app.SeattleApplication;

import game.BaseGame;
import game.Controller;
import game.SeattleGame;
import game.ServerPlayerInfo;
import game.elements.Element;
import game.elements.Shot;
import game.elements.player.Player;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A remote controller on loopback joins Seattle, starts the game, moves, fires and leaves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = SeattleApplication.class)
public class ControlHandlerTest {

    /**
     * Port 0 lets the system choose a free port, which getLocalPort then reports.
     */
    private final ControlHandler handler = new ControlHandler(0);

    @After
    public void finish() {
        // Stopping the handler and finishing the game keeps one test's server and game state from
        // leaking into the next.
        handler.stop();
        GameHost.finishGame();
    }

    /** Waits for the network thread, idling the main looper (game-flow changes run there). */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls at most 500 times with 10 ms sleeps, idling the main looper each time so that
        // posted game-flow changes run. The final assert reports a timeout as a test failure.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void remoteJoinsPlaysAndLeaves() throws Exception {
        GameHost.startGame();
        handler.start();
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), handler.getLocalPort());
        // The read timeout makes a missing reply fail the test instead of blocking it.
        socket.setSoTimeout(5000);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

        out.write("HELLO netcat\n");
        out.flush();
        // The greeting's reply names slot 1, and the name after HELLO is stored on that slot's
        // player info.
        assertEquals("SLOT 1 SEATTLE_PROJECT", in.readLine());
        ServerPlayerInfo info = (ServerPlayerInfo) SeattleGame.state().getPlayers().get(1);
        assertEquals("netcat", info.getName());

        out.write("BUTTONS FUNC1\n");
        out.flush();
        waitFor(() -> SeattleGame.state().isGameRunning());
        // Starting the game pushes a state line to the client.
        assertEquals("STATE PLAYING", in.readLine());
        assertTrue(SeattleGame.state().isGameRunning());
        assertTrue(SeattleGame.state().getPlayerList().contains(info));
        Player player = info.getPlayer();

        // placed with the first matrix type; the matrix follows the video phase
        assertTrue(GameHost.runUntil(15, () -> info.isPlaying() && player.getElementState() == Element.State.OPERATING));
        PointF before = new PointF(player.getPosition().x, player.getPosition().y);
        // diagonal: the player moves along whichever field edge it was placed on
        out.write("BUTTONS RIGHT UP\n");
        out.flush();
        waitFor(() -> info.getController().getButtons().contains(Controller.Button.RIGHT));
        // A condition that is always false makes runUntil use its whole limit, so the player has
        // time to cover more than 10 units.
        GameHost.runUntil(1, () -> false);
        assertTrue(Math.hypot(player.getPosition().x - before.x, player.getPosition().y - before.y) > 10);

        // Firing is tested only once the creature matrix exists.
        assertTrue(GameHost.runUntil(15, () -> SeattleGame.game().getCreatureMatrix() != null));
        out.write("BUTTONS FUNC1\n");
        out.flush();
        waitFor(() -> info.getController().getButtons().contains(Controller.Button.FUNC1));
        // Any Shot in the scene whose parent is this player shows that FUNC1 fired.
        assertTrue(GameHost.runUntil(2, () -> {
            for (Element e : BaseGame.scene().elements)
                if (e instanceof Shot && ((Shot) e).getParent() == player) return true;
            return false;
        }));

        socket.close();
        // Dropping the connection clears slot 1 and leaves no player in the list.
        waitFor(() -> SeattleGame.state().getPlayers().get(1) == null);
        assertTrue(SeattleGame.state().getPlayerList().isEmpty());
    }
}
