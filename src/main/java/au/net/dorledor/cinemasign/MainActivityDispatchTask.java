package au.net.dorledor.cinemasign;

/**
 * Runs a MainActivity action chosen by selector. Selectors 10 to 14 all call showUpdate, and any
 * selector outside 0 to 15 installs the downloaded upgrade.
 */
public final class MainActivityDispatchTask implements Runnable {
    public final MainActivity activity;
    public final int selector;

    public MainActivityDispatchTask(MainActivity owner, int selector) {
        this.selector = selector;
        this.activity = owner;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                MainActivity.runStartBackgroundUpdate(activity);
                return;
            case 1:
                MainActivity.runRefreshScreenIdOverlay(activity);
                return;
            case 2:
                MainActivity.runPostedUiTask(activity);
                return;
            case 3:
                MainActivity.runRestartApplicationProcess(activity);
                return;
            case 4:
                MainActivity.invokeDisplayScheduleLambda(activity);
                return;
            case 5:
                MainActivity.invokeShowSplash(activity);
                return;
            case 6:
                MainActivity.invokeStartDisplayScreen(activity);
                return;
            case 7:
                MainActivity.invokeQueueAutomaticTrailerLookup(activity);
                return;
            case 8:
                MainActivity.runPreloadNextUrlPoster(activity);
                return;
            case 9:
                MainActivity.runShowPosterScreen(activity);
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
