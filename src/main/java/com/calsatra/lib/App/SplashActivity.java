/*
 * Animates the splash logo by chaining background tasks. Each task renders one frame off the main
 * thread, shows it, and then starts the next task with the angle advanced by ten degrees. The
 * chain has no end condition of its own and wraps from 350 back to 0. It stops only when the
 * activity is gone and loading the drawable or finding the view throws.
 */
package com.calsatra.lib.App;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

@SuppressLint("Registered")
public class SplashActivity extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_activity);
		
		LogoFrameTask task = new LogoFrameTask(this, 0);
		task.execute();
	}
	
	
	private static class LogoFrameTask extends AsyncTask<Void, Void, Bitmap> {

		private WeakReference<Activity> mActivityWR;
		/**
		 * Start of the erased sweep in degrees; the visible wedge runs from 0 up to this angle.
		 */
		private float mAngle;
		
		public LogoFrameTask(Activity activity, float angle) {
			mActivityWR = new WeakReference<Activity>(activity);
			mAngle = angle;
		}
		
		
		@Override
		protected Bitmap doInBackground(Void... params) {
			Drawable d;
			try {
				d = mActivityWR.get().getResources().getDrawable(R.drawable.calsatra_logo_c_large);
			} catch (Exception e) {
				return null;
			}
			
			Bitmap b = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			d.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			
			Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
			eraser.setColor(0xFFFFFFFF);
			eraser.setStyle(Paint.Style.FILL);
			// DST_OUT removes the logo's pixels wherever this paint draws, leaving them
			// transparent.
			eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			d.draw(canvas);
			
			RectF startRoundRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			// Erases from mAngle through 360, so angle 0 erases everything and angle 90 leaves a
			// quarter wedge of the logo.
			canvas.drawArc(startRoundRect, mAngle, 360 - mAngle, true, eraser);
			
			return b;
		}
		
		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				return;
			}
			
			
			try {
				ImageView splashImage = (ImageView) mActivityWR.get().findViewById(R.id.splash_foreground);
				splashImage.setImageBitmap(result);
			} catch (Exception e) {
				return;
			}
			
			
			// For example 350 + 10 gives 0, restarting the sweep from an empty frame.
			final float NEW_ANGLE = (mAngle + 10) % 360;
			
			LogoFrameTask task = new LogoFrameTask(mActivityWR.get(), NEW_ANGLE);
			task.execute();
		}
	}
}
