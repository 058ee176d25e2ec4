/*
 * Runnable that the heartbeat scheduler runs. Mode 0 sends with force and ignores failure
 * back-off. Every other mode, not only 1, sends only after the back-off window has passed.
 */
package au.net.dorledor.cinemasign;

public final class HeartbeatTask implements Runnable {
    public final int mode;
    public final CinemaSignHeartbeat heartbeat;

    public HeartbeatTask(CinemaSignHeartbeat heartbeat, int mode) {
        // 0 = force startup heartbeat, 1 = normal hourly heartbeat
        this.mode = mode;
        this.heartbeat = heartbeat;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                heartbeat.sendHeartbeat(true);
                break;
            default:
                heartbeat.sendHeartbeat(false);
                break;
        }
    }
}
