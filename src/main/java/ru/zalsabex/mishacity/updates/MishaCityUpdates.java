/*
 * Exposes install_apk to Godot, which installs a newer build of the same package, signed with the
 * same keys, from the app's files directory through a PackageInstaller session. A busy flag turns
 * away calls while an install is in flight. Without permission to install unknown apps, the call
 * opens the settings screen instead. Otherwise a background thread validates the file, copies it
 * into a session and commits it with a PendingIntent aimed at InstallReceiver, which later reports
 * back through status. status emits install_status on the render thread and clears the busy flag
 * for every code except pending-user-action.
 */
package ru.zalsabex.mishacity.updates;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class MishaCityUpdates extends GodotPlugin {
    /**
     * Lets InstallReceiver reach the live plugin without keeping it alive; each constructor call
     * replaces it.
     */
    static WeakReference<MishaCityUpdates> instance = new WeakReference<>(null);
    /**
     * Set when an install_apk call is accepted and cleared on a final status; compareAndSet makes
     * a concurrent second call return instead of opening another session.
     */
    private final AtomicBoolean busy = new AtomicBoolean(false);
    public MishaCityUpdates(Godot godot) {
        super(godot);
        instance = new WeakReference<>(this);
    }
    @Override public String getPluginName() { return "MishaCityUpdates"; }
    @Override public Set<SignalInfo> getPluginSignals() {
        return Collections.singleton(new SignalInfo("install_status", Integer.class, String.class));
    }
    void status(int code, String message) {
        // Pending-user-action keeps busy set because the session still waits on the confirmation
        // screen; every other code ends the attempt.
        if (code != InstallResult.SIGNAL_PENDING_USER_ACTION) busy.set(false);
        // status is called from the staging thread, the UI thread and the receiver, so emission is
        // moved onto Godot's render thread.
        runOnRenderThread(() -> emitSignal("install_status", code, message));
    }
    @UsedByGodot
    public void install_apk(String path) {
        Activity activity = getActivity();
        // With no activity, or with an install already running, the call returns without any
        // signal.
        if (activity == null || !busy.compareAndSet(false, true)) return;
        // busy is cleared before opening settings, because the user has to grant the permission
        // and then call install_apk again.
        if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
            busy.set(false);
            runOnUiThread(() -> {
                try {
                    activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + activity.getPackageName())));
                    status(1, "Разрешите установку обновлений для Мишиного города");
                } catch (Exception e) {
                    status(InstallResult.SIGNAL_ERROR, "Не удалось открыть настройки установки");
                }
            });
            return;
        }
        // Staging reads and copies up to 512 MiB, so it runs off the calling thread.
        new Thread(() -> stage(activity, path), "MishaCity APK install").start();
    }
    private void stage(Activity activity, String sourcePath) {
        PackageInstaller installer = activity.getPackageManager().getPackageInstaller();
        // -1 means no session was created, so the catch block abandons only a real session.
        int sessionId = -1;
        try {
            // Canonicalizing resolves ".." and symlinks before the prefix check, so a path like
            // files/../other fails it.
            File source = new File(sourcePath).getCanonicalFile();
            // The trailing separator keeps a sibling directory such as "files2" from passing
            // startsWith.
            String base = activity.getFilesDir().getCanonicalPath() + File.separator;
            if (!source.getPath().startsWith(base) || !source.isFile() || source.length() > 512L * 1024 * 1024) {
                throw new IllegalArgumentException("Недопустимый файл обновления");
            }
            PackageManager pm = activity.getPackageManager();
            // The same flag is used for both lookups, so the signer fields compared below come
            // from the same API.
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(source.getPath(), flags);
            PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
            if (archive == null || !installed.packageName.equals(archive.packageName)) {
                throw new IllegalArgumentException("Пакет обновления не относится к этой игре");
            }
            long installedCode = Build.VERSION.SDK_INT >= 28 ? installed.getLongVersionCode() : installed.versionCode;
            long archiveCode = Build.VERSION.SDK_INT >= 28 ? archive.getLongVersionCode() : archive.versionCode;
            // An equal version is also rejected: installed 42 and archive 42 gives the "already
            // installed" message.
            if (archiveCode <= installedCode) throw new IllegalArgumentException("Эта версия уже установлена");
            Signature[] installedSigners = Build.VERSION.SDK_INT >= 28 ? installed.signingInfo.getApkContentsSigners() : installed.signatures;
            Signature[] archiveSigners = Build.VERSION.SDK_INT >= 28 ? archive.signingInfo.getApkContentsSigners() : archive.signatures;
            // Arrays.equals is order-sensitive, so both packages must list the same signers in the
            // same order.
            if (installedSigners == null || archiveSigners == null || !Arrays.equals(installedSigners, archiveSigners)) {
                throw new IllegalArgumentException("Подпись обновления отличается от установленной игры");
            }
            PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            params.setAppPackageName(installed.packageName);
            params.setSize(source.length());
            // On API 31+ the session asks for user confirmation, which InstallReceiver handles
            // through STATUS_PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED);
            sessionId = installer.createSession(params);
            try (PackageInstaller.Session session = installer.openSession(sessionId);
                 FileInputStream input = new FileInputStream(source);
                 OutputStream output = session.openWrite("base.apk", 0, source.length())) {
                byte[] buffer = new byte[64 * 1024];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                session.fsync(output);
                // The write stream is closed here, before commit, because a session cannot be
                // committed while its streams are open.
                output.close();
                Intent callback = new Intent(activity, InstallReceiver.class);
                // Putting the session id in the action gives each session a distinct callback
                // intent, which InstallReceiver checks together with the session id extra.
                callback.setAction(activity.getPackageName() + ".UPDATE_RESULT." + sessionId);
                // The installer fills in the status extras, so the intent has to stay mutable.
                int mutableFlag = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0;
                // The sessionId request code plus the per-session action keeps PendingIntents from
                // different sessions apart.
                PendingIntent sender = PendingIntent.getBroadcast(activity, sessionId, callback,
                        PendingIntent.FLAG_UPDATE_CURRENT | mutableFlag);
                session.commit(sender.getIntentSender());
            }
        } catch (Exception failure) {
            // Errors from abandoning are swallowed so that the original failure is still reported.
            if (sessionId >= 0) try {
                installer.abandonSession(sessionId);
            } catch (Exception ignored) {
            }
            // Only validation failures carry their own message to the player; any other exception
            // becomes a generic retry message.
            String message = failure instanceof IllegalArgumentException
                    ? failure.getMessage()
                    : "Android не смог установить обновление. Повторите попытку";
            status(InstallResult.SIGNAL_ERROR, message);
        }
    }
}
