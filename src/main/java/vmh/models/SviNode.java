package vmh.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import helpers.Utils;

import java.util.ArrayList;

/**
 * Each SviNode can contain a dialer, an instruction or a query form
 * which must be answered by the user in order to go to a next SviNode.
 * If the SviNode has no parent, then it is considered the root SviNode.
 * SviNodes can be used with nested set model. 
 */
public class SviNode {
	
	private String instructions, label;
	private DtmfFormField dtmfformfield;
	/**
	 * lft and rght are the nested-set bounds of the node within its tree_id. level is its depth,
	 * and roots are at 0.
	 */
	private int svinode_id, lft, rght, tree_id, level;
	private VMHNumber number;
	private SviNode parent;
	
	public SviNode(int svinode_id, String instructions, String label,
			DtmfFormField dtmfformfield, VMHNumber number, SviNode parent,
			int lft, int rght, int tree_id, int level) {
		this.svinode_id = svinode_id;
		this.instructions = instructions;
		this.label = label;
		this.dtmfformfield = dtmfformfield;
		this.number = number;
		this.parent = parent;
		this.lft = lft;
		this.rght = rght;
		this.tree_id = tree_id;
		this.level = level;
	}
	
	public SviNode() {
	}
	
	public int getId() {
		return this.svinode_id;
	}
	
	public String getInstructions() {
		return this.instructions;
	}
	
	public String getLabel() {
		return this.label;
	}
	
	public DtmfFormField getDtmfFormField() {
		return this.dtmfformfield;
	}
	
	public VMHNumber getNumber() {
		return this.number;
	}
	
	public SviNode getParent() {
		return this.parent;
	}
	
	public int getLft() {
		return this.lft;
	}
	
	public int getRght() {
		return this.rght;
	}
	
	public int getTreeId() {
		return this.tree_id;
	}
	
	public int getLevel() {
		return this.level;
	}
	
	/**
	 * Reads svinode columns by position: 0 id, 1 instructions, 2 label, 3 form field id, 4 number
	 * id, 5 parent id, 6 lft, 7 rght, 8 tree id, 9 level. Changing the table's column order breaks
	 * this. Returns null when the cursor is past the last row.
	 */
	private static SviNode buildSviNode(Cursor cur) {
		if (cur.isAfterLast()) {
			return null;
		}
		// The parent is built through getSviNode(), which recurses, so each node loads its whole
		// ancestor chain. An id of 0 or below means no parent.
		SviNode parent = cur.getInt(5) > 0 ? getSviNode(cur.getInt(5)) : null;
		DtmfFormField dff = null;
		System.out.println("GET INT 3 " + cur.getInt(3) + " for " + cur.getString(2));
		// A form field id of 0 or below means the node has no query form.
		if (cur.getInt(3) > 0) {
			dff = DtmfFormField.getDtmfFormField(cur.getInt(3));
		}
		return new SviNode(cur.getInt(0), cur.getString(1), cur.getString(2),
				dff, VMHNumber.getNumber(cur.getInt(4)), parent, cur.getInt(6),
				cur.getInt(7), cur.getInt(8), cur.getInt(9));
	}
	
	/**
	 * 
	 * @param id id of the SviNode of the database
	 * @return SviNode with a specific id.
	 */
	public static SviNode getSviNode(int id) {
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM svinode WHERE svinode_id=?", new String[]{String.valueOf(id)});
		// With no matching row the cursor ends after the last position, so buildSviNode() returns
		// null.
		cur.moveToFirst();
		SviNode n = buildSviNode(cur);
		cur.close();
		return n;
	}
	
	/**
	 * 
	 * @param number_id
	 * @return An ArrayList of SviNode (all node attached to a specific number )
	 */
	public static ArrayList<SviNode> getSviNodesFromNumber(int number_id) {
		ArrayList<SviNode> nodes = new ArrayList<SviNode>();
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM svinode WHERE number_id=?", new String[]{String.valueOf(number_id)});
		while (cur.moveToNext()) {
			nodes.add(buildSviNode(cur));
		}
		cur.close();
		return nodes;
	}
	
	/**
	 * 
	 * @param number_id
	 * @return An ArrayList of SviNode (all root-node attached to a specific number )
	 */
	public static ArrayList<SviNode> getRootSviNodesFromNumber(int number_id) {
		ArrayList<SviNode> nodes = new ArrayList<SviNode>();
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		// A root must satisfy both conditions: level 0 and parent_id -1.
		Cursor cur = db.rawQuery("SELECT * FROM svinode WHERE number_id=? AND level=0 AND parent_id=-1", new String[]{String.valueOf(number_id)});
		while (cur.moveToNext()) {
			nodes.add(buildSviNode(cur));
		}
		cur.close();
		return nodes;
	}
	
	/**
	 * 
	 * @param svinode_id
	 * @return An ArrayList of SviNode (attached to a specific parent SviNode )
	 */
	public static ArrayList<SviNode> getSviNodesFromParent(int svinode_id) {
		ArrayList<SviNode> nodes = new ArrayList<SviNode>();
		SQLiteDatabase db = Utils.vmhDB.getReadableDatabase();
		Cursor cur = db.rawQuery("SELECT * FROM svinode WHERE parent_id=?", new String[]{String.valueOf(svinode_id)});
		while (cur.moveToNext()) {
			nodes.add(buildSviNode(cur));
		}
		cur.close();
		return nodes;
	}
}
