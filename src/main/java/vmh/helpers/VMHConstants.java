/*
 * Supplies this app's values to the Constants base from string and array resources reached through
 * Utils.app. The user prefix, referrer and referral values are read once and cached in fields.
 * getDBName reads its resource on every call, and getAPI maps each URL type to an array resource.
 */
package vmh.helpers;

import com.fr.ag2r.serviceclient.R;

import helpers.Constants;
import helpers.Utils;

public class VMHConstants extends Constants {
    String userPrefix, referrer, gbReferrer, gbReferralCode;

    public VMHConstants(boolean prod, boolean AG2R) {
        super(prod, AG2R);
    }

    @Override
    public String getUserPrefix() {
        // Null marks a value not yet loaded; the resource is fetched on first use and reused after
        // that.
        if (userPrefix == null)
            userPrefix = Utils.app.getString(R.string.user_prefix);
        return userPrefix;
    }

    @Override
    public String getReferrer() {
        if (referrer == null)
            referrer = Utils.app.getString(R.string.referrer);
        return referrer;
    }

    @Override
    public String getDBName() {
        return Utils.app.getString(R.string.db_name);
    }

    @Override
    public String getGBReferrer() {
        if (gbReferrer == null)
            gbReferrer = Utils.app.getString(R.string.gb_referer);
        return gbReferrer;
    }

    @Override
    public String getGBReferralCode() {
        if (gbReferralCode == null)
            gbReferralCode = Utils.app.getString(R.string.gb_referral_code);
        return gbReferralCode;
    }

    @Override
    public String[] getAPI(URL_TYPE type) {
        // Each of the four URL types picks its own array resource. VMH_PROD and VMH_DEV use the
        // same resources that URLS loads for PROD and DEV.
        int current = 0;
        switch (type) {
            case VMH_PROD:
                current = R.array.api_prod;
                break;
            case VMH_DEV:
                current = R.array.api_dev;
                break;
            case GB_PROD:
                current = R.array.gb_api_prod;
                break;
            case GB_DEV:
                current = R.array.gb_api_dev;
                break;
            default:
                break;
        }
        return Utils.app.getResources().getStringArray(current);
    }
}
