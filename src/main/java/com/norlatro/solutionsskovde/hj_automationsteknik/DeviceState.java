/*
 * Holds one device's BLE and USB link states and its latest machine info, environment data and GPS
 * position, each null until received.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

public class DeviceState {
    public LinkState bleState = LinkState.DISCONNECTED;
    public LinkState usbState = LinkState.DISCONNECTED;

    // null = ej hämtad
    public MachineInfo machineInfo = null;

    // Sensor-data och GPS, null = ingen data ännu
    public PuckSensorData envData = null;
    public Double gpsLat = null;
    public Double gpsLon = null;
    public Double gpsElevation = null;

    /**
     * True only when latitude, longitude and elevation are all set.
     */
    public boolean hasGps() {
        return gpsLat != null && gpsLon != null && gpsElevation != null;
    }
}
