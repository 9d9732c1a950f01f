/*
 * A list adapter over MyData rows whose text has the form "code|label". It serves both the order
 * list and the selection dialog. In the dialog it moves from group to subgroup and, with the
 * sub-table setting on, to actions. It does this by swapping mData and the item listeners on the
 * ListView it was given. A long press rebuilds the order list in mAuftragAdapter, adding a code in
 * show-all mode and removing one otherwise. It then stores the comma-joined values locally and
 * posts them to the server. With the sub-table setting on, adding takes two long presses: the
 * first picks a fault code and the second picks an action.
 */
package de.lorreza.et.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.HttpTask;
import de.lorreza.et.base.MyData;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.Hashtable;

public class ActionCodeListAdapter extends BaseAdapter
{
    private static String TAG = "ActionCodeListAdapter";
    private int mAufId = 0;
    private String mGruppenCode;
    private String mGruppe;
    private String mUntergruppenCode;
    private String mFaultCode;
    private String mActionCode;
    private TextView mTvActionGroup;
    private boolean mIsShowAll = false;
    private ActionCodeDlg mDlg;
    private ListView mLvActions;
    /**
     * Starts as this adapter, so on the order screen a long press edits its own list; the dialog
     * points it at the order screen's adapter.
     */
    private ActionCodeListAdapter mAuftragAdapter = this;
    /**
     * True while the group level is shown. back() uses it to decide whether there is a level to
     * return to.
     */
    private boolean mIsGruppe = false;
    private Context mContext;
    /**
     * This must be set before the adapter is attached to a list, because getCount reads its length
     * without a null check.
     */
    MyData[] mData;

    public ActionCodeListAdapter(Context context, boolean isShowAll, ActionCodeDlg dlg)
    {
        mContext      = context;
        mIsShowAll    = isShowAll;
        mDlg          = dlg;
        // The adapter reads the order id from the same setting as the activity; setAufId only
        // loads rows and does not change this id.
        mAufId = MySQLiteHelper.getInstance().getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
    }

    public void setAufId(int aufId)
    {
        mData = MySQLiteHelper.getInstance().getTaetigkeitForAuftrag(aufId);
        notifyDataSetChanged();
    }

    /**
     * Opens the group level. A tap opens a subgroup and a long press does nothing. The orange
     * background marks this level.
     */
    public void setGruppenCode(String gruppenCode, String txt, TextView tvActionGroup, ListView lvActions)
    {
        mTvActionGroup = tvActionGroup;
        mGruppenCode = gruppenCode;
        mGruppe = txt;
        mUntergruppenCode = null;
        mIsGruppe = true;
        mTvActionGroup.setText(txt);
        mLvActions = lvActions;
        mLvActions.setOnItemClickListener(ListenerClick);
        // At group level a tap opens the group; a long press does nothing.
        mLvActions.setOnItemLongClickListener(null);
        mLvActions.setBackgroundColor(0xfff5d0a9);
        mData = MySQLiteHelper.getInstance().getTaetigkeitGruppe(gruppenCode);
        notifyDataSetChanged();
    }

