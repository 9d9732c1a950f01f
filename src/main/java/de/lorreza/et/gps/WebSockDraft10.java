/*
 * Keeps one static WebSocket client, using Draft 10, connected to the server's push endpoint; the
 * URL is built from the stored host, port_http and last session. doConnect reuses an open
 * connection unless a close is forced; otherwise it closes the old client and connects a new one.
 * retryConnection waits 10 s before every attempt after the first, until onOpen resets the
 * counter. Open and close events update the shared mIsConnected flag and the TowingFragment push
 * indicator. Text messages go to NotificationIntentService with the Context from the last
 * doConnect call.
 */
package de.lorreza.et.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.TowingFragment;

import java.net.URI;
import java.net.URISyntaxException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_10;
import org.java_websocket.handshake.ServerHandshake;

public class WebSockDraft10 extends WebSocketClient
{

    private static String TAG = "WebSock";

    /**
     * These static fields are shared by every instance and by the static methods; mCtx is replaced
     * on each doConnect call.
     */
    private static boolean mIsConnected = false;
    private static Context mCtx = null;
    private static int mNumWebSockTries = 0;

    private static WebSockDraft10 mInstance;

    public static WebSockDraft10 doConnect(Context ctx, boolean bForceClose)
    {
        try {

            mCtx = ctx;

            SharedPreferences sharedPref = ctx.getSharedPreferences( Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);

            String strHost = SettingsActivity.getHost( sharedPref );
            String strPortChat = sharedPref.getString("port_http", "0");

            String session = sharedPref.getString("lastsession", "");
            // A missing port_http gives port 0 in the URL. A value that is not a number makes
            // parseInt throw NumberFormatException, which the catch below does not take, so it
            // reaches the caller.
            int portChat = Integer.parseInt(strPortChat);

            String urlChat = "ws://" + strHost + ":" + portChat + "/websocket?type=3&session=" + session;

            // An open client is kept unless bForceClose is set. In any other ready state, or when
            // a close is forced, the old client is closed and replaced.
            if( mInstance!=null )
            {
                /**--- ready state 1 = open ------*/
                if( mInstance.getReadyState()==org.java_websocket.WebSocket.READYSTATE.OPEN && !bForceClose )
                {
                    Log.i(TAG, "0: doConnect: ReadyState = " + mInstance.getReadyState() + "    =>  Doing Nothing...");
                    if( TowingFragment.INSTANCE!=null )
                        TowingFragment.INSTANCE.setPushConn( true );
                    mIsConnected = true;
                    return mInstance;
                }

                mInstance.close();
                try
                {
                    mInstance.finalize();
                }catch( Throwable e )
                {}
            }

            Log.i(TAG, "1: trying connection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
            mInstance = new WebSockDraft10( new URI(urlChat), new Draft_10() );
            Log.i(TAG, "2: trying connection ..." + ((mInstance == null) ? "NULL" : mInstance.toString()));
            // connect() returns at once and the outcome arrives later in onOpen, onClose or
            // onError, so mIsConnected is not yet set when doConnect returns a new client.
            mInstance.connect();

        } catch (URISyntaxException ex) {
            Util.LogE(TAG, ex);
            return null;
        }
        return mInstance;
    }

    public static WebSockDraft10 retryConnection( Context ctx )
    {
        try
        {
            // Only the first attempt runs without delay; onOpen sets the counter back to 0. The
            // sleep blocks the thread that calls this method.
            if( mNumWebSockTries>0 )
            {
                int ms = 10000;    /**--- nur alle 10s nochmals verbinden....------*/
                Thread.sleep(ms);
            }
            mNumWebSockTries++;
            return doConnect( ctx, false );

        } catch( Exception ex )
        {
            Util.LogE( TAG, ex );
        }
        return null;
    }

    public static boolean getIsConnected() {
        return mIsConnected;
    }

    public WebSockDraft10(URI serverUri, Draft draft)
    {
        super(serverUri, draft);
    }

    public WebSockDraft10(URI serverURI)
    {
        super(serverURI);
    }

    @Override
    public void onOpen(ServerHandshake handshakedata)
    {
        Log.i(TAG, "opened connection");

        if( TowingFragment.INSTANCE!=null )
            TowingFragment.INSTANCE.setPushConn( true );
        mIsConnected = true;
        mNumWebSockTries = 0;
    }

    @Override
    public void onMessage(String data)
    {
        Log.i(TAG, "received: " + data);
        // Any message containing NO_SESSION asks the user to log in again. Other messages longer
        // than 10 characters go to NotificationIntentService, and shorter ones are dropped.
        if (data != null && data.indexOf("NO_SESSION") >= 0) {
            Log.i("POST", "NO_SESSION !");
            Util.showDialog(
                    "Die Session ist nicht mehr gültig (3)! Bitte neu anmelden.",
                    "Ungültige Session", 0, mCtx);
        } else {
            if (data.length() > 10) {
                (new NotificationIntentService()).asyncHandleChatResponse(data, mCtx);
            }
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote)
    {
        Log.i(TAG, "Connection closed by " + (remote ? "remote peer" : "us") + "  Reason=" + ((reason==null) ? "NULL" : reason) );
        // Only the flag and the indicator change here; this handler starts no new connection.
        mIsConnected = false;
        if( TowingFragment.INSTANCE!=null )
            TowingFragment.INSTANCE.setPushConn( false );
    }

    @Override
    public void onError(Exception ex)
    {
        // Errors are only logged; mIsConnected changes only in onOpen and onClose.
        Util.LogE(TAG, ex);
    }
}
