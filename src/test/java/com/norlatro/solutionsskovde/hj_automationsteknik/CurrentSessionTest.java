/*
 * These tests run the live session screen. The link service and the session manager are started as
 * the main screen does, and text lines are pushed into the service's private receive handler as if
 * they had come over USB. Each line flows into the screen's value cells, the data table, the chart
 * data sets and the active_session.ndjson file. That file is replayed when the screen opens again.
 * Preferences for machine, form fields and the crash option are read at open, so each test commits
 * them before calling open.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** Job 15: the running session fed by lines from the machine link. */
public class CurrentSessionTest extends AppTest {
    /**
     * This is set by open and used by receive and connectUsb, so those work only after open.
     */
    private JettingLinkService link;

    /** Binds the link service as MainActivity does and opens the session screen. */
    private CurrentSessionActivity open(String limit) {
        // Permissions come first, then the service, then the manager's init and start. Idling lets
        // the binding finish before the screen is built.
        grantPermissions();
        link = startLinkService();
        JettingServiceManager.get().init(app);
        JettingServiceManager.get().start();
        idle();
        // The stop test passes the force limit "250" here; the others pass null.
        Intent i = new Intent(app, CurrentSessionActivity.class).putExtra("_cableCustomSchubkraft", limit);
        CurrentSessionActivity a = Robolectric.buildActivity(CurrentSessionActivity.class, i).setup().get();
        idle();
        return a;
    }

    /** Hands bytes to the service as its USB transport does. */
    private void receive(String line) {
        // Each call delivers one whole newline-ended line. The false flag and the byte count fill
        // the private handler's other parameters.
        byte[] b = (line + "\n").getBytes(StandardCharsets.UTF_8);
        ReflectionHelpers.callInstanceMethod(link, "onRxBytes", ClassParameter.from(boolean.class, false),
                ClassParameter.from(byte[].class, b), ClassParameter.from(int.class, b.length));
        // Main-looper work due within 150 ms runs before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    static String text(View v) {
        // No-break spaces become plain spaces, so endsWith checks such as "300 N" match the screen
        // text.
        return ((TextView) v).getText().toString().replace('\u00A0', ' ');
    }

    List<String> stored() throws Exception {
        // Each stored received line is one JSON object on its own line.
        File f = new File(app.getFilesDir(), "chart_sessions/active_session.ndjson");
        return Files.readAllLines(f.toPath());
    }

