/*
 * Maps one row of the nodechoice table into a read-only object and loads every row for a form
 * field id. The constructor reads columns 0 to 4 by position, so it depends on the table's column
 * order under SELECT *.
 */
package vmh.helpers.formFields;

import android.database.Cursor;

import helpers.Utils;

import java.util.ArrayList;
import java.util.List;

public class ChoiceNode {

    private int choicenode_id;
    private int formfield_id;
    private int node_id;
    private String name;
    private String label;

    public ChoiceNode(Cursor c) {
        choicenode_id = c.getInt(0);
        formfield_id = c.getInt(1);
        node_id = c.getInt(2);
        name = c.getString(3);
        label = c.getString(4);
    }

    public int getId() {
        return choicenode_id;
    }

    public int getFormfield_id() {
        return formfield_id;
    }

    public int getNode_id() {
        return node_id;
    }

    public String getName() {
        return name;
    }

    public String getLabel() {
        return label;
    }

    public static List<ChoiceNode> getChoiceNodesForField(int field_id){

        List<ChoiceNode> res = new ArrayList<>();

        // Returns an empty list when no row matches; the cursor is closed once every row has been
        // read.
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery("SELECT * FROM nodechoice WHERE formfield_id=?", new String[]{String.valueOf(field_id)});
        while (cursor.moveToNext()) {
            res.add(new ChoiceNode(cursor));
        }
        cursor.close();

        return res;
    }

}
