/*
 * Adapter that turns a list of string maps, one map per time entry, into rows showing time, code,
 * duration and an icon. The list is handed over through setData and read back through getData.
 * Callers therefore share the same list object and may change it, after which notifyDataSetChanged
 * must be called for the view to follow.
 */
package de.lorreza.et.time;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.lorreza.lib.R;

import java.util.ArrayList;
import java.util.TreeMap;

public class TimeListAdapter extends BaseAdapter {
    private static String TAG="TimeListAdapter";

    private Context mContext;
    private ArrayList<TreeMap<String,String>> mData;

    public TimeListAdapter(Context context){
        mContext = context;
    }
    /**
     * The previous list is emptied before the new one replaces it, then the view is told to
     * redraw.
     */
    public void setData(ArrayList<TreeMap<String,String>> data) {
        if (mData!=null)
            mData.clear();
        mData = data;
        notifyDataSetChanged();
    }
    public ArrayList<TreeMap<String,String>> getData() {
        return mData;
    }

    @Override
    public int getCount() {
        return mData==null ? 0: mData.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null when there is no list or it is empty; otherwise returns the map at the
        // position.
        return mData ==null||mData.size()==0 ? null :mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not used.
        View v = LayoutInflater.from(mContext).inflate(
                R.layout.time_entry, null);
        // find the RelativeLayout object in our layout
        RelativeLayout ll = (RelativeLayout) v.findViewById(R.id.LlTimeEntry);
        // find the TextView object in our layout
        TextView tvTime = (TextView) v.findViewById(R.id.TxtTime);
        TextView tvTask = (TextView) v.findViewById(R.id.TxtTask);
        TextView tvDuration = (TextView) v.findViewById(R.id.TxtDuration);
        ImageView imgTask = (ImageView) v.findViewById(R.id.ImgTask);

        // get current item to be displayed
        TreeMap<String, String> tm = mData.get(position);

        // set the text for the TextViews
        tvTime.setText(tm.get("ZER_TIME"));
        tvTask.setText(tm.get("ZAC_CODE"));
        tvDuration.setText(tm.get("DURATION"));

        // The icon is looked up by the resource name held in ZTA_ICON, among the drawables of the
        // app's own package.
        int id = mContext.getResources().getIdentifier(tm.get("ZTA_ICON"), "drawable", mContext.getPackageName());
        imgTask.setImageResource(id);
        return ll;
    }
}
