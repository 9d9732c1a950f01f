/*
 * List entry holding an int code and the display text that toString returns. Setting a text value
 * also raises the getIsTextVal flag, and the map of extra keyed values is only created on the
 * first setKeyVal call.
 */
package de.lorreza.et.base;

import java.util.HashMap;

public class MyData
{
	boolean mIsTextVal = false;
	HashMap<String, Object> mHm = null;
	int mValue;
	String mText, mTxtValue;

	public MyData(int val, String txt)
	{
		mText = txt;
		mValue = val;
	}

	public String getText()
	{
		return mText;
	}

	public int getValue()
	{
		return mValue;
	}

    public String getTxtValue()
    {
        return mTxtValue;
    }

    public void setTxtValue(String s)
    {
        mTxtValue = s;
        mIsTextVal = true;
    }
	
	public boolean getIsTextVal()
	{
		return mIsTextVal;
	}

	@Override
	public String toString()
	{
		return mText;
	}

	public void setKeyVal(String key, Object val)
	{
		if (mHm == null)
			mHm = new HashMap<String, Object>();

		mHm.put(key, val);
	}
	
	
}
