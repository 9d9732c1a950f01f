/*
 * Shows a filterable list of dispatch orders and the actions a dispatcher can take on each one.
 * The search field, the two date fields and the status filter are collected by the refresh button
 * and handed to the adapter. A long press stores the row's order id in mAufId and opens an icon
 * menu. That menu's listener and the driver-forward callbacks all read this shared id. A plain tap
 * loads the order's fields from the local database and opens them in a dialog. mStatus holds the
 * status filter; it is loaded from settings, changed through the status dialog and saved back.
 */
package de.lorreza.et.dispo;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.DatePickerFragment;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IconMenuDlg;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.main.AuftragAnlegenActivity;
import de.lorreza.et.main.CameraActivity;
import de.lorreza.et.main.DlgNeueAufgabe;
import de.lorreza.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.TreeMap;

public class DispoAufgabenListeFragment extends Fragment {
	private static String TAG = "DispoAufgabenListeFragment";
	/**
	 * Static, so it is shared by every instance in the process: only the first onCreateView passes
	 * true to the adapter's initial load, and every later view creation passes false.
	 */
	private static Boolean mIsFirst = true;
	private DispoAufgabenListeAdapter mAdapter;
	private Context mContext;
	private EditText mEdTextSearch = null, mEdDateFrom = null, mEdDateTo = null;
	private String mStatus = null;
	/**
	 * Parallel to mArrStatusTxt: index i of both arrays describes one status, and the status
	 * dialog builds one checkbox per index.
	 */
	private static String[] mArrStatusId = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "101" };
	private static String[] mArrStatusTxt = { "Eingegangen", "Neu", "Zugewiesen", "Angenommen", "Erledigt",
			"Bestätigt", "Fakturiert", "Geschlossen", "Fehler/Test", "Storno", "ADAC Alarm" };

	private ArrayList<CheckBox> mArrChk;
	private DispoAufgabenListeFragment mInstance;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i(TAG, "DispoAufgabenListeFragment: onCreateView.............................................................");
		
		// Kept so the anonymous listeners below can reach this fragment's fragment manager and
		// start activities for result.
		mInstance = this;
		
		View view = inflater.inflate(R.layout.dispoaufgabenliste, container, false);
		mContext = inflater.getContext();
		
		ListView lv = (ListView) view.findViewById(R.id.lvAuftragliste);
		mEdTextSearch = (EditText) view.findViewById(R.id.EdTextSearch);
		mEdDateFrom = (EditText) view.findViewById(R.id.EdDateFrom);
		mEdDateTo = (EditText) view.findViewById(R.id.EdDateTo);
		Button btnRefresh = (Button) view.findViewById(R.id.BtnRefresh);
		Button btnStatus = (Button) view.findViewById(R.id.BtnStatus);
		
		mEdDateFrom.setOnClickListener(dateSelection);
		mEdDateTo.setOnClickListener(dateSelection);
		btnStatus.setOnClickListener(statusSelection);
		btnRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Log.i("ACTION", "Button: Refresh: ...........................");
					refreshAuftragListe();
				} catch (Exception ex) {
					Util.LogE(TAG, ex);
				}
			}
		});

		mAdapter = new DispoAufgabenListeAdapter();
		mAdapter.setContext(inflater.getContext());
		lv.setAdapter(mAdapter);
		lv.setOnItemLongClickListener(ListenerLongClick);
		lv.setOnItemClickListener(ListenerClick);
		
		// Prefills the start date with today in dd.MM.yyyy form, the same form the date fields are
		// later read in.
		mEdDateFrom.setText( new SimpleDateFormat("dd.MM.yyyy").format( new Date() ) );
		// The first load uses only the first-time flag and ignores the filter fields; the filters
		// take effect only through refreshAuftragListe.
		mAdapter.refreshAuftragListe(mIsFirst.booleanValue());
		mIsFirst = false;
		// Read after the initial load, so the saved status filter applies to later refreshes and
		// sets which boxes the status dialog pre-checks. The stored value has the form "(2,10)",
		// or is an empty string when no status is chosen.
		mStatus = MySQLiteHelper.getInstance().getSettings(MySQLiteHelper.SETTING_DISPO_SEARCH_STATUS);
		
		return view;
	}
	
	public void refreshAuftragListe(){
		// Passes the raw field texts and the current mStatus, which may be null, straight to the
		// adapter.
		mAdapter.refreshAuftragListe(mEdTextSearch.getText().toString(), mEdDateFrom.getText().toString(), 
										 mEdDateTo.getText().toString(), mStatus);
	}	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Log.i(TAG, "AufgabenListeFragment: onDestroyView.............................................................");
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	
	


	private View.OnClickListener dateSelection = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				Log.i("ACTION", "Button: dateSelection: ...........................");
				DatePickerFragment datepicker = new DatePickerFragment();
				// The listener is attached only to the two date fields, so the cast holds. The
				// picker is given the clicked field as its target view.
				datepicker.setView((EditText) v);
				datepicker.show(mInstance.getFragmentManager(),"datePicker");
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
		}
	};	


	private View.OnClickListener statusSelection = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
				builder.setTitle("Status Selection");
				builder.setPositiveButton(R.string.DlgOk, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Rebuilds the filter from the checked boxes in list order. For
							// example, checking "Neu" and "Storno" gives "2,10", which is wrapped
							// as "(2,10)". If no box is checked, mStatus stays null and an empty
							// string is saved.
							mStatus = null;
							for (int i = 1; i <= mArrChk.size(); i++) {
								CheckBox chk = mArrChk.get(i - 1);
								if (chk.isChecked()) {
									if (mStatus == null) {
										mStatus = "" + chk.getTag();
									} else {
										mStatus += "," + chk.getTag();
									}
								}
							}

							if (mStatus != null) {
								mStatus = "(" + mStatus + ")";
							}
							MySQLiteHelper.getInstance().setSettings(MySQLiteHelper.SETTING_DISPO_SEARCH_STATUS, (mStatus == null) ? "" : mStatus);
							// The checkboxes belong to this dialog only, so the list is emptied
							// once their state has been read.
							mArrChk.clear();
						} catch (Exception ex) {
							Util.LogE(TAG, ex);
						}
					}
				});

				if (mArrChk == null)
					mArrChk = new ArrayList<CheckBox>();
				mArrChk.clear();
				LinearLayout ll = new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				ll.setLayoutParams(lparams);
				ll.setMinimumHeight(80);

				ArrayList<Integer> arrStatInt = new ArrayList<Integer>();
				if (mStatus != null) {
					// Strips the parentheses and splits on commas to get the ids back. For
					// example, "(2,10)" becomes [2, 10]. Empty pieces, such as those from a stored
					// empty string, are skipped before parsing.
					String[] arrStat = mStatus.replaceAll("\\(", "").replaceAll("\\)", "").split(",");
					for (int i = 0; i < arrStat.length; i++) {
						if (!Util.isNullOrEmpty(arrStat[i])) {
							arrStatInt.add(Integer.parseInt(arrStat[i]));
						}
					}
				}
				
				for (int i = 0; i < mArrStatusId.length; i++) {
					CheckBox chk = new CheckBox(mContext);
					chk.setTextColor(MainActivity.COLOR2);
					chk.setText(mArrStatusTxt[i]);
					chk.setTag(mArrStatusId[i]);
					ll.addView(chk);
					mArrChk.add(chk);
					// A box starts checked when its id, read as an integer, is in the current
					// filter.
					chk.setChecked(arrStatInt.contains( Util.getInt(mArrStatusId[i] )));
				}
				builder.setView(ll);
				builder.show();					
				
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
		}
	};


	
	
	
	
	
	/**
	 * Written by the long-press listener and read later by the context menu and the forward
	 * callback. It therefore always refers to the row that was long-pressed most recently.
	 */
	long mAufId=0;
	IconMenuDlg mMenuDlg;
	private AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> arg0, android.view.View v, int pos, long id) {
			try {
				Util.beep();
				mAufId = mAdapter.getItemId(pos);
				
				TreeMap<String, String> tm = (TreeMap<String, String>) mAdapter.getItem( pos );
				// The order id used from here on comes from the row's AUF_ID value. It replaces
				// the adapter item id assigned two lines above.
				mAufId = Util.getInt( tm.get("AUF_ID") );
				int staId = Util.getInt( tm.get("AUF_STA_ID"));
				
				// ContextMenuLongClick is given to the menu as its listener, so a press on a menu
				// entry arrives there as a position.
				mMenuDlg = new IconMenuDlg(ContextMenuLongClick, mAufId, staId, 1);
				mMenuDlg.show(mInstance.getFragmentManager(), "ActionCode");
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
			// Returning true consumes the long press, so no normal click follows it.
			return true;
		}
	};
	
	
	

	private AdapterView.OnItemClickListener ListenerClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, android.view.View view, int pos, long id) {
			try {
				long aufId = mAdapter.getItemId(pos);
				
				// Uses the adapter's item id as the order id. The full record is read from the
				// local database, not fetched from the server.
				TreeMap<String, String> data = MySQLiteHelper.getInstance().getAuftragAllFields((int)aufId, true);
				DlgNeueAufgabe dlg = new DlgNeueAufgabe();
				// The dialog is shown only when setData accepts the data.
				boolean show = dlg.setData(data, true);
	            if(show) {
	            	dlg.show(getFragmentManager(), "NEUE_AUFGABE");
	            }
				
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
		}
	};	
	
	
	
	/*
	 *  Context-Menu
	 */
	public AdapterView.OnItemLongClickListener ContextMenuLongClick = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick( AdapterView<?> arg0, View v, int pos, long id) {
			try {
				Util.beep();
				// pos is the index of the chosen menu entry. Every case acts on the order stored
				// in mAufId.
				switch( pos ) {
				case 0:
					// The info page reads the active order id from this static field, so it must
					// be set before switching pages.
					DispoActivity.mActiveAufId = mAufId;
					DispoActivity.getInstance().selectPage(DispoActivity.PAGE_INFO);
					break;
				case 1:
					String url = "auftrag/"+mAufId;
					// Fetches the current order from the server and stores it locally as a
					// dispatch order before the edit screen opens. An empty or failed response
					// does nothing, and no error is shown.
					HttpTask.getRow(url, null, mContext, new IfHttpCallback() {
						@Override
						public void httpProcessed(TreeMap<String, String> data,	Exception except) {
							try {
								Log.i(TAG, "callbackLoadAuftragdetails");
								if( data != null && data.size() > 0 ) {
									MySQLiteHelper.getInstance().insertDispoAuftrag(data);
									Intent intent = new Intent( MainActivity.INSTANCE, AuftragAnlegenActivity.class );
									intent.putExtra("AUF_ID", (int)mAufId);
									intent.putExtra("DISPO", "");
					    			// Started through MainActivity, so the edit result is
					    			// delivered there, not to this fragment.
					    			MainActivity.INSTANCE.startActivityForResult(intent, Parameter.RES_AUFTRAGBEARBEITEN);
								}
							} catch (Exception ex) {
								Util.LogE(TAG, ex);
							}
						}
					} );
					break;
					
				case 2:
					// Kept in a field because callbackForward reads the chosen driver from this
					// spinner once the input dialog is confirmed.
					mSpFahrer = new Spinner( v.getContext() );
					MyData[] data = MySQLiteHelper.getInstance().getValueHelp("fahrer");
					ArrayAdapter<MyData> adapt = new ArrayAdapter<MyData>( v.getContext(), android.R.layout.simple_spinner_item, data);
					adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mSpFahrer.setAdapter(adapt);
					Util.inputDialog( getString(R.string.MsgSelectDriver), getString(R.string.MsgInput), v.getContext(), mSpFahrer, callbackForward);
					break;
				case 3:
					//** Auftrag zur eigenen Auftragsliste hinzufügen.
					if( mAufId != 0 ) {
						url = "auftrag/"+mAufId;
						// Stores the server's copy of the order through insertAuftrag, not
						// insertDispoAuftrag as in case 1.
						HttpTask.getRow(url, null, mContext, new IfHttpCallback() {
							@Override
							public void httpProcessed(TreeMap<String, String> data,	Exception except) {
								try {
									Log.i(TAG, "callbackAddToOwnList");
									if( data != null && data.size() > 0 ) {
										MySQLiteHelper.getInstance().insertAuftrag(data);
									}
								} catch (Exception ex) {
									Util.LogE(TAG, ex);
								}
							}
						} );
					}
					break;
				case 4:
					//** Foto zum Auftrag aufnehmen.
					if( mAufId != 0 ) {
						// Resets the camera's static photo counter before each new capture
						// session.
						CameraActivity.NUM_FOTO = 0;
						Intent in = new Intent(mContext, CameraActivity.class);
						in.putExtra("ID", mAufId);
						// Started from this fragment, so its onActivityResult receives the
						// RES_BTNFOTO result.
						mInstance.startActivityForResult(in, Parameter.RES_BTNFOTO);
					}
					break;
					
				case 5:
					// Unlike cases 3 and 4, this request is sent even when mAufId is 0, and it
					// uses the shared generic HTTP callback.
					HttpTask.getRow("etadac/alarmreactionauftrag/"+mAufId+"/yes", null, mContext, Util.callbackHttp );
					break;
					
				}
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
			// Runs after the switch whether or not an action threw, so the menu always closes.
			mMenuDlg.dismiss();
			return true; //Ohne true macht er sonst noch mal den normalen ClickEvent
		}
	};	
	
	
	
	
	
	/**
	 * (B) Callback von Auftrag weiterleiten
	 */
	private Spinner mSpFahrer;
	private DialogInterface.OnClickListener callbackForward = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			try {
				// The driver's value from the selected MyData entry becomes the forwarding target.
				// It is posted together with the order id in mAufId.
				String ziel = String.valueOf( ((MyData) mSpFahrer.getSelectedItem()).getValue() );
				Hashtable<String, String> ht = new Hashtable<String, String>();
				ht.put("AUF_ID", String.valueOf(mAufId));
				ht.put("TARGET", ziel);
				HttpTask.doPost(ht, "mobil/forward", MainActivity.mContext, false, callbackForwarded);
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}	
		}
	};				
	IfHttpCallback callbackForwarded = new IfHttpCallback() {
		@Override
		public void httpProcessed(TreeMap<String, String> data, Exception except) {
			try {
				Log.i(TAG, "callbackForwarded");
				if( except != null || data == null ) {
					// Shows the exception message when there is one; otherwise null data means no
					// response arrived, and the no-internet text is shown.
					String ret = (except == null) ? getString(R.string.MsgTaskForwardNoInternet) : except.getMessage();
					Util.showError(ret, MainActivity.INSTANCE);
				} else {
					Util.showMessage( getString(R.string.MsgOfficeInformed) );
				}
				
			} catch (Exception ex) {
				Util.LogE(TAG, ex);
			}
		}
	};
	
}
