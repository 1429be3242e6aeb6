/*
 * Holds the shared description of a catalogued item: manufacturer, type, an identifier built from
 * both, free comment text, four limit values kept as strings and two flags. The static helpers
 * build the identifier and print float values for display.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

public class ItemBase
{
    // StringType   _identifier == _manufacturer + "_" + _type
    //  i.e.        "ERLO_AR28L"
    //  This member is only set by the constructor and has no setter
    protected String _identifier;

    // Manufacturer name
    protected String _manufacturer;
    // Type designation
    protected String _type;
    // Free user input storage
    protected String _comments;

    /**
     * Both constructors start all four limit strings at "-999"; no setters for them appear here,
     * so only code with access to these protected fields can change them.
     */
    protected String _minTemperature;
    protected String _maxTemperature;
    protected String _maxSchubkraft;
    protected String _maxEinblasdruk;

    protected boolean   _smooth;
    protected boolean   _grooves;

    public ItemBase()
    {
        _identifier = "?";
        _manufacturer = "?";
        _type = "?";
        _comments = "";

        _minTemperature = "-999";
        _maxTemperature = "-999";
        _maxSchubkraft = "-999";
        _maxEinblasdruk = "-999";

        _smooth = false;
        _grooves = false;
    }

    public ItemBase(String manufacturer, String type)
    {
        _identifier = "?";
        _comments = "";

        _minTemperature = "-999";
        _maxTemperature = "-999";
        _maxSchubkraft = "-999";
        _maxEinblasdruk = "-999";

        _smooth = false;
        _grooves = false;

        _manufacturer = manufacturer;
        _type = type;
        // Replaces the "?" set above, so the identifier is fixed here from the constructor
        // arguments and never follows later changes to the fields.
        _identifier = generateIdentifier(manufacturer, type);
    }

    public void setComments(String comments)
    {
        _comments = comments;
    }
    public String getIdentifier() { return _identifier; }
    public String getManufacturer() { return _manufacturer; }
    public String getType() { return _type; }

    public String getComments() { return _comments; }

    public static String generateIdentifier(String manufacturer, String type)
    {
        // Null arguments appear as the text "null", so (null, "X") gives "null_X".
        return String.format("%s_%s", manufacturer, type);
    }

    // Whole numbers are printed without decimals, others as-is
    public static String precisionFormat(float d)
    {
        // The cast truncates toward zero, so the comparison holds only for whole values. 3.0f
        // gives 3, matches, and prints "3". 2.5f gives 2, differs, and prints "2.5".
        long rounded = (long) d;
        if (d == rounded)
        {
            return String.format("%d", rounded);
        }
        else
            return String.format("%s", d);
    }
}
