/*
 * Shows the locally stored orders in a list and turns a long press on a row into an icon menu
 * whose choices act on that order. The row long-click stores the order id, and in tour mode its
 * ORT value, in fields that the menu's own long-click handler then reads, so the row handler must
 * run first. In tour mode the menu item id picks a transport driver status or a confirmation
 * dialog. Otherwise the menu position picks activation, forwarding to another driver, return to
 * dispatch, a status reset, or resending an order with a negative local id. Server replies arrive
 * in callbacks that update the local database, this list and the shared TowingFragment and
 * ButtonFragment.
 */
package de.lorreza.et.main;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IconMenuDlg;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.TreeMap;

public class AufgabenListeFragment extends Fragment {
	private static String TAG = "AufgabenListeFragment";
	
	/**
	 * Created in onCreateView, so refreshAuftragListe, reloadData and the reset callback may only
	 * be used after the view has been built.
	 */
	private AufgabenListeAdapter mAdapter;
	/**
	 * Built anew on every row long-click and dismissed at the end of ContextMenuLongClick,
	 * whichever item was chosen.
	 */
	IconMenuDlg mMenuDlg;
	/**
	 * Built in the forward case and read later by callbackForward when the driver dialog is
	 * confirmed.
	 */
	private Spinner mSpFahrer;
	/**
	 * Set by the row long-click and read by every menu action at the moment it runs. The forward
	 * and return callbacks use the order their request was sent for.
	 */
	long mAufId = 0;
	long mAufIdForward = 0;
	long mAufIdReturn = 0;
	/**
	 * Written only by the tour-mode row long-click and stored as the current order location when a
	 * tour menu item is chosen.
	 */
	String mOrtAuftrag = null;
	
	
    /**
     * Both branches open the same menu. Tour mode only adds capturing the row's ORT value.
     * Returning true consumes the long press.
     */
    private OnItemLongClickListener ListenerLongClick = new OnItemLongClickListener() {
    	@SuppressWarnings("unchecked")
		@Override public boolean onItemLongClick(AdapterView<?> arg0, View v, int pos, long id) {
    		try {
        		Util.beep();
        		// The adapter's item id is the order id that every later menu action and callback
        		// works on.
        		mAufId = mAdapter.getItemId(pos);
        		if (Util.isTourMode()) { 
        			/** Tourmode
        			 *  in Daten-Zeile aus [pos] den Ort extrahieren
        			 */
        			TreeMap<String, String> tm = (TreeMap<String, String>) mAdapter.getItem(pos);
                	// A row without an ORT entry gives null, so no earlier row's location is stored
                	// on activation.
                	mOrtAuftrag = tm.get("ORT");
    				// The dialog gets ContextMenuLongClick as its listener, so a long press on a
    				// menu icon ends up in that handler.
    				mMenuDlg = new IconMenuDlg(ContextMenuLongClick, mAufId, 0, 0);
        			mMenuDlg.show(MainActivity.INSTANCE.getFragmentManager(), "ActionCode");
        		} else {
        			mMenuDlg = new IconMenuDlg(ContextMenuLongClick, mAufId, 0, 0);
        			mMenuDlg.show(MainActivity.INSTANCE.getFragmentManager(), "ActionCode");
        		}
            } catch (Exception e) {Util.LogE(TAG, e); }
			return true;
		}
    };
    
