/*
 * Shows the signed-in user's profile: a name from stored settings and a picture cached on external
 * storage, with a context menu on the picture to replace or delete it and a row that logs out. If
 * the stored auth_mode is 0, the login screen opens instead and no view is returned. sendNewAvatar
 * uploads a gallery image and deleteAvatar sends a delete request, both as AsyncTasks; each then
 * starts LoadingNewAvatar, which downloads the server's current picture into the same cache file
 * and calls setImgProfile to show it. Every request is signed with a value that ipPref.md5
 * computes from the action parameters, the login and the password.
 */
package com.calsatra.ipphone.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.ProfileMain;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.SipApplication;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class FragmentProfile extends Fragment {

	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	ImageView imgProfile, btnEditName;

	IpPhonePreferences ipPref;
	Resources res;
	TextView tvProfileUsername;

	LinearLayout llLogOut;
	Context context;

	/**
	 * The preferences singleton is fetched here so it is ready before onCreateView checks
	 * auth_mode.
	 */
	public FragmentProfile() {
		this.ipPref = IpPhonePreferences.getInstance();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = null;
		// With auth_mode 0 the method returns a null view, and the host activity is finished
		// behind the login screen.
		if (ipPref.getSettings(getActivity(), "auth_mode", 0) == 0) {
			Intent intent = new Intent(getActivity(), LoginWindow.class);
			startActivity(intent);
			getActivity().finish();
		} else {
			view = inflater.inflate(R.layout.fragment_layout_profile_new,
					container, false);
			res = getResources();
			// The application context is kept for the settings reads and the storage path used by
			// setImgProfile and the upload and delete tasks.
			context = getActivity().getApplicationContext();
			// initView must come first, because setFont and setTvProfileUsername use
			// tvProfileUsername and setImgProfile uses imgProfile.
			initView(view);
			setFont();
			setImgProfile();
			setTvProfileUsername();
		}
		return view;
	}

	private void setFont() {
		Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"RobotoCondRegular.ttf");
		tvProfileUsername.setTypeface(typeface);

	}

	private void setTvProfileUsername() {
		tvProfileUsername.setText(ipPref.getSettings(getActivity(),
				"profmain_username", ""));

	}

	private void setImgProfile() {
		// The cache path is <external files dir>/IPPhone/profimg.jpg, the same file
		// LoadingNewAvatar.saveAvatar writes. If the file is missing or cannot be decoded,
		// decodeFile gives null and the layout's default image stays.
		File directory = new File(context.getExternalFilesDir(null), "IPPhone");
		directory.mkdirs();
		File file = new File(directory, "profimg.jpg");
		String pathName = file.getPath();
		Bitmap bitmap = BitmapFactory.decodeFile(pathName);
		if (bitmap != null) {
			BitmapDrawable bd = new BitmapDrawable(res, bitmap);
			imgProfile.setImageDrawable(bd);
		}

	}

	private void initView(View view) {
		imgProfile = (ImageView) view.findViewById(R.id.imgProfile);
		imgProfile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A plain click opens the context menu only because imgProfile is registered for
				// it further down in this method.
				getActivity().openContextMenu(imgProfile);

			}
		});
		btnEditName = (ImageView) view.findViewById(R.id.btnEditName);
		btnEditName.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent intent = new Intent(getActivity(), ProfileMain.class);
				startActivity(intent);

			}
		});
		registerForContextMenu(imgProfile);
		tvProfileUsername = (TextView) view
				.findViewById(R.id.tvProfileUserName);

		llLogOut = (LinearLayout) view.findViewById(R.id.llLogOut);
		llLogOut.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logOut();
			}
		});
	}

	/**
	 * Stored data is cleared and the call receiver unregistered before the login screen opens, and
	 * the activity is finished so Back does not return to this profile.
	 */
	protected void logOut() {
		// clear stored user data
		ipPref.clearMyData(context);
		// un register call receiver
		SipApplication sipApp = (SipApplication) getActivity()
				.getApplicationContext();
		sipApp.unRegisterCallReceiver();
		// start login activity
		Intent intent = new Intent(context, LoginWindow.class);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
									ContextMenu.ContextMenuInfo menuInfo) {
		switch (v.getId()) {
			case R.id.imgProfile:
				// Item ids 1 and 2 are the values onContextItemSelected switches on.
				menu.add(0, 1, 0, res.getString(R.string.delete));
				menu.add(0, 2, 0, res.getString(R.string.edit));
				break;
			default:
				break;
		}

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 1:
				deleteAvatar();
				break;
			case 2:
				changeAvatar();
				break;

			default:
				break;
		}
		// The superclass is called for every item, including the two handled above.
		return super.onContextItemSelected(item);
	}

	private void changeAvatar() {
		// Request code 101 is the value onActivityResult matches.
		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(i, 101);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A null intent, as when nothing is picked, is ignored.
		if (requestCode == 101) {
			if (data!=null) {

				Uri selectedImage = data.getData();

				// The DATA column is queried for a file system path, because the upload sends the
				// picture as a File.
				String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = getActivity().getContentResolver().query(
						selectedImage, filePathColumn, null, null,
						null);
				// a picture with no file path (no row, no data column, or a null one) is not sent
				String picturePath = null;
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					if (columnIndex >= 0)
						picturePath = cursor.getString(columnIndex);
				}
				if (cursor != null)
					cursor.close();
				if (picturePath != null)
					new sendNewAvatar(picturePath).execute();
				}
			}

	}

	private void deleteAvatar() {
		new deleteAvatar().execute();
	}

	/**
	 * Uploads the picked picture as a multipart POST behind a non-cancelable progress dialog, then
	 * starts a refresh of the cached picture.
	 */
	public class sendNewAvatar extends AsyncTask<String, String, Boolean> {
		ProgressDialog progressDialog;
		String newAvatar;

		public sendNewAvatar(String s) {
			this.newAvatar = s;

		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setMessage(res.getString(R.string.load));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * Each pair becomes one multipart part: a name equal to "avatar" (case ignored) is sent as
		 * a file read from the path in its value, and every other pair is sent as UTF-8 text. With
		 * this task's four pairs, that gives three text parts and one file part. The response is
		 * not read, and an IOException is only logged.
		 */
		public void post(String url, List<NameValuePair> nameValuePairs) {
			HttpClient httpClient = new DefaultHttpClient();
			HttpContext localContext = new BasicHttpContext();
			HttpPost httpPost = new HttpPost(url);

			try {
				MultipartEntity entity = new MultipartEntity(
						HttpMultipartMode.BROWSER_COMPATIBLE);
				for (int index = 0; index < nameValuePairs.size(); index++) {
					if (nameValuePairs.get(index).getName()
							.equalsIgnoreCase("avatar")) {
						// If the key equals to "avatar", we use FileBody to
						// transfer the data
						entity.addPart(
								nameValuePairs.get(index).getName(),
								new FileBody(new File(nameValuePairs.get(index)
										.getValue())));
					} else {
						// Normal string data
						entity.addPart(
								nameValuePairs.get(index).getName(),
								new StringBody(nameValuePairs.get(index)
										.getValue(), Charset.forName("UTF-8")));
					}
				}

				httpPost.setEntity(entity);
				httpClient.execute(httpPost, localContext);

			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		@Override
		protected Boolean doInBackground(String... args) {
			String urlAvatar = "https://api.phone-backend.example/scripts/api/business_card.php";
			String signature = getSignature();
			// The list is created with capacity 2 but grows as the four pairs are added.
			List<NameValuePair> params = new ArrayList<NameValuePair>(2);
			params.add(new BasicNameValuePair("action", "update_site_summary"));
			params.add(new BasicNameValuePair("username", ipPref.getSettings(
					context, "Login", "")));
			params.add(new BasicNameValuePair("avatar", newAvatar));
			params.add(new BasicNameValuePair("signature", signature));
			post(urlAvatar, params);

			return null;

		}

		/**
		 * For example, login "ann" and password "p w" give
		 * "action=update_site_summary&username=ann&&password=p+w", which is then passed through
		 * ipPref.md5; URLEncoder turns the space into "+".
		 */
		private String getSignature() {
			String login = ipPref.getSettings(context, "Login", "");
			String password = ipPref.getSettings(context, "Password", "");
			login = URLEncoder.encode(login);
			password = URLEncoder.encode(password);
			String action = "action=update_site_summary&username=" + login
					+ "&";
			String signature = action + "&password=" + password;
			signature = ipPref.md5(signature);
			return signature;
		}

		@Override
		protected void onPostExecute(Boolean auth) {
			// The refresh starts whatever the upload's outcome, since no result is passed back
			// from doInBackground.
			new LoadingNewAvatar(getActivity()).execute();
			this.progressDialog.cancel();
			super.onPostExecute(auth);
		}

	}

	/**
	 * Asks the server to delete the picture with a signed GET, then refreshes the cached copy from
	 * the server.
	 */
	public class deleteAvatar extends AsyncTask<String, Bitmap, Boolean> {
		ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setMessage(res.getString(R.string.wait));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			String urlAvatar = "https://api.phone-backend.example/scripts/api/user.php?";

			try {

				HttpClient httpclient = new DefaultHttpClient();
				// The base URL ends with "?", and getUrlAvatarDelete supplies the whole query.
				HttpGet get = new HttpGet(urlAvatar + getUrlAvatarDelete());
				HttpResponse response = httpclient.execute(get);
				// The response body is opened but not read; any failure is dropped, and
				// onPostExecute still runs the refresh.
				response.getEntity().getContent();
			} catch (Exception e) {
			}

			return null;

		}

		private String getUrlAvatarDelete() {
			String login = ipPref.getSettings(context, "Login", "");
			String password = ipPref.getSettings(context, "Password", "");
			login = URLEncoder.encode(login);
			password = URLEncoder.encode(password);
			String action = "action=avatar_delete&username=" + login + "&";
			String signature = action + "&password=" + password;
			signature = ipPref.md5(signature);
			// For login "ann", the query is "action=avatar_delete&username=ann&signature=" plus
			// the hash of "action=avatar_delete&username=ann&&password=…"; the password goes into
			// the hash but not into the URL.
			String urlAvatar = action + "signature=" + signature;
			return urlAvatar;
		}

		@Override
		protected void onPostExecute(Boolean auth) {
			this.progressDialog.cancel();
			new LoadingNewAvatar(getActivity()).execute();
			super.onPostExecute(auth);

		}
	}

	/**
	 * Downloads the user's current picture, asking for a 500 by 500 size, overwrites the cache
	 * file, and redisplays it.
	 */
	public class LoadingNewAvatar extends AsyncTask<String, String, Boolean> {

		private static final String URL_USER_IMG = "https://api.phone-backend.example/scripts/api/profimg.php?";

		IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

		private FileOutputStream fos;
		ProgressDialog progressDialog;
		/**
		 * The activity passed in supplies the settings reads and the storage path in this task.
		 */
		Activity activity;

		public LoadingNewAvatar(Activity a) {
			this.activity = a;
		}

		@Override
		protected void onPreExecute() {
			this.progressDialog = new ProgressDialog(getActivity());
			this.progressDialog.setMessage(res.getString(R.string.updating));
			this.progressDialog.setCancelable(false);
			this.progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(String... args) {
			getUserImg(URL_USER_IMG + getUrlImg());
			return null;
		}

		private void getUserImg(String url) {
			InputStream is;
			URL myFileUrl = null;

			try {
				myFileUrl = new URL(url);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			try {
				HttpURLConnection conn = (HttpURLConnection) myFileUrl
						.openConnection();
				conn.setDoInput(true);
				conn.connect();
				is = conn.getInputStream();
				// If the response is not a decodable image, decodeStream gives null and the cached
				// file is left as it was.
				Bitmap bmImg = BitmapFactory.decodeStream(is);
				if (bmImg != null) {
					saveAvatar(bmImg);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

		}

		private void saveAvatar(Bitmap bmImg) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// The picture is re-encoded as JPEG at quality 100, so the file matches the
			// profimg.jpg name that setImgProfile reads.
			bmImg.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
			File directory = new File(activity.getExternalFilesDir(null), "IPPhone");
			directory.mkdirs();
			File file = new File(directory, "profimg.jpg");
			try {
				// createNewFile returns false for a file that already exists, and the
				// FileOutputStream below truncates it either way.
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				fos = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return; // nothing to write to: the picture shown stays as it was
			}
			try {
				fos.write(bytes.toByteArray());
				fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		/**
		 * @return signed query parameters for the profile image request
		 */
		private String getUrlImg() {
			String login = ipPref.getSettings(this.activity, "Login", "");
			String password = ipPref.getSettings(this.activity, "Password", "");
			password = URLEncoder.encode(password);
			// For login "ann", the result is "height=500&username=ann&width=500&signature=" plus
			// the hash of "height=500&username=ann&width=500&&password=…".
			String preParam = "height=500&username=" + URLEncoder.encode(login) + "&width=500&"
					;
			String signature = preParam + "&password="
					+ password;
			preParam = preParam + "signature="
					+ ipPref.md5(signature);
			return preParam;

		}

		@Override
		protected void onPostExecute(Boolean result) {
			// The picture is reloaded from the cache file before the dialog is dismissed.
			setImgProfile();
			this.progressDialog.dismiss();

			super.onPostExecute(result);
		}
	}

}
