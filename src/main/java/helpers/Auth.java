/*
 * Builds one cached signer per process that derives a per-device HMAC-SHA256 key and uses it to
 * sign outgoing HTTP requests. getAuth creates it on first call from Utils.getAndroidID() and the
 * Base64-decoded value at index 0 of the configured api_vmh URL set, so Utils.init and
 * Utils.configure must have run first. The constructor stores HMAC(secret, identifier) as the key.
 * compute then signs "method:file:timestamp:body" with that key and writes identity, timestamp and
 * signature headers onto the connection. hashString and hashByte are separate one-shot HMAC
 * helpers that do not touch the cached instance.
 */
package helpers;

import android.text.TextUtils;
import android.util.Base64;

import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.util.Calendar;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Auth {

    /**
     * Set by the constructor itself, so any construction replaces the instance that getAuth hands
     * out.
     */
    private static Auth auth;
    private final String appid;
    private final byte[] token;
    private final String identifier;

    private Auth(String identifier, String appid, byte[] token) {

        this.identifier = identifier;
        this.appid = appid;
        // The raw secret is never kept: only the derived key is stored. It is null if derivation
        // failed.
        this.token = getToken(identifier, token);

        StringBuilder builder = new StringBuilder();
        for (byte b : this.token) {
            builder.append(String.format("", b & 0xff));
        }

        auth = this;
    }

    /**
     * Returns null when any step throws, for example when the Mac cannot be created or the key is
     * rejected.
     */
    private static byte[] getToken(String identifier, byte[] key) {
        byte[] result = null;

        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            mac.update(identifier.getBytes());
            result = mac.doFinal();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Created lazily on the first call; later calls return the same object.
     */
    public static Auth getAuth() {
        if (auth == null) {
            auth = new Auth(Utils.getAndroidID(), "Android", Base64.decode(Utils.constants.api_vmh.getAuth(), Base64.DEFAULT));
        }
        return auth;
    }

    public boolean compute(HttpURLConnection con, String getOrPost) {
        boolean result;

        //Critical data gathering
        try {
            String timestamp = Utils.getTimestamp(Calendar.getInstance());
            // A null body becomes an empty field, so the message always has four colon-joined
            // parts. Example: a GET of /api/x?y=1 at second 1700000000 with no body gives
            // "GET:/api/x?y=1:1700000000:".
            String request = getOrPost == null ? "" : getOrPost;
            String message = TextUtils.join(":", new Object[]{con.getRequestMethod(), con.getURL().getFile(), timestamp, request});

            //Calculating HMAC-SHA256
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(token, mac.getAlgorithm()));
            String hash = String.format("", new BigInteger(1, mac.doFinal(message.getBytes())));
            // Left-pad with zeros to 64 characters
            while (hash.length() < 64) {
                hash = "0" + hash;
            }

            //Fill the headers correctly
            con.addRequestProperty("", appid);
            // addRequestProperty throws IllegalStateException once the connection is open, so
            // compute must run before connecting. That failure lands in the catch and returns
            // false.
            con.addRequestProperty("Vmh-Identifier", identifier);
            con.addRequestProperty("Vmh-Timestamp", timestamp);
            con.addRequestProperty("", hash);
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public static String hashString(byte[] key, String message, boolean upper) {
        return byteArrayToHex(hashByte(key, message, upper));
    }

    /**
     * On failure it returns an empty array, not null. The message is encoded as UTF-8 before
     * hashing.
     */
    public static byte[] hashByte(byte[] key, String message, boolean upper) {
        byte[] result = new byte[0];
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, mac.getAlgorithm()));
            result = mac.doFinal(message.getBytes("UTF-8"));

        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static String byteArrayToHex(byte[] ba) {
        StringBuilder sb = new StringBuilder(ba.length * 2);
        for (byte b : ba)
            sb.append(String.format("", b & 0xff));
        return sb.toString();
    }

}
