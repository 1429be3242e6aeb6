/*
 * Checks the licence dialog that MainActivity shows at start, and the checksum and key rules
 * behind it. Each test fixes ANDROID_ID first, so the device code the app derives is the same
 * known value every time. The licence dialog is read as a plain ViewGroup whose children are
 * reached by position: 1 is Buy, 2 is the server check, 3 is the device-code text and 4 opens the
 * advanced menu. The checksum and key helpers are also called directly, without any UI.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the licence dialog, and the rules the licence check rests on. */
public class LicenceTest extends ScreensTest {
    private static final String CODE = "A1B2C3D404"; // A1 ^ B2 ^ C3 ^ D4 = 04
    /**
     * The buy link carries the device code as its query parameter; the test expects the Buy button
     * (as an ACTION_VIEW) and the advanced "send link" item (as share text) to produce exactly
     * this string.
     */
    private static final String SHOP = "https://shop.example/buy-license/?device=" + CODE;

    /**
     * Runs before each test so the device code shown in the dialog comes from this id: its first
     * eight hex digits, upper-cased, followed by the checksum, which gives CODE.
     */
    @Before
    public void deviceId() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    private MainActivity main;
    private ViewGroup licence;

    /**
     * No key is stored, so starting MainActivity shows the licence dialog; the latest AlertDialog
     * is taken to be that dialog.
     */
    private void openLicenceDialog() {
        main = startMain().get();
        licence = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    /**
     * Child 4 opens a list dialog, and item is the list position: 0 copies the code, 1 asks for a
     * key and 2 shares the link. Each idle() lets the looper deliver the dialog and the click.
     */
    private void advanced(int item) {
        licence.getChildAt(4).performClick();
        idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        idle();
    }

    @Test
    public void buyOpensTheShopWithTheDeviceCodeAndTheServerCheckFails() throws Exception {
        openLicenceDialog();
        assertEquals("Device code: " + CODE, ((TextView) licence.getChildAt(3)).getText().toString());

        licence.getChildAt(1).performClick();
        Intent buy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buy.getAction());
        assertEquals(Uri.parse(SHOP), buy.getData());

        // The test reaches no licence server, so the check can only fail; await waits for the
        // failure toast, and the licence button stays visible.
        licence.getChildAt(2).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.license_server_failed), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_license).getVisibility());
    }

    @Test
    public void advancedCopiesTheCodeRefusesAWrongKeyAndSendsTheLink() {
        openLicenceDialog();

        advanced(0);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(CODE, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        advanced(1);
        AlertDialog enter = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(enter).getView()).setText("ABCD-EFGH-JKMN-PQRS");
        // A key shaped like four groups of four is still refused: a format toast is shown, the
        // entry dialog stays open and no Authorization_id is stored.
        enter.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(main.getString(R.string.license_invalid_format), ShadowToast.getTextOfLatestToast());
        assertTrue(enter.isShowing());
        assertFalse(app.getSharedPreferences("Authorization", Context.MODE_PRIVATE).contains("Authorization_id"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_license).getVisibility());

        advanced(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(SHOP, send.getStringExtra(Intent.EXTRA_TEXT));

        // Without a key the crash-test session stays locked.
        main.findViewById(R.id.crashTestSession).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(app.getSharedPreferences("NewSession", Context.MODE_PRIVATE).contains("crash_session"));
    }

    @Test
    public void checksumAndKeyCheckRefuseBadInput() {
        // normalizeHex strips the colon and upper-cases, giving ABCD; the checksum is the XOR of
        // the bytes, 0xAB ^ 0xCD = 0x66.
        assertEquals("ABCD66", DeviceChecksumUtil.appendChecksum("ab:cd"));
        assertEquals(CODE, DeviceChecksumUtil.appendChecksum("A1B2C3D4"));
        assertEquals("", DeviceChecksumUtil.normalizeHex(null));
        // Input that does not make whole hex bytes is refused with IllegalArgumentException rather
        // than being padded.
        assertThrows(IllegalArgumentException.class, () -> DeviceChecksumUtil.appendChecksum("ABC"));
        assertThrows(IllegalArgumentException.class, () -> DeviceChecksumUtil.calcChecksum2Hex("xyz"));

        new LicenseManager(app);
        assertFalse(LicenseManager.isLicenseValid(null));
        assertFalse(LicenseManager.isLicenseValid("ABCD-EFGH"));
        // Null input, too few groups, and a well-formed but unknown key are all rejected.
        assertFalse(LicenseManager.isLicenseValid("ABCD-EFGH-JKMN-PQRS"));
    }
}
