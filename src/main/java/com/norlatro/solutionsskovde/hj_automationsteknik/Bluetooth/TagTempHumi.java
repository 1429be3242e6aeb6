/*
 * Turns a puck sensor's advertisement, given as hex text, into a temperature and a humidity that
 * the getters return. setPuckData first parses every hex token into an int, then walks the AD
 * structures one by one and picks the two Service Data readings by UUID. The fields keep whatever
 * the last call stored, so an advertisement without humidity leaves the earlier humidity in place.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik.Bluetooth;

import android.bluetooth.le.ScanResult;

/**
 * Reads a "P RHT" puck sensor's advertisement. The readings sit in Service Data AD structures
 * (type 0x16), each keyed by a little-endian 16-bit UUID: 0x2A6E holds the temperature as a signed
 * 16-bit little-endian number of hundredths of °C, 0x2A6F the relative humidity as one byte in %.
 */
public class TagTempHumi {
    private static final int AD_TYPE_SERVICE_DATA = 0x16;
    private static final int UUID_TEMPERATURE = 0x2A6E;
    private static final int UUID_HUMIDITY = 0x2A6F;

    private double temperature;
    private float humidity;

    /**
     * @param adv the advertisement's bytes as lower-case hex, separated by spaces
     * @throws IllegalArgumentException when the advertisement holds no temperature
     */
    public void setPuckData(ScanResult result, String adv) {
        String[] hex = adv.trim().split("\\s+");
        int[] bytes = new int[hex.length];
        for (int i = 0; i < hex.length; i++) {
            // Each token is parsed in base 16, so "fc" becomes 252; a token that is not hex, or an
            // empty adv (which splits into one empty token), throws NumberFormatException.
            bytes[i] = Integer.parseInt(hex[i], 16);
        }

        boolean hasTemperature = false;
        int pos = 0;
        // Each AD structure is a length byte followed by that many bytes: the type, then the data.
        // A zero length marks the padding after the last structure.
        while (pos < bytes.length && bytes[pos] > 0 && pos + bytes[pos] < bytes.length) {
            int length = bytes[pos];
            int type = bytes[pos + 1];
            if (type == AD_TYPE_SERVICE_DATA && length >= 4) {
                // The UUID is little-endian: bytes 6e 2a give 0x2A6E.
                int uuid = bytes[pos + 2] | (bytes[pos + 3] << 8);
                if (uuid == UUID_TEMPERATURE && length >= 5) {
                    // The (short) cast supplies the sign: bytes 2c 09 give 0x092C = 2348, so 23.48
                    // °C, while 18 fc give 0xFC18, which as a short is -1000, so -10.0 °C; length
                    // >= 5 keeps both data bytes inside the structure.
                    temperature = (short) (bytes[pos + 4] | (bytes[pos + 5] << 8)) / 100.0;
                    hasTemperature = true;
                } else if (uuid == UUID_HUMIDITY) {
                    humidity = bytes[pos + 4];
                }
            }
            // Steps over the length byte plus the bytes it counts, landing on the next structure's
            // length byte.
            pos += length + 1;
        }

        if (!hasTemperature) {
            throw new IllegalArgumentException("No temperature in advertisement");
        }
    }

    public double getTemperature() {
        return temperature;
    }

    public float getHumidity() {
        return humidity;
    }
}
