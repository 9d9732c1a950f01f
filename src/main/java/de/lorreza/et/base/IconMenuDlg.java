/*
 * Shows a dialog holding a list built by IconMenuListAdapter from an order id, a status id and a
 * type, and passes long presses on its items to the listener supplied by the caller.
 */
package de.lorreza.et.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.lorreza.lib.R;

public class IconMenuDlg extends DialogFragment
{
	private static String TAG = "IconMenuDlg";
	private Context mContext;
	private IconMenuListAdapter mAdapter;
	private AdapterView.OnItemLongClickListener mClickListener;

	private long mAufId;
	private int mStaId;
	private int mType=0;
	
	public IconMenuDlg(AdapterView.OnItemLongClickListener clickListener,long aufId, int staId,int type)
	{
		mClickListener=clickListener;
		mAufId=aufId;
		mStaId=staId;
		mType=type;
		// The constructor arguments live only in fields; a retained instance is kept across
		// configuration changes rather than recreated, so it keeps them.
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
        Log.i(TAG, "onCreateDialog .....................................");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		mContext = inflater.getContext();
		View v = inflater.inflate(R.layout.iconmenu, null);
		ListView lvMenu = (ListView) v.findViewById(R.id.lvMenu);
		mAdapter = new IconMenuListAdapter(mContext,mAufId,mStaId,mType);

		lvMenu.setAdapter(mAdapter);
		// Only long presses are wired up, so a short tap on an item does nothing here.
		lvMenu.setOnItemLongClickListener(mClickListener);
		builder.setView(v);


		return builder.create();
	}
}
