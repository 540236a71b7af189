/*
 * Runs the plugin from a Robolectric test the way the Godot host would, against real APK files
 * named by the installed and apk system properties. The shadow package manager is made to report
 * the installed APK's version code and v1 signers for the game. The update is copied into the
 * files dir and registered, and install_apk is then called by reflection, first before install
 * permission is granted and then after it. If a session is committed, the installer's two answers
 * are played back through the IntentSender kept in ShadowInstallSession. Signals are printed from
 * the godot field's queue, not asserted.
 */
package ru.zalsabex.mishacity.updates;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Runs the plugin as the game does, with Godot's part done here:
 * mvn test -Dtest=GodotHostExample -Dinstalled=GAME.apk -Dapk=UPDATE.apk
 */
@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    private Godot godot;

    @Test
    public void installUpdate() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PackageManager pm = activity.getPackageManager();
        ShadowPackageManager device = shadowOf(pm);

        // The device's part that Robolectric lacks: the installed game and the downloaded update.
        String installedPath = System.getProperty("installed");
        PackageInfo installed = device.getInternalMutablePackageInfo(activity.getPackageName());
        // The version code comes from the installed APK itself, so the plugin compares the update
        // against that real build.
        installed.setLongVersionCode(pm.getPackageArchiveInfo(installedPath, 0).getLongVersionCode());
        installed.signingInfo = signers(new File(installedPath));
        // With no apk property the path stays empty, fails the isFile check and reaches the plugin
        // unchanged.
        String path = System.getProperty("apk", "");
        if (new File(path).isFile()) {
            // The copy goes to the files dir; MishaCityUpdatesTest shows that a file in the cache
            // dir is refused as invalid.
            File stored = new File(activity.getFilesDir(), new File(path).getName());
            Files.copy(new File(path).toPath(), stored.toPath(), StandardCopyOption.REPLACE_EXISTING);
            PackageInfo archive = pm.getPackageArchiveInfo(stored.getPath(), 0);
            SigningInfo signers = signers(stored);
            if (archive != null) archive.signingInfo = signers;
            // Keyed by canonical path, as update() in MishaCityUpdatesTest also does; an update
            // without v1 signers is registered with null rather than as an archive without
            // signers.
            device.setPackageArchiveInfo(stored.getCanonicalPath(), signers == null ? null : archive);
            path = stored.getPath();
        }

        // Godot's part: the plugin named in the manifest, its methods marked @UsedByGodot.
        godot = new Godot(activity);
        String className = pm.getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("org.godotengine.plugin.v2.MishaCityUpdates");
        Object plugin = Class.forName(className).getConstructor(Godot.class).newInstance(godot);
        Method installApk = null;
        for (Method method : plugin.getClass().getMethods()) {
            // getMethods includes inherited public methods; if none matches, installApk stays null
            // and the first invoke throws NullPointerException.
            if (method.isAnnotationPresent(UsedByGodot.class) && method.getName().equals("install_apk")) installApk = method;
        }

        // Install permission is not granted yet, so MishaCityUpdatesTest expects status 1 and a
        // settings screen start here.
        installApk.invoke(plugin, path);
        printSignals();
        System.out.println("started " + shadowOf(activity).getNextStartedActivity());
        device.setCanRequestPackageInstalls(true);
        installApk.invoke(plugin, path);
        // Waits up to 1000 × 10 ms = 10 s for either a signal, such as a refusal, or a committed
        // session, without relying on install_apk having finished when it returns.
        for (int i = 0; i < 1000 && godot.signals.isEmpty() && ShadowInstallSession.committed == null; i++) Thread.sleep(10);
        printSignals();
        if (ShadowInstallSession.committed == null) return;

        // Android's installer: it asks the player to confirm, and the player does.
        int session = pm.getPackageInstaller().getMySessions().get(0).getSessionId();
        answer(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session)
                .putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL")));
        System.out.println("started " + shadowOf(activity.getApplication()).getNextStartedActivity());
        answer(activity, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
    }

    private void answer(Activity activity, Intent result) throws Exception {
        ShadowInstallSession.committed.sendIntent(activity, 0, result, null, null);
        // The result is delivered on the main looper, so it reaches the plugin only once the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        printSignals();
    }

    private void printSignals() throws Exception {
        // Each poll waits up to one second, so the loop always ends with a one-second wait after
        // the last signal.
        for (Object[] signal; (signal = godot.signals.poll(1, TimeUnit.SECONDS)) != null; ) {
            System.out.println(signal[0] + " " + signal[1] + " " + signal[2]);
        }
    }

    /** The signers of the APK's v1 (JAR) signature; null for an APK without one, as Android answers. */
    private static SigningInfo signers(File apk) throws Exception {
        Signature[] signatures = null;
        // verify=true makes JarFile check signatures; an entry's certificates are known only after
        // its bytes are read to the end, hence readAllBytes.
        try (JarFile jar = new JarFile(apk, true)) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                // META-INF holds the signature files themselves, which are not signed entries.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream input = jar.getInputStream(entry)) {
                    input.readAllBytes();
                }
                // A single unsigned entry makes the whole APK count as unsigned.
                if (entry.getCertificates() == null) return null;
                // The first certificate of each entry is kept, so the last entry read wins; an APK
                // with no entries outside META-INF gives null below.
                signatures = new Signature[] {new Signature(entry.getCertificates()[0].getEncoded())};
            }
        }
        if (signatures == null) return null;
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(signatures);
        return info;
    }
}
