/*
 * Handles push messages on a worker thread. A data message's "msg" extra is parsed as campaign
 * JSON, checked with Campaigns.mustShow, and posted as a notification that opens the main activity
 * with the campaign payload. Every intent ends with completeWakefulIntent, whatever its message
 * type, so the wake lock taken by the starting receiver is released.
 */
package vmh.helpers;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.fr.ag2r.serviceclient.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.MainActivity;

public class GcmIntentService extends IntentService {
    /**
     * A single fixed id, so each new notification replaces the one already shown.
     */
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;

    private NotificationManager mNotificationManager;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // Only regular messages with extras produce a notification; other types fall through to
        // the completion call.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                .equals(messageType)) {
            sendNotification(extras.getString("msg"));
            Log.i("VMH", "Received: " + extras.toString());
        }
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * The campaign title replaces the default title and, through BigTextStyle, is shown in full
     * when expanded; Alert campaigns also get their message as body text.
     */
    private void sendNotification(String msg) {
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder buil = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notif)
                .setContentTitle("Vite Ma Hotline")
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_LIGHTS |
                        Notification.DEFAULT_SOUND |
                        Notification.DEFAULT_VIBRATE);

        JSONObject json;
        try {
            json = new JSONObject(msg);
        }catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // Applies the same rules as in-app display, so a notification appears only for a campaign
        // that could actually be shown.
        if (!Campaigns.mustShow(json))
            return;
        buil.setStyle(new NotificationCompat.BigTextStyle().bigText(json.optString("title")));
        buil.setContentTitle(json.optString("title"));
        if (json.optString("display_type").equals("Alert")){
            buil.setContentText(json.optString("message"));
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("type",MainActivity.ACTION_CAMPAIGN);
        intent.putExtra("payload",msg);
        // FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any existing pending
        // intent, so tapping opens the latest campaign payload.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        buil.setContentIntent(contentIntent);
        buil.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, buil.build());
    }
}
