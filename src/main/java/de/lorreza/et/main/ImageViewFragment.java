package de.lorreza.et.main;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * One page of ImageViewActivity: the photo file given to newInstance, decoded at a size that fits
 * the screen.
 */
public class ImageViewFragment extends Fragment {

	private static String TAG = "ImageViewFragment";

	public static Fragment newInstance(String path) {
		ImageViewFragment f = new ImageViewFragment();
		Bundle args = new Bundle();
		args.putString("path", path);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		String path = getArguments().getString("path");
		Log.i(TAG, "onCreateView: " + path);

		ImageView iv = new ImageView(inflater.getContext());
		iv.setScaleType(ImageView.ScaleType.FIT_CENTER);

		// Read the size first, then decode every n-th pixel so the bitmap is not much larger than
		// the screen; a full camera photo would otherwise take a lot of memory per page.
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);
		DisplayMetrics dm = inflater.getContext().getResources().getDisplayMetrics();
		int sample = 1;
		while (opt.outWidth / (sample * 2) >= dm.widthPixels && opt.outHeight / (sample * 2) >= dm.heightPixels) {
			sample *= 2;
		}
		opt = new BitmapFactory.Options();
		opt.inSampleSize = sample;
		iv.setImageBitmap(BitmapFactory.decodeFile(path, opt));
		return iv;
	}
}
