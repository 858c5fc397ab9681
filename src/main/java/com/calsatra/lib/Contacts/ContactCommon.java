package com.calsatra.lib.Contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public final class ContactCommon {

	private ContactCommon() {}

	/** Decodes a contact photo and closes the stream; null if it is not an image. */
	public static Bitmap decodeBitmapStream(InputStream input) {
		try {
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				input.close();
			} catch (IOException ignore) {
			}
		}
	}
}
