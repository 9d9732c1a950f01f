/*
 * Shows the activity codes booked on the current order and lets the user open a code category in a
 * selection dialog. onCreate loads the order id from the settings and fills the order list through
 * an ActionCodeListAdapter that is not in show-all mode, so a long press on a row removes that
 * code. Each category button opens an ActionCodeDlg with the button's tag as the group code and
 * its text as the group name. That dialog gets this activity's adapter, so codes picked there show
 * up here at once. When the setting MOBILE_USE_TAE_SUBTABLE is on, the buttons are reduced and
 * retagged to numbered categories loaded from the database.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.lib.R;

public class ActionCodeActivity extends Activity
{
    private static String TAG = "ActionCodeActivity";
    /**
     * Kept so the shared click listener can reach the activity's fragment manager.
     */
    private ActionCodeActivity mInstance;
    private int mAufId = 0;
    /**
     * Package-private because ActionCodeDlg reads it directly when the framework recreates the
     * dialog.
     */
    ActionCodeListAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate...................................");
        // The theme has to be set before setContentView, because the layout is inflated with the
        // theme that is active at that moment.
        setTheme(MainActivity.ET_THEME);
        mInstance = this;
        setContentView(R.layout.actioncode);
        ListView lvActions = (ListView)findViewById(R.id.lvActions);
        EditText edSearch = (EditText)findViewById(R.id.EdSearch);
        // The search field is hidden on this screen; searching only happens inside the selection
        // dialog.
        edSearch.setVisibility(View.INVISIBLE);

        ((Button) findViewById(R.id.BtnAbgasanlage)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnBremsen)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnDiesel)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnElektrik)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnFahrwerk)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnGetriebe)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnKarosserie)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnKuehlsystem)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnLicht)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnMotor)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnReifen)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnOil)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnSchluessel)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnUnfall)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnZuendung)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnBeschaedigung)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnVerladeart)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnStrassenreinigung)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnHilfe)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnKleinteile)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnSonstige)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnPersonal)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnWeitereLeistung)).setOnClickListener(ActionButtonListener);
        ((Button) findViewById(R.id.BtnHvElektrik)).setOnClickListener(ActionButtonListener);

        MySQLiteHelper mysql = MySQLiteHelper.getInstance();
        // With the sub-table setting on, the hidden buttons drop out and the buttons that stay get
        // numeric tags. The dialog passes each tag on as the group code. Without the setting, the
        // tags and texts come from the layout.
        if (mysql.getSettingsBool("MOBILE_USE_TAE_SUBTABLE")) {
            ((Button) findViewById(R.id.BtnAbgasanlage)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnBremsen)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnReifen)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnOil)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnUnfall)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnBeschaedigung)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnVerladeart)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnStrassenreinigung)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnHilfe)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnKleinteile)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnPersonal)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnWeitereLeistung)).setVisibility(View.GONE);
            ((Button) findViewById(R.id.BtnHvElektrik)).setVisibility(View.VISIBLE);

            // Each pair sets the tag to the category number and the label to
            // mysql.getTaetigkeitCategory of that same number. For example, BtnKarosserie gets tag
            // "1" and the caption of category 1. A tag and its number must stay equal, or the
            // dialog will open a different group than the label shows.
            Button btn = (Button) findViewById(R.id.BtnKarosserie);
            btn.setTag("1");
            btn.setText(mysql.getTaetigkeitCategory(1));
            btn = (Button) findViewById(R.id.BtnFahrwerk);
            btn.setTag("2");
            btn.setText(mysql.getTaetigkeitCategory(2));
            btn = (Button) findViewById(R.id.BtnKuehlsystem);
            btn.setTag("3");
            btn.setText(mysql.getTaetigkeitCategory(3));
            btn = (Button) findViewById(R.id.BtnLicht);
            btn.setTag("4");
            btn.setText(mysql.getTaetigkeitCategory(4));
            btn = (Button) findViewById(R.id.BtnDiesel);
            btn.setTag("5");
            btn.setText(mysql.getTaetigkeitCategory(5));
            btn = (Button) findViewById(R.id.BtnZuendung);
            btn.setTag("6");
            btn.setText(mysql.getTaetigkeitCategory(6));
            btn = (Button) findViewById(R.id.BtnGetriebe);
            btn.setTag("7");
            btn.setText(mysql.getTaetigkeitCategory(7));
            btn = (Button) findViewById(R.id.BtnElektrik);
            btn.setTag("8");
            btn.setText(mysql.getTaetigkeitCategory(8));
            btn = (Button) findViewById(R.id.BtnMotor);
            btn.setTag("9");
            btn.setText(mysql.getTaetigkeitCategory(9));
            btn = (Button) findViewById(R.id.BtnSchluessel);
            btn.setTag("10");
            btn.setText(mysql.getTaetigkeitCategory(10));
            btn = (Button) findViewById(R.id.BtnHvElektrik);
            btn.setTag("11");
            btn.setText(mysql.getTaetigkeitCategory(11));
            btn = (Button) findViewById(R.id.BtnSonstige);
            btn.setTag("99");
            btn.setText(mysql.getTaetigkeitCategory(99));
        }

        // The current order is kept as a setting, so this screen always works on whichever order
        // was selected last.
        mAufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);

        // The adapter is not in show-all mode and has no dialog, so its long-press listener
        // removes codes from its own list.
        mAdapter = new ActionCodeListAdapter(this, false, null);
        mAdapter.setAufId(mAufId);
        lvActions.setAdapter(mAdapter);
        // A long press on a booked code removes it from the order and posts the new list.
        lvActions.setOnItemLongClickListener(mAdapter.ListenerLongClick);
    }

    @Override public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop..............................");
    }

    private Button.OnClickListener ActionButtonListener = new Button.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Log.i(TAG, "Button: BtnActionCode: ...........................");
            // The tag becomes the group code and the visible caption becomes the group title shown
            // in the dialog.
            ActionCodeDlg dlg = new ActionCodeDlg(mAdapter, (String)v.getTag(), ((Button)v).getText().toString());
            dlg.show(mInstance.getFragmentManager(), "ActionCode");
        }
    };
}
