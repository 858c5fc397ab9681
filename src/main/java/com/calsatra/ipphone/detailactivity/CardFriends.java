/*
 * Shows a friend's business card, read from the local "friends" table by the profile id passed in
 * the "id_contact" extra. onCreate runs defaultSettings, initViews and showCardData in that order,
 * because each step uses fields the previous one filled. A two-position button flipper is driven
 * by tapping the indicator buttons or by horizontal swipes in portrait, and nowScreen is kept in
 * step with the flipper. Button taps go through clickOnView, which uses the SIP number, QR link
 * and name stored by showCardData.
 */
package com.calsatra.ipphone.detailactivity;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.ImageLoadTask;
import com.calsatra.ipphone.preferences.IpPhonePreferences;

import calsatra.ipphone.sipua.R;

import java.io.File;
import java.net.URLEncoder;

public class CardFriends extends ActionBarActivity implements View.OnClickListener, View.OnTouchListener{
	
	/**
	 * Read once in defaultSettings; when true, onTouch skips swipe detection and treats every
	 * lifted press as a tap.
	 */
	boolean 			landOrientation = false; 
	DatabaseHelper 	dbHelper;
	SQLiteDatabase	sdb;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	ImageView ivCardAvatarBg;
	TextView tvCardName;
	TextView tvCardInfo;
	/**
	 * Filled from the "user_did" column in showCardData; stays null if no row matched, and the
	 * call button passes it on as is.
	 */
	String sipNumber;
	ViewFlipper vfCardButton;
	// анимации переключения кнопок
	Animation animFlipInForward; 
    Animation animFlipOutForward;
    Animation animFlipInBackward;
    Animation animFlipOutBackward;
    LinearLayout llFirstCardButton;
    LinearLayout llSecondCardButton;
    Typeface typefaceRRegular, typefaceRThin;
    // слайдер пейджера
    ImageView slide1, slide2;
    ImageView ivSlideBtn1, ivSlideBtn2;
    // номер положения в слайдере
    int nowScreen = 0;
    // кнопки пейджера
    ImageView ivBtnPageCall, ivBtnPagePhoto, ivBtnPageSms, ivBtnPageQr, ivBtnPageSettings;
    // для обработки свайпа
    float fromPosition = 0;
    // для QR-кода
    String qrUrl = "";
    String name = "";
    // progressbar
    ProgressBar pbLoadImg;
    /**
     * Profile id from the launching intent; used both as the query key and as the profileid
     * parameter of the avatar URL.
     */
    private String contact_id = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.friends_card);
		
		// The content view is already set, so a launch without extras shows nothing and closes
		// before any database or view work.
		if (getIntent().getExtras() == null){
			finish();
			return;
		}
		
		contact_id = getIntent().getStringExtra("id_contact");
		
		dbHelper = DatabaseHelper.getInstance(getApplicationContext());
		sdb = dbHelper.getReadableDatabase();
		
		// Typefaces and animations must exist before initViews applies them, and the views must
		// exist before showCardData writes into them.
		defaultSettings();
		initViews();
		showCardData();
		
		selectedPic(nowScreen);
		
		vfCardButton.setOnTouchListener(this);
	}
	
	private void showCardData() {
		// Only the first matching row is read; if none matches, name stays "" and the card fields
		// keep their layout defaults.
		Cursor querySdb = sdb.query("friends", null, "profile_id=?", 
				new String[]{ contact_id }, null, null, null);
		
		if (querySdb.moveToFirst()){
			// имя
			name = querySdb.getString(querySdb.getColumnIndex("first_name")) + " "
					+ querySdb.getString(querySdb.getColumnIndex("last_name"));
			// Two empty name parts give " ", so the display_name column is used instead; a literal
			// "null" string is then blanked.
			if (name.equals("") || name.equals(" ")){
				name = querySdb.getString(querySdb.getColumnIndex("display_name"));
			}
			if (name.equals("null")){
				name = "";
			}
			tvCardName.setText(name);
			// sip
			sipNumber = querySdb.getString(querySdb.getColumnIndex("user_did"));
			// Qr-код + ссылка для аватара
			qrUrl = querySdb.getString(querySdb.getColumnIndex("business_card_url"));
			
			// The loader gets the signed URL, the target image view and the progress bar, so the
			// avatar fills in without blocking onCreate.
			new ImageLoadTask(getUrl(), ivCardAvatarBg, pbLoadImg).execute(null, null);
			
			// инфо-текст
			String infoText = querySdb.getString(querySdb.getColumnIndex("info_text"));
			// The column can hold SQL NULL or the text "null"; both show as empty info.
			if (infoText == null || infoText.equals("null")){
				tvCardInfo.setText("");
			} else {
				tvCardInfo.setText(infoText);
			}
		}
		// Closed on both paths, including when no row matched.
		querySdb.close();
	}
	
	/**
	 * Builds the avatar request from the stored Login and Password settings, both URL-encoded
	 * first.
	 */
	private String getUrl(){
		String https = "https://api.calsatra.com/scripts/api/profimg.php?";
		String login = ipPref.getSettings(getApplicationContext(), "Login", "");
		String password = ipPref.getSettings(getApplicationContext(), "Password", "");
		
		login = URLEncoder.encode(login);
		password = URLEncoder.encode(password);
		
		String urlParam = "profileid="+this.contact_id+"&username="+login+"&";
		// The password goes only into the hashed string, never into the returned URL; with login
		// "bob" and id "7", the MD5 covers "profileid=7&username=bob&&password=…" and only its
		// hash is appended as signature.
		String signatureParam = urlParam + "&password="+password;
		
		String signature = ipPref.md5(signatureParam);
		String url = https + urlParam + "signature="+signature;
		
		return url;
	}
	
	/**
	 * Creates the IPPhone folder on external storage if needed, then decodes profimg.jpg;
	 * BitmapFactory returns null when the file is missing or cannot be decoded.
	 */
	private Bitmap getUserAvatar() {
		File folder = new File(Environment.getExternalStorageDirectory() + "/IPPhone/");
        folder.mkdirs(); 
        File file = new File(folder, "profimg.jpg");
        String fileName = file.getPath();
        Bitmap bitmap = BitmapFactory.decodeFile(fileName);
        return bitmap;
	}

	private void initViews(){
		ivCardAvatarBg = (ImageView) findViewById(R.id.ivCardAvatarBg);
		tvCardName = (TextView) findViewById(R.id.tvCardName);
		tvCardInfo = (TextView) findViewById(R.id.tvCardInfo);
		
		vfCardButton = (ViewFlipper) findViewById(R.id.vfCardButton);
		
		pbLoadImg = (ProgressBar) findViewById(R.id.pbLoadImg);
		llFirstCardButton = (LinearLayout) findViewById(R.id.llFirstCardButton);
		llSecondCardButton = (LinearLayout) findViewById(R.id.llSecondCardButton);
		
		// слайдер
		slide1 = (ImageView) findViewById(R.id.slide1);
		slide2 = (ImageView) findViewById(R.id.slide2);
		ivSlideBtn1 = (ImageView) findViewById(R.id.ivSlideBtn1);
		ivSlideBtn2 = (ImageView) findViewById(R.id.ivSlideBtn2);
		
		//кнопки пейджера
		ivBtnPageCall = (ImageView) findViewById(R.id.ivBtnPageCall);
		ivBtnPagePhoto = (ImageView) findViewById(R.id.ivBtnPagePhoto);
		ivBtnPageSms = (ImageView) findViewById(R.id.ivBtnPageSms);
		ivBtnPageQr = (ImageView) findViewById(R.id.ivBtnPageQr);
		ivBtnPageSettings = (ImageView) findViewById(R.id.ivBtnPageSettings);
		ivBtnPageCall.setOnTouchListener(this);
		ivBtnPagePhoto.setOnTouchListener(this);
		ivBtnPageQr.setOnTouchListener(this);
		ivBtnPageSettings.setOnTouchListener(this);
		ivBtnPageSms.setOnTouchListener(this);
		ivSlideBtn1.setOnClickListener(this);
		ivSlideBtn2.setOnClickListener(this);
		
		tvCardName.setTypeface(typefaceRThin);
		tvCardInfo.setTypeface(typefaceRRegular);
		// Lets long info text scroll inside its TextView instead of being clipped.
		tvCardInfo.setMovementMethod(new ScrollingMovementMethod());
	}
	
	private void defaultSettings(){
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle("Визитка");
		// Compared against the configuration at creation time only.
		landOrientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		typefaceRThin = Typeface.createFromAsset(getAssets(), "RobotoThin.ttf");
		typefaceRRegular = Typeface.createFromAsset(getAssets(), "RobotoRegular.ttf");
		// подгрузка анимации
		animFlipInForward = AnimationUtils.loadAnimation(this, R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(this, R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(this, R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(this, R.anim.flipout_reverse);
	}

	@Override
	public void onClick(View src) {
		int toSlide = 0;
		
		switch (src.getId()){
		case R.id.ivSlideBtn1 :
			toSlide = 0;
		break;
		case R.id.ivSlideBtn2 :
			toSlide = 1;
		break;
		}
		
		// Steps are counted from the current position; from screen 1, tapping ivSlideBtn1 gives 0
		// - 1 = -1, so SwipeRight runs once, while a tap on the current position gives 0 and no
		// swipe.
		int countToSlide = toSlide - nowScreen;
		
		if (countToSlide > 0){
			for (int i = 0; i < countToSlide; i++){
				this.SwipeLeft();
			}
		} else {
			for (int i = 0; i < countToSlide * (-1); i++){
				this.SwipeRight();
			}
		}
	}
	
	/**
	 * Wraps 1 to 0 so nowScreen stays in 0..1, and updates the indicator after the flip.
	 */
	private void SwipeLeft(){
		nowScreen++;
		if (nowScreen > 1){
			nowScreen = 0;
		}
		vfCardButton.setInAnimation(animFlipInBackward);
		vfCardButton.setOutAnimation(animFlipOutBackward);
		vfCardButton.showNext();
		selectedPic(nowScreen);
	}
	
	/**
	 * Mirror of SwipeLeft: wraps 0 to 1, uses the forward animations and showPrevious.
	 */
	private void SwipeRight(){
		nowScreen--;
		if (nowScreen < 0){
			nowScreen = 1;
		}
		vfCardButton.setInAnimation(animFlipInForward);
	    vfCardButton.setOutAnimation(animFlipOutForward);
	    vfCardButton.showPrevious();
	    selectedPic(nowScreen);
	}
	
	// индикатор текущего положения слайдера
	private void selectedPic(int selectedPic){
		// устанавливаем изображение в статус СКРЫТО
		slide1.setVisibility(View.GONE);
		slide2.setVisibility(View.GONE);
		// Any value other than 0 or 1 leaves both indicator images hidden.
		switch (selectedPic){
		case 0:
			slide1.setVisibility(View.VISIBLE);
		break;
		case 1:
			slide2.setVisibility(View.VISIBLE);
		break;
		}
	}

	@Override
	public boolean onTouch(View src, MotionEvent event) {
		
		// In landscape there is no swipe: a press counts as one tap when it is lifted.
		if (landOrientation){ 
			if (event.getAction() == MotionEvent.ACTION_UP)
				clickOnView(src); 
		} else {
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				fromPosition = event.getX();
			break;
			
			case MotionEvent.ACTION_UP:
				// A move of more than 100 pixels counts as a swipe; from x=300 to x=150 is a left
				// swipe, while from 300 to 250 falls inside the band and counts as a tap.
				float toPosition = event.getX();
				// слайд влево
				if (fromPosition > (toPosition + 100)){
					SwipeLeft();
				} else if ((fromPosition + 100) < toPosition){
					SwipeRight();
				} else {
					clickOnView(src);
				}
			break;
			}
		}
		
		// Consuming every event keeps ACTION_UP arriving after ACTION_DOWN, which swipe and tap
		// detection both rely on.
		return true;
	}
	
	/**
	 * The photo, SMS and settings buttons all open the same InProgressModule screen; views with
	 * other ids, such as the flipper itself, do nothing here.
	 */
	private void clickOnView(View src){
		Intent InProgress = new Intent(this, InProgressModule.class);
		
		switch (src.getId()){
		case R.id.ivBtnPageCall : new HostCall(this).startCall(sipNumber, IpPhonePreferences.OUTGOING_CALL); break;
		case R.id.ivBtnPagePhoto : startActivity(InProgress); break;
		case R.id.ivBtnPageSms : startActivity(InProgress); break;
		case R.id.ivBtnPageSettings : startActivity(InProgress); break;
		case R.id.ivBtnPageQr : 
			Intent intentPageQr = new Intent(this, QrCodeMyCard.class);
			// QrCodeMyCard reads these under the keys "qrUrl" and "mName".
			intentPageQr.putExtra("qrUrl", qrUrl);
			intentPageQr.putExtra("mName", name);
			startActivity(intentPageQr); 
		break;
		}
	}

}
