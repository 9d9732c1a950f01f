/*
 * Hosts a ViewPager of child fragments whose order and count come from the MOBILE_SEITEN_ANORDNUNG
 * setting, recorded in the static POS_* positions and in the PAGES table that maps each PAGE_*
 * code to a position. onCreateView builds that mapping, removes child fragments still registered
 * under the pager's tags, wires the pager, and then either loads the current Auftrag and starts
 * GPSLogService or shows DlgLogin. callbackLogin handles the login reply: it posts the driver
 * status, stores the vehicle, syncs data and calls initAfterLogin. initAfterLogin fills the menu
 * action view captured in onCreateOptionsMenu with the driver name, satellite and push indicators
 * and a vehicle spinner. Child pages are never held by reference; they are looked up by the
 * FragmentPagerAdapter tag of their position.
 */
package de.lorreza.et.main;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v13.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.lorreza.et.MainActivity;
import de.lorreza.et.ProgramFragment;
import de.lorreza.et.base.Document;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.gps.GPSLogService;
import de.lorreza.et.gps.WebSock;
import de.lorreza.lib.R;

import java.util.Arrays;
import java.util.Locale;
import java.util.TreeMap;

public class TowingFragment extends Fragment {

    public final static String EXTRA_MESSAGE = "message";
    /**
     * Static and set from the inflater's context in onCreateView, so it holds the context of the
     * most recent view creation. The login callback and the spinner adapter read it.
     */
    public static Context mContext;
    private LayoutInflater mInflater;
    private static String TAG = "TOWINGFRAGMENT";
    private TextView mTvFahrer;
    private TextView mTvSatellite;
    private TextView mTvPushConn;
    /**
     * Set from the R.id.menuTowing item in onCreateOptionsMenu. addItemsToSpinner and
     * refreshSpFahrzeug find their views inside it, so they need the menu to exist first.
     */
    private View mActionView;
    /**
     * The last login dialog shown. onPause dismisses it, and it is not cleared afterwards.
     */
    private AlertDialog mDlgLogin;
    /**
     * Set to the newest instance in onCreateView. callbackLogin and onCreateView call loadAuftrag
     * and initAfterLogin through it.
     */
    public static TowingFragment INSTANCE = null;

    /**
     * PAGE_* are fixed page codes used as indexes into PAGES. getPage and selectPage(int) take
     * these codes, not pager positions.
     */
    public static int PAGE_AUFGABENDETAILS = 0;
    public static int PAGE_BUTTONS = 1;
    public static int PAGE_AUFGABENLISTE = 2;
    public static int PAGE_AUFGABEERLEDIGT = 3;
    public static int PAGE_FRAGANKATALOG = 4;
    public static int PAGE_PROCESS = 5;
    /**
     * Returned by SectionsPagerAdapter.getCount. onCreateView replaces it only when the setting
     * names at least one known code.
     */
    public static int PAGE_COUNT = 5;
    /**
     * Pager position of each page, or -1 when the setting leaves the page out. Before any setting
     * is applied they equal the PAGE_* codes.
     */
    public static int POS_DET = 0;
    public static int POS_BTN = 1;
    public static int POS_LST = 2;
    public static int POS_ERL = 3;
    public static int POS_FKA = 4;
    public static int POS_PCD = 5;
    /**
     * Maps a PAGE_* code to its pager position. It is built from the static ints at class load, so
     * without a setting it is the identity 0..5.
     */
    private static int[] PAGES = new int[]{ PAGE_AUFGABENDETAILS, PAGE_BUTTONS, PAGE_AUFGABENLISTE, PAGE_AUFGABEERLEDIGT, PAGE_FRAGANKATALOG, PAGE_PROCESS };


    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    ViewPager mViewPager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mInflater = inflater;
        // Stored statically so that callbacks running outside this view, such as callbackLogin,
        // have a context.
        mContext = inflater.getContext();

