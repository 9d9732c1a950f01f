/*
 * Builds and drives the main button panel for the current order. onCreateView inflates one of two
 * layouts and wires a long-click handler on each button. It then rearranges buttons for tour mode
 * and for the MOBILE_BUTTON_VISIBILITY setting, creates the extra status buttons and calls
 * refreshButtons last. The current order id and driver status are read from MySQLiteHelper
 * settings on each use, and sendFahrerStatus writes a new status back there after posting it.
 * Dialog callbacks and onActivityResult read widgets and files that the click handlers stored in
 * fields just before.
 */
package de.lorreza.et.main;

import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.SmsManager;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import de.lorreza.et.SettingsActivity;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.MyStellplatz;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.base.UtilView;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.et.obd2.OBD2Activity;
import de.lorreza.lib.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;

/**
 * Handlers never keep the order id. Each one reads SETTING_CURRENT_AUFTRAG when it runs, so a
 * change of order made elsewhere takes effect on the next click without rebuilding the view.
 */
public class ButtonFragment extends Fragment {

    private static String TAG = "ButtonFragment";

    /**
     * Taken from the inflater in onCreateView. Every handler, dialog and callback in this class
     * builds its widgets and intents with it.
     */
    Context mContext;
    /**
     * Set by refreshButtons, which onCreateView calls last, so it points at the fragment that most
     * recently refreshed. Several handlers start activities through it, so their results arrive in
     * that fragment's onActivityResult.
     */
    private static ButtonFragment INSTANCE;
    private boolean mIsTour = false;
    private TextView mTvStatInfo;
    /**
     * Listing of the order's info directory, kept from the BtnInfo click so InfoSelectionListener
     * can map the chosen index back to a file.
     */
    private File[] mInfoFiles;
    /**
     * Last info PDF handed to Document.openPdf with RES_PDF_OPENED. onActivityResult offers it for
     * mail when the file still exists.
     */
    private File mInfoFileOpenend = null;

    /**
     * Phone numbers cached from the order row by refreshButtons. The dial handlers and the SMS
     * handler use these copies, so they are only as current as the last refresh.
     */
    private String mTelefon1;
    private String mTelefon2;
    private String mTelStandort;
    private String mTelZiel;

    private Button mBtnFolgeleistung;
    private Button mBtnFoto;
    private Button mBtnFotoView;
    private Button mBtnVideo;
    private Button mBtnAuftragNeu;
    private Button mBtnTagebuch;
    private Button mBtnKundeAnrufenTel1;
    private Button mBtnKundeAnrufenTel2;
    private Button mBtnTelStandort;
    private Button mBtnTelZiel;
    private Button mBtnDispoAnrufen;
    private Button mBtnStatEinsatzklar;
    private Button mBtnStatEinsatzklarBasis;
    private Button mBtnStatZurEinsatzstelle;
    private Button mBtnStatAnEinsatzstelle;
    private Button mBtnStatZumZiel;
    private Button mBtnStatAmZiel;
    private Button mBtnStatRueckfahrt;
    private Button mBtnStatPause;
    private Button mBtnStatErledigt;
    private Button mBtnNavEinsatzort;
    private Button mBtnNavZiel;
    private Button mBtnZielEingeben;
    private Button mBtnInfo;
    private Button mBtnShowMap;
    private Button mBtnSyncOld;
    private Button mBtnSyncAuftrag;
    private Button mBtnOBD;
    private Button mBtnComment;
    private Button mBtnSyncFoto;
    private Button mBtnKundeSMS;
    private Button mBtnActionCode;
    private Button mBtnSyncTransport;
    private Button mBtnDocuments;
    private Button mBtnOffer;

    /**
     * Document templates loaded on the first BtnDocuments click and reused afterwards.
     * DocumentSelectionListener indexes into the same list the dialog names were built from.
     */
    private ArrayList<TreeMap<String, String>> mArrLeistungsnachweis;

    /**
     * Container for the generated status buttons. It must be assigned before addADACButtons runs,
     * because that method appends every new button to it.
     */
    private LinearLayout mLLAdacStatus;

    /**
     * Shared by the target dialog and the offer dialog. Each handler replaces it with a new
     * EditText before showing its dialog, and the matching callback reads whichever instance is
     * current.
     */
    private EditText mEtZiel;
    /**
     * Widgets of the comment dialog, created anew on each click and read by callbackComment when
     * the dialog is confirmed.
     */
    private EditText mEtInfo;
    private CheckBox mChkForCustomer;
    private CheckBox mChkIntern;

    /**
     * Maps keys from MOBILE_BUTTON_VISIBILITY (TEL_1, STATUS_3, ZEILE_1, TITEL_A and so on) to
     * views. It is filled once per fragment instance and only when that setting is non-empty, so
     * getButton returns null otherwise.
     */
    private Hashtable<String,View> mHtBtn;

    /**
     * Status id to caption for the generated status buttons. LinkedHashMap keeps insertion order,
     * which is also the order in which the buttons are added to the layout.
     */
    LinkedHashMap<String,String> mHm = null;
    /**
     * Status id string to button, covering the fixed status buttons and the generated ones.
     * refreshADACStatus shows exactly the buttons whose keys it lists and hides the rest.
     */
    HashMap<String,Button> mHmBtn = null;

    public static ButtonFragment getInstance(){
        return INSTANCE;
    }

