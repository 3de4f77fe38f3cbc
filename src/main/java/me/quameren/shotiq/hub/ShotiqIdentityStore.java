/*
 * Stores the hub's reporter identity and speech-to-text language choice in a private
 * SharedPreferences file, and shows a dialog that collects the identity. Every read through get
 * first runs the legacy migration, which copies a reporter id from the older gallery preferences
 * only when the current one is blank, so callers need no setup call. Writes go through save, which
 * trims every value, falls back to the reporter id for a blank external id, and mirrors the
 * reporter id into the legacy file. Language modes all pass through one builder, so an unknown or
 * blank mode becomes the automatic Japanese/Korean/English setting.
 */
package me.quameren.shotiq.hub;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * Has only static members, and the private constructor keeps it from being instantiated.
 */
public final class ShotiqIdentityStore {
    private static final String PREF_NAME = "shotiq_hub_identity";
    private static final String KEY_REPORTER_ID = "reporter_id";
    private static final String KEY_OWNER_KEY = "owner_key";
    private static final String KEY_USER_MAIL = "user_mail";
    private static final String KEY_EXTERNAL_USER_ID = "external_user_id";
    private static final String KEY_STT_LANGUAGE_MODE = "stt_language_mode";
    public static final String STT_MODE_JA = "ja-JP";
    public static final String STT_MODE_KO = "ko-KR";
    public static final String STT_MODE_EN = "en-US";
    public static final String STT_MODE_AUTO_JA_KO_EN = "auto_ja_ko_en";
    /**
     * Older preferences file that the migration reads and every save writes again, always under
     * the literal key reporter_id.
     */
    private static final String LEGACY_GALLERY_PREF = "shotiq_hub_gallery";

    private ShotiqIdentityStore() { }

    /**
     * Migrates first, then reads all four values; a missing key comes back as an empty string,
     * never null, because each read has an empty default and passes through trim.
     */
    public static Identity get(Context context) {
        migrateLegacyGalleryReporterIdIfNeeded(context);
        SharedPreferences prefs =
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return new Identity(
                trim(prefs.getString(KEY_REPORTER_ID, "")),
                trim(prefs.getString(KEY_OWNER_KEY, "")),
                trim(prefs.getString(KEY_EXTERNAL_USER_ID, "")),
                trim(prefs.getString(KEY_USER_MAIL, ""))
        );
    }

    /**
     * Each call re-reads preferences through get, so it can also trigger the migration.
     */
    public static boolean hasReporterId(Context context) {
        return !getReporterId(context).isEmpty();
    }

    public static String getReporterId(Context context) {
        return get(context).reporterId;
    }

    public static String getOwnerKey(Context context) {
        return get(context).ownerKey;
    }

    /**
     * Passes the reporter id as the external user id and null as the mail, which trim turns into
     * an empty string, so any stored mail is replaced by an empty one.
     */
    public static void save(Context context, String reporterId, String ownerKey) {
        save(context, reporterId, ownerKey, reporterId, null);
    }

