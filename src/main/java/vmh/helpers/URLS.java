/*
 * Each constant loads a string array resource through Utils.app when the enum is first used, and
 * reads the auth, API and Sentry addresses at indexes 0, 1 and 2.
 */
package vmh.helpers;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

public enum URLS {
    PROD(R.array.api_prod),
    DEV(R.array.api_dev);

    private String[] urls;

    URLS(int id) {
        urls = Utils.app.getResources().getStringArray(id);
    }

    public String getAuth() {
        return urls[0];
    }

    public String getApi() {
        return urls[1];
    }

    public String getSentry() {
        return urls[2];
    }
}