    /**
     * Re-reads the current order and status from the settings table and updates enablement,
     * captions and the status display. Everything runs in one try, so an exception from any step
     * is logged and the later steps, including refreshStatus, are skipped.
     */
    public void refreshButtons() {
        try {
            INSTANCE = this;
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
            int fstId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS);
            // An order id of 0 means no active order. An id whose row cannot be loaded is treated
            // the same way just below.
            boolean hasAuftrag = (aufId != 0);
            if (hasAuftrag) {
                TreeMap<String, String> tm = mysql.getAuftragAllFields(aufId);
                if (tm == null) {
                    hasAuftrag = false;
                }
                else {
                    String zielOrt = tm.get("AUF_VERBRINGUNGSORT");
                    mBtnNavZiel.setEnabled(!Util.isNullOrEmpty(zielOrt));
                    mTelefon1 = tm.get("AUF_TELEFON1");
                    mBtnKundeAnrufenTel1.setEnabled(!Util.isNullOrEmpty(mTelefon1));
                    // The SMS is sent to the first phone number, so its button follows the first
                    // call button's enabled state.
                    mBtnKundeSMS.setEnabled(mBtnKundeAnrufenTel1.isEnabled());
                    mTelefon2 = tm.get("AUF_TELEFON2");
                    mBtnKundeAnrufenTel2.setEnabled(!Util.isNullOrEmpty(mTelefon2));
                    mTelStandort = tm.get("AUF_TELEFON3");
                    mBtnTelStandort.setEnabled(!Util.isNullOrEmpty(mTelStandort));
                    mTelZiel = tm.get("AUF_TELEFON4");
                    mBtnTelZiel.setEnabled(!Util.isNullOrEmpty(mTelZiel));
                }
            }
            // Reached for both the 0 id and the missing row. Every order-dependent button is
            // disabled; the cached phone fields keep their previous values.
            if (!hasAuftrag) {
                mBtnNavZiel.setEnabled(false);
                mBtnKundeAnrufenTel1.setEnabled(false);
                mBtnKundeAnrufenTel2.setEnabled(false);
                mBtnTelStandort.setEnabled(false);
                mBtnTelZiel.setEnabled(false);
                mBtnKundeSMS.setEnabled(false);
            }


            // Document.hasInfoFile is asked even for id 0. The button is tinted green when
            // enabled, and its tint is cleared otherwise.
            mBtnInfo.setEnabled(Document.hasInfoFile(aufId));
            setBgColor(mBtnInfo, mBtnInfo.isEnabled() ? Color.GREEN : Color.WHITE);

            // The sync button's caption carries the pending-file text from Document, refreshed
            // here and again after photo, diary or video results.
            mBtnSyncFoto.setText(new Document(mContext).getNumFilesText());
            SharedPreferences shp = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
            mBtnDispoAnrufen.setEnabled(!Util.isNullOrEmpty(shp.getString("tel_disponent","")));

            // The preference is stored as a string and defaults to "100" when absent.
            // Integer.parseInt throws on a non-numeric value, which ends this method in the catch
            // below before refreshStatus runs.
            int volumeBtn = Integer.parseInt(shp.getString("volumebutton", "100"));
            Util.setVolumeBtn(volumeBtn);

            refreshStatus(fstId);

            // Shown after the buttons are updated, so the panel is already in its no-order state
            // when the message appears.
            if (aufId == 0) {
                Util.showMessage(getString(R.string.MsgNoActiveTask));
            }

            // The SMS button is only ever hidden here, never made visible again, so once hidden it
            // stays gone for this view.
            if (!mysql.getSettingsBoolNotFalse("MOBILE_SMS_TO_CUSTOMER"))  {
                mBtnKundeSMS.setVisibility(View.GONE);
            }

        }
        catch(Exception e) {
            Util.LogE(TAG, e);
        }
    }

    /**
     * Updates the status banner and status buttons for fstId without touching stored settings;
     * callers that change status also call sendFahrerStatus. In tour mode the banner and
     * refreshADACStatus are skipped and only the pause button is updated.
     */
    public void refreshStatus(int fstId) {
        if (!Util.isTourMode()) {
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            mTvStatInfo.setText("Aktueller Status: " + mysql.getFahrerstatusText(fstId));
            int color;
            // Banner color by status: one opaque color for EINSATZKLAR, another shared by
            // ZUM_EINSATZORT, RUECKFAHRT and ERLEDIGT, a third for PAUSE, and a half-transparent
            // one (alpha 128) for every other id.
            if (fstId == Parameter.FAHRERSTATUS_EINSATZKLAR) {
                color = Color.argb(255, 104, 138, 8);
            } else if (fstId == Parameter.FAHRERSTATUS_ZUM_EINSATZORT || fstId == Parameter.FAHRERSTATUS_RUECKFAHRT || fstId == Parameter.FAHRERSTATUS_ERLEDIGT) {
                color = Color.argb(255, 177, 143, 4);
            } else if (fstId == Parameter.FAHRERSTATUS_PAUSE) {
                color = Color.argb(255, 207, 207, 246);
            } else {
                color = Color.argb(128, 138, 8, 8);
            }
            mTvStatInfo.setBackgroundColor(color);
            // refreshADACStatus hides the pause button whenever key 11 is not in its list. The
            // lines below run afterwards and make it visible again, so this order keeps pause
            // reachable in every status.
            refreshADACStatus(fstId);
        }

        mBtnStatEinsatzklarBasis.setVisibility(View.GONE);
        mBtnStatPause.setVisibility(View.VISIBLE);
        // While paused the button is tinted magenta and shows the play icon; otherwise its tint is
        // cleared and it shows the pause icon.
        setBgColor(mBtnStatPause,fstId == Parameter.FAHRERSTATUS_PAUSE ? Color.MAGENTA : Color.WHITE);
        mBtnStatPause.setCompoundDrawablesWithIntrinsicBounds(0, fstId == Parameter.FAHRERSTATUS_PAUSE ?  R.drawable.ic_action_play : R.drawable.ic_action_pause, 0, 0);
    }

    /**
     * Step order matters. Views are looked up and wired first, then tour mode and
     * MOBILE_BUTTON_VISIBILITY move them between rows. mLLAdacStatus is found before
     * addADACButtons adds to it, and refreshButtons runs last because refreshStatus needs mHmBtn
     * and all button fields.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "ButtonFragment: onCreateView.............................................................");

        mContext = inflater.getContext();

        // MOBILE_TCS_INSTALLATION selects the alternate layout. Both layouts must define every id
        // looked up below, since the fields are used without null checks.
        int layout = MySQLiteHelper.getInstance().getSettingsBool("MOBILE_TCS_INSTALLATION") ? R.layout.buttons_tcs : R.layout.buttons;
        View view = inflater.inflate(layout, container, false);

        TextView tv = (TextView) view.findViewById(R.id.TvVersion);
        tv.setText("Version " + Parameter.ET_VERSION);

        mTvStatInfo = (TextView) view.findViewById(R.id.TvStatInfo);
        mBtnFolgeleistung = (Button) view.findViewById(R.id.BtnFolgeleistung);
        // This button is hidden, and its handler only logs and beeps.
        mBtnFolgeleistung.setVisibility(View.GONE);
        mBtnFolgeleistung.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnFolgeleistung: ...........................");
                    Util.beep();
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnFoto = (Button) view.findViewById(R.id.BtnFoto);
        mBtnFoto.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnFoto: ...........................");
                    Util.beep();

                    if (hasAuftrag()) {
                        // Resets the shared photo counter before the camera opens.
                        // onActivityResult later adds whatever CameraActivity counted to the
                        // order's AUF_NUM_FOTO.
                        CameraActivity.NUM_FOTO = 0;
                        Intent intent = new Intent(mContext, CameraActivity.class);
                        // Started through INSTANCE, so the result is routed to the fragment that
                        // last ran refreshButtons.
                        INSTANCE.startActivityForResult(intent, Parameter.RES_BTNFOTO);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnFotoView = (Button) view.findViewById(R.id.BtnFotoView);
        mBtnFotoView.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnFotoView: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        Intent intent = new Intent(mContext, ImageViewActivity.class);
                        INSTANCE.startActivity(intent);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnVideo = (Button) view.findViewById(R.id.BtnVideo);
        mBtnVideo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: mBtnVideo: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                        // Only launched when some installed app handles ACTION_VIDEO_CAPTURE;
                        // otherwise the click does nothing beyond the beep.
                        if (takeVideoIntent.resolveActivity(mContext.getPackageManager()) != null) {
                            int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                            // The video is written straight into DIR_FOTO, named with the order id
                            // and a timestamp from Util.getDateStringFoto.
                            String fn = Parameter.DIR_FOTO + "auftrag_" + aufId + "_video_" + Util.getDateStringFoto() + ".mp4";
                            Uri uri = Uri.fromFile(new File(fn));
                            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            // EXTRA_VIDEO_QUALITY 0 asks the capturing app for low quality.
                            takeVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
                            startActivityForResult(takeVideoIntent, Parameter.RES_BTNVIDEO);
                        }
                    }

                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnAuftragNeu = (Button) view.findViewById(R.id.BtnAuftragNeu);
        mBtnAuftragNeu.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnAuftragNeu: ...........................");
                    Util.beep();
                    // Creating a new order needs no active order, so hasAuftrag is not checked
                    // here.
                    Intent intent = new Intent(mContext, AuftragAnlegenActivity.class);
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnTagebuch = (Button) view.findViewById(R.id.BtnTagebuch);
        mBtnTagebuch.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnTagebuch: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        Intent intent = new Intent(mContext, MediaActivity.class);
                        INSTANCE.startActivityForResult(intent, Parameter.RES_BTNTAGEBUCH);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnKundeAnrufenTel1 = (Button) view.findViewById(R.id.BtnKundeAnrufenTel1);
        mBtnKundeAnrufenTel1.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnTelefon1: ...........................");
                    Util.beep();
                    // Dials the number cached by the last refreshButtons. ACTION_DIAL opens the
                    // dialer with the number filled in and does not place the call itself.
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTelefon1));
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnKundeAnrufenTel2 = (Button) view.findViewById(R.id.BtnKundeAnrufenTel2);
        mBtnKundeAnrufenTel2.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnTelefon2: ...........................");
                    Util.beep();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTelefon2));
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnTelStandort = (Button) view.findViewById(R.id.BtnTelStandort);
        mBtnTelStandort.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: mBtnTelStandort: ...........................");
                    Util.beep();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTelStandort));
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnTelZiel = (Button) view.findViewById(R.id.BtnTelZiel);
        mBtnTelZiel.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: mBtnTelStandort: ...........................");
                    Util.beep();
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + mTelZiel));
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnDispoAnrufen = (Button) view.findViewById(R.id.BtnDisponent);
        mBtnDispoAnrufen.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnDisponent: ...........................");
                    Util.beep();
                    // The dispatcher number is read from preferences at click time, so a changed
                    // setting applies without a refresh.
                    SharedPreferences shp = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
                    String telNr = shp.getString("tel_disponent","");
                    if (!Util.isNullOrEmpty(telNr)) {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + telNr));
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatEinsatzklar = (Button) view.findViewById(R.id.BtnStatusEinsatzklar);
        mBtnStatEinsatzklar.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusEinsatzklar: ...........................");
                    Util.beep();
                    // Each status button first repaints via refreshStatus, then sendFahrerStatus
                    // posts the status and stores it locally.
                    refreshStatus(Parameter.FAHRERSTATUS_EINSATZKLAR);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_EINSATZKLAR);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatEinsatzklarBasis = (Button) view.findViewById(R.id.BtnStatusEinsatzklarBasis);
        mBtnStatEinsatzklarBasis.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusEinsatzklarBasis: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_EINSATZKLAR_BASIS);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_EINSATZKLAR_BASIS);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatZurEinsatzstelle = (Button) view.findViewById(R.id.BtnStatusZurEinsatzstelle);
        mBtnStatZurEinsatzstelle.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusZurEinsatzstelle: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_ZUM_EINSATZORT);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_ZUM_EINSATZORT);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatAnEinsatzstelle = (Button) view.findViewById(R.id.BtnStatusAnEinsatzstelle);
        mBtnStatAnEinsatzstelle.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusAnEinsatzstelle: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_AM_EINSATZORT);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_AM_EINSATZORT);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatZumZiel = (Button) view.findViewById(R.id.BtnStatusZumZiel);
        mBtnStatZumZiel.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusZumZiel: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_ZUM_VERBRINGUNGSORT);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_ZUM_VERBRINGUNGSORT);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatAmZiel = (Button) view.findViewById(R.id.BtnStatusAmZiel);
        mBtnStatAmZiel.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusAmZiel: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_AM_VERBRINGUNGSORT);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_AM_VERBRINGUNGSORT);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatRueckfahrt = (Button) view.findViewById(R.id.BtnStatusRueckfahrt);
        mBtnStatRueckfahrt.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusRückfahrt: ...........................");
                    Util.beep();
                    refreshStatus(Parameter.FAHRERSTATUS_RUECKFAHRT);
                    sendFahrerStatus(Parameter.FAHRERSTATUS_RUECKFAHRT);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatPause = (Button) view.findViewById(R.id.BtnStatusPause);
        mBtnStatPause.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusUnterbrechung: ...........................");
                    Util.beep();
                    // Toggle. Leaving pause restores the status stored on the current order, or
                    // EINSATZKLAR when no order is active; any other status switches to PAUSE.
                    int fstId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_STATUS);
                    if (fstId == Parameter.FAHRERSTATUS_PAUSE) {
                        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                        int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                        fstId = Parameter.FAHRERSTATUS_EINSATZKLAR;
                        if (aufId != 0) {
                            fstId = mysql.getAuftragFahrerStatus(aufId);
                        }
                    }
                    else {
                        fstId = Parameter.FAHRERSTATUS_PAUSE;
                    }
                    refreshStatus(fstId);
                    // Uses the static overload with checkStellplatz false and skips
                    // FragenkatalogFragment.checkForStatus, so resuming into AM_VERBRINGUNGSORT
                    // does not open the parking-place dialog.
                    sendFahrerStatus(fstId,mContext,false);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnStatErledigt = (Button) view.findViewById(R.id.BtnStatusErledigt);
        mBtnStatErledigt.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnStatusErledigt: ...........................");
                    Util.beep();
                    MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                    int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                    // Sends no status. It opens TowingFragment's finish page when
                    // AufgabeErledigtAdapter.allowFinish permits it, and the question catalogue
                    // page otherwise.
                    int page = TowingFragment.PAGE_FRAGANKATALOG;
                    if (AufgabeErledigtAdapter.allowFinish(aufId,mContext)) {
                        page = TowingFragment.PAGE_AUFGABEERLEDIGT;
                    }
                    TowingFragment.INSTANCE.selectPage(page);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnNavEinsatzort = (Button) view.findViewById(R.id.BtnNaviZumEinsatzort);
        mBtnNavEinsatzort.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnNaviZumEinsatzort: ...........................");
                    Util.beep();
                    // The google.navigation scheme starts turn-by-turn navigation in Google Maps.
                    // getGeoPos(true) supplies the incident position here, and getGeoPos(false)
                    // supplies the target in the next handler.
                    String uri = "google.navigation:q=" + MySQLiteHelper.getInstance().getGeoPos(true);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnNavZiel = (Button) view.findViewById(R.id.BtnNaviZumZiel);
        mBtnNavZiel.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnNaviZumZiel: ...........................");
                    Util.beep();
                    String uri = "google.navigation:q=" + MySQLiteHelper.getInstance().getGeoPos(false);
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                    startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnZielEingeben = (Button) view.findViewById(R.id.BtnNaviZielNeu);
        mBtnZielEingeben.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnNaviZielNew: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {

                        // Dialog with a free-text field next to a spinner of predefined places
                        // from the einsatzort value help. Position 0 means free text: the field
                        // stays editable and its tag null. Any other position copies the place's
                        // text, stores its value as the tag and locks the field;
                        // callbackZielEingeben uses that tag to look up coordinates.
                        final Spinner sp = new Spinner(getActivity());
                        MyData[] data = MySQLiteHelper.getInstance().getValueHelp("einsatzort");
                        UtilView.setSpinnerAdapter(sp, data, getActivity());
                        sp.setLayoutParams(new AbsListView.LayoutParams(50, ViewGroup.LayoutParams.WRAP_CONTENT));
                        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
                                try {
                                    Log.i(TAG, "Einsatzort selected: " + position + "...........................");
                                    MyData eio = (MyData) sp.getSelectedItem();
                                    mEtZiel.setText(eio.getText());
                                    mEtZiel.setTag(position == 0 ? null : Integer.valueOf(eio.getValue()));
                                    mEtZiel.setFocusable(position == 0);
                                    mEtZiel.setFocusableInTouchMode(position == 0);
                                } catch (Exception e) {
                                    Util.LogE("MAIN", e);
                                }
                            }

                            public void onNothingSelected(AdapterView<?> p) {
                            }
                        });
                        // Created after the spinner listener but before the dialog is shown. The
                        // listener reads the field only when a selection fires, so it sees this
                        // instance.
                        mEtZiel = new EditText(mContext);
                        mEtZiel.setLayoutParams(new LinearLayout.LayoutParams(500, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                        // Long-pressing the field unlocks it and clears both text and tag,
                        // returning to free-text entry after a predefined place was picked.
                        mEtZiel.setOnLongClickListener(new View.OnLongClickListener() {
                            public boolean onLongClick(View v) {
                                try {
                                    mEtZiel.setFocusable(true);
                                    mEtZiel.setFocusableInTouchMode(true);
                                    mEtZiel.setText("");
                                    mEtZiel.setTag(null);
                                } catch (Exception e) {
                                    Util.LogE(TAG, e);
                                }
                                return true;
                            }
                        });
                        LinearLayout ll = new LinearLayout(mContext);
                        ll.setOrientation(LinearLayout.HORIZONTAL);
                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        ll.setLayoutParams(lparams);

                        ll.addView(mEtZiel);
                        ll.addView(sp);
                        // The dialog's confirm handler is callbackZielEingeben, which reads
                        // mEtZiel.
                        Util.inputDialog("Ziel eingeben:", "Eingabe", mContext, ll, callbackZielEingeben);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnShowMap = (Button) view.findViewById(R.id.BtnShowMap);
        mBtnShowMap.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnShowMap: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        Intent intent = new Intent(mContext, de.lorreza.et.dispo.MapActivity.class);
                        intent.putExtra("MAPTYPE", Parameter.MAP_TYPE_AUFTRAG);
                        startActivity(intent);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnInfo = (Button) view.findViewById(R.id.BtnInfo);
        mBtnInfo.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnInfo: ...........................");
                    Util.beep();
                    int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);

                    // Info files for an order live in a directory named after the order id under
                    // DIR_INFO. Nothing happens if that directory does not exist.
                    String path = Parameter.DIR_INFO + aufId;
                    File f = new File(path);
                    if (f.exists()) {
                        mInfoFiles = f.listFiles();
                        Log.d("Files", "Size: " + mInfoFiles.length);
                        String[] filenames = new String[mInfoFiles.length];
                        // Exactly one file opens directly. Any other count, including an empty
                        // directory, goes through a selection list whose index
                        // InfoSelectionListener maps back into mInfoFiles.
                        if (mInfoFiles.length != 1) {
                            for (int i = 0; i < mInfoFiles.length; i++) {
                                Log.d("Files", "FileName:" + mInfoFiles[i].getName());
                                filenames[i] = mInfoFiles[i].getName();
                            }
                            DialogFragment dlg = new DlgSelectionList(filenames, InfoSelectionListener);
                            dlg.show(INSTANCE.getFragmentManager(), "AUSWAHL");
                        } else {
                            // Remembered so that onActivityResult can offer to mail the opened
                            // file.
                            mInfoFileOpenend = mInfoFiles[0];
                            Document.openPdf(mInfoFiles[0], INSTANCE, Parameter.RES_PDF_OPENED);
                        }
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnSyncFoto = (Button) view.findViewById(R.id.BtnSyncFoto);
        mBtnSyncFoto.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnSyncFoto: ...........................");
                    Util.beep();
                    // Refuses to start a second sync while Document reports one running; otherwise
                    // syncAll receives the button so it can update its caption.
                    if (Document.isSyncActive()) {
                        Util.showMessage(mContext.getString(R.string.MsgSyncInProcess),mContext.getString(R.string.MsgSyncInProcessTitle),mContext, null);
                    }
                    else {
                        new Document(mContext).syncAll(mBtnSyncFoto, null, false);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnOBD = (Button) view.findViewById(R.id.BtnOBD);
        mBtnOBD.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnOBD: ...........................");
                    Util.beep();
                    Intent intent = new Intent(mContext, OBD2Activity.class);
                    startActivity(intent);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnSyncAuftrag = (Button) view.findViewById(R.id.BtnSyncAuftrag);
        mBtnSyncAuftrag.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnSyncAuftrag: ...........................");
                    Util.beep();
                    // Same call as the BtnSyncOld handler below, differing only in the boolean
                    // flag (false here, true there).
                    MySQLiteHelper.getInstance().syncAuftrag(mContext, false);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnSyncOld = (Button) view.findViewById(R.id.BtnSyncOld);
        mBtnSyncOld.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnSyncOld: ...........................");
                    Util.beep();
                    MySQLiteHelper.getInstance().syncAuftrag(mContext, true);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnSyncTransport = (Button) view.findViewById(R.id.BtnSyncTransport);
        mBtnSyncTransport.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnSyncTransport: ...........................");
                    Util.beep();
                    // Transport sync with a 0 argument. This button stays visible only in tour
                    // mode, since the non-tour branch below hides it.
                    MySQLiteHelper.getInstance().syncTransport(0, mContext);
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnActionCode = (Button) view.findViewById(R.id.BtnCode);
        mBtnActionCode.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnCode: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        Intent intent = new Intent(mContext, ActionCodeActivity.class);
                        mContext.startActivity(intent);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnComment = (Button) view.findViewById(R.id.BtnComment);
        mBtnComment.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnComment: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        mEtInfo = new EditText(mContext);
                        mEtInfo.setRawInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);

                        mChkForCustomer = new CheckBox(mContext);
                        mChkForCustomer.setText("für Kunde");

                        mChkIntern = new CheckBox(mContext);
                        mChkIntern.setText("nur Intern");

                        LinearLayout.LayoutParams llChk = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                        llChk.weight = 1;
                        mChkForCustomer.setLayoutParams(llChk);
                        mChkIntern.setLayoutParams(llChk);

                        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                        LinearLayout ll1 = new LinearLayout(mContext);
                        ll1.addView(mChkForCustomer);
                        ll1.addView(mChkIntern);

                        LinearLayout ll2 = new LinearLayout(mContext);
                        ll2.setOrientation(LinearLayout.VERTICAL);
                        ll2.addView(mEtInfo);
                        ll2.addView(ll1);

                        mEtInfo.setLayoutParams(llParams);

                        Util.inputDialog("Ihr Kommentar:", "Eingabe", mContext, ll2, callbackComment);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnKundeSMS = (Button) view.findViewById(R.id.BtnSMSPosition);
        mBtnKundeSMS.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: BtnSMSPosition: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                        SharedPreferences shp = mContext.getSharedPreferences(Parameter.PREFERENCE_NAME, Context.MODE_PRIVATE);
                        String host = SettingsActivity.getHost(shp);
                        String port = shp.getString("port_http", "");
                        // Builds a text with a link to kunde.html on the configured host and HTTP
                        // port, carrying the order id as id1 and HttpTask.mUsrId as id2. It is
                        // sent as a single plain SMS to the first customer number.
                        String txt = getString(R.string.MsgSmsLink) + ":\n http://" + host + ":" + port + "/html/kunde.html?id1=" + aufId + "&id2=" + HttpTask.mUsrId;

                        SmsManager sms = SmsManager.getDefault();
                        sms.sendTextMessage(mTelefon1, null, txt, null, null);
                        Util.showMessage(getString(R.string.MsgSmsLinkSent));
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnDocuments = (Button) view.findViewById(R.id.BtnDocuments);
        mBtnDocuments.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: btnDocuments: ...........................");
                    Util.beep();

                    // Loaded lazily and kept. A null result is retried on the next click, and
                    // later database changes are not seen by this fragment instance.
                    if (mArrLeistungsnachweis == null) {
                        mArrLeistungsnachweis = MySQLiteHelper.getInstance().getDocuments();
                    }
                    if (mArrLeistungsnachweis != null) {
                        String[] names = new String[mArrLeistungsnachweis.size()];
                        for (int i = 0; i < mArrLeistungsnachweis.size(); i++) {
                            // Names are taken in list order, so the dialog index equals the list
                            // index used by DocumentSelectionListener.
                            names[i] = mArrLeistungsnachweis.get(i).get("VH_NAME");
                        }
                        DialogFragment dlg = new DlgSelectionList(names, DocumentSelectionListener);
                        dlg.show(INSTANCE.getFragmentManager(), "AUSWAHL");
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });
        mBtnOffer = (Button) view.findViewById(R.id.BtnOffer);
        mBtnOffer.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                try {
                    Log.i("ACTION", "Button: btnOffer: ...........................");
                    Util.beep();
                    if (hasAuftrag()) {
                        // The offer dialog reuses mEtZiel as a plain text field; callbackOffer
                        // trims and URL-encodes its text.
                        mEtZiel = new EditText(mContext);
                        Util.inputDialog("Ziel eingeben:", "Eingabe", mContext, mEtZiel, callbackOffer);
                    }
                } catch (Exception e) {
                    Util.LogE(TAG, e);
                }
                return true;
            }
        });

        // Tour mode hides the status, order-level and other tour-irrelevant buttons and regroups
        // the rest. A view can have only one parent, so each moved button is removed from its row
        // before addView puts it into another.
        if (Util.isTourMode()) {
            mBtnStatEinsatzklar.setVisibility(View.GONE);
            mBtnStatEinsatzklarBasis.setVisibility(View.GONE);
            mBtnStatZurEinsatzstelle.setVisibility(View.GONE);
            mBtnStatAnEinsatzstelle.setVisibility(View.GONE);
            mBtnStatZumZiel.setVisibility(View.GONE);
            mBtnStatAmZiel.setVisibility(View.GONE);
            mBtnStatRueckfahrt.setVisibility(View.GONE);
            mBtnStatErledigt.setVisibility(View.GONE);
            mBtnInfo.setVisibility(View.GONE);
            mBtnVideo.setVisibility(View.GONE);
            mBtnKundeSMS.setVisibility(View.GONE);
            mBtnComment.setVisibility(View.GONE);
            mBtnActionCode.setVisibility(View.GONE);
            mBtnSyncOld.setVisibility(View.GONE);
            mBtnSyncAuftrag.setVisibility(View.GONE);
            mBtnOBD.setVisibility(View.GONE);
            mBtnShowMap.setVisibility(View.GONE);
            mBtnZielEingeben.setVisibility(View.GONE);

            mBtnVideo.setVisibility(View.GONE);
            mBtnAuftragNeu.setVisibility(View.GONE);
            mTvStatInfo.setVisibility(View.GONE);


            LinearLayout llPannenort2 = (LinearLayout) view.findViewById(R.id.LLPannenort2);
            llPannenort2.removeView(mBtnNavZiel);
            LinearLayout llAnfahrt = (LinearLayout)  view.findViewById(R.id.LLAnfahrt);
            llAnfahrt.addView(mBtnNavZiel);

            LinearLayout llProg1 = (LinearLayout)  view.findViewById(R.id.LLProgramm1);
            llProg1.removeView(mBtnSyncFoto);

            LinearLayout llProg2 = (LinearLayout)  view.findViewById(R.id.LLProgramm2);
            llProg2.removeView(mBtnFotoView);

            LinearLayout llProg3 = (LinearLayout)  view.findViewById(R.id.LLProgramm3);
            llProg3.addView(mBtnFotoView);
            llProg3.addView(mBtnSyncFoto);

            tv = (TextView) view.findViewById(R.id.TvPannenort);
            tv.setText(R.string.BtnTitleDocumentation);

            mBtnNavEinsatzort.setText(R.string.BtnNavStandort);
        }
        else {
            // Outside tour mode, the transport sync and the location and target phone buttons are
            // hidden.
            mBtnSyncTransport.setVisibility(View.GONE);
            mBtnTelStandort.setVisibility(View.GONE);
            mBtnTelZiel.setVisibility(View.GONE);
        }

        try {
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            // Format: entries separated by ';', each 'key:value'. A key from A to F sets the
            // caption of the matching title, which is hidden when the value is empty or missing.
            // Any other key names a row ZEILE_n, which is emptied and refilled with the
            // comma-separated buttons in order.
            String btnVis = mysql.getSettings("MOBILE_BUTTON_VISIBILITY");
            if (!Util.isNullOrEmpty(btnVis)) {
                if (mHtBtn == null) {
                    mHtBtn = new Hashtable<String, View>();
                    mHtBtn.put("TEL_1", mBtnKundeAnrufenTel1);
                    mHtBtn.put("TEL_2", mBtnKundeAnrufenTel2);
                    mHtBtn.put("TEL_STANDORT", mBtnTelStandort);
                    mHtBtn.put("TEL_ZIEL", mBtnTelZiel);
                    mHtBtn.put("TEL_DISPO", mBtnDispoAnrufen);
                    mHtBtn.put("FOTO", mBtnFoto);
                    mHtBtn.put("TAETIGKEIT", mBtnActionCode);
                    mHtBtn.put("TAGEBUCH", mBtnTagebuch);
                    mHtBtn.put("KOMMENTAR", mBtnComment);
                    mHtBtn.put("NEUER_AUFTRAG", mBtnAuftragNeu);
                    mHtBtn.put("OBD2", mBtnOBD);
                    mHtBtn.put("VORSCHAU", mBtnFotoView);
                    mHtBtn.put("VIDEO", mBtnVideo);
                    mHtBtn.put("ANGEBOT", mBtnOffer);
                    mHtBtn.put("STATUS_1", mBtnStatEinsatzklar);
                    mHtBtn.put("STATUS_2", mBtnStatEinsatzklarBasis);
                    mHtBtn.put("STATUS_3", mBtnStatZurEinsatzstelle);
                    mHtBtn.put("STATUS_4", mBtnStatAnEinsatzstelle);
                    mHtBtn.put("STATUS_5", mBtnStatZumZiel);
                    mHtBtn.put("STATUS_6", mBtnStatAmZiel);
                    mHtBtn.put("STATUS_9", mBtnStatRueckfahrt);
                    mHtBtn.put("STATUS_8", mBtnStatErledigt);
                    mHtBtn.put("STATUS_11", mBtnStatPause);
                    mHtBtn.put("ZEILE_1", view.findViewById(R.id.LLTel1));
                    mHtBtn.put("ZEILE_2", view.findViewById(R.id.LLTel2));
                    mHtBtn.put("ZEILE_3", view.findViewById(R.id.LLStatus));
                    mHtBtn.put("ZEILE_4", view.findViewById(R.id.LLAnfahrt));
                    mHtBtn.put("ZEILE_5", view.findViewById(R.id.LLPannenort1));
                    mHtBtn.put("ZEILE_6", view.findViewById(R.id.LLPannenort2));
                    mHtBtn.put("ZEILE_7", view.findViewById(R.id.LLProgramm1));
                    mHtBtn.put("ZEILE_8", view.findViewById(R.id.LLProgramm2));
                    mHtBtn.put("ZEILE_9", view.findViewById(R.id.LLProgramm3));
                    mHtBtn.put("ZEILE_10", view.findViewById(R.id.LLDokumente));
                    mHtBtn.put("TITEL_A", view.findViewById(R.id.TvTel));
                    mHtBtn.put("TITEL_B", view.findViewById(R.id.TvStatus));
                    mHtBtn.put("TITEL_C", view.findViewById(R.id.TvAnfahrt));
                    mHtBtn.put("TITEL_D", view.findViewById(R.id.TvPannenort));
                    mHtBtn.put("TITEL_E", view.findViewById(R.id.TvProgramm));
                    mHtBtn.put("TITEL_F", view.findViewById(R.id.TvDokumente));
                }
                // Spaces are stripped from the whole string, captions included. Example:
                // '1:TEL_2,TEL_1; A:Anruf' becomes '1:TEL_2,TEL_1;A:Anruf'. Row LLTel1 is cleared
                // and receives TEL_2 then TEL_1, and title TvTel reads 'Anruf'. Unknown button
                // names are skipped.
                btnVis = btnVis.replaceAll(" ", "");
                String lines[] = btnVis.split(";");
                for (int i = 0; i < lines.length; i++) {
                    String arr[] = lines[i].split(":");
                    if (arr.length > 0) {
                        // String.contains treats any substring of 'ABCDEF' as a title key. A key
                        // such as 'AB', or an empty entry, then finds no TITEL_ entry and is
                        // ignored.
                        if ("ABCDEF".contains(arr[0])) {
                            if (mHtBtn.containsKey("TITEL_" + arr[0])) {
                                TextView tvLabel = (TextView) mHtBtn.get("TITEL_" + arr[0]);
                                if (arr.length > 1 && !Util.isNullOrEmpty(arr[1])) {
                                    tvLabel.setVisibility(View.VISIBLE);
                                    tvLabel.setText(arr[1]);
                                } else {
                                    tvLabel.setVisibility(View.GONE);
                                }
                            }
                        } else if (mHtBtn.containsKey("ZEILE_" + arr[0])) {
                            LinearLayout ll = (LinearLayout) mHtBtn.get("ZEILE_" + arr[0]);
                            // Clearing the row drops every button not named in the value from the
                            // layout. A button named for two rows ends up in the last one, since
                            // it is detached from its current parent each time.
                            ll.removeAllViews();
                            if (arr.length > 1) {
                                String btn[] = arr[1].split(",");
                                for (int j = 0; j < btn.length; j++) {
                                    if (mHtBtn.containsKey(btn[j])) {
                                        Button b = (Button) mHtBtn.get(btn[j]);
                                        b.setVisibility(View.VISIBLE);
                                        if (b.getParent() != null) {
                                            ((LinearLayout) b.getParent()).removeView(b);
                                        }
                                        ll.addView(b);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            Util.LogE(TAG, e);
        }

        mLLAdacStatus = (LinearLayout) view.findViewById(R.id.LLAdacStatus);

        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        // The portal of the current order decides one caption in addADACButtons; the order id may
        // be 0 here.
        int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
        // Stays 0 when the lookup throws, which yields the non-Porta captions.
        int portalId = 0;
        try {
            portalId = mysql.getAuftragsValueInt(aufId, "ATG_PORTAL_ID");
        }
        catch (Exception ex) {
            Util.LogE(TAG,ex);
        }
        addADACButtons(portalId == Parameter.PORTAL_ID_PORTA2);


        // Runs before refreshButtons, which asks Document about info files and pending file
        // counts.
        Document.checkCreateDirectories();

        refreshButtons();

        return view;
    }

    /**
     * Chooses the set of status keys that may follow fstId and shows exactly those buttons from
     * mHmBtn. There are three tables: one for orders whose portal is PORTAL_ID_PORTA2 (which also
     * uses the reported ATA id), one used when MOBILE_STATUSBUTTON_NEW is set, and a plain one.
     * Does nothing before addADACButtons has filled mHmBtn.
     */
    private void refreshADACStatus(int fstId) {
        try {
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
            String ataIdStr = mysql.getAuftragsValue(aufId, "AUF_ATA_GEMELDET_ID");
            int portalId = mysql.getAuftragsValueInt(aufId, "ATG_PORTAL_ID");
            if (mHmBtn != null) {
                boolean hasAuftrag = (aufId != 0);
                int ataId = Util.getInt(ataIdStr);
                String arrVisible[] = null;
                // Example: at status 4 with ataId ATA_ABSCHLEPPEN the set is {1036, 5}, showing
                // 'Start erschwertes Verladen' and mBtnStatZumZiel. Pressing 1036 leads to {1037},
                // and 1037 leads to {5}. Ids not matched in this table leave arrVisible null, so
                // visibility stays as it was.
                if (portalId == Parameter.PORTAL_ID_PORTA2) {
                    // This table does not look at hasAuftrag. Any id below 3 offers only key 3
                    // (mBtnStatZurEinsatzstelle).
                    if (fstId < 3) {
                        String arr[] = {"3"};
                        arrVisible = arr;
                    }
                    else if (fstId == 3) {
                        String arr[] = {"4","1001","1005" };
                        arrVisible = arr;
                    }
                    else if (fstId == 1001) {
                        String arr[] = {"4","1005" };
                        arrVisible = arr;
                    }
                    else if (fstId == 4) {
                        // At status 4 the next steps depend on the reported ATA id. An ATA id not
                        // listed here leaves the set null and the buttons unchanged.
                        if (ataId == Parameter.ATA_PANNE || ataId == Parameter.ATA_UNFALL) {
                            String arr[] = {"1003","1004","1006","1050"};
                            arrVisible = arr;
                        }
                        else if (ataId == Parameter.ATA_ABSCHLEPPEN) {
                            String arr[] = {"1036","5"};
                            arrVisible = arr;
                        }
                        else if (ataId == Parameter.ATA_BERGEN) {
                            String arr[] = {"1035"};
                            arrVisible = arr;
                        }
                        else if (ataId == Parameter.ATA_PICKUP) {
                            String arr[] = {"5"};
                            arrVisible = arr;
                        }
                        else if (ataId == Parameter.ATA_MIETWAGEN) {
                            String arr[] = {"1044"};
                            arrVisible = arr;
                        }
                    }
                    else if (fstId == 1050) {
                        String arr[] = {"1036","5"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1036) {
                        String arr[] = {"1037"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1037) {
                        String arr[] = {"5"};
                        arrVisible = arr;
                    }
                    else if (fstId == 5) {
                        if (ataId == Parameter.ATA_PICKUP) {
                            String arr[] = {"6"};
                            arrVisible = arr;
                        }
                        else {
                            String arr[] = {"6", "1009"};
                            arrVisible = arr;
                        }
                    }
                    else if (fstId == 1009) {
                        String arr[] = {"6","1042"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1042) {
                        String arr[] = {"6"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1035) {
                        String arr[] = {"1038", "1039","1040","1041"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1041) {
                        String arr[] = {"5"};
                        arrVisible = arr;
                    }
                    else if (fstId == 1044) {
                        String arr[] = {"1030"};
                        arrVisible = arr;
                    }
                    else if (fstId == 6 || fstId == 1003 || fstId == 1004 || fstId == 1005 || fstId == 1006 || fstId == 1038 || fstId == 1039 || fstId == 1040) {
                        String arr[] = {"9"};
                        arrVisible = arr;
                    }
                    else if (fstId == 9 || fstId == 1044) {
                        String arr[] = {"8"};
                        arrVisible = arr;
                    }

                }
                else {
                    // Both non-Porta tables show only key 1 while there is no order, and fall back
                    // to key 3 for any unlisted status, so they always produce a set. The newer
                    // table also offers 1005 after 3 and 1003 after 4. It sends 1003 on to 9, and
                    // 1005 and 1050 on to 8.
                    if (mysql.getSettingsBool("MOBILE_STATUSBUTTON_NEW")) {
                        if (!hasAuftrag) {
                            String arr[] = {"1"};
                            arrVisible = arr;
                        } else if (fstId < 3) {
                            String arr[] = {"3"};
                            arrVisible = arr;
                        } else if (fstId == 3) {
                            String arr[] = {"4", "1005"};
                            arrVisible = arr;
                        } else if (fstId == 4) {
                            String arr[] = {"5", "1003", "9"};
                            arrVisible = arr;
                        } else if (fstId == 5) {
                            String arr[] = {"6"};
                            arrVisible = arr;
                        } else if (fstId == 6 || fstId == 1003) {
                            String arr[] = {"9"};
                            arrVisible = arr;
                        } else if (fstId == 8) {
                            String arr[] = {"1"};
                            arrVisible = arr;
                        } else if (fstId == 9 || fstId == 1005) {
                            String arr[] = {"8"};
                            arrVisible = arr;
                        } else if (fstId == 11) {
                            String arr[] = {"11"};
                            arrVisible = arr;
                        } else if (fstId == 1050) {
                            String arr[] = {"8"};
                            arrVisible = arr;
                        } else {
                            String arr[] = {"3"};
                            arrVisible = arr;
                        }
                    }
                    else {
                        // Example: status 4 gives {5, 9}, showing mBtnStatZumZiel and
                        // mBtnStatRueckfahrt and hiding every other keyed button, including all
                        // generated ones.
                        if (!hasAuftrag) {
                            String arr[] = {"1"};
                            arrVisible = arr;
                        } else if (fstId < 3) {
                            String arr[] = {"3"};
                            arrVisible = arr;
                        } else if (fstId == 3) {
                            String arr[] = {"4"};
                            arrVisible = arr;
                        } else if (fstId == 4) {
                            String arr[] = {"5", "9"};
                            arrVisible = arr;
                        } else if (fstId == 5) {
                            String arr[] = {"6"};
                            arrVisible = arr;
                        } else if (fstId == 6) {
                            String arr[] = {"9"};
                            arrVisible = arr;
                        } else if (fstId == 8) {
                            String arr[] = {"1"};
                            arrVisible = arr;
                        } else if (fstId == 9) {
                            String arr[] = {"8"};
                            arrVisible = arr;
                        } else if (fstId == 11) {
                            String arr[] = {"11"};
                            arrVisible = arr;
                        } else {
                            String arr[] = {"3"};
                            arrVisible = arr;
                        }
                    }
                }
                if (arrVisible != null) {
                    // Every button in mHmBtn is set, so keys missing from the list are hidden, the
                    // fixed status buttons included.
                    List<String> arr = Arrays.asList(arrVisible);
                    Iterator<String> keys = mHmBtn.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        Button btn = mHmBtn.get(key);
                        btn.setVisibility(arr.contains(key) ? View.VISIBLE : View.GONE);
                    }
                }
            }
        } catch (Exception ex) {
            Util.LogE(TAG, ex);
        }
    }

    /**
     * Rebuilds both maps on each call. mHmBtn starts with the eight fixed status buttons keyed by
     * status id. Then one hidden button per mHm entry is created, appended to mLLAdacStatus and
     * added under the same key. refreshADACStatus later decides which of them appear.
     */
    private void addADACButtons(boolean isPorta) {
        mHm = new LinkedHashMap<String,String>();


        mHmBtn = new HashMap<String,Button>();
        mHmBtn.put("1",mBtnStatEinsatzklar);
        mHmBtn.put("3",mBtnStatZurEinsatzstelle);
        mHmBtn.put("4",mBtnStatAnEinsatzstelle);
        mHmBtn.put("5",mBtnStatZumZiel);
        mHmBtn.put("6",mBtnStatAmZiel);
        mHmBtn.put("11",mBtnStatPause);
        mHmBtn.put("9",mBtnStatRueckfahrt);
        mHmBtn.put("8",mBtnStatErledigt);

        mHm.put("1003", "Weiterfahrt möglich");
        mHm.put("1004", "keine weitere Aktion nötig");
        mHm.put("1006", "Weiterfahrt eingeschränkt möglich");
        mHm.put("1050", "PH nicht erfolgr. Abschleppen erforderlich");
        mHm.put("1036", "Start erschwertes Verladen");
        mHm.put("1037", "Abschluss erschwertes Verladen");
        mHm.put("1008", "Start Abschleppen");
        mHm.put("1018", "Abschleppen abgeschlossen");
        mHm.put("1009", "Fahrzeug eingestellt");
        mHm.put("1042", "Start Zweitschleppen");
        mHm.put("1035", "Start Bergen");
        mHm.put("1038", "(B) Weiterfahrt möglich");
        mHm.put("1039", "(B) Weiterfahrt eingeschr. möglich");
        mHm.put("1040", "(B) keine weitere Aktion nötig");
        mHm.put("1041", "Bergen abgeschlossen Abschleppen erforderlich");
        mHm.put("1012", "Fahrer beauftragt");
        mHm.put("1001", "Havarist informiert");
        // Only the caption of 1005 depends on the portal; its id and handling are the same either
        // way.
        if (isPorta) {
            mHm.put("1005", "Fehlfahrt");
        }
        else {
            mHm.put("1005", "Leerfahrt");
        }
        mHm.put("1044", "Mietwagen übergeben");
        mHm.put("1030", "Mietwagen zurückgeben");
        mHm.put("1010", "Auftrag abgeschlossen");
        Iterator<String> keys = mHm.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String val = mHm.get(key);

            Button btn = new Button(mContext);
            btn.setText(val);
            // The tag carries the status id, which the click handler parses back into the status
            // to send.
            btn.setTag(key);
            // setHeight and setWidth take pixel values.
            btn.setHeight(160);
            btn.setWidth(150);
            btn.setVisibility(View.GONE);
            mLLAdacStatus.addView(btn);

            btn.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    try {
                        Log.i("ACTION", "Button: BtnStatusADAC: ..........................." + v.getTag());
                        Util.beep();
                        int fstId = Integer.parseInt((String)v.getTag());
                        refreshStatus(fstId);
                        // Uses the instance overload, so these statuses also get the parking-place
                        // check and FragenkatalogFragment.checkForStatus.
                        sendFahrerStatus(fstId);
                    } catch (Exception e) {
                        Util.LogE(TAG, e);
                    }
                    return true;
                }
            });
            mHmBtn.put(key, btn);
        }
    }

    /**
     * Returns the part after a '::' marker, dropping the marker plus one more character and also
     * the last character; null or empty input gives ''. Example: 'Home:: Main St 1]' has pos 4, so
     * the result runs from index 7 to the end minus one, giving 'Main St 1'. A '::' at index 0 is
     * not treated as a marker.
     */
    private String getDestination(String destOrig) {
        String result;
        if (Util.isNullOrEmpty(destOrig)) {
            result = "";
        }
        else {
            String trimmed = destOrig.trim();
            int pos = trimmed.indexOf("::");
            result = pos > 0 ? trimmed.substring(pos + 3,trimmed.length()-1) : trimmed;
        }
        return result;
    }

    /**
     * Instance entry point for status buttons. It posts and stores the status with the
     * parking-place check enabled, then lets FragenkatalogFragment react to the status.
     */
    public void sendFahrerStatus(int status) {
        // send status to server
        sendFahrerStatus(status,mContext,true);
        FragenkatalogFragment.checkForStatus(status);
    }

    /**
     * Sends the status for the current order and records it locally. The form carries the order id
     * and a timestamp. It adds the vehicle id only when positive, the tour id only in tour mode
     * and the position only when one is known. The local updates follow the doPost call and do not
     * depend on its result.
     */
    public static void sendFahrerStatus(int status, Context ctx, boolean checkStellplatz) {
        Hashtable<String, String> ht = new Hashtable<String, String>();
        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
        ht.put("AFS_AUF_ID", String.valueOf(aufId));
        ht.put("AFS_TIME", Util.getDateForDB());
        int fhzId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
        if (fhzId > 0) {
            ht.put("AFS_FHZ_ID", String.valueOf(fhzId));
        }
        if (Util.isTourMode()) {
            ht.put("TOU_ID", String.valueOf(mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_TOUR)));
        }
        // When GPSLogService has no location, no coordinates are sent and checkStellplatz later
        // receives null.
        Location loc = GPSLogService.getCurrentLocation(ctx);
        if (loc != null) {
            ht.put("AFS_LAT", String.valueOf(loc.getLatitude()));
            ht.put("AFS_LNG", String.valueOf(loc.getLongitude()));
        }
        HttpTask.doPost(ht, "mobil/fahrerstatus/" + status, ctx, true, Util.callbackHttp);
        // The stored status is what refreshButtons and the pause toggle read next.
        mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_STATUS, String.valueOf(status));
        mysql.setAuftragFahrerStatus(aufId, status);
        GPSLogService.setStatusId(status);

        // The parking-place dialog is only offered on reaching AM_VERBRINGUNGSORT with an active
        // order, and not for ATA ids listed in MOBILE_ATA_NO_STANDORT.
        if (checkStellplatz && (status == Parameter.FAHRERSTATUS_AM_VERBRINGUNGSORT) && aufId != 0) {
            boolean ok = true;
            int ataId = mysql.getAuftragsValueInt(aufId, "AUF_ATA_GEMELDET_ID");
            String ataKeinStandort = mysql.getSettings("MOBILE_ATA_NO_STANDORT");
            if (ataKeinStandort != null) {
                // Both the list and the id are wrapped in commas, so only whole entries match.
                // Example: setting '3,7' becomes ',3,7,'. ataId 7 finds ',7,' and suppresses the
                // dialog, while ataId 17 looks for ',17,', finds nothing and the dialog opens.
                // With no setting (null), ok stays true.
                ataKeinStandort = "," + ataKeinStandort.trim() + ",";
                String strAta = "," + ataId + ",";
                ok = ataKeinStandort.indexOf(strAta) < 0;
            }
            if (ok) {
                checkStellplatz(loc,true,ctx);
            }
        }
    }

    /**
     * Replaces the adapter's contents with the storage areas of parking place texId, built from
     * STO_ID and STO_NAME. When the query returns null, the adapter is left empty.
     */
    private static void setStellorte(int texId, ArrayAdapter<MyData> adapt) {
        adapt.clear();
        ArrayList<TreeMap<String, String>> arrStellort = MySQLiteHelper.getInstance().getStellort(texId);
        if (arrStellort != null) {
            for (int i = 0; i < arrStellort.size(); i++) {
                TreeMap<String, String> tm = arrStellort.get(i);
                adapt.add(new MyData(Util.getInt(tm.get("STO_ID")), tm.get("STO_NAME")));
            }
        }
    }

    /**
     * Opens a dialog only when Util.testLocations returns at least one parking place for loc;
     * useMinDist is passed through unchanged. The first spinner lists those places. The second
     * starts with two fixed areas (1 and 2) and is refilled by setStellorte whenever a place is
     * selected.
     */
    public static void checkStellplatz(Location loc, boolean useMinDist, final Context ctx) {
        try {
            ArrayList<MyStellplatz> arr = Util.testLocations(loc,useMinDist);
            if (arr != null && arr.size() > 0) {
                final Spinner spStp = new Spinner(ctx);
                final ArrayAdapter<MyStellplatz> adaptStp = new ArrayAdapter<MyStellplatz>(ctx, android.R.layout.simple_spinner_item, arr);
                adaptStp.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spStp.setAdapter(adaptStp);

                final Spinner spSto = new Spinner(ctx);
                ArrayList<MyData> arrFreiHalle = new ArrayList<MyData>();
                // Initial entries, shown until a place selection replaces them via setStellorte.
                arrFreiHalle.add(new MyData(1,"Freigelände"));
                arrFreiHalle.add(new MyData(2,"Halle"));
                final ArrayAdapter<MyData> adaptSto = new ArrayAdapter<MyData>(ctx, android.R.layout.simple_spinner_item, arrFreiHalle);
                adaptSto.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spSto.setAdapter(adaptSto);

                TextView tvBemerkung = new TextView(ctx);
                tvBemerkung.setText(ctx.getString(R.string.TxtBemerkung) + ":");
                final EditText edBemerkung = new EditText(ctx);

                LinearLayout ll = new LinearLayout(ctx);
                ll.setOrientation(LinearLayout.VERTICAL);
                ll.setPadding(5, 5, 5, 50);
                ll.addView(spStp);
                ll.addView(spSto);
                ll.addView(tvBemerkung);
                ll.addView(edBemerkung);
                spStp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> p, View v, int position, long id) {
                        try {
                            Log.i(TAG, "Stellplatz selected: " + position + "...........................");
                            MyStellplatz stellplatz = adaptStp.getItem(position);
                            setStellorte(stellplatz.getTexId(), adaptSto);
                        } catch (Exception e) {
                            Util.LogE("MAIN", e);
                        }
                    }

                    public void onNothingSelected(AdapterView<?> p) {
                    }
                });
                // On confirm, the selected place, area and remark are written via setStellplatz.
                // They are then posted to stellplatz/auftrag with the current time as
                // AUF_FAHRZEUG_EINGESTELLT, and AufgabeErledigtAdapter is notified.
                Util.inputDialog("Wird das Fahrzeug eingestellt?", "Fahrzeug einstellen", ctx, ll, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            MyStellplatz mdStp = (MyStellplatz)spStp.getSelectedItem();
                            int texId = mdStp.getTexId();
                            MyData mdSto = (MyData)spSto.getSelectedItem();
                            int stoId = mdSto.getValue();
                            String bemerkung = edBemerkung.getText().toString();
                            // The order id is read at confirm time, not when the dialog was
                            // opened.
                            int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                            MySQLiteHelper.getInstance().setStellplatz(aufId,texId,stoId,bemerkung);

                            // *** save in server-DB ***
                            Hashtable<String, String> ht = new Hashtable<String, String>();
                            ht.put("AUF_ID", String.valueOf(aufId));
                            ht.put("AUF_FAHRZEUG_STP_ID", String.valueOf(texId));
                            ht.put("AUF_FAHRZEUG_STO_ID", String.valueOf(stoId));
                            ht.put("AUF_FAHRZEUG_STANDORT_BEMERKUNG", bemerkung);
                            ht.put("AUF_FAHRZEUG_EINGESTELLT", Util.getDateForDB());

                            HttpTask.doPost(ht, "stellplatz/auftrag", ctx, true, Util.callbackHttp);
                            AufgabeErledigtAdapter.notifyChanged();
                        } catch (Exception e) {
                            Util.LogE(TAG, e);
                        }
                    }
                });
            }
        }
        catch (Exception e) {
            Util.LogE(TAG, e);
        }
    }

    /**
     * Looks up a view by its MOBILE_BUTTON_VISIBILITY key. Returns null when the map was never
     * built or the key is unknown.
     */
    public Button getButton(String btnName) {
        return mHtBtn != null && mHtBtn.containsKey(btnName) ? (Button)mHtBtn.get(btnName) : null;
    }

    /**
     * Guard for order-dependent handlers: it returns false and shows the no-active-task message
     * when the current order id is 0.
     */
    private boolean hasAuftrag() {
        int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
        boolean result;
        if (aufId == 0) {
            Util.showMessage(mContext.getString(R.string.MsgNoActiveTask),"Information",mContext, null);
            result = false;
        }
        else {
            result = true;
        }
        return result;
    }

    /**
     * WHITE serves as the no-tint value and clears any filter. Other colors are multiplied with
     * the background drawable, tinting it rather than replacing it.
     */
    private void setBgColor(Button btn,int color) {
        if (color == Color.WHITE) {
            btn.getBackground().clearColorFilter();
        }
        else {
            btn.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }

    private void HandlerNeueAufgabe() {
    }

    /**
     * Saves the entered target. A non-null tag means a predefined place was chosen; its VH_GROUP
     * column is expected as 'lat,lng' and is used only when splitting gives exactly two parts. An
     * empty text saves nothing.
     */
    private DialogInterface.OnClickListener callbackZielEingeben = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                MySQLiteHelper mysql = MySQLiteHelper.getInstance();

                String lat = null;
                String lng = null;

                // *** check, if Einsatzort was selected -> get latitude and longitude
                if (mEtZiel.getTag() != null) {
                    int eioId = Util.getInt(mEtZiel.getTag().toString());
                    // Example: VH_GROUP '50.1,8.6' gives lat '50.1' and lng '8.6'. A single value
                    // or an empty one leaves both null, and the target is stored without
                    // coordinates.
                    String geo = mysql.getScalar("select VH_GROUP from einsatzort where VH_ID = " + eioId);
                    if (!Util.isNullOrEmpty(geo)) {
                        String[] latlng = geo.split(",");
                        if (latlng.length == 2) {
                            lat = latlng[0];
                            lng = latlng[1];
                        }
                    }
                }
                // *** change ziel in local DB **************************
                String ziel = mEtZiel.getText().toString();
                if (!Util.isNullOrEmpty(ziel)) {
                    int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                    // The local row gets the raw text, and TowingFragment reloads the order so its
                    // display follows.
                    mysql.setZiel(aufId, ziel,lat,lng);
                    TowingFragment.INSTANCE.loadAuftrag();

                    // *** save in server-db ********************************************************
                    Hashtable<String, String> ht = new Hashtable<String, String>();
                    ht.put("AUF_ID", String.valueOf(aufId));
                    // Only the server copy is URL-encoded, and coordinates are sent only as a
                    // pair.
                    ziel = URLEncoder.encode(ziel, "UTF-8");
                    ht.put("AUF_VERBRINGUNGSORT", ziel);
                    if (lat != null && lng != null) {
                        ht.put("AUF_VERBRINGUNGSORT_LAT", lat);
                        ht.put("AUF_VERBRINGUNGSORT_LNG", lng);
                    }
                    mBtnNavZiel.setEnabled(true);
                    // The server reply drives a notice. A zone above 1 is reported first,
                    // otherwise a positive AUF_KM_OFFZONE, otherwise zone 1. Pickup and transport
                    // km are appended in every non-error case. Example: zone 1 with AUF_KM_OFFZONE
                    // 30 reports 'outside zone' with 30 km. On error only the exception message is
                    // shown.
                    HttpTask.doPost(ht, "mobil/ziel", mContext, true, new IfHttpCallback() {
                        public void httpProcessed(TreeMap<String, String> data, Exception e) {
                            String msg;
                            if (e != null) {
                                msg = "Achtung: " + e.getMessage();
                            }
                            else {
                                int zone = Util.getInt(data.get("AUF_ZONE"));
                                int kmPickup = Util.getInt(data.get("AUF_KM_ZIEL_FILIALE"));
                                int kmOffZone = Util.getInt(data.get("AUF_KM_OFFZONE"));
                                int kmTransport = Util.getInt(data.get("AUF_KM_TRANSPORT"));
                                if (zone > 1) {
                                    msg = "Achtung: Ziel liegt in Zone: " + zone;
                                }
                                else if (kmOffZone > 0) {
                                    msg = "Achtung: Ziel ausserhalb Zone!" + "\n" + "Offzone (hin+zur.):    " + data.get("AUF_KM_OFFZONE") + "  Km";
                                }
                                else {
                                    msg = "Ziel liegt noch in Zone 1";
                                }
                                msg += "\n\nPickUp (Fil.-Ziel):     " + kmPickup + "  Km";
                                msg += "\nTransport-Km:          "  + kmTransport + "  Km";
                            }
                            Util.showMessage(msg,"Hinweis",getActivity(),null);
                        }
                    });
                }
            } catch (Exception e) {
                Util.LogE(TAG, e);
            }
        }
    };

    /**
     * Opens the offer PDF for the current order and the typed target. The target is trimmed and
     * URL-encoded into the path. A dummy parameter built from Util.getDateString makes successive
     * request URLs differ. RES_NONE means no result handling follows.
     */
    private DialogInterface.OnClickListener callbackOffer = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                String ziel = mEtZiel.getText().toString().trim();
                if (!Util.isNullOrEmpty(ziel)) {
                    int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                    ziel = URLEncoder.encode(ziel, "UTF-8");
                    String url = "backoffice/mobile/angebot/" + aufId + "/" + ziel;
                    Document.openPdf(Uri.parse(HttpTask.buildUrlExtern(url,"dummy=" + Util.getDateString(),mContext)), INSTANCE, Parameter.RES_NONE);
                }
            } catch (Exception e) {
                Util.LogE(TAG, e);
            }
        }
    };

    /**
     * Posts the comment to the information endpoint for the current order. The two flags are sent
     * as 'J' only when checked and are left out otherwise; an empty comment is still posted.
     */
    private DialogInterface.OnClickListener callbackComment = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            try {
                String comment = mEtInfo.getText().toString();
                int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                Hashtable<String, String> ht = new Hashtable<String, String>();
                ht.put("INF_AUF_ID", String.valueOf(aufId));
                ht.put("INF_TEXT", comment);
                if (mChkForCustomer.isChecked()) {
                    ht.put("INF_FUER_KUNDE", "J");
                }
                if (mChkIntern.isChecked()) {
                    ht.put("INF_NUR_INTERN", "J");
                }

                HttpTask.doPost(ht, "information", mContext, true, Util.callbackHttp);
            } catch (Exception e) {
                Util.LogE(TAG, e);
            }
        }
    };


    /**
     * The index which refers to the list built from mInfoFiles, so it selects the same file.
     * Recording it lets onActivityResult offer to mail that file.
     */
    private DialogInterface.OnClickListener InfoSelectionListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            mInfoFileOpenend = mInfoFiles[which];
            Document.openPdf(mInfoFiles[which],INSTANCE, Parameter.RES_PDF_OPENED);
        }
    };

    /**
     * Maps the selected index to the template's VH_ID and shows the order form as bericht.pdf. Ids
     * that parse to 0 or less are ignored.
     */
    private DialogInterface.OnClickListener DocumentSelectionListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
            int repId = Util.getInt(mArrLeistungsnachweis.get(which).get("VH_ID"));
            if (repId > 0) {
                Util.showAuftragsform(aufId, repId,"bericht.pdf",mContext,INSTANCE);
            }
        }
    };

    /**
     * Results of the photo, diary and video activities refresh the pending-file caption and update
     * counters on the order. Form and PDF results offer to mail the produced file when it exists.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == Parameter.RES_BTNFOTO || requestCode == Parameter.RES_BTNTAGEBUCH || requestCode == Parameter.RES_BTNVIDEO) {
            mBtnSyncFoto.setText(new Document(mContext).getNumFilesText());
            // Example: AUF_NUM_FOTO 4 plus three new photos stores 7. NUM_FOTO is then reset, so
            // the same photos are not counted twice.
            if (requestCode == Parameter.RES_BTNFOTO && CameraActivity.NUM_FOTO > 0) {
                MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                int num = mysql.getAuftragsValueInt(aufId, "AUF_NUM_FOTO");
                mysql.setAuftragsValue(aufId, "AUF_NUM_FOTO", String.valueOf(CameraActivity.NUM_FOTO + num),mContext);
                CameraActivity.NUM_FOTO = 0;
            }
            else if (requestCode == Parameter.RES_BTNTAGEBUCH && resultCode > 0) {
                MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
                int num = mysql.getAuftragsValueInt(aufId, "AUF_NUM_TAGEBUCH");
                mysql.setAuftragsValue(aufId, "AUF_NUM_TAGEBUCH", String.valueOf(num + 1),mContext);
            }
        }
        else if (requestCode == Parameter.RES_AUFTRAGSFORM) {
            int aufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
            // Looks for the form in the order's info directory under the fixed name bericht.pdf,
            // the same name DocumentSelectionListener passes to showAuftragsform.
            String attachment = Parameter.DIR_INFO + aufId + "/bericht.pdf";
            File f = new File(attachment);
            if (f.exists()) {
                Util.askSendAsMail(attachment, mContext);
            }
        }
        else if (requestCode == Parameter.RES_PDF_OPENED) {
            // mInfoFileOpenend is set on both info paths just before openPdf is called with this
            // request code.
            if (mInfoFileOpenend.exists()) {
                Util.askSendAsMail(mInfoFileOpenend.getAbsolutePath(), mContext);
            }
        }
    }

    public void onDestroyView() {
        super.onDestroyView();
        Log.i(TAG, "ButtonFragment: onDestroyView.............................................................");
    }

    public void onResume() {
        super.onResume();
    }

    public void onPause() {
        super.onPause();
    }
}
