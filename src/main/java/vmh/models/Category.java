/*
 * Loads category rows and tracks the user's choices in two id lists kept in settings as
 * underscore-joined strings: the "optionalCats" list, which also fixes display order, and the
 * "removedCats" list. getCatArrays parses both once into a static cache, and the methods that
 * change them edit that cached list in place, then write it back with saveArray. isOptional
 * decides visibility from those lists, falling back to the row's default flag. changeOptionals
 * broadcasts "vmh_resetList" so listeners can reload.
 */
package vmh.models;

import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import helpers.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class Category {
    private int cat_id;
    private String cat_name;
    private String cat_icon;
    private boolean defaut;
    /**
     * Static cache: index 0 holds the ids from "optionalCats" and index 1 the ids from
     * "removedCats". It stays null until getCatArrays first runs.
     */
    private static List<String> arrays[] = null;

    public Category(int id, String name, String icon, boolean defaut) {
        this.cat_id = id;
        this.cat_name = name;
        this.cat_icon = icon;
        this.defaut = defaut;
    }

    public Category() {
    }

    public int getId() {
        return cat_id;
    }

    public String getName() {
        return cat_name;
    }

    public String getIcon() {
        return cat_icon;
    }

    public boolean isDefaut() {
        return defaut;
    }

    /**
     * Column 3 is an integer flag; any value above 0 counts as default.
     */
    private static Category buildCategory(Cursor cursor) {
        if (cursor.isAfterLast())
            return null;

        return new Category(
                cursor.getInt(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.getInt(3) > 0);
    }

    public static Category getCategory(int id) {
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM category WHERE cat_id=" + id,
                null);
        Category rc = null;
        if (cursor.moveToFirst())
            rc = Category.buildCategory(cursor);
        cursor.close();
        return rc;
    }

    public static ArrayList<Category> getCategoriesForProvider(int id) {
        ArrayList<Category> rc = new ArrayList<>();
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM category WHERE cat_id IN (SELECT category_id FROM providercategory WHERE provider_id = " + id + ")",
                null);
        while (cursor.moveToNext()) {
            rc.add(Category.buildCategory(cursor));
        }
        cursor.close();
        return rc;
    }

    /**
     * Later setting changes made outside saveArray are not seen, because the cached lists are
     * returned once built.
     */
    public static List<String>[] getCatArrays() {
        if (arrays == null) {
            List<String> optionals = new ArrayList<>(Arrays.asList(Utils.getSetting("optionalCats").split("_")));
            // Splitting an empty setting yields one empty string, so that lone entry is dropped to
            // give an empty list.
            if (optionals.size() == 1 && optionals.get(0).length() == 0)
                optionals.remove(0);
            List<String> removeds = new ArrayList<>(Arrays.asList(Utils.getSetting("removedCats").split("_")));
            if (removeds.size() == 1 && removeds.get(0).length() == 0)
                removeds.remove(0);
            arrays = new List[2];
            arrays[0] = optionals;
            arrays[1] = removeds;
        }
        return arrays;
    }

    public static void saveArray(String key, List<String> array) {
        Utils.setSetting(key, TextUtils.join("_", array));
    }

    /**
     * With isOptionals true it returns only categories whose isOptional is true. Otherwise it
     * keeps the rest and reorders them to follow the "optionalCats" list.
     */
    public static ArrayList<Category> getCategories(boolean isOptionals) {
        ArrayList<Category> rc = new ArrayList<>();
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery("SELECT * FROM category ORDER BY cat_name COLLATE NOCASE ",
                null);
        while (cursor.moveToNext()) {
            rc.add(Category.buildCategory(cursor));
        }
        cursor.close();
        if (isOptionals) {
            for (int i = 0; i < rc.size(); i++) {
                if (!rc.get(i).isOptional()) {
                    rc.remove(i);
                    // Steps back after a removal so the element shifted into slot i is still
                    // checked.
                    i--;
                }
            }
        } else {
            for (int i = 0; i < rc.size(); i++) {
                if (rc.get(i).isOptional()) {
                    rc.remove(i);
                    i--;
                }
            }
            boolean modified = false;
            List<String> optionals = getCatArrays()[0];
            // Walks the saved ids from last to first, moving each match to the front, so the final
            // order equals the list order. Example: rows A(1), B(2), C(3) and list ["3","1"] give
            // A, B, C and then C, A, B. Ids that match no kept category are removed from the list.
            for (int i = optionals.size() - 1; i >= 0; i--) {
                int position = -1;
                for (int j = 0; j < rc.size(); j++) {
                    if (optionals.get(i).equals("" + rc.get(j).getId())) {
                        position = j;
                        break;
                    }
                }

                if (position == -1) {
                    optionals.remove(i);
                    modified = true;
                } else {
                    Category value = rc.get(position);
                    rc.remove(position);
                    rc.add(0, value);
                }
            }

            // Listed categories now sit at the front, so positions from optionals.size() onward
            // are the unlisted ones. Their ids are appended, which in the example adds "2".
            if (rc.size() > optionals.size()) {
                for (int i = optionals.size(); i < rc.size(); i++) {
                    optionals.add("" + rc.get(i).cat_id);
                }
                modified = true;
            }

            if (modified) {
                saveArray("optionalCats", optionals);
            }
        }
        return rc;
    }

    /**
     * Reads the cached list directly, so getCatArrays must have run first. The list is cleared and
     * refilled in the given order, then saved.
     */
    public static void changeOrder(ArrayList<Category> categories) {
        List<String> ids = arrays[0];
        ids.clear();
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            Category category = (Category) it.next();
            ids.add("" + category.getId());
        }

        saveArray("optionalCats", ids);
    }

    /**
     * Removes this id from one list and inserts it at the front of the other, saving each list
     * under its own key. With true it leaves index 1 and joins index 0, so isOptional then returns
     * false.
     */
    public void changeOptionals(boolean toOptionals) {
        List<String> catArrays[] = getCatArrays();
        List<String> ids = catArrays[toOptionals ? 1 : 0];
        ids.remove("" + this.getId());
        saveArray(toOptionals ? "removedCats" : "optionalCats", ids);

        ids = catArrays[toOptionals ? 0 : 1];
        ids.add(0, "" + this.getId());
        saveArray(toOptionals ? "optionalCats" : "removedCats", ids);

        Utils.app.sendBroadcast(new Intent("vmh_resetList"));
    }

    /**
     * An id in list 0 wins over list 1. An id in neither list is optional only when its default
     * flag is false.
     */
    public boolean isOptional() {

        List<String> ids[] = getCatArrays();
        if (ids[0].contains("" + this.getId())) {
            return false;
        }
        else if(ids[1].contains("" + this.getId())){
            return true;
        }
        return !isDefaut();
    }

    /**
     * Treats an Integer, a String of digits or another Category as equal when it carries the same
     * id. For example "7" equals the category with id 7.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof Integer) {
            int i = (int) o;
            if (i != this.getId()) {
                return false;
            }
        } else if (o instanceof String) {
            String i = (String) o;
            if (!i.equals("" + this.getId())) {
                return false;
            }
        } else if (o instanceof Category) {
            if (((Category) o).getId() != this.getId()) {
                return false;
            }
        } else {
            return false;
        }

        return true;
    }
}
