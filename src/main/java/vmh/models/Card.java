/*
 * Maps rows of the card table to immutable Card objects, reading columns by position from a SELECT
 * * query. The static lookups open a readable database through Utils.vmhDB, pass each row to
 * buildCard and close the cursor before returning.
 */
package vmh.models;

import android.database.Cursor;

import helpers.DataBaseHelper;
import helpers.Utils;

import java.util.ArrayList;

public class Card {
    private int card_id;
    private Provider provider;
    private String icon_path;
    private String title;
    private String content;

    public Card(int id, Provider provider, String icon_path, String title, String content) {
        this.card_id = id;
        this.provider = provider;
        this.icon_path = icon_path;
        this.title = title;
        this.content = content;
    }

    public int getId() {
        return card_id;
    }
    public Provider getProvider() {
        return provider;
    }
    public String getIconPath() {
        return icon_path;
    }
    public String getTitle() {
        return title;
    }
    public String getContent() {
        return content;
    }

    /**
     * Reads columns 0 to 4 as id, provider id, icon path, title and content, so it depends on the
     * table's column order. Returns null when the cursor sits past the last row, which is how an
     * empty result surfaces.
     */
    private static Card buildCard(Cursor cursor) {
        if(cursor.isAfterLast())
            return null;

        return new Card(
                cursor.getInt(0),
                Provider.getProvider(cursor.getInt(1)),
                cursor.getString(2),
                cursor.getString(3),
                cursor.getString(4));
    }

    public static Card getCard(int id){
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery(
                "SELECT * FROM card WHERE card_id=?",
                new String[]{
                        String.valueOf(id)});
        // moveToFirst's result is ignored: if no row matches, the cursor is past the last row and
        // buildCard returns null.
        cursor.moveToFirst();
        Card rc = Card.buildCard(cursor);
        cursor.close();
        return rc;
    }

    public static ArrayList<Card> getCards(DataBaseHelper vmhDB){
        ArrayList<Card> rc = new ArrayList<>();
        Cursor cursor = Utils.vmhDB.getReadableDatabase().rawQuery("SELECT * FROM card ",
                null);
        while (cursor.moveToNext()){
            rc.add(Card.buildCard(cursor));
        }
        cursor.close();
        return rc;
    }

}
