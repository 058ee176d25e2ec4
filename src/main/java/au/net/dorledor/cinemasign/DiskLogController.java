/*
 * Reads and changes the device's persistent log collector through shell commands. readLoggingState
 * folds three getprop values into a JSON status. checkPrivilegedAccess finds an su form that runs
 * as uid 0 and keeps it in privilegedCommand. setSystemDiskLogging needs that prefix, runs setprop
 * through it and polls the status until the change shows. All three methods are synchronized, so
 * calls through them run one at a time over the shared fields.
 */
package au.net.dorledor.cinemasign;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiskLogController {
    public final ShellCommandRunner shell = new ShellCommandRunner();
    /**
     * Null until a probe succeeds; each check clears it first, and a refused setprop clears it
     * again, so a fresh check is then required.
     */
    public List privilegedCommand;
    /**
     * Set by the first check and never cleared; it only decides which detail message the status
     * shows.
     */
    public boolean accessChecked;

    public final synchronized JSONObject checkPrivilegedAccess() throws JSONException {
        privilegedCommand = null;
        accessChecked = true;
        if (!readLoggingState().getBoolean("supported")) {
            return readLoggingState();
        }
        // Forms are tried in order, and the first whose id -u exits 0 and prints 0 wins; a failure
        // or exception moves on, leaving the field null if none succeeds.
        List<List<String>> choices = Arrays.asList(
            Arrays.asList("su", "0", "sh", "-c"),
            Arrays.asList("su", "-c"));
        for (List choice : choices) {
            try {
                // Copied because Arrays.asList lists are fixed-size and add would throw; the
                // stored choice never includes id -u.
                List command = new ArrayList<String>(choice);
                command.add("id -u");
                CommandResult result = shell.runCommand(command);
                if (result.exitCode == 0 && "0".equals(result.output.trim())) {
                    privilegedCommand = choice;
                    break;
                }
            } catch (Exception e) {
                // Try the next su form.
            }
        }
        return readLoggingState();
    }

    public final synchronized JSONObject setSystemDiskLogging(boolean enabled)
        throws IOException, InterruptedException, JSONException {
        if (privilegedCommand == null) {
            throw new IllegalStateException(
                "Check privileged access before changing system disk logging.");
        }
        JSONObject state = readLoggingState();
        if (!state.getBoolean("supported")) {
            throw new IllegalStateException(
                "This firmware does not expose the disk collector.");
        }
        if (!state.getBoolean("ramLoggerRunning")) {
            throw new IllegalStateException(
                "Android's RAM logger is not running; leave system logging unchanged.");
        }
        // The whole setprop chain is appended as one argument after the stored su prefix.
        ArrayList command = new ArrayList<String>(privilegedCommand);
        // Enabling sets the persistent property and the runtime one; disabling clears the
        // persistent one and stops the runtime one.
        command.add(enabled
            ? "setprop persist.logd.logpersistd logcatd && setprop logd.logpersistd logcatd"
            : "setprop persist.logd.logpersistd \"\" && setprop logd.logpersistd stop");
        CommandResult result = shell.runCommand(command);
        if (result.exitCode != 0) {
            privilegedCommand = null;
            throw new IllegalStateException(
                "Android refused to change system disk logging. No success was assumed.");
        }

        String expectedState = enabled ? "running" : "stopped";
        state = readLoggingState();
        // Polls up to ten more reads 100 ms apart, about one second, until the collector reports
        // the expected state.
        for (int i = 0; i < 10 && !expectedState.equals(state.optString("state")); i++) {
            Thread.sleep(100L);
            state = readLoggingState();
        }
        // Success also requires logd to still be running and, when disabling, the persistent
        // property to no longer read logcatd.
        if (!expectedState.equals(state.optString("state")) ||
            !state.optBoolean("ramLoggerRunning") ||
            (!enabled && state.optBoolean("persistentCollectionRequested"))) {
            throw new IllegalStateException(
                "The requested disk logging state could not be verified. "
                + "Refresh the status.");
        }
        return state;
    }

    public final synchronized JSONObject readLoggingState() throws JSONException {
        CommandResult result;
        try {
            result = shell.runCommand(Arrays.asList("sh", "-c",
                "getprop init.svc.logcatd; getprop init.svc.logd; "
                    + "getprop persist.logd.logpersistd"));
        } catch (Exception e) {
            // A failed shell run counts as exit code 1 with empty output, which marks the status
            // unsupported instead of throwing.
            result = new CommandResult("", 1);
        }
        // Lines are logcatd's service state, logd's service state, then the persistent property;
        // limit -1 keeps trailing empty strings. For "running\nrunning\nlogcatd\n" the state is
        // running, and ramLoggerRunning and persistentCollectionRequested are true.
        String[] lines = result.output.replace("\r", "").split("\n", -1);
        String state = lines.length > 0 ? lines[0].trim() : "";
        boolean supported = result.exitCode == 0
            && ("running".equals(state) || "stopped".equals(state));
        return new JSONObject()
            .put("state", supported ? state : "unavailable")
            .put("supported", supported)
            .put("accessChecked", accessChecked)
            .put("ramLoggerRunning", lines.length > 1
                && "running".equals(lines[1].trim()))
            .put("canControl", supported && privilegedCommand != null)
            .put("persistentCollectionRequested", lines.length > 2
                && "logcatd".equals(lines[2].trim()))
            .put("detail", !supported
                ? "Continuous system disk logging was not detected, or this "
                    + "firmware does not expose its state."
                : accessChecked && privilegedCommand == null
                ? "Android did not grant Cinema Sign privileged access. "
                    + "Use the TV's developer settings or installer/ADB access."
                : "This controls the optional disk collector only. RAM logs "
                    + "and occasional crash reports remain available. Firmware "
                    + "may restore disk logging after a reboot.");
    }
}
