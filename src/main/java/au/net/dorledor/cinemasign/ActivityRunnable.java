/*
 * Packages one boolean call on a MainActivity as a Runnable so it can be posted and run later; the
 * type code fixed at construction picks which static MainActivity method receives the flag.
 */
package au.net.dorledor.cinemasign;

public final class ActivityRunnable implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final boolean flag;

    public ActivityRunnable(MainActivity activity, boolean flag, int type) { this.type = type; this.activity = activity; this.flag = flag; }

    @Override
    public void run() {
        // Type 0 calls setUpdateBusy; any other value calls keepScreenOn.
        switch (this.type) {
            case 0:
            MainActivity.setUpdateBusy(this.activity, this.flag);
            return;
            default:
            MainActivity.keepScreenOn(this.activity, this.flag);
            return;
        }
    }
}
