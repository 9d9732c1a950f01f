/*
 * Keeps a long-polling chat connection to the notification server on a dedicated looper thread.
 * start replaces any earlier thread, waits on a semaphore until the new thread has created its
 * handler, then posts a message that runs runLoop on that thread. runLoop repeatedly issues a GET
 * with a five-minute read timeout and passes responses longer than ten characters to
 * NotificationIntentService. It ends on an invalid session, when stop has been called, or when the
 * thread is no longer the one held in the static field. The static instance, thread and stop flag
 * are shared by all callers.
 */
package de.lorreza.et.gps;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.concurrent.Semaphore;

public class ChatService 
{  
   private static final String TAG = "CHAT";
   /**
    * In milliseconds, so the server may hold a poll open for up to 5 minutes.
    */
   private static final int    TIMEOUT=300000;
   /**
    * Created inside the worker thread after Looper.prepare, so its messages run on that thread.
    */
   private Handler mHandlerChat;
   private Service mService;
   /**
    * Volatile because runLoop on the worker thread compares it with itself, while start and stop
    * change it from other threads.
    */
   private static volatile ChatServiceThread mChatServiceThread;
   private static ChatService mInstance=null;
   private static boolean mIsStopped=false;

   public static ChatService getInstance()
   {
      return(mInstance);
   }
   
   public ChatService()
   {
   }
   
   /**
    * Registers itself as the instance returned by getInstance.
    */
   public ChatService(Service service)
   {
      mService=service;
      mInstance=this;
      GPSLogService.checkAuftragNotification();
   }      
   
   public static Thread.State getThreadState()
   {
      return(mChatServiceThread!=null ? mChatServiceThread.getState() : null);
   }   
   /**
    * Interrupting the old thread and clearing the field makes the old runLoop exit at its next
    * check, because it is no longer the current thread.
    */
   public void start()
   {
      try
      {
         if (mChatServiceThread!=null)
         {
             mChatServiceThread.interrupt();
             mChatServiceThread=null;
          }
       }
       catch(Exception ex)
       {
          Util.LogE(TAG, ex);
       }
       mIsStopped=false;
       mChatServiceThread=new ChatServiceThread();
       mChatServiceThread.start();
       try
       {
          // Blocks until run() has created mHandlerChat, so that the message below does not go to
          // a missing or old handler.
          mChatServiceThread.readyChat.acquire();
       }
       catch(InterruptedException ex)
       {
          Util.LogE(TAG, ex);
       }
       // The empty message only serves to start runLoop on the worker thread.
       Message msg=Message.obtain();
       mHandlerChat.sendMessage(msg);
   }
   
   public static void stop()
   {
      if (mChatServiceThread!=null)
      {
         mChatServiceThread.interrupt();
         mChatServiceThread=null;
      }
      // runLoop reads this flag after each request, so a poll already in progress still finishes
      // before the loop ends.
      mIsStopped=true;
   }   

   private class ChatServiceThread extends Thread
   {
      /**
       * Starts with zero permits, so acquire in start waits for the single release in run.
       */
      public Semaphore readyChat=new Semaphore(0) ; 
      
      ChatServiceThread()
      {
         super();
         setName("ChatServiceThread");
      }
      
      @Override
      public void run() 
      {
         Looper.prepare();
         mHandlerChat=new Handler()
         {
            @Override
            public void handleMessage(Message msg)
            {
               _handleChatMessage(msg);
            }
         };
         readyChat.release();        
         Looper.loop();
      }      
   }
   
