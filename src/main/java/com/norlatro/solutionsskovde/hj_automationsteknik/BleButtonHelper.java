package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.widget.ImageButton;

/**
 * Shared BLE button / status helper.
 * <p>
 * Provides a single place to set up the BLE button click listener and
 * update its appearance based on the current {@link LinkState}.
 */
public class BleButtonHelper {

    /**
     * Set up the BLE button: register a click listener that calls
     * {@link JettingLinkService#connectBle()} and apply the initial icon.
     *
     * @param button          the ImageButton to manage (may be null, in which case this is a no-op)
     * @param linkService     the shared service instance
     */
    public static void setup(ImageButton button, JettingLinkService linkService) {
        if (button == null) return;

        // The service is checked at click time. A null service makes the button do nothing.
        button.setOnClickListener(v -> {
            if (linkService != null) {
                linkService.connectBle();
            }
        });

        // Apply current state
        if (linkService != null) {
            // With no service, no icon is set here and the layout's own image stays.
            updateButton(button, linkService.getBleState());
        }
    }

    /**
     * Update the appearance of the BLE status button based on the current
     * Bluetooth link state.
     *
     * @param bleBtn the ImageButton to update (may be null)
     * @param state  the current BLE link state
     */
    public static void updateButton(ImageButton bleBtn, LinkState state) {
        if (bleBtn == null) return;

        // A null state throws a NullPointerException here, so callers must pass a value. Any state
        // not listed shows the disabled icon.
        int resId = switch (state) {
            case CONNECTED -> R.drawable.ic_ble_state_connected;
            case SCANNING -> R.drawable.ic_ble_state_scanning;
            case CONNECTING -> R.drawable.ic_ble_state_connecting;
            case RECONNECTING -> R.drawable.ic_ble_state_reconnecting;
            case ERROR -> R.drawable.ic_ble_state_error;
            case DISCONNECTED -> R.drawable.ic_ble_state_disconnected;
            default -> R.drawable.ic_ble_state_disabled;
        };
        bleBtn.setImageResource(resId);
    }
}
