/*
 * Runs a questionnaire for the current order as a step-by-step wizard. Questions from the local
 * database are shown one at a time, newest on top. Each Forward press checks the current answer,
 * picks the next question whose order-type filter and condition pass, and stacks it above the
 * earlier ones, which are greyed out. Back removes the top question and its recorded answer. The
 * position is kept in mStep, which holds either a question index or one of the STEP_ constants
 * past the end, and answers keyed by question code feed the condition evaluator. Finishing writes
 * all answers locally, copies mapped answers into order fields and posts the answers to the
 * server, while leaving the page unfinished stores them locally.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.et.base.UtilView;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FragenkatalogFragment extends Fragment
{
	private static String TAG = "FragenkatalogFragment";
	/**
	 * Pseudo steps above the question indices, so mStep can hold either a row position or one of
	 * these; adjustButtons treats any value from STEP_LAST upward as finished.
	 */
	private static int STEP_LAST = 10000;        // Es gibt keine weitere Frage mehr
	private static int STEP_SAVE = 10001;        // Antworten speichern und senden
	private static int STEP_SAVE_DONE = 10002;   // Antworten bereits gespeichert

	/**
	 * Current position: -1 while nothing is loaded (both buttons off), otherwise an index into
	 * mArrListe or one of the STEP_ values.
	 */
	private int mStep = 0;
	
	private int mAufId = 0;
	private int mAtgId = 0;
	private int mFkaId = 0;
	private boolean mSaveDone = false;

	/**
	 * Maps a question code (FKD_CODE) to its accepted answer; eval reads only this table, so an
	 * answer counts in later conditions only once it has been recorded here.
	 */
	private Hashtable<String, String> mHtCodeResponse; // für die Auswertung interner Checks
	/**
	 * Maps FKD_ID to FKD_CODE for shown questions that have a code; only these require a non-empty
	 * answer on Forward.
	 */
	private Hashtable<String, String> mHtFieldCode;    // für die Auswertung interner Checks
	private Hashtable<String, String> mHtAuftragField; //  Mapping von Id (FKD_ID) auf Auftragsfeld, das mit Wert gefüllt wird
	/**
	 * Shown questions keyed by FKD_ID in display order, so the last entry is the newest question
	 * and the top child of mLlEntries; nothing here puts into it directly, it is handed to
	 * UtilView.buildView in addView.
	 */
	private LinkedHashMap<String, View> mTmCols;

	/**
	 * Question rows of the loaded catalogue, in the order getNextStep walks them.
	 */
	private ArrayList<TreeMap<String, String>> mArrListe;
	/**
	 * Parallel to mFkaNames: the dialog returns a position and mFkaIds at that position is the
	 * catalogue id.
	 */
	private int[] mFkaIds;
	private String[] mFkaNames;
	
	private LinearLayout mLlEntries;
	private Button mBtnBack;
	private Button mBtnForward;
	private View mLastView;
	
	private boolean mAuftragsDataChanged = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Log.i(TAG, "FragenkatalogFragment: onCreateView.............................................................");

		View view = inflater.inflate(R.layout.fragenkatalog, container, false);
		mLlEntries = (LinearLayout) view.findViewById(R.id.LLEntries);
		  
		mBtnBack = (Button) view.findViewById(R.id.btnBack);
		mBtnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// removeView returns the index of the question now on top, which becomes the
				// current step.
				mStep = removeView();
				adjustButtons();
			}
		});

		mBtnForward = (Button) view.findViewById(R.id.btnForward);
		mBtnForward.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The current answer must be accepted before moving on; an empty answer to a coded
				// question keeps the wizard where it is.
				boolean ok = addResponseToHt();
				if (ok)
				{
					mStep = getNextStep(mStep);
					addView(mStep);
					adjustButtons();
				}
			}
		});

		Button btnSelect = (Button) view.findViewById(R.id.btnSelect);
		btnSelect.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The catalogue list is read once and cached for the life of this fragment
				// instance.
				if (mFkaNames == null)
				{
					MySQLiteHelper mysql = MySQLiteHelper.getInstance();
					ArrayList<TreeMap<String, String>> arr = mysql.getFragenkataloge();
					mFkaNames = new String[arr.size()];
					mFkaIds = new int[arr.size()];
					for (int i = 0; i < arr.size(); i++)
					{
						TreeMap<String, String> tm = arr.get(i);
						mFkaNames[i] = tm.get("FKA_NAME");
						mFkaIds[i] = Util.getInt(tm.get("FKA_ID"));
					}
				}

				DlgSelectionList dlg = new DlgSelectionList(mFkaNames, FragenkatalogSelectedListener);
				dlg.show(getFragmentManager(), "AUSWAHL");
			}
		});
		

		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
		// Wenn kein Auftrag geladen - nix machen - zurück (both buttons stay disabled until a catalogue is loaded)
		mStep = -1;
		adjustButtons();
		mAufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		if (mAufId != 0)
		{
			TreeMap<String, String> tmAuf = mysql.getAuftragAllFields(mAufId);
			if (tmAuf != null)
			{
				mAtgId = Util.getInt(tmAuf.get("AUF_ATG_ID"));
				
				// A catalogue remembered in the settings wins over the order's own AUF_FKA_ID,
				// which is only used when the setting is 0.
				mFkaId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FRAGENKATALOG);
				if (mFkaId == 0)
					mFkaId = mysql.getAuftragsValueInt(mAufId, "AUF_FKA_ID");
				
				loadFragenkatalogDetails(mFkaId);
			}
		}

		return view;
	} 

	private DialogInterface.OnClickListener FragenkatalogSelectedListener = new DialogInterface.OnClickListener()
	{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// which is the position in mFkaNames, the list the dialog was built from.
			int fkaId = mFkaIds[which];
			loadFragenkatalogDetails(fkaId);

			// Auswahl merken
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			// The chosen id is remembered, also while no order is loaded and nothing is shown.
			mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FRAGENKATALOG, String.valueOf(fkaId));
		}
	};


	/**
	 * Resets the wizard for catalogue fkaId and replays the answers already stored for the current
	 * order. If the view does not exist yet only the setting is stored, which onCreateView later
	 * reads; with no current order the list is just cleared.
	 */
	public void loadFragenkatalogDetails(int fkaId)
	{
		if (mLlEntries != null)
		{
			mLlEntries.removeAllViews();

			if (mAufId != 0)
			{
				// Daten lesen
				mFkaId = fkaId;
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				mArrListe = mysql.getFragenkatalogDetails(mAufId, mFkaId);
				mStep = -1;
				mTmCols = new LinkedHashMap<>();
				mHtCodeResponse = new Hashtable<>();
				mHtFieldCode = new Hashtable<>();
				mHtAuftragField = new Hashtable<>();
				if (mArrListe != null)
				{
					for (int i = 0; i < mArrListe.size(); i++)
					{
						// Rows carrying FKR_AUF_ID already have a stored answer; each is rebuilt
						// and its answer recorded so conditions of later questions evaluate as
						// before, and mStep ends on the last answered row.
						if (!Util.isNullOrEmpty(mArrListe.get(i).get("FKR_AUF_ID")))
						{
							// vorhandene Antworten anzeigen
							mStep = i;
							addView(i);
							addResponseToHt();
						}
					}
				}

				// Check, ob Fragenkatalog bereits gespeichert wurde
				mSaveDone = mysql.isFragenkatalogResponseSaved(mAufId, mFkaId);
				// A finished catalogue is shown read-only: STEP_SAVE_DONE adds no view and only
				// greys the last question, and adjustButtons then disables both buttons.
				if (mSaveDone)
				{
					mStep = STEP_SAVE_DONE;
					addView(mStep);
				}

				// With no stored answers the first row is shown directly, without the order-type
				// and condition filters that getNextStep applies.
				if (mTmCols.size() == 0 && mArrListe != null && mArrListe.size() > 0)
				{
					mStep = 0;
					addView(mStep);
				}

				adjustButtons();
			}
		}
		else
		{
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FRAGENKATALOG, String.valueOf(fkaId));
		}
	}
	
	/**
	 * Records the answer of the newest question under its code. Returns false only when that
	 * question has a code and its answer is empty; questions without a code pass and are not
	 * recorded.
	 */
	private boolean addResponseToHt()
	{
		String key = getLastKey();
		View view = mTmCols.get(key);
		// Vorhandene Antwort in HashTable bewahren
		boolean ok = true;
		if (mHtFieldCode.containsKey(key))
		{
			String code = mHtFieldCode.get(key);
			String response = UtilView.getResponseFromView(view);
			if (Util.isNullOrEmpty(response))
				ok = false;
			else
				ok = true;
			if (ok)
			{
				mHtCodeResponse.put(code, response);
			}
		}
		
		return ok;
	}

	
	/**
	 * Returns the step after step. From a question index it scans forward for the first row
	 * visible for the order type whose condition holds, or STEP_LAST when none is left; STEP_LAST
	 * leads to STEP_SAVE and STEP_SAVE to STEP_SAVE_DONE. Example: at step 2, with row 3 limited
	 * to '4,7' and mAtgId 5, row 3 is skipped and row 4 checked next.
	 */
	private int getNextStep(int step)
	{
		int i = 0;
		if (step == STEP_LAST)
			i = STEP_SAVE;
		else if (step == STEP_SAVE)
			i = STEP_SAVE_DONE;
		else
		{
			boolean ok = false;
			i = step;
			while (!ok)
			{
				i++;
				if (i >= mArrListe.size())
				{
					i = STEP_LAST;
					ok = true;
				}
				else
				{
					ok = true;
					
					// Prüfung, ob Frage für den Auftragstyp sichtbar
					TreeMap<String, String> tm = mArrListe.get(i);
					// A comma-separated list of order-type ids; an empty value means the question
					// applies to every type. Each entry goes through Integer.parseInt, so an entry
					// with spaces or letters throws.
					String atgIds = tm.get("FKD_ATG_IDS");
					if (!Util.isNullOrEmpty(atgIds))
					{
						ok = false;
						String[] arrId = atgIds.split(",");

						for (int j = 0; j < arrId.length; j++)
						{
							if (Integer.parseInt(arrId[j]) == mAtgId)
								ok = true;
						}
					}

					
					if (ok)
					{
						// Prüfung, ob Frage abhängig von Vorbedingung
						String cond = tm.get("FKD_CONDITION");
						if (!Util.isNullOrEmpty(cond))
						{
							/*
							Condition Regeln
							- Jede Bedingung besteht aus dem Code des Feldes, einem Operator (>=, <=, !=, =, ~)
							  und dem Wert, auf den geprüft werden soll
							- Bedingungen können mit " and " oder " or " verknüpft werden. Dabei bindet " and "
							  stärker als " or ".
							- Einlesen
							  Splitten der Bedingungen nach " or "
							  Splitten jeder Teilbedingung nach " and "
							  Falls eine and-Bedingung negativ ist, wird der Rest nicht mehr ausgeführt
							  Falls eine or-Teilbedingung positiv ist, wird die Frage angezeigt
							 */
							ok = eval(cond);
						}
					}
				}
			}
		}
		return i;
	}

	
	/**
	 * Sets the buttons for mStep: off while nothing is loaded or once saved (with a saved notice
	 * inserted at the top), otherwise Back is enabled above index 0 and Forward reads 'Fertig'
	 * from STEP_LAST on.
	 */
	private void adjustButtons()
	{
		if (mStep < 0)
		{
			mBtnBack.setEnabled(false);
			mBtnForward.setEnabled(false);	
		}
		// Prüfung, ob die Abfrage bereits gespeichert wurde
		else if (mSaveDone)
		{
			mBtnBack.setEnabled(false);
			mBtnForward.setEnabled(false);	

			TextView tv = new TextView(getActivity());
			tv.setText(getString(R.string.TxtQAlreadySaved));
			tv.setTextColor(getResources().getColor(R.color.myColorOkText));
			tv.setTextSize(18);
			tv.setTypeface(null, Typeface.BOLD);
			mLlEntries.addView(tv, 0);
		}
		else
		{
			boolean isLast = false;
			if (mStep >= STEP_LAST)
				isLast = true;

			// Back is off at index 0, so the first question can never be removed.
			mBtnBack.setEnabled(mStep > 0 ? true : false);
			mBtnForward.setEnabled(true);
			mBtnForward.setText(isLast ? "Fertig" : "Weiter");
		}
	}


	/**
	 * Shows step idx: a question index builds and stacks a new question, STEP_SAVE saves and
	 * uploads, and STEP_LAST and STEP_SAVE_DONE only freeze the current top question.
	 */
	private void addView(int idx)
	{
		hideSoftKeyboard(getActivity());
		String key;

		// The previous top question is frozen and greyed so only the newest one can be edited;
		// removeView reverses this.
		if (mTmCols.size() > 0)
		{
			// Wenn bereits Fragen angezeigt werden, dann die letzte jetzt deaktivieren
			key  = getLastKey();
			View view = mTmCols.get(key);
			view.setEnabled(false);
			mLlEntries.getChildAt(0).setBackgroundColor(Color.LTGRAY);
		}
		
		if (idx == STEP_LAST)
			;
		else if (idx == STEP_SAVE)
		{
			// Answers are written locally before the rows are read back for the upload.
			saveResponse();

			ArrayList<TreeMap<String, String>> arrRow; 
			arrRow = MySQLiteHelper.getInstance().getFragenkatalogDetails(mAufId, mFkaId);
			HttpTask.doPostList(arrRow, "taetigkeit/fragenkatalogresponse", getActivity(), true, 
					new IfHttpCallback() 
						{
							@Override
							public void httpProcessed(TreeMap<String, String> data, Exception except)
							{
								try
								{
									if (except == null)
									{
										// Eintragen in Datenbank, dass gespeichert wurde
										MySQLiteHelper mysql = MySQLiteHelper.getInstance();
										// A row with question id -1 and response 'DONE' is stored
										// only after a post that reported no exception.
										mysql.insertFragenkatalogResponse(-1, mAufId, mFkaId, "DONE");
									}
									else
										Util.showMessage("Hinweis/Note: " + except);
								}
								catch (Exception e)
								{
									Util.LogE("UTIL", e);
								}
							}
						}
			);
			
			// Set whether or not the post succeeds, so the wizard locks and onStop no longer
			// saves.
			mSaveDone = true;
			
			// Set by saveResponse when an answer was copied into an order field; the details page
			// and the order list are then reloaded.
			if (mAuftragsDataChanged)
			{
				// es wurden Auftragsdaten geändert, dann diese weitergeben
				// Aktualisierung in Auftragsdetails
				AufgabenDetailsFragment fmDetails = (AufgabenDetailsFragment) TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_AUFGABENDETAILS);
				fmDetails.loadAuftrag();
				// Aktualisierung in Liste
				AufgabenListeFragment fmListe = (AufgabenListeFragment) TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_AUFGABENLISTE);
				fmListe.refreshAuftragListe();

				mAuftragsDataChanged = false;
			}
		}
		else if (idx == STEP_SAVE_DONE)
		{
		}
		else
		{
			TreeMap<String, String> tm = mArrListe.get(idx);
			String vhTable = null;
			
			// Zeile mit Textfelder zum Erfassen anbieten
			String colType = tm.get("FKD_TYPE");
			String colTypeValues = tm.get("FKD_TYPE_VALUES");
			String colLbl = tm.get("FKD_TEXT");
			String val = tm.get("FKR_RESPONSE");
			String colName = tm.get("FKD_ID");
			String code = tm.get("FKD_CODE");
			String values = tm.get("FKD_VALUES");
			String aufField = tm.get("FKD_AUF_FIELD");
			
			View view = UtilView.buildView(colName, colLbl, colType, colTypeValues, null, val, vhTable, values, getActivity(), mTmCols);
			// Questions with an image carry it Base64-encoded in BIL_BILD; it is decoded and
			// appended to the question view, which must be a LinearLayout for the cast to work.
			if (!Util.isNullOrEmpty(tm.get("BIL_ID")))
			{
				LinearLayout ll = (LinearLayout) view;
				ImageView image = new ImageView(getActivity());
			    image.setLayoutParams(new ViewGroup.LayoutParams(500, 500));
				image.setMaxHeight(180);
				image.setMaxWidth(180);

		    	byte[] data = Base64.decode(tm.get("BIL_BILD").getBytes(), Base64.DEFAULT);
		    	image.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
				ll.addView(image);
			}
			// Index 0 puts the new question on top, matching the last entry of mTmCols.
			mLlEntries.addView(view, 0);

			// Only coded questions go into mHtFieldCode, which makes their answer mandatory and
			// usable in conditions; aufField marks answers that saveResponse copies into the
			// order.
			if (!Util.isNullOrEmpty(code))
			{
				mHtFieldCode.put(colName, code);
			}
			if (!Util.isNullOrEmpty(aufField))
			{
				mHtAuftragField.put(colName, aufField);
			}
		}
	}

	/**
	 * Undoes the newest question and returns the index of the one now on top. From STEP_LAST
	 * onward nothing is removed and the last question is only re-enabled, so Back after the final
	 * question returns to it for editing.
	 */
	private int removeView()
	{
		hideSoftKeyboard(getActivity());
		String key;
		if (mStep < STEP_LAST && mLlEntries.getChildCount() > 0)
		{
			// Last view ...
			mLlEntries.removeViewAt(0);
			
			// Key mit letzter Antwort in ArrayList, HashList für Codes und Werte aktualisieren
			key = getLastKey();
			// Its recorded answer is dropped too, so conditions no longer see it.
			mTmCols.remove(key);
			if (mHtFieldCode.containsKey(key))
			{
				String code = mHtFieldCode.get(key);
				mHtFieldCode.remove(key);
				if (mHtCodeResponse.containsKey(code))
				{
					mHtCodeResponse.remove(code);
				}
			}
		}
		
		if (mTmCols.size() > 0)
		{
			// Vorherige Antwort reaktivieren
			key = getLastKey();
			View view = mTmCols.get(key);
			view.setEnabled(true);
			mLlEntries.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
		}
		int lastKey = Util.getInt(getLastKey());
		return getIdxForKey(lastKey);
	}
	
	
	/**
	 * Position of the row whose FKD_ID equals key, or 0 when none matches.
	 */
	private int getIdxForKey(int key)
	{
		for (int i = 0; i < mArrListe.size(); i++)
		{
			if (Util.getInt(mArrListe.get(i).get("FKD_ID")) == key)
				return i;
		}
		return 0;
	}
	
	
	/**
	 * LinkedHashMap keeps insertion order, so the last key is the newest question; null when
	 * nothing is shown.
	 */
	private String getLastKey()
	{
		Set<String> set = mTmCols.keySet();
		String key = null;
		Iterator<String> it = set.iterator();
		while (it.hasNext())
			key = it.next();
		
		return key;
	}


	/**
	 * Replaces the stored answers of this order and catalogue with the answers of the questions
	 * currently shown, in display order. Answers to questions mapped to an order field are also
	 * written into the order, and exceptions are logged rather than thrown.
	 */
	private void saveResponse()
	{
		try
		{
			if (mTmCols != null)
			{
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				// Deleting first means questions removed with Back leave no stored answers behind.
				mysql.deleteFragenkatalogResponse(mAufId, mFkaId);

				TreeMap<String, String> tm;
				Set<String> set = mTmCols.keySet();
				Iterator<String> it = set.iterator();
				while (it.hasNext())
				{
					String fkdId = it.next();
					View view = mTmCols.get(fkdId);

					String response = UtilView.getResponseFromView(view);

					mysql.insertFragenkatalogResponse(Integer.parseInt(fkdId), mAufId, mFkaId, response);
					
					// Prüfung, ob ein Auftragsfeld gesetzt wurde
					boolean hasAuftragsFeld = mHtAuftragField.containsKey(fkdId);
					if (hasAuftragsFeld)
					{
						String field = mHtAuftragField.get(fkdId);
						if (!Util.isNullOrEmpty(field) && !Util.isNullOrEmpty(response))
						{
							try
							{
								// Der Teil vor dem ersten ":" wird in das Auftragsfeld geschrieben,
								// der Teil danach in das Referenzfeld des Auftrags (ein Wert ohne ":"
								// bleibt im Auftragsfeld)
								String[] temp = response.split(":");
								String result = temp[0];
								mysql.setAuftragsValue(mAufId, field, result, getActivity());

								boolean isKeyValue = response.contains(":");
								String refField = field;
								if (isKeyValue)
								{
									refField = mysql.getLayoutmobileRefField(field);
								}
								
								// When no reference field is found for a key/value answer, only
								// the order field itself is written.
								if (!Util.isNullOrEmpty(refField))
								{
									tm = new TreeMap<>();
									tm.put(refField, isKeyValue ? temp[1] : result);
									tm.put("AUF_ID", String.valueOf(mAufId));
									mysql.insertAuftrag(tm);
								}
								
								mAuftragsDataChanged = true;
							}
							catch (Exception e)
							{
								Util.LogE(TAG, e);
							}

						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
	}
	

	/**
	 * Hides the keyboard only when a view in the activity has focus, since that view's window
	 * token is needed.
	 */
	public static void hideSoftKeyboard(Activity activity)
	{
	    InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
	    if (activity.getCurrentFocus() != null)
		    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
	}

	
	/**
	 * Evaluates a condition against the recorded answers. ' or ' is split first and ' and '
	 * second, so 'A=1 or B=2 and C=3' means A=1 or (B=2 and C=3). A code without a recorded answer
	 * makes its term false.
	 */
	private boolean eval(String strCond)
	{
		boolean okOr = false;
		boolean okAnd;
		String condOr;
		String cond;

		String[] arrCondOr = strCond.split(" or ");
		for (int k = 0; k < arrCondOr.length; k++)
		{
			condOr = arrCondOr[k];
			
			String[] arrCondAnd = condOr.split(" and ");
			okAnd = true;
			for (int i = 0; i < arrCondAnd.length; i++)
			{
				boolean ok = false;
				cond = arrCondAnd[i];
				// '>=', '<=' and '!=' are tested before '=' because each contains '=', and indexOf
				// > 0 requires a code before the operator. Comparisons use String.compareTo, so
				// they are textual: '9' >= '10' is true.
				if (cond.indexOf(">=") > 0)
				{
					String[] arr = cond.split(">=");
					String code = arr[0].trim();
					String val = arr[1].trim();
					
					if (mHtCodeResponse.containsKey(code))
					{
						String response = mHtCodeResponse.get(code);
						if (response.compareTo(val) >= 0)
							ok = true;
						else 
							ok = false;
					}
				}
				else if (cond.indexOf("<=") > 0)
				{
					String[] arr = cond.split("<=");
					String code = arr[0].trim();
					String val = arr[1].trim();
					
					if (mHtCodeResponse.containsKey(code))
					{
						String response = mHtCodeResponse.get(code);
						if (response.compareTo(val) <= 0)
							ok = true;
						else 
							ok = false;
					}
				}
				else if (cond.indexOf("!=") > 0)
				{
					String[] arr = cond.split("!=");
					String code = arr[0].trim();
					String val = arr[1].trim();
					
					// if value not equal the condition ok
					if (mHtCodeResponse.containsKey(code))
					{
						String response = mHtCodeResponse.get(code);
						if (response.compareTo(val) != 0)
							ok = true;
						else 
							ok = false;
					}
				}
				else if (cond.indexOf("=") > 0)
				{
					String[] arr = cond.split("=");
					String code = arr[0].trim();
					String val = arr[1].trim();
					
					if (mHtCodeResponse.containsKey(code))
					{
						String response = mHtCodeResponse.get(code);
						if (response.compareTo(val) == 0)
							ok = true;
						else 
							ok = false;
					}
				}
				else if (cond.indexOf("~") > 0)
				{
					String[] arr = cond.split("~");
					String code = arr[0].trim();
					String val = arr[1].trim();
					
					// if regex matches, ok
					if (mHtCodeResponse.containsKey(code))
					{
						String response = mHtCodeResponse.get(code);
						// '~' treats the value as a case-insensitive regular expression that only
						// has to match part of the answer, so 'ja' matches 'Ja, sicher'.
						Pattern p = Pattern.compile(val,Pattern.CASE_INSENSITIVE);
						Matcher m = p.matcher(response);					 
						if (m.find()) 
							ok = true;

					}
				}

				if (okAnd && ok)
					okAnd = true;
				else
					okAnd = false;
				if (!okAnd)
					break;
			}
			
			if (okOr || okAnd)
				okOr = true;
			else 
				okOr = false;
			
			// The first true or-branch ends the evaluation.
			if (okOr)
				return okOr;
		}
		
		return okOr;
	}
	

	// Wenn ein Status gesetzt wird, wird geprüft, ob jetzt ein Formular gestartet werden soll
	public static void checkForStatus(int fstId)
	{
		try
		{
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
			
			// MOBILE_FRAGENKATALOGE holds entries like 'KAT1=5,KAT2=7', each a catalogue code and
			// a status id. For fstId 7, KAT2 is looked up and opened. An entry without '=' throws,
			// which the catch logs, ending the scan.
			String fkaCodes = mysql.getSettings("MOBILE_FRAGENKATALOGE");
			if (!Util.isNullOrEmpty(fkaCodes))
			{
				String[] codes = fkaCodes.split(",");
				for (int i = 0; i < codes.length; i++)
				{
					String[] codeAndStatus = codes[i].split("=");
					String fkaCode = codeAndStatus[0];
					int status = Util.getInt(codeAndStatus[1]);
					if (fstId == status)
					{
						// gefunden
						int fkaId = mysql.getFragenkatalogForCode(fkaCode);
						// A non-positive id does not stop the scan; later entries with the same
						// status are still tried.
						if (fkaId > 0)
						{
							switchToFragenkatalog(fkaId);
							return;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			Util.LogE(TAG, e);
		}
	}
	
	
	public static void switchToFragenkatalog(int fkaId)
	{
		// Fragenkatalog starten
		if (fkaId > 0)
		{
			// The page is selected first so that the catalogue page's fragment is the one that
			// gets loaded.
			TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_FRAGANKATALOG);
			
			FragenkatalogFragment fgmnt = (FragenkatalogFragment)TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_FRAGANKATALOG);
			fgmnt.loadFragenkatalogDetails(fkaId);
		}
	}

	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	    Log.i(TAG, "FragenkatalogFragment: onDestroyView.............................................................");
	}


	@Override
	public void onStop()
	{
		super.onStop();
		// Unfinished answers, including copies into order fields, are written locally whenever the
		// fragment stops; once saving is done nothing is rewritten.
		if (!mSaveDone)
			saveResponse();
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
