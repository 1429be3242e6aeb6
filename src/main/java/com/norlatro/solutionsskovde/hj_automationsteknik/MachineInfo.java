package com.norlatro.solutionsskovde.hj_automationsteknik;

/**
 * Simple Model object for very basic information about a machine.
 */
public class MachineInfo {

    // The device model
    public String model;

    // The machine id
    public String machineID;

    // The software version of the machine
    public String version;

    // The total worked distance (total run)
    public String total;

    // The actual worked distance (short run)
    public String actDist;

    /**
     * All values are kept as raw strings. Note that type is not included in toString.
     */
    public String type;

    @Override
    public String toString() {
        return "MachineInfo{" +
                "model='" + model + '\'' +
                ", machineID='" + machineID + '\'' +
                ", version='" + version + '\'' +
                ", total='" + total + '\'' +
                ", actDist='" + actDist + '\'' +
                '}';
    }
}
