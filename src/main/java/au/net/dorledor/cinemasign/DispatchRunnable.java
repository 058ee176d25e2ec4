/*
 * Turns one of several deferred actions into a Runnable, with the type code deciding how the two
 * untyped arguments are cast: replacing the screen, showing a background message or taking a
 * preloaded poster on a MainActivity, handling a socket on a WebServer, or draining a Process's
 * standard output into a shared buffer. Arguments of the wrong type fail with ClassCastException
 * only when the task runs.
 */
package au.net.dorledor.cinemasign;

import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

public final class DispatchRunnable implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;

    public DispatchRunnable(Object first, Object second, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (this.type) {
            case 0:
                MainActivity.replaceScreen((MainActivity) first, (View) second);
                return;
            case 1:
                MainActivity.showBackgroundMessage((MainActivity) first, (String) second);
                return;
            case 2:
                MainActivity.takePreloadedPoster((MainActivity) first, (File) second);
                return;
            case 3:
                ((WebServer) first).handleConnection((Socket) second);
                return;
            default:
                // Drain the process output, keeping at most the first 16 KB.
                Process process = (Process) first;
                ByteArrayOutputStream output = (ByteArrayOutputStream) second;
                try (InputStream input = process.getInputStream()) {
                    byte[] data = new byte[1024];
                    int read;
                    // Reading continues after the cap is reached, so the process never stalls on a
                    // full output pipe.
                    while ((read = input.read(data)) >= 0) {
                        // Locking on the buffer keeps the size check and the write together, so
                        // the cap holds if another thread also uses the buffer.
                        synchronized (output) {
                            if (output.size() < 16384) {
                                // For example, with 16000 bytes already held and 1024 read, only
                                // 384 are written.
                                output.write(data, 0, Math.min(read, 16384 - output.size()));
                            }
                        }
                    }
                } catch (IOException ignored) {
                }
        }
    }
}
