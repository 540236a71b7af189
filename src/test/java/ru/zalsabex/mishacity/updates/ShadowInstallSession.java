// Stands in for the device's installer, which waits for the player: Robolectric's session reports
// success at once on commit, with no status extras. This one only keeps the committed IntentSender,
// and tests answer through it as Android does.
package ru.zalsabex.mishacity.updates;

import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class ShadowInstallSession extends ShadowPackageInstaller.ShadowSession {
    /**
     * Static and volatile: the plugin commits from a thread other than the test's, and tests poll
     * this field until it is set. Tests reset it before each run.
     */
    static volatile IntentSender committed;

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        committed = statusReceiver;
    }
}
