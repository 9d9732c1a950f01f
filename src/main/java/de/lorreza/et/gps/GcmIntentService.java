/*
 * Handles Google Cloud Messaging intents from GcmBroadcastReceiver on the IntentService worker
 * thread. Send-error and deleted-message events become plain notifications. Data messages are
 * routed by their TYPE extra into the local SQLite store through MySQLiteHelper and then, unless
 * suppressed, announced with a sound and a notification that opens MainActivity. ADAC_ALARM
 * messages go to NotificationIntentService.showAdacAlarm, order messages are recorded with
 * addAuftragNotification and inserted when unknown, and instruction or fax messages create or
 * close instruction rows. The receiver's wake lock is released after the outer try block, so this
 * also happens when an Exception was caught.
 */
package de.lorreza.et.gps;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.net.URLDecoder;
import java.util.Iterator;
import java.util.TreeMap;

public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "GcmIntentService";

    /**
     * The name given to super names the single worker thread, on which IntentService handles
     * intents one at a time.
     */
    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
            // The getMessageType() intent parameter must be the intent you received
            // in your BroadcastReceiver.
            String messageType = gcm.getMessageType(intent);

            // An empty Bundle skips all handling, but the wake lock is still released.
            if (!extras.isEmpty()) {  // has effect of unparcelling Bundle
                // Filter messages based on message type; unknown types are ignored.
                if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                    sendNotification("Send error: " + extras.toString());
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                    sendNotification("Deleted messages on server: " +
                            extras.toString());
                    // If it's a regular GCM message, do some work.
                } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                    // Post notification of received message.
                    String type = extras.getString("TYPE");

                    // This default is used for TYPE values not matched below: sendNoti stays true,
                    // so an unknown TYPE still posts a notification with this text.
                    String info = "Info fehlt!";
                    boolean sendNoti = true;
                    // MESSAGE and AUFTRAG share one path. INFO is decoded before the inner try, so
                    // a missing INFO throws into the outer catch and no notification is posted.
                    if("MESSAGE".equals(type) || "AUFTRAG".equals(type)) {
                        info = URLDecoder.decode(extras.getString("INFO"));
                        try {
                            // The alarm path does its own storing and alerting in showAdacAlarm,
                            // but sendNoti stays true, so the decoded INFO is notified here as
                            // well.
                            if(extras.containsKey("ADAC_ALARM")) {//Alarm mit AUF_ID
                                try {
                                    Log.i("GcmIntentService", "showAdacAlarm");
                                    String aufIdStr = extras.getString("AUF_ID");//da muss eine AUF_ID sein...
                                    TreeMap<String,String> data=treemapFromExtra(extras);
                                    NotificationIntentService.showAdacAlarm(aufIdStr, data, getApplicationContext());
                                } catch (Exception e1) {
                                    Util.LogE("GCM", e1);
                                }
                            } else if(!extras.containsKey("ADAC_DELETE")) {
                                // Any info beginning with MSG_ is replaced entirely by the
                                // localized R.string.MSG_NEW_TOUR text, e.g. "MSG_TOUR:12" becomes
                                // that resource string.
                                if(info.startsWith("MSG_")){
                                    int pos=info.indexOf(":");
                                    String tmpMsg=info.substring(0, pos<0 ? info.length() : pos);
                                    Resources res = getApplication().getResources();
                                    info=res.getString(R.string.MSG_NEW_TOUR);
                                }

                                String aufIdStr = extras.getString("AUF_ID");
                                String azuIdStr = extras.getString("AZU_ID");
                                MySQLiteHelper mysql = MySQLiteHelper.getInstance();

                                // Util.getInt converts the string ids. A negative result leads to
                                // inserting the whole order from all extras, and 1 or 2 suppress
                                // the notification.
                                int azuShown = mysql.addAuftragNotification(Util.getInt(aufIdStr), Util.getInt(azuIdStr));

                                if(azuShown<0) {//Auftrag noch nicht in der Datenbank also eintragen
                                    TreeMap<String, String> data = treemapFromExtra(extras);
                                    mysql.insertAuftrag(data);
                                }

                                // Any other status, such as 0, keeps sendNoti true, so the user is
                                // notified.
                                if(azuShown==1 || azuShown==2)//Auftrag speichern auf jeden Fall aktualisieren, aber kein Fenster bei Updates anzeigen!
                                    sendNoti = false;
                            }
                        } catch (Exception ex) {
                            // A failure in the order handling is only logged; the notification
                            // below is still posted.
                            Util.LogE(TAG, ex);
                        }
                    } else if("INSTRUCTION".equals(type)) {
                        // The instruction is stored under the server's INS_ID. INFO and the file
                        // name are URL-decoded, and INS_NEEDS_SIGN is passed through as sent.
                        String insId = extras.getString("INS_ID");
                        String filename = URLDecoder.decode(extras.getString("INS_FILENAME"));
                        String needsSign = extras.getString("INS_NEEDS_SIGN");
                        info = URLDecoder.decode(extras.getString("INFO"));

                        MySQLiteHelper.getInstance().insertInstruction(insId, info, filename, needsSign);
                    } else if("FAX".equals(type)) {
                        info = URLDecoder.decode(extras.getString("INFO"));
                        String filename = extras.getString("FAX_FILENAME");
                        // Fax messages carry no id, so one is made from the current time in whole
                        // seconds, e.g. 5000 ms gives "5". The needs-sign flag is always "N".
                        String insId = String.valueOf(System.currentTimeMillis()/1000);
                        MySQLiteHelper.getInstance().insertInstruction(insId, info, filename, "N");
                    } else if("FAX_DELETE".equals(type)) {
                        // FAX_DELETE marks the instruction with the given FAX_FILENAME as done.
                        // Unlike the other types, its INFO is shown without URL decoding.
                        info = extras.getString("INFO");
                        String filename = extras.getString("FAX_FILENAME");
                        String insId = String.valueOf(System.currentTimeMillis()/1000);
                        MySQLiteHelper.getInstance().setInstructionErledigt(filename);
                    }

                    if(sendNoti)
                        sendNotification(info);

                    // The full extras are logged after handling, for every data message type.
                    Log.i(TAG, "Received: " + extras.toString());
                }
            }
        } catch (Exception ex) {
            Util.LogE(TAG, ex);
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Copies every Bundle entry into a sorted map via String.valueOf, so a null value becomes
     * "null", and URL-decodes each value as UTF-8. For example, "Stra%C3%9Fe+1" becomes "Straße
     * 1". A value that fails to decode is logged and kept as it was. The map feeds insertAuftrag
     * and showAdacAlarm.
     */
    private static TreeMap<String, String> treemapFromExtra(Bundle extras){
        TreeMap<String,String> data=new TreeMap<>();

        if(extras!=null && extras.keySet()!=null) {
            Iterator<String> it = extras.keySet().iterator();
            String key;
            while (it.hasNext()) {
                key = it.next();
                String val = String.valueOf(extras.get(key));
                try {
                    val = URLDecoder.decode(val,"UTF-8");
                } catch (Exception ex) {
                    Util.LogE("GcmIntentService", ex);
                }
                data.put(key, val);
            }
        }

        return data;
    }
    // Put the message into a notification and post it.

    private void sendNotification(String msg) {
        // Sound errors are caught on their own so that the notification is still posted.
        try {
            Log.i("GcmIntentService", "playSound");
            Util.playSound(getApplicationContext());
        } catch (Exception soundE) {
            Util.LogE("GCM", soundE);
        }

        Intent notificationIntent = new Intent(this, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity to the front instead
        // of stacking a new instance when the notification is tapped.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Notification noti = new Notification.Builder(this)
                .setContentTitle("ET360 Information")
                .setContentText(msg)
                .setSmallIcon(R.drawable.et360)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(contentIntent).build();
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // FLAG_AUTO_CANCEL removes the notification once the user taps it.
        noti.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify( // int id is create from current time so all Notifications are created
                (int) System.currentTimeMillis() / 1000, noti);
    }
}
