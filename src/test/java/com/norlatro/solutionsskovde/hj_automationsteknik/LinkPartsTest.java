/*
 * Exercises link helpers against a real JettingLinkService that has been started for the test. One
 * listener records every BLE and USB state it receives, in order, so each test can check exactly
 * which states were delivered and when delivery stops. JettingServiceConnector and
 * JettingServiceManager both bind the service. The tests check that each one releases its bind
 * even when it is stopped before the service connects, by looking for the private conn field among
 * the app's bound connections. BleButtonHelper is checked for the icon it shows and for the scan
 * it starts when tapped.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ImageButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** Link helpers nothing in the app calls yet (job 18). */
public class LinkPartsTest extends LinkTestBase {
    /**
     * BLE and USB states share one list, so the expected order reflects both links.
     */
    private final List<LinkState> states = new ArrayList<>();
    private final JettingLinkService.Listener listener = new JettingLinkService.Listener() {
        @Override public void onLog(String s) { }
        @Override public void onLineRx(String line) { }
        @Override public void onBleStateChanged(LinkState state) { states.add(state); }
        @Override public void onUsbStateChanged(LinkState state) { states.add(state); }
    };

    @Test
    public void connectorBindsTheServiceReplaysStatesAndUnwiresOnStop() {
        grantPermissions();
        JettingLinkService link = startLinkService();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        JettingServiceConnector connector = new JettingServiceConnector();

        connector.start(activity, listener);
        idle();
        assertSame(link, connector.getService());
        // When the connector connects, it replays the current BLE and USB states, so two
        // DISCONNECTED entries arrive before anything changes.
        assertEquals(List.of(LinkState.DISCONNECTED, LinkState.DISCONNECTED), states);
        link.connectBle(); // Bluetooth is off: the link goes on retrying
        assertEquals(LinkState.RECONNECTING, states.get(2));

        connector.stop(activity);
        link.disconnectBle();
        // After stop the listener is unwired, so disconnecting produces no fourth state.
        assertEquals(3, states.size());

        connector.start(activity, listener);
        connector.stop(activity); // before the service has connected
        // stop must also cancel a bind that is still pending; otherwise the connection would stay
        // registered with the app.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(connector, "conn")));
    }

    @Test
    public void managerLetsGoOfAPendingBindWhenItsLastListenerLeaves() {
        grantPermissions();
        startLinkService();
        JettingServiceManager manager = JettingServiceManager.get();
        manager.init(app);
        manager.addListener(listener); // starts binding the service
        manager.removeListener(listener); // before the service has connected
        // Removing the last listener releases the manager's pending bind in the same way the
        // connector's stop does.
        assertFalse(shadowOf(app).getBoundServiceConnections().contains(ReflectionHelpers.getField(manager, "conn")));
    }

    @Test
    public void bleButtonShowsTheLinkStateAndConnectsWhenTapped() {
        grantPermissions();
        bluetoothOn();
        JettingLinkService link = startLinkService();
        ImageButton button = new ImageButton(app);

        BleButtonHelper.setup(button, link);
        // A fresh link is disconnected, so setup shows the disconnected icon; a tap then starts a
        // scan because Bluetooth is on.
        assertEquals(R.drawable.ic_ble_state_disconnected, shadowOf(button.getDrawable()).getCreatedFromResId());
        button.performClick();
        assertEquals(LinkState.SCANNING, link.getBleState());
    }
}