   private void runLoop()
   {
      boolean ok=true;    
      
      // A start() or stop() since this loop began replaces the thread and ends the loop.
      while (ok && mChatServiceThread==Thread.currentThread())
      {
         // Stays true unless new data arrived or a poll timed out; it decides whether to pause 30
         // s before the next request.
         boolean wait30s=true;
         String data=null;
         try
         {
            SharedPreferences sharedPref=mService.getSharedPreferences(Parameter.PREFERENCE_NAME,Context.MODE_PRIVATE);
            String host=SettingsActivity.getHost(sharedPref);
            // Port 8052 is used when no notification port has been saved.
            String port=sharedPref.getString("port_notification","8052");
            String session=sharedPref.getString("lastsession", "");
            
            int portChat=Integer.parseInt(port);
            String cmd="messaging/chat?session="+session;
            
            String urlChat="http://"+host+":"+portChat+"/";
            String url=urlChat+cmd;            
            Log.i(TAG,"ChatRequest............................... URL = "+urlChat);
            data=doRequest(url);
            if (mIsStopped)
            {   
               ok=false;
               Log.i(TAG,"STOPPED !");
            }   
            else
            if (data!=null && data.indexOf("NO_SESSION")>=0)
            {   
               // The server no longer accepts the session, so polling ends for good and the user
               // is asked to log in again.
               Log.i("POST","NO_SESSION !");
               ok=false;
               Util.showDialog("Die Session ist nicht mehr gültig (2)! Bitte neu anmelden.","Ungültige Session",0,mService);
            }
            else
            if (data.length()>10)
            {
               // A real message: it is handed on and the next poll starts at once, without the 30
               // s pause.
               wait30s=false;
               new NotificationIntentService().asyncHandleChatResponse(data,mService);
            }
         }
         catch (SocketTimeoutException ste)
         {
            // A long poll that runs past the read timeout is normal, so the next one starts
            // immediately.
            Util.LogEMsg(TAG,"SocketTimeout.............");
            wait30s=false;
         }
         catch (UnknownHostException uhe)
         {
            // wait30s stays true, so an unreachable host is retried every 30 s.
            Util.LogEMsg(TAG,"UnknownHost.............");
         }
         catch (Exception ex)
         {
            wait30s=true;
            Util.LogE(TAG,ex);
            if (data!=null)
               Log.i(TAG,"Data: "+data);
         }
         
         if (ok && wait30s)
         {
            try
            {
               Log.i(TAG,"Sleeping 30 s  .....................");
               Thread.sleep(1000*30);
            }
            catch (Exception ex)
            {
               Util.LogE(TAG,ex);
            }
         }
      }
      Log.i(TAG,"End: runLoop");
   }
   
   /**
    * Performs a single GET and returns the body with each line followed by a newline; exceptions
    * are passed on to runLoop, which sorts them by type.
    */
   private static String doRequest(final String url) throws Exception
   {        
      URL myUrl=new URL(url);
      HttpURLConnection c=null;
      String line=null;
      try 
      {
         c=(HttpURLConnection) myUrl.openConnection();
         c.setRequestMethod("GET");
         c.setRequestProperty("Content-length", "0");
         c.setRequestProperty("Accept","text/plain");       
         c.setUseCaches(false);
         c.setAllowUserInteraction(false);
         c.setConnectTimeout(5000);
         c.setReadTimeout(TIMEOUT);
         c.connect();
         int status = c.getResponseCode();
         // Only 200 and 201 read a body; any other status returns null.
         switch (status)
         {
            case 200:
            case 201:
               BufferedReader br=new BufferedReader(new InputStreamReader(c.getInputStream()));
               StringBuilder sb=new StringBuilder();
               while ((line=br.readLine()) != null)
                  sb.append(line+"\n");
               br.close();
               line=sb.toString();
         }
      }
      catch (Exception ex)
      {
         throw(ex);
      }
      finally
      {
         // Runs on success and on failure alike, so no connection stays open between polls.
         if (c!=null)
            c.disconnect();
      }
      Log.d("RESULT","LINE="+line);
      return(line);
   }      
   /**
    * Runs on the worker thread and blocks its looper until runLoop returns.
    */
   private void _handleChatMessage(final Message msg)
   {
      Log.d(TAG,"_handleChatMessage( Message "+msg+" )");      
      runLoop();
   }   
}
