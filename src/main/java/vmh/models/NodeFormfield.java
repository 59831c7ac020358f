/*
 * Wraps one node-to-form-field link row, copying id, node id and form field id from columns 0 to 2
 * of a cursor already on that row.
 */
package vmh.models;

import android.database.Cursor;

public class NodeFormfield {
	private int nodeformfield_id;
	private int node_id;
	private int formfield_id;

	public NodeFormfield (Cursor cursor){
		this.nodeformfield_id = cursor.getInt(0);
		this.node_id = cursor.getInt(1);
		this.formfield_id = cursor.getInt(2);
	}

	public int getId(){
		return this.nodeformfield_id;
	}

	public int getNode_id(){
		return this.node_id;
	}

	public int getFormfield_id(){
		return this.formfield_id;
	}
}
