/*
 * Pairs a command's captured output with its exit code; the constructor takes output first.
 */
package au.net.dorledor.cinemasign;

public final class CommandResult {
    public final int exitCode;
    public final String output;

    public CommandResult(String output, int exitCode) {
        this.exitCode = exitCode;
        this.output = output;
    }
}
