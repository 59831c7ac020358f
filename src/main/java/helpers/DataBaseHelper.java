/*
 * Ships a prebuilt SQLite file from the app's assets and opens it directly instead of letting
 * SQLiteOpenHelper create a schema. The constructor first copies the asset into the database path
 * when the file is missing or when the stored app version differs from the current one. It then
 * reads every table's columns and primary key into the static dataSet map. The read and write
 * getters both return one lazily opened read-write handle. onCreate and onUpgrade stay empty
 * because the schema comes from the asset. Construction needs Utils.app and Utils.constants to be
 * set.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBaseHelper extends SQLiteOpenHelper {

    /**
     * Static and rebuilt on every construction, so the map reflects the most recently constructed
     * helper.
     */
    public static HashMap<String, TableModel> dataSet;
    private final String DB_PATH;
    private SQLiteDatabase myDataBase;

    public static DataBaseHelper newInstance() {
        DataBaseHelper instance = null;
        try {
            instance = new DataBaseHelper(Utils.app);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return instance;
    }

    public DataBaseHelper(Context context) throws IOException {
        // The schema version passed here does nothing, since onUpgrade is empty. Refreshing is
        // driven by the app version check in createDataBase instead.
        super(context, Utils.constants.getDBName(), null, 2);

        DB_PATH = context.getDatabasePath(getDatabaseName()).getPath();
        createDataBase();
        refreshDatabase();
    }

    public void createDataBase() throws IOException {
        String database_version = Utils.getAppVersion();
        SharedPreferences pref = Utils.app.getSharedPreferences("", Context.MODE_PRIVATE);
        File database_file = new File(DB_PATH);
        // A missing preference reads as "", so a first run always copies. Example: stored "3.2.1"
        // against current "3.2.2" deletes the file, recopies it and stores "3.2.2".
        if (!database_file.exists() || !pref.getString("app_version", "").equals(database_version)) {

            if (database_file.exists())
                database_file.delete();
            // Creates the databases directory, which may not exist yet on a fresh install.
            database_file.getParentFile().mkdirs();
            copyDataBase();

            // The version is saved only after the copy succeeds. If copyDataBase throws, the next
            // launch retries the copy.
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("app_version", database_version);
            editor.apply();
        }
    }

    private void refreshDatabase() {
        dataSet = new HashMap<>();

        // Walks every entry of type table in sqlite_master, so any internal tables present in the
        // file are mapped too.
        final Cursor c = getDataBase().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        c.moveToFirst();
        do {
            String tableName = c.getString(0);
            String primaryKey = null;
            List<String> columns = new ArrayList<>();
            final Cursor tab = getDataBase().rawQuery("PRAGMA table_info(" + tableName + ")", null);
            tab.moveToFirst();

            do {
                columns.add(tab.getString(tab.getColumnIndex("name")));
                // table_info gives pk a value of 0 for non-key columns and a 1-based position for
                // key columns. With a composite key the last key column wins: id(pk=1) and
                // code(pk=2) yields "code". A table with no key keeps null.
                int pk = tab.getInt(tab.getColumnIndex("pk"));
                if (pk > 0) primaryKey = columns.get(columns.size() - 1);
            } while (tab.moveToNext());

            dataSet.put(tableName, new TableModel(tableName, primaryKey, columns));
            tab.close();
        } while (c.moveToNext());
        c.close();
    }

    /**
     * Streams the asset in 1024-byte chunks until read returns -1.
     */
    private void copyDataBase() throws IOException {

        InputStream myInput = Utils.app.getAssets().open(getDatabaseName());
        OutputStream myOutput = new FileOutputStream(DB_PATH);

        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }

        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    /**
     * Opens the file at DB_PATH directly, bypassing SQLiteOpenHelper. It returns null if opening
     * fails.
     */
    public SQLiteDatabase getDataBase() {
        if (myDataBase == null) {
            try {
                myDataBase = SQLiteDatabase.openDatabase(DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return myDataBase;
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        return getDataBase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        return getDataBase();
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null) {
            myDataBase.close();
            // Cleared so that the next getDataBase call reopens the file.
            myDataBase = null;
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }

    public static class TableModel {
        public String name, primaryKey;
        public List<String> columns;

        public TableModel(String name, String primaryKey, List<String> columns) {
            this.name = name;
            this.primaryKey = primaryKey;
            this.columns = columns;
        }
    }
}
