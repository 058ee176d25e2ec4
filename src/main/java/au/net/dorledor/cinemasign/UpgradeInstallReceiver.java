/*
 * Turns a package installer status broadcast into a saved upgrade progress entry with a label and
 * message, always at 100. Pending user action launches the system approval screen, success clears
 * cached APKs, and any other status is saved as Cancelled for an abort or as Error with the
 * installer's message.
 */
package au.net.dorledor.cinemasign;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

public class UpgradeInstallReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        // A missing status extra counts as failure and ends on the Error path.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            TicketingProviderAdapters.saveUpgradeProgress(
                    context, "Approval required",
                    "On the TV, select Install to approve the Cinema Sign update.", 100);
            // From API 33 the approval intent is read through InstallIntentHelper; earlier
            // versions read EXTRA_INTENT directly.
            Intent approval = Build.VERSION.SDK_INT >= 33
                    ? InstallIntentHelper.getApprovalIntent(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (approval == null) {
                TicketingProviderAdapters.saveUpgradeProgress(
                        context, "Error",
                        "Android requested approval but did not provide an installer screen.", 100);
                return;
            }
            // NEW_TASK is needed to start an activity from a receiver context.
            approval.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(approval);
            } catch (RuntimeException error) {
                TicketingProviderAdapters.saveUpgradeProgress(
                        context, "Error",
                        "Could not show Android's installer approval screen: " + error.getMessage(),
                        100);
            }
            // Whether the launch succeeds or fails, nothing more is saved for this status.
            return;
        }

        if (status == PackageInstaller.STATUS_SUCCESS) {
            TicketingProviderAdapters.clearApkCaches(context);
            TicketingProviderAdapters.saveUpgradeProgress(
                    context, "Installed", "Update installed successfully. Cinema Sign is restarting.", 100);
            return;
        }

        // Aborted maps to Cancelled; every other non-success code maps to Error.
        String label = status == PackageInstaller.STATUS_FAILURE_ABORTED ? "Cancelled" : "Error";
        String detail;
        if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            detail = "Installation was cancelled on the TV. Select Install now to try again.";
        } else {
            // A null or empty installer message leaves the sentence ending in a plain period.
            detail = "Android could not install the update"
                    + (message == null || message.isEmpty() ? "." : ": " + message);
        }
        TicketingProviderAdapters.saveUpgradeProgress(context, label, detail, 100);
    }
}
