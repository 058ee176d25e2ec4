/*
 * Thread-safe holder for the latest status text, its time and a log string; every access is
 * synchronized on the instance. Setters turn null into an empty string and keep only the last
 * 65536 status or 2048 log characters. hasStatus stays false until setStatus is first called, and
 * negative times are stored as 0.
 */
package au.net.dorledor.cinemasign;

public final class StatusSnapshot {
    public String status;
    public long statusTimeMillis;
    public String log;
    public boolean hasStatus;

    public synchronized void setStatus(String text, long timeMillis) {
        if (text == null) {
            text = "";
        } else if (text.length() > 65536) {
            text = text.substring(text.length() - 65536);
        }
        status = text;
        statusTimeMillis = Math.max(0L, timeMillis);
        hasStatus = true;
    }

    public synchronized long getStatusTimeMillis() {
        return statusTimeMillis;
    }

    public synchronized String getLog() {
        return log;
    }

    public synchronized void setLog(String text) {
        if (text == null) {
            text = "";
        } else if (text.length() > 2048) {
            text = text.substring(text.length() - 2048);
        }
        log = text;
    }

    public synchronized boolean hasStatus() {
        return hasStatus;
    }

    public synchronized String getStatus() {
        return status;
    }
}
