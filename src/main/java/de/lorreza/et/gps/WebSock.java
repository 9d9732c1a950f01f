/*
 * Keeps one process-wide push WebSocket to the server, using the nv-websocket-client library, with
 * its URL built from stored preferences. The static fields mInstance, mIsConnected, mCtx and
 * mNumWebSockTries are shared by the static entry points and by the listener callbacks, which run
 * on the library's threads. Callers use checkIsConnected or doConnect, which create or reconnect
 * the socket on a background thread. When the connection drops, the listener starts
 * retryWebSockConnection, which retries every 10 s until onConnected sets the flag again.
 * doConnect has to run first, because reconnect rebuilds the URL from the stored mCtx.
 */
package de.lorreza.et.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.TowingFragment;

import java.net.URI;
import java.util.Map;

public class WebSock
{

    private static String TAG = "WebSock";

    /**
     * Volatile because the listener callbacks write it on socket threads while the background
     * retry loops read it; the loop in retryWebSockConnection ends only once onConnected sets it
     * to true.
     */
    private static volatile boolean mIsConnected = false;
    /**
     * Set by doConnect and read later by reconnect (to rebuild the URL) and by onTextMessage (for
     * dialogs and the chat handler).
     */
    private static Context mCtx = null;
    /**
     * Counts retry attempts since the last successful connect; while it is zero, the next retry
     * runs without the 10 s delay.
     */
    private static int mNumWebSockTries = 0;

    /**
     * Single shared instance; doConnect replaces it, and so does reconnect when the URL has
     * changed.
     */
    private static WebSock mInstance;
    private WebSocket mWS = null;

    /**
     * connect() at the end of the constructor blocks until the handshake finishes or throws, so
     * doConnect and reconnect call this constructor off the UI thread.
     */
    public WebSock(URI serverURI) throws Exception
    {
        WebSocketFactory factory = new WebSocketFactory();
        mWS= factory.createSocket(serverURI, 0);
        mWS.addListener(new WebSocketAdapter() {
            @Override
            public void onConnected(WebSocket websocket, Map headers)
            {
                Log.i(TAG, "opened connection");

                if( TowingFragment.INSTANCE!=null )
                    TowingFragment.INSTANCE.setPushConn( true );
                mIsConnected = true;
                // Resetting the counter makes the first retry after a later drop happen at once.
                mNumWebSockTries = 0;
            }

            @Override
            public void onTextMessage(WebSocket websocket, String data) throws Exception
            {
                Log.i(TAG, "received: " + data);
                // A message containing NO_SESSION opens a dialog asking the user to log in again;
                // other messages go to the chat handler only when longer than 10 characters, and
                // shorter ones are dropped.
                if (data != null && data.indexOf("NO_SESSION") >= 0) {
                    Log.i("POST", "NO_SESSION !");
                    Util.showDialog(
                            "Die Session ist nicht mehr gültig (4)! Bitte neu anmelden.",
                            "Ungültige Session", 0, mCtx);
                } else {
                    if (data.length() > 10) {
                        (new NotificationIntentService()).asyncHandleChatResponse(data, mCtx);
                    }
                }
            }

            @Override
            public void onDisconnected(WebSocket websocket, WebSocketFrame serverFrame, WebSocketFrame clientFrame, boolean remote)
            {
                Log.i(TAG, "Connection closed by " + (remote ? "remote peer" : "us"));
                // The flag is cleared before the retry starts, because the retry loop runs only
                // while it is false.
                mIsConnected = false;
                if( TowingFragment.INSTANCE!=null )
                    TowingFragment.INSTANCE.setPushConn( false );

                /**--- Reconnect to the server ------*/
                retryWebSockConnection();
            }

            @Override
            public void onError(WebSocket websocket, WebSocketException ex)
            {
                Util.LogE(TAG, ex);
            }

            @Override
            public void onPingFrame(WebSocket websocket, WebSocketFrame frame)
            {
                Log.i(TAG, "OnPingFrame...");
            }

            @Override
            public void onPongFrame(WebSocket websocket, WebSocketFrame frame)
            {
                Log.i(TAG, "OnPongFrame...");
            }

            @Override
            public void onSendingFrame(WebSocket websocket, WebSocketFrame frame)
            {
                Log.i(TAG, "onSendingFrame...");
            }
        } );
        // Sends a ping every 60000 ms, once a minute, while the socket is open.
        mWS.setPingInterval( 60000 );
        mWS.connect();
    }

