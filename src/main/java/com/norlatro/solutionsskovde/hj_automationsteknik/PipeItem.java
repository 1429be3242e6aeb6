/*
 * Turns one CSV row of pipe data into a pipe record, keeping every value as the text it was given
 * and parsing numbers only when a getter asks. The constructor reads fixed column positions, takes
 * the surface from column 8 or 9 depending on row width, then builds a display identifier from
 * localized labels. toCsvRow and getCsvHeader write the same ten-column layout the constructor
 * reads, and writeToParcel and the Parcel constructor carry the same fields in a fixed order.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class PipeItem extends ItemBase implements Parcelable {
    private String _innerDiameter = "0";
    private String _outerDiameter = "0";

    /**
     * Needs at least four columns or the array access throws; columns 4 to 7 are copied only when
     * present and non-empty, so a short row or blank cell keeps the value inherited from ItemBase.
     */
    public PipeItem(String[] row, Context context) {
        // Must have (indices 0..3):
        // manufacturer, type, innerDiameter, outerDiameter
        _manufacturer = row[0];
        _type = row[1];
        _innerDiameter = row[2];
        _outerDiameter = row[3];

        // Optional fields only if row has enough columns
        if (row.length > 4
                && !row[4].isEmpty()) {
            _minTemperature = row[4];
        }

        if (row.length > 5
                && !row[5].isEmpty()) {
            _maxTemperature = row[5];
        }

        if (row.length > 6
                && !row[6].isEmpty()) {
            _maxSchubkraft = row[6];
        }

        if (row.length > 7
                && !row[7].isEmpty()) {
            _maxEinblasdruk = row[7];
        }

        // Exactly 9 columns: the last one names the surface; 10 or more: column 9 marks grooves
        if (row.length == 9) {
            String surface = row[8].trim();
            // Case-insensitive substring test: a value such as "Gerieft" becomes "gerieft",
            // contains "ger" and marks grooves; any other text, including empty, marks the pipe
            // smooth.
            _grooves = surface.toLowerCase().contains("ger");
            _smooth = !_grooves;
        } else {
            // Old format: MANUFACTURER, TYPE, INNERDIAMETER, OUTERDIAMETER,
            //             MINTEMPERATURE, MAXTEMPERATURE, MAXSCHUBKRAFT, MAXEINBLASDRUK,
            //             two surface marker columns
            if (row.length >= 10) {
                // Only column 9 decides here and column 8 is not read; toCsvRow writes "X" or ""
                // into column 9, so a row it wrote reads back with the same surface. Rows of fewer
                // than 9 columns leave both surface flags as they were.
                String grooves = row[9].trim();
                _grooves = !grooves.isEmpty();
                _smooth = !_grooves;
            }
        }

        // Runs last because the identifier reads the manufacturer, type, diameters and surface set
        // above.
        regenerateIdentifier(context);
    }

    /**
     * The identifier is a stored string, so call this again after changing any field it uses or
     * the app language. For the default row it yields "Corning, Duct Cable 12mm (<inner label>: 12
     * mm, <outer label>: 14.8 mm, <surface label>: <grooves label>)".
     */
    public void regenerateIdentifier(Context context) {
        String grTxt = context.getString(R.string.new_session_smooth);

        if (_grooves) grTxt = context.getString(R.string.new_session_with_grooves);

        _identifier = String.format("%s, %s (%s: %s mm, %s: %s mm, %s: %s)",
                _manufacturer, _type,
                context.getString(R.string.create_edit_inner),_innerDiameter,
                context.getString(R.string.create_edit_outer),_outerDiameter,
                context.getString(R.string.new_session_surface),
                grTxt);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares the eight text fields and both surface flags; comments and identifier are
        // ignored, so pipes differing only in comments are equal.
        if (o == null || getClass() != o.getClass()) return false;
        PipeItem pipeItem = (PipeItem) o;
        return !(!Objects.equals(_manufacturer, pipeItem._manufacturer)||
                !Objects.equals(_type, pipeItem._type)||
                !Objects.equals(_innerDiameter, pipeItem._innerDiameter)||
                !Objects.equals(_outerDiameter, pipeItem._outerDiameter)||
                !Objects.equals(_minTemperature, pipeItem._minTemperature)||
                !Objects.equals(_maxTemperature, pipeItem._maxTemperature)||
                !Objects.equals(_maxSchubkraft, pipeItem._maxSchubkraft)||
                !Objects.equals(_maxEinblasdruk, pipeItem._maxEinblasdruk)||
                !Objects.equals(_smooth, pipeItem._smooth)||
                !Objects.equals(_grooves, pipeItem._grooves));
    }

    @Override
    public void setComments(String comments) {
        _comments = comments;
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
    public String getInnerDiameter() {
        return _innerDiameter;
    }
    public String getOuterDiameter() {
        return _outerDiameter;
    }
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

    public boolean getGerieft() {
        return _grooves;
    }

    /**
     * Rounds to one decimal via tenths: "12.34" gives 123.4, rounded to 123, returned as 12.3. A
     * null value fails at trim and, like unparseable text, comes back as -999.9.
     */
    private float safeParseFloat(String value) {
        try {
            int tenths = Math.round(Float.parseFloat(value.trim())*10f);
            return (tenths/10f);
        } catch (Exception e) {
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

    /**
     * Ten headers in the same order as toCsvRow and the constructor's column indices, with smooth
     * and grooves as separate marker columns.
     */
    public static String[] getCsvHeader(Context context) {
        return new String[]{
                context.getString(R.string.csv_header_manufacturer),
                context.getString(R.string.csv_header_duct_type),
                context.getString(R.string.csv_header_inner_diameter),
                context.getString(R.string.csv_header_outer_diameter),
                context.getString(R.string.csv_header_min_temp),
                context.getString(R.string.csv_header_max_temp),
                context.getString(R.string.csv_header_max_push),
                context.getString(R.string.csv_header_max_pressure),
                context.getString(R.string.new_session_smooth),
                context.getString(R.string.new_session_with_grooves)};
    }

    /**
     * Ten columns with smooth blank and grooves "X", so the constructor takes the ten-column
     * branch and reads it as grooved.
     */
    public static String[] getDefaultCsvRow() {
        return new String[]{"Corning", "Duct Cable 12mm", "12", "14.8", "-40", "70", "1000", "10", "", "X"};
    }

    public String[] toCsvRow() {
        return new String[]{_manufacturer, _type, _innerDiameter, _outerDiameter,
                _minTemperature, _maxTemperature, _maxSchubkraft, _maxEinblasdruk,
                _smooth ? "X" : "", _grooves ? "X" : ""};
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here must match the Parcel constructor exactly; each surface flag goes out as
     * one byte, 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(_manufacturer);
        parcel.writeString(_type);
        parcel.writeString(_innerDiameter);
        parcel.writeString(_outerDiameter);
        parcel.writeString(_minTemperature);
        parcel.writeString(_maxTemperature);
        parcel.writeString(_maxSchubkraft);
        parcel.writeString(_maxEinblasdruk);
        parcel.writeByte((byte)(_smooth ? 1:0));
        parcel.writeByte((byte)(_grooves ? 1:0));
    }

    public static final Creator CREATOR = new Creator() {
        @Override
        public PipeItem createFromParcel(Parcel in) {
            return new PipeItem(in);
        }

        @Override
        public PipeItem[] newArray(int size) {
            return new PipeItem[size];
        }
    };

    /**
     * Comments and identifier are not in the parcel, so call regenerateIdentifier with a Context
     * to rebuild the identifier.
     */
    public PipeItem(Parcel parcel) {
        _manufacturer = parcel.readString();
        _type = parcel.readString();
        _innerDiameter = parcel.readString();
        _outerDiameter = parcel.readString();
        _minTemperature = parcel.readString();
        _maxTemperature = parcel.readString();
        _maxSchubkraft = parcel.readString();
        _maxEinblasdruk = parcel.readString();
        _smooth = parcel.readByte() != 0;
        _grooves = parcel.readByte() != 0;
    }

}
