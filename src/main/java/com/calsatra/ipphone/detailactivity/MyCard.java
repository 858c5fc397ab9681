/*
 * Shows the user's own card: a name, an avatar read from a file in app-specific external storage,
 * and scrollable extra info from preferences, above a two-page ViewFlipper of action buttons.
 * onCreate must run defaultSettings before initViews, because initViews applies the typefaces that
 * defaultSettings loads, and initViews before showCardData and selectedPic, which use the views it
 * finds. The page index nowScreen is shared by the swipe helpers, the page-dot click handler and
 * the indicator images. In portrait a touch on the flipper or an action button counts as a swipe
 * or a tap depending on horizontal travel. In landscape every lifted touch is a tap, which opens
 * the QR card screen or a placeholder screen.
 */
package com.calsatra.ipphone.detailactivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

import java.io.File;

public class MyCard extends ActionBarActivity implements View.OnClickListener,
		View.OnTouchListener {

	// initData
	boolean landOrientation = false;
	/**
	 * Preference accessor used to read the profile name and info text shown on the card.
	 */
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	// Elements
	ImageView ivCardAvatarBg, slide1, slide2, ivSlideBtn1, ivSlideBtn2;
	TextView tvCardName, tvCardInfo;

	// ViewFlipper
	ViewFlipper vfCardButton;
	LinearLayout llFirstCardButton, llSecondCardButton;

	// Buttons
	ImageView ivBtnPageCall, ivBtnPagePhoto, ivBtnPageSms, ivBtnPageQr,
			ivBtnPageSettings;

	// Animations
	Animation animFlipInForward, animFlipOutForward, animFlipInBackward,
			animFlipOutBackward;

	// My Variables
	int nowScreen = 0;
	/**
	 * X coordinate saved at ACTION_DOWN and compared at ACTION_UP; one field shared by every view
	 * that reports touches here.
	 */
	float fromPosition = 0;

	// Typeface
	Typeface typefaceRThin, typefaceRRegular;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_card);

		// Must come first: it loads the typefaces and flip animations that initViews and the swipe
		// helpers read, or the text views would get null typefaces.
		defaultSettings();
		initViews();
		showCardData();
		// Shows the indicator for page 0, matching the flipper's first child at start.
		selectedPic(nowScreen);

		// The flipper also reports touches here, so a swipe anywhere on it changes page; a tap on
		// it reaches clickOnView but matches no case.
		vfCardButton.setOnTouchListener(this);
	}

	private void showCardData() {
		tvCardName.setText(ipPref.getSettings(getApplicationContext(),
				"profmain_username", "Фамилия Имя"));

		// getUserAvatar may return null when no usable image exists; setImageBitmap then leaves
		// the view without an image.
		ivCardAvatarBg.setImageBitmap(getUserAvatar());

		tvCardInfo.setText(ipPref.getSettings(getApplicationContext(),
				"profmain_add_info", "Информация"));
	}

	private Bitmap getUserAvatar() {
		// Creates the folder on first use; an existing folder is left as is, and the result of
		// mkdirs is not checked.
		File directory = new File(getExternalFilesDir(null), "IPPhone");
		directory.mkdirs();
		File file = new File(directory, "profimg.jpg");
		String pathName = file.getPath();
		// decodeFile returns null rather than throwing when the file is absent or not an image.
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		return bitmap;
	}

	private void initViews() {
		ivCardAvatarBg = (ImageView) findViewById(R.id.ivCardAvatarBg);
		tvCardName = (TextView) findViewById(R.id.tvCardName);
		tvCardInfo = (TextView) findViewById(R.id.tvCardInfo);

		vfCardButton = (ViewFlipper) findViewById(R.id.vfCardButton);
		llFirstCardButton = (LinearLayout) findViewById(R.id.llFirstCardButton);
		llSecondCardButton = (LinearLayout) findViewById(R.id.llSecondCardButton);

		slide1 = (ImageView) findViewById(R.id.slide1);
		slide2 = (ImageView) findViewById(R.id.slide2);

		ivSlideBtn1 = (ImageView) findViewById(R.id.ivSlideBtn1);
		ivSlideBtn2 = (ImageView) findViewById(R.id.ivSlideBtn2);

		ivBtnPageCall = (ImageView) findViewById(R.id.ivBtnPageCall);
		ivBtnPagePhoto = (ImageView) findViewById(R.id.ivBtnPagePhoto);
		ivBtnPageSms = (ImageView) findViewById(R.id.ivBtnPageSms);
		ivBtnPageQr = (ImageView) findViewById(R.id.ivBtnPageQr);
		ivBtnPageSettings = (ImageView) findViewById(R.id.ivBtnPageSettings);

		// Action buttons use touch rather than click so onTouch can tell a swipe across them from
		// a tap; a swipe that starts on a button still flips the page.
		ivBtnPageCall.setOnTouchListener(this);
		ivBtnPagePhoto.setOnTouchListener(this);
		ivBtnPageQr.setOnTouchListener(this);
		ivBtnPageSettings.setOnTouchListener(this);
		ivBtnPageSms.setOnTouchListener(this);

		// The two page-dot buttons jump straight to their page through onClick.
		ivSlideBtn1.setOnClickListener(this);
		ivSlideBtn2.setOnClickListener(this);

		tvCardName.setTypeface(typefaceRThin);
		tvCardInfo.setTypeface(typefaceRRegular);
		// Lets long info text scroll inside its own view.
		tvCardInfo.setMovementMethod(new ScrollingMovementMethod());
	}

	private void defaultSettings() {
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.my_card));
		
		// Read once at creation; onTouch uses it to choose tap-only or swipe handling.
		landOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		typefaceRThin = Typeface.createFromAsset(getAssets(),
				"RobotoThin.ttf");
		typefaceRRegular = Typeface.createFromAsset(getAssets(),
				"RobotoRegular.ttf");
		// Forward animations go with SwipeRight and showPrevious, backward ones with SwipeLeft and
		// showNext.
		animFlipInForward = AnimationUtils.loadAnimation(this, R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(this, R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(this,
				R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(this,
				R.anim.flipout_reverse);
	}

	@Override
	public void onClick(View v) {
		// Stays 0 for any other view id, so an unknown sender goes to page 0.
		int toSlide = 0;
		switch (v.getId()) {
		case R.id.ivSlideBtn1:
			toSlide = 0;
			break;
		case R.id.ivSlideBtn2:
			toSlide = 1;
			break;
		}

		// toSlide - slide of the pressed button / nowScreen - slide now
		// visible on screen.
		int countToSlide = toSlide - nowScreen;

		// A positive count steps left, zero or negative steps right; e.g. nowScreen 1 and
		// ivSlideBtn1 give 0 - 1 = -1, one SwipeRight, and nowScreen becomes 0. A count of 0 runs
		// neither loop.
		if (countToSlide > 0) {
			for (int i = 0; i < countToSlide; i++) {
				SwipeLeft();
			}
		} else {
			for (int i = 0; i < countToSlide * -1; i++) {
				SwipeRight();
			}
		}
	}

	/**
	 * Moves to the next page, wrapping 1 back to 0 so nowScreen stays 0 or 1; the animations are
	 * set before showNext so this change uses them, then the indicator is updated.
	 */
	private void SwipeLeft() {
		nowScreen++;
		if (nowScreen > 1) {
			nowScreen = 0;
		}
		vfCardButton.setInAnimation(this.animFlipInBackward);
		vfCardButton.setOutAnimation(this.animFlipOutBackward);
		vfCardButton.showNext();
		selectedPic(nowScreen);
	}

	/**
	 * Mirror of SwipeLeft: previous page, wrapping 0 up to 1, with the forward animations.
	 */
	private void SwipeRight() {
		nowScreen--;
		if (nowScreen < 0) {
			nowScreen = 1;
		}
		vfCardButton.setInAnimation(this.animFlipInForward);
		vfCardButton.setOutAnimation(this.animFlipOutForward);
		vfCardButton.showPrevious();

		selectedPic(nowScreen);
	}

	/**
	 * Hides both indicators, then shows only the one for the given page; any value other than 0 or
	 * 1 leaves both hidden.
	 */
	private void selectedPic(int selectedPic) {
		slide1.setVisibility(View.GONE);
		slide2.setVisibility(View.GONE);
		switch (selectedPic) {
		case 0:
			slide1.setVisibility(View.VISIBLE);
			break;
		case 1:
			slide2.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Landscape has no swipe: a press counts as one tap when it is lifted.
		if (landOrientation) {
			if (event.getAction() == MotionEvent.ACTION_UP)
				clickOnView(v);
		} else {
			// Portrait: the press x is kept in fromPosition and compared with the release x;
			// travel over 100 either way is a swipe, anything less a tap.
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				fromPosition = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				float toPosition = event.getX();
				// E.g. down at 300: up at 150 gives 300 > 250, SwipeLeft; up at 450 gives 400 <
				// 450, SwipeRight; up at 350 is a tap.
				if (fromPosition > toPosition + 100) {
					SwipeLeft();
				} else if (fromPosition + 100 < toPosition) {
					SwipeRight();
				} else {
					clickOnView(v);
				}
				break;
			}
		}
		// Returning true consumes the event, so the view keeps receiving the rest of the gesture,
		// including the ACTION_UP.
		return true;
	}

	private void clickOnView(View v) {
		// Built up front and shared by the four buttons that open the placeholder screen.
		Intent intentInProgress = new Intent(MyCard.this, InProgressModule.class);
		switch (v.getId()) {
		case R.id.ivBtnPageCall:	
			startActivity(intentInProgress);
			break;
		case R.id.ivBtnPageSms:			
			startActivity(intentInProgress);
			break;
		case R.id.ivBtnPagePhoto:		
			startActivity(intentInProgress);
			break;
		case R.id.ivBtnPageQr:
			// Only the QR button opens a different screen; an id matching no case, such as the
			// flipper's, starts nothing.
			Intent intentPageQr = new Intent(MyCard.this, QrCodeMyCard.class);
			startActivity(intentPageQr);
			break;
		case R.id.ivBtnPageSettings:
			startActivity(intentInProgress);
			break;
		}

	}
}
