/*
 * Offers two payment routes, chosen with a pair of radio buttons: an SMS sent to a short number
 * that depends on the mobile operator, or a web payment page opened after a session request. The
 * operator is matched from the phone's network operator name or from a choice saved earlier, and
 * four parallel arrays indexed by that match give the label, number, message prefix and commission
 * rate. setOp drives the visible state, setContinueButtonVisibility decides whether the pay button
 * shows, and proceedPayment dispatches by the checked radio button. Operator choices persist in
 * SharedPreferences.
 */
package com.calsatra.lib.Billing;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.calsatra.lib.API.ApiUIdelegate;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraApp;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class CalsatraSmsPaymentDialog extends Dialog {

	
	/**
	 * Holds "prev_op", the network operator name seen on the last open, and "set_op", the operator
	 * label last chosen or restored.
	 */
	private SharedPreferences	m_settings;
	private CalsatraApp          m_calsatra_app;
	private CalsatraApi          mApi;
	private CalsatraUser			mUser;
	private String				mAppID;
	private String 				m_sms_message;
	/**
	 * Operator label in use; an empty string when no entry of m_ops matches.
	 */
	private String 				m_cur_op;
	private AlertDialog			m_op_sel_dialog;
	private AutoCompleteTextView m_editSum;
	private TextView			m_op_name;
	private Button				m_change_op_btn;
	private Button				m_pay_btn;
	/**
	 * Index into m_ops, m_numbers, m_prefixes and m_commission, or -1 when no operator matches;
	 * the array lookups depend on it being a valid index.
	 */
	private int					m_cur_selection;
	
	
	@SuppressLint("NewApi")
	public CalsatraSmsPaymentDialog(Context context, CalsatraApp	calsatra_app, CalsatraApi api, CalsatraUser user, String appID) {
		super(context);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.dialog_smsrecharge);
		this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		
		m_calsatra_app = calsatra_app;
		mApi          = api;
		mUser         = user;
		mAppID        = appID;
		
		// Tapping either block or either radio button goes through toggleRadioButtons, so exactly
		// one of the two buttons ends up checked.
		findViewById(R.id.payment_block_chronopay).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				toggleRadioButtons(R.id.payment_radio_button_chronopay);
			}
		});
		
		findViewById(R.id.payment_block_carrier).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				toggleRadioButtons(R.id.payment_radio_button_carrier);
			}
		});

		((RadioButton) findViewById(R.id.payment_radio_button_carrier)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				toggleRadioButtons(v.getId());
			}
		});
		
		((RadioButton) findViewById(R.id.payment_radio_button_chronopay)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v){
				toggleRadioButtons(v.getId());
			}
		});
		
		String cur_op = "";
		// Any exception from the telephony lookup is swallowed and leaves the empty name, so the
		// dialog still opens with no operator matched.
		try{
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			cur_op = telephonyManager.getNetworkOperatorName();
		}catch(Exception e){ }
		
		// Normalized to empty so the equalsIgnoreCase call on cur_op further down cannot run on
		// null.
		if(cur_op == null){
			cur_op = "";
		}
		
		m_cur_op = cur_op;
		m_settings = context.getSharedPreferences(
				"ComtubeSmsPayment0",
				0);

		((TextView)findViewById(R.id.crcyView)).setText("RUB");
		((TextView)findViewById(R.id.pay_commission)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.pay_instruction)).setVisibility(View.GONE);
		((TextView)findViewById(R.id.crcyView)).setVisibility(View.GONE);
		m_editSum =((AutoCompleteTextView)findViewById(R.id.editSum)); 
		// The preset amounts are offered as suggestions; setThreshold treats 0 as 1, so they
		// appear after one typed character.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, SUMS);
		m_editSum.setVisibility(View.GONE);
		m_editSum.setAdapter(adapter);
		m_editSum.setSelection(m_editSum.getText().length());
		m_editSum.setThreshold(0);
		// Every edit of the amount recomputes the commission text.
		m_editSum.addTextChangedListener(new TextWatcherComm());
		
		
		
		m_op_name = (TextView)findViewById(R.id.opView);
		m_op_name.setVisibility(View.GONE);
		m_change_op_btn = (Button)findViewById(R.id.changeOpBtn);
		m_change_op_btn.setText(R.string.select_op);
		
		m_change_op_btn.setOnClickListener(new View.OnClickListener() {
		  
			@Override
			public void onClick(View v){
				// A new single-choice list is built on each tap with the current selection
				// pre-checked; a selection of -1 leaves nothing checked.
				AlertDialog.Builder b;  
	    		
	            // The themed Builder constructor exists only from API level 11, hence this branch
	            // and the NewApi suppression on the constructor.
	            if(android.os.Build.VERSION.SDK_INT < 11){
	            	b = new AlertDialog.Builder(getContext());
	            }else{
	            	b  = new AlertDialog.Builder(getContext(), android.R.style.Theme_Holo_Light_Dialog);
	            }
	            
				  b.setTitle(R.string.select_op);
				  b.setSingleChoiceItems(m_ops, m_cur_selection, new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int item) {
						  // The pick is saved as "set_op" before setOp applies it, so it is
						  // restored on later opens while the network operator name stays the
						  // same.
						  SharedPreferences.Editor editor = m_settings.edit();
						  editor.putString("set_op", m_ops[item]);
						  editor.commit();
						  
						  setOp(m_ops[item]);
						  m_op_sel_dialog.dismiss();
					  }
				  });
				  
				  m_op_sel_dialog = b.create();
				  
				  m_op_sel_dialog.show();
			}});
		
		m_pay_btn = (Button)findViewById(R.id.payBtn);
		m_pay_btn.setVisibility(View.GONE);
		m_pay_btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.btn_pay, 0, 0, 0);
		m_pay_btn.setCompoundDrawablePadding(5);
		m_pay_btn.setOnClickListener(new View.OnClickListener() {
			  
			@Override
			public void onClick(View v){
				proceedPayment();
			}});
		
		// Same network operator as last time: restore the operator the user picked
		if(cur_op.equalsIgnoreCase(m_settings.getString("prev_op", ""))){
			m_cur_op  = m_settings.getString("set_op", "");
		}
		
		// setOp blanks m_cur_op when it matches no entry of m_ops, and that blank value is what
		// gets stored as "set_op" below.
		setOp(m_cur_op);
		
		// Storing the current network name as "prev_op" means a change of network name skips the
		// restore on the next open: saved "X" against a current "Y" keeps the detected name.
		SharedPreferences.Editor editor = m_settings.edit();
		editor.putString("prev_op", cur_op);
		editor.putString("set_op", m_cur_op);
		editor.commit();
	}
	
	/**
	 * The four arrays are parallel, so entry i of each belongs to the same operator; setOp's loop
	 * assumes exactly four entries.
	 */
	private final String [] m_ops = {
			"MTS RUS",
			"Megafon",			
			"Beeline",
			"SMARTS" 
							};
	
	private final String [] m_numbers = {
			
			"3116",
			"848184",			
			"3116",
			"848"
										};
	
	private final String [] m_prefixes = {
			
			"calsatra ",
			"",			
			"calsatra ",
			"calsatra "
				};
	
	/**
	 * Rates are percentages, not fractions: 0.1f means 0.1 percent of the amount.
	 */
	final float [] m_commission = {
			0,
			0.1f,		
			0,
			0
										};
	
	/**
	 * Matches op case-insensitively against m_ops. On a match it reveals the instructions,
	 * currency, sum field and commission text, and turns the change button into a bare dropdown
	 * icon. With no match it clears the operator icon and m_cur_op. Either way it ends by
	 * re-evaluating the pay button.
	 */
	private void setOp(String op){
		m_cur_op = op;
		m_cur_selection = -1;
		  for(int i=0;i<4;i++){
			  if(m_cur_op.equalsIgnoreCase(m_ops[i])){
				  m_cur_selection = i;
				  break;
			  }
		  }
		  
		  if(m_cur_selection != -1){
			  m_op_name.setText(m_cur_op); 
			  m_op_name.setVisibility(View.VISIBLE);
			  m_change_op_btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.btn_dropdown, 0);
			  
			  ((TextView)findViewById(R.id.pay_instruction)).setText(String.format(getContext().getString(R.string.pay_sms_instruction), getContext().getString(R.string.billing_continue), m_numbers[m_cur_selection]));
			  ((TextView)findViewById(R.id.pay_instruction)).setVisibility(View.VISIBLE);
			  ((TextView)findViewById(R.id.crcyView)).setVisibility(View.VISIBLE);
			  m_editSum.setVisibility(View.VISIBLE);
			  setCommission();
			  
			  m_change_op_btn.setBackgroundResource(0);
			  m_change_op_btn.setText("");
		  }
		
		
		switch (m_cur_selection) {
		case 0:
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_mts, 0, 0, 0);
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
			break;
		case 1:
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_megafon, 0, 0, 0);
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
			
			break;
		case 2:
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_beeline, 0, 0, 0);
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
			 break;
		case 3:
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.op_smarts, 0, 0, 0);
			 ((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(5);
			break;
		default:
			((TextView)findViewById(R.id.opView)).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0); 
			((TextView)findViewById(R.id.opView)).setCompoundDrawablePadding(0);
			 m_cur_op = "";
			 break;
		}
		
		setContinueButtonVisibility();
	}

	private static final String [] SUMS = {
								"10",
								"20",
								"30",
								"40",
								"50",
								"60",
								"70",
								"80",
								"90",
								"100",
								"200",
								"300",
								"400",
								"500",
								"600",
								"700",
								"800",
								"900",
								"1000"
	};
	
	/**
	 * An empty amount counts as 0. For example, an amount of "200" at rate 0.1 gives 200 * 0.1 /
	 * 100 = 0.2 as the extra charge, followed by " (0.10%)"; a zero rate formats 0.0 with no
	 * percentage suffix.
	 */
	private void setCommission(){
		 String commmision_str = "";
		 if(m_commission[m_cur_selection]  != 0){
			 
			 float commmision = 0;
			 
			 if(m_editSum.getText().toString().length() > 0){
				 commmision = Float.parseFloat(m_editSum.getText().toString());
			 }
			 
			 commmision *=  m_commission[m_cur_selection]/100;
			 
			commmision_str += 
			      String.format(getContext().getString(R.string.sms_extra_charge), commmision);		  
					  
			 commmision_str += String.format(" (%.2f%%)", m_commission[m_cur_selection]);
		 }else{
				commmision_str += 
			      String.format(getContext().getString(R.string.sms_extra_charge), 0.0f);	
		 }
		 
		 ((TextView)findViewById(R.id.pay_commission)).setVisibility(View.VISIBLE);
		 ((TextView)findViewById(R.id.pay_commission)).setText(commmision_str);
	}
	
	/**
	 * Any id other than the carrier radio button checks the other option, which is how the block
	 * and button listeners share this method.
	 */
	private void toggleRadioButtons(final int id){
		final RadioButton carrier = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
		final RadioButton chronopay = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);

		
		if (id == R.id.payment_radio_button_carrier) {
			carrier.setChecked(true);
			chronopay.setChecked(false);
		} else {
			carrier.setChecked(false);
			chronopay.setChecked(true);	
		}
		
		setContinueButtonVisibility();
	}
	
	/**
	 * The SMS route needs a matched operator before the pay button shows, the web route always
	 * shows it, and with neither checked it stays hidden.
	 */
	private void setContinueButtonVisibility(){
		final RadioButton carrier = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
		final RadioButton chronopay = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);
		
		if (carrier.isChecked()) {
			m_pay_btn.setVisibility(m_cur_selection == -1 ? View.GONE : View.VISIBLE);
		} else if(chronopay.isChecked()) {
			m_pay_btn.setVisibility(View.VISIBLE);
		}else{
			m_pay_btn.setVisibility(View.GONE);
		}
	}
	
	private void proceedPayment(){
		final RadioButton carrier = (RadioButton) findViewById(R.id.payment_radio_button_carrier);
		final RadioButton chronopay = (RadioButton) findViewById(R.id.payment_radio_button_chronopay);
		
		

		if (carrier.isChecked()) {
			proceedCarrier();
		} else if(chronopay.isChecked()) {
			proceedChronopay();
		}
	}
	
	
	/**
	 * Empty or unparseable input leaves sum at 0 and gets the minimum warning. Only index 1 is
	 * exempt from the upper limit, so 5000 passes there but is refused elsewhere; anything below
	 * 10 is refused for every operator.
	 */
	private void proceedCarrier(){
		float sum = 0;
		
		try{
			sum = Float.parseFloat(m_editSum.getText().toString());
		}catch(Exception e){ }
		
		if(m_cur_selection != 1 && sum > 4000){
			WarningDialog wd = new WarningDialog(getContext(), getContext().getString(R.string.pay_sms_limit));
			wd.show();
			
		}else if(sum < 10){
			WarningDialog wd = new WarningDialog(getContext(), getContext().getString(R.string.pay_sms_min));
			wd.show();
			
		}else{
			dismiss();
			
			// The message is prefix, account and amount joined by spaces; an empty prefix leaves a
			// leading space.
			m_sms_message = String.format("%s %s %s", 
					m_prefixes[m_cur_selection], 
					m_calsatra_app.getAccount(), 
					m_editSum.getText().toString() );
			
			
			// Both intents are limited to this app's package, and FLAG_CANCEL_CURRENT drops any
			// earlier matching PendingIntent so the extras describe this message.
			Intent SMSInfo = new Intent(m_calsatra_app.getSmsPaySendIntentId());
			SMSInfo.setPackage(getContext().getPackageName());
			// The sent and delivered broadcasts carry the message text and short number as the
			// "msg" and "num" extras.
			SMSInfo.putExtra("msg", m_sms_message);
			SMSInfo.putExtra("num", m_numbers[m_cur_selection]);
			PendingIntent sentPI = PendingIntent.getBroadcast(getContext(), 0,
					SMSInfo, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			Intent DeliveredInfo = new Intent(m_calsatra_app.getSmsPayDeliveredIntentId());
			DeliveredInfo.setPackage(getContext().getPackageName());
			DeliveredInfo.putExtra("msg", m_sms_message);
			DeliveredInfo.putExtra("num", m_numbers[m_cur_selection]);
			PendingIntent deliveredPI = PendingIntent.getBroadcast(getContext(), 0,
					DeliveredInfo, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

			
			m_calsatra_app.addSmsPaymentReceiver();
			
			SmsManager sms = SmsManager.getDefault();
			sms.sendTextMessage(m_numbers[m_cur_selection], null, m_sms_message, sentPI,
					deliveredPI);
		}
	}
	
	/**
	 * Only afterTextChanged acts; TextWatcher requires the other two callbacks, and they do
	 * nothing.
	 */
	private class TextWatcherComm implements TextWatcher { 
		public void    	afterTextChanged (Editable s){
			setCommission();
		}
		
		public void   	 beforeTextChanged (CharSequence s, int start, int count, int after){
			
		}
		public void    	onTextChanged (CharSequence s, int start, int before, int count){
			
		}}
	
	

		/**
		 * Dismisses this dialog and requests a session. On success it opens the browser on a
		 * payment page built from the user's session hash, pass key and the app ID; on failure it
		 * shows a warning.
		 */
		private void proceedChronopay(){
			
			dismiss();

			mApi.getSession(new ApiUIdelegate() {

				private ProgressDialog progressDialog;

				public void apiWillEnterBackground(int apiId) {
					// A new progress dialog is created only when none is showing, so a repeated
					// callback does not stack dialogs.
					if(progressDialog == null 
					|| 
					progressDialog.isShowing() == false){
						progressDialog = DialogHelper
								.getProgressDialog(getContext());
						progressDialog.show();
					}
				}

				public void apiDidLeaveBackground(int apiID) {
					progressDialog.dismiss();
					progressDialog = null;

					String hash = mUser.getSession().getHash();
					String passKey = mUser.getSession().getPassKey();
					String app = mAppID;

					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.billing-site.example/paymobile?hash="
									+ hash + "&pass_key=" + passKey + "&app="
									+ app));
					getContext().startActivity(browserIntent);
				}

				public void apiDidLeaveBackgroundWithError(int apiID,
						int errorCode, String errorDesc) {
					progressDialog.dismiss();
					progressDialog = null;

					DialogHelper.getWarningDialog(getContext(), R.string.billing_payment_site_no_session).show();
				}
			});
		}
}
