/*
 * Shows the account balance screen. When the stored "auth_mode" setting is 0 it shows only a
 * notice and an authorization button that opens the login window. Otherwise it binds the balance
 * views and fills them from stored settings. The refresh icon runs RefreshUserBalance, which
 * fetches the profile in the background and writes its fields into IpPhonePreferences. Its
 * onPostExecute then calls updateData, which reads those same keys ("Account", "BalanceTime",
 * "Balance", "Crcy_name") back into the views. So the settings are the only channel between the
 * network task and the screen.
 */
package com.calsatra.ipphone.fragments;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.BalanceInvest;
import com.calsatra.ipphone.detailactivity.DetailTPlan;
import com.calsatra.ipphone.detailactivity.KritBalance;
import com.calsatra.ipphone.detailactivity.Partnership;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONGetter;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Fragment balance it manages to view the balance 
 * and work with this window
 */
public class FragmentBalance extends Fragment {
	// setting up the access to the settings and the application's resources
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	/**
	 * Set in onCreateView and used by updateData and RefreshUserBalance.onPreExecute, so both of
	 * those must run only after the view has been created.
	 */
	Resources res;
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	public static final int ITEM_ID = 105;

	/**
	 * Bound in both branches of onCreateView but wired differently: it opens the login window when
	 * unauthorized and the payment screen when authorized.
	 */
	Button btnBalanceTopUp;
	ImageView btnRefreshBalance;
	LinearLayout llBtnTPlan, llBtnBalanceInvest, llBtnPartnership,
			llKritBalance, llBalanceAuthMode, llBalanceNoAuthMode;
	TextView tvPersonalAccount, tvCurrentBalance, tvCRCYBalance, tvTPlan,
			tvBalancInvest, tvBalansKrit, tvBalansPArt, tvTimeBalance;
	View view;

	Typeface typeface;

	/*
	 * Getting the createView object in which the loaded data and linked to the
	 * interface elements for further work
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater
				.inflate(R.layout.fragment_layout_balance, container, false);

		res = getResources();
		// The font is loaded from assets each time the view is created. It is applied to the
		// notice text when unauthorized, or to the balance views through setTypeFace.
		typeface = Typeface.createFromAsset(getActivity().getAssets(),
				"RobotoCondRegular.ttf");

		// The four detail rows are wired before the auth check, so they open their activities in
		// both modes.
		llBtnTPlan = (LinearLayout) view.findViewById(R.id.llBtnTPlan);
		llBtnTPlan.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FragmentBalance.this.getActivity(),
						DetailTPlan.class);
				startActivity(intent);
			}
		});

		llBtnBalanceInvest = (LinearLayout) view
				.findViewById(R.id.llBtnBalanceInvest);
		llBtnBalanceInvest.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FragmentBalance.this.getActivity(),
						BalanceInvest.class);
				startActivity(intent);
			}
		});

		llBtnPartnership = (LinearLayout) view
				.findViewById(R.id.llBtnPartnership);
		llBtnPartnership.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FragmentBalance.this.getActivity(),
						Partnership.class);
				startActivity(intent);
			}
		});

		llKritBalance = (LinearLayout) view.findViewById(R.id.llKritBalance);
		llKritBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(FragmentBalance.this.getActivity(),
						KritBalance.class);
				startActivity(intent);
			}
		});

		// checks whether the user authorization, if not authorized shows the
		// button authorization that will redirect the login window
		if (ipPref.getSettings(getActivity(), "auth_mode", 0) == 0) {
			// A missing "auth_mode" setting reads as the default 0, so a fresh install is treated
			// as unauthorized.
			llBalanceAuthMode = (LinearLayout) view
					.findViewById(R.id.llBalanceAuthMode);
			llBalanceNoAuthMode = (LinearLayout) view
					.findViewById(R.id.llBalanceNoAuthMode);

			TextView tvNoAuthInfo = (TextView) view
					.findViewById(R.id.tvNoAuthInfo);
			tvNoAuthInfo.setTypeface(typeface);

			// Only one of the two panels is visible at a time; here the authorized panel is
			// removed from the layout entirely.
			llBalanceAuthMode.setVisibility(View.GONE);
			llBalanceNoAuthMode.setVisibility(View.VISIBLE);

			btnBalanceTopUp = (Button) view.findViewById(R.id.btnBalanceTopUp);
			// The same button that tops up the balance in the authorized layout is relabelled for
			// login here.
			btnBalanceTopUp.setText(getResources().getString(
					R.string.authorization));
			btnBalanceTopUp.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getActivity(), LoginWindow.class);
					startActivity(intent);
					// Finishing the hosting activity drops it from the back stack, so Back from
					// the login window does not return to this screen.
					getActivity().finish();
				}
			});
		} else {
			// This order is required. setTypeFace and updateData dereference the fields that
			// initViews assigns, so either would throw a NullPointerException if it ran first.
			// Neither runs in the unauthorized branch.
			initViews(view);
			setTypeFace();
			updateData();
		}
		return view;
	}

	/**
	 * Valid only after initViews has bound every field used here.
	 */
	private void setTypeFace() {
		tvPersonalAccount.setTypeface(typeface);
		tvTimeBalance.setTypeface(typeface);
		btnBalanceTopUp.setTypeface(typeface);
		tvTPlan.setTypeface(typeface);

		tvBalancInvest.setTypeface(typeface);
		tvBalansKrit.setTypeface(typeface);
		tvBalansPArt.setTypeface(typeface);
		tvCRCYBalance.setTypeface(typeface);
	}

