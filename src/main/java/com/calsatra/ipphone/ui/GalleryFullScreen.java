/*
 * Shows one of four fixed sets of three screenshots full screen in a ViewFlipper and flips between
 * them on horizontal flings. The integer "appId" intent extra picks the set. onCreate loads the
 * four flip animations and fills the flipper. The gesture listener calls the two swipe helpers,
 * and each helper sets its pair of animations before changing the shown child.
 */
package com.calsatra.ipphone.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import calsatra.ipphone.sipua.R;

public class GalleryFullScreen extends Activity {

	public int arrayIpPhone[] = {R.drawable.ipphonescreen1, R.drawable.ipphonescreen2, R.drawable.ipphonescreen3};
	public int arrayIpCallBack[] = {R.drawable.ipcallbackscreen1, R.drawable.ipcallbackscreen2, R.drawable.ipcallbackscreen3};
	public int arrayIpSms[] = {R.drawable.ipsmsscreen1, R.drawable.ipsmsscreen2, R.drawable.ipsmsscreen3};
	public int arrayIpConference[] = {R.drawable.ipconferencescreen1, R.drawable.ipconferencescreen2, R.drawable.ipconferencescreen3};
	/**
	 * Stays empty when appId is not 1 to 4, so the flipper then gets no images.
	 */
	private int arrayGallery[] = {};
	ViewFlipper vfGallery;
	
	Animation animFlipInForward, animFlipInBackward,
			animFlipOutForward, animFlipOutBackward;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_full_screen);
		
		vfGallery = (ViewFlipper) findViewById(R.id.vfGallery);
		animFlipInForward = AnimationUtils.loadAnimation(this, R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(this, R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
		// A missing extra falls back to 1, the phone screenshot set.
		int appId = getIntent().getIntExtra("appId", 1);
		switch (appId) {
		case 1:
			arrayGallery = arrayIpPhone;
			break;
		case 2:
			arrayGallery = arrayIpCallBack;
			break;
		case 3:
			arrayGallery = arrayIpSms;
			break;
		case 4:
			arrayGallery = arrayIpConference;
			break;
		}
		for(int i=0; i<arrayGallery.length; i++)
			setFlipperImage(arrayGallery[i]);	
	}
	
	/**
	 * Each call adds the image as the flipper's new last child, so the loop's order sets the flip
	 * order.
	 */
	private void setFlipperImage(int res) {
		ImageView image = new ImageView(getApplicationContext());
		image.setBackgroundResource(res);
		vfGallery.addView(image);
	}
	
	/**
	 * Pairs the reverse animations with showPrevious; ViewFlipper wraps from the first child to
	 * the last.
	 */
	private void SwipeLeft() {
		vfGallery.setInAnimation(animFlipInBackward);
		vfGallery.setOutAnimation(animFlipOutBackward);
		vfGallery.showPrevious();
		
	}

	private void SwipeRight() {
		vfGallery.setInAnimation(animFlipInForward);
		vfGallery.setOutAnimation(animFlipOutForward);
		vfGallery.showNext();
		
	}
	
	
	GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener(){

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			
			float sensitvity = 50;
			// A finger moving left by more than 50 pixels, e.g. from x 300 to x 200 (a difference
			// of 100), shows the previous image, and a move from 200 to 300 shows the next.
			// Smaller moves change nothing but are still reported as handled.
			if((e1.getX() - e2.getX()) > sensitvity){	
				SwipeLeft();
			}
			else if((e2.getX() - e1.getX())>sensitvity){
				SwipeRight();
			}
		
			return true;
		}
		};

		GestureDetector gestureDetector = new GestureDetector(getBaseContext(), simpleOnGestureListener);
		
		
		
		/**
		 * Every touch on the activity goes to the detector, so a fling anywhere on the screen
		 * flips the gallery.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			return gestureDetector.onTouchEvent(event);
		}

}
