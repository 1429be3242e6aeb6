/*
 * Holds one cable's specification as text and converts it between three forms: a Parcel, a
 * positional string array, and typed getters. The array form uses a fixed column order:
 * manufacturer, type, fiber count, diameter, min and max temperature, max Schubkraft, max
 * Einblasdruk. getCsvHeader, getDefaultCsvRow, toCsvRow and the array constructor all follow this
 * order. The array constructor and regenerateIdentifier need a Context to build the display
 * identifier from localized labels. Numeric getters parse the stored text on each call instead of
 * storing parsed numbers.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class CableItem extends ItemBase implements Parcelable {
    /**
     * Default "0" stays in place when the array constructor receives fewer than three or four
     * elements.
     */
    private String _fiberCount = "0";
    private String _diameter = "0";

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later field into the wrong member.
     */
    public CableItem(Parcel in) {
        _identifier = in.readString();
        _manufacturer = in.readString();
        _type = in.readString();
        _fiberCount = in.readString();
        _diameter = in.readString();
        _minTemperature = in.readString();
        _maxTemperature = in.readString();
        _maxSchubkraft = in.readString();
        _maxEinblasdruk = in.readString();
        _comments = in.readString();
    }

    /**
     * A short array leaves the remaining fields at their defaults, and elements past the eighth
     * are ignored; e.g. {"A","B"} sets manufacturer and type while fiber count stays "0". The
     * identifier is never taken from the array.
     */
    public CableItem(String[] items, Context context) {
        int index = 0;
        if (items.length > index) _manufacturer = items[index++];
        if (items.length > index) _type = items[index++];
        if (items.length > index) _fiberCount = items[index++];
        if (items.length > index) _diameter = items[index++];
        if (items.length > index) _minTemperature = items[index++];
        if (items.length > index) _maxTemperature = items[index++];
        if (items.length > index) _maxSchubkraft = items[index++];
        if (items.length > index) _maxEinblasdruk = items[index];

        // Must run after every field is assigned, because the identifier embeds manufacturer,
        // type, fiber count and diameter.
        regenerateIdentifier(context);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_identifier);
        dest.writeString(_manufacturer);
        dest.writeString(_type);
        dest.writeString(_fiberCount);
        dest.writeString(_diameter);
        dest.writeString(_minTemperature);
        dest.writeString(_maxTemperature);
        dest.writeString(_maxSchubkraft);
        dest.writeString(_maxEinblasdruk);
        dest.writeString(_comments);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<CableItem> CREATOR = new Creator<>() {
        @Override
        public CableItem createFromParcel(Parcel in) {
            return new CableItem(in);
        }

        @Override
        public CableItem[] newArray(int size) {
            return new CableItem[size];
        }
    };

    /**
     * Compares only the eight array columns, so two cables that differ only in identifier or
     * comments are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        CableItem cableItem = (CableItem) obj;

        return Objects.equals(_manufacturer, cableItem._manufacturer) && Objects.equals(_type, cableItem._type) &&
                Objects.equals(_fiberCount, cableItem._fiberCount) && Objects.equals(_diameter, cableItem._diameter) &&
                Objects.equals(_minTemperature, cableItem._minTemperature) && Objects.equals(_maxTemperature, cableItem._maxTemperature) &&
                Objects.equals(_maxSchubkraft, cableItem._maxSchubkraft) && Objects.equals(_maxEinblasdruk, cableItem._maxEinblasdruk);
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public String getManufacturer() {
        return _manufacturer;
    }

    @Override
    public String getType() {
        return _type;
    }

    @Override
    public String getComments() {
        return _comments;
    }

    /**
     * Text that is not a plain integer yields 0; e.g. "24.0" gives 0 because Integer.parseInt
     * rejects a decimal point.
     */
    public int getFiberCount() {
        return safeParseInt(_fiberCount);
    }

    public String getDiameter() {
        return _diameter;
    }

    /**
     * The float getters round to one decimal and return -999.9 for blank or unparsable text.
     */
    public float getMinTemperature() {
        return safeParseFloat(_minTemperature);
    }

    public float getMaxTemperature() {
        return safeParseFloat(_maxTemperature);
    }

    public float getMaxSchubkraft() {
        return safeParseFloat(_maxSchubkraft);
    }

    public float getMaxEinblasdruk() {
        return safeParseFloat(_maxEinblasdruk);
    }

    // Hjälpfunktioner
    private float safeParseFloat(String value) {
        try {
            float f = Float.parseFloat(value.trim());
            // Example: 12.34 becomes 123.4, rounds to 123, and 123 / 10f gives 12.3.
            f = Math.round(f * 10) / 10f; // avrunda till en decimal
            return f;
        } catch (Exception e) {
            // A null value also lands here, because trim() throws before parsing.
            return -999.9f;
        }
    }

    private int safeParseInt(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public void regenerateIdentifier(Context context) {
        // Example: manufacturer "X", type "Y", fiber count "24", diameter "8.5" gives "X, Y
        // (<fiber label>: 24, <diameter label>: 8.5 mm)". The labels come from resources, so the
        // identifier depends on the Context's locale.
        _identifier = String.format("%s, %s (%s: %s, %s: %s mm)", _manufacturer, _type,
                context.getString(R.string.csv_header_fiber_count), _fiberCount,
                context.getString(R.string.create_edit_diameter), _diameter);
    }

    public static String[] getCsvHeader(Context context) {
        return new String[]{ context.getString(R.string.csv_header_manufacturer), context.getString(R.string.csv_header_cable_type),
                context.getString(R.string.csv_header_fiber_count), context.getString(R.string.csv_header_outer_diameter),
                context.getString(R.string.csv_header_min_temp), context.getString(R.string.csv_header_max_temp),
                context.getString(R.string.csv_header_max_push), context.getString(R.string.csv_header_max_pressure_duct)
        };
    }

    public static String[] getDefaultCsvRow() {
        return new String[]{"Corning", "SMF-28 Ultra", "24", "8.5", "-40", "70", "1100", "12"};
    }

    /**
     * Returns the raw stored strings without parsing or rounding. Passing this row back to the
     * array constructor gives an item that equals this one.
     */
    public String[] toCsvRow() {
        return new String[]{_manufacturer, _type, _fiberCount, _diameter, _minTemperature, _maxTemperature, _maxSchubkraft, _maxEinblasdruk};
    }
}
