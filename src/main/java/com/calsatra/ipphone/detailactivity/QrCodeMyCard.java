package com.calsatra.ipphone.detailactivity;

import android.content.ContentValues;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * Screen showing the user's own card as a QR code, with a button that hands off to an external
 * scanner to read someone else's card.
 */
public class QrCodeMyCard extends ActionBarActivity {

	ImageView ivMyQrCode , ivBtnQrScaner;
	TextView tvQrCodePage,tvTitleQrCode,tvQrCodeScaner;
	Typeface typefaceClarendon,typeFaceRobotoCondRegular;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	String qrUrl,mName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.qrcode_mycard);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(getResources().getString(R.string.card));

		initViews();
		// initViews must run first, since getQrCodeMyPage writes into tvTitleQrCode and sets
		// qrUrl, which the next line shows.
		ivMyQrCode.setBackgroundDrawable(getQrCodeMyPage());
		tvQrCodePage.setText(qrUrl);

		ivBtnQrScaner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starting the scan intent throws when no app handles it, so the catch sends the
				// user to the store page for the scanner instead.
				try {
					Intent intent = new Intent(
							"com.google.zxing.client.android.SCAN");
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
					// Request code 0 is what onActivityResult checks to recognise this scan.
					startActivityForResult(intent, 0);
				} catch (Exception e) {
					Uri marketUri = Uri
							.parse("market://details?id=com.google.zxing.client.android");
					Intent marketIntent = new Intent(Intent.ACTION_VIEW,
							marketUri);
					try {
						startActivity(marketIntent);
					} catch (ActivityNotFoundException e2) {
						// no app here opens market links either: the tap does nothing
					}
				}
			}
		});

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled scan or any other request code is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			String contents = intent.getStringExtra("SCAN_RESULT");
			String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
			// Only QR results are turned into a contact; the scanned text is stored as a
			// custom-labelled website entry that the user can insert or merge.
			if (format.equals("QR_CODE")) {
				Intent intentContent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
				intentContent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);

				ArrayList<ContentValues> data = new ArrayList<ContentValues>();
				ContentValues row = new ContentValues();
				row.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
				row.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_CUSTOM);
				row.put(ContactsContract.CommonDataKinds.Website.LABEL, "Ip- Phone");
				row.put(ContactsContract.CommonDataKinds.Website.DATA, contents);
				data.add(row);

				intentContent.putExtra(ContactsContract.Intents.Insert.DATA, data);
				startActivity(intentContent);
			}
		}
	}

	/**
	 * Builds the 220x220 QR drawable and, as a side effect, sets qrUrl and mName for the caller.
	 */
	private Drawable getQrCodeMyPage() {

		Drawable d = null;
		// The stored personal page plus the suffix is the default; with an empty setting the code
		// encodes just the suffix.
		qrUrl = ipPref.getSettings(getApplicationContext(), "personal_page","") + ".ipcard.example";
		mName = ipPref.getSettings(getApplicationContext(), "profmain_username","");

		// Intent extras override the user's own card only when a non-empty qrUrl extra is present.
		if (getIntent().getExtras() != null	&& !TextUtils.isEmpty(getIntent().getStringExtra("qrUrl"))) {
			qrUrl = getIntent().getStringExtra("qrUrl");
			// The scheme is removed so the shown text and the encoded data match the short default
			// form.
			qrUrl = qrUrl.replace("http://", "");
			mName = getIntent().getStringExtra("mName");
		}

		tvTitleQrCode.setText(tvTitleQrCode.getText().toString() + " " + mName);

		QRCodeWriter writer = new QRCodeWriter();
		// The text is percent-encoded before encoding, except for the address separators, so the
		// QR holds the address with any other character escaped.
		String finaldata = Uri.encode(qrUrl, ":/?#[]@!$&'()*+,;=%");
		BitMatrix bm = null;

		Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(
				EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

		// Zero margin lets the code fill the whole 220 pixels with no quiet zone.
		hints.put(EncodeHintType.MARGIN, 0);

		try {
			bm = writer.encode(finaldata, BarcodeFormat.QR_CODE, 220, 220, hints);
		} catch (WriterException e) {
			e.printStackTrace();
		}

		// Size must match the encode call, since the loop reads every cell of the matrix at these
		// bounds.
		Bitmap imageBitmap = Bitmap.createBitmap(220, 220,Bitmap.Config.ARGB_8888);

		for (int i = 0; i < 220; i++) {
			for (int j = 0; j < 220; j++) {
				// If encoding failed, bm is still null here.
				imageBitmap.setPixel(i, j, bm.get(i, j) ? Color.BLACK: Color.WHITE);
			}
		}
		d = new BitmapDrawable(imageBitmap);
		return d;
	}

	private void initViews() {
		ivMyQrCode = (ImageView) findViewById(R.id.ivMyQrCode);
		tvQrCodePage = (TextView) findViewById(R.id.tvQrCodePage);
		tvTitleQrCode = (TextView) findViewById(R.id.tvTitleQrCode);
		tvQrCodeScaner = (TextView) findViewById(R.id.tvQrCodeScaner);
		ivBtnQrScaner = (ImageView) findViewById(R.id.ivBtnQrScaner);

		typeFaceRobotoCondRegular = Typeface.createFromAsset(getAssets(),"RobotoCondRegular.ttf");
		typefaceClarendon = Typeface.createFromAsset(getAssets(),"clarendonbt.ttf");

		tvTitleQrCode.setTypeface(typeFaceRobotoCondRegular);
		tvQrCodeScaner.setTypeface(typeFaceRobotoCondRegular);
		tvQrCodePage.setTypeface(typefaceClarendon);
	}

}