        View view = inflater.inflate(R.layout.activity_towing, container, false);
        Log.i(TAG, "onCreate.............................................................");
        // Set before the login branch below, because both loadAuftrag and the login callback reach
        // this fragment through INSTANCE.
        INSTANCE = this;
        // Next free pager position; after the loop it equals the number of recognised codes.
        int pos = 0;
        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        // The setting is a comma-separated list of page codes (DET, BTN, LST, ERL, FKA, PCD). Each
        // known code gets the next position in list order, and unknown codes are skipped. Items
        // are not trimmed, so " LST" does not match. For example, "LST,DET" gives POS_LST=0,
        // POS_DET=1 and PAGE_COUNT=2. A page not listed gets position -1, so it is not shown.
        String seitenAnordnung = mysql.getSettings("MOBILE_SEITEN_ANORDNUNG");
        // The POS_* fields, PAGES and PAGE_COUNT are static, so an empty setting keeps whatever
        // mapping an earlier onCreateView produced.
        if (!Util.isNullOrEmpty(seitenAnordnung)) {
            String[] arr = seitenAnordnung.split(",");
            // Everything is reset to -1 first, so that any page the list does not name stays
            // hidden.
            POS_DET = POS_BTN = POS_LST = POS_ERL = POS_FKA = POS_PCD = -1;
            Arrays.fill(PAGES, -1);
            // A code listed twice takes a new position each time and the later one wins, but pos
            // counts both. For example, "DET,DET" gives POS_DET=1 and PAGE_COUNT=2, and position 0
            // still falls through to AufgabenDetailsFragment in getItem.
            for (int i = 0; i < arr.length; i++) {
                String page = arr[i];
                if ("DET".equals(page)) {
                    POS_DET = pos;
                    PAGES[PAGE_AUFGABENDETAILS] = pos;
                    pos++;
                }
                if ("BTN".equals(page)) {
                    POS_BTN = pos;
                    PAGES[PAGE_BUTTONS] = pos;
                    pos++;
                }
                if ("LST".equals(page)) {
                    POS_LST = pos;
                    PAGES[PAGE_AUFGABENLISTE] = pos;
                    pos++;
                }
                if ("ERL".equals(page)) {
                    POS_ERL = pos;
                    PAGES[PAGE_AUFGABEERLEDIGT] = pos;
                    pos++;
                }
                if ("FKA".equals(page)) {
                    POS_FKA = pos;
                    PAGES[PAGE_FRAGANKATALOG] = pos;
                    pos++;
                }
                if ("PCD".equals(page)) {
                    POS_PCD = pos;
                    PAGES[PAGE_PROCESS] = pos;
                    pos++;
                }
            }
            // With no recognised code, PAGE_COUNT keeps its old value while every position is -1.
            // getItem then returns AufgabenDetailsFragment for every position.
            if (pos > 0) {
                PAGE_COUNT = pos;
            }
        }

        // Create the adapter that will return a fragment for each of the
        // sections of the activity.
        FragmentManager fragMgr = getFragmentManager();
        mSectionsPagerAdapter = new SectionsPagerAdapter(fragMgr);

