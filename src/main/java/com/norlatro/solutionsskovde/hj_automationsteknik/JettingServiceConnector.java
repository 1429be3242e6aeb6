package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Small helper to bind/unbind the JettingLinkService from any Activity.
 *
 * Starts the service in the foreground and handles binding + listener wiring.
 */
public class JettingServiceConnector {

    private JettingLinkService svc;
    private boolean bound = false;
    private JettingLinkService.Listener listener;

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            svc = ((JettingLinkService.LocalBinder) service).getService();
            bound = true;

            if (listener != null) {
                // Registered once binding completes. addListener replays the current state, so
                // nothing sent before the bind is missed.
                svc.addListener(listener);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bound = false;
            svc = null;
        }
    };

    public void start(Activity act, JettingLinkService.Listener l) {
        listener = l;

        Intent i = new Intent(act, JettingLinkService.class);
        // Also started, not just bound, so the service keeps running after unbind until its own
        // idle check stops it.
        act.startForegroundService(i);
        // bound from the bind call on, so a stop before the connection arrives still unbinds.
        bound = act.bindService(i, conn, Context.BIND_AUTO_CREATE);
    }

    public void stop(Activity act) {
        if (bound) {
            if (svc != null && listener != null) {
                // The listener is removed before unbinding, so the idle check triggered by
                // onUnbind sees it gone.
                svc.removeListener(listener);
            }
            act.unbindService(conn);
        }
        bound = false;
    }

    /**
     * Null until onServiceConnected has run, and again after a disconnect.
     */
    public JettingLinkService getService() {
        return svc;
    }

    public boolean isBound() {
        return bound;
    }
}
