package au.net.dorledor.cinemasign;

import android.content.Intent;

public abstract class InstallIntentHelper {
    /**
     * The typed getParcelableExtra exists from API 33.
     */
    public static Intent getApprovalIntent(Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }
}
