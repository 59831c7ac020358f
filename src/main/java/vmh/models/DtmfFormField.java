/*
 * Maps a row of the dtmfformfield table to a DtmfFormField holding a form field's name, label,
 * required flag, tooltip, validation, widget and error message. getDtmfFormField queries by id,
 * positions the cursor on the first row and passes it to buildDtmfFormField.
 */
package vmh.models;

import android.database.Cursor;

import helpers.Utils;

public class DtmfFormField {
    private int dtmfformfield_id;
    private Provider provider;
    private String name;
    private String label;
    private boolean required;
    private String tooltip;
    private String validation;
    private String widget;
    private String error_message;

    public DtmfFormField(int id, Provider provider, String name, String label, boolean required, String tooltip, String validation, String widget, String error_message) {
        this.dtmfformfield_id = id;
        this.provider = provider;
        this.name = name;
        this.label = label;
        this.required = required;
        this.tooltip = tooltip;
        this.validation = validation;
        this.widget = widget;
        this.error_message = error_message;
    }

    public DtmfFormField() {
    }

    public int getId() {
        return this.dtmfformfield_id;
    }

    public Provider getProvider() {
        return this.provider;
    }

    public String getName() {
        return this.name;
    }

    public String getLabel() {
        return this.label;
    }

    public boolean getRequired() {
        return this.required;
    }

    public String getTooltip() {
        return this.tooltip;
    }

    public String getValidation() {
        return this.validation;
    }

    public String getWidget() {
        return this.widget;
    }

    public String getErrorMessage() {
        return this.error_message;
    }

    /**
     * Columns 0 to 8 are read by position. Column 1 is resolved through Provider.getProvider, and
     * column 4 becomes required when it is above 0. A cursor past the last row gives null.
     */
    private static DtmfFormField buildDtmfFormField(Cursor cursor) {
        DtmfFormField result = null;
        if (cursor.isAfterLast())
            return null;
        else {
            result = new DtmfFormField(
                     cursor.getInt(0),
                     Provider.getProvider(cursor.getInt(1)),
                     cursor.getString(2),
                     cursor.getString(3),
                     cursor.getInt(4) > 0,
                     cursor.getString(5),
                     cursor.getString(6),
                     cursor.getString(7),
                     cursor.getString(8)
            );
        }

        return result;
    }

    public static DtmfFormField getDtmfFormField(int id) {
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM dtmfformfield WHERE dtmfformfield_id=?",
                new String[]{
                        String.valueOf(id)});
        // When no row matches, the cursor stays past the end and the null return of
        // buildDtmfFormField is passed through.
        cursor.moveToFirst();
        // Prints the cursor and the built result to standard output on every lookup.
        System.out.println("GET DTFM FROM : "+cursor);
        DtmfFormField rc = DtmfFormField.buildDtmfFormField(cursor);
        cursor.close();
        System.out.println("GOT DTMF RES : "+rc);
        return rc;
    }
}
