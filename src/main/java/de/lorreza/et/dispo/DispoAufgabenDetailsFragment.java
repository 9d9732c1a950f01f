/*
 * Inflates the order details layout and fills its list with all fields of the active dispo order,
 * read through MySQLiteHelper. A long press on the edit button opens AuftragAnlegenActivity for
 * that order. Loading runs from onCreateView when the page is already visible, and from
 * setUserVisibleHint once the views exist, so whichever of the two comes last does the load. The
 * editor is started from MainActivity.INSTANCE with Parameter.RES_AUFTRAGBEARBEITEN, so the result
 * goes back to that activity.
 */
package de.lorreza.et.dispo;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.AufgabenDetailsAdapter;
import de.lorreza.et.main.AuftragAnlegenActivity;
import de.lorreza.lib.R;

/**
 * Details page of the dispo order DispoActivity.mActiveAufId, read from the locally stored dispo
 * orders. It is read again each time the page shows, since the active order may have changed.
 */
public class DispoAufgabenDetailsFragment extends Fragment {

	private static String TAG = "DispoAufgabenDetailsFragment";

	private ListView mLv;
	private Button mBtnAuftragBearbeiten;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "DispoAufgabenDetailsFragment: onCreateView.............................................................");

		View view = inflater.inflate(R.layout.aufgabendetails, container, false);

		mLv = (ListView) view.findViewById(R.id.lvAufgabe);

		mBtnAuftragBearbeiten = (Button) view.findViewById(R.id.BtnAuftragBearbeiten);
		// Only a long press starts editing. Returning true consumes the press, so no ordinary
		// click follows it.
		mBtnAuftragBearbeiten.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				try {
					Log.i("ACTION", "Button: BtnAuftragBearbeiten: ...........................");
					Util.beep();
					Intent intent = new Intent(MainActivity.INSTANCE, AuftragAnlegenActivity.class);
					intent.putExtra("AUF_ID", (int) DispoActivity.mActiveAufId);
					// DISPO is put with an empty value, so only whether the extra is present
					// carries information.
					intent.putExtra("DISPO", "");
					MainActivity.INSTANCE.startActivityForResult(intent, Parameter.RES_AUFTRAGBEARBEITEN);
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});

		// setUserVisibleHint may run before the views exist; it then skips loading because mLv is
		// still null. This call covers that case.
		if (getUserVisibleHint()) {
			loadAuftrag();
		}

		return view;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && mLv != null) {
			loadAuftrag();
		}
	}

	public void loadAuftrag() {
		try {
			int aufId = (int) DispoActivity.mActiveAufId;
			AufgabenDetailsAdapter adapter = new AufgabenDetailsAdapter(MySQLiteHelper.getInstance().getAuftragAllFields(aufId, true));
			adapter.setContext(mLv.getContext());
			mLv.setAdapter(adapter);
			// With id 0 the edit button is hidden, so no editor can be started for order 0.
			// INVISIBLE keeps the button's space in the layout.
			mBtnAuftragBearbeiten.setVisibility(aufId == 0 ? View.INVISIBLE : View.VISIBLE);
		} catch (Exception e) {
			Util.LogE(TAG, e);
		}
	}

	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "DispoAufgabenDetailsFragment: onDestroyView.............................................................");
	}
}