    /**
     * Tour mode dispatches on the item id, other modes on the item position, so the same number
     * means different actions in the two switches.
     */
    public OnItemLongClickListener ContextMenuLongClick = new OnItemLongClickListener() {
		@Override public boolean onItemLongClick(AdapterView<?> arg0, final View v, int pos, long id) {
			try {
				Util.beep();
				if (Util.isTourMode()) {
					MySQLiteHelper mysql = MySQLiteHelper.getInstance();
					// Every tour item, including those that only open a dialog, first stores the
					// location and activates the order, so later status work refers to the now
					// current order.
					mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_AUFTRAGORT, mOrtAuftrag);
					AufgabenListeFragment.activateAuftrag(mAufId, true);
					// Final copy of the item id, which doubles as the driver status code and is
					// captured by the confirmation listener below.
					final int iId = (int) id;
		            switch (iId) {
		            
		            	case 3: Util.showMessage(v.getContext().getString(R.string.MsgReturnTaskQuestion), v.getContext().getString(R.string.MsgReturnTaskTitle),
		            	               v.getContext(), callbackReturnToDispo);
		            			break;
		            			
		            	case 4: Util.showMessage(v.getContext().getString(R.string.MsgResetStatusQuestion), v.getContext().getString(R.string.MsgResetStatusTitle),
		            	               v.getContext(), callbackResetStatus);
		            			break;
		            
                         // These loading and unloading statuses are stored and sent at once,
                         // without confirmation.
                         case Parameter.FAHRERSTATUS_AM_LADEORT: case Parameter.FAHRERSTATUS_GELADEN: case Parameter.FAHRERSTATUS_DEPOT_ABLADEN: case Parameter.FAHRERSTATUS_AM_ABLADEORT:
		     				sendFahrerStatusTour(mAufId, (int)id);
		     				break;
		     				
		     			case Parameter.FAHRERSTATUS_DEPOT_ABGELADEN: case Parameter.FAHRERSTATUS_ABGELADEN: 
		     				// The stored status is compared with the chosen one to catch a
		     				// mismatch between depot and target unloading. Example: stored
		     				// DEPOT_ABLADEN and chosen ABGELADEN sets the depot warning. Stored
		     				// AM_ABLADEORT and chosen DEPOT_ABGELADEN sets the target warning. Any
		     				// other pair leaves msgId at 0.
		     				int fstId = MySQLiteHelper.getInstance().getAuftragFahrerStatus(mAufId); 
		     				
		     				int msgId = 0;
		     				if (fstId == Parameter.FAHRERSTATUS_DEPOT_ABLADEN && iId == Parameter.FAHRERSTATUS_ABGELADEN) {
			     				msgId = R.string.MsgUnloadingPrevSelectionDepot;
		     				} else {
		     					if (fstId == Parameter.FAHRERSTATUS_AM_ABLADEORT && iId == Parameter.FAHRERSTATUS_DEPOT_ABGELADEN) {
			     					msgId = R.string.MsgUnloadingPrevSelectionTarget;
		     					} 
		     				}
		     				if (msgId != 0) {
		     					Resources res = TowingFragment.mContext.getResources();
		     					String msg = res.getString(msgId);
		     				    // With a warning, the status is sent and the done page opened only
		     				    // when the user confirms the dialog. Without one, both happen at
		     				    // once.
		     				    Util.showMessage(msg, res.getString(R.string.MsgAttention), TowingFragment.mContext, new OnClickListener() {
				 	    			@Override public void onClick(DialogInterface dialog, int which) {
				 	    				try {
				 	    					sendFahrerStatusTour(mAufId, iId);
				 	    					TowingFragment.INSTANCE.selectPageByIndex(TowingFragment.POS_ERL);
			    	        			} catch (Exception e) {Util.LogE("DB", e); }
			    	        		}
		     				    });     				    
		     				} else {
		     					/** ok, ansonsten trotzdem weiter */
		     					sendFahrerStatusTour(mAufId, iId);
	     				    	TowingFragment.INSTANCE.selectPageByIndex(TowingFragment.POS_ERL);
		     				}
		     				break;
		     				
		     			// Only opens the detail page. Nothing is stored or sent.
		     			case 5: 
		     				TowingFragment.INSTANCE.selectPageByIndex(TowingFragment.POS_DET);
		     				break;
		     				
		            } // switch
				} else {
					/** Tourmode == false */
					switch (pos) { 
			            // Non-tour activation also sends a pause status for the previously current
			            // order when needed.
			            case 0: activateAuftrag(mAufId, false);
			                    break;

			            // A fresh spinner filled with the driver value help is built on each call.
			            // Its selection is read only when the input dialog is confirmed.
			            case 1: mSpFahrer = new Spinner(v.getContext());
		                        MyData[] data = MySQLiteHelper.getInstance().getValueHelp("fahrer");    	    		  	
		                        ArrayAdapter<MyData> adapt = new ArrayAdapter<MyData>(v.getContext(), android.R.layout.simple_spinner_item, data); 
		                        adapt.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		                        mSpFahrer.setAdapter(adapt);
		                        Util.inputDialog(getString(R.string.MsgSelectDriver), getString(R.string.MsgInput), v.getContext(), mSpFahrer, callbackForward);
			                    break;
			                    
			            case 2: Util.showMessage(v.getContext().getString(R.string.MsgReturnTaskQuestion), v.getContext().getString(R.string.MsgReturnTaskTitle),
		            	               v.getContext(), callbackReturnToDispo);
			                    break;
			                    
			            case 3: Util.showMessage(v.getContext().getString(R.string.MsgResetStatusQuestion), v.getContext().getString(R.string.MsgResetStatusTitle),
	            	                   v.getContext(), callbackResetStatus);
			            	    break;
			            	    
			            // Only negative ids, orders the server has not yet given a database id,
			            // are resent. For other ids this item does nothing.
			            case 4: if (mAufId < 0) {
				                  Log.i(TAG, "Auftrag erneut übertragen...");
				                  /*   Auftrag mit noch ungültiger Datenbank-ID erneut an den Server senden */
				                  TreeMap<String, String> tm = MySQLiteHelper.getInstance().getAuftragAllFields((int)mAufId);
                                  Hashtable<String, String> ht = new Hashtable<String, String>();
                                  ArrayList<TreeMap<String, String>> arr = MySQLiteHelper.ARR_AUFNEUCOLS;
                                  for (int i = 0; i < arr.size(); i++) {
                                	  TreeMap<String, String> col = arr.get(i); 
					                  String colName = col.get("LAM_NAME");
					                  if (colName != null) {
					                	  if (tm.containsKey(colName)) { 
						                      String val = tm.get(colName);
						                      ht.put(colName, val);
					                	  } 
					                  }
                                  }
				                  // Added even when the column list does not name it.
				                  ht.put("AUF_ANNAHME_AM", tm.get("AUF_ANNAHME_AM")); 
				                  // A missing or non-numeric status throws here. The outer catch
				                  // logs it and nothing is posted.
				                  int staId = Integer.parseInt(tm.get("AUF_STA_ID"));
				                  // Raises the status to at least accepted. Example: a lower
				                  // status is replaced by STATUS_ANGENOMMEN, while an equal or
				                  // higher one is kept.
				                  if (staId < Parameter.STATUS_ANGENOMMEN) ht.put("AUF_STA_ID", String.valueOf(Parameter.STATUS_ANGENOMMEN));
				                  HttpTask.doPost(ht, "auftrag", MainActivity.INSTANCE, false, callbackAuftragSave);
				            	}
			                	break;
				            	
			            default:
			                    break;
			            } // switch

				}
			} catch (Exception e) {Util.LogE(TAG, e); }
			// Outside the try, so the menu also closes when an action threw.
			mMenuDlg.dismiss();
			return true;
		}
	};
	
	/**
	 * Only reports the result of a resend. The local order row is not changed here.
	 */
	IfHttpCallback callbackAuftragSave = new IfHttpCallback() {
		@Override public void httpProcessed(TreeMap<String, String> data, Exception except) {
	    	try {
	    		Log.i(TAG, "callbackAuftragSave");
	    		if (except == null) {
	    			Util.showMessage(getString(R.string.MsgTaskTransferred));
	    		} else {
	    			Util.showMessage(MainActivity.mContext.getString(R.string.MsgNoInternet), MainActivity.mContext.getString(R.string.MsgNoInternetTitle), MainActivity.INSTANCE, null);
	    		}
       	    } catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
    /**
     * The forward target is the value of the selected driver entry. With no selection the cast
     * result is null, the call throws, the catch logs it and nothing is posted.
     */
    private OnClickListener callbackForward = new OnClickListener() {
    	@Override public void onClick(DialogInterface dialog, int which) {
        	try {
        		String ziel = String.valueOf(((MyData)mSpFahrer.getSelectedItem()).getValue());
        		Hashtable<String, String> ht = new Hashtable<String, String>();
        		// The id is copied before posting, so the reply removes this order even if another
        		// row is long-pressed meanwhile.
        		mAufIdForward = mAufId;
        		ht.put("AUF_ID", String.valueOf(mAufId));
        		ht.put("TARGET", ziel);
        		HttpTask.doPost(ht, "mobil/forward", MainActivity.mContext, false, callbackForwarded);
       	    } catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
    private OnClickListener callbackReturnToDispo = new OnClickListener() {
    	@Override public void onClick(DialogInterface dialog, int which) {
        	try {
        		mAufIdReturn = mAufId;
        		// The order id travels only in the URL path. The request has no body.
        		HttpTask.doPost(null, "mobil/auftrag/"+mAufId+"/returned", MainActivity.mContext, false, callbackReturnedToDispo);
       	    } catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
    /**
     * Builds a driver status record for the order. The vehicle id is included only when one is set
     * (greater than 0), and coordinates only when a current location is known.
     */
    private OnClickListener callbackResetStatus = new OnClickListener() {
    	@Override public void onClick(DialogInterface dialog, int which) {
        	try {
        		Hashtable<String, String> ht = new Hashtable<String, String>();
        		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        		ht.put("AFS_AUF_ID", String.valueOf(mAufId));
        		ht.put("AFS_TIME",   Util.getDateForDB());
        		int fhzId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
        		if (fhzId > 0) ht.put("AFS_FHZ_ID", String.valueOf(fhzId)); 
                Location loc = GPSLogService.getCurrentLocation(MainActivity.mContext);
                if (loc != null) {
                   ht.put("AFS_LAT", String.valueOf(loc.getLatitude()));
           		   ht.put("AFS_LNG", String.valueOf(loc.getLongitude()));
                }
        		HttpTask.doPost(ht, "mobil/fahrerstatus/"+Parameter.FAHRERSTATUS_EINSATZKLAR, MainActivity.mContext, true, Util.callbackHttp);
        		// The local status and display are updated right after the request is started,
        		// without waiting for a server reply.
        		MySQLiteHelper.getInstance().setAuftragFahrerStatus((int)mAufId, Parameter.FAHRERSTATUS_EINSATZKLAR);
        		mAdapter.notifyDataSetChanged();
        		// ButtonFragment updates its status display and also sends the status through its
        		// own method.
        		ButtonFragment.getInstance().refreshStatus(Parameter.FAHRERSTATUS_EINSATZKLAR);
        		ButtonFragment.getInstance().sendFahrerStatus(Parameter.FAHRERSTATUS_EINSATZKLAR);
       	    } catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
    IfHttpCallback callbackReturnedToDispo = new IfHttpCallback() {
		@Override public void httpProcessed(TreeMap<String, String> data, Exception except) {
        	try {
        		Log.i(TAG, "callbackReturnedToDispo");
        		// The order is removed locally only when there was no exception and the reply had
        		// data. Otherwise it stays in the list.
        		if (except == null && data != null) {
        			removeAuftrag(mAufIdReturn);
        			Util.showMessage(getString(R.string.MsgOfficeInformed));
        		} else {
         			Util.showMessage(getString(R.string.MsgTaskReturnNoInternet));
        		}
        	} catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
    IfHttpCallback callbackForwarded = new IfHttpCallback() {
		@Override public void httpProcessed(TreeMap<String, String> data, Exception except) {
        	try {
        		Log.i(TAG, "callbackForwarded");
        		if (except == null && data != null) {
        			removeAuftrag(mAufIdForward);
        			Util.showMessage(getString(R.string.MsgOfficeInformed));
        		} else {
        			// Shows the exception text when there is one. For an empty reply without
        			// exception it shows the fixed no-internet text.
        			Util.showError((except == null) ? getString(R.string.MsgTaskForwardNoInternet) : except.getMessage(), MainActivity.INSTANCE);
        		}
        	} catch (Exception e) {Util.LogE(TAG, e); }
		}
    };
    
	
    /**
     * Builds the list from local data, attaches the row long-click menu and wires the refresh
     * button, which reacts to long presses only.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    Log.i(TAG, "AufgabenListeFragment: onCreateView............................................................."); 
	    View view = inflater.inflate(R.layout.aufgabenliste, container, false);
	    ListView lv = (ListView) view.findViewById(R.id.lvAuftragliste);
	    mAdapter = new AufgabenListeAdapter();
	    mAdapter.setContext(inflater.getContext());
	    mAdapter.refreshAuftragListe();
	    lv.setAdapter(mAdapter);
	    lv.setOnItemLongClickListener(ListenerLongClick);

	    Button btnRefresh = (Button) view.findViewById(R.id.BtnRefresh);
		btnRefresh.setOnLongClickListener(new android.view.View.OnLongClickListener() {
				@Override public boolean onLongClick(View v) {
    				try {
    					 Log.i("ACTION", "Button: BtnSyncAuftragsliste: ...........................");
    					 Util.beep();
    					 // Tour mode syncs transports, other modes sync orders.
    					 if (Util.isTourMode()) MySQLiteHelper.getInstance().syncTransport(0, getActivity()); 
    					 else                   MySQLiteHelper.getInstance().syncAuftrag(getActivity(), false);
    	             } catch (Exception e) {Util.LogE(TAG, e); }
    			     return true;
                }
		});
	    
	    return view;
	}
	
    /**
     * Both methods delegate to the adapter and so need onCreateView to have run.
     */
    public void refreshAuftragListe() {
    	mAdapter.refreshAuftragListe();
    }
    
    public void reloadData() {
    	mAdapter.reloadData();
    }
    
    
    /** Auftrag aktivieren und Status-Anzeige aktualisieren */
    public static void activateAuftrag(final long aufId, final boolean isTourMode) {
    	MySQLiteHelper mysql = MySQLiteHelper.getInstance();
    	// Outside tour mode, the previously current order gets a pause status if its stored status
    	// is above 1000 or one of the four travel and on-site statuses. Example: a stored
    	// ZUM_EINSATZORT sends PAUSE before the new order is selected. No current order (0) skips
    	// this.
    	if (!isTourMode) {
           /** den bisherigen Auftrag ggf. auf Pause setzen */    	    
		   int aufIdOld = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		   if (aufIdOld != 0) {
	           int fstIdOld = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS);
	           /** Auftrag selektiert, Pausen-Status senden, wenn: */
	           if ((fstIdOld > 1000) || 
	        	   (fstIdOld == Parameter.FAHRERSTATUS_ZUM_EINSATZORT) ||
	        	   (fstIdOld == Parameter.FAHRERSTATUS_AM_EINSATZORT)  ||
	        	   (fstIdOld == Parameter.FAHRERSTATUS_ZUM_VERBRINGUNGSORT) || 
	        	   (fstIdOld == Parameter.FAHRERSTATUS_AM_VERBRINGUNGSORT))  { 
	    			ButtonFragment.sendFahrerStatus(Parameter.FAHRERSTATUS_PAUSE, MainActivity.mContext, false);
	           }
		   } 
    	}
		// Checks are reset for the new order before it is selected.
		AufgabeErledigtFragment.resetChecks((int)aufId);
		
		TowingFragment.INSTANCE.auftragSelected(aufId);
        int fstId = mysql.getAuftragFahrerStatus(aufId);
        // Tour mode only stores the order's status as current. Other modes send it through
        // ButtonFragment.
        if (isTourMode) {
    	   mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_STATUS, String.valueOf(fstId));
    	} else {
		   ButtonFragment.sendFahrerStatus(fstId, MainActivity.mContext, false);
    	}
		// The setting names the page shown after activation. If it is null or empty, page index 0
		// is shown.
		String page = MySQLiteHelper.getInstance().getSettings("MOBILE_SEITEN_AFTER_ACTIVATE");
		if (!Util.isNullOrEmpty(page)) {
             TowingFragment.INSTANCE.selectPage(page);
		} else {
	         TowingFragment.INSTANCE.selectPageByIndex(0);
		}
		/** load addresses */
		mysql.loadAuftragAdressenFromServer(aufId, MainActivity.mContext);
		/** load info document */
		Document.loadInfoDoc(aufId, MainActivity.mContext);
		// The truck hint appears only outside tour mode when the vehicle is not fixed. Its text
		// depends on whether a current vehicle is set (0 means none).
		if ((!isTourMode) && (mysql.getSettingsInt(MySQLiteHelper.SETTING_FIXED_FAHRZEUG) == 0)) {
            int msgId = (mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG) == 0) ? R.string.MsgNoTruckSelected : R.string.MsgTruckSelected;
		    String msg = TowingFragment.INSTANCE.getString(msgId);
		    Util.showMessage(msg, TowingFragment.INSTANCE.getString(R.string.MsgTitleTruckSelected), TowingFragment.mContext, null);
		}
        Log.i(TAG, "Auftrag gewählt: " + aufId);
    }
    
    public static void removeAuftrag(long aufId) {
    	MySQLiteHelper sqlHelper = MySQLiteHelper.getInstance();
    	// The long id is narrowed to int for the local delete.
    	sqlHelper.removeAuftrag(new Long(aufId).intValue());
    	TowingFragment.INSTANCE.refreshAuftragListe();
    	int currAufId = sqlHelper.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
    	// Clears the selection only when the removed order was the current one.
    	if (currAufId == aufId) {
    		TowingFragment.INSTANCE.auftragSelected(0);
    	}
    }
    
    
    /** Fahrerstatus im Tour-Modus speichern und senden */
    private void sendFahrerStatusTour(long aufId, int status) {
	    // The loading time is stored locally before the status is sent.
	    MySQLiteHelper.getInstance().setLadungszeit(aufId, status, getActivity());
	    ButtonFragment.sendFahrerStatus(status, getActivity(), false);
    }    
	
    @Override public void onDestroyView() {
		super.onDestroyView();
	    Log.i(TAG, "AufgabenListeFragment: onDestroyView............................................................."); 
	}
    
    @Override public void onResume() {
	    super.onResume();
    }
    
    @Override public void onPause() {
	    super.onPause();	
    }

}
