/*
 * Shows the completion checklist of the current order as views built by AufgabeErledigtAdapter
 * inside one LinearLayout. The checklist rows live in a static list shared by all instances. The
 * static mInstance points at the newest fragment, so resetChecks can be called statically to store
 * the results of the current order and load the checklist of another. The views are rebuilt after
 * every activity result, and the list is saved back to the database each time the view is
 * destroyed.
 */
package de.lorreza.et.main;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class AufgabeErledigtFragment extends Fragment
{
	private static String TAG = "AUFGABE_ERLEDIGT";
	private LinearLayout mLL  = null;
	private AufgabeErledigtAdapter mAdapter;
	/**
	 * Static so the checklist and its entered results outlive the fragment's views and instances.
	 */
	private static ArrayList<TreeMap<String, String>> mArrListe;
	private static AufgabeErledigtFragment mInstance;

	Context mContext;

	public AufgabeErledigtFragment()
	{
		// mInstance must be set before resetChecks runs, because resetChecks draws through it.
		mInstance = this;

		if (mArrListe == null)
			resetChecks(0);
	}

	/**
	 * nextAufId 0 reloads the current order: with current order 12, resetChecks(0) saves the
	 * results of 12 and loads its definitions again. Returns the list as it stands after the call.
	 */
	public static ArrayList resetChecks(int nextAufId)
	{
		try
		{
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			int aufId  = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
			nextAufId = (nextAufId == 0 ? aufId : nextAufId);
			if ((aufId != 0) && (mArrListe != null))
				mysql.saveAuftragErledigungResult(aufId, mArrListe);

			if (mArrListe != null)
			{
				mArrListe.clear();
				mArrListe = null;
			}
			mArrListe = mysql.getAuftragErledigungDef(nextAufId);
			// Draws only once onCreateView has set mLL; before that, only the data is replaced.
			mInstance.createViewInternal();
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
		return mArrListe;
	}

	public AufgabeErledigtAdapter getAdapter()
	{
		return mAdapter;
	}

	public AufgabeErledigtAdapter getAdapterAndInit(Context ctx)
	{
		return new AufgabeErledigtAdapter(ctx, mArrListe, this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "AufgabeErledigtFragment: onCreateView.............................................................");
		mContext       = inflater.getContext();
		View view      = inflater.inflate(R.layout.aufgabe_erledigt2, container, false);
		mLL = (LinearLayout) view.findViewById(R.id.LLAuftragErledigen);

		if (mArrListe == null)
			resetChecks(0);

		// A new adapter is created for each view, over the shared list.
		mAdapter = new AufgabeErledigtAdapter(mContext, mArrListe, this);
		createViewInternal();
		mAdapter.initButtons(view);
		return view;
	}

	public void createViewInternal()
	{
		if (mLL != null)
		{
			// Rebuilds from scratch; rows for which the adapter returns null are left out.
			mLL.removeAllViews();
			for (int i = 0; i < mArrListe.size(); i++)
			{
				TreeMap<String, String> tm = mArrListe.get(i);
				View v = mAdapter.getView(tm);
				if (v != null)
					mLL.addView(v);
			}
		}
	}

	public ArrayList<TreeMap<String, String>> getArrListe()
	{
		return mArrListe;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reads the on-screen input into the rows first, so rebuilding the views at the end keeps
		// what was typed.
		mAdapter.readInput();
		if (requestCode == Parameter.RES_CAR)
		{
			mAdapter.setImageDone();
			for (int i = 0; i < mArrListe.size(); i++)
			{
				TreeMap<String, String> tm = mArrListe.get(i);
				// Every row of type CAR gets the activity's result code as its result.
				if ("CAR".equals(tm.get("AED_TYPE")))
					tm.put("AED_RESULT", String.valueOf(resultCode));
			}

		}
		else if (requestCode == Parameter.RES_BTNFOTO)
		{
			// Adds the photos counted by the camera to the stored total, e.g. 3 stored and 2 new
			// give 5.
			if (CameraActivity.NUM_FOTO > 0)
			{
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
				int num   = mysql.getAuftragsValueInt(aufId, "AUF_NUM_FOTO");
				mysql.setAuftragsValue(aufId, "AUF_NUM_FOTO", String.valueOf(CameraActivity.NUM_FOTO + num), mContext);
			}
		}
		else if (requestCode == Parameter.RES_BTNTAGEBUCH)
		{
			// A positive result counts one more diary entry.
			if (resultCode > 0)
			{
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
				int num   = mysql.getAuftragsValueInt(aufId, "AUF_NUM_TAGEBUCH");
				mysql.setAuftragsValue(aufId, "AUF_NUM_TAGEBUCH", String.valueOf(num + 1), mContext);
			}
		}
		createViewInternal();
	}

	@Override
	public void onDestroyView()
	{
		// wird immer auch aufgerufen, wenn ein anderer FRAGMENT kommt !!
		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
		int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		if ((aufId != 0) && (mArrListe != null))
		{
			try
			{
				// If collecting the adapter's data fails, the list is still saved as it stands.
				mAdapter.getAuftragserledigungsDaten();
			}
			catch (Exception e)
			{
				Util.LogE(TAG, e);
			}
			mysql.saveAuftragErledigungResult(aufId, mArrListe);
		}

		super.onDestroyView();
		Log.i(TAG, "AufgabeErledigtFragment: onDestroyView.............................................................");
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}


}
