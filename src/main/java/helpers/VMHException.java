/*
 * Captures the HTTP status and error body of a failed HttpURLConnection and prints a summary to
 * standard output. The summary is never passed to the superclass, so getMessage is null. status
 * stays 0 when the connection is null or when reading it throws. vmhError is only set when an
 * error stream exists.
 */
package helpers;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class VMHException extends Exception {

    private static final long serialVersionUID = 1L;

    public int status;
    String vmhError;

    public VMHException(HttpURLConnection connection) {

        try {
            String msg;
            if (connection != null) {

                // Reading the response code may itself perform the request if it has not
                // completed. Any IOException it raises leaves status at 0.
                this.status = connection.getResponseCode();
                msg = "";
                msg += connection.getURL().getPath() + "\n";
                msg += connection.getResponseMessage() + " : " + connection.getResponseCode() + "\n";

                InputStream errstream = connection.getErrorStream();
                if (errstream != null) {
                    // Raw error body text, kept package-visible for callers in this package.
                    vmhError = new String(VMHHTTP.readStream(errstream));
                    msg += vmhError + "\n";
                }
            } else {
                msg = "Null HTTP Connection";
            }

            System.out.println("VMH EXCEPTION - status: " + this.status + " - msg: " + msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
