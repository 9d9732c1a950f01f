/*
 * Yes/No choice shown as two side-by-side buttons. Tapping a button or calling setVal records the
 * choice in mBtnSelected and recolors both buttons, the chosen one in MainActivity.COLOR1 and the
 * other gray. getVal maps the choice back to "J", "N", or null when nothing is chosen.
 */
package de.lorreza.et.base;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import de.lorreza.et.MainActivity;

public class MyViewJN extends LinearLayout
{
	/**
	 * mBtnSelected starts as null, meaning no choice yet.
	 */
	private Button mBtnJa, mBtnNein, mBtnSelected;

	public MyViewJN(Context ctx)
	{
		super(ctx);

		mBtnJa = buildButton("Ja", ctx);
		mBtnNein = buildButton("Nein", ctx);

		setOrientation(LinearLayout.HORIZONTAL);

		LinearLayout.LayoutParams lparams;
		lparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		setLayoutParams(lparams);
		setPadding(20, 0, 0, 20);

		addView(mBtnJa);
		addView(mBtnNein);
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		mBtnJa.setEnabled(enabled);
		mBtnNein.setEnabled(enabled);
	}

	public void setVal(String val)
	{
		// A value other than J or N leaves the previous selection as it was.
		if ("J".equals(val))
			mBtnSelected = mBtnJa;
		else if ("N".equals(val))
			mBtnSelected = mBtnNein;

		setBackColor();
	}

	public String getVal()
	{
		return (mBtnSelected == mBtnJa) ? "J" : (mBtnSelected == mBtnNein) ? "N" : null;
	}

	/**
	 * Field initializers run before the constructor body, so this listener already exists when
	 * buildButton attaches it.
	 */
	private OnClickListener ActionClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			mBtnSelected = (Button) v;
			setBackColor();
		}
	};

	private void setBackColor()
	{
		mBtnJa.setBackgroundColor((mBtnJa == mBtnSelected) ? MainActivity.COLOR1 : Color.GRAY);
		mBtnNein.setBackgroundColor((mBtnNein == mBtnSelected) ? MainActivity.COLOR1 : Color.GRAY);
	}

	private Button buildButton(String txt, Context ctx)
	{
		Button btn;

		btn = new Button(ctx);
		// These sizes are in pixels.
		btn.setWidth(60);
		btn.setHeight(25);
		btn.setText(txt);
		btn.setOnClickListener(ActionClickListener);

		return btn;
	}

}