    @Test
    public void aTestAddressOnTheV075ShowsTheMotorTemperatures() {
        // The V0_7_5 machine, together with an address that isTest accepts, brings up the two
        // motor temperature cells.
        app.getSharedPreferences(SessionFormLoader.PREF_MACHINE, Context.MODE_PRIVATE).edit()
                .putString("machine_code", Machine.V0_7_5.code).commit();
        app.getSharedPreferences(SessionFormLoader.PREF_FORM, Context.MODE_PRIVATE).edit()
                .putString("view_address_input", "Jetting Test").commit();
        CurrentSessionActivity a = open(null);
        assertEquals(View.VISIBLE, a.findViewById(R.id.cell_motorTemp).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.cell_motorElectronicsTemp).getVisibility());
    }

    @Test
    public void startLinesAndRunStatusFillTheScreenAreStoredAndEndOpensEndSession() throws Exception {
        CurrentSessionActivity a = open(null);
        View end = a.findViewById(R.id.end_session_button);
        // The fields use decimal commas: "12,5" becomes 12.5 metres and "300" the pushing force.
        // By the comment below, "1,2" is the speed.
        receive("Start:;12,5;20;300;8;1,2;95;41;39;");

        assertTrue(text(a.findViewById(R.id.cell_force)).endsWith("300 N"));
        TableLayout table = a.findViewById(R.id.Visualisation_Table);
        assertEquals(3, table.getChildCount()); // titles, the zero point, the line
        TableRow row = (TableRow) table.getChildAt(2);
        assertEquals("300.0", text(row.findViewById(R.id.Schubkraft_Entry)));
        // Index 1, because index 0 of the data set holds the zero point.
        assertEquals(300f, a._pushingForceDataSet.data.get(1).getY(), 0f);
        List<String> lines = stored();
        assertEquals(1, lines.size());
        assertEquals(12.5f, GsonUtils.getGson().fromJson(lines.get(0), ReceivedInfo.class)._metersPosition, 0f);
        assertFalse(end.isEnabled()); // moving at 1.2 m/min

        // A runStatus JSON line updates distance and battery, and its actSpeed of 0 turns the end
        // button on.
        receive("{\"type\":\"runStatus\",\"actDist\":42,\"ductTemp\":21,\"motorForce\":150,\"ductPressure\":7.5,\"actSpeed\":0,\"battPercent\":80}");
        assertTrue(text(a.findViewById(R.id.cell_distance)).endsWith("42 m"));
        assertEquals("80%", text(a.findViewById(R.id.batteryLevelPercent)));
        assertTrue(end.isEnabled());

        end.performClick();
        // The 500 ms of looper time lets the end click's work start EndSessionActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(EndSessionActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void storedChartIsReplayedWhenTheSessionScreenReopens() {
        app.getSharedPreferences(SessionFormLoader.PREF_MACHINE, 0).edit().putString("machine_code", "v4").commit();
        // Two lines are stored before the screen opens. The second carries V4GearLow, and its
        // distance is the one expected in the cell.
        ChartHelper.appendReceivedInfo(app, ReceivedInfo.parseOrNull("Start:;10;20;150;8;5;95", null));
        ReceivedInfo last = ReceivedInfo.parseOrNull("Start:;37;20;160;8;5;95", null);
        last.V4GearLow = true;
        ChartHelper.appendReceivedInfo(app, last);

        CurrentSessionActivity a = open(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertTrue(text(a.findViewById(R.id.cell_distance)).endsWith("37 m"));
        // Four rows: titles, the zero point and the two replayed lines.
        assertEquals(4, ((TableLayout) a.findViewById(R.id.Visualisation_Table)).getChildCount());
        // Three points: the zero point plus the two replayed lines.
        assertEquals(3, a._speedDataSet.data.size());
        assertTrue(((android.widget.ToggleButton) a.findViewById(R.id.bt_V4_gear_toggle)).isChecked());
    }

    /** Attaches a CDC serial device the app's device filter accepts and connects the USB link. */
    private void connectUsb() {
        plugUsbBridge(1027, true); // FTDI, listed in device_filter.xml
        link.connectUsb();
        assertEquals(LinkState.CONNECTED, link.getUsbState());
    }

    @Test
    public void withCrashYesALineOverTheForceLimitStopsTheMachine() throws Exception {
        app.getSharedPreferences(SessionFormLoader.PREF_FORM, 0).edit().putBoolean("view_crashYesBox", true).commit();
        CurrentSessionActivity a = open("250");
        connectUsb();
        // On connecting, the app sends "machineInfo" to the device.
        assertEquals("machineInfo\n", deviceReceived(link));

        receive("Start:;10;20;240;8;5;95");
        // A force of 240 is under the 250 limit, so nothing goes to the device.
        assertEquals("", deviceReceived(link));
        receive("Start:;11;20;260;8;5;95");
        // A force of 260 is over the limit, so the app sends "n" and shows the limit formatted as
        // a float, "250.0 N".
        assertEquals("n\n", deviceReceived(link));
        AlertDialog limit = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(limit.isShowing());
        assertEquals(a.getString(R.string.current_session_max_pushing_force_reached) + ": 250.0 N.",
                ((TextView) limit.findViewById(android.R.id.message)).getText().toString());
        link.disconnectUsb();
    }

    @Test
    public void v4LowGearDoublesThePushingForceOfNewLines() throws Exception {
        app.getSharedPreferences(SessionFormLoader.PREF_MACHINE, 0).edit().putString("machine_code", "v4").commit();
        CurrentSessionActivity a = open(null);
        View gear = a.findViewById(R.id.bt_V4_gear_toggle);
        assertEquals(View.VISIBLE, gear.getVisibility());
        // The first line arrives before the low-gear toggle, the second after it.
        receive("Start:;10;20;150;8;5;95");
        gear.performClick();
        receive("Start:;11;20;150;8;5;95");

        assertTrue(text(a.findViewById(R.id.cell_force)).endsWith("300 N"));
        List<String> lines = stored();
        ReceivedInfo before = GsonUtils.getGson().fromJson(lines.get(0), ReceivedInfo.class);
        ReceivedInfo after = GsonUtils.getGson().fromJson(lines.get(1), ReceivedInfo.class);
        assertEquals(150f, before._pushingForce, 0f);
        // Only the line received after the toggle is doubled, from 150 to 300, on screen and in
        // the stored file.
        assertEquals(300f, after._pushingForce, 0f);
        assertTrue(after.V4GearLow);
    }

    @Test
    public void imperialSessionShowsFeetAndFahrenheit() {
        ImperialMetric.getInstance().setMetric(false);
        CurrentSessionActivity a = open(null);
        // Worked through the imperial display: 100 m shows as 328 ft (100 × 3.2808 ≈ 328.08). The
        // 20 in the second field shows as 68.0 °F (20 × 9/5 + 32). The speed of 10 shows as 32.8
        // (10 × 3.2808 ≈ 32.8).
        receive("Start:;100;20;50;2;10;80");

        assertTrue(text(a.findViewById(R.id.cell_distance)).endsWith("328 ft"));
        TableLayout table = a.findViewById(R.id.Visualisation_Table);
        assertTrue(text(table.getChildAt(0).findViewById(R.id.Lufttemperatur_Entry)).endsWith("[°F]"));
        assertEquals("68.0", text(table.getChildAt(2).findViewById(R.id.Lufttemperatur_Entry)));
        assertEquals("32.8", text(table.getChildAt(2).findViewById(R.id.Geschwindigkeit_Entry)));
    }
}
