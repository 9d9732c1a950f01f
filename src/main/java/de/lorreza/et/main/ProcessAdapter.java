/*
 * Drives a step-by-step work process for the current order, shown as a list of steps plus a panel
 * for the step in progress. Each step is a TreeMap row whose PCD_POS orders it, PCD_TEXT labels it
 * and PCD_TYPE selects the control that buildActionView puts in the panel. mStep and mStepDone are
 * the shared state: the constructor derives them from the stored process position, nextStep moves
 * them and stores progress, and setCurrentAction and getView redraw from them. The owning
 * ProcessFragment's forward button is switched on or off as each step needs.
 */
package de.lorreza.et.main;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class ProcessAdapter extends BaseAdapter {
	/**
	 * Set by every constructor call, so it points at the most recently built adapter, which
	 * notifyChanged and nextStep refresh.
	 */
	private static ProcessAdapter mInstance;
	private static String TAG    = "AUFGABE_ERLEDIGT";
	/**
	 * Index of the step in the action panel; it equals the list size once every step is passed,
	 * which setCurrentAction shows as finished.
	 */
	private int mStep            = 0;
	/**
	 * Index of the last finished step, -1 for none; rows up to it get a check mark, and status
	 * buttons are disabled while mStep is not above it.
	 */
	private int mStepDone        = -1;
	private TextView mTvCurrAction = null;
	private LinearLayout mLLCurrAction = null;
	private ButtonFragment mBtnFragment = null;
	private AufgabeErledigtAdapter mAufgabeErledigtAdapter = null;
	Context                    mContext;
	LayoutInflater             mInflater;	
	private ArrayList<TreeMap<String, String>> mArrListe;
	private ProcessFragment mProcessFragment;

	public ProcessAdapter(Context context, ArrayList<TreeMap<String, String>> arr, int processPos, ProcessFragment fragment, TextView tvCurrAction, LinearLayout llCurrAction) {
		mInstance = this;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mArrListe = arr;
		mProcessFragment = fragment;
		mTvCurrAction = tvCurrAction;
		mLLCurrAction = llCurrAction;
		// Forward stays off until the current step's control allows it; setCurrentAction below may
		// switch it on at once.
		mProcessFragment.setBtnForwardEnabled(false);
		
		if (arr != null) {
			// Marks each leading step whose PCD_POS is at most processPos as done and stops at the
			// first larger one. Example: positions 10, 20, 30 with processPos 20 give mStepDone 1
			// and mStep 2; with processPos 30 the loop runs out, leaving mStep 3.
			for (int i=0; i<arr.size(); i++) {
				if (processPos < Util.getInt(arr.get(i).get("PCD_POS"))) {
					mStep = i;
					break;
				}
				mStepDone = i;
				mStep = i + 1;
			}
		}	
		setCurrentAction();
	}

	/**
	 * Only swaps the list; nothing is redrawn until notifyDataSetChanged or nextStep runs.
	 */
	public void updateData(ArrayList<TreeMap<String, String>> arr) {
		mArrListe = arr;
	}
	
	/**
	 * Does nothing before the first adapter exists.
	 */
	public static void notifyChanged() {
		if (mInstance != null)
			mInstance.notifyDataSetChanged();
	}
	
	public void nextStep(boolean forward) {
		// Forward is enabled when stepping back or when moving forward among steps already
		// finished. Example: mStepDone 2, mStep 0, forward gives true.
		mProcessFragment.setBtnForwardEnabled(mStep < mStepDone || !forward);
		// The first forward move past the last finished step marks it done and stores its PCD_POS
		// as the order's AUF_PROCESS_POS, which the constructor reads back next time.
		if ((mStep > mStepDone) && forward) {
			mStepDone = mStep;
			MySQLiteHelper mysql = MySQLiteHelper.getInstance();
			int aufId      = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
		    mysql.setAuftragsValue(aufId, "AUF_PROCESS_POS", mArrListe.get(mStep).get("PCD_POS"), mContext);			
		}
		// A forward call advances up to the list size; every other call steps back, never below 0.
		if (forward && mStep < mArrListe.size())
			mStep++;
		else
			if (mStep > 0)
				mStep--;
		// Both the panel and the list rows read mStep, so both are redrawn after it changes.
		setCurrentAction();
		mInstance.notifyDataSetChanged();
	}

	private void setCurrentAction() {
		mLLCurrAction.removeAllViews();		
		
		if (mArrListe != null) {
			// Past the last step the finished text is shown without a control; a null list leaves
			// the panel empty.
			if (mStep < mArrListe.size()) {
				TreeMap<String, String> tm = mArrListe.get(mStep);
			    mTvCurrAction.setText(tm.get("PCD_TEXT"));
			    String btnName = tm.get("PCD_TYPE");
			    View v = buildActionView(btnName);
				if (v != null)
					mLLCurrAction.addView(v);				
			} else
				mTvCurrAction.setText("FERTIG!");
		}		
	}
	
	private void actionStarted() {
		MySQLiteHelper mysql = MySQLiteHelper.getInstance();
		int aufId            = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
	    mysql.setAuftragsValue(aufId, "AUF_PROCESS_POS", String.valueOf(mStep), mContext);				
	}
	
	/**
	 * Tries in order: a copy of the same-named button from the ButtonFragment page, a
	 * questionnaire button for FK_ codes, a page-switch button, a driver-status button, then a
	 * view from the task-completion adapter. An empty type returns null and enables forward at
	 * once; a type nothing matches also returns null.
	 */
	private View buildActionView(String btnName) {
		View v = null;
		if (Util.isNullOrEmpty(btnName)) {
			mProcessFragment.setBtnForwardEnabled(true);
		} else {
			Button button = new Button(mContext);
			v = button;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(320, 170);
			button.setLayoutParams(params);
			button.setWidth(160);
			button.setHeight(110);
			
			// Looked up once and cached; a null result is retried on the next call. Its view must
			// exist for getButton to find the original.
			if (mBtnFragment == null)
				mBtnFragment = (ButtonFragment) TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_BUTTONS); 
			if ((mBtnFragment != null) && (mBtnFragment.getView() != null)) {
				final Button btnOrig = mBtnFragment.getButton(btnName);
				if (btnOrig != null) {
					button.setText(btnOrig.getText());
					// Index 1 of getCompoundDrawables is the top drawable, so the copy shows the
					// original's icon above its text.
					button.setCompoundDrawables(null, btnOrig.getCompoundDrawables()[1], null, null);
					button.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							try {
								Util.beep();
								// Runs the original's long-click action and then allows forward;
								// the step does not advance by itself.
								btnOrig.performLongClick();
								mProcessFragment.setBtnForwardEnabled(true);
							} catch (Exception e) {
								Util.LogE(TAG, e);
							} 
							return true;
						}
					});
					return button;
				}
			}
			
			if (btnName.startsWith("FK_")) {   //Button Fragenkatalog
				MySQLiteHelper mysql = MySQLiteHelper.getInstance();
				// The part after the FK_ prefix is the questionnaire code; an id of 0 or less
				// falls through to the page and status checks.
				final int fkaId = mysql.getFragenkatalogForCode(btnName.substring(3));				
				if (fkaId > 0) {
					mProcessFragment.setBtnForwardEnabled(true);
					button.setText("?");
					button.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							try {
								Util.beep();
								FragenkatalogFragment.switchToFragenkatalog(fkaId);
							} catch (Exception e) {
								Util.LogE(TAG, e);
							} 
							return true;
						}
					});					
					return button;
				}
			} 
			
			Resources res = mContext.getResources();
			String txt    = null;
			int page      = 0;
			// PAGE_ codes switch the pager to that page and advance the step in one long click.
			if ("PAGE_DET".equals(btnName)) {
				txt = res.getString(R.string.AuftragDetailsTitle);
				page = TowingFragment.POS_DET;
			} else
				if ("PAGE_LST".equals(btnName)) {
					txt = res.getString(R.string.AuftragListTitle);
					page = TowingFragment.POS_LST;
				} else
					if ("PAGE_ERL".equals(btnName)) {
						txt = res.getString(R.string.AuftragErledigen);
						page = TowingFragment.POS_ERL;
					}
		
			if (txt != null) {
				final int idx = page;
				button.setText(txt);
				button.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {						
						try {
							Util.beep();
							TowingFragment.INSTANCE.selectPageByIndex(idx);
							nextStep(true);
						} catch (Exception e) {
							Util.LogE(TAG, e);
						} 
						return true;
					}
				});	
			} else {
				txt          = null;
				int fahrerstatus = 0;
				// Several STATUS_ codes share a label, e.g. STATUS_AM_LADEORT and
				// STATUS_DEPOT_AUFLADEN both use TxtStartLoading, but each sends its own driver
				// status.
				if ("STATUS_AM_LADEORT".equals(btnName)) {
					txt        = res.getString(R.string.TxtStartLoading);
					fahrerstatus = Parameter.FAHRERSTATUS_AM_LADEORT;
				} else
					if ("STATUS_GELADEN".equals(btnName)) {
						txt        = res.getString(R.string.TxtEndLoading);
						fahrerstatus = Parameter.FAHRERSTATUS_GELADEN;
					} else
						if ("STATUS_DEPOT_ABLADEN".equals(btnName)) {
							txt        = res.getString(R.string.TxtStartUnloadingDepot);
							fahrerstatus = Parameter.FAHRERSTATUS_DEPOT_ABLADEN;
						} else
							if ("STATUS_DEPOT_ABGELADEN".equals(btnName)) {
								txt        = res.getString(R.string.TxtEndUnloadingDepot);
								fahrerstatus = Parameter.FAHRERSTATUS_DEPOT_ABGELADEN;
							} else
								if ("STATUS_DEPOT_AUFLADEN".equals(btnName)) {
									txt        = res.getString(R.string.TxtStartLoading);
									fahrerstatus = Parameter.FAHRERSTATUS_DEPOT_AUFLADEN;
								} else
									if ("STATUS_DEPOT_AUFGELADEN".equals(btnName)) {
										txt        = res.getString(R.string.TxtEndLoading);
										fahrerstatus = Parameter.FAHRERSTATUS_DEPOT_AUFGELADEN;
									} else
										if ("STATUS_AM_ABLADEORT".equals(btnName)) {
											txt        = res.getString(R.string.TxtStartUnloadingTarget);
											fahrerstatus = Parameter.FAHRERSTATUS_AM_ABLADEORT;
										} else
											if ("STATUS_ABGELADEN".equals(btnName)) {
												txt        = res.getString(R.string.TxtEndUnloadingTarget);
												fahrerstatus = Parameter.FAHRERSTATUS_ABGELADEN;
						
											} else
												if ("STATUS_EINSATZKLAR".equals(btnName)) {
													txt        = res.getString(R.string.BtnStatus1);
													fahrerstatus = Parameter.FAHRERSTATUS_EINSATZKLAR;
												} else
													if ("STATUS_ZUM_EINSATZORT".equals(btnName)) {
														txt        = res.getString(R.string.BtnStatus3);
														fahrerstatus = Parameter.FAHRERSTATUS_ZUM_EINSATZORT;
													} else
														if ("STATUS_AM_EINSATZORT".equals(btnName)) {
															txt        = res.getString(R.string.BtnStatus4);
															fahrerstatus = Parameter.FAHRERSTATUS_AM_EINSATZORT;
														} else
															if ("STATUS_ZUM_ZIEL".equals(btnName)) {
																txt        = res.getString(R.string.BtnStatus7);
																fahrerstatus = Parameter.FAHRERSTATUS_ZUM_VERBRINGUNGSORT;
															} else
																if ("STATUS_AM_ZIEL".equals(btnName)) {
																	txt        = res.getString(R.string.BtnStatus8);
																	fahrerstatus = Parameter.FAHRERSTATUS_AM_VERBRINGUNGSORT;
																} else
																	if ("STATUS_RUECKFAHRT".equals(btnName)) {
																		txt        = res.getString(R.string.BtnStatusRueckfahrt);
																		fahrerstatus = Parameter.FAHRERSTATUS_RUECKFAHRT;
																	} else
																	   if ("STATUS_ERLEDIGT".equals(btnName)) {
																		   txt        = res.getString(R.string.BtnCompleted);
																		   fahrerstatus = Parameter.FAHRERSTATUS_ERLEDIGT;
																	   } 
		
				if (txt != null) {
					final  int fhrstatus = fahrerstatus;
					button.setText(txt);
					button.setEnabled(mStep > mStepDone);
					button.setOnLongClickListener(new View.OnLongClickListener() {
				     	@Override
				    	 public boolean onLongClick(View v) {
				    		 try {
				    			 Util.beep();
				    			 // Advancing through nextStep also stores the step as done.
				    			 ButtonFragment.sendFahrerStatus(fhrstatus, mContext, false);
						         nextStep(true);
				    		 } catch (Exception e) {
				    			 Util.LogE(TAG, e);
				    		 } 
				     		 return true;
				     	 }
					});
				} else {
					// Other types go to the task-completion adapter, taken from the pager page or
					// a newly added fragment tagged ID_ERL, fetched once and reused.
					if (mAufgabeErledigtAdapter == null) {
						AufgabeErledigtFragment frag = (AufgabeErledigtFragment) TowingFragment.INSTANCE.getPage(TowingFragment.PAGE_AUFGABEERLEDIGT);
						if (frag == null) {
							frag = new AufgabeErledigtFragment();
		      				FragmentTransaction ft = mProcessFragment.getFragmentManager().beginTransaction();
		      				ft.add(frag, "ID_ERL").commit();
						}
						if (frag != null)
							mAufgabeErledigtAdapter = frag.getAdapterAndInit(mContext);
					}
					if (mAufgabeErledigtAdapter != null) {
						// A view returned for this type becomes the control and forward is
						// enabled; otherwise null is returned and the panel stays empty.
						v = mAufgabeErledigtAdapter.getViewForProcess(btnName);
						if (v != null) {
							mProcessFragment.setBtnForwardEnabled(true);
							return v;
						}
					}
					v = null;
				}
			}
		}
		return v;
	}


	@Override
	public int getCount() {
		return mArrListe == null ? 0 : mArrListe.size();
	}

	@Override
	public Object getItem(int position) {
		return mArrListe.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v = null;
		try {
			if (mInflater != null) {
				TreeMap<String, String> tm = mArrListe.get(position);
				String s   = tm.get("PCD_TYPE");
				String txt = tm.get("PCD_TEXT");
				txt = (position + 1) + ". " + txt;					
				ImageView img = new ImageView(mContext);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(80, 80);
			    img.setLayoutParams(params);			
				if (position <= mStepDone)
				    img.setBackgroundResource(R.drawable.select);
				
				TextView tv = new TextView(mContext);
				tv.setText(txt);
				tv.setTextSize(20);
				tv.setPadding(30, 15, 5, 5);
				tv.setGravity(android.view.Gravity.CENTER_VERTICAL);
				LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, (float)16.0);
				tv.setLayoutParams(params1);
				
				v = new LinearLayout(mContext);
				v.setOrientation(LinearLayout.HORIZONTAL);
				v.setPadding(5, 5, 5, 5);
				v.addView(img);
				v.addView(tv);

				v.setBackgroundColor(position == mStep ? Color.parseColor("#81DAF5") : Color.parseColor("#F5D0A9"));												
			}
		} catch (Exception e) {
			Util.LogE(TAG, e);
		}
		return v;
	}
}
