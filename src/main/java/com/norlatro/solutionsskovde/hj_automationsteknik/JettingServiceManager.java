/*
 * Keeps one process-wide handle on JettingLinkService. It starts the service in the foreground,
 * binds to it, and forwards listeners, sent lines, state queries and BLE connect requests once the
 * binding delivers the service. Listeners and a BLE connect asked for before the binding completes
 * are held here and replayed in onServiceConnected, so callers can use the manager before the
 * service exists. init must run first, since start does nothing without the stored application
 * context. The service is unbound again when the last listener is removed.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JettingServiceManager {

    private static JettingServiceManager INSTANCE;
    /**
     * Non-null only between onServiceConnected and a disconnect or stop; every forwarding method
     * checks this field rather than bound.
     */
    private JettingLinkService svc;
    /**
     * Set from bindService's result in start, so it can be true while svc is still null; it
     * prevents binding twice and tells stop whether to unbind.
     */
    private boolean bound = false;
    private Context appContext;
    // A BLE connect asked for while the service is still binding; done once it is bound.
    private boolean connectBleOnBind = false;

    // Listener buss (behövs när svc ännu inte är bundet)
    private final CopyOnWriteArrayList<JettingLinkService.Listener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Buffered listeners are registered before the pending BLE connect runs, so state changes
     * raised by that connect can reach all of them.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            svc = ((JettingLinkService.LocalBinder) binder).getService();
            bound = true;

            // Registrera lyssnare som anmälts innan tjänsten bands
            for (JettingLinkService.Listener l : listeners) {
                svc.addListener(l);
            }
            if (connectBleOnBind) {
                // Cleared before connecting so that a later rebind does not repeat the request.
                connectBleOnBind = false;
                svc.connectBle();
            }
        }

        // Listeners stay in the local list and are registered again on the next
        // onServiceConnected.
        @Override public void onServiceDisconnected(ComponentName name) {
            bound = false;
            svc = null;
        }
    };

    // --------------------
    // SINGLETON
    // --------------------
    public static synchronized JettingServiceManager get() {
        // Synchronized on the class, so concurrent first calls still create a single instance.
        if (INSTANCE == null) {
            INSTANCE = new JettingServiceManager();
        }
        return INSTANCE;
    }

    private JettingServiceManager() {
    }

    public void init(Context context) {
        // Only the first context is kept, and as its application context, so the singleton holds
        // no activity.
        if (appContext == null) {
            appContext = context.getApplicationContext();
        }
    }

    // --------------------
    // SERVICE START / STOP
    // --------------------
    public void start() {
        // Returns when the service is already present or a bind is pending; without init there is
        // no context to start from.
        if (svc != null) return;
        if (bound || appContext == null) return;

        Intent i = new Intent(appContext, JettingLinkService.class);
        appContext.startForegroundService(i);
        // bound from the bind call on, so a stop while the bind is pending still unbinds.
        bound = appContext.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    public void stop() {
        if (!bound || appContext == null) return;
        try {
            // unbindService throws when the connection is not registered; that is ignored so the
            // fields below are always reset. The started foreground service is not stopped here.
            appContext.unbindService(conn);
        } catch (Exception ignored) {}
        bound = false;
        svc = null;
    }

    // --------------------
    // LISTENER API
    // --------------------
    public void addListener(JettingLinkService.Listener l) {
        // addIfAbsent keeps a listener from being buffered twice. Without a service, start runs
        // only when every permission is already granted; otherwise the listener waits for a later
        // start.
        listeners.addIfAbsent(l);
        if (svc != null) svc.addListener(l);
        else if (appContext != null && hasAllRequiredPermissions(appContext)) start();
    }

    public void removeListener(JettingLinkService.Listener l) {
        listeners.remove(l);
        if (svc != null) svc.removeListener(l);

        // Removing the last listener unbinds, so the binding lasts as long as there are listeners.
        if (listeners.isEmpty()) {
            stop();
        }
    }

    // --------------------
    // UTH / FUNKTIONER
    // --------------------
    public boolean sendLine(String line) {
        // While unbound the line is dropped and false is returned; nothing is queued.
        if (svc == null) return false;
        return svc.sendLine(line);
    }

    public JettingLinkService getService() {
        return svc;
    }

    public boolean isConnectedBle() {
        return svc != null && svc.getBleState() == LinkState.CONNECTED;
    }

    public boolean isConnectedUsb() {
        return svc != null && svc.getUsbState() == LinkState.CONNECTED;
    }

    /** Request BLE connect */
    public void connectBle() {
        // While unbound the request is remembered for onServiceConnected; repeated calls collapse
        // into one connect.
        if (svc != null) svc.connectBle();
        else connectBleOnBind = true;
    }

    // ------------------------------------------------
    // PERMISSIONS
    // ------------------------------------------------
    public boolean hasAllRequiredPermissions(Context ctx) {
        // A single ungranted permission from getRequiredPermissionsList makes the result false.
        for (String perm : getRequiredPermissionsList()) {
            if (androidx.core.content.ContextCompat.checkSelfPermission(ctx, perm)
                    != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public String[] getRequiredPermissionsList() {
        List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permList.add(Manifest.permission.BLUETOOTH_SCAN);
        permList.add(Manifest.permission.BLUETOOTH_CONNECT);
        permList.add(Manifest.permission.READ_MEDIA_IMAGES);
        permList.add(Manifest.permission.READ_MEDIA_VIDEO);
        return permList.toArray(new String[0]);
    }

    public void connectBleIfBluetoothEnabled(Context ctx, ActivityResultLauncher<Intent> enableBtLauncher) {
        android.bluetooth.BluetoothManager bm =
                (android.bluetooth.BluetoothManager) ctx.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bm == null) return;

        android.bluetooth.BluetoothAdapter ad = bm.getAdapter();
        if (ad == null) return;

        // With the adapter off, the system enable prompt goes through the caller's launcher, and
        // connecting afterwards is left to that caller. Unlike connectBle, nothing is remembered
        // when the service is not yet bound.
        if (!ad.isEnabled()) {
            enableBtLauncher.launch(new Intent(android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            if (svc != null) svc.connectBle();
        }
    }

    /**
     * Binds without starting the foreground service and without setting bound, which becomes true
     * only in onServiceConnected.
     */
    public void bind(Context ctx) {
        if (bound) return;
        Intent i = new Intent(ctx, JettingLinkService.class);
        ctx.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }
}
