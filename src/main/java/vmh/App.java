/*
 * Sets up the application at process start: shared Utils configuration, crash reporting through
 * Sentry, the subscribed flag, the overscroll glow tint and a one-time migration of favorites from
 * an old database. Registration with the API, and the sync that follows it in start, runs only
 * when not yet subscribed or when the stored app version differs from the current one.
 */
package vmh;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;

import com.fr.ag2r.serviceclient.R;
import com.joshdholtz.sentry.Sentry;

import helpers.API;
import helpers.Utils;
import helpers.VMHHTTP;

import java.io.File;

import org.json.JSONArray;

import vmh.helpers.Campaigns;
import vmh.helpers.Favorite;
import vmh.helpers.VMHConstants;

public class App extends Application {
	@Override
	public void onCreate() {
		// Utils.init and configure come first because every later step reads Utils, and
		// installSentry reads Utils.constants.
		Utils.init(this);
		Utils.configure(new VMHConstants(true, true));

		installSentry();

		// Any non-empty stored value counts as subscribed.
		VMHHTTP.subscribed = Utils.getSetting("subscribed").length() > 0;
		interfaceFix();
		update();
		register();
		super.onCreate();
	}

	private void register() {
		if (!VMHHTTP.subscribed || !Utils.getAppVersion().equals(Utils.getSetting("appVersion"))) {
			// start runs only as the callback of API.register, so a launch that skips registration
			// does not sync here.
			API.register(new Runnable() {
				@Override
				public void run() {
					start();
				}
			});
		}
	}

	private void installSentry() {
		String dsn = Utils.constants.api_vmh.getSentry();
		Sentry.setCaptureListener(new Sentry.SentryEventCaptureListener() {
			@Override
			public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
				try {
					// Added to every captured event; if adding fails, only these extras are lost
					// and the builder is still returned.
					builder.getExtra().put("userId", Utils.getAndroidID());
					builder.getExtra().put("appVersion", Utils.getAppVersion());
				} catch (Exception e) {
					e.printStackTrace();
				}
				return builder;
			}
		});
		Sentry.init(this, dsn);
	}


	public void start() {
		API.sync(new String[]{"category", "provider", "number"});
		Campaigns.fetchCampaigns();
	}


	/**
	 * Fix des reverberations sur le scrollview
	 */
	private void interfaceFix() {
		int glowDrawableId = this.getResources().getIdentifier("overscroll_glow", "drawable", "android");
		if (glowDrawableId != 0) {
			Drawable androidGlow = ContextCompat.getDrawable(this, glowDrawableId);
			if (androidGlow != null) {
				// The multiply colour 0xFF000000 zeroes the glow's red, green and blue, and the
				// add colour then sets them to textcolor, so the glow takes that colour.
				androidGlow.setColorFilter(new LightingColorFilter(0xFF000000, ContextCompat.getColor(this, R.color.textcolor)));
			}
		}
	}

	// Migrates favorites from the legacy database, then deletes it
	private void update() {
		try {
			File oldDb = getDatabasePath("vmh_pref");
			if (oldDb.exists()) {
				SQLiteDatabase db = null;
				Cursor cursor = null;
				try {
					db = SQLiteDatabase.openDatabase(oldDb.getPath(), null, SQLiteDatabase.OPEN_READONLY);
					cursor = db.rawQuery("SELECT * FROM favorite", null);
					JSONArray favoriteIds = Favorite.getFavoritesIds();
					while (cursor.moveToNext()) {
						// Column index 1 of each favorite row is taken as the id and appended to
						// the current favorites, with no check for duplicates.
						favoriteIds.put(cursor.getInt(1));
					}
					Utils.setSetting("nums-favs", favoriteIds.toString());
				} catch (Exception ignored) {
				} finally {
					if (cursor != null)
						cursor.close();
					if (db != null)
						db.close();
					// Deleted in finally, even when reading failed, so the migration is tried on
					// one launch only.
					oldDb.delete();
				}
			}
		} catch (Exception ignored) {
		}
	}

}
