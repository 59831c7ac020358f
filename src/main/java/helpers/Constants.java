/*
 * Abstract per-build configuration that supplies the endpoint lists for two API families, plus
 * database name, user prefix and referral strings. The constructor picks the PROD or DEV URL_TYPE
 * for each family from its two flags and wraps the result in a URLS view. Because URLS calls the
 * abstract getAPI during this constructor, a subclass's getAPI runs before that subclass's own
 * fields are initialised, so it must not depend on them.
 */
package helpers;

public abstract class Constants {

    public final URLS api_vmh;
    public final URLS api_gb;

    public final boolean vmh_prod;
    public final boolean gb_prod;

    public Constants(boolean vmh_prod, boolean gb_prod) {
        this.vmh_prod = vmh_prod;
        this.gb_prod = gb_prod;

        api_vmh = new URLS(this.vmh_prod ? URL_TYPE.VMH_PROD : URL_TYPE.VMH_DEV);
        api_gb = new URLS(this.gb_prod ? URL_TYPE.GB_PROD : URL_TYPE.GB_DEV);
    }

    /**
     * Must return an array of at least seven entries: the URLS accessors read indexes 0 to 6.
     */
    public abstract String[] getAPI(URL_TYPE type);
    public abstract String getDBName();
    public abstract String getUserPrefix();
    public abstract String getReferrer();
    public abstract String getGBReferrer();
    public abstract String getGBReferralCode();

    public enum URL_TYPE{
        VMH_PROD,
        VMH_DEV,
        GB_PROD,
        GB_DEV;
    }

    /**
     * A positional view over the array: 0 auth secret, 1 api, 2 both sentry and base, 3 version, 4
     * last version, 5 device version, 6 last device version.
     */
    public class URLS{

        private String[] urls;

        public URLS(URL_TYPE type) {
            this.urls = getAPI(type);
        }

        public String getAuth() {
            return urls[0];
        }

        public String getApi() {
            return urls[1];
        }

        public String getVersion() {
            return urls[3];
        }

        public String getLastVersion() {
            return urls[4];
        }

        public String getDeviceVersion() {
            return urls[5];
        }

        public String getLastDeviceVersion() {
            return urls[6];
        }

        public String getSentry() {
            return urls[2];
        }

        public String getBase() {
            return urls[2];
        }
    }
}
