package de.lorreza.et.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Connectivity receiver declared in the manifest; disabled at logoff. When the network is back
 * for a logged-in user it hands on what waited for it: the stored requests, which HttpTask replays
 * before its next request, and the files not yet uploaded.
 */
public class InternetStateBroadcastReceiver extends BroadcastReceiver
{
	private static String TAG = "InternetStateBroadcastReceiver";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Context ctx = context.getApplicationContext();
			boolean hasInternet = HttpTask.hasInternet(ctx);
			Log.i(TAG, "onReceive: hasInternet=" + hasInternet);
			if (!hasInternet || !HttpTask.isLoggedIn(ctx))
				return;

			// A new HttpTask runs the stored requests first; the open-task check is the request
			// it carries, and its answer is not needed here.
			HttpTask.getRow("mobil/opentask", null, ctx, null);

			// Transfer of new pictures and signatures (pictures by WLAN only, if so set)
			if (!Document.isSyncActive())
			{
				Document d = new Document(ctx);
				if (d.getNumFiles() > 0)
					d.syncAll(null, null, true);
			}
		}
		catch (Exception ex)
		{
			Util.LogE(TAG, ex);
		}
	}
}
