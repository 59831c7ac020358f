/*
 * Two lookups for moving through a number's screens: nextFrag picks the first fragment to show for
 * a number, and getFormFields builds a node's ordered form fields from the nodeformfield table.
 */
package vmh.helpers;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helpers.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.CallFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.helpers.formFields.FormField;
import vmh.helpers.formFields.NodeChoiceField;
import vmh.models.Node;
import vmh.models.VMHNumber;

public class Navigation {
    public static VMHFragment nextFrag(VMHNumber n) {
        // Only a number with no foreign number, no root nodes, no zen flag and no Twitter or
        // Facebook id goes straight to the call screen; any one of these sends it to
        // NumberFragment.
        if(n.getForeignNumber().length()==0 && n.getRootNodes().isEmpty() &&
                !n.isZen() && (n.getTwitter_account()==null || n.getTwitter_account().length()==0)
                && (n.getFacebook_id()==null || n.getFacebook_id().length()==0))
            return CallFragment.newInstance(n.getId(), true);
        else
            return NumberFragment.newInstance(n.getId());
    }

    public static List<FormField> getFormFields(Node node) {
        List<FormField> res = new ArrayList<>();

        SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
        Cursor c = db.rawQuery("SELECT formfield_id FROM nodeformfield WHERE node_id=?", new String[]{String.valueOf(node.getId())});
        Set<String> names = new HashSet<>();
        while(c.moveToNext()) {
            FormField f  = FormField.getById(c.getInt(0));
            // When a name repeats, the field that came first in cursor order is kept, and ids that
            // FormField.getById cannot resolve are dropped.
            if(f != null && !names.contains(f.getName())) {
                names.add(f.getName());
                res.add(f);
            }
        }
        c.close();

        // Sorts by ascending sort_order. The sort is stable, so fields with equal orders keep
        // their cursor order.
        Collections.sort(res, new Comparator<FormField>() {
            @Override
            public int compare(FormField formField, FormField formField2) {
                return formField.getSort_order()-formField2.getSort_order();
            }
        });

        // Move the first node choice field to the end
        List<FormField> nodeChoice = new ArrayList<>();
        // Example: orders 1 (choice), 2 and 3 become 2, 3, 1. A second choice field stays where it
        // is.
        for(int i=0; i<res.size(); i++)
            if(res.get(i) instanceof NodeChoiceField) {
                nodeChoice.add(res.remove(i));
                break;
            }
        res.addAll(nodeChoice);

        return res;
    }
}
