/*
 * Maps rows of the SQLite provider table, reached through Utils.vmhDB, to Provider objects and
 * answers lookups about providers, their children and their numbers. Each finder runs a query,
 * wraps every row in the Cursor constructor and closes the cursor. The constructor runs one more
 * query on the number table to set the zen flag. Parents are loaded lazily and cached, and the
 * number lists walk up that parent chain, appending ancestors' numbers after the provider's own.
 * Top-level providers are stored with parent_id -1.
 */
package vmh.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;

import helpers.Utils;

import java.util.ArrayList;

/**
 * 
 * Class representing a provider
 */
public class Provider {
    /**
     * Cache filled by getParent; stays null for top-level providers.
     */
    private Provider parent = null;
    private int parent_id, ranking, provider_id;
    private String provider_name, provider_icon, provider_small_icon, supplier_name;
    private boolean zen;
    private View row;

    /**
     * Columns are read by name, so the cursor must sit on a row holding all of them; supplier_name
     * comes from plugin_name. searchIfZen costs one extra query per provider and relies on
     * provider_id being read before it.
     */
    public Provider(Cursor cur) {
        this.parent_id = cur.getInt(cur.getColumnIndex("parent_id"));
        this.ranking = cur.getInt(cur.getColumnIndex("ranking"));
        this.provider_id = cur.getInt(cur.getColumnIndex("provider_id"));
        this.provider_name = cur.getString(cur.getColumnIndex("provider_name"));
        this.provider_icon = cur.getString(cur.getColumnIndex("provider_icon"));
        this.provider_small_icon = cur.getString(cur.getColumnIndex("provider_small_icon"));
        this.supplier_name = cur.getString(cur.getColumnIndex("plugin_name"));
        this.zen = searchIfZen();
    }

    public String getSupplierName() {
        return this.supplier_name;
    }

    /**
     * Only a non-negative parent_id triggers a lookup, so a top-level provider (parent_id -1)
     * returns null without a query. If no row matches, parent stays null and the lookup repeats on
     * the next call.
     */
    public Provider getParent() {
        if (this.parent_id >= 0 && this.parent == null) {
            this.parent = getProvider(this.parent_id);
        }
        return this.parent;
    }

    public int getRanking() {
        return this.ranking;
    }

    public int getId() {
        return this.provider_id;
    }

    public String getName() {
        return this.provider_name;
    }

    public String getIcon() {
        return this.provider_icon;
    }

    private String getSmallIcon() {
        return this.provider_small_icon;
    }

    public Drawable getLogo() {
        return Utils.getIcon(getSmallIcon(), true);
    }

    public boolean isZen() {
        return this.zen;
    }

    /**
     * Returns null when no provider row has that id.
     */
    public static Provider getProvider(int provider_id) {
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM provider WHERE provider_id=?", new String[]{String.valueOf(provider_id)});
        Provider provider = null;
        if (cur.moveToFirst()) {
            provider = new Provider(cur);
        }
        cur.close();
        return provider;
    }
    
    /**
     * Matches the plugin_name column, the value getSupplierName returns; null when nothing
     * matches.
     */
    public static Provider getBySupplier(String supplier_name) {
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM provider WHERE plugin_name=?", new String[]{supplier_name});
        Provider provider = null;
        if (cur.moveToFirst()) {
            provider = new Provider(cur);
        }
        cur.close();
        return provider;
    }

    public static ArrayList<Provider> getProviders() {
    	// Get all providers having a least one number
    	// If the provider doesn't have any number, a least one child 
    	// (having a least one number) must be present
    	// Provider can have a least one child, and numbers also.
        ArrayList<Provider> providers = new ArrayList<Provider>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // Joining each provider with its numbers, its children and the children's numbers makes
        // the COUNTs count joined rows, so only zero versus non-zero matters. A childless provider
        // needs a number; a provider with children needs a child with a number, and its own
        // numbers no longer count. For example, two numbers plus one child with none gives child
        // count 1 and child-number count 0, so it is dropped. Providers sharing a name collapse
        // into one row.
        Cursor cur = database.rawQuery("SELECT provider.* FROM provider "
        								+ "LEFT JOIN number ON number.provider_id = provider.provider_id "
										+ "LEFT JOIN provider AS child ON child.parent_id = provider.provider_id "
										+ "LEFT JOIN number AS child_number ON child_number.provider_id = child.provider_id "
										+ "WHERE provider.parent_id=-1 "
										+ "GROUP BY provider.provider_name "
										+ "HAVING ((COUNT(number.number_id) > 0 AND COUNT(child.provider_id) = 0) "
										+ "OR (COUNT(child.provider_id) > 0 AND COUNT(child_number.number_id) > 0))", null);
        while (cur.moveToNext()) {
        	providers.add(new Provider(cur));
        }
        cur.close();
        return providers;
    }

