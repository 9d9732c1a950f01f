/*
 * Shows a dialog for entering and editing the addresses of the current order: a form of text
 * fields and an address-type spinner above an AddressAdapter list of the saved addresses. A long
 * press on a list row loads that row into the form and remembers it in mTmItem, so the next save
 * targets it; a save with mTmItem null uses temporary id 0. saveAddress checks the address-type
 * rule against the loaded rows, writes through MySQLiteHelper and notifies the parent completion
 * adapter. The save button then clears the form and reloads the list, while the back button saves
 * and closes.
 */
package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MyGestureDetector;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.TreeMap;

public class AddressDlg extends DialogFragment
{
	private static String TAG = "AddressDlg";
	/**
	 * Row currently being edited; null means the form holds a new address.
	 */
	private TreeMap<String, String> mTmItem  = null;
	/**
	 * Spinner items in spinner order, so the selected position indexes this array directly.
	 */
	private MyData[] mArrAdressArt;
	private EditText mEtTitel;
	private EditText mEtFirstName;
	private EditText mEtLastName;
	private EditText mEtStreet;
	private EditText mEtZipcode;
	private EditText mEtCity;
	private EditText mEtTelefon;
	private Spinner  mSpAddressType;
	private TextView mTvTitle;
	private ListView mLv;

	private int mPosToDelete  = -1;
	private AddressAdapter mAdapter;
	private AufgabeErledigtAdapter mParentAdapter;

	/**
	 * Needed by the framework to recreate the dialog; the parent adapter is then taken from the
	 * target fragment in onCreateDialog.
	 */
	public AddressDlg()
	{
	}

