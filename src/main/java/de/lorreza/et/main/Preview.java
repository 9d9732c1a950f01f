package de.lorreza.et.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import de.lorreza.et.base.Util;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Camera preview of CameraActivity. A touch sets the focus area at that point, marks it in the
 * drawing view and lets the activity focus (doTouchFocus). isFocused tells whether the continuous
 * auto focus has come to rest, so a picture can be taken without focusing first.
 */
public class Preview extends SurfaceView implements SurfaceHolder.Callback {

	private static String TAG = "Preview";
	private SurfaceHolder mHolder;
	private Camera mCamera;
	private boolean mFocused = false;
	private DrawingView mDrawingView;

	public Preview(Context context, Camera camera) {
		super(context);
		mDrawingView = new DrawingView(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		setCamera(camera);
	}

	/**
	 * Takes the camera anew after the activity opened it again; the preview is started by the
	 * caller.
	 */
	public void setCamera(Camera camera) {
		mCamera = camera;
		mFocused = false;
		if (mCamera == null) {
			return;
		}
		// Focus moves are reported from Android 4.1 on; before, every picture is focused first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			mCamera.setAutoFocusMoveCallback(new Camera.AutoFocusMoveCallback() {
				@Override
				public void onAutoFocusMoving(boolean start, Camera camera) {
					mFocused = !start;
				}
			});
		}
		try {
			if (mHolder.getSurface() != null && mHolder.getSurface().isValid()) {
				mCamera.setPreviewDisplay(mHolder);
			}
		} catch (IOException e) {
			Util.LogE(TAG, e);
		}
	}

	@Override
	public boolean isFocused() {
		return mFocused;
	}

	public View getDrawingView() {
		return mDrawingView;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
				mCamera.startPreview();
			}
		} catch (IOException e) {
			Util.LogE(TAG, e);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null || holder.getSurface() == null) {
			return;
		}
		try {
			mCamera.stopPreview();
			mCamera.setPreviewDisplay(holder);
			mCamera.startPreview();
		} catch (Exception e) {
			Log.d(TAG, "Error starting preview: " + e.toString());
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// The activity stops and releases the camera in onPause.
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			float x = event.getX();
			float y = event.getY();
			// Screen rectangle of the touch, and the same in camera coordinates (-1000..1000)
			Rect touchRect = new Rect((int) (x - 100), (int) (y - 100), (int) (x + 100), (int) (y + 100));
			Rect focusRect = new Rect(
					clamp(touchRect.left * 2000 / getWidth() - 1000),
					clamp(touchRect.top * 2000 / getHeight() - 1000),
					clamp(touchRect.right * 2000 / getWidth() - 1000),
					clamp(touchRect.bottom * 2000 / getHeight() - 1000));
			try {
				Camera.Parameters params = mCamera.getParameters();
				if (params.getMaxNumFocusAreas() > 0) {
					ArrayList<Camera.Area> areas = new ArrayList<Camera.Area>();
					areas.add(new Camera.Area(focusRect, 1000));
					params.setFocusAreas(areas);
					mCamera.setParameters(params);
				}
			} catch (Exception e) {
				Util.LogE(TAG, e);
			}
			mFocused = false;
			mDrawingView.showFocusRect(touchRect);
			((CameraActivity) getContext()).doTouchFocus();
		}
		return true;
	}

	private static int clamp(int v) {
		return Math.max(-1000, Math.min(1000, v));
	}

	/**
	 * Lies over the preview and shows the touched focus area for a second.
	 */
	private static class DrawingView extends View {
		private Paint mPaint = new Paint();
		private Rect mRect;

		public DrawingView(Context context) {
			super(context);
			mPaint.setColor(Color.GREEN);
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setStrokeWidth(3);
		}

		public void showFocusRect(Rect rect) {
			mRect = rect;
			invalidate();
			postDelayed(new Runnable() {
				public void run() {
					mRect = null;
					invalidate();
				}
			}, 1000);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (mRect != null) {
				canvas.drawRect(mRect, mPaint);
			}
		}
	}
}
