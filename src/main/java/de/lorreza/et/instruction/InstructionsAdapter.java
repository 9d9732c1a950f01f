/*
 * Supplies ListView rows for instruction records loaded from the local SQLite database through
 * MySQLiteHelper. Each record is a TreeMap keyed by column names such as INS_TITLE,
 * INS_NEEDS_SIGN, INS_TIME_READ, INS_TIME_SIGNED, INS_ID and INS_FILENAME, and may carry an extra
 * DELETE key. readItems reloads the whole list and notifies the view. getView shows the read and
 * signed status, then either a done icon or a delete button. The delete button removes the
 * database row and its file, then reloads the list.
 */
package de.lorreza.et.instruction;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.lorreza.et.base.MySQLiteHelper;
import de.lorreza.et.base.Parameter;
import de.lorreza.et.base.Util;
import de.lorreza.lib.R;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

public class InstructionsAdapter  extends BaseAdapter
{

	private static String TAG = "InstructionsAdapter";

	private Context mContext;

    private ListView mLvInstruction;
	/**
	 * Null until getInstructions returns a list; getCount reports 0 in that case.
	 */
	private ArrayList< TreeMap<String, String> > mArrListe;

    public InstructionsAdapter( Context context, ListView lv )
    {
		this.mContext = context;
		mLvInstruction = lv;
		readItems();
	}

    public void readItems()
    {
        // Replaces the whole list; called from the constructor and after each delete.
        mArrListe = MySQLiteHelper.getInstance().getInstructions();
        notifyDataSetChanged();
    }

	public int getCount() {
		return mArrListe == null ? 0 : mArrListe.size();
	}
	
	public Object getItem(int position)	{
		return mArrListe.get(position);
	}
	
	/**
	 * The id is the row position, not INS_ID, so it changes when rows above it are deleted.
	 */
	public long getItemId(int position) {
		return position;
	}

	LayoutInflater mInflater;

    public TextView mTvTitle, mTvValue;
    public LinearLayout mLL;
	
	public View getView(final int position, View convertView, ViewGroup parent)
    {
		// Inflates a new row on every call instead of reusing convertView, so no colours or
		// visibilities carry over from an earlier row.
		mInflater = LayoutInflater.from(mContext);
		View v = mInflater.inflate(R.layout.instructions_entry, null);

        if( mArrListe!=null )
        {
            LinearLayout llEntry = (LinearLayout) v.findViewById(R.id.llEntry);
            final TextView tvTitle = (TextView) v.findViewById(R.id.tvTitle);
            TextView tvRead = (TextView) v.findViewById(R.id.tvRead);
            TextView tvSigned = (TextView) v.findViewById(R.id.tvSigned);
            ImageView imgDone = (ImageView) v.findViewById(R.id.imgDone);
            Button btnDelete = (Button) v.findViewById(R.id.btnDelete);

            // Guards against a position beyond the end of the list, for example after a reload
            // shrank it.
            if( position < mArrListe.size() && mInflater!=null )
            {
                TreeMap<String, String> entry = mArrListe.get(position);
                tvTitle.setText(entry.get("INS_TITLE"));
                // Only the exact value "J" means a signature is required; any other value or a
                // missing key means none.
                boolean bRequire = "J".equals( entry.get("INS_NEEDS_SIGN") );
                String rdate = entry.get("INS_TIME_READ");
                String sdate = entry.get("INS_TIME_SIGNED");
                String strId = entry.get("INS_ID");
                // Starts true and is cleared by a missing read time or a missing required
                // signature. Example: read time set, INS_NEEDS_SIGN "J", INS_TIME_SIGNED empty
                // gives false, so the done icon is hidden.
                boolean bHasRequierments = true;

                {
                    if (Util.isNullOrEmpty(rdate)) {
                        tvRead.setText(mContext.getString(R.string.TxtNotRead));
                        tvRead.setTextColor(Color.RED);
                        bHasRequierments = false;
                    } else {
                        tvRead.setText(mContext.getString(R.string.TxtRead) + " " + rdate);
                    }
                }
                if (bRequire) {
                    if (Util.isNullOrEmpty(sdate)) {
                        tvSigned.setText(mContext.getString(R.string.TxtNotSigned));
                        tvSigned.setTextColor(Color.RED);
                        bHasRequierments = false;
                    } else {
                        tvSigned.setText(mContext.getString(R.string.TxtSigned) + " " + sdate);
                    }
                }

                // The DELETE key switches the row to delete mode whatever its value is, and the
                // done icon is then removed from the layout.
                if (entry.containsKey("DELETE")) {
                    imgDone.setVisibility(View.GONE);
                    btnDelete.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the icon's space, so rows stay aligned whether or not they
                    // are complete.
                    imgDone.setVisibility(bHasRequierments ? View.VISIBLE : View.INVISIBLE);
                    btnDelete.setVisibility(View.GONE);
                }

                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Log.i("ACTION", "Button: BtnDeleteInstruction: ...........................");

                            int iPos = mLvInstruction.getPositionForView(v);
                            // Uses the INS_ID and INS_FILENAME of the entry captured for this row;
                            // the file path is DIR_INSTRUCTION followed directly by the file name.
                            MySQLiteHelper.getInstance().deleteInstruction( entry.get("INS_ID") );
                            File f = new File( Parameter.DIR_INSTRUCTION + entry.get("INS_FILENAME") );
                            if( f.exists() )
                                f.delete();
                            readItems();
                            notifyDataSetChanged();
                        } catch (Exception e) {
                            Util.LogE(TAG, e);
                        }
                    }
                });
            }
        }

		return v;

    }

}