	/**
	 * Builds each label from a string resource plus the stored value, and a missing key gives "".
	 * For example, Account "12345" shows as the account_number text, a space, then "12345". It is
	 * called at view creation and again after every refresh.
	 */
	public void updateData() {
		tvPersonalAccount.setText(res.getString(R.string.account_number) + " "
				+ ipPref.getSettings(getActivity(), "Account", ""));
		tvTimeBalance.setText(res.getString(R.string.balance_at) + " "
				+ ipPref.getSettings(getActivity(), "BalanceTime", ""));
		tvCurrentBalance.setText(ipPref.getSettings(getActivity(), "Balance",
				""));
		tvCRCYBalance.setText(ipPref.getSettings(getActivity(), "Crcy_name",
				""));
	}

	private void initViews(View view) {
		tvPersonalAccount = (TextView) view
				.findViewById(R.id.tvPersonalAccount);
		tvTimeBalance = (TextView) view.findViewById(R.id.tvTimeBalance);
		tvCurrentBalance = (TextView) view.findViewById(R.id.tvCurrentBalance);
		tvCRCYBalance = (TextView) view.findViewById(R.id.tvCRCYBalance);

		tvTPlan = (TextView) view.findViewById(R.id.tvTPlan);

		tvBalancInvest = (TextView) view.findViewById(R.id.tvBalancInvest);
		tvBalansKrit = (TextView) view.findViewById(R.id.tvBalansKrit);
		tvBalansPArt = (TextView) view.findViewById(R.id.tvBalansPart);

		// The refresh icon and the top-up action are bound only in authorized mode, because
		// initViews is not called otherwise.
		btnRefreshBalance = (ImageView) view
				.findViewById(R.id.btnRefreshBalance);
		btnRefreshBalance.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new task is created on every tap because an AsyncTask instance can be executed
				// only once.
				new RefreshUserBalance().execute();
			}
		});

		btnBalanceTopUp = (Button) view.findViewById(R.id.btnBalanceTopUp);
		btnBalanceTopUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The payment fragment replaces whatever is in content_frame. The transaction is
				// not added to the back stack.
				Fragment newFragment = new FragmentPayment();
				FragmentTransaction transaction = getFragmentManager()
						.beginTransaction();
				transaction.replace(R.id.content_frame, newFragment);
				transaction.commit();
			}
		});
	}

	/**
	 * Background Async Task that loads the user profile and stores the
	 * balance data in the settings
	 * */
	public class RefreshUserBalance extends AsyncTask<String, String, String> {

		/**
		 * Only the value 200 under this key counts as success; any other code leaves the stored
		 * settings unchanged.
		 */
		private final static String TAG_CODE = "code";

		private final static String TAG_USERNAME = "username";
		private final static String TAG_SIP_NUMBER = "sip_number";
		private final static String TAG_BALANCE = "balance";
		private final static String TAG_ACCOUNT = "account";
		private final static String TAG_CRCY = "crcy";
		private final static String TAG_CRCY_NAME = "crcy_name";
		private final static String TAG_TPLAN_ID = "tplan_id";
		private final static String TAG_TPLAN = "tplan";

		private final static String URL_USER_INFO = "https://api.phone-provider.example/scripts/api/user.php";

		/**
		 * Created in onPreExecute and cancelled in onPostExecute, so it exists only for the
		 * duration of one run.
		 */
		ProgressDialog progressDialog;
		JSONObject userinfo = null;
		/**
		 * Shadows the outer fragment's field with the same singleton, so both write to and read
		 * from the same settings.
		 */
		IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground. Because the dialog is not cancelable,
			// it blocks the screen until the task finishes.
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage(res.getString(R.string.wait));
			progressDialog.setTitle(res.getString(R.string.updating));
			progressDialog.setCancelable(false);
			progressDialog.show();
			super.onPreExecute();
		}

		/**
		 * requesting the user profile from url
		 * */
		protected String doInBackground(String... args) {

			// Asks the endpoint for the profile, in JSON, of the login name stored under "Login".
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", "profile"));
			params.add(new BasicNameValuePair("type", "json"));
			params.add(new BasicNameValuePair("username",
					ipPref.getSettings(getActivity(), "Login", "")));

			JSONGetter jParser = new JSONGetter(getActivity(), URL_USER_INFO,
					params);
			// A null result skips all parsing and leaves every stored value as it was.
			JSONObject json = jParser.getJson();

			if (json != null) {
				try {
					// getInt throws JSONException if "code" is absent or not numeric, which ends
					// in the catch below like any other parse failure.
					int code = json.getInt(TAG_CODE);

					if (code == 200) {
						// Each getString throws if its key is missing. Settings written before the
						// failing key stay saved and later ones do not, so a partial profile can
						// update "Balance" but leave "BalanceTime" unchanged.
						userinfo = json.getJSONObject("userinfo");

						ipPref.setSettings(getActivity(), "UserName",
								userinfo.getString(TAG_USERNAME));
						ipPref.setSettings(getActivity(), "CalsatraSip",
								userinfo.getString(TAG_SIP_NUMBER));
						ipPref.setSettings(getActivity(), "Balance",
								userinfo.getString(TAG_BALANCE));
						ipPref.setSettings(getActivity(), "Account",
								userinfo.getString(TAG_ACCOUNT));
						ipPref.setSettings(getActivity(), "Crcy",
								userinfo.getString(TAG_CRCY));
						ipPref.setSettings(getActivity(), "Crcy_name",
								userinfo.getString(TAG_CRCY_NAME));
						ipPref.setSettings(getActivity(), "TplanId",
								userinfo.getString(TAG_TPLAN_ID));
						ipPref.setSettings(getActivity(), "Tplan",
								userinfo.getString(TAG_TPLAN));

						// Written last, so the time only changes when every preceding field was
						// stored successfully.
						ipPref.setSettings(getActivity(), "BalanceTime",
								getTimeBalance());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The result is ignored; onPostExecute reads from the settings instead.
			return null;
		}

		private String getTimeBalance() {
			// Produces 24-hour local time with no date, for example 14:05, in the device's default
			// time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			return sdf.format(new Date());
		}

		/**
		 * After completing background task refresh the views and dismiss the
		 * progress dialog
		 * **/
		protected void onPostExecute(String auth) {
			// Runs on the UI thread, so views can be updated here. The views are refreshed before
			// the dialog is closed. A fragment whose activity has gone (turned or closed while the
			// refresh ran) has neither left: its dialog went with that activity's windows.
			if (getActivity() != null) {
				updateData();
				progressDialog.cancel();
			}
			super.onPostExecute(auth);
		}
	}
}
