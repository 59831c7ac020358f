/*
 * Maps rows of the number table to VMHNumber objects and offers finders by id, by text pattern and
 * by segment. Each finder wraps every cursor row in the Cursor constructor and closes the cursor
 * afterwards. The owning Provider is fetched lazily and cached. Root tree nodes are built through
 * Node.buildNode, and getTypeServiceName turns a segment value into its display label.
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
 * Class representing a number
 */
public class VMHNumber {
	private Provider provider;
    private int number_id, provider_id, segment, ranking;
    private String skill, number, dialer, foreign_number, pricing, timeslot_labels, trees_ranking, twitter_account, facebook_account, facebook_id, icon_path;
    private boolean tips_first, zen;
    private View row;

    /**
     * Columns are read by name, so the cursor needs every listed column on its current row;
     * tips_first and has_zen_services become true for any value above zero.
     */
    public VMHNumber(Cursor cur) {
        this.number_id = cur.getInt(cur.getColumnIndex("number_id"));
        this.provider_id = cur.getInt(cur.getColumnIndex("provider_id"));
        this.skill = cur.getString(cur.getColumnIndex("skill"));
        this.segment = cur.getInt(cur.getColumnIndex("segment"));
        this.number = cur.getString(cur.getColumnIndex("number"));
        this.dialer = cur.getString(cur.getColumnIndex("dialer"));
        this.foreign_number = cur.getString(cur.getColumnIndex("foreign_number"));
        this.pricing = cur.getString(cur.getColumnIndex("pricing"));
        this.tips_first = cur.getInt(cur.getColumnIndex("tips_first")) > 0;
        this.ranking = cur.getInt(cur.getColumnIndex("ranking"));
        this.timeslot_labels = cur.getString(cur.getColumnIndex("timeslot_labels"));
        this.zen = cur.getInt(cur.getColumnIndex("has_zen_services")) > 0;
        this.trees_ranking = cur.getString(cur.getColumnIndex("trees_ranking"));
        this.twitter_account = cur.getString(cur.getColumnIndex("twitter_account"));
        this.facebook_account = cur.getString(cur.getColumnIndex("facebook_account"));
        this.facebook_id = cur.getString(cur.getColumnIndex("facebook_id"));
        this.icon_path = cur.getString(cur.getColumnIndex("icon_path"));
        System.out.println("SEGMENT:" + this.segment + " NUMBER:" + this.number + " SKILL:" + this.skill + " RANKING:" + this.ranking);
    }

    public int getId() {
        return this.number_id;
    }
    
    public String getTrees_ranking() {
    	return this.trees_ranking;
    }

    /**
     * Loaded on first call and cached; if no provider row matches, the lookup runs again on the
     * next call.
     */
    public Provider getProvider() {
        if (this.provider == null) {
            this.provider = Provider.getProvider(this.provider_id);
        }
        return this.provider;
    }

    public String getSkill() {
        return this.skill;
    }

    public int getSegment() {
        return this.segment;
    }

    public String getNumber() {
        return this.number;
    }

    public String getDialer() {
        return this.dialer;
    }
    
    public String getForeignNumber() {
    	return this.foreign_number;
    }

    public String getPricing() {
        return this.pricing;
    }

    public boolean getTipsFirst() {
        return this.tips_first;
    }
    
    public int getRanking() {
    	return this.ranking;
    }

    public String getTimeslotLabels() {
        return this.timeslot_labels;
    }
    
    public boolean isZen() {
    	return zen;
    }
    
    public String getForeign_number() {
		return foreign_number;
	}
    
    public String getTwitter_account() {
		return twitter_account;
	}
    
    public String getFacebook_account() {
		return facebook_account;
	}
    
    public String getFacebook_id() {
		return facebook_id;
	}
    
    /**
     * Prefixes the stored file name with icons/number/; returns null when no icon path is set, so
     * callers must handle a missing icon.
     */
    public Drawable getIcon() {
    	if (this.icon_path != null && this.icon_path.length() > 0) {
    		return Utils.getIcon("icons/number/" + icon_path, false);
    	}
    	return null;
    }

    /**
     * Returns null when no row has that id.
     */
    public static VMHNumber getNumber(int number_id) {
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        Cursor cur = database.rawQuery("SELECT * FROM number WHERE number_id=?", new String[]{String.valueOf(number_id)});
        VMHNumber num = null;
        if (cur.moveToFirst()) {
            num = new VMHNumber(cur);
        }
        cur.close();
        return num;
    }

    public static ArrayList<VMHNumber> findNumbers(String pattern) {
        ArrayList<VMHNumber> numbers = new ArrayList<VMHNumber>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // The same pattern is bound twice, once against skill followed by provider name and once
        // against provider name followed by skill, so the words can come in either order. For
        // example, "%foo bar%" matches skill foo with provider bar as well as the reverse.
        // Wildcards come from the caller.
        Cursor cur = database.rawQuery(
        		"SELECT number.* FROM number " +
        		"INNER JOIN provider ON number.provider_id = provider.provider_id " +
				"WHERE number.skill||' '||provider.provider_name LIKE ? OR " +
				"provider.provider_name||' '||number.skill LIKE ?", new String[]{pattern, pattern});
        if (cur.moveToFirst()) {
            do {
                numbers.add(new VMHNumber(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return numbers;
    }

    public static ArrayList<VMHNumber> numbersBySegment(int segment) {
        ArrayList<VMHNumber> numbers = new ArrayList<VMHNumber>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // Lists numbers of every provider in that segment, ordered by ranking then skill.
        Cursor cur = database.rawQuery("SELECT * FROM number WHERE segment = ? ORDER BY ranking, skill", new String[]{"" + segment});
        if (cur.moveToFirst()) {
            do {
                numbers.add(new VMHNumber(cur));
            } while (cur.moveToNext());
        }
        cur.close();
        return numbers;
    }

    public ArrayList<Node> getRootNodes() {
        ArrayList<Node> nodes = new ArrayList<>();
        SQLiteDatabase database = Utils.vmhDB.getReadableDatabase();
        // Only nodes at level 0 are taken as roots of this number's trees.
        String query = "SELECT * FROM node WHERE number_id=? and LEVEL=0";
        Cursor cur = database.rawQuery(query, new String[]{String.valueOf(this.getId())});
        while (cur.moveToNext()) {
        	nodes.add(Node.buildNode(cur));
        }
        cur.close();
        return nodes;
    }
    
    public View getRow() {
    	return this.row;
    }
    
    /**
     * View attached by UI code; it is never read from or written to the database.
     */
    public void setRow(View row) {
    	this.row = row;
    }
    
    /**
     *
     * @param segment
     * @return the name of this typeService (for example Particulier)
     */
    public static String getTypeServiceName(int segment) {
    	// Segments 1, 2 and 3 map to their own labels; any other value, including 0 or negatives,
    	// falls back to "Autres".
    	String name;
		switch (segment) {
		case 1:
			name = "Particulier";
			break;
		case 2:
			name = "Professionnel";
			break;
		case 3:
			name = "Entreprise";
			break;
		default: name = "Autres";
		}
		return name;
    }
}
