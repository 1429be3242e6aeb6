/*
 * Declares seven constants without fields or methods, so ordinals run from DISABLED as 0 to ERROR
 * as 6.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

public enum LinkState {
    DISABLED,
    DISCONNECTED,
    SCANNING,
    CONNECTING,
    CONNECTED,
    RECONNECTING,
    ERROR
}
