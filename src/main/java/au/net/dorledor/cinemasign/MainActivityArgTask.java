/*
 * Carries two objects and two ints into a Runnable so a MainActivity call can run later with those
 * arguments. Kind 0 decodes the next poster from a File, two ints and a String, and any other kind
 * centres a VideoView inside a FrameLayout. The casts in run throw ClassCastException when the
 * stored arguments do not fit the kind.
 */
package au.net.dorledor.cinemasign;

import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.File;

public final class MainActivityArgTask implements Runnable {
    public final MainActivity activity;
    public final Object firstArg;
    public final int firstInt;
    public final int secondInt;
    public final Object secondArg;
    public final int kind;

    public MainActivityArgTask(MainActivity owner, Object firstArg, int firstInt, int secondInt, Object secondArg, int kind) {
        this.kind = kind;
        this.activity = owner;
        this.firstArg = firstArg;
        this.firstInt = firstInt;
        this.secondInt = secondInt;
        this.secondArg = secondArg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                MainActivity.decodeNextPoster(activity, (File) firstArg, firstInt, secondInt, (String) secondArg);
                return;

            default:
                MainActivity.centerVideoInPane(activity, (FrameLayout) firstArg, firstInt, secondInt, (VideoView) secondArg);
        }
    }
}
