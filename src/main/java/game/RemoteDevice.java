/*
 * Wraps one controller socket with a UTF-8 writer. send writes a newline-terminated line and
 * flushes it while holding a lock on the writer. Any write error logs the failure and closes the
 * socket, and after close every later send returns without writing.
 */
package game;

import app.CoreApplication;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One connected remote controller: its socket, the name it gave and a line writer back to it.
 */
public class RemoteDevice {

    private final Socket socket;
    private final Writer out;
    private volatile String name = "";
    private volatile boolean connected = true;

    public RemoteDevice(Socket socket) throws IOException {
        this.socket = socket;
        this.out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** True while the connection is open. */
    public boolean isConnected() {
        // close() clears the flag, and a socket closed by other means is caught by isClosed.
        return connected && !socket.isClosed();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** Address and name, for logs. */
    public String getInfoString() {
        return socket.getInetAddress().getHostAddress() + ":" + socket.getPort() + " " + name;
    }

    /** Sends one line; a failure closes the connection. */
    public void send(String line) {
        if (!isConnected()) return;
        try {
            // Locking on the writer keeps lines sent from different threads from interleaving.
            synchronized (out) {
                out.write(line + "\n");
                out.flush();
            }
        } catch (IOException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "RemoteDevice.send() err=%s", e.getMessage()), true);
            close();
        }
    }

    /** Closes the connection; isConnected() is false afterwards. */
    public void close() {
        // The flag is cleared before closing, so isConnected turns false even when socket.close
        // throws.
        connected = false;
        try {
            socket.close();
        } catch (IOException e) {
            CoreApplication.logMsg(String.format(Locale.ENGLISH, "RemoteDevice.close() err=%s", e.getMessage()), true);
        }
    }
}
