package com.calsatra.ipphone.detailactivity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.preferences.JSONGetter;
import com.calsatra.ipphone.ui.MyAdapterAllTariffs;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tariff plans of the account: lists them (tariffs.php action=list) and changes the plan
 * (action=update) after a confirmation; the new plan is stored as TplanId/Tplan.
 */
public class DetailTPlan extends ActionBarActivity {

	/**
	 * One script serves both actions; the action parameter chooses between them.
	 */
	private static final String URL_TARIFFS = "https://api.voipservice.example/scripts/api/tariffs.php";

	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	/**
	 * Parallel lists: the same index is one plan. The adapter holds these instances, so they are
	 * refilled in place and never replaced.
	 */
	ArrayList<String> idTPlan = new ArrayList<String>();
	ArrayList<String> nameTPlan = new ArrayList<String>();
	MyAdapterAllTariffs adapter;
	TextView tvCurrent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_tplan);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setTitle(R.string.detail_tplan_title);

		tvCurrent = (TextView) findViewById(R.id.detailTPlanTvCurrent);
		showCurrentPlan();

		ListView lvTPlans = (ListView) findViewById(R.id.detailTPlanList);
		adapter = new MyAdapterAllTariffs(this, idTPlan, nameTPlan);
		lvTPlans.setAdapter(adapter);
		lvTPlans.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				confirmChange(idTPlan.get(position), nameTPlan.get(position));
			}
		});

		// A null id makes the task load the plan list.
		new TaskTariffs(null, null).execute();
	}

	private void showCurrentPlan() {
		tvCurrent.setText(getString(R.string.detail_tplan_current,
				ipPref.getSettings(this, IpPhonePreferences.TPLAN, "")));
	}

	private void confirmChange(final String id, final String name) {
		// Picking the stored current plan only shows a toast; no request is sent.
		if (id.equals(ipPref.getSettings(this, IpPhonePreferences.TPLAN_ID, ""))) {
			Toast.makeText(this, R.string.detail_tplan_already, Toast.LENGTH_SHORT).show();
			return;
		}
		new AlertDialog.Builder(this)
				.setMessage(getString(R.string.detail_tplan_confirm, name))
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new TaskTariffs(id, name).execute();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * With a null plan id it loads the list of plans; otherwise it changes the plan to that id.
	 * Returns null on success, otherwise the error to show.
	 */
	public class TaskTariffs extends AsyncTask<String, String, String> {
		private final String tplanId, tplanName;
		private final ArrayList<String> ids = new ArrayList<String>();
		private final ArrayList<String> names = new ArrayList<String>();
		private ProgressDialog progressDialog;
		private Context context;

		public TaskTariffs(String tplanId, String tplanName) {
			this.tplanId = tplanId;
			this.tplanName = tplanName;
		}

		@Override
		protected void onPreExecute() {
			// The application context is used for preference reads in the background and for
			// toasts.
			context = getApplicationContext();
			progressDialog = new ProgressDialog(DetailTPlan.this);
			progressDialog.setMessage(getString(R.string.detail_tplan_wait));
			// Not cancelable, so the screen stays blocked until the request ends.
			progressDialog.setCancelable(false);
			progressDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("action", tplanId == null ? "list" : "update"));
			if (tplanId != null)
				params.add(new BasicNameValuePair("tplan", tplanId));
			params.add(new BasicNameValuePair("type", "json"));
			params.add(new BasicNameValuePair("username",
					ipPref.getSettings(context, IpPhonePreferences.LOGIN, "")));
			JSONObject json = new JSONGetter(context, URL_TARIFFS, params).getJson();

			try {
				// A null reply, or one without "code", gets the generic error.
				if (json == null || !json.has("code"))
					return getString(R.string.detail_tplan_error);
				// Any code other than 200 shows the server's "desc", or the generic error when
				// "desc" is absent.
				if (json.getInt("code") != 200)
					return json.optString("desc", getString(R.string.detail_tplan_error));
				if (tplanId == null) {
					// Parsed into task-local lists here. The adapter's lists are only changed in
					// onPostExecute, on the main thread.
					JSONArray tplans = json.getJSONArray("tplans");
					for (int i = 0; i < tplans.length(); i++) {
						ids.add(tplans.getJSONObject(i).getString("id"));
						names.add(tplans.getJSONObject(i).getString("tplan_name"));
					}
				}
				return null;
			} catch (JSONException e) {
				e.printStackTrace();
				return getString(R.string.detail_tplan_error);
			}
		}

		@Override
		protected void onPostExecute(String error) {
			progressDialog.cancel();
			if (error != null) {
				Toast.makeText(context, error, Toast.LENGTH_LONG).show();
			} else if (tplanId == null) {
				idTPlan.clear();
				nameTPlan.clear();
				idTPlan.addAll(ids);
				nameTPlan.addAll(names);
				adapter.notifyDataSetChanged();
			} else {
				// The new plan is stored only after the server has accepted the update.
				ipPref.setSettings(context, IpPhonePreferences.TPLAN_ID, tplanId);
				ipPref.setSettings(context, IpPhonePreferences.TPLAN, tplanName);
				showCurrentPlan();
				Toast.makeText(context, getString(R.string.detail_tplan_changed, tplanName),
						Toast.LENGTH_SHORT).show();
			}
		}
	}
}
