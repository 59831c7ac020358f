/*
 * Checks what App's start leaves behind: DataBaseHelper's table descriptions and their primary
 * keys, a number readable from the copied database, and favourites moved out of a legacy database.
 * The stub server runs once for the whole class and is started before the tests run.
 */
package vmh;

import android.database.sqlite.SQLiteDatabase;

import helpers.DataBaseHelper;

import java.io.File;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StubServers;
import vmh.helpers.Favorite;
import vmh.models.VMHNumber;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

/** The app start copies the database asset, reads its tables and migrates favourites. */
@RunWith(RobolectricTestRunner.class)
public class AppStartDbTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    @AfterClass
    public static void stopServers() {
        StubServers.stop();
    }

    @Test
    public void startBuildsDbHelperWithPrimaryKeysSyncWritesBy() {
        // Each table's entry in dataSet names the column that identifies its rows.
        assertEquals("cat_id", DataBaseHelper.dataSet.get("category").primaryKey);
        assertEquals("provider_id", DataBaseHelper.dataSet.get("provider").primaryKey);
        assertEquals("number_id", DataBaseHelper.dataSet.get("number").primaryKey);
        assertNotNull(VMHNumber.getNumber(102));
    }

    @Test
    public void startMigratesLegacyFavouritesToWhereFavoriteReadsThem() {
        App app = (App) RuntimeEnvironment.getApplication();
        File legacy = app.getDatabasePath("vmh_pref");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(legacy, null);
        db.execSQL("CREATE TABLE favorite (id INTEGER PRIMARY KEY, number_id INTEGER)");
        db.execSQL("INSERT INTO favorite VALUES (1, 102), (2, 301)");
        db.close();

        // Robolectric already created the application before the test, when no legacy file
        // existed, so onCreate runs again to migrate this one.
        app.onCreate();

        List<VMHNumber> favorites = Favorite.getFavorites();
        assertEquals(2, favorites.size());
        assertEquals(102, favorites.get(0).getId());
        assertEquals(301, favorites.get(1).getId());
        assertFalse(legacy.exists());
    }
}
