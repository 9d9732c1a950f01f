/*
 * Shows the incoming fax documents loaded by DispoFaxeingangAdapter, with a refresh button and a
 * long-press menu that either deletes a file on the server or books it as a new order. A long
 * press stores the row's DOC_FILENAME in mFilename and opens an IconMenuDlg whose handler is
 * ContextMenuLongClick. That handler reads mFilename, so it relies on the long-press listener
 * having run first. After either action the list is reloaded and the dialog is dismissed.
 */
package de.lorreza.et.dispo;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IconMenuDlg;
import de.lorreza.et.base.Util;
import de.lorreza.et.instruction.InstructionsFragment;
import de.lorreza.lib.R;

import java.util.Hashtable;
import java.util.TreeMap;

public class DispoFaxeingangFragment extends Fragment 
{
	private static String TAG = "DispoFaxeingangFragment"; 
	private DispoFaxeingangAdapter mAdapter;
	private Context mContext;
	/**
	 * Set to this fragment in onCreateView; the long-press listener uses it to reach the fragment
	 * manager for the dialog.
	 */
	private DispoFaxeingangFragment mInstance;

	/**
	 * Only the first onCreateView of this fragment instance asks the adapter to load the list; it
	 * stays false afterwards.
	 */
	private boolean mIsFirst = true;
	/**
	 * File name of the row last long-pressed, read by ContextMenuLongClick for both the delete
	 * path and the new order.
	 */
	private String mFilename;
	/**
	 * Dialog opened by ListenerLongClick and closed by ContextMenuLongClick once a menu entry has
	 * been handled.
	 */
	private IconMenuDlg mMenuDlg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstancestate)
	{
		super.onCreate(savedInstancestate);
		Log.i(TAG,"DispoFaxeingangFragment: onCreateView.............................................................");
		
		mInstance = this;
		View view = inflater.inflate(R.layout.dispofaxeingangliste, container, false);
		mContext = inflater.getContext();
		ListView lv = (ListView) view.findViewById(R.id.lvAuftragliste);
		
		//Button-Handler:
		Button btnRefresh = (Button) view.findViewById(R.id.BtnRefresh);
		btnRefresh.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View v) 
		    {
		    	try
		    	{
					Log.i("ACTION","Button: Refresh: ...........................");
					refreshListe();
		    	}
		    	catch (Exception lEx)
		    	{
		    		Util.LogE(TAG, lEx);
		    	}
		    }
		});

		//Adapter erzeugen:
		mAdapter = new DispoFaxeingangAdapter();
		// The adapter receives the context and this fragment before it is attached to the list
		// view.
		mAdapter.setContext(inflater.getContext(), this);
		lv.setAdapter(mAdapter);
		
		//Listen-Handler:
		lv.setOnItemLongClickListener(ListenerLongClick);

	    //HTTP-Liste anfordern:
		if (mIsFirst) mAdapter.refreshListe();
	    mIsFirst = false;
	    
		return view;
	}
	
	/**
	 * Used by the refresh button and after each menu action; the adapter does the actual loading.
	 */
	public void refreshListe()
	{
		mAdapter.refreshListe();
	}
	
	@Override
	public void onDestroyView() 
	{
		super.onDestroyView();
		Log.i(TAG,"AufgabenListeFragment: onDestroyView.............................................................");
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

    private AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener()
	{
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) 
		{
			try
			{
				@SuppressWarnings("unchecked")
				TreeMap<String,String> tm = (TreeMap<String,String>) mAdapter.getItem(pos);
				mFilename = tm.get("DOC_FILENAME");
				
				//Menüdialog anzeigen:
				mMenuDlg = new IconMenuDlg(ContextMenuLongClick, 0, 0, 2);
				mMenuDlg.show(mInstance.getFragmentManager(), "ActionCode");
		    }
			catch (Exception lEx)
			{
				Util.LogE(TAG, lEx);
			}
		    // Returning true marks the long press as consumed, including when an exception was
		    // only logged.
		    return true;
		}
	};

	//Kontext-Menuehandler:
	public AdapterView.OnItemLongClickListener ContextMenuLongClick = new AdapterView.OnItemLongClickListener() 
	{
		// pos is the index of the chosen menu entry: 0 deletes and 1 creates an order; any other
		// index only reloads the list.
		public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) 
		{
			try
			{
				Util.beep();
				switch (pos)
				{
					case 0 : //Datei löschen
						Hashtable<String,String> htRow = new Hashtable<String,String>();
						// The server path is the file name under "eingang/", e.g. "fax1.pdf" is
						// sent as "eingang/fax1.pdf".
						htRow.put("DOC_FILENAME",  "eingang/"+mFilename);
						HttpTask.doPost(htRow, "dokument/delete", mContext, false, Util.callbackHttp);
						break;
						
					case 1: //Datei als neuen Auftrag einbuchen
						InstructionsFragment.createAuftragFromFax(mFilename, false, getActivity());
						break;
				}
				refreshListe();
		    }
			catch (Exception lEx)
			{
				Util.LogE(TAG, lEx);
			}
			// This sits outside the try, so the menu closes even when the chosen action throws.
			mMenuDlg.dismiss();
		    return true;
		}
	};

}
