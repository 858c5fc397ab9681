package com.calsatra.lib.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapHelper {

	private BitmapHelper() {}

	/**
	 * Decodes an image file scaled down by a power of two, so that it is still at least
	 * reqWidth x reqHeight. Returns null if the file cannot be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only reads outWidth and outHeight. No pixels are decoded and no bitmap is
		// returned.
		BitmapFactory.decodeFile(path, options);

		int sampleSize = 1;
		// Halving continues while both sides stay at or above the request. For example, 4000x3000
		// for 1000x700 gives 4 (1000x750); 8 would give 500 wide.
		while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
			sampleSize *= 2;
		}

		options.inJustDecodeBounds = false;
		// The second decode uses the same options, now with pixels on and the sample size set.
		options.inSampleSize = sampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
