package ru.zalsabex.mishacity.updates;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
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
    private Godot godot;
    private GodotPlugin plugin;
    private ShadowPackageManager packages;

    @Before
    public void loadPlugin() throws Exception {
        ShadowInstallSession.committed = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        godot = new Godot(activity);
        String className = activity.getPackageManager()
                .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA)
                .metaData.getString("org.godotengine.plugin.v2.MishaCityUpdates");
        plugin = (GodotPlugin) Class.forName(className).getConstructor(Godot.class).newInstance(godot);
        packages = shadowOf(activity.getPackageManager());
        PackageInfo installed = packages.getInternalMutablePackageInfo(activity.getPackageName());
        installed.setLongVersionCode(1);
        installed.signingInfo = signedBy("game");
    }

    private static SigningInfo signedBy(String signer) {
        SigningInfo info = new SigningInfo();
        shadowOf(info).setSignatures(new Signature[] {new Signature(signer.getBytes())});
        return info;
    }

    private String update(String name, String packageName, long versionCode, String signer) throws Exception {
        File apk = new File(activity.getFilesDir(), name);
        Files.write(apk.toPath(), new byte[] {'P', 'K'});
        PackageInfo archive = new PackageInfo();
        archive.packageName = packageName;
        archive.setLongVersionCode(versionCode);
        archive.signingInfo = signedBy(signer);
        packages.setPackageArchiveInfo(apk.getCanonicalPath(), archive);
        return apk.getPath();
    }

    private void install(String path) throws Exception {
        plugin.getClass().getMethod("install_apk", String.class).invoke(plugin, path);
    }

    private void assertSignal(int code, String message) throws Exception {
        Object[] signal = godot.signals.poll(10, TimeUnit.SECONDS);
        assertNotNull("no signal", signal);
        assertArrayEquals(new Object[] {"install_status", code, message}, signal);
    }

    private IntentSender committed() throws Exception {
        for (int i = 0; i < 1000 && ShadowInstallSession.committed == null; i++) Thread.sleep(10);
        assertNotNull("no session committed", ShadowInstallSession.committed);
        return ShadowInstallSession.committed;
    }

    private int session() throws Exception {
        committed();
        return activity.getPackageManager().getPackageInstaller().getMySessions().get(0).getSessionId();
    }

    /** Answers as Android's installer does, through the IntentSender that the plugin committed. */
    private void answer(int status, Intent extras) throws Exception {
        committed().sendIntent(activity, 0, extras.putExtra(PackageInstaller.EXTRA_STATUS, status), null, null);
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
        install(update("update.apk", activity.getPackageName(), 2, "game"));
        assertSignal(1, "Разрешите установку обновлений для Мишиного города");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:" + activity.getPackageName(), settings.getDataString());
    }

    @Test
    public void refusesUpdatesThatAreNotNewerGameBuildsFromItsKey() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        String invalid = "Недопустимый файл обновления";
        File outside = new File(activity.getCacheDir(), "update.apk");
        Files.write(outside.toPath(), new byte[] {'P', 'K'});
        install(outside.getPath());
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

        String foreign = "Пакет обновления не относится к этой игре";
        File unreadable = new File(activity.getFilesDir(), "unreadable.apk");
        Files.write(unreadable.toPath(), new byte[] {'P', 'K'});
        install(unreadable.getPath());
        assertSignal(-1, foreign);
        install(update("other.apk", "com.example.other", 2, "game"));
        assertSignal(-1, foreign);

        install(update("same.apk", activity.getPackageName(), 1, "game"));
        assertSignal(-1, "Эта версия уже установлена");
        install(update("resigned.apk", activity.getPackageName(), 2, "someone else"));
        assertSignal(-1, "Подпись обновления отличается от установленной игры");
        assertEquals(0, activity.getPackageManager().getPackageInstaller().getMySessions().size());
    }

    @Test
    public void commitsAGoodUpdateAndReportsTheInstallerResult() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        install(update("update.apk", activity.getPackageName(), 2, "game"));
        int session = session();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, session).putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
        assertSignal(2, "Подтвердите установку в системном окне Android.\nДиагностика Android: status=-1, session=" + session);
        answer(PackageInstaller.STATUS_SUCCESS, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
        assertSignal(0, "Обновление установлено.\nДиагностика Android: status=0, session=" + session);
    }

    @Test
    public void ignoresASecondInstallUntilTheFirstEnds() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        install(update("update.apk", activity.getPackageName(), 2, "game"));
        int session = session();
        String missing = new File(activity.getFilesDir(), "missing.apk").getPath();
        install(missing);
        assertNull(godot.signals.poll(500, TimeUnit.MILLISECONDS));
        answer(PackageInstaller.STATUS_FAILURE_ABORTED, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session));
        assertSignal(-1, "Установка отменена. Можно повторить обновление.\nДиагностика Android: status=3, session=" + session);
        install(missing);
        assertSignal(-1, "Недопустимый файл обновления");
    }

    @Test
    public void receiverIgnoresForeignCallbacksAndReportsAMissingConfirmation() throws Exception {
        packages.setCanRequestPackageInstalls(true);
        install(update("update.apk", activity.getPackageName(), 2, "game"));
        int session = session();
        answer(PackageInstaller.STATUS_SUCCESS, new Intent().putExtra(PackageInstaller.EXTRA_SESSION_ID, session + 1));
        activity.sendBroadcast(new Intent(activity.getPackageName() + ".OTHER." + session)
                .setClass(activity, InstallReceiver.class)
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(godot.signals.poll(500, TimeUnit.MILLISECONDS));
        answer(PackageInstaller.STATUS_PENDING_USER_ACTION, new Intent());
        assertSignal(-1, "Android не предоставил окно подтверждения. Повторите установку\nДиагностика Android: status=-1");
    }
}
