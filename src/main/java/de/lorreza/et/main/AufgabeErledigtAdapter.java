/*
 * Builds the rows of the task-completion page for the current order, which is read once from
 * settings into mAuftragId, and runs the page's buttons. The fragment hands each row map (keys
 * AED_*) to getView, which picks a widget by AED_TYPE, greys out or hides rows that do not fit the
 * current driver status, and wires listeners that write back into the row map or into the stored
 * order. notifyDataSetChanged first copies typed input back into the row maps and then asks the
 * fragment to rebuild. Finishing runs allowFinish, posts the collected results, marks the order
 * done locally, deletes the temporary images and resets mAuftragId to 0. The static mInstance and
 * static fields let listeners and static helpers reach the most recently built adapter.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.base.UtilView;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.lib.R;

import java.io.File;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * A plain class, not a subclass of an Android adapter: rows are produced one at a time by getView,
 * and row data is always read through the fragment's getArrListe.
 */
public class AufgabeErledigtAdapter {
	
	private static String TAG="AUFGABE_ERLEDIGT";
	
	Context mContext;
	private LayoutInflater mInflater;
	/**
	 * Filled only by the AUTOCOMPLETE input dialog, whose buildView call registers its input view
	 * here under the row code so it can be taken out again.
	 */
	private LinkedHashMap<String, View> mTmCols;
	/**
	 * Created on the first COMBO, J/N, TEXT or NUMBER row and shared by all of them; buildView
	 * receives it so that dependent rows and getAuftragserledigungsDaten can find each input view
	 * by its key, which is AED_CODE or ID_<AED_ID>.
	 */
	private LinkedHashMap<String, View> mTmViewsCols;
	private AufgabeErledigtFragment mAufgabeErledigtFragment;
	/**
	 * Set when a PAID row is built so that informAuslagenNull can long-click it to open the
	 * expenses dialog; while no PAID row has been built it is null, and the resulting exception is
	 * caught and logged in that dialog callback.
	 */
	private static Button mBtnAuslagen;
	/**
	 * Shared damage-sketch selector that cycles through 1..4 and survives rebuilds: 4 shows the
	 * saved damage drawing if one exists, 2 shows the camper sketch, 3 the motorcycle sketch, and
	 * anything else the car sketch.
	 */
	private static int mImgCounter=4;
	/**
	 * A value of 0 means no order is selected: all rows are built disabled and readInput skips
	 * collecting. It is set back to 0 after an order is finished.
	 */
	private int mAuftragId=0;
	/**
	 * Assigned in initButtons; checkVisibility and the mail callback depend on it, so initButtons
	 * must run before either of them.
	 */
	private Button mBtnSendAsMail=null;
	
	

	/**
	 * Konstruktor
	 * @param context
	 * @param arrListe
	 * @param aefgmnt
	 */
	public AufgabeErledigtAdapter(Context context, ArrayList<TreeMap<String, String>> arrListe, AufgabeErledigtFragment aefgmnt) {
		// The adapter built last becomes the one reached by notifyChanged and by the listeners
		// that go through mInstance. The arrListe argument is not stored.
		mInstance=this;
		mContext=context;
		mInflater = LayoutInflater.from(context);
		mAufgabeErledigtFragment=aefgmnt;
		mTmCols=new LinkedHashMap<String, View>();
		MySQLiteHelper mysql=MySQLiteHelper.getInstance();
		// The order id is read once here. A later change to the current-order setting only takes
		// effect when a new adapter is built.
		mAuftragId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
	}

	private static AufgabeErledigtAdapter mInstance;
	/**
	 * The order matters here: readInput copies values from the live input views into the row maps
	 * before the fragment rebuilds the views from those maps, so typed text survives the rebuild.
	 */
	public void notifyDataSetChanged() {
		readInput();
		mAufgabeErledigtFragment.createViewInternal();
	}

	/**
	 * Reads what was typed into the rows of the current order back into the list, so that a
	 * rebuilt page keeps it.
	 */
	public void readInput() {
		try {
			// Skipped when no order is selected. Exceptions are only logged, so the rebuild in
			// notifyDataSetChanged still goes ahead.
			if (mAuftragId!=0) getAuftragserledigungsDaten();
		} catch (Exception e) {
			Util.LogE(TAG, e);
		}
	}

	/**
	 * Static entry point for code that holds no adapter reference. It does nothing until the first
	 * adapter has been constructed.
	 */
	public static void notifyChanged() {
		if (mInstance!=null) mInstance.notifyDataSetChanged();
	}
	
	/**
	 * Loads DIR_APPL/auftrag_<order>_<fn>.jpg into the button when checkExists is true and the
	 * file exists. Otherwise a car row gets a sketch from getImage, which may reset mImgCounter,
	 * and a signature row keeps its current drawable.
	 */
	private void setImage(String fn, ImageButton btn, boolean isCar, boolean checkExists) {
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		File f=new File(Parameter.DIR_APPL+"auftrag_"+mAuftragId+"_"+fn+".jpg");
		Drawable d;
		if (checkExists && f.exists()) {
			d = Drawable.createFromPath(f.getPath());
			// Drawable.createFromPath decodes the JPEG into a BitmapDrawable, so this cast gives
			// the bitmap behind the saved file.
			Bitmap bm=((BitmapDrawable)d).getBitmap();
			btn.setImageBitmap(bm);
		} else {
			if (isCar) btn.setImageResource(getImage());
			d=btn.getDrawable();
		}
		// Car rows are sized to the full screen width with the drawable's aspect ratio kept. For
		// example, an 800x400 image on a 1080 px wide screen gives a height of 1080*400/800 = 540.
		if (isCar) {
			int w=d.getIntrinsicWidth();
		    int h=d.getIntrinsicHeight(); 
		    ViewGroup.LayoutParams params = btn.getLayoutParams();
		    // The height is changed in place on the button's existing layout params object.
		    params.height = metrics.widthPixels*h/w;
		}
	}

	/**
	 * 
	 * @param aufId
	 * @param code kind and code of the image, e.g. "signature_KUNDE" or "damage_SKIZZE"
	 */
	private void deleteTempImage(int aufId, String code) {
		// Builds the same path as setImage. Called after finishing an order with codes such as
		// damage_ohne or signature_KUNDE.
		File f=new File(Parameter.DIR_APPL+"auftrag_"+aufId+"_"+code+".jpg");
		if (f.exists()) f.delete();
	}
	
	/**
	 * Manuelles setzen auf erledigt
	 */
	public void setImageDone() {
		// Setting the counter to 4 makes the next CAR row show the saved damage drawing, if it
		// exists, instead of a blank sketch.
		mImgCounter=4;
	}
	
