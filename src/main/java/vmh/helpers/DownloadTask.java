/*
 * Downloads the first URL argument to a fixed file path in the background, keeping the CPU awake
 * with a partial wake lock and reporting percent progress to a ProgressDialog. The task result is
 * null on success or an error text, and onPostExecute turns it into a toast. The lock and the
 * dialog are taken in onPreExecute and released either in onPostExecute or in onCancelled.
 */
package vmh.helpers;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private ProgressDialog mProgressDialog;
    private PowerManager.WakeLock mWakeLock;

    public DownloadTask(Context context, ProgressDialog mProgressDialog) {
        this.context = context;
        this.mProgressDialog = mProgressDialog;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        FileOutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL(sUrl[0]);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200 becomes the result text, for example "Server returned HTTP
            // 404 Not Found", and no file is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // The length is -1 when the server sends none; no progress is published then, and the
            // dialog stays as the caller configured it.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream("/sdcard/file_name.extension");
            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Checked once per 4 KB chunk; after a cancel, AsyncTask calls onCancelled instead
                // of onPostExecute, so the null returned here gives no toast.
                if (isCancelled()) {
                    input.close();
                    return null;
                }
                total += count;
                // total is a long, so total * 100 cannot overflow; for example, 8192 of 16384
                // bytes gives 50.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Any failure becomes its exception text, which is later shown in the error toast.
            return e.toString();
        } finally {
            // Runs on every path, including the early returns, so streams are closed and the
            // connection is released.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    /**
     * Runs on the UI thread before doInBackground. The lock taken here is released in
     * onPostExecute, or in onCancelled when the task is cancelled.
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The first update switches the dialog to a determinate 0 to 100 scale.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
        if (result != null)
            Toast.makeText(context, "Download error: " + result, Toast.LENGTH_LONG).show();
        else
            Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onCancelled(String result) {
        mWakeLock.release();
        mProgressDialog.dismiss();
    }

}
