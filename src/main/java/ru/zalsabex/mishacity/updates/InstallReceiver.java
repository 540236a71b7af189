package ru.zalsabex.mishacity.updates;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

public final class InstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MishaCityUpdates plugin = MishaCityUpdates.instance.get();
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirmation = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirmation != null) {
                confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    context.startActivity(confirmation);
                    if (plugin != null) plugin.status(2, "Подтвердите установку Android");
                } catch (Exception ignored) {
                    if (plugin != null) plugin.status(-1, "Откройте игру и повторите установку");
                }
            } else if (plugin != null) {
                plugin.status(-1, "Android не предоставил окно подтверждения. Повторите установку");
            }
            return;
        }
        if (plugin != null) {
            plugin.status(status == PackageInstaller.STATUS_SUCCESS ? 0 : -1,
                    status == PackageInstaller.STATUS_FAILURE_ABORTED
                            ? "Установка отменена"
                            : "Android завершил установку с кодом " + status);
        }
    }
}