    public AdapterView.OnItemClickListener ListenerClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            try {
                MyData actioncode = (MyData)getItem(pos);
                // The subgroup code is the text before "|", trimmed, and the title is the text
                // after it. For example, "A1 |Brakes" gives "A1" and "Brakes". Text without "|"
                // throws at arr[1]; the error is logged and the list stays as it is.
                String[] arr = actioncode.getText().split("\\|");
                setUntergruppenCode(arr[0].trim(), arr[1]);
            } catch (Exception e) {
                Util.LogE(TAG, e);
            }
        }
    };

    public void setUntergruppenCode(String untergruppenCode, String txt)
    {
        mUntergruppenCode = untergruppenCode;
        mIsGruppe = false;
        mTvActionGroup.setText(txt);
        mLvActions.setOnItemClickListener(null);
        mLvActions.setOnItemLongClickListener(ListenerLongClick);
        mLvActions.setBackgroundColor(0xffffffff);
        // Clearing both codes makes each visit to a subgroup start again at the fault-code step.
        mActionCode = null;
        mFaultCode = null;
        mData = MySQLiteHelper.getInstance().getTaetigkeitUntergruppe(untergruppenCode);
        notifyDataSetChanged();
    }

    /**
     * This loads the action rows for the subgroup. mIsGruppe stays false, so Back returns to the
     * group level.
     */
    public void setActionCode(String untergruppenCode)
    {
        mData = MySQLiteHelper.getInstance().getTaetigkeitAction(untergruppenCode);
        notifyDataSetChanged();
    }

    public void search(String txt)
    {
        mData = MySQLiteHelper.getInstance().getTaetigkeit(txt);
        notifyDataSetChanged();
    }

    /**
     * From a subgroup, from the action step or from search results under them, this reloads the
     * group level. At the group level it reports false so the caller can close.
     */
    public boolean back()
    {
        boolean handled = false;

        if (mIsGruppe == false) {
            setGruppenCode(mGruppenCode, mGruppe, mTvActionGroup, mLvActions);
            handled = true;
        }
        return handled;
    }

    public AdapterView.OnItemLongClickListener ListenerLongClick = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int pos, long id) {
            try {
                Util.beep();
                MyData actioncode = (MyData)getItem(pos);
                String codes = "";
                int num;
                // num is the new list size: one more when adding, one less when removing. Removal
                // drops every entry with the pressed value, so the list is cut to the entries kept.
                if (mIsShowAll)
                    num = mAuftragAdapter.getCount() + 1; // new Actioncode has to be added
                else
                    num = mAuftragAdapter.getCount() - 1; // Actioncode has to removed
                // Liste in MyData schreiben
                MyData[] newData = new MyData[num];
                // For example, with an order list of 12, 15, 20, adding 30 gives codes
                // "12,15,20,30". Removing 15 skips it and gives "12,20" with cnt equal to 2.
                int cnt = 0;
                for (int i = 0; i < mAuftragAdapter.getCount(); i++) {
                    MyData d = (MyData)mAuftragAdapter.getItem(i);
                    if ((mIsShowAll == false) && (d.getValue() == actioncode.getValue()))
                        continue;
                    if (codes.length() > 0)
                        codes += ",";
                    codes += d.getValue();
                    newData[cnt] = d;
                    cnt++;
                }
                if (mIsShowAll) {
                    if (codes.length() > 0)
                        codes += ",";
                    codes += actioncode.getValue();
                    newData[cnt] = actioncode;
                } else
                    newData = java.util.Arrays.copyOf(newData, cnt);
                // The order list changes on screen before anything is saved, so it updates even
                // when the sub-table step saves nothing yet.
                mAuftragAdapter.setData(newData);

                MySQLiteHelper mysql = MySQLiteHelper.getInstance();
                boolean save = true;
                boolean close = false;
                // In der Taetigkeits-Liste wurde ein Eintrag zum Auftrag hinzugefuegt?
                if ((mIsShowAll) && (mysql.getSettingsBool("MOBILE_USE_TAE_SUBTABLE"))) {
                    // First press in the sub-table flow: the pressed value is kept as the fault
                    // code and the list switches to actions, with nothing saved yet.
                    if (mFaultCode == null) {
                        mFaultCode = String.valueOf(actioncode.getValue());
                        setActionCode(mUntergruppenCode);
                        save = false;
                    } else {
                        // Second press: the action code is the text before "|". The saved string
                        // then becomes subgroup,fault,action instead of the joined list of values.
                        mActionCode = actioncode.getText();
                        int p = mActionCode.indexOf("|");
                        if (p > 0)
                            mActionCode = mActionCode.substring(0, p).trim();
                        codes = mUntergruppenCode + "," + mFaultCode + "," + mActionCode;
                        close = true;
                    }
                }
                if (save) {
                    // TAETIGKEITEN im Auftrag updaten
                    mysql.setActionCode(mAufId, codes);
                    Hashtable<String, String> ht = new Hashtable<>();
                    ht.put("AUF_ID", String.valueOf(mAufId));
                    ht.put("AUF_TAETIGKEITEN", codes);
                    // The same comma string is written to the local database and posted together
                    // with the order id.
                    HttpTask.doPost(ht, "mobil/actioncode", MainActivity.mContext, true, null);
                }
                if (close) {
                    if (mDlg != null) {
                        // The order list is reloaded from the database so that it shows the saved
                        // sub-table entry rather than the rows added in memory.
                        newData = MySQLiteHelper.getInstance().getTaetigkeitForAuftrag(mAufId);
                        mAuftragAdapter.setData(newData);
                        mDlg.dismiss();
                    }
                }
            } catch (Exception e) {
                Util.LogE(TAG, e);
                return true;
            }

            // Returning true consumes the long press, also after an error, so no normal click
            // follows it.
            return true;
        }
    };

    public void setData(MyData[] data)
    {
        mData = data;
        notifyDataSetChanged();
    }

    /**
     * The adapter whose list a long press rebuilds and which closing reloads.
     */
    public void setAufAdapter(ActionCodeListAdapter adp)
    {
        mAuftragAdapter = adp;
    }

    @Override
    public int getCount()
    {
        return mData.length;
    }

    @Override
    public Object getItem(int position)
    {
        return mData[position];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A fresh row is inflated for every call and convertView is not used. The inner
        // LinearLayout is returned as the row view.
        View v = LayoutInflater.from(mContext).inflate(R.layout.actioncodeentry, null);
        LinearLayout ll = (LinearLayout)v.findViewById(R.id.IdActionCodeEntry);
        TextView tvCode = (TextView)v.findViewById(R.id.TvCode);
        TextView tvText = (TextView)v.findViewById(R.id.TvText);
        tvText.setTextColor(MainActivity.COLOR_TXT);

        MyData data = mData[position];

        // The part before "|" becomes the code column. The label is filled only when a "|" is
        // present, so a plain text row shows only the code.
        String[] arr = data.getText().split("\\|");
        tvCode.setText(arr[0]);
        if (arr.length > 1)
            tvText.setText(arr[1]);
        return ll;
    }
}
