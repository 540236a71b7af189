/*
 * Receives the package installer's result broadcast for an update session, drops it unless it
 * belongs to this app, turns it into an InstallResult and hands the signal code and message to the
 * plugin if one is still alive. When the installer asks for user confirmation, it launches the
 * confirmation screen that Android supplied. If that screen is missing or cannot be started, a
 * confirmation failure is reported instead.
 */
package ru.zalsabex.mishacity.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MishaCityUpdates plugin = MishaCityUpdates.instance.get();
        // A broadcast without a status extra counts as STATUS_FAILURE.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        // Absent optional extras become null rather than 0, so InstallResult can tell "not sent"
        // from a real zero.
        Integer legacyStatus = intent.hasExtra(InstallResult.EXTRA_LEGACY_STATUS)
                ? intent.getIntExtra(InstallResult.EXTRA_LEGACY_STATUS, 0) : null;
        Integer sessionId = intent.hasExtra(PackageInstaller.EXTRA_SESSION_ID)
                ? intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, 0) : null;
        // Broadcasts whose action and session id don't match this package are ignored, and no
        // signal reaches the game.
        if (!InstallResult.isOwnCallback(context.getPackageName(), intent.getAction(), sessionId)) return;
        InstallResult result = InstallResult.fromAndroid(status, statusMessage, legacyStatus, sessionId);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                // NEW_TASK is needed because a receiver's context is not an activity.
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmation);
                } catch (Exception e) {
                    result = InstallResult.confirmationFailure("Откройте игру и повторите установку",
                            statusMessage, legacyStatus, sessionId, e);
                }
            } else {
                result = InstallResult.confirmationFailure("Android не предоставил окно подтверждения. Повторите установку",
                        statusMessage, legacyStatus, sessionId, null);
            }
        }
        // The plugin is held only weakly and may be gone, in which case the result is dropped.
        if (plugin != null) plugin.status(result.signalCode, result.message);
    }
}