    public static void save(
            Context context,
            String reporterId,
            String ownerKey,
            String externalUserId,
            String userMail
    ) {
        String normalizedReporterId = trim(reporterId);
        String normalizedOwnerKey = trim(ownerKey);
        String normalizedExternalUserId = trim(externalUserId);
        String normalizedUserMail = trim(userMail);
        // Example: save(ctx, " alice ", "", "  ", null) stores reporter_id and external_user_id
        // both as "alice" and user_mail as "".
        if (normalizedExternalUserId.isEmpty()) {
            normalizedExternalUserId = normalizedReporterId;
        }
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a get right after this sees the new values.
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_REPORTER_ID, normalizedReporterId)
                .putString(KEY_OWNER_KEY, normalizedOwnerKey)
                .putString(KEY_EXTERNAL_USER_ID, normalizedExternalUserId)
                .putString(KEY_USER_MAIL, normalizedUserMail)
                .apply();
        // The same value is written even when it is empty, so a cleared reporter id cannot be
        // brought back from the legacy copy by the migration.
        context.getSharedPreferences(LEGACY_GALLERY_PREF, Context.MODE_PRIVATE)
                .edit()
                .putString("reporter_id", normalizedReporterId)
                .apply();
    }

    /**
     * With nothing stored, the default is the auto mode; a stored value still goes through the
     * builder, so an unrecognized string also gives the auto setting.
     */
    public static SttLanguageSetting getSttLanguageSetting(Context context) {
        String mode = trim(
                context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .getString(KEY_STT_LANGUAGE_MODE, STT_MODE_AUTO_JA_KO_EN)
        );
        return buildSttLanguageSetting(mode);
    }

    /**
     * Stores the builder's canonical mode, not the raw argument, so "fr-FR" or null is saved as
     * auto_ja_ko_en.
     */
    public static void saveSttLanguageMode(Context context, String mode) {
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_STT_LANGUAGE_MODE, buildSttLanguageSetting(mode).mode)
                .apply();
    }

    /**
     * Builds a new array on each call, in a fixed order of Japanese, Korean, English, then auto;
     * these four modes are the only values saveSttLanguageMode keeps unchanged.
     */
    public static SttLanguageSetting[] getSttLanguageOptions() {
        return new SttLanguageSetting[] {
                buildSttLanguageSetting(STT_MODE_JA),
                buildSttLanguageSetting(STT_MODE_KO),
                buildSttLanguageSetting(STT_MODE_EN),
                buildSttLanguageSetting(STT_MODE_AUTO_JA_KO_EN)
        };
    }

    /**
     * Matching is exact after trimming, so " ko-KR " maps to Korean while "ko" or "KO-KR" falls
     * through to auto.
     */
    private static SttLanguageSetting buildSttLanguageSetting(String mode) {
        String normalized = trim(mode);
        if (STT_MODE_JA.equals(normalized)) {
            return new SttLanguageSetting(
                    STT_MODE_JA,
                    "日本語",
                    STT_MODE_JA,
                    new String[0]
            );
        }
        if (STT_MODE_KO.equals(normalized)) {
            return new SttLanguageSetting(
                    STT_MODE_KO,
                    "한국어",
                    STT_MODE_KO,
                    new String[0]
            );
        }
        if (STT_MODE_EN.equals(normalized)) {
            return new SttLanguageSetting(
                    STT_MODE_EN,
                    "English",
                    STT_MODE_EN,
                    new String[0]
            );
        }
        // Uses Japanese as the primary language with Korean and English as alternatives, so
        // hasAlternatives is true for this setting and for none of the three single-language ones.
        return new SttLanguageSetting(
                STT_MODE_AUTO_JA_KO_EN,
                "Auto JP/KR/EN",
                STT_MODE_JA,
                new String[] { STT_MODE_KO, STT_MODE_EN }
        );
    }

    /**
     * Blocking identity prompt. OK only saves and closes when the reporter id is non-blank, and a
     * cancel tap, back or a tap outside runs onCancel.
     */
    public static void showRequiredIdentityDialog(
            Activity activity,
            String title,
            String message,
            Identity currentIdentity,
            Runnable onSaved,
            Runnable onCancel
    ) {
        // A null identity falls back to the stored values, which also runs the migration.
        Identity current = currentIdentity != null ? currentIdentity : get(activity);
        LinearLayout container = new LinearLayout(activity);
        container.setOrientation(LinearLayout.VERTICAL);
        // Converts 18dp to pixels; the top padding is half of that and the bottom is zero, so at
        // density 2.0 the sides get 36px and the top 18px.
        int pad = dp(activity, 18);
        container.setPadding(pad, pad / 2, pad, 0);

        EditText reporterInput = new EditText(activity);
        reporterInput.setSingleLine(true);
        reporterInput.setHint("reporter_id / email");
        reporterInput.setText(current.reporterId);
        container.addView(reporterInput);

        EditText ownerInput = new EditText(activity);
        ownerInput.setSingleLine(true);
        ownerInput.setHint("owner_key (optional)");
        ownerInput.setText(current.ownerKey);
        container.addView(ownerInput);

        // The positive button gets a null listener here, so clicking it does not dismiss the
        // dialog by default; the real handler is attached once the dialog is shown.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setView(container)
                .setPositiveButton("OK", null)
                .setNegativeButton("CANCEL", (d, which) -> {
                    if (onCancel != null) {
                        onCancel.run();
                    }
                })
                .setOnCancelListener(d -> { if (onCancel != null) onCancel.run(); })
                .create();
        // The button is looked up in the show callback because the dialog's buttons are only ready
        // once it has been shown.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(v -> {
                    // Input is trimmed here and again in save; the owner key may stay blank.
                    String reporterId = reporterInput.getText() == null
                            ? ""
                            : reporterInput.getText().toString().trim();
                    String ownerKey = ownerInput.getText() == null
                            ? ""
                            : ownerInput.getText().toString().trim();
                    // Returning without dismissing keeps the dialog open so the user can enter an
                    // id.
                    if (reporterId.isEmpty()) {
                        Toast.makeText(activity, "reporter_idがありません", Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Saving happens before dismiss and onSaved, so the callback can read the new
                    // identity through get.
                    save(activity, reporterId, ownerKey);
                    dialog.dismiss();
                    if (onSaved != null) {
                        onSaved.run();
                    }
                }));
        dialog.show();
    }

    /**
     * Copies only when the current reporter id is blank and the legacy one is not; the owner key
     * is stored empty and the external id equals the legacy id.
     */
    private static void migrateLegacyGalleryReporterIdIfNeeded(Context context) {
        String current = trim(context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                .getString(KEY_REPORTER_ID, ""));
        if (!current.isEmpty()) {
            return;
        }
        String legacy = trim(context.getSharedPreferences(LEGACY_GALLERY_PREF, Context.MODE_PRIVATE)
                .getString("reporter_id", ""));
        if (!legacy.isEmpty()) {
            save(context, legacy, "", legacy, null);
        }
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Example: 18 at density 2.75 gives round(49.5) = 50 pixels.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static final class SttLanguageSetting {
        public final String mode;
        public final String displayName;
        public final String primaryLanguage;
        public final String[] alternativeLanguages;

        SttLanguageSetting(String mode, String displayName, String primaryLanguage, String[] alternativeLanguages) {
            this.mode = mode;
            this.displayName = displayName;
            this.primaryLanguage = primaryLanguage;
            // A null alternatives array becomes empty, so hasAlternatives never needs a null
            // check.
            this.alternativeLanguages = alternativeLanguages == null ? new String[0] : alternativeLanguages;
        }

        public boolean hasAlternatives() {
            return alternativeLanguages.length > 0;
        }
    }

    /**
     * Holds the values as they were when get ran; later saves do not change an existing instance.
     */
    public static final class Identity {
        public final String reporterId;
        public final String ownerKey;
        public final String externalUserId;
        public final String userMail;

        Identity(String reporterId, String ownerKey, String externalUserId, String userMail) {
            this.reporterId = reporterId;
            this.ownerKey = ownerKey;
            this.externalUserId = externalUserId;
            this.userMail = userMail;
        }

        /**
         * Checks for null and blank itself because the constructor accepts any value, although get
         * always passes trimmed, non-null strings.
         */
        public boolean hasReporterId() {
            return reporterId != null && !reporterId.trim().isEmpty();
        }
    }
}
