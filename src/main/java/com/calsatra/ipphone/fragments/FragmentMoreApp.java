package com.calsatra.ipphone.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.calsatra.ipphone.ui.GalleryFullScreen;

import calsatra.ipphone.sipua.R;

/*
 * FragmentMoreApp - this window is used
 * for installing other Calsatra applications
 */
public class FragmentMoreApp extends Fragment implements View.OnTouchListener,
		View.OnClickListener {
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	/**
	 * The index is kept in step with the flipper by moving both together. The wrap at 3 and 0
	 * matches the flipper only when it holds exactly four pages.
	 */
	int nowScreen = 0;

	ViewFlipper flipper;
	LinearLayout gallery1, gallery2, gallery3, gallery4;
	ImageView slide1, slide2, slide3, slide4;
	ImageView ivSlideBtn1, ivSlideBtn2, ivSlideBtn3, ivSlideBtn4;
	ImageView galFullIpPhone1, galFullIpPhone2, galFullIpPhone3, galFullIpPhone4;
	Button installIpPhone, installIpCallBack, installIpSms, installIpConference;
	ScrollView scrollIpPhone;

	/**
	 * Supplies the arrays of drawable ids that fill the four galleries.
	 */
	GalleryFullScreen galFulSc = new GalleryFullScreen();

	Animation animFlipInForward;
	Animation animFlipOutForward;
	Animation animFlipInBackward;
	Animation animFlipOutBackward;

	/**
	 * Holds the X coordinate from ACTION_DOWN until the matching ACTION_UP.
	 */
	float fromPosition = 0;

	/*
	 * Inflates the layout, binds the views and marks the current slide
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_more_app,
				container, false);

		// Must run first because it assigns flipper and the slide indicators used on the next
		// lines.
		initViews(view);

		// a view made again for a kept fragment opens on the page it left
		flipper.setDisplayedChild(nowScreen);
		selectedPic(nowScreen);

		return view;
	}

	private void initViews(View view) {
		flipper = (ViewFlipper) view.findViewById(R.id.viewflipper);
		slide1 = (ImageView) view.findViewById(R.id.slide1);
		slide2 = (ImageView) view.findViewById(R.id.slide2);
		slide3 = (ImageView) view.findViewById(R.id.slide3);
		slide4 = (ImageView) view.findViewById(R.id.slide4);

		ivSlideBtn1 = (ImageView) view.findViewById(R.id.ivSlideBtn1);
		ivSlideBtn2 = (ImageView) view.findViewById(R.id.ivSlideBtn2);
		ivSlideBtn3 = (ImageView) view.findViewById(R.id.ivSlideBtn3);
		ivSlideBtn4 = (ImageView) view.findViewById(R.id.ivSlideBtn4);

		ivSlideBtn1.setOnClickListener(this);
		ivSlideBtn2.setOnClickListener(this);
		ivSlideBtn3.setOnClickListener(this);
		ivSlideBtn4.setOnClickListener(this);

		installIpPhone = (Button) view.findViewById(R.id.installIpPhone);
		installIpCallBack = (Button) view.findViewById(R.id.installIpCallBack);
		installIpSms = (Button) view.findViewById(R.id.installIpSms);
		installIpConference = (Button) view
				.findViewById(R.id.installIpConference);

		installIpPhone.setOnClickListener(instalApp);
		installIpCallBack.setOnClickListener(instalApp);
		installIpSms.setOnClickListener(instalApp);
		installIpConference.setOnClickListener(instalApp);

		gallery1 = (LinearLayout) view.findViewById(R.id.gallery1);
		gallery2 = (LinearLayout) view.findViewById(R.id.gallery2);
		gallery3 = (LinearLayout) view.findViewById(R.id.gallery3);
		gallery4 = (LinearLayout) view.findViewById(R.id.gallery4);

		// Each array's drawables are appended to their gallery in array order, one ImageView per
		// id.
		for (int i = 0; i < galFulSc.arrayIpPhone.length; i++) {
			setFlipperImage(galFulSc.arrayIpPhone[i], gallery1);
		}

		for (int i = 0; i < galFulSc.arrayIpCallBack.length; i++) {
			setFlipperImage(galFulSc.arrayIpCallBack[i], gallery2);
		}

		for (int i = 0; i < galFulSc.arrayIpSms.length; i++) {
			setFlipperImage(galFulSc.arrayIpSms[i], gallery3);
		}

		for (int i = 0; i < galFulSc.arrayIpConference.length; i++) {
			setFlipperImage(galFulSc.arrayIpConference[i], gallery4);
		}

		// Touches on the root view drive paging; the animations loaded below are chosen per
		// direction in SwipeLeft and SwipeRight.
		view.setOnTouchListener(this);
		animFlipInForward = AnimationUtils.loadAnimation(getActivity(),
				R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(getActivity(),
				R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(getActivity(),
				R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(getActivity(),
				R.anim.flipout_reverse);
	}

	// This method creates an ImageView with the specified image and sets the
	// specified LinearLayout
	private void setFlipperImage(int res, LinearLayout gallerLL) {
		// A weight of 1 for every image shares the gallery's spare width equally between them.
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// Margins are given in raw pixels, so their visual size varies with screen density.
		layoutParams.setMargins(10, 10, 10, 10);

		ImageView image = new ImageView(getActivity());
		image.setLayoutParams(layoutParams);
		image.setImageResource(res);

		gallerLL.addView(image);
	}

	// Slides window to the left
	private void SwipeLeft() {
		// Advances to the next page with wraparound, for example 3 becomes 0. Both the flipper and
		// the indicator move one step.
		nowScreen++;

		if (nowScreen > 3) {
			nowScreen = 0;
		}

		flipper.setInAnimation(animFlipInBackward);
		flipper.setOutAnimation(animFlipOutBackward);

		flipper.showNext();

		selectedPic(nowScreen);
	}

	// Slides window to the right
	private void SwipeRight() {
		// Steps back one page with wraparound, for example 0 becomes 3.
		nowScreen--;

		if (nowScreen < 0) {
			nowScreen = 3;
		}

		flipper.setInAnimation(animFlipInForward);
		flipper.setOutAnimation(animFlipOutForward);

		flipper.showPrevious();

		selectedPic(nowScreen);
	}

	// This method sets the image index button that is currently displayed
	private void selectedPic(int selectedPic) {
		// All indicators are hidden before one is shown; a value outside 0–3 leaves all four
		// hidden.
		slide1.setVisibility(View.GONE);
		slide2.setVisibility(View.GONE);
		slide3.setVisibility(View.GONE);
		slide4.setVisibility(View.GONE);

		switch (selectedPic) {
		case 0:
			slide1.setVisibility(View.VISIBLE);
			break;
		case 1:
			slide2.setVisibility(View.VISIBLE);
			break;
		case 2:
			slide3.setVisibility(View.VISIBLE);
			break;
		case 3:
			slide4.setVisibility(View.VISIBLE);
			break;
		}
	}

	// Handling slide on screen with your finger
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			fromPosition = event.getX();
			break;
		case MotionEvent.ACTION_UP:
			float toPosition = event.getX();

			// Needs more than 100 pixels of horizontal travel. For example, down at 400 and up at
			// 250 gives 400 > 350, so SwipeLeft runs. Up at 450 triggers neither branch.
			if (fromPosition > toPosition + 100) {
				SwipeLeft();
			} else if (fromPosition + 100 < toPosition) {
				SwipeRight();
			}

			break;
		}

		// Returning true consumes ACTION_DOWN, which the view system requires before it delivers
		// the later ACTION_UP to this listener.
		return true;
	}

	// Click listener for the install buttons on this screen, opens the
	// application page in the market
	View.OnClickListener instalApp = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// An id not listed below leaves this empty and no market page is opened.
			String idMarket = "";

			switch (v.getId()) {
			case R.id.installIpPhone:
				idMarket = "calsatra.ipphone.sipua";
				break;
			case R.id.installIpConference:
				idMarket = "com.calsatra.IPConference";
				break;
			case R.id.installIpCallBack:
				idMarket = "Calsatra.IPCallback";
				break;
			case R.id.installIpSms:
				idMarket = "Calsatra.SMSSender";
				break;
			}

			if (idMarket != "") {
				Intent goToMarket = new Intent(Intent.ACTION_VIEW)
						.setData(Uri.parse("market://details?id=" + idMarket));
				try {
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e) {
					// no app here opens market links: the tap does nothing
				}
			}

		}
	};

	// Click listener for pointers to a slider, your goal is to quickly change
	// of Fram to one, which is tapped pointer
	@Override
	public void onClick(View v) {
		// Defaults to the first page for an id not matched below.
		int toSlide = 0;

		switch (v.getId()) {
		case R.id.ivSlideBtn1:
			toSlide = 0;
			break;
		case R.id.ivSlideBtn2:
			toSlide = 1;
			break;
		case R.id.ivSlideBtn3:
			toSlide = 2;
			break;
		case R.id.ivSlideBtn4:
			toSlide = 3;
			break;
		}

		// Converts the target page into a signed number of steps with no wraparound shortcut. For
		// example, from page 3 tapping the first pointer gives 0 − 3 = −3, so SwipeRight runs
		// three times (3→2→1→0), animating each step. A difference of zero runs no steps.
		toSlide = toSlide - nowScreen;

		if (toSlide > 0) {
			for (int i = 0; i < toSlide; i++) {
				SwipeLeft();
			}
		} else {
			for (int i = 0; i < toSlide * -1; i++) {
				SwipeRight();
			}
		}
	}
}