        // FragmentPagerAdapter reuses any fragment already registered under a position's tag.
        // Removing the old children lets the new adapter create fresh ones that match the possibly
        // reordered positions. A hidden page looks up the tag ending in -1.
        Fragment frag = getPage(PAGE_AUFGABENDETAILS);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }
        frag = getPage(PAGE_BUTTONS);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }
        frag = getPage(PAGE_AUFGABENLISTE);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }
        frag = getPage(PAGE_AUFGABEERLEDIGT);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }
        frag = getPage(PAGE_FRAGANKATALOG);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }
        frag = getPage(PAGE_PROCESS);
        if (frag != null) {
            fragMgr.beginTransaction().remove(frag).commit();
        }


        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int page) {
                try {
                    if (page == TowingFragment.POS_DET) {
                        AufgabenDetailsFragment fm = (AufgabenDetailsFragment) getPageByIndex(page);
                        if (fm != null) {
                            fm.refreshButtons();
                        }
                    } else if (page == TowingFragment.POS_BTN) {
                        ButtonFragment fm = (ButtonFragment) getPageByIndex(page);
                        if (fm != null) {
                            fm.refreshButtons();
                        }
                    } else if (page == TowingFragment.POS_LST) {
                        try {
                            // checkOutstandingAssignments runs only when checkAuftragNotification
                            // returns false; the list is reloaded in either case.
                            boolean hasNoti = GPSLogService.checkAuftragNotification();
                            if (!hasNoti) {
                                GPSLogService.checkOutstandingAssignments();
                            }
                            AufgabenListeFragment fm = (AufgabenListeFragment) getPageByIndex(page);
                            if (fm != null) {
                                fm.reloadData();
                            }
                        } catch (Exception ex) {
                            Util.LogE(TAG, ex);
                        }
                    }
                } catch (Exception ex) {
                    Util.LogE(TAG, ex);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        if (HttpTask.isLoggedIn(MainActivity.INSTANCE)) {
            // den aktuellen Auftrag laden
            INSTANCE.loadAuftrag();
            // den Service starten wenn noch nicht laeuft
            if (!GPSLogService.hasInstance()) {
                Intent intent = new Intent(getActivity(), GPSLogService.class);
                getActivity().startService(intent);
            }
        } else {
            // The outcome of the dialog arrives in callbackLogin, which reopens this dialog while
            // login keeps failing.
            mDlgLogin = new DlgLogin(MainActivity.INSTANCE, callbackLogin).show();
        }
        return view;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is required to make the fragment's onCreateOptionsMenu method called
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only these two codes are forwarded. If the completed-task page is hidden or not yet
        // created, getPage returns null and the result is dropped.
        if (requestCode == Parameter.RES_CAR || requestCode == Parameter.RES_SIGNATURE) {
            // Ergebnis an die Seite "Aufgabe erledigt" weiterreichen
            AufgabeErledigtFragment frag = (AufgabeErledigtFragment) getPage(PAGE_AUFGABEERLEDIGT);
            if (frag != null) {
                frag.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == Parameter.RES_LOGIN) {
            // Login Dialog anzeigen
            mDlgLogin = new DlgLogin(MainActivity.INSTANCE, callbackLogin).show();
        } else if (requestCode == Parameter.RES_NEW_VERSION) {
            // Update was confirmed
            ProgramFragment.doUpdate(this.getActivity());
        } else if (requestCode == Parameter.RES_AUFTRAGBEARBEITEN) {
            // den aktuellen Auftrag neu laden
            loadAuftrag();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy.............................................................");
    }

    /*
     * Diese Methode wird vom System aufgerufen, wenn das Fragment nach einem onPause wieder in den Vordergrund
     * kommt!
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /*
     * Wird bei neuem Fragment oder Taskwechsel etc. aufgerufen und schliesst einen offenen Login-Dialog.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mDlgLogin != null) {
            mDlgLogin.dismiss();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.towing, menu);
        MenuItem item = menu.findItem(R.id.menuTowing);
        mActionView = item.getActionView();
        if (HttpTask.isLoggedIn(mContext)) {
            initAfterLogin();
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * Order matters: addItemsToSpinner assigns mTvFahrer, which the name text and setNetworkState
     * then use. Any exception, for example from a missing action view, is caught and logged, and
     * the rest of the steps are skipped.
     */
    public void initAfterLogin() {
        try {
            // check Tabellenstruktur
            MySQLiteHelper.getInstance().verifyDB(this.getActivity());
            INSTANCE.addItemsToSpinner();
            // Missing name parts become empty strings, so the label is the last name, a space,
            // then the first name. With both parts missing it is a single space.
            String nn = "";
            String vn = "";
            if (!Util.isNullOrEmpty(HttpTask.mUsrNachname)) {
                nn = HttpTask.mUsrNachname;
            }
            if (!Util.isNullOrEmpty(HttpTask.mUsrVorname)) {
                vn = HttpTask.mUsrVorname;
            }
            mTvFahrer.setText(nn + " " + vn);
            ConnectivityManager cm =
                    (ConnectivityManager) this.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when no network is active, and setNetworkState
            // then leaves the colour unchanged.
            setNetworkState(cm.getActiveNetworkInfo());
            // den aktuellen Auftrag laden
            loadAuftrag();
        } catch (Exception ex) {
            Util.LogE(TAG, ex);
        }
    }

    /**
     * Colours the driver label: green for a connected mobile network, yellow for connected Wi-Fi,
     * and red for any other type or any state other than CONNECTED. A null argument changes
     * nothing.
     */
    public void setNetworkState(NetworkInfo ni) {
        if (ni != null) {
            int networktype = ni.getType();
            boolean connected;
            if (ni.getState() == NetworkInfo.State.CONNECTED) {
                connected = true;
            } else {
                connected = false;
            }
            int c = Color.parseColor("#FF0000");
            if (connected) {
                if (networktype == ConnectivityManager.TYPE_MOBILE) {
                    c = Color.parseColor("#00FF00");
                } else if (networktype == ConnectivityManager.TYPE_WIFI) {
                    c = Color.parseColor("#FFFF00");
                }
            }

            mTvFahrer.setBackgroundColor(c);

        }
    }

    /**
     * May be called from any thread, because the UI update is posted to the main looper. Nothing
     * is posted while the fragment is not added. The badge is red when numSatInFix is 0 or less
     * and green otherwise, and it shows numSatInFix as text.
     */
    public void setNumSatellite(final int numSat, final int numSatInFix) {
        if (this.isAdded()) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    try {
                        if (mTvSatellite != null) {
                            mTvSatellite.setBackground(getResources().getDrawable(numSatInFix <= 0 ? R.drawable.satellite_red : R.drawable.satellite_green));
                            mTvSatellite.setText(String.valueOf(numSatInFix));
                        }
                    } catch (Exception ex) {
                        Util.LogE(TAG, ex);
                    }
                }
            });
        }
    }

    /**
     * Posted to the main looper like setNumSatellite. The text is cleared so that only the green
     * or red icon carries the state.
     */
    public void setPushConn(final boolean isConnected) {
        if (this.isAdded()) {
            Handler refresh = new Handler(Looper.getMainLooper());
            refresh.post(new Runnable() {
                public void run() {
                    try {
                        if (mTvPushConn != null) {
                            mTvPushConn.setBackground(getResources().getDrawable(isConnected ? R.drawable.mail_green : R.drawable.mail_red));
                            mTvPushConn.setText("");
                        }
                    } catch (Exception ex) {
                        Util.LogE(TAG, ex);
                    }
                }
            });
        }
    }

    /**
     * The id is stored under SETTING_CURRENT_AUFTRAG before the details page reloads, and is then
     * passed to GPSLogService. The int cast keeps only the low 32 bits of larger ids.
     */
    public void auftragSelected(long aufId) {
        MySQLiteHelper.getInstance().setSettings(MySQLiteHelper.SETTING_CURRENT_AUFTRAG, String.valueOf(aufId));
        // Auftrag anzeigen
        loadAuftrag();
        GPSLogService.setAuftrag((int) aufId);

    }

    /**
     * Does nothing when the details page is hidden or not instantiated.
     */
    public void loadAuftrag() {
        Fragment frag = getPage(PAGE_AUFGABENDETAILS);
        if (frag != null) {
            AufgabenDetailsFragment details = (AufgabenDetailsFragment) frag;
            details.loadAuftrag();
        }
    }

    /**
     * Accepts the same codes as the page setting; any other string is ignored. A hidden page
     * passes -1 to the pager.
     */
    public void selectPage(String page) {
        if ("DET".equals(page)) {
            selectPageByIndex(POS_DET);
        } else if ("BTN".equals(page)) {
            selectPageByIndex(POS_BTN);
        } else if ("LST".equals(page)) {
            selectPageByIndex(POS_LST);
        } else if ("ERL".equals(page)) {
            selectPageByIndex(POS_ERL);
        } else if ("FKA".equals(page)) {
            selectPageByIndex(POS_FKA);
        } else if ("PCD".equals(page)) {
            selectPageByIndex(POS_PCD);
        }
    }

    /**
     * Takes a PAGE_* code and translates it through PAGES. For example, with the setting
     * "LST,DET", selectPage(PAGE_AUFGABENDETAILS) reads PAGES[0]=1 and scrolls to position 1.
     */
    public void selectPage(int page) {
        int idx = PAGES[page];
        mViewPager.setCurrentItem(idx, true);
    }

    /**
     * Takes a pager position directly, with a smooth scroll.
     */
    public void selectPageByIndex(int idx) {
        mViewPager.setCurrentItem(idx, true);
    }


    public void refreshAuftragListe() {
        AufgabenListeFragment fm = (AufgabenListeFragment) getPage(PAGE_AUFGABENLISTE);
        if (fm != null) {
            fm.refreshAuftragListe();
        }
    }


    /**
     * Receives the login reply. Login success is read from HttpTask's state, not from data, which
     * carries only the optional MESSAGE and FHZ_ID entries.
     */
    IfHttpCallback callbackLogin = new IfHttpCallback() {
        @Override
        public void httpProcessed(TreeMap<String, String> data, Exception except) {
            boolean isLogin = HttpTask.isLoggedIn(MainActivity.mContext);
            boolean isLocalLogin = HttpTask.isLocalLogin();
            if (except != null) {
                // Server errors drop the prefix and surrounding spaces: "SERVER_ERROR  x " becomes
                // "x" (13 characters skipped, then trimmed). Any other error shows a dialog tied
                // to RES_LOGIN.
                if (except.getMessage().startsWith("SERVER_ERROR")) {
                    String msg = except.getMessage().substring("SERVER_ERROR ".length()).trim();
                    Util.showDialog(msg, "Achtung", 0, MainActivity.mContext);
                } else {
                    Util.showDialog(except.getMessage(), "Login", 1, TowingFragment.INSTANCE, Parameter.RES_LOGIN);
                }
            } else {
                if (data != null) {
                    if (data.containsKey("MESSAGE")) {
                        String msg = data.get("MESSAGE");
                        // The substring skips the prefix plus one separator character, so
                        // "NEW_VERSION:text" becomes "text", shown with RES_NEW_VERSION.
                        if (msg.startsWith("NEW_VERSION")) {
                            msg = msg.substring("NEW_VERSION".length() + 1);
                            Util.showDialog(msg, "Information", 1, TowingFragment.INSTANCE, Parameter.RES_NEW_VERSION);
                        } else if (!Util.isNullOrEmpty(msg)) {
                            Util.showDialog(msg, "Information", 1, MainActivity.mContext);
                        }
                    }
                }

                // After a failed login, only the dialog is shown again; none of the setup below
                // runs.
                if (isLogin) {
                    if (isLocalLogin) {
                        Toast.makeText(MainActivity.INSTANCE, "Lokaler Login erfolgreich: " + HttpTask.mUsrVorname + " " + HttpTask.mUsrNachname, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.INSTANCE, "Login erfolgreich: " + HttpTask.mUsrVorname + " " + HttpTask.mUsrNachname, Toast.LENGTH_LONG).show();
                    }
                    try {
                        // Reports the driver as FAHRERSTATUS_EINSATZKLAR to the server and stores
                        // the same status locally.
                        int status = Parameter.FAHRERSTATUS_EINSATZKLAR;
                        HttpTask.doPost(null, "mobil/fahrerstatus/" + status, MainActivity.mContext, true, null);

                        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                        mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_STATUS, String.valueOf(status));

                        MainActivity.sendRegistrationIdToBackend();
                        // Fahrzeug aus den Login-Daten übernehmen
                        if (data.containsKey("FHZ_ID")) {
                            String fhzId = data.get("FHZ_ID");
                            mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG, fhzId);
                            mysql.setSettings(MySQLiteHelper.SETTING_FIXED_FAHRZEUG, fhzId);
                            int fhzIdNum = Integer.parseInt(fhzId.trim());
                            String fhz = mysql.selectScalar("fahrzeug", "VH_NAME", "VH_ID = " + fhzIdNum);
                            Util.showMessage(getString(R.string.MsgLoginHello) + " " + fhz, "Login", TowingFragment.this.getActivity(), null);
                            // Tour mode syncs transports; otherwise all Auftraege are synced.
                            if (Util.isTourMode()) {
                                mysql.syncTransport(0, mContext);
                            } else {
                                // Alle Aufträge des Fahrers aktualisieren
                                mysql.syncAuftrag(mContext, false);
                            }
                        } else {
                            mysql.setSettings(MySQLiteHelper.SETTING_FIXED_FAHRZEUG, "");
                        }
                    } catch (Exception ex) {
                        Util.LogE("LOGCAT", ex);
                    }
                    try {
                        INSTANCE.initAfterLogin();
                    } catch (Exception ex) {
                        Util.LogE("LOGIN", ex);
                    }
                    // After the header is set up: archived documents are checked, GPSLogService is
                    // started, and the init flag is reset.
                    Document.checkDeleteArchiveFiles(mContext);
                    // den Service starten
                    Intent intent = new Intent(MainActivity.mContext, GPSLogService.class);
                    MainActivity.mContext.startService(intent);
                    MySQLiteHelper.resetNeedsInit();
                } else {
                    // Login ist fehlgeschlagen -> nochmals anzeigen
                    mDlgLogin = new DlgLogin(MainActivity.INSTANCE, callbackLogin).show();
                }
            }
        }
    };


    /**
     * Translates a PAGE_* code to its position and looks up the fragment there. The result is null
     * when that page has not been created.
     */
    public Fragment getPage(int page) {
        int idx = PAGES[page];
        return getPageByIndex(idx);
    }

    public Fragment getPageByIndex(int idx) {
        // This is the tag FragmentPagerAdapter gives the fragment at each item id.
        // SectionsPagerAdapter does not override getItemId, so the id equals the position.
        String tag = "android:switcher:" + R.id.pager + ":" + idx;
        FragmentManager fm = getFragmentManager();
        Fragment frag = null;
        // getFragmentManager is null while the fragment is detached, and the method then returns
        // null.
        if (fm != null) {
            frag = fm.findFragmentByTag(tag);
        }
        return frag;
    }


    /**
     * Selects the spinner entry whose value equals the stored current vehicle; if none matches,
     * the selection is left as it is. An empty setting selects the first entry, and a non-numeric
     * setting throws and is logged.
     */
    public void refreshSpFahrzeug() {
        try {
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            String fhzid = mysql.getSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
            Spinner spfahrzeug = (Spinner) mActionView.findViewById(R.id.spfahrzeug);
            if (!Util.isNullOrEmpty(fhzid)) {
                int id = Integer.parseInt(fhzid);
                for (int i = 0; i < spfahrzeug.getCount(); i++) {
                    MyData d = (MyData) spfahrzeug.getItemAtPosition(i);
                    if (id == d.getValue()) {
                        spfahrzeug.setSelection(i);
                        return;
                    }
                }
            } else {
                spfahrzeug.setSelection(0);
            }
        } catch (Exception ex) {
            Util.LogE(TAG, ex);
        }
    }


    /**
     * Also binds the three header views, so it must run after onCreateOptionsMenu has set
     * mActionView.
     */
    public void addItemsToSpinner() {
        try {
            mTvFahrer = (TextView) mActionView.findViewById(R.id.tvfahrer);
            mTvSatellite = (TextView) mActionView.findViewById(R.id.tvsatellite);
            mTvPushConn = (TextView) mActionView.findViewById(R.id.tvpushconn);
            // The push badge starts from WebSock's current state, before any later setPushConn
            // call.
            setPushConn(WebSock.getIsConnected());
            mTvFahrer.setTextColor(Color.BLACK);
            final MyData[] arrFhz = MySQLiteHelper.getInstance().getFahrzeuge();
            final Spinner spfahrzeug = (Spinner) mActionView.findViewById(R.id.spfahrzeug);
            ArrayAdapter<MyData> dataAdapter1 = new ArrayAdapter<MyData>(mContext, android.R.layout.simple_spinner_item,
                    arrFhz);
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spfahrzeug.setAdapter(dataAdapter1);
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            String fhzIdStr = mysql.getSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
            // The stored vehicle is preselected only when it is found in the array.
            int pos = Util.getArrayPosition(fhzIdStr, arrFhz);
            if (pos >= 0) {
                spfahrzeug.setSelection(pos);
            }
            spfahrzeug.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                // The Spinner reports the selection made above through onItemSelected. Skipping
                // that first call keeps it from posting a vehicle change.
                boolean isFirst = true;

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        Log.i(TAG, "Fahrzeug selected: " + position + "...........................");
                        if (!isFirst) {
                            MyData d = arrFhz[position];
                            // Entries with a negative value are ignored.
                            if (d.getValue() >= 0) {
                                Log.i(TAG, "Item selected: " + d.toString());
                                MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                                int fhzIdOld = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG);
                                int fhzId = d.getValue();
                                // The server post and the stored setting change only when the
                                // vehicle differs, but GPSLogService.setFahrzeug runs on every
                                // accepted selection.
                                if (fhzId != fhzIdOld) {
                                    HttpTask.doPost(null, "mobil/fahrzeug/" + fhzId, mContext, true, Util.callbackHttp);
                                    mysql.setSettings(MySQLiteHelper.SETTING_CURRENT_FAHRZEUG, String.valueOf(fhzId));
                                }
                                // das aktuelle Fahrzeug beim GPS-Service aktualisieren
                                GPSLogService.setFahrzeug(fhzId);
                            }
                        }
                        isFirst = false;
                    } catch (Exception ex) {
                        Util.LogE("MAIN", ex);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        } catch (Exception ex) {
            Util.LogE("MAIN", ex);
        }
    }


    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            Fragment frag;
            Log.i(TAG, "PagerAdapter: getItem: " + position + "...........................");
            if (position == POS_BTN) {
                frag = new ButtonFragment();
            } else if (position == POS_LST) {
                frag = new AufgabenListeFragment();
            } else if (position == POS_ERL) {
                frag = new AufgabeErledigtFragment();
            } else if (position == POS_FKA) {
                frag = new FragenkatalogFragment();
            } else if (position == POS_PCD) {
                frag = new ProcessFragment();
            } else {
                frag = new AufgabenDetailsFragment();
            }
            return frag;
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            switch (position) {
                case 0:
                    return getString(R.string.title_section1).toUpperCase(l);
                case 1:
                    return getString(R.string.title_section2).toUpperCase(l);
                case 2:
                    return getString(R.string.title_section3).toUpperCase(l);
                case 3:
                    return getString(R.string.title_section4).toUpperCase(l);
                case 4:
                    return "Seite 5";
                case 5:
                    return "Process";
            }
            return null;
        }
    }
}
