/*
 * Symmetric DES encryption between strings and Base64 text, with the key built from the UTF-8
 * bytes of PASSPHRASE. Both methods turn null or empty input into "". They also return "" on any
 * exception, so a caller cannot tell a failure from an empty input.
 */
package helpers;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class Encryption {

    private static final String algorithm = "DES";
    private static final int base64Mode = Base64.DEFAULT;
    private static final String charsetName = "UTF8";
    private static final String PASSPHRASE = "";

    /**
     * DES Encryption
     */
    public static String encrypt(String message) {

        if (message == null || message.length() == 0) {
            return "";
        }

        try {
            // The key is rebuilt on every call and a new Cipher is created each time, so no cipher
            // state is shared between callers.
            DESKeySpec keySpec = new DESKeySpec(PASSPHRASE.getBytes(charsetName));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = skf.generateSecret(keySpec);
            byte[] clearText = message.getBytes(charsetName);
            // Cipher is not thread safe
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, key);

            // Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline.
            // decrypt uses the same flag, so its output round-trips.
            return Base64.encodeToString(cipher.doFinal(clearText), base64Mode);

        } catch (Exception e) {
            return "";
        }
    }

    public static String decrypt(String encodedMessage) {
        if (encodedMessage == null || encodedMessage.length() == 0) {
            return "";
        }

        try {
            // Any input that is not valid Base64, has a wrong block length or fails padding ends
            // in the catch and yields "".
            byte[] cipherText = Base64.decode(encodedMessage, base64Mode);
            DESKeySpec keySpec = new DESKeySpec(PASSPHRASE.getBytes(charsetName));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(algorithm);
            SecretKey key = skf.generateSecret(keySpec);
            // création d'une cipher propre a DES
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] decrypedValue = cipher.doFinal(cipherText);
            return new String(decrypedValue);

        } catch (Exception e) {
            return "";
        }
    }
}
