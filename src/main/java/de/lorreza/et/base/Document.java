/*
 * Manages the app's local document folders: it creates and counts them, uploads their files,
 * fetches info documents into the app directory, opens documents through chooser intents and
 * purges old archive files. Uploading runs as a callback chain. syncDir lists one folder, syncFile
 * posts the next file, and callbackDocUpload archives or deletes that file and calls syncFile
 * again. When a folder is exhausted, nextDir moves a full sync from photos (step 1) to voice
 * recordings (2) to signatures (3) and back to idle (0). mSyncAllStep is static, so isSyncActive
 * reports a full sync started by any instance.
 */
package de.lorreza.et.base;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Button;

import de.lorreza.lib.R;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class Document
{
	static String TAG = "Document";
	/**
	 * 0 when idle; otherwise the folder a full sync is working on: 1 photos, 2 voice recordings, 3
	 * signatures.
	 */
	private static int mSyncAllStep = 0;

	private Context mContext;
	private Button mBtnSyncFoto;
	private String mDirectory;
	/**
	 * Listing of the folder being uploaded. mFileCounter is the index of the next file to post and
	 * is advanced as soon as a post starts.
	 */
	private File[] mFileSync = null;
	private int mFileCounter = 0;
	private int mFileGesamt = 0;
	private String mFileTitel = "Dateien";
	/**
	 * nextDir moves on to the following folder only when this is true; single-folder syncs stop
	 * after their own folder.
	 */
	private boolean mIsSyncAll = false;
	private boolean mWifiOnly = false;

	public Document(Context context)
	{
		mContext = context;
	}

	public static boolean isSyncActive()
	{
		return mSyncAllStep > 0;
	}

	public static void mkDirs()
	{
		new File(Parameter.DIR_FOTO).mkdirs();
		new File(Parameter.DIR_VOICE).mkdirs();
		new File(Parameter.DIR_SIGNATURE).mkdirs();
		new File(Parameter.DIR_ARCHIVE).mkdirs();
		new File(Parameter.DIR_INFO).mkdirs();
		new File(Parameter.DIR_LOGCAT).mkdirs();
	}


	/**
	 * True only if the order's subfolder below DIR_INFO exists and holds at least one entry.
	 */
	public static boolean hasInfoFile(int aufId)
	{
		boolean result = false;
		String path = Parameter.DIR_INFO + aufId;
		File f = new File(path);
		if (f.exists())
		{
			File[] file = f.listFiles();
			Log.d("Files", "Size: " + file.length);
			if (file.length > 0)
				result = true;
		}
		return result;
	}

	public static void loadInfoDoc(long aufId, Context context)
	{
		HttpTask.getRows("dokument/info/" + aufId, null, context, callbackInfoDoc);
	}

	/**
	 * Writes each row's Base64 "DOC_DOCUMENT" to DIR_APPL plus "DOC_FULLNAME". Names that resolve
	 * outside DIR_APPL, such as ones containing "../", are skipped. An exception while writing
	 * ends the loop, so the later rows are not written.
	 */
	private static IfHttpListCallback callbackInfoDoc = new IfHttpListCallback()
	{

		@Override
		public void httpProcessed(ArrayList<TreeMap<String, String>> data, Exception except,
								  Object additionalParam)
		{
			try
			{
				Log.i(TAG, "callbackInfoDoc");
				if (data != null && data.size() > 0)
				{
					for (int i = 0; i < data.size(); i++)
					{
						TreeMap<String, String> row=data.get(i);
						String fn=Parameter.DIR_APPL+row.get("DOC_FULLNAME");
						File f=new File(fn);
						if (!isInsideDir(Parameter.DIR_APPL, f))
						{
							Log.w(TAG, "callbackInfoDoc: skipped " + row.get("DOC_FULLNAME"));
							continue;
						}
						writeFile(fn, row.get("DOC_DOCUMENT"));
					}
				}
			}
			catch (Exception e)
			{
				Util.LogE(TAG, e);
			}
		}
	};

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The added
	 * separator keeps sibling folders from matching: with base "/x/app", a plain prefix test would
	 * accept "/x/app2/f", but the test against "/x/app/" rejects it. The base folder itself is
	 * also rejected, because its own canonical path lacks the trailing separator.
	 */
	private static boolean isInsideDir(String baseDir, File f) throws IOException
	{
		String basePath = new File(baseDir).getCanonicalPath();
		if (!basePath.endsWith(File.separator))
			basePath = basePath + File.separator;
		return f.getCanonicalPath().startsWith(basePath);
	}

	private void syncFoto()
	{
		mDirectory = Parameter.DIR_FOTO;
		syncDir(Parameter.DIR_FOTO);
	}

	public void syncVoice()
	{
		mDirectory = Parameter.DIR_VOICE;
		mIsSyncAll = false;
		syncDir(Parameter.DIR_VOICE);
	}

	public void syncSignature()
	{
		mDirectory = Parameter.DIR_SIGNATURE;
		mIsSyncAll = false;
		syncDir(Parameter.DIR_SIGNATURE);
	}

	public void syncLogCat(String session)
	{
		mDirectory = Parameter.DIR_LOGCAT;
		mIsSyncAll = false;
		syncDir(Parameter.DIR_LOGCAT);
	}

	/**
	 * Starts a full sync at step 1. Photos need Wi-Fi only if the caller asks for it and the
	 * "imagetransfer" preference, true by default, agrees; e.g. wifiOnly true with the preference
	 * unset gives mWifiOnly true.
	 */
	public void syncAll(Button btn, String session,boolean wifiOnly)
	{
		final SharedPreferences pref = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME,
				Activity.MODE_PRIVATE);

		boolean imageTransferWifiOnly = pref.getBoolean("imagetransfer", true);
		Log.i(TAG, "SyncAll started");
		mDirectory = Parameter.DIR_FOTO;
		mBtnSyncFoto = btn;
		mIsSyncAll = true;
		mSyncAllStep = 1;
		mFileTitel = "Fotos";
		mWifiOnly = wifiOnly && imageTransferWifiOnly;
		syncDir(Parameter.DIR_FOTO);
	}

	//Hochladen von Unterschriften und Sprachaufnahmen
	public void syncTagebuchSignature(Button btn, String session)
	{
		mDirectory = Parameter.DIR_VOICE;
		mBtnSyncFoto = btn;
		mIsSyncAll = true;
		mSyncAllStep = 2;
		mFileTitel = "Sprachaufnahmen";
		syncDir(Parameter.DIR_VOICE);
	}

	/**
	 * Produces text like "F: 3  T: 1  U: 0" for photos, voice recordings and signatures. The
	 * folders must exist, because listFiles returns null for a folder that does not.
	 */
	public String getNumFilesText()
	{
		String dir = Parameter.DIR_FOTO;
		String num = "F: " + new File(dir).listFiles().length;
		dir = Parameter.DIR_VOICE;
		num = num + "  T: " + new File(dir).listFiles().length;
		dir = Parameter.DIR_SIGNATURE;
		num = num + "  U: " + new File(dir).listFiles().length;
		return num;
	}

	public int getNumFiles()
	{
		int num = 0;
		String dir = Parameter.DIR_FOTO;
		num = num + new File(dir).listFiles().length;
		dir = Parameter.DIR_VOICE;
		num = num + new File(dir).listFiles().length;
		dir = Parameter.DIR_SIGNATURE;
		num = num + new File(dir).listFiles().length;
		return num;
	}

	public int getNumFilesTagebuchSignature()
	{
		int num = 0;
		String dir = Parameter.DIR_VOICE;
		num = num + new File(dir).listFiles().length;
		dir = Parameter.DIR_SIGNATURE;
		num = num + new File(dir).listFiles().length;
		return num;
	}

	/**
	 * Resets the counter and the listing for the folder. An empty or unreadable folder shows a
	 * message and goes straight to nextDir. With no connection, it shows a message and sets
	 * mSyncAllStep to 0, which ends a full sync.
	 */
	private void syncDir(String dir)
	{
		try
		{
			if (HttpTask.hasInternet(mContext))
			{
				Log.i(TAG, "SyncDir:" + dir + "     STEP: " + mSyncAllStep);
				new File(Parameter.DIR_ARCHIVE).mkdirs();
				mFileCounter = 0;
				mFileSync = new File(dir).listFiles();
				mFileGesamt = mFileSync != null ? mFileSync.length : 0;
				if (mFileSync != null && mFileSync.length > 0)
				{
					syncFile();
				}
				else
				{
					Util.showMessage(String.format(mContext.getString(R.string.MsgNoFile),
							mFileTitel));
					nextDir();
				}
			}
			else
			{
				Util.showMessage(mContext.getString(R.string.MsgNoInternet));
				mSyncAllStep = 0;
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
	}

	/**
	 * Advances a full sync by one folder, or ends it after signatures, and refreshes the button
	 * label with the remaining counts. syncDir can call back into nextDir for an empty folder, so
	 * one call may pass through several steps.
	 */
	private void nextDir()
	{
		if (mIsSyncAll)
		{
			switch (mSyncAllStep)
			{
				case 1:
					mSyncAllStep++;
					mFileTitel = "Sprachaufnahmen";
					mDirectory = Parameter.DIR_VOICE;
					syncDir(Parameter.DIR_VOICE);
					break;
				case 2:
					mSyncAllStep++;
					mFileTitel = "Unterschriften";
					mDirectory = Parameter.DIR_SIGNATURE;
					syncDir(Parameter.DIR_SIGNATURE);
					break;
				case 3:
					mSyncAllStep = 0;
					Log.i(TAG, "SyncAll finished");
			}
			if (mBtnSyncFoto != null)
			{
				mBtnSyncFoto.setText(getNumFilesText());
				mBtnSyncFoto.invalidate();
			}
		}
	}

	/**
	 * Posts one file per call; only callbackDocUpload starts the next one. If the photo step
	 * requires Wi-Fi and none is available, the remaining photos stay in place and the sync moves
	 * on to the next folder.
	 */
	private void syncFile()
	{
		boolean ok=false;
		try
		{
			if (mSyncAllStep>1 || !mWifiOnly || HttpTask.hasWifi(mContext))
				ok=true;
			if (mFileCounter < mFileSync.length && ok)
			{
				File myFile = mFileSync[mFileCounter];
				String fn = myFile.getName();
				Log.i(TAG, "START FileName:" + fn);
				// MP4 files are streamed from disk. Any other file is read whole and sent
				// Base64-encoded together with its name and modification time.
				if (fn.toUpperCase().endsWith(".MP4"))
				{
					HttpTask.doPostFileAsStream(mDirectory + fn, fn, mContext, callbackDocUpload);
				}
				else
				{
					Hashtable<String, String> ht = new Hashtable<String, String>();
					ht.put("DOC_FILENAME", fn);
					ht.put("DOC_DOCUMENT", readFile(myFile));
					ht.put("DOC_CREATED_AT",
							String.valueOf(myFile.lastModified()));
					HttpTask.doPostSession(ht, "dokument/mobile", mContext, false, callbackDocUpload);
				}
				mFileCounter++;
			}
			else
			{
				if (!ok)
				{
					Log.i(TAG, "FOTO:  Aktuell=" + mFileCounter + "    Gesamt=" + mFileSync.length);
				}
				nextDir();
			}
		}
		catch (Exception e)
		{
			Util.LogE("DOCUMENT", e);
		}
	}

	/**
	 * After a successful upload, a file whose name contains "signature" after its first character
	 * is deleted, and any other file is moved into DIR_ARCHIVE. For example, "12_signature.png"
	 * gives p = 3 and is deleted, while "signature.png" gives p = 0 and is archived. An error
	 * starting with "NO_SESSION" stops the chain silently. Any other error is shown, the file
	 * stays where it is, and the next file is tried.
	 */
	IfHttpCallback callbackDocUpload = new IfHttpCallback()
	{
		@Override
		public void httpProcessed(TreeMap<String, String> data, Exception ex)
		{
			try
			{
				boolean hasSession = true;
				String fn = data.get("DOC_FILENAME");
				int p=0;
				if (fn!=null)
					p=fn.indexOf("signature");
				Log.i(TAG, "callbackDocUpload: " + fn);
				if (ex == null)
				{
					File f = new File(mDirectory + fn);
					if (fn != null && f != null)
					{
						if (p>0)
						{
							f.delete();
						}
						else
						{
							String archive=Parameter.DIR_ARCHIVE + f.getName();
							File fArchive = new File(archive);
							if (fArchive != null)
								f.renameTo(fArchive);
						}
					}
					// mFileCounter already counts this file, so the second of five uploads reports
					// 2 of 5.
					Util.showMessage(String.format(mContext.getString(R.string.MsgFileSyncStatus),
							mFileTitel, mFileCounter, mFileGesamt) + "\n'" + fn + "'");
				}
				else
				{
					hasSession = !ex.getMessage().startsWith("NO_SESSION");
					if (hasSession)
						Util.showMessage(mContext.getString(R.string.MsgErrorSync) + " " + ex.getMessage());
				}

				if (hasSession)
					syncFile();
			}
			catch (Exception e)
			{
				Util.LogE(TAG, e);
			}
		}
	};

	/**
	 * Decodes the Base64 text, creates missing parent folders and replaces any existing file.
	 */
	public static void writeFile(String fullFn, String str) throws FileNotFoundException,
			IOException
	{
		byte[] data = Base64.decode(str, Base64.DEFAULT);
		File f=new File(fullFn);
		new File(f.getParent()).mkdirs();
		FileOutputStream fout = new FileOutputStream(f);
		fout.write(data);
		fout.flush();
		fout.close();
	}

	/**
	 * Reads the whole file into one array sized by its length; Base64.DEFAULT output contains line
	 * breaks.
	 */
	private static String readFile(File f) throws FileNotFoundException, IOException
	{
		byte[] fileData = new byte[(int) f.length()];
		DataInputStream dis = new DataInputStream(new FileInputStream(f));
		dis.readFully(fileData);
		dis.close();
		return Base64.encodeToString(fileData, Base64.DEFAULT);
	}

	public static void checkCreateDirectories()
	{
		File f = new File(Parameter.DIR_FOTO);
		f.mkdirs();
	}

	public static void openPdf(File f, Fragment fgmnt)
	{
		openPdf(f,fgmnt, Parameter.RES_NONE);
	}

	public static void openPdf(File f, Fragment fgmnt, int requestCode)
	{
		openPdf(Uri.fromFile(f), fgmnt, requestCode);
	}


	/**
	 * RES_NONE starts the chooser without expecting a result; any other code goes to
	 * startActivityForResult, so the fragment receives onActivityResult. NO_HISTORY keeps the
	 * viewer out of the back stack once the user leaves it. A failure to start, such as no
	 * matching app, shows the no-reader message.
	 */
	public static void openPdf(Uri uri, Fragment fgmnt, int requestCode)
	{
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, "application/pdf");
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent intent = Intent.createChooser(target, "Open File");
		try
		{
			if (requestCode == Parameter.RES_NONE)
			{
				fgmnt.startActivity(intent);
			}
			else
			{
				fgmnt.startActivityForResult(intent, requestCode);
			}
		}
		catch (Exception e)
		{
			Util.showMessage(fgmnt.getString(R.string.MsgNoPdfReader));
		}
	}

	/**
	 * Takes the lower-cased text after the last dot, e.g. "Mail.EML" gives "eml"; a name with no
	 * dot, or only a leading one, keeps "pdf". An eml file is first downloaded into DIR_ARCHIVE
	 * and then opened from there as message/rfc822. Every other type is opened straight from the
	 * URL with the MIME type MimeTypeMap reports, which can be null for unknown extensions.
	 */
	public static void openDocument(String strUrl, String filename, final Fragment fgmnt,
									final int requestCode)
	{
		String extension = "pdf";
		String mime = null;
		MimeTypeMap myMime = MimeTypeMap.getSingleton();
		int p = filename.lastIndexOf(".");
		if (p > 0 && filename.length() > p)
			extension = filename.substring(p + 1).toLowerCase();
		if ("eml".equals(extension))
			mime = "message/rfc822";
		else
			mime = myMime.getMimeTypeFromExtension(extension);

		if ("eml".equals(extension))
		{
			final String fullPath = Parameter.DIR_ARCHIVE + filename;
			final String mimeType=mime;
			HttpTask.doDownloadFileAsStream(strUrl, fullPath,
					fgmnt.getActivity(), new IfHttpCallback()
					{

						@Override
						public void httpProcessed(TreeMap<String, String> data, Exception except)
						{
							try
							{
								Log.i("UTIL", "callbackHttp");
								if (except == null)
								{
									final Uri uri = Uri.fromFile(new File(fullPath));
									startFileShowIntent(uri,mimeType,fgmnt,requestCode);
								}
								else
								{
									Util.showDialog(except.getMessage(),"Achtung",0,fgmnt.getActivity());
								}
							}
							catch (Exception e)
							{
								Util.LogE("UTIL", e);
							}
						}


					});
		}
		else
		{
			HttpTask.buildUrlExtern(strUrl, null, fgmnt.getActivity());
			startFileShowIntent(Uri.parse(strUrl),mime,fgmnt,requestCode);
		}
	}
	
	/**
	 * Same launch rules as openPdf, but with the given MIME type.
	 */
	private static void startFileShowIntent(Uri uri, String mime, Fragment fgmnt, int requestCode)
	{
		Intent target = new Intent(Intent.ACTION_VIEW);
		target.setDataAndType(uri, mime);
		target.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		Intent intent = Intent.createChooser(target, "Open File");
		try
		{
			if (requestCode == Parameter.RES_NONE)
			{
				fgmnt.startActivity(intent);
			}
			else
			{
				fgmnt.startActivityForResult(intent, requestCode);
			}
		}
		catch (Exception e)
		{
			Util.showMessage(fgmnt.getString(R.string.MsgNoPdfReader));
		}
	}

	/**
	 * Collects archive files last modified more than seven days ago (7·24·60·60·1000 = 604,800,000
	 * ms, within int range) and, if there are any, asks before deleting them. The deletion runs in
	 * the AsyncTask's background thread, and onPostExecute reports completion. If the archive
	 * folder does not exist, listFiles returns null and the resulting exception is only logged.
	 */
	public static void checkDeleteArchiveFiles(final Context ctx)
	{
		try
		{
			File[] files = new File(Parameter.DIR_ARCHIVE).listFiles();
			if (files.length > 0)
			{
				final ArrayList<File> arr = new ArrayList<>();
				long sevenDaysOld = (new Date()).getTime() - (7 * 24 * 60 * 60 * 1000);
				for (int i = 0; i < files.length; i++)
				{
					if (files[i].lastModified() < sevenDaysOld)
						arr.add(files[i]);
				}
				if (arr.size() > 0)
				{
					String msg = String.format(ctx.getString(R.string.MsgDeletingArchive),
							arr.size());
					Util.showMessage(msg, "Information", ctx, false, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							try
							{
								new AsyncTask<Void, String, String>()
								{
									@Override
									protected String doInBackground(Void... params)
									{
										try
										{
											Log.i(TAG, "Löschen von " + arr.size() + " Archiv-Dateien...");
											for (int i = 0; i < arr.size(); i++)
											{
												if (arr.get(i).exists())
													arr.get(i).delete();
											}
											return "";
										}
										catch (Exception ex)
										{
											Util.LogE(TAG, ex);
										}
										return "";
									}


									@Override
									protected void onPostExecute(String msg)
									{
										Util.showMessage(ctx.getString(R.string.MsgDeletionFinished));
									}

								}.execute(null, null, null);
							}
							catch (Exception e)
							{
								Util.LogE("DB", e);
							}
						}
					});
				}
			}
		}
		catch (Exception e)
		{
			Util.LogE("LOGIN", e);
		}
	}
}