    public static String buildUrl( Context ctx )
    {
        SharedPreferences sharedPref = ctx.getSharedPreferences( Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);

        String strHost = SettingsActivity.getHost( sharedPref );
        String strPortChat = sharedPref.getString("port_http", "0");

        String session = sharedPref.getString("lastsession", "");
        String imei = sharedPref.getString("imei", "");
        int portChat = Integer.parseInt(strPortChat);

        return "ws://" + strHost + ":" + portChat + "/websocket?type=3&session=" + session + "&imei=" + imei;
    }

    /**
     * Returns mInstance as it stands before the background task runs, so the first call returns
     * null and later calls may return the instance that the task is about to replace.
     */
    public static WebSock doConnect(Context ctx, boolean bForceClose)
    {
        try {

            mCtx = ctx;

            String urlChat = buildUrl( ctx );
            // A forced close disconnects and drops the instance, so the task below builds a fresh
            // socket with the current URL.
            if( bForceClose && mInstance!=null )
            {
                try
                {
                    mInstance.close();
                    mInstance = null;
                } catch (Exception e)
                {
                    Util.LogE(TAG, e);
                }
            }
            AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... arg0)
                {
                    try
                    {
                        if( mInstance!=null )
                        {
                            Log.i(TAG, "1: trying reconnection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
                            // An existing instance reconnects only while the flag says it is
                            // disconnected; otherwise the task does nothing.
                            if( !mIsConnected )
                                mInstance.reconnect();
                            Log.i(TAG, "2: trying reconnection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
                        }
                        else
                        {
                            Log.i(TAG, "1: trying connection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
                            mInstance = new WebSock(new URI(urlChat));
                            Log.i(TAG, "2: trying connection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
                        }
                    }catch( Exception ex )
                    {
                        Util.LogE( TAG, ex );
                    }
                    return "";
                }
            };
            // Runs on the thread pool so that the blocking connect does not queue behind other
            // AsyncTasks on the default serial executor.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } catch (Exception e) {
            Util.LogE(TAG, e);
        }
        return mInstance;
    }

    /**
     * Background loop that keeps calling reconnect on the shared instance until mIsConnected
     * becomes true; each exception is logged and the loop goes on.
     */
    public static void retryWebSockConnection() {
        try {
            AsyncTask<Void, String, String> task = new AsyncTask<Void, String, String>() {
                @Override
                protected String doInBackground(Void... arg0)
                {
                    while (!mIsConnected)
                    {
                        try
                        {
                            // The first pass runs at once and later passes wait 10 s first; after
                            // a drop, attempts come at about 0 s, 10 s, 20 s and so on.
                            if (mNumWebSockTries > 0) {
                                int ms = 10000;    /**--- nur alle 10s nochmals verbinden....------*/
                                Thread.sleep(ms);
                            }

                            mNumWebSockTries++;
                            Log.d(TAG, "trying reconnection...");
                            // Checked again because onConnected may have set the flag during the
                            // sleep.
                            if( !mIsConnected )
                                mInstance.reconnect();
                        } catch( Exception ex )
                        {
                            Util.LogE( TAG, ex );
                        }
                    }
                    return "";
                }
            };
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
        } catch (Exception e) {
            Util.LogE(TAG, e);
        }
    }

    public static boolean getIsConnected() {
        return mIsConnected;
    }

    /**
     * Connects only when there is no instance or it is disconnected; an open connection is left
     * untouched.
     */
    public static void checkIsConnected( Context ctx, boolean bForceClose )
    {
        if( mInstance==null || !mIsConnected )
            doConnect( ctx, bForceClose );
    }

    /**
     * If the URL built from the current preferences matches the socket's URI, the socket is
     * recreated with its settings and listeners and connected again. Otherwise, for example after
     * the session changed, the old socket is disconnected and a new WebSock with the new URL
     * replaces mInstance.
     */
    public void reconnect() throws Exception
    {
        String urlChat = buildUrl( mCtx );
        if( (urlChat!=null && mWS.getURI()!=null) &&
                (urlChat.equals( mWS.getURI().toString() )) )
        {
            Log.i(TAG, "onSendingFrame...");
            mWS = mWS.recreate().connect();
        } else {
            Log.i(TAG, "disconnect - connect...");
            mWS.disconnect();
            mInstance = new WebSock(new URI(urlChat));
        }
    }

    /**
     * Disconnecting fires the listener's onDisconnected, which clears the flag and starts the
     * retry loop.
     */
    public void close()
    {
        mWS.disconnect();
    }
}
