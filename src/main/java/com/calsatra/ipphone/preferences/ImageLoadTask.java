package com.calsatra.ipphone.preferences;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and shows it in the target view; the progress bar is shown meanwhile. A failed
 * download leaves the view's image unchanged.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

	private final String url;
	private final ImageView imageView;
	private final ProgressBar progressBar;

	public ImageLoadTask(String url, ImageView imageView, ProgressBar progressBar) {
		this.url = url;
		this.imageView = imageView;
		this.progressBar = progressBar;
	}

	@Override
	protected void onPreExecute() {
		// The progress bar is optional; null means none is shown.
		if (progressBar != null)
			progressBar.setVisibility(View.VISIBLE);
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and read each time out after 15 s.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			InputStream in = connection.getInputStream();
			// Undecodable data gives null, which leaves the view unchanged like a failed download.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		// The progress bar is hidden whether or not the download worked.
		if (progressBar != null)
			progressBar.setVisibility(View.GONE);
		if (bitmap != null)
			imageView.setImageBitmap(bitmap);
	}
}
