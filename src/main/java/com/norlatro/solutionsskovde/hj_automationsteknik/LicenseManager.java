/*
 * Decides whether the app is licensed on this device by comparing a stored or entered key with a
 * key derived locally from the first eight characters of the Android ID. authorizationCheck reads
 * the saved key. If it fails, a dialog lets the user buy a license in the browser, fetch the key
 * from a server, copy or share the device code, or type a key by hand. Every path that accepts a
 * key stores it in SharedPreferences, sets approved and notifies the listeners. The expected key
 * is a SHA-256 digest of the device id plus SECRET, written in a 56-character alphabet and cut
 * into four dash-separated groups of four.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class LicenseManager {
    /**
     * Copy-on-write, so a listener can remove itself while notifyLicenseChanged iterates.
     */
    private final CopyOnWriteArrayList<LicenseListener> listeners = new CopyOnWriteArrayList<>();

    /** Callback till UI */
    public interface LicenseListener {
        void onLicenseStatusChanged(boolean approved);
    }

    private static final String SECRET = "LICENSE_SECRET_PLACEHOLDER";

    /**
     * 56 characters without I, O, l, o, 0 or 1. A character's index is its digit value in
     * baseNEncode, so A stands for zero.
     */
    private static final String ALPHABET =
            "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";

    private static final String spNameString = "Authorization";
    private static final String spKeyIDString = "Authorization_id";

    /**
     * Static because generateLicense and isLicenseValid are static. It is set by each constructor
     * call and is null until the first one runs.
     */
    static String android_id;
    private String correctIdAll;
    /**
     * Shown to the user, appended to the buy and share links, and sent to the server;
     * DeviceChecksumUtil derives it from android_id.
     */
    String deviceIdWithChecksum;

    private final Context context;
    /**
     * Only ever set to true, so once approved it stays approved for the life of this object.
     */
    private boolean approved = false;
    private final String byeLicensUrl;

    public LicenseManager(Context context) {
        this.context = context.getApplicationContext();
        byeLicensUrl = "https://shop.example/buy-license/?device=";
        // android_id must be assigned before the checksum line reads it.
        android_id = getAndroidId();
        deviceIdWithChecksum = DeviceChecksumUtil.appendChecksum(android_id);
    }
    public void addListener(LicenseListener l) {
        listeners.addIfAbsent(l);
    }

    public void removeListener(LicenseListener l) {
        listeners.remove(l);
    }

    private void notifyLicenseChanged() {
        for (LicenseListener l : listeners) {
            // Each listener gets the current value on the caller's thread.
            l.onLicenseStatusChanged(approved);
        }
    }

    public boolean isApproved() {
        return approved;
    }

    // ================= ANDROID ID =================

    private String getAndroidId() {
        String id = Settings.Secure.getString(
                context.getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // A missing or shorter id falls back to a fixed eight-character value, so
        // normalizeDeviceId's length check still passes.
        if (id != null && id.length() >= 8) {
            return id.substring(0, 8).toUpperCase();
        }
        return "00000000";
    }

    public String getAppVersionName() {
        try {
            PackageInfo pInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            // Any lookup failure yields a placeholder instead of an exception.
            return "--.-";
        }
    }

    // ================= AUTH CHECK =================

    public void authorizationCheck(Activity activity) {

        SharedPreferences sp = context.getSharedPreferences(spNameString, Context.MODE_PRIVATE);
        // The saved key is checked against this device on every call, so a key saved for another
        // id fails. The empty default has length 0 and also fails.
        String savedKey = sp.getString(spKeyIDString, "");

        if (isLicenseValid(savedKey)) {
            approved = true;
            notifyLicenseChanged();
            return;
        }

        // A failed check neither resets approved nor notifies; listeners only hear about success.
        showLicenseDialog(activity);
    }

    // ================= UI =================

    private void showLicenseDialog(Activity activity) {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The dialog is created after the button lambdas, so they reach it through this holder.
        // Clicks can only happen once it is shown, and by then the holder is filled.
        final AlertDialog[] dialogHolder = new AlertDialog[1];

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 50, 50, 20);

        TextView title = new TextView(activity);
        title.setText(activity.getString(R.string.license_title));
        title.setTextSize(22);
        title.setTypeface(null, Typeface.BOLD);
        title.setTextColor(Color.BLACK);
        title.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        title.setPadding(0, 0, 0, 30);

        Button btnBuy = new Button(activity);
        btnBuy.setText(activity.getString(R.string.license_buy));
        btnBuy.setBackgroundColor(Color.parseColor("#4CAF50"));
        btnBuy.setTextColor(Color.WHITE);
        btnBuy.setOnClickListener(v -> {
            String url = byeLicensUrl + deviceIdWithChecksum;
            activity.startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(url))
            );
        });

        Button btnCheck = new Button(activity);
        btnCheck.setText(activity.getString(R.string.license_check_server));
        // The server check receives the main dialog so it can close it on success.
        btnCheck.setOnClickListener(v ->
                checkLicenseFromServer(activity, deviceIdWithChecksum, dialogHolder[0])
        );

        TextView deviceId = new TextView(activity);
        deviceId.setTextSize(26);
        deviceId.setTypeface(null, Typeface.BOLD);
        deviceId.setTextColor(Color.BLACK);
        deviceId.setText(
                activity.getString(R.string.device_keycode, deviceIdWithChecksum)
        );
        deviceId.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        deviceId.setPadding(0, 10, 0, 10);

        Button btnAdvanced = new Button(activity);
        btnAdvanced.setText(activity.getString(R.string.license_advanced));
        btnAdvanced.setOnClickListener(v ->
                showAdvancedOptions(activity, deviceIdWithChecksum, dialogHolder[0])
        );

        layout.addView(title);
        layout.addView(btnBuy);
        layout.addView(btnCheck);
        layout.addView(deviceId);
        layout.addView(btnAdvanced);

        builder.setView(layout);
        builder.setNegativeButton(activity.getString(R.string.close), (d, w) -> {});

        dialogHolder[0] = builder.create();
        dialogHolder[0].show();
    }

    // ================= ADVANCED =================

    private void showAdvancedOptions(Activity activity,
                                     String deviceId,
                                     AlertDialog licenseDialog) {

        // use string resources for label items
        String[] options = new String[]{
                activity.getString(R.string.license_copy_device_code),
                activity.getString(R.string.license_manual),
                activity.getString(R.string.license_send_link)
        };

        final AlertDialog[] dialogHolder = new AlertDialog[1];

        dialogHolder[0] = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.license_advanced))
                .setItems(options, (d, which) -> {
                    // which is the index into options, so the case order must match the array
                    // order.
                    switch (which) {

                        case 0:
                            ClipboardManager cb =
                                    (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                            cb.setPrimaryClip(
                                    ClipData.newPlainText("device", deviceId)
                            );
                            Toast.makeText(activity,
                                    activity.getString(R.string.license_copied),
                                    Toast.LENGTH_SHORT).show();
                            break;

                        case 1:
                            // Both dialogs are passed on so that a valid manual key can close the
                            // whole stack.
                            showManualInputDialog(
                                    activity,
                                    licenseDialog,   // huvuddialogen
                                    dialogHolder[0]  // advanced-dialogen
                            );
                            break;

                        case 2:
                            // The same purchase link as the buy button, shared through the system
                            // chooser.
                            String url = byeLicensUrl + deviceId;
                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, url);
                            activity.startActivity(
                                    Intent.createChooser(sendIntent,
                                            activity.getString(R.string.license_send))
                            );
                            break;
                    }
                })
                .create();

        dialogHolder[0].show();
    }

    private void showManualInputDialog(Activity activity,
                                       AlertDialog licenseDialog,
                                       AlertDialog advancedDialog) {

        EditText input = new EditText(activity);

        // Holder för att kunna använda dialogen i lambdan
        final AlertDialog[] holder = new AlertDialog[1];

        // The positive button gets a null listener here and its real one in the show listener. A
        // button set through the builder always dismisses the dialog, and an invalid key should
        // leave it open for correction.
        holder[0] = new AlertDialog.Builder(activity)
                .setTitle(activity.getString(R.string.license_enter_title))
                .setView(input)
                .setPositiveButton("OK", null) // sätter lyssnare manuellt senare
                .setNegativeButton(activity.getString(R.string.close), null)
                .create();

        holder[0].setOnShowListener(dialogInterface -> {
            // getButton returns the button only once the dialog is shown, which is why this runs
            // in the show listener.
            Button btnOk = holder[0].getButton(AlertDialog.BUTTON_POSITIVE);

            btnOk.setOnClickListener(v -> {
                // Trimmed here, and isLicenseValid also strips dashes, so ABCD-EFGH-JKLM-NPQR and
                // ABCDEFGHJKLMNPQR are treated alike; letter case still matters.
                String key = input.getText().toString().trim();

                if (isLicenseValid(key)) {

                    // 1️⃣ Spara licensen
                    context.getSharedPreferences(spNameString, Context.MODE_PRIVATE)
                            .edit()
                            .putString(spKeyIDString, key)
                            .apply();

                    approved = true;
                    notifyLicenseChanged();

                    // 2️⃣ Stäng enterLicense
                    if (holder[0] != null && holder[0].isShowing()) {
                        holder[0].dismiss();
                    }

                    // 3️⃣ Stäng advanced
                    if (advancedDialog != null && advancedDialog.isShowing()) {
                        advancedDialog.dismiss();
                    }

                    // 4️⃣ Stäng huvuddeviceCode
                    if (licenseDialog != null && licenseDialog.isShowing()) {
                        licenseDialog.dismiss();
                    }

                } else {
                    Toast.makeText(
                            activity,
                            activity.getString(R.string.license_invalid_format),
                            Toast.LENGTH_SHORT
                    ).show();
                }
            });
        });

        holder[0].show();
    }

    // ================= SERVER CHECK =================

    private void checkLicenseFromServer(Activity activity,
                                        String deviceId,
                                        AlertDialog dialog) {

        // Network I/O runs on a new thread because Android forbids it on the main thread; all UI
        // work is posted back to the activity's main looper.
        new Thread(() -> {
            try {
                String api =
                        "https://shop.example/wp-json/vendor/v1/check_license?device=" +
                                URLEncoder.encode(deviceId, StandardCharsets.UTF_8);

                HttpURLConnection conn =
                        (HttpURLConnection) new URL(api).openConnection();
                conn.setRequestMethod("GET");
                // Five seconds each for connecting and for reading; a timeout lands in the outer
                // catch.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);

                // An HTTP error status makes getInputStream throw, so it also reaches the outer
                // catch and shows the server-failed message.
                BufferedReader r =
                        new BufferedReader(
                                new InputStreamReader(conn.getInputStream())
                        );

                StringBuilder resp = new StringBuilder();
                String line;
                while ((line = r.readLine()) != null) resp.append(line);
                r.close();

                JSONObject json = new JSONObject(resp.toString());

                new Handler(activity.getMainLooper()).post(() -> {
                    try {
                        // A valid status is not trusted on its own: the returned license must also
                        // match the locally derived key before it is saved.
                        if (json.getString("status").equals("valid")) {
                            String lic = json.getString("license");
                            if (isLicenseValid(lic)) {
                                context.getSharedPreferences(spNameString, Context.MODE_PRIVATE)
                                        .edit()
                                        .putString(spKeyIDString, lic)
                                        .apply();
                                approved = true;
                                notifyLicenseChanged();
                                Toast.makeText(activity,
                                        activity.getString(R.string.license_activated),
                                        Toast.LENGTH_LONG).show();
                                // Only the main dialog is closed here.
                                dialog.dismiss();
                            } else {
                                Toast.makeText(
                                        activity,
                                        activity.getString(R.string.license_invalid_format),
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                        } else {
                            Toast.makeText(
                                    activity,
                                    activity.getString(R.string.license_server_not_found),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    } catch (Exception e) {
                        // Reached when status or license is missing from the JSON, because
                        // getString throws for absent keys.
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.license_check_failed),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                });

            } catch (Exception e) {
                new Handler(activity.getMainLooper()).post(() ->
                        Toast.makeText(
                                activity,
                                activity.getString(R.string.license_server_failed),
                                Toast.LENGTH_LONG
                        ).show()
                );
            }
        }).start();
    }

    // ================= LICENSE =================

    public static String generateLicense() {
        // normalizeDeviceId lower-cases the id, so the key does not depend on the upper-casing
        // done in getAndroidId.
        String deviceId = normalizeDeviceId(android_id);

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(
                    (deviceId + SECRET).getBytes(StandardCharsets.UTF_8)
            );

            // The 32-byte digest becomes about 44 to 45 digits in base 56. Its first 16 digits,
            // the most significant, form the key.
            String code = baseNEncode(hash, ALPHABET);
            if (code.length() < 16) {
                // Padding with A, the zero digit, keeps the value; it only applies to digests
                // below 56^15.
                code = leftPad(code, 16, ALPHABET.charAt(0));
            }

            return formatLicense(code.substring(0, 16));
        } catch (Exception e) {
            throw new RuntimeException("Failed to generate license", e);
        }
    }

    public static boolean isLicenseValid(String license) {
        if (license == null) return false;

        // All dashes are removed before trimming and the length check. Null, any length other than
        // 16, or a key for another id gives false, and the comparison is case-sensitive.
        String clean = license.replace("-", "").trim();
        if (clean.length() != 16) return false;

        String expected = generateLicense()
                .replace("-", "");

        return expected.equals(clean);
    }

    private static String normalizeDeviceId(String deviceId) {
        deviceId = deviceId.trim();
        // Short ids are rejected rather than padded; only the first eight characters count,
        // lower-cased.
        if (deviceId.length() < 8) {
            throw new IllegalArgumentException("deviceId must be at least 8 characters");
        }
        return deviceId.substring(0, 8).toLowerCase();
    }

    private static String formatLicense(String raw) {
        // raw needs at least 16 characters; for example, ABCDEFGHJKLMNPQR becomes
        // ABCD-EFGH-JKLM-NPQR.
        return raw.substring(0, 4) + "-" +
                raw.substring(4, 8) + "-" +
                raw.substring(8, 12) + "-" +
                raw.substring(12, 16);
    }

    private static String leftPad(String s, int len, char pad) {
        // Prepends pad until the length reaches len, e.g. ("7x", 4, 'A') gives "AA7x".
        if (s.length() >= len) return s;
        StringBuilder sb = new StringBuilder(len);
        for (int i = s.length(); i < len; i++) sb.append(pad);
        sb.append(s);
        return sb.toString();
    }

    private static String baseNEncode(byte[] data, String alphabet) {
        // Signum 1 reads the bytes as an unsigned big-endian number, so a leading 1 bit does not
        // make the value negative.
        BigInteger v = new BigInteger(1, data);
        BigInteger base = BigInteger.valueOf(alphabet.length());
        if (v.equals(BigInteger.ZERO)) {
            return String.valueOf(alphabet.charAt(0));
        }

        StringBuilder out = new StringBuilder();
        // Repeated division emits the least significant digit first, hence the reverse at the end.
        // For example, 57 gives remainders 1 and then 1, which becomes BB.
        while (v.compareTo(BigInteger.ZERO) > 0) {
            BigInteger[] d = v.divideAndRemainder(base);
            out.append(alphabet.charAt(d[1].intValue()));
            v = d[0];
        }
        return out.reverse().toString();
    }
}
