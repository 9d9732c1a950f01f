/*
 * Builds an order entry form at runtime from the column definitions in
 * MySQLiteHelper.ARR_AUFNEUCOLS and, when an AUF_ID extra is given, fills it with that order's
 * stored values for editing. onCreate creates one view per column and registers it in mTmCols. On
 * long press, the save handler reads those views back and sends only changed fields, plus AUF_ID.
 * It writes the result to the local database, posts it through HttpTask and closes the screen.
 * callbackAuftragSave then swaps the temporary negative id of a new order for the server id, or
 * posts the payload again when no id came back.
 */
package de.lorreza.et.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.IfHttpCallback;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.et.base.UtilView;
import de.lorreza.lib.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.TreeMap;

public class AuftragAnlegenActivity extends Activity
{
  private static String TAG = "AuftragAnlegenActivity";
  /**
   * Column name to input view, in the order the columns were built; both the save handler and the
   * AUF_CAM_ID listener look views up here.
   */
  private LinkedHashMap<String, View> mTmCols;
  /**
   * Payload of the last save, kept so the callback can post it again under the temporary id.
   */
  private Hashtable<String, String> mHtAuftrag;
  /**
   * Snapshot of the stored values taken in onCreate; the save compares against it so unchanged
   * fields are not sent.
   */
  private Hashtable<String, String> mHtDataDb;

  private int mAufId = 0;
  /**
   * Negative temporary id of a new order that has not yet been confirmed by the server; 0 for
   * edits.
   */
  private int mAufIdTmp = 0;
  private boolean mIsEdit = false;
  private boolean mIsDispo = false;
  /**
   * Used as the context where this would refer to an anonymous listener.
   */
  private AuftragAnlegenActivity mInstance;

