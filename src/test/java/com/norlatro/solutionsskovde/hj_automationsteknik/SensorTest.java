/*
 * Feeds the new-session form environment readings from three sources and checks its text fields: a
 * BLE puck advertisement sent through LinkTestBase's advertise, a $ENV line from the machine, and
 * a simulated GPS fix. The form is always reached by clicking MainActivity's button, so it opens
 * with the same intent as in the app. The second test shows precedence: a machine reading fills
 * the fields only while no fresh puck reading exists. The third shows that an advertisement
 * without temperature is dropped whole.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.widget.TextView;

import com.norlatro.solutionsskovde.hj_automationsteknik.Bluetooth.TagTempHumi;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SensorTest extends LinkTestBase {
    private NewSessionActivity form;

    /** From the app's start: MainActivity's "new session" button opens the form. */
    private void openForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.new_session_button).performClick();
        // The form is built from the intent that MainActivity's click started.
        form = Robolectric.buildActivity(NewSessionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
    }

    private String field(int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    /** A puck advertising 23.51 °C (0x092F hundredths) and 48 % humidity. */
    private void puckAdvertises() {
        // The temperature travels as the bytes 0x2F then 0x09, low byte first; the humidity is the
        // final 48.
        advertise("P RHT 900412", "AA:BB:CC:DD:EE:01", -60, 5, 0x16, 0x6E, 0x2A, 0x2F, 0x09, 4, 0x16, 0x6F, 0x2A, 48);
        idle();
    }

    @Test
    public void puckAdvertisementFillsNewSessionTemperatureAndHumidity() {
        grantPermissions();
        bluetoothOn();
        startLinkService();
        openForm();

        puckAdvertises();

        // 2351 hundredths is shown with one decimal as 23.5, and the humidity as "48.0 %".
        assertEquals("23.5°C", field(R.id.umgebungsluft_input));
        assertEquals("48.0 %", field(R.id.humidity_input));
    }

    @Test
    public void machineEnvLineFillsTheFormOnlyWithoutAFreshPuckReading() {
        bleConnected();
        openForm();

        // The first value of the line fills the temperature and the third fills the humidity; the
        // middle value reaches neither field.
        machineSays("$ENV:21.5°C,22.0°C,45%\n");
        idle();
        assertEquals("21.5°C", field(R.id.umgebungsluft_input));
        assertEquals("45.0 %", field(R.id.humidity_input));

        puckAdvertises();
        // With fresh puck data present, this machine line changes nothing, and the puck's values
        // stay.
        machineSays("$ENV:19.0°C,22.0°C,30%\n");
        idle();
        assertEquals("23.5°C", field(R.id.umgebungsluft_input));
        assertEquals("48.0 %", field(R.id.humidity_input));
    }

    @Test
    public void puckAdvertsWithoutTemperatureAreDroppedAndFrostIsShown() {
        // setPuckData rejects an advertisement that carries only humidity. The service drops such
        // adverts, so the humidity field stays empty and no fresh puck data is recorded.
        assertThrows(IllegalArgumentException.class, () -> new TagTempHumi().setPuckData(null, "04 16 6f 2a 5a"));
        grantPermissions();
        bluetoothOn();
        JettingLinkService link = startLinkService();
        openForm();

        advertise("P RHT 900412", "AA:BB:CC:DD:EE:01", -60, 4, 0x16, 0x6F, 0x2A, 48);
        idle();
        assertFalse(link.hasFreshPuckData());
        assertEquals("", field(R.id.humidity_input));

        // -5.50 °C is 0xFDDA hundredths, little-endian
        advertise("P RHT 900412", "AA:BB:CC:DD:EE:01", -60, 5, 0x16, 0x6E, 0x2A, 0xDA, 0xFD, 4, 0x16, 0x6F, 0x2A, 90);
        // 0xFDDA is 64986 unsigned; read as signed 16-bit it is 64986 - 65536 = -550 hundredths,
        // shown as -5.5°C.
        idle();
        assertEquals("-5.5°C", field(R.id.umgebungsluft_input));
        assertEquals("90.0 %", field(R.id.humidity_input));
    }

    @Test
    public void gpsFixFillsNewSessionLocation() {
        grantPermissions();
        startLinkService();
        openForm();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(57.7);
        fix.setLongitude(11.97);
        fix.setAltitude(42);
        // Robolectric's LocationManager shadow delivers the fix to the registered listeners; idle
        // lets the form update.
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        idle();

        // Latitude and longitude are shown with four decimals, separated by " ; ", and the
        // altitude in whole metres.
        assertEquals("57.7000° ; 11.9700° 42 m", field(R.id.GPS_ort));
    }
}
