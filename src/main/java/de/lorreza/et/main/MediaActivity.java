/*
 * Records a voice memo for the current order from the microphone, lets the user play it back or
 * delete it, and on finishing moves it into the voice directory and starts a sync. Every button
 * reacts to long presses only. The recording and playing handlers toggle between start and stop
 * with the mStartRecording and mStartPlaying flags, and they disable the other buttons while one
 * runs. The recording paths live in static fields set by startRecording and read by playback,
 * removal and onStop. The result code is 1 after a recording is stopped and 0 after it is deleted.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.io.File;
import java.io.IOException;

public class MediaActivity extends Activity
    {
    private static final String TAG = "MEDIA";
    /**
     * Full path in DIR_APPL of the latest recording, and null until the first recording starts.
     * Because it is static, all instances share it.
     */
    private static String mFileName = null;
    /**
     * Target path in DIR_VOICE that onStop renames the recording to.
     */
    private static String mDestFN = null;

    private Button mBtnRecording = null;
    private Button mBtnPlaying   = null;
    private Button mBtnRemove    = null;
    private Button mBtnFinish    = null;

    private MediaRecorder mRecorder = null;
    private MediaPlayer   mPlayer   = null;

    /**
     * True means the next long press starts the action. Each handler flips its flag after acting.
     */
    boolean mStartRecording = true;
    boolean mStartPlaying   = true;
    boolean mStartPause     = true;

public MediaActivity()
   {
   // mkdirs leaves an existing directory as it is and just returns false.
   new File(Parameter.DIR_VOICE).mkdirs();      // create the voice dir, if not yet existing
   }

/**
 * onCreate
 */
@Override
public void onCreate(Bundle icicle)
   {
   super.onCreate(icicle);
   Log.i(TAG,"onCreate..............................");
   setTheme(MainActivity.ET_THEME);
   // Keeps the display on so the screen timeout does not interrupt a recording or playback.
   getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
   setContentView(R.layout.mediarecorder);

   mBtnRecording = (Button) findViewById(R.id.BtnRecording);
   mBtnRecording.setOnLongClickListener(clickRecording);

   mBtnPlaying = (Button)findViewById(R.id.BtnPlaying);
   mBtnPlaying.setOnLongClickListener(clickPlaying);
   // Play and remove stay disabled until a first recording has been stopped.
   mBtnPlaying.setEnabled(false);

   mBtnRemove = (Button)findViewById(R.id.BtnRemove);
   mBtnRemove.setOnLongClickListener(clickRemove);
   mBtnRemove.setEnabled(false);

   mBtnFinish = (Button)findViewById(R.id.BtnFinish);
   mBtnFinish.setOnLongClickListener(clickFinish);
   }

/**
 * onStop
 */
@Override
public void onStop()
   {
   super.onStop();
   Log.i(TAG,"Rename 3gp");
   try
      {
      // Moves the recording from DIR_APPL to DIR_VOICE and then syncs it, once the activity is
      // finished: one that only goes to the background keeps it for play and remove. If nothing
      // was recorded, mFileName is null, new File throws, and the exception is only logged.
      if (!isFinishing())
         return;
      File fOrig = new File(mFileName);
      File fDest = new File(mDestFN);
      fOrig.renameTo(fDest);
      Document d = new Document(this); // syncVoice
      d.syncVoice();
      }
   catch(Exception e)
      {
      Util.LogE(TAG,e);
      }
   Log.i(TAG,"onStop..............................");
   }

/**
 * onPause
 */
@Override
public void onPause()
   {
   super.onPause();
   // Releases the recorder and player whenever the activity leaves the foreground.
   if (mRecorder != null)
      {
      mRecorder.release();
      mRecorder = null;
      } //if
   if (mPlayer != null)
      {
      mPlayer.release();
      mPlayer = null;
      } //if
   }

/**
 * startPlaying
 */
private void startPlaying()
   {
   mPlayer = new MediaPlayer();
   try
      {
      // Plays the DIR_APPL file, which stays there until onStop moves it after finishing.
      mPlayer.setDataSource(mFileName);
      mPlayer.prepare();
      mPlayer.start();
      } //try
   catch (IOException e)
      {
      Util.LogEMsg(TAG,"prepare() failed");
      } //catch
   }

/**
 * stopPlaying
 */
private void stopPlaying()
   {
   // onPause may have released the player already.
   if (mPlayer != null)
      mPlayer.release();
   mPlayer = null;
   }

/**
 * startRecording
 */
