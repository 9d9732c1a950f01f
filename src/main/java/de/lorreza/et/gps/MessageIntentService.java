/*
 * Shows a URL-encoded MESSAGE extra, as sent by NotificationIntentService.asyncHandleChatResponse.
 * It first plays a sound, then posts an auto-cancelling notification with no tap action, and also
 * passes the text to Util.showMessageInMain. Unlike GcmIntentService, it has no wake lock to
 * release.
 */
package de.lorreza.et.gps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.net.URLDecoder;

public class MessageIntentService extends IntentService
{
    public static final int NOTIFICATION_ID = 1;
    NotificationManager mNotificationManager;

    public static final String TAG = "MESSAGE";

    public MessageIntentService()
    {
        super("NotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent)  {
        try {
            Bundle extras = intent.getExtras();

            // A null Bundle or a missing MESSAGE makes a call here throw. The outer catch logs it,
            // and nothing is shown.
            if (!extras.isEmpty()) {
                String msg = extras.getString("MESSAGE");
                msg = URLDecoder.decode(msg);
                // Text that is empty after decoding produces no sound, notification or message.
                if (!Util.isNullOrEmpty(msg)) {
                    try {
                        Log.i("MESSAGE", "playSound");
                        Util.playSound(getApplicationContext());
                    } catch (Exception soundE) {
                        Util.LogE("GCM", soundE);
                    }

                    Notification noti = new Notification.Builder(this)
                            .setContentTitle("ET360 Nachricht")
                            .setContentText(msg)
                            .setSmallIcon(R.drawable.et360)
                            .setPriority(Notification.PRIORITY_MAX).build();
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                    noti.flags |= Notification.FLAG_AUTO_CANCEL;

                    notificationManager.notify( // int id is create from current time so all Notifications are created
                            (int) System.currentTimeMillis() / 1000, noti);

                    Util.showMessageInMain(msg, "Nachricht");
                }
            }
        } catch(Exception ex) {
            Util.LogE("MESSAGE", ex);
        }
    }
}
