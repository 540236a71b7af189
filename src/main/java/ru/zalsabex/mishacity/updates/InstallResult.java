/*
 * Turns Android PackageInstaller session outcomes into a three-way signal code plus a Russian
 * user-facing message with a diagnostics tail, and recognises broadcast actions that belong to
 * this app's update sessions. fromAndroid and confirmationFailure both append the same block built
 * by diagnostics. isOwnCallback accepts only actions of the form package name + ".UPDATE_RESULT."
 * + a positive decimal session id, optionally matched against an expected id.
 */
package ru.zalsabex.mishacity.updates;

import android.content.pm.PackageInstaller;

final class InstallResult {
    static final String EXTRA_LEGACY_STATUS = "android.content.pm.extra.LEGACY_STATUS";

    /**
     * Any installer status other than success or pending user action collapses to SIGNAL_ERROR, so
     * callers only ever see these three values.
     */
    private static final int SIGNAL_SUCCESS = 0;
    static final int SIGNAL_PENDING_USER_ACTION = 2;
    static final int SIGNAL_ERROR = -1;

    final int signalCode;
    final String message;

    private InstallResult(int signalCode, String message) {
        this.signalCode = signalCode;
        this.message = message;
    }

    /**
     * Picks the message text and the signal from the same status; the nullable legacy status and
     * session id are omitted from the diagnostics when null.
     */
    static InstallResult fromAndroid(
            int status,
            String statusMessage,
            Integer legacyStatus,
            Integer sessionId
    ) {
        String ruMessage;
        switch (status) {
            case PackageInstaller.STATUS_SUCCESS:
                ruMessage = "Обновление установлено.";
                break;
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                ruMessage = "Подтвердите установку в системном окне Android.";
                break;
            case PackageInstaller.STATUS_FAILURE_ABORTED:
                ruMessage = "Установка отменена. Можно повторить обновление.";
                break;
            case PackageInstaller.STATUS_FAILURE_BLOCKED:
                ruMessage = "Android заблокировал установку настройками устройства или проверкой безопасности.";
                break;
            case PackageInstaller.STATUS_FAILURE_CONFLICT:
                ruMessage = "Обновление конфликтует с установленным приложением: возможна несовместимость подписи или разрешений.";
                break;
            case PackageInstaller.STATUS_FAILURE_INCOMPATIBLE:
                ruMessage = "Обновление несовместимо с устройством: проверьте версию Android и поддержку архитектуры APK.";
                break;
            case PackageInstaller.STATUS_FAILURE_INVALID:
                ruMessage = "Android отклонил APK: файл, подпись или состав пакета не прошли проверку.";
                break;
            case PackageInstaller.STATUS_FAILURE_STORAGE:
                ruMessage = "Android не смог записать обновление: не хватает места или хранилище недоступно. Проверьте свободное место.";
                break;
            case PackageInstaller.STATUS_FAILURE_TIMEOUT:
                ruMessage = "Android не завершил установку за отведённое время. Повторите попытку.";
                break;
            // Covers the generic STATUS_FAILURE and any status code not listed above.
            default:
                ruMessage = "Android не смог завершить установку обновления.";
                break;
        }
        // For example, STATUS_FAILURE_STORAGE gets its own message but still maps to SIGNAL_ERROR.
        int signal = status == PackageInstaller.STATUS_SUCCESS
                ? SIGNAL_SUCCESS
                : status == PackageInstaller.STATUS_PENDING_USER_ACTION
                        ? SIGNAL_PENDING_USER_ACTION : SIGNAL_ERROR;
        // With STATUS_SUCCESS (0) and no extras, the message is the success text followed by
        // "\nДиагностика Android: status=0".
        return new InstallResult(signal, ruMessage + diagnostics(status, statusMessage, legacyStatus, sessionId));
    }

    static InstallResult confirmationFailure(
            String prefix,
            String statusMessage,
            Integer legacyStatus,
            Integer sessionId,
            Exception error
    ) {
        // The diagnostics always report STATUS_PENDING_USER_ACTION whatever happened, and the
        // result is always SIGNAL_ERROR.
        String message = prefix + diagnostics(
                PackageInstaller.STATUS_PENDING_USER_ACTION, statusMessage, legacyStatus, sessionId);
        if (error != null) {
            message += "\nОкно Android: " + error.getClass().getSimpleName();
            // A null or blank exception message is skipped, leaving only the exception class name.
            if (error.getMessage() != null && !error.getMessage().trim().isEmpty()) {
                message += ": " + error.getMessage();
            }
        }
        return new InstallResult(SIGNAL_ERROR, message);
    }

    private static String diagnostics(
            int status,
            String statusMessage,
            Integer legacyStatus,
            Integer sessionId
    ) {
        // Status always appears; legacy and session are added only when non-null, and
        // statusMessage goes on its own line only when non-blank, e.g. status=1 with session 42
        // gives "status=1, session=42".
        String value = "\nДиагностика Android: status=" + status;
        if (legacyStatus != null) {
            value += ", legacy=" + legacyStatus;
        }
        if (sessionId != null) {
            value += ", session=" + sessionId;
        }
        if (statusMessage != null && !statusMessage.trim().isEmpty()) {
            value += "\nСообщение Android: " + statusMessage;
        }
        return value;
    }

    static boolean isOwnCallback(String packageName, String action, Integer sessionId) {
        // An empty package name would make the prefix just ".UPDATE_RESULT.", which other apps'
        // actions could match.
        if (packageName == null || packageName.isEmpty() || action == null) {
            return false;
        }
        String prefix = packageName + ".UPDATE_RESULT.";
        if (!action.startsWith(prefix)) {
            return false;
        }
        String rawSession = action.substring(prefix.length());
        if (rawSession.isEmpty()) {
            return false;
        }
        // Checking for ASCII digits first rejects signs, spaces and non-ASCII digits that parseInt
        // might otherwise accept.
        for (int i = 0; i < rawSession.length(); i++) {
            char value = rawSession.charAt(i);
            if (value < '0' || value > '9') {
                return false;
            }
        }
        // Digit-only text can still overflow int, e.g. "99999999999", which parseInt rejects with
        // NumberFormatException, so the result is false.
        try {
            int callbackSession = Integer.parseInt(rawSession);
            // Session 0 is rejected; a null expected id accepts any positive id, otherwise
            // "pkg.UPDATE_RESULT.17" matches only sessionId 17.
            return callbackSession > 0
                    && (sessionId == null || sessionId == callbackSession);
        } catch (NumberFormatException exception) {
            return false;
        }
    }
}
