/*
 * Pairs an id, a distance and a place label, and formats them as one display line.
 */
package de.lorreza.et.base;

public class MyStellplatz
{
	int mTexId;
	long mDist;
	String mPlatz;

	public MyStellplatz(int texId, long dist, String platz)
	{
		mTexId = texId;
		mDist = dist;
		mPlatz = platz;
	}

	public int getTexId()
	{
		return mTexId;
	}

	public long getDistance()
	{
		return mDist;
	}

	public String getPlatz()
	{
		return mPlatz;
	}
	
	@Override
	public String toString()
	{
		// Divides by 1000 for km: 12345 becomes "    12.3 km  -  " then the place, padded to eight
		// characters using the default locale's decimal mark.
		return String.format("%8.1f", mDist / 1000.f) + " km  -  " + mPlatz;
	}
}
