/*
 * Loads rows of the node table, each tied by id to a card, a number and an optional parent node,
 * plus its lft, rght, tree, level, action and object values. buildNode fetches the linked Card,
 * VMHNumber and parent through their own lookups, so one row fans out into several queries.
 * getChildNodes lists the rows whose parent_id is this node's id.
 */
package vmh.models;

import android.database.Cursor;

import helpers.Utils;

import java.util.ArrayList;

/**
 * A Node is an entry of the node table in the VMH tree.
 * It is linked to a Card and a Number.
 */
public class Node {
    /**
     * Public and starts at 0. Nothing here reads or sets it.
     */
    public int ranking = 0;
    private int node_id;
    private Card card;
    private VMHNumber number;
    private Node parent = null;
    private int lft;
    private int rght;
    private int tree_id;
    private int level;
    private int action;
    private String object;


    public Node() {

    }

    public Node(int id, Card card, VMHNumber number, Node parent, int lft, int rght, int tree_id, int level, int action, String object) {
        this.node_id = id;
        this.card = card;
        this.number = number;
        this.parent = parent;
        this.lft = lft;
        this.rght = rght;
        this.tree_id = tree_id;
        this.level = level;
        this.action = action;
        this.object = object;
    }

    public int getId() {
        return node_id;
    }

    @Override
    public String toString(){
        // Formats as tree id then node id, for example "3 - 17".
        return this.tree_id+" - "+this.node_id;
    }

    public Card getCard() {
        return card;
    }

    public VMHNumber getNumber() {
        return number;
    }

    public Node getParent() {
        return parent;
    }

    public int getLft() {
        return lft;
    }

    public int getRght() {
        return rght;
    }

    public int getTreeId() {
        return tree_id;
    }

    public int getLevel() {
        return level;
    }

    public int getAction() {
        return action;
    }

    public String getObject() {
        return object;
    }

    /**
     * The parent is loaded through getNode, which builds that node's parent in turn, so the whole
     * ancestor chain is read. A parent id of 0 or less means no parent.
     */
    public static Node buildNode(Cursor cursor) {
         if(cursor.isAfterLast())
            return null;

        return new Node(
                cursor.getInt(0),
                Card.getCard(cursor.getInt(1)),
                VMHNumber.getNumber(cursor.getInt(2)),
                cursor.getInt(3) > 0 ? Node.getNode(cursor.getInt(3)) : null,
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getInt(8),
                cursor.getString(9));
    }


    public static Node getNode(int id) {
        Cursor cursor;
        Node rc = null;

        cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM node WHERE node_id=?",
                new String[]{
                        String.valueOf(id)});

        // A missing id leaves rc null instead of building from an empty cursor.
        if(cursor.moveToFirst())
            rc = Node.buildNode(cursor);
        cursor.close();
        return rc;
    }

    /**
     * Children come back in ascending lft order. Each child builds its own copy of this node as
     * its parent, not this instance.
     */
    public ArrayList<Node> getChildNodes() {
        ArrayList<Node> nodes = new ArrayList<Node>();

        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM node WHERE parent_id=? order by lft",
                new String[]{
                        String.valueOf(this.getId())});
        while(cursor.moveToNext()) {
            nodes.add(Node.buildNode(cursor));
        }
        cursor.close();

        return nodes;
    }
}
