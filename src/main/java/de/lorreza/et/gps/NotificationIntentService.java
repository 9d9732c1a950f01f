/*
 * Turns server data into local orders, alarms and user alerts. asyncHandleChatResponse parses a
 * JSON response on the AsyncTask thread pool and dispatches on its keys to showAdacAlarm,
 * showNeuerAuftrag, showNeueTour or MessageIntentService. These handlers write through
 * MySQLiteHelper, post a notification via sendNotification, play a looping alarm via playSound,
 * and open a dialog only when MainActivity.IsInstanceActive is set. playSound and showNeueTour
 * block their thread with sleeps, so they have to run off the main thread, as they do when reached
 * from asyncHandleChatResponse or GcmIntentService.
 */
package de.lorreza.et.gps;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.DialogAdacAlarm;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.DlgNeueAufgabe;
import de.lorreza.et.main.TowingFragment;
import de.lorreza.lib.R;

import java.io.IOException;
import java.util.TreeMap;

public class NotificationIntentService
{
    public static final int NOTIFICATION_ID = 1;

    public static final String TAG = "NotificationIntentService";

    /**
     * Set by asyncHandleChatResponse and read later by its background task and by showNeueTour; it
     * stays null until that method is called.
     */
    private Context mContext;

    /**
     * Stores ctx and returns at once. Parsing runs in a thread-pool task, so several responses can
     * be handled in parallel while sharing mContext.
     */
    public void asyncHandleChatResponse(String response, Context ctx){
        this.mContext = ctx;
        new AsyncTask<String, String, String>() {
            @Override
            protected String doInBackground(String... params) {
                try {
                    String data = params[0];
                    TreeMap<String,String> tm=new TreeMap<String, String>();
                    // jsonToData fills the map from the JSON text, and its returned map is the one
                    // used from here on.
                    tm=HttpTask.jsonToData(data, tm);

                    // Keys are tested in a fixed order. A response holding both ADAC_ALARM and
                    // AUF_ID is handled only as an alarm, and ADAC_DELETE stops any AUF_ID
                    // handling.
                    if(tm.containsKey("ADAC_ALARM")) {
                        String aufId=tm.get("AUF_ID");
                        NotificationIntentService.showAdacAlarm(aufId, tm, mContext);
                    } else if(tm.containsKey("ADAC_DELETE")) {
                        //nixmachen
                    } else if(tm.containsKey("AUF_ID")) {
                        String aufId=tm.get("AUF_ID");
                        if(!Util.isNullOrEmpty(aufId)){
                            showNeuerAuftrag(aufId, tm, mContext);
                        }
                    } else if(tm.containsKey("TOU_ID")) {
                        String touId=tm.get("TOU_ID");
                        if(!Util.isNullOrEmpty(touId)) {
                            showNeueTour(touId, tm, mContext);
                        }
                    } else if(tm.containsKey("MESSAGE")) {
                        // Plain messages are forwarded to MessageIntentService, which decodes and
                        // shows them.
                        Intent intent = new Intent(mContext, MessageIntentService.class);
                        intent.putExtra("MESSAGE", tm.get("MESSAGE"));
                        mContext.startService(intent);
                    }

                    Log.i(TAG, "ChatRequest: Response: .........: "+data);
                } catch (Exception ex) {
                    Util.LogE(TAG, ex);
                }
                return "";
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{response});
    }

    /**
     * Zeigt an, dass ein Neuer Auftrag in der DB drinne ist sowie eine Notification (Schild) rausgegeben wird.
     */
    public static void showAdacAlarm(String aufIdStr, TreeMap<String,String> data, Context ctx) {
        MySQLiteHelper mysql = MySQLiteHelper.getInstance(ctx);
        int aufId = Util.getInt(aufIdStr);
        // Registers the order with azu id 0. A status of 1 drops the alarm. Any other status
        // deletes the order's notification record again and then alerts with a notification, a
        // sound and a dialog.
        int azuShown = mysql.addAuftragNotification(aufId, 0);

        if (azuShown != 1) {
            mysql.deleteAuftragNotification(aufId);//Bei ADAC Alarm immer anlegen, ein NAchlegen soll funktionieren
            try {
                Log.i("GCM", "showAdacAlarm: AUF_ID:"+aufIdStr);
                sendNotification("ADAC ALARM: Neuer Auftrag!", ctx);
            } catch (Exception e1) {
                Util.LogE("GCM", e1);
            }

            try {
                Log.i("NotificationIntentService", "playSound");
                // With tillAppOpened set to true, the alarm keeps ringing after 8 s until
                // MainActivity is active, for at most one more minute. This call blocks the thread
                // for that long, so the dialog below opens only afterwards.
                playSound(ctx.getApplicationContext(), true);
            } catch (Exception soundE) {
                Util.LogE("GCM", soundE);
            }
            if (MainActivity.IsInstanceActive) {//Alarm-Dialog nur zeigen, wenn die App aktiv ist
                String beschreibung= Util.getString(data.get("BESCHREIBUNG"));
                String adacAlarm=Util.getString(data.get("ADAC_ALARM"));
                Intent intent = new Intent(ctx, DialogAdacAlarm.class);
                // NEW_TASK is needed because ctx may be a non-Activity context such as the
                // application context.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TITLE", adacAlarm);
                intent.putExtra("MESSAGE", beschreibung);
                intent.putExtra("AUF_ID", aufIdStr);
                ctx.startActivity(intent);
            }
        }
    }

    /**
     * Zeigt an, dass ein Neuer Auftrag in der DB drinne ist sowie eine Notification (Schild) rausgegeben wird.
     */
    public void showNeuerAuftrag(String aufId, TreeMap<String,String> data, Context ctx) {
        // AZU_ID is optional and defaults to 0. A non-numeric AZU_ID or aufId throws
        // NumberFormatException, which the catch in asyncHandleChatResponse logs.
        int azuId = 0;

        if(data.containsKey("AZU_ID"))
            azuId = Integer.parseInt(data.get("AZU_ID")) ;

        MySQLiteHelper mysql=MySQLiteHelper.getInstance(ctx);
        // The order is always inserted first, even when the status below suppresses the alert.
        mysql.insertAuftrag(data);

        int azuShown=MySQLiteHelper.getInstance().addAuftragNotification(Integer.parseInt(aufId), azuId);

        // Status 1 suppresses notification, sound and dialog; unlike in GcmIntentService, status 2
        // still alerts here.
        if (azuShown != 1) {
            try {
                Log.i("GCM", "sendNotification: AUF_ID:"+aufId);
                sendNotification("Neuer Auftrag!", ctx);
            } catch (Exception e1) {
                Util.LogE("GCM", e1);
            }

            try {
                Log.i("NotificationIntentService", "playSound");
                // With tillAppOpened set to false, the sound stops after 8 s whether or not the
                // app is open.
                playSound(ctx.getApplicationContext(), false);
            } catch (Exception soundE) {
                Util.LogE("GCM", soundE);
            }
            if (MainActivity.IsInstanceActive) {//Dialog nur zeigen, wenn die App aktiv ist
                DlgNeueAufgabe dlg = new DlgNeueAufgabe();
                dlg.setData(data, false);
                dlg.show(MainActivity.INSTANCE.getFragmentManager(), "NEUE_AUFGABE");
            }
        }
    }

    /**
     * Does nothing when AUF_IDS is missing or empty. Otherwise each comma-separated id is inserted
     * as a map holding only AUF_ID; for example, "4,7" gives "4" and "7". The user is then
     * alerted, and the full tour is synced with syncTransport.
     */
    public void showNeueTour(String touId, TreeMap<String,String> data, Context ctx) {
        MySQLiteHelper mysql = MySQLiteHelper.getInstance(ctx);

        String aufIds = data.get("AUF_IDS");
        if (!Util.isNullOrEmpty(aufIds)) {
            String[] arrAufId = aufIds.split(",");
            for (int i = 0; i < arrAufId.length; i++) {
                TreeMap<String, String> tm = new TreeMap<>();
                tm.put("AUF_ID", arrAufId[i]);
                mysql.insertAuftrag(tm);
            }

            try {
                Log.i("GCM", "sendNotification: TOU_ID:"+touId);
                sendNotification("Neuer Auftrag!", ctx);
            } catch (Exception e1) {
                Util.LogE("GCM", e1);
            }

            try {
                Log.i("NotificationIntentService", "playSound");
                playSound(ctx.getApplicationContext(), false);
            } catch (Exception soundE) {
                Util.LogE("GCM", soundE);
            }

            // This loop has no limit: the thread sleeps in 1 s steps while MainActivity is
            // inactive, and the dialog and sync below wait with it.
            while (!MainActivity.IsInstanceActive) {//warten bis die App gestartet ist!
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {}
            }

            Resources res = MainActivity.mContext.getResources();
            Util.showDialog(res.getString(R.string.MsgNewTourData), res.getString(R.string.MSG_NEW_TOUR), 1, ctx);

            //Daten ASYNCHRON!!! AI - SYNC holen
            MySQLiteHelper.getInstance().syncTransport(Integer.parseInt(touId), mContext);
        }
    }

    /**
     * Shows the new-order dialog only when the app is active and setData returns true; nothing is
     * stored or notified here.
     */
    public void showOutstandingAuftrag(String aufId, TreeMap<String,String> data, Context ctx) {
        if (MainActivity.IsInstanceActive) {//Dialog nur zeigen, wenn die App aktiv ist
            DlgNeueAufgabe dlg = new DlgNeueAufgabe();
            boolean show = dlg.setData(data, false);
            if(show)
                dlg.show(MainActivity.INSTANCE.getFragmentManager(), "NEUE_AUFGABE");
        }
    }

    /**
     * Every call uses NOTIFICATION_ID 1, so each post replaces the previous one. Both the tap
     * intent and the full-screen intent target the TowingFragment class, and the default
     * notification sound is used.
     */
    private static void sendNotification(String msg, Context ctx)  {
        Intent intent = new Intent(ctx, TowingFragment.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

        // The pattern is wait 0 ms, vibrate 500 ms, pause 250 ms, vibrate 500 ms.
        long[] vibraPattern = {0, 500, 250, 500};

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(ctx)
                .setSmallIcon(R.drawable.ic_action_select_all)
                .setContentTitle("GCM Notification")
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentIntent(contentIntent)
                .setFullScreenIntent(contentIntent, true)//Full-Screen Intent, und zeigt den Content als Activity an...
                .setVibrate(vibraPattern)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentText(msg);

        NotificationManager notifManager= (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notifManager.notify(NOTIFICATION_ID, mBuilder.build());

        // The notification is cancelled right after posting, so it does not remain listed.
        notifManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The sound is the URI saved under "ringtone" in the app preferences, otherwise the default
     * alarm, otherwise the default notification sound. Nothing plays when Util.isMute reports
     * muted or the alarm stream volume is 0. Otherwise it loops on the alarm stream for 8 s. If
     * tillAppOpened is true, it continues in 500 ms steps until MainActivity is active or 120
     * steps have passed, so at most 68 s in total. Exceptions from setDataSource and prepare
     * propagate to the callers, which catch and log them.
     */
    public static void playSound(Context context, boolean tillAppOpened) throws IllegalArgumentException,
            SecurityException, IllegalStateException, IOException {
        if(!Util.isMute(context)) {
            Uri soundUri = null;
            try {
                // If MainActivity.mContext is null this throws, and the catch falls through to the
                // default sounds.
                SharedPreferences pref = MainActivity.mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);

                String strUri = pref.getString("ringtone", null);
                if (strUri != null)
                    soundUri = Uri.parse(strUri);
            } catch(Exception ex) {
                Util.LogE("ALARM", ex);
            }

            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);

            if (soundUri == null)
                soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            MediaPlayer mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(context, soundUri);

            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // A zero alarm volume skips playback, and the player created above is never started.
            if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                mMediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
                mMediaPlayer.setLooping(true);

                mMediaPlayer.prepare();

                mMediaPlayer.start();

                //8 Sekunden abspielen, ggf. weiter bis die App geöffnet ist
                try {
                    Thread.sleep(8000);

                    int num = 0;
                    if (tillAppOpened) {
                        while (!MainActivity.IsInstanceActive && num < 120) {//1Minute
                            num++;

                            try {
                                Thread.sleep(500);
                            } catch (Exception e) {
                            }
                        }
                    }
                } catch (Exception e1) {
                    Util.LogE("ALARM", e1);
                }

                // Stop and release run after the waits, even when a sleep was interrupted, because
                // that catch only logs.
                mMediaPlayer.stop();
                mMediaPlayer.release();
            }
        }
    }
}
