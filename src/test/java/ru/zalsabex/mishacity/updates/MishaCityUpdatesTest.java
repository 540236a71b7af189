/*
 * Tests the plugin against Robolectric's package manager, using small files whose package info is
 * registered by hand. Each test starts from loadPlugin, which builds a fresh activity, the plugin
 * class named in the manifest, granted install permission and the game installed at version 1
 * signed by "game". update() writes a file and registers the archive info Android would report,
 * install() calls install_apk by reflection, and installer answers go back through the
 * IntentSender that ShadowInstallSession keeps. Assertions read install_status signals, a code and
 * a message, from the Godot queue.
 */
package ru.zalsabex.mishacity.updates;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class MishaCityUpdatesTest {
    private Activity activity;
    private String game;
    private Godot godot;
    private GodotPlugin plugin;
    private ShadowPackageManager packages;

    @Before
    public void loadPlugin() throws Exception {
        // committed is static and outlives a test; without this reset, committed() would return
        // the previous test's sender.
        ShadowInstallSession.committed = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        game = activity.getPackageName();
        godot = new Godot(activity);
        String className = activity.getPackageManager().getApplicationInfo(game, PackageManager.GET_META_DATA)
                .metaData.getString("org.godotengine.plugin.v2.MishaCityUpdates");
        plugin = (GodotPlugin) Class.forName(className).getConstructor(Godot.class).newInstance(godot);
        packages = shadowOf(activity.getPackageManager());
        // Granted by default so that only asksThePlayerToAllowInstallsFirst takes the permission
        // branch.
        packages.setCanRequestPackageInstalls(true);
        PackageInfo installed = packages.getInternalMutablePackageInfo(game);
        installed.setLongVersionCode(1);
        // Version 1 signed by "game": an update must have a higher version code and the same
        // signer, as the refusal test checks.
        installed.signingInfo = signedBy("game");
    }

    private static SigningInfo signedBy(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer.getBytes())});
        return info;
    }

    private static File file(File dir, String name) throws Exception {
        // Only the two ZIP signature bytes: what the plugin learns about the file comes from
        // registered archive info, and an unregistered one reads as not this game's package.
        return Files.write(new File(dir, name).toPath(), new byte[] {'P', 'K'}).toFile();
    }

    /** An update in the files dir, with the answer Android gives for it. */
    private String update(String name, String packageName, long versionCode, String signer) throws Exception {
        File apk = file(activity.getFilesDir(), name);
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        // Robolectric then answers getPackageArchiveInfo for this canonical path with archive
        // instead of reading the file.
        packages.setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        return apk.getPath();
    }

    private void install(String path) throws Exception {
        plugin.getClass().getMethod("install_apk", String.class).invoke(plugin, path);
    }

    private void assertSignal(int code, String message) throws Exception {
        // Waits up to 10 s; with no signal, poll gives null and the array comparison fails.
        Object[] signal = godot.signals.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new Object[] {"install_status", code, message}, signal);
    }

    private IntentSender committed() throws Exception {
        // Allows up to 1000 × 10 ms = 10 s for the plugin to commit.
        for (int i = 0; i < 1000 && ShadowInstallSession.committed == null; i++) Thread.sleep(10);
        assertNotNull("no session committed", ShadowInstallSession.committed);
        return ShadowInstallSession.committed;
    }

    private int session() throws Exception {
        committed();
        return activity.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
    }

    /** Answers as Android's installer does, through the IntentSender that the plugin committed. */
    private void answer(int status, int session, Intent confirmation) throws Exception {
        // confirmation may be null, as in the test where Android gives no confirmation window.
        committed().sendIntent(activity, 0, new Intent().putExtra(EXTRA_STATUS, status)
                .putExtra(EXTRA_SESSION_ID, session).putExtra(Intent.EXTRA_INTENT, confirmation), null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void godotLoadsThePluginFromTheManifest() throws Exception {
        assertEquals("MishaCityUpdates", plugin.getPluginName());
        assertEquals(1, plugin.getPluginSignals().size());
        assertNotNull(plugin.getClass().getMethod("install_apk", String.class).getAnnotation(UsedByGodot.class));
    }

    @Test
    public void asksThePlayerToAllowInstallsFirst() throws Exception {
        packages.setCanRequestPackageInstalls(false);
        install(update("update.apk", game, 2, "game"));
        // Code 1 asks for permission; the plugin also opens the unknown-sources settings screen
        // for this package only.
        assertSignal(1, "Разрешите установку обновлений для Мишиного города");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + game, settings.getDataString());
    }

    @Test
    public void refusesUpdatesThatAreNotNewerGameBuildsFromItsKey() throws Exception {
        String invalid = "Недопустимый файл обновления";
        // Refused as invalid in turn: a file outside the files dir, a missing one, and one of 512
        // MiB + 1 byte (536870913 bytes), so the size limit is at most 512 MiB.
        install(file(activity.getCacheDir(), "update.apk").getPath());
        assertSignal(-1, invalid);
        install(new File(activity.getFilesDir(), "missing.apk").getPath());
        assertSignal(-1, invalid);
        File huge = new File(activity.getFilesDir(), "huge.apk");
        try (RandomAccessFile file = new RandomAccessFile(huge, "rw")) {
            file.setLength(512L * 1024 * 1024 + 1);
        }
        install(huge.getPath());
        assertSignal(-1, invalid);
        huge.delete();

        // An unregistered file in the files dir gets the same answer as another package's update.
        install(file(activity.getFilesDir(), "unreadable.apk").getPath());
        assertSignal(-1, "Пакет обновления не относится к этой игре");
        install(update("other.apk", "com.example.other", 2, "game"));
        assertSignal(-1, "Пакет обновления не относится к этой игре");
        // Version code 1 equals the installed one, so an update must be strictly newer.
        install(update("same.apk", game, 1, "game"));
        assertSignal(-1, "Эта версия уже установлена");
        install(update("resigned.apk", game, 2, "someone else"));
        assertSignal(-1, "Подпись обновления отличается от установленной игры");
        assertEquals(0, activity.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void commitsAGoodUpdateAndReportsTheInstallerResult() throws Exception {
        install(update("update.apk", game, 2, "game"));
        int session = session();
        // STATUS_PENDING_USER_ACTION is -1, hence status=-1 in the message; the plugin starts the
        // confirmation intent and reports code 2.
        answer(STATUS_PENDING_USER_ACTION, session, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        assertEquals("android.content.pm.action.CONFIRM_INSTALL",
                shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertSignal(2, "Подтвердите установку в системном окне Android.\nДиагностика Android: status=-1, session=" + session);
        answer(STATUS_SUCCESS, session, null);
        // Success gives code 0 with status=0 and the same session id.
        assertSignal(0, "Обновление установлено.\nДиагностика Android: status=0, session=" + session);
    }

    @Test
    public void ignoresASecondInstallUntilTheFirstEnds() throws Exception {
        install(update("update.apk", game, 2, "game"));
        int session = session();
        String missing = new File(activity.getFilesDir(), "missing.apk").getPath();
        // While the first session is open, even a missing file gives no signal within 500 ms.
        install(missing);
        assertNull(godot.signals.poll(500, TimeUnit.MILLISECONDS));
        answer(STATUS_FAILURE_ABORTED, session, null);
        // STATUS_FAILURE_ABORTED is 3; code -1 ends the first install, and the next call is
        // handled again.
        assertSignal(-1, "Установка отменена. Можно повторить обновление.\nДиагностика Android: status=3, session=" + session);
        install(missing);
        assertSignal(-1, "Недопустимый файл обновления");
    }

    @Test
    public void receiverIgnoresForeignCallbacksAndReportsAMissingConfirmation() throws Exception {
        install(update("update.apk", game, 2, "game"));
        int session = session();
        // The session id is one off, so the plugin ignores this answer.
        answer(STATUS_SUCCESS, session + 1, null);
        // Right session and status but an action of another form, sent straight to
        // InstallReceiver; the null poll below shows it is ignored too.
        activity.sendBroadcast(new Intent(game + ".OTHER." + session).setClass(activity, InstallReceiver.class)
                .putExtra(EXTRA_STATUS, STATUS_SUCCESS).putExtra(EXTRA_SESSION_ID, session));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(godot.signals.poll(500, TimeUnit.MILLISECONDS));
        // Pending user action without a confirmation intent ends the install with code -1.
        answer(STATUS_PENDING_USER_ACTION, session, null);
        assertSignal(-1, "Android не предоставил окно подтверждения. Повторите установку\n"
                + "Диагностика Android: status=-1, session=" + session);
    }
}