	public AddressDlg(AufgabeErledigtAdapter parentAdapter)
	{
		mParentAdapter = parentAdapter;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		Log.i(TAG, "onCreateDialog .....................................");
		// Recreated by the framework: the adapter of the recreated completion page.
		if (mParentAdapter == null)
			mParentAdapter = ((AufgabeErledigtFragment)getTargetFragment()).getAdapter();
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View v = inflater.inflate(R.layout.addressentry, null);

		mAdapter = new AddressAdapter(mParentAdapter);
		mLv = (ListView)v.findViewById(R.id.lvAddress);
		mLv.setAdapter(mAdapter);
		mLv.setOnItemLongClickListener(ListenerLongClick);

		// Every touch on the list goes to the gesture detector, which works with the list and this
		// dialog's adapter; its return value tells the list whether the event was consumed.
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new MyGestureDetector(mLv, mAdapter));
		View.OnTouchListener gestureListener  = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return gestureDetector.onTouchEvent(event);
			}
		};
		mLv.setOnTouchListener(gestureListener);

		mSpAddressType = (Spinner)v.findViewById(R.id.spaddresstype);
		mArrAdressArt = MySQLiteHelper.getInstance().getAdressArt();
		ArrayAdapter<MyData> dataAdapter1 = new ArrayAdapter<MyData>(getActivity(), android.R.layout.simple_spinner_item, mArrAdressArt);
		mSpAddressType.setAdapter(dataAdapter1);

		mTvTitle      = (TextView)v.findViewById(R.id.adr_caption);
		mEtTitel      = (EditText)v.findViewById(R.id.adr_titel);
		mEtFirstName  = (EditText)v.findViewById(R.id.adr_firstname);
		mEtLastName   = (EditText)v.findViewById(R.id.adr_lastname);
		mEtStreet     = (EditText)v.findViewById(R.id.adr_street);
		mEtZipcode    = (EditText)v.findViewById(R.id.adr_zipcode);
		mEtCity       = (EditText)v.findViewById(R.id.adr_city);
		mEtTelefon    = (EditText)v.findViewById(R.id.adr_phone);

		Button btnAdrSave = (Button) v.findViewById(R.id.BtnAdrSave);
		btnAdrSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Without a last name the click does nothing; the form is cleared only after a
				// successful save, so a refused address type keeps the input for correction.
				if (!Util.isNullOrEmpty(mEtLastName.getText().toString()))
				{
					boolean ok  = saveAddress();
					if (ok)
					{
						mEtTitel.getText().clear();
						mEtFirstName.getText().clear();
						mEtLastName.getText().clear();
						mEtStreet.getText().clear();
						mEtZipcode.getText().clear();
						mEtCity.getText().clear();
						mEtTelefon.getText().clear();
						// Clearing mTmItem makes the next save create a new entry instead of
						// writing to the one just edited.
						mTmItem = null;
						mAdapter.refreshAdapter();
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		});

		Button btnAdrBack = (Button) v.findViewById(R.id.BtnAdrBack);
		btnAdrBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Saves pending input before closing; a refused address type keeps the dialog
				// open, and an empty last name closes it without saving.
				boolean ok  = saveAddress();
				if (ok)
					dismiss();
			}
		});

		builder.setView(v);

		return builder.create();
	}

	/**
	 * Returns false only when the address would repeat an address type below 5 that another entry
	 * in the list has. An empty last name saves nothing and still returns true.
	 */
	private boolean saveAddress()
	{
		if (!Util.isNullOrEmpty(mEtLastName.getText().toString()))
		{
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
			// Editing an entry reuses its temporary id; a new entry gets 0.
			int aadTempId = (mTmItem == null ? 0 : Integer.parseInt(mTmItem.get("AAD_TEMP_ID")));

			int posAdressArt  = mSpAddressType.getSelectedItemPosition();
			int adressArt     = mArrAdressArt[posAdressArt].getValue();
			// bei einer Adresse mit Adressart < 5
			// ist zu prüfen, ob diese Adressart bereits von einer anderen verwendet wird
			if (adressArt < 5)
			{
				// Checks against the loaded list only. The edited entry itself is skipped, so it can
				// keep its own type.
				for (int i = 0; i < mAdapter.getCount(); i++)
				{
					TreeMap<String, String> tm = (TreeMap<String, String>) mAdapter.getItem(i);
					// Example: saving the entry with temporary id 7 as type 2 stops here if the
					// entry with id 4 is also type 2; if only entry 7 has type 2, the loop passes.
					if (adressArt == Util.getInt(tm.get("AAD_ADRESSART")) && Util.getInt(tm.get("AAD_TEMP_ID")) != aadTempId)
					{
						Util.showMessage("Es gibt schon eine Adresse dieser Art! Bestehende anpassen oder andere Adressart auswählen.",
								"Adresse speichern", getActivity(), null);
						return false;
					}
				}
			}
			MySQLiteHelper.getInstance().insertAuftragAdresse(aufId, aadTempId,
					adressArt, mEtTitel.getText().toString(), mEtFirstName.getText().toString(),
					mEtLastName.getText().toString(), mEtStreet.getText().toString(),
					mEtZipcode.getText().toString(), mEtCity.getText().toString(),
					mEtTelefon.getText().toString(), getActivity());

			// Only the parent adapter is notified here; this dialog's own list is reloaded by the
			// save button's handler.
			mParentAdapter.notifyDataSetChanged();
		}
		return true;
	}

	private AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id)
		{
			try
			{
				Util.beep();
				// The form targets this row until a successful save from the save button resets
				// mTmItem.
				mTmItem = (TreeMap<String, String>)mAdapter.getItem(pos);

				// Selects the spinner entry whose value matches the row's stored address type.
				int posArr  = Util.getArrayPosition(mTmItem.get("AAD_ADRESSART"), mArrAdressArt);
				mSpAddressType.setSelection(posArr);
				mEtTitel.setText(mTmItem.get("AAD_TITEL"));
				mEtFirstName.setText(mTmItem.get("AAD_FIRSTNAME"));
				mEtLastName.setText(mTmItem.get("AAD_LASTNAME"));
				mEtTelefon.setText(mTmItem.get("AAD_TELEFON"));
				mEtStreet.setText(mTmItem.get("AAD_STREET"));
				mEtZipcode.setText(mTmItem.get("AAD_ZIPCODE"));
				mEtCity.setText(mTmItem.get("AAD_CITY"));
				mTvTitle.setText(getString(R.string.TxtAddress) + ": " + mTmItem.get("AAD_ID"));
			}
			catch (Exception e)
			{
				Util.LogE(TAG, e);
			}
			// Returning true consumes the long press, so no item click follows it.
			return true;
		}
	};

	private AddressDlg mInstance = this;
}
