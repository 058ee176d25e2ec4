/*
 * Wraps a startActivity call on the launcher's context as a Callable, so the launch can run
 * wherever a Callable is accepted; it always returns null.
 */
package au.net.dorledor.cinemasign;

import android.content.Intent;

import java.util.concurrent.Callable;

public final class ActivityLaunchCall implements Callable {
    public final ClientConnectionHandler launcher;
    public final Intent intent;

    public ActivityLaunchCall(ClientConnectionHandler launcher, Intent intent) {
        this.launcher = launcher;
        this.intent = intent;
    }

    @Override
    public final Object call() {
        launcher.context.startActivity(intent);
        return null;
    }
}
