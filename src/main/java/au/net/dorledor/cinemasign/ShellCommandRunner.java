/*
 * Runs an external command with stderr merged into stdout and collects its output on a daemon
 * thread. Meanwhile the calling thread checks for exit every 50 ms for up to 10 seconds. A command
 * still running at the deadline is destroyed and reported with exit code -1. The caller gets the
 * output decoded as UTF-8, together with the exit code.
 */
package au.net.dorledor.cinemasign;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class ShellCommandRunner {
    public CommandResult runCommand(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Draining the output continuously keeps the process from stalling on a full pipe.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[1024];
            try {
                int count = process.getInputStream().read(buffer);
                while (count >= 0) {
                    // The reader thread and the caller both use the buffer, so each access locks
                    // it.
                    synchronized (captured) {
                        captured.write(buffer, 0, count);
                    }
                    count = process.getInputStream().read(buffer);
                }
            } catch (IOException ignored) {
                // The diagnostic summary is best-effort; command completion and
                // captured output still propagate to the caller.
            }
        }, "storage-cleanup-output");
        reader.setDaemon(true);
        reader.start();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        boolean completed = false;
        // exitValue throws IllegalThreadStateException while the process runs, which serves as the
        // poll.
        while (System.nanoTime() < deadline) {
            try {
                process.exitValue();
                completed = true;
                break;
            } catch (IllegalThreadStateException stillRunning) {
                Thread.sleep(50L);
            }
        }
        if (!completed) {
            process.destroy();
        }
        // The wait is bounded: output not read within one second is left out of the result.
        reader.join(1000L);
        synchronized (captured) {
            return new CommandResult(
                    captured.toString("UTF-8"), completed ? process.exitValue() : -1);
        }
    }
}
