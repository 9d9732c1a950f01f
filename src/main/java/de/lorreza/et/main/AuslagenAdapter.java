/*
 * Supplies list rows for the Auslagen entries of the order whose id is stored in the
 * SETTING_CURRENT_AUFTRAG setting. refreshAdapter reloads that list from MySQLiteHelper, both in
 * the constructor and after each delete. Each row shows the amount with its currency and text,
 * plus a delete button. The button's tag carries AUS_TEMP_ID; on click the entry is deleted, the
 * list is reloaded, and both this adapter and the parent AufgabeErledigtAdapter are notified so
 * their views redraw.
 */
package de.lorreza.et.main;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.et.MainActivity;
import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class AuslagenAdapter extends BaseAdapter
{
  private static String TAG = "AuslagenAdapter";
  private ArrayList<TreeMap<String, String>> mArrAuslagen = null;
  private AufgabeErledigtAdapter mParentAdapter;

  public AuslagenAdapter(AufgabeErledigtAdapter parentAdapter)
  {
    this.mParentAdapter = parentAdapter;
    refreshAdapter();
  }

  /**
   * Reads the current order id again on every call, so the list follows whichever order is
   * currently set.
   */
  public void refreshAdapter()
  {
    MySQLiteHelper mysql = MySQLiteHelper.getInstance();
    int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
    mArrAuslagen = mysql.getAuslagen(aufId);
  }

  @Override
  public int getCount()
  {
    return (mArrAuslagen == null) ? 0 : mArrAuslagen.size();
  }

  @Override
  public Object getItem(int position)
  {
    return (mArrAuslagen == null) ? null : mArrAuslagen.get(position);
  }

  @Override
  public long getItemId(int position)
  {
    // The id is just the row position, not a database key.
    return position;
  }

  private View.OnClickListener OnDeleteClickListener = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      Button btn = (Button) v;
      // The tag is the AUS_TEMP_ID string set in getView.
      int ausTempId = Integer.parseInt((String) btn.getTag());

      MySQLiteHelper mysql = MySQLiteHelper.getInstance();
      int aufId = mysql.getSettingsInt(MySQLiteHelper.SETTING_CURRENT_AUFTRAG);
      mysql.deleteAuslagen(aufId, ausTempId, mParentAdapter.mContext);

      refreshAdapter();
      // mInstance is needed because this here would be the listener. The parent is notified as
      // well, since it shows this list.
      mInstance.notifyDataSetChanged();
      mParentAdapter.notifyDataSetChanged();
    }
  };

  @Override
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // convertView is ignored and a new row is built on every call; if the list is null or building
    // fails, an empty LinearLayout is returned.
    Context ctx = parent.getContext();
    LinearLayout ll = new LinearLayout(ctx);

    try
    {
      if (mArrAuslagen != null)
      {
        TreeMap<String, String> tm = mArrAuslagen.get(position);

        TextView tvTitle = new TextView(ctx);
        // Two decimals in the default locale, so 12.5 becomes "12.50" followed by the currency.
        tvTitle.setText(String.format("%.2f", Util.getDouble(tm.get("AUS_BETRAG"))) + "  " + tm.get("AUS_CURRENCY"));
        tvTitle.setTextColor(MainActivity.COLOR2);
        tvTitle.setTypeface(null, Typeface.BOLD);

        TextView tv = new TextView(ctx);
        tv.setText(tm.get("AUS_TEXT"));
        tv.setTextSize(16);

        LinearLayout llLeft = new LinearLayout(ctx);
        llLeft.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams llLeftParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Weight 1 lets the text column take the free width and pushes the button to the right
        // edge.
        llLeftParams.weight = 1;
        llLeft.setLayoutParams(llLeftParams);
        llLeft.addView(tvTitle);
        llLeft.addView(tv);

        Button btn = new Button(ctx);
        btn.setTag(tm.get("AUS_TEMP_ID"));
        btn.setWidth(60);
        // The delete button is shown only for entries whose map contains a DELETE key.
        btn.setVisibility(tm.containsKey("DELETE") ? View.VISIBLE : View.GONE);
        btn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.garbage_black, 0, 0);
        btn.setBackgroundColor(MainActivity.COLOR2);
        btn.setOnClickListener(OnDeleteClickListener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.RIGHT;
        btn.setLayoutParams(params);

        ll.setOrientation(LinearLayout.HORIZONTAL);
        AbsListView.LayoutParams lparams = new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(lparams);

        ll.addView(llLeft);
        ll.addView(btn);
      }
    }
    catch (Exception e)
    {
      Util.LogE(TAG, e);
    }
    return ll;
  }

  /**
   * Initialised after OnDeleteClickListener, but the listener reads it only at click time, when it
   * is already set.
   */
  private AuslagenAdapter mInstance = this;
}
