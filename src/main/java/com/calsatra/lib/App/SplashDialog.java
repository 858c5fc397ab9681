/*
 * Full-screen splash dialog that runs the same wedge-reveal logo animation in steps of 20 degrees,
 * one frame per chained background task. Calling dismiss only raises a stop flag. The running task
 * checks that flag each time a full turn completes and then closes the dialog through stahp, so a
 * normal dismiss lets the current revolution finish. show clears the flag and starts a new chain
 * at angle 0.
 */
package com.calsatra.lib.App;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

public class SplashDialog extends Dialog {

	private boolean mShouldStahp = false;
	private static final float STEP = 360.0f / 18.0f; // 18 iterations

	public SplashDialog(Context context) {
		super(context, android.R.style.Theme);

		setContentView(R.layout.splash_activity);
	}

	@Override
	public void dismiss() {
		// Does not close the window; the animation task closes it after its current turn.
		mShouldStahp  = true;
	}

	public void stahp() {
		super.dismiss();
	}

	@Override
	public void show() {
		super.show();

		mShouldStahp = false;
		LogoFrameTask task = new LogoFrameTask(this, 0);
		task.execute();		
	}

	public boolean shouldStahp() {
		return mShouldStahp;
	}

	private static class LogoFrameTask extends AsyncTask<Void, Void, Bitmap> {

		/**
		 * Logo drawable loaded once and shared by every later task and dialog instance.
		 */
		private static Drawable sSourceDrawable = null;
		private WeakReference<SplashDialog> mDialogWR;
		private float mAngle;

		public LogoFrameTask(SplashDialog dialog, float angle) {
			mDialogWR = new WeakReference<SplashDialog>(dialog);
			mAngle = angle;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			if (sSourceDrawable == null) {
				try {
					sSourceDrawable = mDialogWR.get().getContext().getResources().getDrawable(R.drawable.calsatra_logo_c_large);
				} catch (Exception e) {
					return null;
				}
			}



			Bitmap b = Bitmap.createBitmap(sSourceDrawable.getIntrinsicWidth(), sSourceDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(b);

			sSourceDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

			Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
			eraser.setColor(0xFFFFFFFF);
			eraser.setStyle(Paint.Style.FILL);
			eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

			canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR);
			sSourceDrawable.draw(canvas);

			RectF startRoundRect = new RectF(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawArc(startRoundRect, mAngle, 360 - mAngle, true, eraser);

			return b;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result == null) {
				try {
					// A failed load closes the dialog right away; any exception here, including
					// one from a collected dialog, is swallowed.
					mDialogWR.get().stahp();
				} catch (Exception e) {
				}
				return;
			}


			try {
				ImageView splashImage = (ImageView) mDialogWR.get().findViewById(R.id.splash_foreground);
				splashImage.setImageBitmap(result);
			} catch (Exception e) {
				try {
					mDialogWR.get().stahp();
				} catch (Exception ee) {
				}
				return;
			}


			final float NEW_ANGLE = mAngle + STEP;

			// Stops only at the end of a turn: after 17 steps the angle is 340 and the next is
			// 360, which passes the 358 check even if float sums land slightly below 360.
			if ((NEW_ANGLE > 360 - 2) && mDialogWR.get().shouldStahp()) {
				mDialogWR.get().stahp();
				return;				
			} else {
				// Otherwise 360 wraps to 0 and the next revolution begins.
				final float FINAL_ANGLE = NEW_ANGLE % 360;
				LogoFrameTask task = new LogoFrameTask(mDialogWR.get(), FINAL_ANGLE);
				task.execute();
			}
		}
	}
}