  /**
   * Fires only on a long press, so a short tap on the save button does nothing.
   */
  private View.OnLongClickListener HandleSave = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(View v)
    {
      try
      {
        Util.beep();
        ArrayList<TreeMap<String, String>> arr = MySQLiteHelper.ARR_AUFNEUCOLS;
        // Re-read at save time rather than taken from mHtDataDb; only the two location fields
        // compare against it.
        final TreeMap<String, String> arrValueOld = MySQLiteHelper.getInstance().getAuftragAllFields(mAufId, mIsDispo);
        final Hashtable<String, String> ht = new Hashtable<String, String>();
        TreeMap<String, String> tmData = new TreeMap<String, String>();
        String msgErr = "";
        boolean valid = true;

        for (int i = 0; i < arr.size(); i++)
        {
          boolean add = true;
          TreeMap<String, String> col = arr.get(i);
          String colName = col.get("LAM_NAME");
          String refField = col.get("LAM_REF_FIELD");
          String val = "";

          if (Util.isNullOrEmpty(colName) == false)
          {
            // A named column with no built view keeps add true and is sent with an empty value.
            if (mTmCols.containsKey(colName) == true)
            {
              View vedit = mTmCols.get(colName);
              vedit.clearFocus();

              // AutoCompleteTextView is a subclass of EditText, so it must be tested first or its
              // tag value would be lost to the plain text branch. Its value is the tag; the
              // visible text goes to the referenced field for the local copy.
              if (vedit instanceof AutoCompleteTextView)
              {
                AutoCompleteTextView tv = (AutoCompleteTextView) vedit;
                if (tv.getTag() != null)
                {
                  val = String.valueOf(tv.getTag());
                  String txt = tv.getText().toString();
                  if (Util.isNullOrEmpty(refField) == false) tmData.put(refField, txt);
                }
              }
              else if (vedit instanceof EditText)
              {
                val = ((EditText) vedit).getText().toString();
              }
              else if (vedit instanceof Spinner)
              {
                Spinner sp = (Spinner) vedit;
                val = "";
                String txt = "";
                MyData item = (MyData) sp.getSelectedItem();
                if (item != null)
                {
                  val = String.valueOf(item.getValue());
                  txt = item.getText();
                }
                // An empty value or a value of 0 counts as no selection. A non-numeric value makes
                // parseInt throw, and the outer catch then logs it and leaves the screen open.
                if (Util.isNullOrEmpty(val) || Integer.parseInt(val) == 0) val = "";
                // Items that carry a text value send that text instead of the numeric value.
                if (item != null && item.getIsTextVal() && item.getTxtValue() != null) val = item.getTxtValue();
                if (Util.isNullOrEmpty(refField) == false) tmData.put(refField, txt);
              }
              else if (vedit instanceof Button)
              {
                val = ((Button) vedit).getText().toString();
              }
              else
                val = UtilView.getResponseFromView(vedit);

              String format = col.get("LAM_FORMAT");
              if (Util.isNullOrEmpty(format) == false)
              {
                try
                {
                  if (vedit instanceof EditText)
                  {
                    EditText et = (EditText) vedit;
                    // getError returns null when no error is set, so toString throws here; the
                    // inner catch logs it and the field counts as valid.
                    if (Util.isNullOrEmpty(et.getError().toString()) == false)
                    {
                      valid = false;
                      msgErr += et.getError() + "\n";
                    }
                  }
                }
                catch (Exception e)
                {
                  Util.LogE(TAG, e);
                }
              }

              String oldVal = null;
              if (mHtDataDb.containsKey(colName)) oldVal = mHtDataDb.get(colName);

              // When a location text changes, its latitude and longitude are sent empty alongside
              // it; an unchanged location is not sent at all.
              if ("AUF_SCHADENSORT".equals(colName))
              {
                if (arrValueOld == null || changed(val, arrValueOld.get("AUF_SCHADENSORT")))
                {
                  ht.put("AUF_SCHADENSORT_LAT", "");
                  ht.put("AUF_SCHADENSORT_LNG", "");
                }
                else
                  add = false;
              }
              else if ("AUF_VERBRINGUNGSORT".equals(colName))
              {
                if (arrValueOld == null || changed(val, arrValueOld.get("AUF_VERBRINGUNGSORT")))
                {
                  ht.put("AUF_VERBRINGUNGSORT_LAT", "");
                  ht.put("AUF_VERBRINGUNGSORT_LNG", "");
                }
                else
                  add = false;
              }
              else if ("AUF_ID".equals(colName) || changed(val, oldVal))
                add = true;
              else
                add = false;
            }
            if (add) ht.put(colName, val);
            if (add) tmData.put(colName, val);
          }
        }

        // With any field error, the collected messages are shown and the form stays open.
        if (valid)
        {
          // New orders get an acceptance time in two formats: dd.MM.yyyy for the server and
          // yyyy-MM-dd for the local row. The status name and the driver id each go to only one
          // side.
          if (mIsEdit == false)
          {
            Date d = new Date();
            ht.put("AUF_ANNAHME_AM", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d));
            ht.put("AUF_STA_ID", String.valueOf(Parameter.STATUS_ANGENOMMEN));
            ht.put("AUF_FHR_ID", String.valueOf(HttpTask.mUsrId));

            tmData.put("AUF_ANNAHME_AM", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d));
            tmData.put("AUF_STA_ID", String.valueOf(Parameter.STATUS_ANGENOMMEN));
            tmData.put("STA_NAME", "Eingegangen");
          }

          String strAufId = String.valueOf(mAufId);
          // Reset before each save so the callback only treats this save as new when a temporary
          // id is set below.
          mAufIdTmp = 0;
          mHtAuftrag = ht;

          if (mAufId == 0)
          {
            Random r = new Random();
            // A new order gets a random negative temporary id. For example, nextInt returning
            // 41 gives -42. The callback replaces it with the server id.
            strAufId = String.valueOf(-1 * (r.nextInt(999999998) + 1));
            mAufIdTmp = Integer.parseInt(strAufId);
            mAufId = mAufIdTmp;
          }
          else
            ht.put("AUF_ID", strAufId);

          tmData.put("AUF_ID", strAufId);
          // Stored locally first, under the temporary id for new orders, so the order exists even
          // if the post fails.
          MySQLiteHelper.getInstance().insertAuftrag(tmData);

          HttpTask.doPost(ht, "auftrag", mInstance, mAufIdTmp == 0, callbackAuftragSave);
          Util.showMessage(getString(R.string.MsgTransferringTask));

          // New orders switch to the task list and wait for the callback to refresh it; edits
          // refresh immediately.
          if (mIsEdit == false) TowingFragment.INSTANCE.selectPage(TowingFragment.PAGE_AUFGABENLISTE);
          if (mAufIdTmp == 0) TowingFragment.INSTANCE.refreshAuftragListe();

          // The screen closes before the server answers; the callback still reads mAufIdTmp and
          // mHtAuftrag from this instance.
          AuftragAnlegenActivity.this.finish();
          return true;
        }

