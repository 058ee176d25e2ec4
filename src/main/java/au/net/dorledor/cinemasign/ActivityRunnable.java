package au.net.dorledor.cinemasign;

public final class ActivityRunnable implements Runnable {
    public final int type;
    public final MainActivity activity;
    public final boolean flag;

    public ActivityRunnable(MainActivity activity, boolean flag, int type) { this.type = type; this.activity = activity; this.flag = flag; }

    @Override
    public void run() {
        // Type 0 calls handleFlag; any other value calls applyFlag.
        switch (this.type) {
            case 0:
            MainActivity.handleFlag(this.activity, this.flag);
            return;
            default:
            MainActivity.applyFlag(this.activity, this.flag);
            return;
        }
    }
}
