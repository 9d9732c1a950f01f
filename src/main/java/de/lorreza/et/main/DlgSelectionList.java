package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

/**
 * Shows a list of texts to pick one from. The listener gets the index of the tapped entry as
 * which, and the dialog closes.
 */
public class DlgSelectionList extends DialogFragment
{
	private static String TAG = "DlgSelectionList";
	private String[] mItems;
	private DialogInterface.OnClickListener mListener;

	public DlgSelectionList(String[] items, DialogInterface.OnClickListener listener)
	{
		mItems = items;
		mListener = listener;
		setRetainInstance(true);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateDialog .....................................");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Auswahl");
		builder.setItems(mItems, mListener);
		return builder.create();
	}
}
