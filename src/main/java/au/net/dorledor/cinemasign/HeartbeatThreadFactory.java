/*
 * Makes daemon threads named cinema-sign-heartbeat, so a heartbeat thread never keeps the process
 * from exiting.
 */
package au.net.dorledor.cinemasign;

import java.util.concurrent.ThreadFactory;

public final class HeartbeatThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "cinema-sign-heartbeat");
        thread.setDaemon(true);
        return thread;
    }
}