        Util.showMessage(msgErr, "Information", mInstance, null);
        return true;
      }
      catch (Exception e)
      {
        Util.LogE(TAG, e);
      }

      return true;
    }
  };

  /**
   * Treats null and empty as equal: changed("", null) is false, changed("a", null) is true and
   * changed("", "a") is true.
   */
  private boolean changed(String newVal, String oldVal)
  {
    if (Util.isNullOrEmpty(newVal) == true)
    {
      if (Util.isNullOrEmpty(oldVal) == false) return true;
      return false;
    }
    else
    {
      if (newVal.equals(oldVal) == false) return true;
      return false;
    }
  }

  private View.OnLongClickListener HandleCancel = new View.OnLongClickListener()
  {
    @Override
    public boolean onLongClick(View v)
    {
      try
      {
        Util.beep();
        AuftragAnlegenActivity.this.finish();
      }
      catch (Exception e)
      {
        Util.LogE(TAG, e);
      }
      return true;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    Log.i(TAG, "onCreate...................................");

    // The theme must be applied before setContentView inflates the layout.
    setTheme(MainActivity.ET_THEME);
    mInstance = this;

    setContentView(R.layout.auftraganlegen);
    final LinearLayout ll = (LinearLayout) findViewById(R.id.LLAuftragAnlegen);

    Button btnSave = (Button) findViewById(R.id.BtnSave);
    btnSave.setOnLongClickListener(HandleSave);
    Button btnCancel = (Button) findViewById(R.id.BtnCancel);
    btnCancel.setOnLongClickListener(HandleCancel);

    mTmCols = new LinkedHashMap<String, View>();

    ArrayList<TreeMap<String, String>> arr = MySQLiteHelper.ARR_AUFNEUCOLS;

    mIsEdit = false;
    mIsDispo = false;
    mAufId = 0;
    mHtDataDb = new Hashtable<String, String>();
    Intent intent = getIntent();

    // Only the presence of DISPO matters; it selects the source passed to getAuftragAllFields.
    if (intent.hasExtra("DISPO")) mIsDispo = true;
    if (intent.hasExtra("AUF_ID")) mAufId = intent.getIntExtra("AUF_ID", 0);

    if (mAufId != 0)
    {
      mIsEdit = true;
      TreeMap<String, String> arrValue = MySQLiteHelper.getInstance().getAuftragAllFields(mAufId, mIsDispo);

      if (arrValue != null)
      {
        Iterator<String> it = arrValue.keySet().iterator();

        while (it.hasNext())
        {
          String key = it.next();
          String val = arrValue.get(key);
          // Hashtable rejects null values, so columns stored as null are left out and read later
          // as absent.
          if (val != null) mHtDataDb.put(key, val);
        }
      }
    }

    for (int i = 0; i < arr.size(); i++)
    {
      TreeMap<String, String> tm = arr.get(i);
      String colType = tm.get("LAM_COLUMNTYPE");
      String colName = tm.get("LAM_NAME");
      String colLbl = tm.get("LAM_LABEL");
      String vhTable = tm.get("LAM_VHTABLE");
      String colFormat = tm.get("LAM_FORMAT");
      String colMandatory = tm.get("LAM_MANDATORY");
      String val = null;

      if (mHtDataDb.containsKey(colName)) val = String.valueOf(mHtDataDb.get(colName));
      boolean addV = true;
      // In a new order the AUF_ID field is still built but made invisible, so it keeps its space
      // in the layout.
      if (mIsEdit == false && "AUF_ID".equals(colName)) addV = false;

      if (Util.isNullOrEmpty(val))
        if ("J/N".equals(colType) || "CHECKBOX".equals(colType)) val = "N";

      // mTmCols is passed in, and views are later read back from it by column name.
      View v = UtilView.buildView(colName, colLbl, colType, null, colFormat, val, vhTable, null, this, mTmCols);

      if (v != null)
      {
        if ("J".equals(colMandatory)) v.setBackgroundColor(Color.YELLOW);
        ll.addView(v);

        if (addV == false) v.setVisibility(View.INVISIBLE);
        // Reload the car list whenever AUF_CAM_ID changes
        try
        {
          if ("AUF_CAM_ID".equals(colName))
          {
            Spinner sp = (Spinner) mTmCols.get(colName);
            // Captured once at build time; null for a new order.
            String carId = mHtDataDb.get("AUF_CAR_ID");
            sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
              boolean isFirst = true;

              @Override
              public void onNothingSelected(AdapterView<?> parent)
              {
              }

              @Override
              public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
              {
                try
                {
                  if (mTmCols.containsKey("AUF_CAR_ID"))
                  {
                    MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                    // The value help table for cars is looked up in layoutmobile, and the list is
                    // filtered by the selected AUF_CAM_ID value.
                    String vhTable = mysql.getScalar("select LAM_VHTABLE from layoutmobile where LAM_NAME = 'AUF_CAR_ID'");
                    Spinner spCar = (Spinner) mTmCols.get("AUF_CAR_ID");
                    MyData camId = (MyData) sp.getItemAtPosition(position);
                    MyData[] dataCar = mysql.getValueHelp(vhTable, String.valueOf(camId.getValue()));
                    UtilView.setSpinnerAdapter(spCar, dataCar, mInstance);
                    // Only the first selection, fired when the spinner is first laid out, restores
                    // the stored car; later changes keep the adapter's default position.
                    if (isFirst)
                    {
                      int posCar = Util.getArrayPosition(carId, dataCar);
                      spCar.setSelection(posCar);
                      isFirst = false;
                    }
                  }
                }
                catch (Exception e)
                {
                  Util.LogE("MAIN", e);
                }
              }
            });
          }
        }
        catch (Exception ex)
        {
          Util.LogE(TAG, ex);
        }
      }
    }
  }

  IfHttpCallback callbackAuftragSave = new IfHttpCallback()
  {
    @Override
    public void httpProcessed(TreeMap<String, String> data, Exception except)
    {
      try
      {
        Log.i(TAG, "callbackAuftragSave");
        int aufId = 0;

        if (except == null)
        {
          // A failed post leaves aufId at 0, and so does a reply without a usable AUF_ID.
          aufId = Util.getInt(data.get("AUF_ID"));
          Util.showMessage(getString(R.string.MsgTaskTransferred));
        }
        else
          Util.showMessage(getString(R.string.MsgStoredLocally) + "\n" + except.getMessage());

        // Edits need no follow-up. A new order either has its temporary id replaced by the server
        // id in the local database, or has its payload posted again under the temporary id without
        // a callback.
        if (mAufIdTmp != 0)
        {
          if (aufId > 0)
          {
            MySQLiteHelper mysql = MySQLiteHelper.getInstance();
            mysql.replaceTempAufId(mAufIdTmp, aufId);
            mysql.successfulSaveAuftrag(aufId);
          }
          else
          {
            mHtAuftrag.put("AUF_ID", String.valueOf(mAufIdTmp));
            HttpTask.doPost(mHtAuftrag, "auftrag", mInstance, true, null);
          }
          TowingFragment.INSTANCE.refreshAuftragListe();
        }
      }
      catch (Exception e)
      {
        Util.LogE(TAG, e);
      }
    }
  };

  @Override
  public void onStop()
  {
    super.onStop();
    Log.i(TAG, "onStop..............................");
  }
}