	// Skizze je nach Bildzähler: 2=Wohnmobil, 3=Motorrad, sonst Auto (Zähler wird auf 1 gesetzt)
	private int getImage() {
		// Trace: a counter of 2 gives the camper sketch and 3 the motorcycle sketch. A counter of
		// 1 or 4 gives the car sketch and resets the counter to 1, so the next click moves it to
		// 2.
		int result=0;
		if (mImgCounter==2) result=R.drawable.skizze_wohnmobil;
		else if (mImgCounter==3) result=R.drawable.skizze_motorrad;
		else {
			result=R.drawable.skizze_auto;
			mImgCounter=1;
		}
		return result;
	}
	
	/**
	 * 
	 * @param tm
	 * @return
	 */
	public View getView(TreeMap<String, String> tm) {
		// Returns null when the row is suppressed by the status rule below, or when an exception
		// occurs while building it.
		View v=null;
		try {
			
			String aedId=tm.get("AED_ID");
			String type=tm.get("AED_TYPE");
			String txt=tm.get("AED_TEXT");
			String result=tm.get("AED_RESULT");
			String codeOrig=tm.get("AED_CODE");
			String fstIds=tm.get("AED_FST_IDS");
			// The default "ohne" also appears in the image file names, and the finish cleanup uses
			// the same default so it deletes the same files.
			if (Util.isNullOrEmpty(codeOrig)) codeOrig="ohne";
			final String code=codeOrig;
			// With no order selected every row starts disabled; the status check and a prefilled
			// order value can also disable it.
			boolean enabled=(mAuftragId!=0);
			boolean visible=true;
			int bgColor=0;
			
			 //Lese den aktuellen Status und prüfe, ob der Status in der Liste ist
			if (!Util.isNullOrEmpty(fstIds)) {
				List<String> arr=Arrays.asList(fstIds.split(","));
				MySQLiteHelper mysql=MySQLiteHelper.getInstance();
				int fstId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS);
				if (!arr.contains(String.valueOf(fstId))) {
					enabled=false;
					visible=false;
				}
			}
			
			//Ausblenden, wenn der Status nicht passt und AED_VIS_COND = N gesetzt ist
			if (visible || !"N".equals(tm.get("AED_VIS_COND"))) {

				if ("CAR".equals(type)) {
					v = mInflater.inflate(de.lorreza.lib.R.layout.erledigen_header, null);
					final ImageButton btnAuto=(ImageButton)v.findViewById(de.lorreza.lib.R.id.BtnAuto); // Fahrzeugschaden
					btnAuto.setEnabled(enabled);
					btnAuto.setVisibility((visible) ? View.VISIBLE : View.GONE);
					
					// The saved drawing is only looked up when the counter is 4; counter values 1
					// to 3 always show a sketch.
					setImage("damage_"+code, btnAuto, true, mImgCounter==4);
					
					btnAuto.setOnLongClickListener(new View.OnLongClickListener() { 
						@Override
						public boolean onLongClick(View v) {
							try {
								Util.beep();
								Intent intent = new Intent(mContext, DamageDrawingActivity.class); // Start DamageDrawingActivity class
								// This name matches the one setImage builds apart from the
								// directory and the .jpg suffix, so the file the drawing activity
								// produces is the file the row later loads.
								intent.putExtra("FILENAME", "auftrag_"+mAuftragId+"_damage_"+code);
								intent.putExtra("IMAGE", mImgCounter);
								((Activity)mContext).startActivityForResult(intent, Parameter.RES_CAR);
							} catch (Exception e) {
								Util.LogE(TAG, e);
							}
							return true;
						}
					});
					
					btnAuto.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								Util.beep();
								// A click advances the counter 1→2→3→4→1. For example, from 4 it
								// goes to 1 (car sketch), and from 3 it goes to 4 (saved drawing
								// or car sketch).
								mImgCounter=(mImgCounter%4)+1;
								setImage("damage_"+code, (ImageButton)v, true, mImgCounter==4);
							} catch (Exception e) {
								Util.LogE(TAG, e);
							}
						}
					});
					
				} else if ("SIGNATURE".equals(type)) {
					v = mInflater.inflate(de.lorreza.lib.R.layout.erledigen_signature, null);
					final ImageButton btnUnterschrift=(ImageButton)v.findViewById(de.lorreza.lib.R.id.BtnUnterschrift); // Fahrerunterschrift
					btnUnterschrift.setEnabled(enabled);
					btnUnterschrift.setVisibility((visible) ? View.VISIBLE : View.GONE);

					// A signature row always looks for a saved file and has no sketch fallback.
					setImage("signature_"+code, btnUnterschrift, false, true);

					btnUnterschrift.setOnLongClickListener(new View.OnLongClickListener() { 
						@Override
						public boolean onLongClick(View v) {
							try {
								Util.beep();
								Intent intent = new Intent(mContext, SignatureActivity.class); // Start Signature class
								intent.putExtra("FILENAME", "auftrag_"+mAuftragId+"_signature_"+code);
								((Activity)mContext).startActivityForResult(intent, Parameter.RES_SIGNATURE);
							} catch (Exception e) {
								Util.LogE(TAG, e);
							}
							return true;
						}
					});
					
				} else if ("COMBO".equals(type) || "J/N".equals(type) || "TEXT".equals(type) || "NUMBER".equals(type)) {
					String format=null;
					String values=null;
					String vhTable=tm.get("AED_VHTABLE");
					String enumValues=null;
					String key=tm.get("AED_CODE");
					// Same key rule as in getAuftragserledigungsDaten, so the values collected
					// there match these views.
					if (Util.isNullOrEmpty(key)) key="ID_"+aedId;
					
					// A row with no stored result is prefilled from the order field named in
					// AED_AUF_FIELD. A non-empty prefill locks the field, and lookup errors are
					// swallowed so the row is still built.
					if (Util.isNullOrEmpty(result) && !Util.isNullOrEmpty(tm.get("AED_AUF_FIELD"))) {
						try {
							MySQLiteHelper mysql=MySQLiteHelper.getInstance();
							int aufId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
							 //Hole den initialen Wert aus dem Auftrag
							result = MySQLiteHelper.getInstance().getAuftragsValue(aufId, tm.get("AED_AUF_FIELD"));
							if (!Util.isNullOrEmpty(result)) enabled=false;//Ist ein Wert aus dem Auftrag vorbelegt, so soll dieser nicht änderbar sein 
						} catch (Exception e) {}
					}
					
					
					if (mTmViewsCols==null) mTmViewsCols=new LinkedHashMap<String, View>();
					v=UtilView.buildView(key, txt, type, values, format, result, vhTable, enumValues, (Activity)mContext, mTmViewsCols);
					v.setPadding(20, 5, 10, 5);

					// A row with AED_GROUP_CODE depends on the spinner of an earlier row keyed by
					// that code. This only works if that row was built before this one, so that
					// its view is already in mTmViewsCols.
					String groupCode = tm.get("AED_GROUP_CODE");
					
					if (Util.isNullOrEmpty(groupCode)==false && mTmViewsCols.containsKey(groupCode)) {
						final String ownVhTable=vhTable;
						final String carId=result;
						final View ownView=mTmViewsCols.get(key);
						final View vGroup=mTmViewsCols.get(groupCode);
						try {
							if (Spinner.class.isInstance(vGroup)) {
								final Spinner sp=(Spinner)vGroup;
								sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
									// On the first selection event the dependent spinner is set to
									// this row's stored value (carId). Later selections only
									// reload its list and keep whatever position the new adapter
									// starts at.
									boolean isFirst=true;
									
									@Override 
									public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
										try {
											MySQLiteHelper mysql=MySQLiteHelper.getInstance();
											Spinner spCar=(Spinner)ownView;  
											MyData camId = (MyData)sp.getItemAtPosition(position);
											// The value help of this row's table is filtered by
											// the value of the item selected in the group spinner.
											MyData[] dataCar=mysql.getValueHelp(ownVhTable, String.valueOf(camId.getValue()));  
											UtilView.setSpinnerAdapter(spCar, dataCar, MainActivity.INSTANCE);
											if (isFirst) {
												isFirst=false;
												int posCar=Util.getArrayPosition(carId, dataCar);
												spCar.setSelection(posCar);
											}
										} catch (Exception e) {
											Util.LogE("MAIN", e);
										}
									} 
									@Override public void onNothingSelected(AdapterView<?> parent) {}  
								});
							} 
						} catch (Exception ex) {
							Util.LogE(TAG, ex);
						}
					}
					
				} else if ("CHECK".equals(type)) {
					final CheckBox chk=new CheckBox(mContext);
					chk.setEnabled(enabled);
					chk.setVisibility((visible) ? View.VISIBLE : View.GONE);
					chk.setOnCheckedChangeListener(ListenerChkBox);
					// The row map is stored in the tag so that the shared ListenerChkBox can write
					// J or N back into this row.
					chk.setTag(tm);
					chk.setTextColor(MainActivity.COLOR_TXT);
					chk.setText(txt);
					// The listener is attached before setChecked, so a stored "J" fires it once
					// and writes "J" into the map again.
					chk.setChecked("J".equals(result));
					v=chk;
				} else if ("TITLE".equals(type)) {
					TextView tv=new TextView(mContext);
					tv.setVisibility((visible) ? View.VISIBLE : View.GONE);
					tv.setText(txt);
					tv.setTextColor(MainActivity.COLOR_TXTINV);
					tv.setTypeface(null, Typeface.BOLD);
					tv.setPadding(20, 5, 10, 5);
					tv.setTextSize(16);
					v=tv;
					// Title rows use COLOR2 unless the row is disabled, in which case the grey at
					// the end of getView replaces it.
					bgColor=MainActivity.COLOR2;
				} else if ("LABEL".equals(type)) {
					TextView tv=new TextView(mContext);
					tv.setVisibility((visible) ? View.VISIBLE : View.GONE);
					tv.setText(txt);
					tv.setTextColor(MainActivity.COLOR_TXT);
					tv.setPadding(20, 5, 10, 5);
					tv.setTextSize(16);
					v=tv;
				} else if ("TEXT".equals(type) || "AUTOCOMPLETE".equals(type)) {
					v = mInflater.inflate(de.lorreza.lib.R.layout.erledigen_textentry2, null);
					TextView tvTitle=(TextView)v.findViewById(de.lorreza.lib.R.id.etxt_title);
					tvTitle.setText(txt);
					tvTitle.setTextColor(MainActivity.COLOR_TXT);
					
					// For codes starting with AUF_, the shown value comes directly from the order
					// field of the same name and overrides AED_RESULT.
					if (code.startsWith("AUF_")) result=Util.getString(MySQLiteHelper.getInstance().getAuftragsValue(mAuftragId, code));
					
					final TextView tvValue=(TextView)v.findViewById(de.lorreza.lib.R.id.etxt_value);
					tvValue.setEnabled(enabled);
					tvValue.setVisibility((visible) ? View.VISIBLE : View.GONE);
					tvValue.setText(result);

					tvValue.setOnLongClickListener(new View.OnLongClickListener() { 
						@Override
						public boolean onLongClick(View v) {
							try {
								Util.beep();
								
								EditText et=null;
								if ("AUTOCOMPLETE".equals(type)) {
									// For AUTOCOMPLETE, an input with the "filiale" value help is
									// built. Its EditText is then removed from the generated
									// layout so it can be placed inside the dialog; v now refers
									// to that layout.
									v=UtilView.buildView(code, "Eingabe", "AUTOCOMPLETE", null, null, "", "filiale", null, MainActivity.INSTANCE, mTmCols);
									et=(EditText)mTmCols.get(code);
									((LinearLayout)v).removeView(et);
								} else {
									et=new EditText(mContext);
								}
								final EditText mEt=et;
								mEt.setText(tvValue.getText());
								// Confirming writes the text to three places: the label, the row's
								// AED_RESULT, and, for AUF_ codes, the stored order field.
								Util.inputDialog("Text:", "Eingabe", v.getContext(), mEt, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										try {
											String txt=mEt.getText().toString();
											tvValue.setText(txt);
											tm.put("AED_RESULT", txt);
											if (code.startsWith("AUF_")) MySQLiteHelper.getInstance().setAuftragsValue(mAuftragId, code, txt, mContext);
										} catch (Exception e) {
											Util.LogE(TAG, e);
										}
									}
								});
							} catch (Exception e) {
								Util.LogE(TAG, e);
							}
							return true;
						}
					});
				} else if ("FUNCTION".equals(type)) { //Button
					v = mInflater.inflate(de.lorreza.lib.R.layout.erledigen_function, null);
					Button btn=(Button)v.findViewById(de.lorreza.lib.R.id.BtnFunction); // Button
					ImageView img=(ImageView)v.findViewById(de.lorreza.lib.R.id.ImgDone);
					TextView tv=(TextView)v.findViewById(de.lorreza.lib.R.id.TvInfo);
					
					String txtBtn="";
					String txtLbl="";
					int resId=0;
					boolean showOk=false;
					int numEntry=0;
					
					btn.setEnabled(enabled);
					btn.setVisibility((visible) ? View.VISIBLE : View.GONE);
					
					// Each FUNCTION code shows a count or an amount, shows a check mark when
					// something is present, and records its value in AED_RESULT so it is sent with
					// the results.
					if ("TAE".equals(codeOrig)) { //Taetigkeiten
						
						String taes=MySQLiteHelper.getInstance().getAuftragsValue(mAuftragId, "AUF_TAETIGKEITEN");
						// Example: AUF_TAETIGKEITEN "4,7,9" gives 3 entries.
						if (Util.isNullOrEmpty(taes)==false) numEntry=taes.split(",").length;  
						txtBtn=mContext.getString(R.string.BtnErledigungTaetigkeiten);
						txtLbl=numEntry+"  "+mContext.getString(R.string.BtnErledigungEntries);
						resId= R.drawable.ic_action_event;
						if (numEntry>0) showOk=true;
						btn.setOnLongClickListener(OnLongClickBtnTae);
						tm.put("AED_RESULT", String.valueOf(numEntry));

					} else if ("TGB".equals(codeOrig)) { //Tagebuch
						numEntry=MySQLiteHelper.getInstance().getAuftragsValueInt(mAuftragId, "AUF_NUM_TAGEBUCH");
						txtBtn=mContext.getString(R.string.BtnErledigungTagebuch);
						txtLbl=numEntry+"  "+mContext.getString(R.string.BtnErledigungEntries);
						resId= R.drawable.ic_action_mic;
						if (numEntry>0) showOk=true;
						btn.setOnLongClickListener(OnLongClickBtnTagebuch);
						tm.put("AED_RESULT", String.valueOf(numEntry));
						
					} else if ("FOTO".equals(codeOrig)) { //Fotos
						numEntry=MySQLiteHelper.getInstance().getAuftragsValueInt(mAuftragId, "AUF_NUM_FOTO");
						txtBtn=mContext.getString(R.string.BtnErledigungFotos);
						txtLbl=numEntry+"  "+mContext.getString(R.string.BtnErledigungEntries);
						resId= R.drawable.ic_action_camera;
						if (numEntry>0) showOk=true;
						btn.setOnLongClickListener(OnLongClickBtnFoto);
						tm.put("AED_RESULT", String.valueOf(numEntry));
						
					} else if ("PAID".equals(codeOrig)) { //Auslagen
						String paid=MySQLiteHelper.getInstance().getSummeAuslagen(mAuftragId);
						txtBtn=mContext.getString(R.string.BtnPayments);
						resId= R.drawable.paid;
						if (Util.isNullOrEmpty(paid)) {
							txtLbl="---";
							showOk=false;
						} else {
							txtLbl=Util.formatDecimal(paid);
							showOk=true;
						}
						btn.setOnLongClickListener(OnLongClickBtnPayments);
						// Kept so that allowFinish can open the expenses dialog when expenses are
						// mandatory but missing.
						mBtnAuslagen=btn;
						// paid may be empty or null; getAuftragserledigungsDaten sends "N" in
						// place of null.
						tm.put("AED_RESULT", paid);
					} else if ("CASH".equals(codeOrig)) { //Inkasso
						TreeMap<String, String> tmAuf=MySQLiteHelper.getInstance().getAuftragAllFields(mAuftragId);
						// With no order record the amount is treated as empty, so the label shows
						// "---".
						String inkasso=(tmAuf==null) ? "" : tmAuf.get("AUF_INKASSO");
						txtBtn=mContext.getString(R.string.BtnErledigungKassiert);
						resId= R.drawable.cash;
						if (Util.isNullOrEmpty(inkasso)) {
							txtLbl="---";
							showOk=false;
						} else {
							String waehrung=tmAuf.get("AUF_INKASSO_WAEHRUNG");
							// EUR is only the fallback used for the label; the stored order is not
							// changed.
							if (Util.isNullOrEmpty(waehrung)) waehrung="EUR"; 
							txtLbl=Util.formatDecimal(inkasso)+" "+waehrung;
							showOk=true;
						}
						btn.setOnLongClickListener(OnLongClickBtnCash);
						tm.put("AED_RESULT", inkasso);
					} else if ("ADR".equals(codeOrig)) { //Weitere Adressen
						numEntry=MySQLiteHelper.getInstance().getNumAuftragAdressen(mAuftragId);
						txtBtn=mContext.getString(R.string.BtnErledigungAdressen);
						txtLbl=numEntry+"  "+mContext.getString(R.string.BtnErledigungEntries);
						resId= R.drawable.ic_action_group;
						if (numEntry>0) showOk=true;
						btn.setOnLongClickListener(OnLongClickBtnAdressen);
						tm.put("AED_RESULT", String.valueOf(numEntry));
					} else if ("AUF_FAHRZEUG_STANDORT".equals(codeOrig)) { //Stellplatz
						txtBtn=mContext.getString(R.string.BtnStellplatz);
						txtLbl=Util.getString(MySQLiteHelper.getInstance().getAuftragStellplatz(mAuftragId));
						resId= R.drawable.stellplatz;
						if (Util.isNullOrEmpty(txtLbl)) showOk=false;
						else showOk=true;
						
						btn.setOnLongClickListener(OnLongClickBtnStellplatz);
						// The parking-space row always reports "0", whatever the parking space is.
						tm.put("AED_RESULT", "0");
					}
					btn.setText(txtBtn);
					// Puts the icon above the button text.
					btn.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0); 
					tv.setText(txtLbl);
					
					if (showOk) {
						img.setBackgroundResource(R.drawable.select);
					}
					
					
				} else {
					v=new LinearLayout(mContext);
				}
			
				// A disabled row is always grey, even a title; rows with no colour of their own
				// are white.
				if (enabled==false) bgColor=Color.LTGRAY;
				if (bgColor==0) bgColor=Color.WHITE;
				v.setBackgroundColor(bgColor);
				
				LinearLayout.LayoutParams lparams=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// A 1 px bottom margin leaves a thin gap between rows.
				lparams.bottomMargin=1;  
				v.setLayoutParams(lparams); 
				
				
			}
		} catch (Exception e) {
			Util.LogE(TAG, e);
		}
		return v;
	}
	
	/**
	 * Returns the view of the first row whose AED_TYPE or AED_CODE equals code and whose getView
	 * result is not null; returns null for a null code or when nothing matches.
	 */
	public View getViewForProcess(String code) {
		View result=null;
		if (code==null) return result;
		ArrayList<TreeMap<String, String>> arrListe=mAufgabeErledigtFragment.getArrListe();
		for (int i=0; i<arrListe.size(); i++) {
			TreeMap<String, String> tm=arrListe.get(i);
			if (code.equals(tm.get("AED_TYPE")) || code.equals(tm.get("AED_CODE"))) {
				View v=getView(tm);
				if (v!=null) return v;
			}
		}
		return result;
	}
	
	
	/**
	 * Initial Buttons des Tasklists laden
	 * @param vBtn
	 */
	public void initButtons(View vBtn) {
		
		final Button btnAuftragErledigen=(Button)vBtn.findViewById(R.id.BtnAuftragErledigen);
		btnAuftragErledigen.setOnLongClickListener(new View.OnLongClickListener() { 
			@Override
			public boolean onLongClick(View v) {
				boolean isTourAufladen=false;
				try {
					Util.beep();
					int aufFstId=MySQLiteHelper.getInstance().getAuftragsValueInt(mAuftragId, "AUF_FST_ID");
					// For these status ids the button ends the loading step. It sends status
					// GELADEN and returns to the task list instead of finishing the order.
					if (aufFstId==Parameter.FAHRERSTATUS_AM_LADEORT || aufFstId==Parameter.FAHRERSTATUS_GELADEN || aufFstId==Parameter.FAHRERSTATUS_DEPOT_AUFLADEN || aufFstId==Parameter.FAHRERSTATUS_DEPOT_AUFGELADEN) isTourAufladen=true;
					
					// In tour loading states the button sends GELADEN and returns to the task list
					// instead of finishing the order.
					if (isTourAufladen) {
						ButtonFragment.sendFahrerStatus(Parameter.FAHRERSTATUS_GELADEN, mContext, false);
						TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_AUFGABENLISTE);
					} else {
						// allowFinish shows its own message when it refuses. Only after it passes
						// does the confirmation dialog lead to callbackAuftragErledigenOk.
						if (AufgabeErledigtAdapter.allowFinish(mAuftragId, mContext)) {
							Util.showMessage(mContext.getString(R.string.MsgFinishTaskQuestion), mContext.getString(R.string.MsgFinishTaskTitle), v.getContext(), callbackAuftragErledigenOk);
						}
					}
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
		
		final Button btnAuftragForm=(Button)vBtn.findViewById(R.id.BtnAuftragForm);
		btnAuftragForm.setOnLongClickListener(new View.OnLongClickListener() { 
			@Override
			public boolean onLongClick(View v) {
				try {
					Util.beep();
					showAuftragsform(mAuftragId);
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
		
		mBtnSendAsMail=(Button)vBtn.findViewById(R.id.BtnSendMail);
		mBtnSendAsMail.setOnLongClickListener(new View.OnLongClickListener() { 
			@Override
			public boolean onLongClick(View v) {
				try {
					Util.beep();
					// A new field is created for each request and kept in mEtMail, where
					// callbackInputMailaddress reads the address.
					mEtMail=new EditText(mContext);
					mEtMail.setInputType(InputType.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS);
					Util.inputDialog("E-Mail Adresse", "Eingabe", mContext, mEtMail, callbackInputMailaddress);
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
		
		
		Button btnTransportRequest=(Button)vBtn.findViewById(R.id.BtnTransportRequest);
		// The transport-request button is shown only when the MOBILE_TCS_INSTALLATION setting is
		// on.
		boolean isTcs=MySQLiteHelper.getInstance().getSettingsBool("MOBILE_TCS_INSTALLATION");
		btnTransportRequest.setVisibility( (isTcs) ? View.VISIBLE : View.GONE );
		btnTransportRequest.setOnLongClickListener(new View.OnLongClickListener() { 
			@Override
			public boolean onLongClick(View v) {
				try {
					Util.beep();
					MySQLiteHelper mysql=MySQLiteHelper.getInstance();
					int aufId=mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
					mysql.setAuftragsValue(aufId, "AUF_TCS_TRANSPORT_REQ", "J", mContext);
					// Flags the transport request on the current order, sends the transport
					// request status and resets the checks.
					ButtonFragment.sendFahrerStatus(Parameter.FAHRERSTATUS_TRANSPORT_REQUEST, mContext, false); 
					AufgabeErledigtFragment.resetChecks(0);
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
				return true;
			}
		});
		
		// Must come after mBtnSendAsMail is assigned above, because checkVisibility sets that
		// button's visibility.
		checkVisibility();
		
		boolean enabled=(mAuftragId!=0);
		btnAuftragErledigen.setEnabled(enabled);
		btnAuftragForm.setEnabled(enabled);
		mBtnSendAsMail.setEnabled(enabled);  
		
		// In tour mode the finish button's label reflects the order status, either end loading or
		// end unloading, matching the branch taken in its long-click.
		if (Util.isTourMode()) { //Spezialfall für Tour: Aufladen und Abladen
			int aufFstId=MySQLiteHelper.getInstance().getAuftragsValueInt(mAuftragId, "AUF_FST_ID");
			boolean isTourAufladen=(aufFstId==Parameter.FAHRERSTATUS_AM_LADEORT || aufFstId==Parameter.FAHRERSTATUS_GELADEN || aufFstId==Parameter.FAHRERSTATUS_DEPOT_AUFLADEN || aufFstId==Parameter.FAHRERSTATUS_DEPOT_AUFGELADEN);
			btnAuftragErledigen.setText((isTourAufladen) ? mContext.getString(R.string.BtnTourAufladenBeenden) : mContext.getString(R.string.BtnTourAbladenBeenden));
		}
		
	}
	
	/**
	 * Checks in a fixed order: question catalogues, mandatory order fields, then mandatory
	 * completion codes. It returns false at the first failure after showing a dialog that leads to
	 * the missing input, and true otherwise.
	 */
	public static boolean allowFinish(int aufId, Context ctx) {
		boolean ok=true;
		MySQLiteHelper mysql=MySQLiteHelper.getInstance();
		int aufFkaId=mysql.getAuftragsValueInt(aufId, "AUF_FKA_ID");
		String fkaCodes=mysql.getSettings("MOBILE_FRAGENKATALOGE");
		
		// A catalogue set on the order takes precedence; the MOBILE_FRAGENKATALOGE list is only
		// checked when the order has none.
		if (aufFkaId>0) { //Ist ein Fragenkatalog am Auftrag festgelegt, so muss dieser übertragen sein
			boolean isSaved=mysql.isFragenkatalogResponseSaved(aufId, aufFkaId);
			if (!isSaved) {
				informFragenkatalogNotDone(aufFkaId, ctx);
				return false;
			}
		} else if (Util.isNullOrEmpty(fkaCodes)==false) { //Fragenkataloge aus den Einstellungen
			String[] codes=fkaCodes.split(",");
			for (int i=0; i<codes.length; i++) {
				String code=codes[i];
				// Only the part before '=' is used as the catalogue code. For example, "A=x,B"
				// checks catalogues A and B.
				String fkaCode=code.split("=")[0];
				int fkaId=mysql.getFragenkatalogForCode(fkaCode);
				boolean isSaved=mysql.isFragenkatalogResponseSaved(aufId, fkaId);
				if (!isSaved) {
					informFragenkatalogNotDone(fkaId, ctx);
					return false;
				}
			}
		}
		
		String mandatoryFields=mysql.getMandatoryAuftragsfelder();
		if (Util.isNullOrEmpty(mandatoryFields)==false) { //Sind die Pflichtfelder am Auftrag gefüllt?
			String[] fields=mandatoryFields.split(",");
			for (int i=0; i<fields.length; i++) {
				String val=mysql.getAuftragsValue(aufId, fields[i]);
				if (Util.isNullOrEmpty(val)) {
					informMandatoryFieldIsNull(ctx);
					return false;
				}
			}
		}
		
		 //Sind die Pflichtfelder der Erledigung gefüllt?
		int ataId=mysql.getAuftragsValueInt(aufId, "AUF_ATA_GEMELDET_ID");
		// Whether any completion entries exist for the reported activity is passed along when
		// asking for the mandatory completion codes.
		boolean hasEntry=(mysql.getNumAuftragerledigung(ataId)>0);
		String mandatoryErledigung=mysql.getMandatoryAuftragerledigung(hasEntry, ataId);
		if (Util.isNullOrEmpty(mandatoryErledigung)==false) { 
			String[] codes=mandatoryErledigung.split(",");
			
			for (int i=0; i<codes.length; i++) {
				String code=codes[i];
				// Of the mandatory completion codes, only PAID is checked here, against the stored
				// expenses; all other codes pass.
				if ("PAID".equals(code)) {
					boolean hasAuslagen=mysql.checkAuslagen(aufId);
					if (!hasAuslagen) {
						informAuslagenNull(ctx);
						return false;
					}
				}
			}
		}
		
		
		return ok;
	}
	
	/**
	 * Fehlender Fragenkatalog
	 * @param fkaId
	 * @param ctx
	 */
	private static void informFragenkatalogNotDone(final int fkaId, final Context ctx) {
		// Confirming the message switches to the missing catalogue.
		Util.showMessage(ctx.getString(R.string.MsgQuestionsNotFilled), ctx.getString(R.string.MsgNote), ctx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					FragenkatalogFragment.switchToFragenkatalog(fkaId);
					
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
			}
		});
	}
	
	/**
	 * Pflichtfeld nicht gefüllt
	 * @param ctx
	 */
	private static void informMandatoryFieldIsNull(Context ctx) {
		Util.showMessage(ctx.getString(R.string.MsgRefMissingFields), ctx.getString(R.string.MsgNote), ctx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					// Opens the order-details page in edit mode so the missing mandatory field can
					// be filled.
					TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_AUFGABENDETAILS);
					AufgabenDetailsFragment fgmnt=(AufgabenDetailsFragment)TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_AUFGABENDETAILS);
					fgmnt.clickEditAuftrag();
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
			}
		});
	}
	
	/**
	 * Keine Auslagen eingegeben
	 * @param ctx
	 */
	private static void informAuslagenNull(Context ctx) {
		Util.showMessage(ctx.getString(R.string.MsgRefMissingAuslagen), ctx.getString(R.string.MsgNote), ctx, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					mBtnAuslagen.performLongClick();
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
			}
		});
	}
	
	
	/**
	 * Prüft, ob eine PDF des Auftragsformulars vorhanden ist 
	 */
	private void checkVisibility() {
		// The same path is written by getAndShowAuftragsform; the mail button is shown only once
		// that PDF exists.
		String path=Parameter.DIR_INFO+mAuftragId+"/"+"auftrag.pdf";
		boolean exists=new File(path).exists();
		mBtnSendAsMail.setVisibility( (exists) ? View.VISIBLE : View.GONE);
	}
	
	private EditText mEtMail=null;
	private DialogInterface.OnClickListener callbackInputMailaddress = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				String mail=mEtMail.getText().toString();
				// An empty address does nothing, so no mail is sent.
				if (!Util.isNullOrEmpty(mail)) { 
					String path=Parameter.DIR_INFO+mAuftragId+"/"+"auftrag.pdf";
					sendMail(path, mail);
				}
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
		}
	};

	/**
	 * Sende Mail an Kunden
	 * @param attachment
	 * @param to
	 */
	private void sendMail(String attachment, String to) {
		String subject=MySQLiteHelper.getInstance().getSettings("MOBILE_MAIL_TO_CLIENT_SUBJECT");
		if (Util.isNullOrEmpty(subject)) {
			// Without a configured subject, one is built with today's date as dd.MM.yyyy.
			// Variables are replaced in both cases.
			String dStr=new SimpleDateFormat("dd.MM.yyyy").format(new Date());
			subject="Pannenhilfe vom "+dStr;
		}
		subject=Util.replaceVariables(subject);
		
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
	    intent.putExtra(Intent.EXTRA_TEXT, "Mit freundlichen Grüßen");
	    // The order PDF is attached as a file URI, and the user chooses the mail app through the
	    // chooser.
	    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(attachment)));
	    intent.setType("text/plain");
	    mContext.startActivity(Intent.createChooser(intent, "Send email..."));
	}
	
	
	//Listener
	
	/**
	 * Auftrag als erledigt markieren
	 */
	private DialogInterface.OnClickListener callbackAuftragErledigenOk = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			try {
				// Results are collected before mAuftragId is reset below; collecting also copies
				// the live input into the row maps. The server's reply is handled by
				// callbackAuftragErledigt.
				ArrayList<TreeMap<String, String>> arrRow=getAuftragserledigungsDaten();
				HttpTask.doPostList(arrRow, "mobil/auftrag/"+mAuftragId+"/erledigt", mContext, true, callbackAuftragErledigt);
				
				MySQLiteHelper mysql=MySQLiteHelper.getInstance();
				mysql.auftragErledigt(mAuftragId);
				// resetChecks returns the row list that is used further down to find the temporary
				// images to delete.
				ArrayList<TreeMap<String, String>> arrListe=AufgabeErledigtFragment.resetChecks(0);
				// The finished status is not sent in tour mode.
				if (!Util.isTourMode()) ButtonFragment.sendFahrerStatus(Parameter.FAHRERSTATUS_ERLEDIGT, mContext, false);
				
				new Document(mContext).syncSignature();
				
				TowingFragment.INSTANCE.auftragSelected(0L);
				Toast.makeText(MainActivity.INSTANCE, "Der Auftrag '"+mAuftragId+"' ist erledigt und wird aus der Liste entfernt!", Toast.LENGTH_LONG).show();
				
				TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_AUFGABENLISTE);
				
				// Deletes the temporary damage and signature images, using the same "ohne" default
				// for the code as getView.
				for (int i=0; i<arrListe.size(); i++) {
					TreeMap<String, String> tm=arrListe.get(i);
					String type=tm.get("AED_TYPE");
					if ("SIGNATURE".equals(type) || "CAR".equals(type)) {
						String code=tm.get("AED_CODE");
						if (Util.isNullOrEmpty(code)) code="ohne";
						deleteTempImage(mAuftragId, ("CAR".equals(type) ? "damage_" : "signature_")+code);
					}
				}
				
				// Optional: clears the current vehicle both locally and on the server.
				if (mysql.getSettingsBool("MOBILE_RESET_FAHRZEUG_ON_FINISH_TASK")) {
					mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG, "");
					HttpTask.doPost(null, "mobil/fahrzeug/0", mContext, true, Util.callbackHttp);
					TowingFragment.INSTANCE.refreshSpFahrzeug();
				}
				
				// With the order id at 0, the rebuild disables every row and readInput skips
				// collecting.
				mAuftragId=0;
				mInstance.notifyDataSetChanged(); //Sperre alles, wenn kein Auftrag selektiert ist
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
		}
	};

	
	/**
	 * Auftrag nach Rückmeldung aus der Liste löschen
	 */
	public static IfHttpCallback callbackAuftragErledigt = new IfHttpCallback() {
		// On success the order id returned by the server is removed locally; on failure a
		// no-internet message is shown. In both cases the task list is refreshed on the UI thread.
		public void httpProcessed(TreeMap<String, String> data, final Exception except) {
			try {
				if (except == null) {
					int aufId=Util.getInt(data.get("AUF_ID"));
					
					MySQLiteHelper mysql=MySQLiteHelper.getInstance();
					mysql.removeAuftrag(aufId);
				} else { 

					Util.showMessage(MainActivity.mContext.getString(R.string.MsgNoInternet), MainActivity.mContext.getString(R.string.MsgNoInternetTitle), MainActivity.INSTANCE, null);
				}
				if (MainActivity.INSTANCE!=null) MainActivity.INSTANCE.runOnUiThread(new Runnable() {
					public void run() {
						TowingFragment.INSTANCE.refreshAuftragListe();
					}
				});
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
		}
	};
	

	// Listener CheckBox
	private OnCheckedChangeListener ListenerChkBox = new OnCheckedChangeListener() {
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The tag is the row map set when the checkbox was built, so the change goes straight
			// into that row's AED_RESULT.
			TreeMap<String, String> tm=(TreeMap<String, String>)buttonView.getTag();
			tm.put("AED_RESULT", (isChecked) ? "J" : "N");
		}
	};
	
	/**
	 * Button für Taetigkeiten
	 */
	private OnLongClickListener OnLongClickBtnTae = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnTAE: ...........................");
				Util.beep();
				Intent intent = new Intent(mContext, ActionCodeActivity.class);
				// Started through the fragment so the result returns to the fragment. The rebuild
				// that follows runs right away, not when the activity returns.
				mAufgabeErledigtFragment.startActivityForResult(intent, Parameter.RES_BTNACTIONCODE);
				mInstance.notifyDataSetChanged();
	        } catch (Exception e) {
	            Util.LogE(TAG, e);
	        }
			return true;
		}
	};
	
	
	
	/**
	 * Button für Fotos
	 */
	private OnLongClickListener OnLongClickBtnFoto = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnFoto: ...........................");
				Util.beep();
				// The static photo counter is reset before the camera opens.
				CameraActivity.NUM_FOTO=0;
				Intent intent = new Intent(mContext, CameraActivity.class);
				mAufgabeErledigtFragment.startActivityForResult(intent, Parameter.RES_BTNFOTO);
				mInstance.notifyDataSetChanged();
	        } catch (Exception e) {
	            Util.LogE(TAG, e);
	        }
			return true;
		}
	};
	
	/**
	 * Button für Tagebuch
	 */
	private OnLongClickListener OnLongClickBtnTagebuch = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnTagebuch: ...........................");
				Util.beep();
				Intent intent = new Intent(mContext, MediaActivity.class);
				mAufgabeErledigtFragment.startActivityForResult(intent, Parameter.RES_BTNTAGEBUCH);
				mInstance.notifyDataSetChanged();
	        } catch (Exception e) {
	            Util.LogE(TAG, e);
	        }
			return true;
		}
	};
	
	/**
	 * Button für Auslagen
	 */
	private OnLongClickListener OnLongClickBtnPayments = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnAuslagen: ...........................");
				Util.beep();
				AuslagenDlg dlg = new AuslagenDlg(mInstance);
				dlg.setTargetFragment(mAufgabeErledigtFragment, 0);
				dlg.show(mAufgabeErledigtFragment.getFragmentManager(), "Weitere Auslage");
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
			return true;
		}
	};
	
	/**
	 *  Button für Inkasso
	 */
	private OnLongClickListener OnLongClickBtnCash = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnInkasso: ...........................");
				Util.beep();
				final MySQLiteHelper mysql=MySQLiteHelper.getInstance();
				
				String s=Util.getString(mysql.getAuftragsValue(mAuftragId, "AUF_INKASSO"));
				String waehrung=Util.getString(mysql.getAuftragsValue(mAuftragId, "AUF_INKASSO_WAEHRUNG"));
				String bemerkung=Util.getString(mysql.getAuftragsValue(mAuftragId, "AUF_INKASSO_BEMERKUNG"));
				if (Util.isNullOrEmpty(waehrung)) waehrung=mysql.getSettings("MOBILE_DEFAULT_CURRENCY");
				boolean isBar=true;
				
				// The payment kind is stored as a prefix of the remark. For example, "EC: Karte"
				// gives EC with the remark "Karte"; with no prefix, cash is preselected. The
				// prefix is added back when saving.
				if (bemerkung.startsWith("BAR:")) {
					isBar=true;
					bemerkung=bemerkung.substring(4).trim();
				} else if (bemerkung.startsWith("EC:")) {
					isBar=false;
					bemerkung=bemerkung.substring(3).trim();
				}
				
				LinkedHashMap<String, View> tm=new LinkedHashMap<String, View>();
				View vBetrag=UtilView.buildView("AUF_INKASSO", "Betrag", "NUMBER", null, null, Util.formatDecimal(s), null, null, MainActivity.INSTANCE, tm);
				View vWaehrung=UtilView.buildView("AUF_INKASSO_WAEHRUNG", "Währung", "TEXT", null, null, waehrung, null, null, MainActivity.INSTANCE, tm);
				View vBemerkung=UtilView.buildView("AUF_INKASSO_BEMERKUNG", "Bemerkung", "TEXT", null, null, bemerkung, null, null, MainActivity.INSTANCE, tm);
				LinearLayout ll=new LinearLayout(mContext);
				ll.setOrientation(LinearLayout.VERTICAL);
				ll.setPadding(5, 5, 5, 50);
				ll.addView(vBetrag);
				ll.addView(vWaehrung);
				ll.addView(vBemerkung);
				
				final EditText etBetrag=(EditText)tm.get("AUF_INKASSO");
				final EditText etWaehrung=(EditText)tm.get("AUF_INKASSO_WAEHRUNG");
				final EditText etBemerkung=(EditText)tm.get("AUF_INKASSO_BEMERKUNG");
				
				etWaehrung.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				
				RadioGroup rg=new RadioGroup(mContext);
				rg.clearCheck();
				rg.setOrientation(LinearLayout.HORIZONTAL);
				RadioButton rbBar=new RadioButton(mContext);
				rbBar.setText("BAR");
				rbBar.setWidth(200);
				rbBar.setTextSize(18f);
				rg.addView(rbBar);
				RadioButton rbEC=new RadioButton(mContext);
				rbEC.setText("EC");
				rbEC.setWidth(200);
				rbEC.setTextSize(18f);
				rg.addView(rbEC);
				rg.check((isBar) ? rbBar.getId() : rbEC.getId());
				ll.addView(rg);
				final RadioButton frbEC=rbEC;
				
				Util.inputDialog(null, "Inkasso", mContext, ll, new DialogInterface.OnClickListener() {
					@Override 
					public void onClick(DialogInterface dialog, int which) {
						try {
							// A decimal comma is accepted: "12,50" parses as 12.5 and is stored as
							// "12.5". Unparsable input throws here, so nothing is saved.
							Float val=Float.parseFloat(etBetrag.getText().toString().replaceAll(",", "."));
							String bem=etBemerkung.getText().toString();
							bem=((frbEC.isChecked()) ? "EC: " : "BAR: ") + bem;
							
							mysql.setAuftragsValues(mAuftragId, new String[] {"AUF_INKASSO", "AUF_INKASSO_WAEHRUNG", "AUF_INKASSO_BEMERKUNG"}, new String[] {String.valueOf(val), etWaehrung.getText().toString(), bem}, mContext);
							mInstance.notifyDataSetChanged();
						} catch (Exception e) {
							 Util.LogE(TAG, e);
						}
					}
				});
				
				
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
			return true;
		}
	};
	
	/**
	 *  Button für Stellplatz
	 */
	private OnLongClickListener OnLongClickBtnStellplatz = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnStellplatz: ...........................");
				Util.beep();
				// The current GPS location is handed to the shared parking-space check.
				Location loc=GPSLogService.getCurrentLocation(mContext);
				ButtonFragment.checkStellplatz(loc, false, mContext);
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
			return true;
		}
	};
	
	
	/**
	 * Button für Adressen
	 */
	private OnLongClickListener OnLongClickBtnAdressen = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			try {
				Log.i("ACTION", "ERLEDIGUNG: Button: BtnAdressen: ...........................");
				Util.beep();
				AddressDlg dlg = new AddressDlg(mInstance);
				dlg.setTargetFragment(mAufgabeErledigtFragment, 0);
				dlg.show(mAufgabeErledigtFragment.getFragmentManager(), "Weitere Adressen");
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
			return true;
		}
	};
	

	/**
	 * Per Button manuelle das Auftragsformular übertragen
	 * 
	 * @throws Exception
	 */
	private void showAuftragsform(final int aufId) throws Exception {
		// The user can cancel the wait dialog; it is dismissed when the document request answers.
		final ProgressDialog dlg=ProgressDialog.show(mContext, "Bitte warten", "Das Formular wird geladen..", true);
		dlg.setCancelable(true);
		
		new Document(mContext).syncSignature();
		
		ArrayList<TreeMap<String, String>> arrRow=getAuftragserledigungsDaten();
		// The form is fetched after the post answers, whether or not the post succeeded, with a 2
		// s wait on a separate thread so the UI thread is not blocked.
		HttpTask.doPostList(arrRow, "mobil/auftrag/"+mAuftragId+"/showform", mContext, false, new IfHttpCallback() {
			public void httpProcessed(TreeMap<String, String> data, final Exception except) {
				try {
					new Thread(new Runnable() { 
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								getAndShowAuftragsform(aufId, dlg);
							} catch (Exception e) { }
						}
					}).start();
				} catch (Exception e) {
					Util.LogE(TAG, e);
				}
			}
		});
		
		
	}
	
	private void getAndShowAuftragsform(final int aufId, final ProgressDialog dlg) {
		// On success the DOC_DOCUMENT payload is written to auftrag.pdf and opened, and
		// checkVisibility then shows the mail button.
		HttpTask.getRow("dokument/auftrag/"+aufId+"/dokument", null, mContext, new IfHttpCallback() {
			public void httpProcessed(TreeMap<String, String> data, final Exception except) {
				if (dlg!=null) dlg.dismiss();
				if (except==null) {
					try {
						String path=Parameter.DIR_INFO+aufId+"/"+"auftrag.pdf";
						File f=new File(path);
						Document.writeFile(path, data.get("DOC_DOCUMENT"));
						Document.openPdf(f, mAufgabeErledigtFragment, Parameter.RES_AUFTRAGSFORM);	
						checkVisibility();
					} catch (Exception e) {
						Util.LogE(TAG, e);
					}
				} else {
					Util.showMessage(mContext.getString(R.string.MsgTaskFormNotAvailable), mContext.getString(R.string.MsgTaskFormTitle), mContext, null);
				}
			}
		});
	}
	
	
	
	
	
	/**
	 * Baut die Antworten zu allen Auftragserledigungspunkten 
	 * @throws Exception
	 */
	public ArrayList<TreeMap<String, String>> getAuftragserledigungsDaten() throws Exception {
		// Builds one map per row with AUE_AED_ID, URL-encoded AUE_TEXT, AUE_CODE and AUE_RESULT;
		// signature rows get no AUE_RESULT.
		ArrayList<TreeMap<String, String>> arrRow=new ArrayList<TreeMap<String, String>>();
		
		final ArrayList<TreeMap<String, String>> arrListe=mAufgabeErledigtFragment.getArrListe();
		
		for (int i=0; i<arrListe.size(); i++) {
			final TreeMap<String, String> data=arrListe.get(i);
			TreeMap<String, String> tm=new TreeMap<String, String>();
			String type=data.get("AED_TYPE");
			
			String key=data.get("AED_CODE");
			if (Util.isNullOrEmpty(key)) key="ID_"+data.get("AED_ID");

			// A stored result from a row without an input view is sent URL-encoded as well.
			String result=data.get("AED_RESULT");
			
			// Rows with a live input view take its trimmed value. The plain value is stored in
			// AED_RESULT, and only the copy sent in the list is URL-encoded.
			if (mTmViewsCols!=null && mTmViewsCols.containsKey(key)) {
				View v=mTmViewsCols.get(key);
				result=Util.getString(UtilView.getResponseFromView(v)).trim();
				data.put("AED_RESULT", result);
				result=URLEncoder.encode(result, "UTF-8");
			} else if (result!=null) result=URLEncoder.encode(result, "UTF-8");
			
			String s=URLEncoder.encode(data.get("AED_TEXT"), "UTF-8");
			tm.put("AUE_AED_ID", data.get("AED_ID"));
			tm.put("AUE_TEXT", s);
			tm.put("AUE_CODE", data.get("AED_CODE"));
			if (!"SIGNATURE".equals(type)) {
				// A row without any result is sent as "N", for example a PAID row with no
				// expenses.
				if (result==null) result="N";
				tm.put("AUE_RESULT", result);
			}
			arrRow.add(tm);
		}
		return arrRow; 
	}
}
