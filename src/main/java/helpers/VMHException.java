package helpers;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class VMHException extends Exception {

    private static final long serialVersionUID = 1L;

    public int status;
    String vmhError;

    public VMHException(HttpURLConnection connection2) {

        try {
            String msg;
            if (connection2 != null) {

                this.status = connection2.getResponseCode();
                msg = "";
                msg += connection2.getURL().getPath() + "\n";
                msg += connection2.getResponseMessage() + " : " + connection2.getResponseCode() + "\n";

                InputStream errstream = connection2.getErrorStream();
                if (errstream != null) {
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