private void startRecording()
   {
   MySQLiteHelper mysql = MySQLiteHelper.getInstance();
   int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
   // For order 7 the name is "auftrag_7_" followed by the date string and ".3gp".
   mFileName = "auftrag_"+ aufId +"_"+ Util.getDateString() +".3gp";
   mFileName = mFileName.replaceAll(" ", "_").replaceAll(":", "-");   // no spaces or colons in file names
   // The destination keeps the bare name, so it is built before mFileName gets the DIR_APPL
   // prefix.
   mDestFN = Parameter.DIR_VOICE + mFileName;

   mFileName = Parameter.DIR_APPL + mFileName;
   mRecorder = new MediaRecorder();
   // MediaRecorder needs this order: audio source, then output format, then encoder settings and
   // output file, then prepare before start.
   mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
   mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
   mRecorder.setAudioSamplingRate(44100);
   mRecorder.setAudioEncodingBitRate(96000);
   mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
   mRecorder.setOutputFile(mFileName);
   try
      {
      mRecorder.prepare();
      } //try
   catch (IOException e)
      {
      Util.LogEMsg(TAG,"prepare() failed");
      } //catch
   mRecorder.start();
   }

/**
 * stopRecording
 */
private void stopRecording()
   {
   // Result code 1 marks that a recording was made, and clickRemove sets it back to 0.
   setResult(1);
   // mRecorder is null here if onPause already released it, and then stop is skipped.
   if (mRecorder != null)
      {
      mRecorder.stop();
      mRecorder.release();
      mRecorder = null;
      } //if
   }

/**
 * View.OnLongClickListener
 */
View.OnLongClickListener clickRecording = new View.OnLongClickListener()
   {
   public boolean onLongClick(View v)
      {
      try
         {
         mBtnRecording.setEnabled(true);
         // The flag is read before it is toggled. On start (flag true) the other buttons are
         // disabled, and on stop they are enabled again.
         mBtnPlaying.setEnabled(!mStartRecording);
         mBtnRemove.setEnabled(!mStartRecording);
         mBtnFinish.setEnabled(!mStartRecording);

         if (mStartRecording)
            {
            mBtnRecording.getBackground().setColorFilter(Color.RED, PorterDuff.Mode.MULTIPLY);
            } //if
         else
            {
            mBtnRecording.getBackground().clearColorFilter();
            } //else
         Util.beep();

         if (mStartRecording)
            {
            startRecording();
            mBtnRecording.setText(R.string.BtnStop);
            } //if
         else
            {
            stopRecording();
            mBtnRecording.setText(R.string.BtnStart);
            } //else
         mStartRecording = !mStartRecording;
         } //try
      catch(Exception e)
         {
         Util.LogE(TAG,e);
         }
      return true;
      } //onLongClick
   };

/**
 * View.OnLongClickListener
 */
View.OnLongClickListener clickPlaying = new View.OnLongClickListener()
   {
   public boolean onLongClick(View v)
      {
      try
         {
         Util.beep();

         // While playing, recording and removal are disabled. The finish button is left unchanged.
         mBtnRecording.setEnabled(!mStartPlaying);
         mBtnPlaying.setEnabled(true);
         mBtnRemove.setEnabled(!mStartPlaying);

         if (mStartPlaying)
            {
            startPlaying ();
            mBtnPlaying.setText(R.string.BtnStop);
            } //if
         else
            {
            stopPlaying ();
            mBtnPlaying.setText(R.string.BtnPlay);
            } //else
         mStartPlaying = !mStartPlaying;
         } //try
      catch(Exception e)
         {
         Util.LogE(TAG,e);
         }
      return true;
      } //onLongClick
   };

/**
 * View.OnLongClickListener
 */
View.OnLongClickListener clickRemove = new View.OnLongClickListener()
   {
   public boolean onLongClick(View v)
      {
      try
         {
         Util.beep();
         mBtnRemove.setEnabled(false);
         // Deletes only the DIR_APPL file. If the file is missing, deletion is skipped but the
         // deleted message is still shown.
         File f = new File(mFileName);
         if(f.exists())
            f.delete();
         Util.showMessage(getResources().getString(R.string.MsgRecordingDeleted));
         setResult(0);
         } //try
      catch(Exception e)
         {
         Util.LogE(TAG,e);
         }
      return true;
      } //onLongClick
   };

/**
 * View.OnLongClickListener
 */
View.OnLongClickListener clickFinish = new View.OnLongClickListener()
   {
   public boolean onLongClick(View v)
      {
      try
         {
         Util.beep();
         // finish makes isFinishing true, so the following onStop moves and syncs the recording.
         finish();
         } //try
      catch(Exception e)
         {
         Util.LogE(TAG,e);
         }
      return true;
      } //onLongClick
   };

} //class MediaActivity
