/*
 * Carries one sensor reading (name, humidity, temperature, timestamp) as public fields that
 * callers set directly, and passes it between Android components as a Parcel. Numeric fields start
 * at Float.MIN_VALUE, the smallest positive float, or Integer.MIN_VALUE, so an unfilled reading is
 * recognisable only by those exact values.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.os.Parcel;
import android.os.Parcelable;

public class PuckSensorData implements Parcelable {
    public enum LoggerControl {
        INVALID,
        SEND,
        RESET,
        REBOOT,
    }

    public String name = "";
    public float Humidity = Float.MIN_VALUE;
    public float TemperatureC = Float.MIN_VALUE;
    public int TimeStamp = Integer.MIN_VALUE;

    public PuckSensorData() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other scrambles the values.
     */
    private PuckSensorData(Parcel in) {
        name = in.readString();
        Humidity = in.readFloat();
        TemperatureC = in.readFloat();
        TimeStamp = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeFloat(Humidity);
        dest.writeFloat(TemperatureC);
        dest.writeInt(TimeStamp);
    }

    public static final Creator<PuckSensorData> CREATOR = new Creator<PuckSensorData>() {
        @Override
        public PuckSensorData createFromParcel(Parcel in) {
            return new PuckSensorData(in);
        }

        @Override
        public PuckSensorData[] newArray(int size) {
            return new PuckSensorData[size];
        }
    };

}
