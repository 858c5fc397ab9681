package com.calsatra.lib.API.parsers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;

/**
 * Image replies (profile picture, passport scan) are decoded into a Bitmap; an XML reply carries
 * no data.
 */
public class ApiProfImgParser extends ApiXMLparser implements ApiS2Odelegate {
	
	private Bitmap mBitmap;
	
	@Override
	public void processStream(InputStream is) {
		// A body that does not decode gives a null result.
		mBitmap = BitmapFactory.decodeStream(is);
	}
	
	@Override
	public Object getResult() {
		return mBitmap;
	}
	
	/**
	 * Gives the same Bitmap as getResult. It stays null until processStream has run.
	 */
	@Override
	public Object getData() {
		return mBitmap;
	}
	
}
