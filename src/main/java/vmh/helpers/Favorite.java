/*
 * Keeps favorite numbers as a JSON array of integer ids in the "nums-favs" setting and rewrites
 * the whole array on every change. Each read parses the setting afresh, and unparsable text reads
 * as an empty list. getFavorites resolves the ids through VMHNumber.getNumber and drops the ones
 * that no longer exist.
 */
package vmh.helpers;

import helpers.Utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import vmh.models.VMHNumber;

public class Favorite {
	private static final String KEY = "nums-favs";

	public static JSONArray getFavoritesIds() {
		try {
			return new JSONArray(Utils.getSetting(KEY));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}
	
	public static List<VMHNumber> getFavorites() {
		List<VMHNumber> list = new ArrayList<VMHNumber>();
		try {
			JSONArray ids = getFavoritesIds();
			for (int i = 0; i < ids.length(); i++) {
				// getInt throws on a non-integer entry, which ends the loop; the favorites
				// collected so far are still returned.
				VMHNumber fav = VMHNumber.getNumber(ids.getInt(i));
                if (fav != null)
				    list.add(fav);
			}
		} catch (JSONException e) {}
		return list;
	}

	public static boolean isFavorite(VMHNumber number) {
		JSONArray favIds = getFavoritesIds();
		for (int i = 0; i < favIds.length(); i++) {
			if (favIds.optInt(i) == number.getId())
				return true;
		}
		return false;
	}

	public static void createFavorite(VMHNumber number) {
		JSONArray favIds = getFavoritesIds();
		// There is no duplicate check, so adding the same number twice stores its id twice.
		favIds.put(number.getId());
		Utils.setSetting(KEY, favIds.toString());
	}

	public static void deleteFavorite(VMHNumber number) {
		JSONArray favIds = getFavoritesIds();
        JSONArray newIds = new JSONArray();
        // Rebuilds the array without the id, so every copy of a duplicated id is dropped.
        for (int i = 0; i < favIds.length(); i++) {
            if (favIds.optInt(i) != number.getId())
                newIds.put(favIds.optInt(i));
        }
		Utils.setSetting(KEY, newIds.toString());
	}
	
}