	/**
	 * Ranked providers come first in ranking order, then unranked ones by case-insensitive name;
	 * entries whose supplier name is null or empty are dropped.
	 */
	public static ArrayList<Provider> getSuppliers(int category_id) {
        ArrayList<Provider> suppliersList = getRankedProvidersFromCategory(category_id);
        suppliersList.addAll(getUnrankedProvidersFromCategory(category_id));
        for (int i = 0; i < suppliersList.size(); i++) {
            if (suppliersList.get(i).getSupplierName() == null ||
            		suppliersList.get(i).getSupplierName().equals("")) {
            	// Decrementing i re-checks the same index, which now holds the following element;
            	// with names [x, "", "", y] both blank entries are removed at index 1 in turn.
            	suppliersList.remove(i--);
            }
        }
        return suppliersList;
	}
	
	/**
	 * Filters this provider's numbers by segment, then recursively appends the parent's matches,
	 * so own numbers come before ancestors'; recursion stops where getParent is null.
	 */
	public ArrayList<VMHNumber> getNumbersWithTypeService(int type_service_id) {
        ArrayList<VMHNumber> numbers = new ArrayList<VMHNumber>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM number WHERE provider_id=? and segment=? ORDER BY segment, ranking, skill", new String[]{String.valueOf(this.getId()), String.valueOf(type_service_id)});
        if (cur.moveToFirst()) {
            do {
                numbers.add(new VMHNumber(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        if (getParent() != null) {
        	numbers.addAll(getParent().getNumbersWithTypeService(type_service_id));
        }
        return numbers;
	}

	public static ArrayList<Provider> getRankedProvidersFromCategory(int category_id) {
    	ArrayList<Provider> rankedProviders = new ArrayList<>();
    	SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
    	// Same selection as getProviders, limited to top-level providers linked to category_id
    	// through providercategory and having a non-null ranking.
    	String query = "SELECT provider.* FROM provider "
    			+ "LEFT JOIN number ON number.provider_id = provider.provider_id "
    			+ "LEFT JOIN provider AS child ON child.parent_id = provider.provider_id "
    			+ "LEFT JOIN number AS child_number ON child_number.provider_id = child.provider_id "
    			// category_id is not column of provider...
    			+ "WHERE provider.provider_id IN (SELECT provider_id FROM providercategory "
    			+ "WHERE category_id = ?) and provider.parent_id=-1 and "
    			+ "provider.ranking is not null "
    			+ "GROUP BY provider.provider_name "
    			+ "HAVING ((COUNT(number.number_id) > 0 AND COUNT(child.provider_id) = 0) "
    			+ "OR (COUNT(child.provider_id) > 0 AND COUNT(child_number.number_id) > 0)) "
    			+ "ORDER BY provider.ranking";
		Cursor cur = database.rawQuery(query, new String[]{String.valueOf(category_id)});
		while (cur.moveToNext()) {
			rankedProviders.add(new Provider(cur));
		}
		cur.close();
		return rankedProviders;
    }

	public static ArrayList<Provider> getUnrankedProvidersFromCategory(int category_id) {
    	ArrayList<Provider> unrankedProviders = new ArrayList<>();
    	SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
    	// Counterpart for providers whose ranking is null, sorted by name ignoring case so
    	// getSuppliers can append them after the ranked ones.
    	String query = "SELECT provider.* FROM provider "
    			+ "LEFT JOIN number ON number.provider_id = provider.provider_id "
    			+ "LEFT JOIN provider AS child ON child.parent_id = provider.provider_id "
    			+ "LEFT JOIN number AS child_number ON child_number.provider_id = child.provider_id "
    			+ "WHERE provider.provider_id IN (SELECT provider_id FROM providercategory "
    			+ "WHERE category_id = ?) and provider.parent_id=-1 and provider.ranking is "
    			+ "null GROUP BY provider.provider_name HAVING ((COUNT(number.number_id) > 0 AND "
    			+ "COUNT(child.provider_id) = 0) OR (COUNT(child.provider_id) > 0 AND "
    			+ "COUNT(child_number.number_id) > 0)) ORDER BY provider.provider_name COLLATE NOCASE";
		Cursor cur = database.rawQuery(query, new String[]{String.valueOf(category_id)});
		while (cur.moveToNext()) {
			unrankedProviders.add(new Provider(cur));
		}
		cur.close();
		return unrankedProviders;
    }

    public ArrayList<Provider> getChildProviders() {
        ArrayList<Provider> children = new ArrayList<Provider>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // Returns direct children that have at least one number of their own, sorted
        // case-insensitively.
        String query = "SELECT provider.* FROM provider LEFT JOIN number ON number.provider_id = "
        		+ "provider.provider_id WHERE provider.parent_id=? GROUP BY provider.provider_name "
        		+ "HAVING(COUNT(number.number_id) > 0) ORDER BY provider.provider_name COLLATE NOCASE";
        Cursor cur = database.rawQuery(query, new String[]{String.valueOf(this.getId())});
        while (cur.moveToNext()) {
            children.add(new Provider(cur));
        }
        cur.close();
        return children;
    }

    /**
     * Own numbers sorted by segment, ranking and skill, followed by every ancestor's numbers.
     */
    public ArrayList<VMHNumber> getNumbers() {
        ArrayList<VMHNumber> numbers = new ArrayList<VMHNumber>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM number WHERE provider_id=? ORDER BY segment, ranking, skill", new String[]{String.valueOf(this.getId())});
        if (cur.moveToFirst()) {
            do {
                numbers.add(new VMHNumber(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        if (getParent() != null)
        	numbers.addAll(getParent().getNumbers());
        return numbers;
    }
    
    public ArrayList<Integer> getTypeServices() {
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
    	// Scans only this provider's own numbers, not its parent's; each segment appears once,
    	// ascending.
    	Cursor cur = db.rawQuery("SELECT DISTINCT segment FROM number WHERE provider_id=? ORDER BY segment", new String[]{String.valueOf(this.provider_id)});
    	while (cur.moveToNext()) {
    		list.add(cur.getInt(0));
    	}
    	cur.close();
    	return list;
    }

    public static ArrayList<Provider> findProviders(String pattern) {
        ArrayList<Provider> result = new ArrayList<Provider>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // The pattern goes to LIKE unchanged, so the caller supplies any % or _ wildcards.
        Cursor cur = database.rawQuery("SELECT * FROM provider WHERE provider_name LIKE ?", new String[]{pattern});
        if (cur.moveToFirst()) {
            do {
                result.add(new Provider(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return result;
    }

    /**
     * Stops at the first number row with has_zen_services above zero, closing the cursor on both
     * exits.
     */
    public boolean searchIfZen() {
        SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT * FROM number WHERE provider_id=?", new String[]{String.valueOf(this.getId())});
        if (cur.moveToFirst()) {
            do {
                int has_zen_services = cur.getInt(cur.getColumnIndex("has_zen_services"));
                if (has_zen_services > 0) {
                    cur.close();
                    return true;
                }
            } while (cur.moveToNext());
        }
        cur.close();
        return false;
    }

    public boolean isAvailable() {
        // True when some linked category is not optional or when none are linked; false when every
        // linked category is optional.
        ArrayList<Category> categories = Category.getCategoriesForProvider(this.provider_id);
        if (categories != null) {
            for (Category category : categories) {
                if (!category.isOptional()) {
                	return true;
                }
			}
        }
    	return categories.size() == 0 ? true : false;
    }
    
    public View getRow() {
    	return this.row;
    }
    
    public void setRow(View row) {
    	this.row = row;
    }
    
    @Override
    public String toString() {
    	// Joins id and name with an underscore, e.g. 12 and Foo give "12_Foo".
    	return this.provider_id + "_" + this.provider_name;
    }
}
