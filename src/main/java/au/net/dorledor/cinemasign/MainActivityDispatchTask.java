/*
 * Wraps one of MainActivity's argument-free actions in a Runnable, picked by a selector fixed at
 * construction, so the action can be handed to anything that accepts a Runnable and run later.
 */
package au.net.dorledor.cinemasign;

public final class MainActivityDispatchTask implements Runnable {
    public final MainActivity activity;
    /**
     * Set once in the constructor and read on every run, so the same task object can be run
     * repeatedly with the same effect.
     */
    public final int selector;

    public MainActivityDispatchTask(MainActivity owner, int selector) {
        this.selector = selector;
        this.activity = owner;
    }

    @Override
    public final void run() {
        // Selectors 10 through 14 all call showUpdate, and 3 and 15 both call
        // restartApplicationProcess. Any value outside 0 to 15, negatives included, reaches the
        // default branch and runs installDownloadedUpgrade, so an unexpected selector installs the
        // downloaded upgrade rather than doing nothing.
        switch (selector) {
            case 0:
                MainActivity.startBackgroundUpdate(activity);
                return;
            case 1:
                MainActivity.refreshScreenIdOverlay(activity);
                return;
            case 2:
                MainActivity.showNextPoster(activity);
                return;
            case 3:
                activity.restartApplicationProcess();
                return;
            case 4:
                MainActivity.applyDisplayScheduleState(activity);
                return;
            case 5:
                MainActivity.showSplash(activity);
                return;
            case 6:
                MainActivity.startDisplayScreen(activity);
                return;
            case 7:
                MainActivity.queueAutomaticTrailerLookup(activity);
                return;
            case 8:
                MainActivity.preloadNextUrlPoster(activity);
                return;
            case 9:
                MainActivity.showPosterScreen(activity);
                return;
            case 10:
                activity.showUpdate();
                return;
            case 11:
                activity.showUpdate();
                return;
            case 12:
                activity.showUpdate();
                return;
            case 13:
                activity.showUpdate();
                return;
            case 14:
                activity.showUpdate();
                return;
            case 15:
                activity.restartApplicationProcess();
                return;

            default:
                activity.installDownloadedUpgrade();
        }
    }
}
