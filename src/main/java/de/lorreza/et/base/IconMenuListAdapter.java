/*
 * Builds the rows of an icon menu for one of three lists, picked by type: 1 for an Auftrag, 2 for
 * a document, anything else for a tour. The constructor fills two parallel lists once, with a
 * MyData per row holding an action code and a label, and a drawable id per row. getView shows the
 * pair at each position, and getItemId returns the row's action code so a caller can tell which
 * action was picked. Tour rows depend on a settings flag and on the order's driver status, both
 * read through MySQLiteHelper.
 */
package de.lorreza.et.base;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.lorreza.lib.R;

import java.util.ArrayList;

public class IconMenuListAdapter extends BaseAdapter
{
	private static String TAG = "IconMenuListAdapter";
	private Context mContext;
	/**
	 * Row labels and action codes; its size alone sets getCount.
	 */
	ArrayList<MyData> mData;
	/**
	 * Drawable ids matched to mData by index, so each add to one list is paired with an add to the
	 * other in the same order.
	 */
	ArrayList<Integer> mImg;

	/**
	 * aufId is read only by the tour branch and staId only by type 1; each is ignored by the other
	 * branches.
	 */
	public IconMenuListAdapter(Context ctx, long aufId, int staId, int type)
	{
		mContext = ctx;
		Resources res = mContext.getResources();

		mData = new ArrayList<MyData>();
		mImg = new ArrayList<Integer>();

		if (type == 1) // Icon List for Auftrag
		{
			mData.add(new MyData(1, res.getString(R.string.AuftragDetailsTitle)));
			mData.add(new MyData(2, res.getString(R.string.AuftragListEdit)));
			mData.add(new MyData(3, res.getString(R.string.AuftragListForward)));
			mData.add(new MyData(4, res.getString(R.string.AuftragAddToOwnList)));
			mData.add(new MyData(4, res.getString(R.string.AuftragFoto)));

			mImg.add(R.drawable.information);
			mImg.add(R.drawable.pencil);
			mImg.add(R.drawable.forward);
			mImg.add(R.drawable.folder);
			mImg.add(R.drawable.camera2);

			// The accept row is appended after the five fixed rows, so it sits at position 5.
			if (staId == Parameter.STATUS_ADAC_ALARM || Parameter.IS_SERVICEPARTNER)
			{
				mData.add(new MyData(5, res.getString(R.string.accept)));
				mImg.add(R.drawable.select);
			}
		}
		else if (type == 2) // Icon List for Document
		{

			mData.add(new MyData(1, res.getString(R.string.DocumentDelete)));
			mData.add(new MyData(2, res.getString(R.string.AuftragAnlegen)));

			mImg.add(R.drawable.bin_closed);
			mImg.add(R.drawable.wizard);
		}
		else // Icon List for Tour
		{
			// In tour mode the action code of each status row is the driver status it leads to, so
			// getItemId hands the target status straight back.
			if (Util.isTourMode())
			{
				boolean hasDepotAutomatic = MySQLiteHelper.getInstance().getSettingsBool("MOBILE_DEPOT_AUTOMATIC");
				int fstId = MySQLiteHelper.getInstance().getAuftragFahrerStatus(aufId);

				mData.add(new MyData(1, res.getString(R.string.AuftragListActivate)));
				mImg.add(R.drawable.select);

				// Example: status 100 or 140 offers only 110 (end loading); status 110 or 150
				// offers 160, plus 120 first when depot automatic is off.
				if (fstId == Parameter.FAHRERSTATUS_AM_LADEORT || fstId == Parameter.FAHRERSTATUS_DEPOT_AUFLADEN)
				{
					mData.add(new MyData(Parameter.FAHRERSTATUS_GELADEN, res.getString(R.string.TxtEndLoading)));
					mImg.add(R.drawable.sta_110);
				}
				else
				{
					if (fstId == Parameter.FAHRERSTATUS_GELADEN || fstId == Parameter.FAHRERSTATUS_DEPOT_AUFGELADEN)
					{
						if (hasDepotAutomatic)
						{
							mData.add(new MyData(Parameter.FAHRERSTATUS_AM_ABLADEORT, res.getString(R.string.TxtStartUnloading)));
							mImg.add(R.drawable.sta_160);
						}
						else		
						{
							mData.add(new MyData(Parameter.FAHRERSTATUS_DEPOT_ABLADEN, res.getString(R.string.TxtStartUnloadingDepot)));
							mImg.add(R.drawable.sta_120);
							mData.add(new MyData(Parameter.FAHRERSTATUS_AM_ABLADEORT, res.getString(R.string.TxtStartUnloadingTarget)));
							mImg.add(R.drawable.sta_160);
						}
					}
					else if (fstId == Parameter.FAHRERSTATUS_AM_ABLADEORT || fstId == Parameter.FAHRERSTATUS_DEPOT_ABLADEN)
					{
						if (hasDepotAutomatic)
						{
							mData.add(new MyData(Parameter.FAHRERSTATUS_ABGELADEN, res.getString(R.string.TxtEndUnloading)));
							mImg.add(R.drawable.sta_170);
						}
						else
						{
							mData.add(new MyData(Parameter.FAHRERSTATUS_DEPOT_ABGELADEN, res.getString(R.string.TxtEndUnloadingDepot)));
							mImg.add(R.drawable.sta_130);
							mData.add(new MyData(Parameter.FAHRERSTATUS_ABGELADEN, res.getString(R.string.TxtEndUnloadingTarget)));
							mImg.add(R.drawable.sta_170);
						}
					}
					else
					{
						// Any other status, including one not yet set, starts with the loading
						// step 100.
						mData.add(new MyData(Parameter.FAHRERSTATUS_AM_LADEORT, res.getString(R.string.TxtStartLoading)));
						mImg.add(R.drawable.sta_100);
					}
				}

				// These three rows follow the status rows for every status, so their positions
				// shift with how many status rows were added, while their codes 3, 4 and 5 stay
				// fixed.
				mData.add(new MyData(3, res.getString(R.string.MsgReturnTaskTitle)));
				mImg.add(R.drawable.undo);

				mData.add(new MyData(4, res.getString(R.string.MsgResetStatusTitle)));
				mImg.add(R.drawable.reset_status);

				mData.add(new MyData(5, res.getString(R.string.AuftragDetailsTitle)));
				mImg.add(R.drawable.information);
			}
			else
			{
				mData.add(new MyData(1, res.getString(R.string.AuftragListActivate)));
				mData.add(new MyData(2, res.getString(R.string.AuftragListForward)));
				mData.add(new MyData(3, res.getString(R.string.MsgReturnTaskTitle)));
				mData.add(new MyData(4, res.getString(R.string.MsgResetStatusTitle)));
				// A negative aufId adds a row with code 5 whose label is a fixed German text, not
				// a resource string.
				if (aufId < 0) mData.add(new MyData(5, "Erneut übertragen?"));

				mImg.add(R.drawable.select);
				mImg.add(R.drawable.forward);
				mImg.add(R.drawable.undo);
				mImg.add(R.drawable.reset_status);
				mImg.add(R.drawable.sync);
			}
		}
	}

	@Override
	public int getCount()
	{
		return mData.size();
	}

	@Override
	public Object getItem(int position)
	{
		return mData.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		MyData md = mData.get(position);
		return (md != null) ? md.getValue() : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		final View v;

		// A new row is inflated on every call, since convertView is not reused; with a null parent
		// the root's XML layout params are not applied.
		v = LayoutInflater.from(mContext).inflate(R.layout.iconmenuentry, null);

		LinearLayout ll = (LinearLayout) v.findViewById(R.id.IdIconMenuEntry);

		ImageView imgMenu = (ImageView) v.findViewById(R.id.MenuImg);
		TextView tvMenu = (TextView) v.findViewById(R.id.MenuTxt);

		final MyData data = mData.get(position);

		imgMenu.setImageResource(mImg.get(position));
		tvMenu.setText(data.getText());

		// Returns the view found by the IdIconMenuEntry id, which may be the root itself or a
		// child of it.
		return ll;
	}
}
