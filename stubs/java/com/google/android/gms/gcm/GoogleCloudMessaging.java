// Stand-in for Google Cloud Messaging (play-services-gcm is not served), a plain stand-in for the
// device's push service: register gives a registration id derived from this device, the app and
// the sender; a delivered message is an Intent with action com.google.android.c2dm.intent.RECEIVE
// whose extras are the message, sent to the app's receiver.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.security.MessageDigest;

public class GoogleCloudMessaging {
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context.getApplicationContext();
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0 || senderIds[0] == null || senderIds[0].length() == 0)
            throw new IOException("INVALID_SENDER");
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(
                    (device + ":" + context.getPackageName() + ":" + String.join(",", senderIds)).getBytes("UTF-8"));
            StringBuilder id = new StringBuilder("APA91");
            for (byte b : hash) id.append(String.format("%02x", b));
            return id.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    /** The type of a delivered message: its "message_type" extra, or a plain message. */
    public String getMessageType(Intent intent) {
        if (intent == null || !"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return null;
        String type = intent.getStringExtra("message_type");
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
