package au.net.dorledor.cinemasign;

import android.content.pm.PackageInstaller;

public abstract class PackageSessionHelper {
    /**
     * Marks install sessions as USER_ACTION_NOT_REQUIRED; this setter exists from API 31.
     */
    public static void setNoUserAction(PackageInstaller.SessionParams params) {
        params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
