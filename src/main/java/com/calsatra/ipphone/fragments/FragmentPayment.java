/*
 * Builds a balance top-up form that pays either by SMS to a carrier short number or through
 * ChronoPay, selected by two radio buttons. Four parallel arrays, indexed by the spinner position,
 * hold the operator label, destination number, message prefix and commission percentage. These
 * arrays must keep the same length and order. Typing a sum or changing the operator recomputes the
 * shown commission, and picking an operator also updates the SMS instruction. The pay button
 * either hands the sum to ChronoPay or, through paySms, asks for confirmation, checks the range
 * and sends the SMS with sent and delivered callbacks to PaymentSmsReceiver.
 */
package com.calsatra.ipphone.fragments;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.ChronoPay;
import com.calsatra.ipphone.userinfo.PaymentSmsReceiver;

import calsatra.ipphone.sipua.R;

public class FragmentPayment extends Fragment
{
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	
	Button payBtn;
	TextView payInstruction,payCommission,crcyView,paymentInstruction, paymentComission;
	TextView editSum;
	Spinner spinnerSelectOps;
	RadioButton rbCarrier, rbChronopay;
	
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
	Resources res;
	/**
	 * The spinner lists these labels, so each position indexes all four arrays.
	 */
	private String[] m_ops = { "MTS RUS", "Megafon", "Beeline", "SMARTS" };
	private String[] m_numbers = {"3116", "848184", "3116", "848"};
	private String[] m_prefix = { "calsatra ", "", "calsatra ", "calsatra " };
	/**
	 * Percentages. The commission is sum × value / 100, so a sum of 500 at position 1 gives 500 ×
	 * 0.1 / 100 = 0.50.
	 */
	float m_commission[] = {0, (float) 0.1, 0, 0};
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_smsrecharge, container, false);
		// res must be assigned before initViews, which reads strings from it.
		res = getResources();
		initViews(view);
		//добавляем источник данных для списка
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
		        android.R.layout.simple_spinner_item, m_ops);
		spinnerSelectOps.setAdapter(adapter);
				
		return view;
	}

	private void initViews(View view)	
	{
		rbCarrier = (RadioButton)view.findViewById(R.id.payment_radio_button_carrier);
		rbChronopay = (RadioButton)view.findViewById(R.id.payment_radio_button_chronopay);
		crcyView = (TextView)view.findViewById(R.id.crcyView);
		payCommission = (TextView)view.findViewById(R.id.pay_commission);
		payInstruction = (TextView)view.findViewById(R.id.pay_instruction);
		paymentComission = (TextView)view.findViewById(R.id.paymentCommission);
		paymentInstruction = (TextView)view.findViewById(R.id.paymentInstruction);
		spinnerSelectOps = (Spinner)view.findViewById(R.id.opView);
		payBtn = (Button)view.findViewById(R.id.payBtn);
		// Runs only after the eight styled views have been found; editSum is found later and is
		// not styled.
		setTypeFace();
		
		rbCarrier.setText(res.getString(R.string.pay_sms) + " " + res.getString(R.string.pay_carrier));
		rbCarrier.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				// Each listener sets the other button to the opposite state. The echo callback
				// stops at once because setChecked only notifies when the state actually changes.
				rbChronopay.setChecked(!isChecked);
			}
		});
		
		rbChronopay.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView,
																 boolean isChecked)
									{
										rbCarrier.setChecked(! isChecked);
									}
								});
		// Shows the stored "Crcy" setting, or nothing if it has not been saved.
		crcyView.setText(ipPref.getSettings(getActivity(), "Crcy", ""));
		editSum = (TextView)view.findViewById(R.id.editSum);
		editSum.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Uses the spinner's current position, while onItemSelected below uses the
				// position it is given. Both compute the same formula.
				if(editSum.length() > 0)
					payCommission.setText(res.getString(R.string.commission_statement) + " " + 
							String.format("%.2f",Float.valueOf(editSum.getText().toString())*m_commission[spinnerSelectOps.getSelectedItemPosition()]/100) +
							" руб.");
				else
					payCommission.setText(res.getString(R.string.commission_statement) + " " + 
							"0,00 руб.");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}
			
			@Override
			public void afterTextChanged(Editable s)
			{
				
			}
		});
		spinnerSelectOps.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(editSum.length() > 0)
					payCommission.setText(res.getString(R.string.commission_statement) + " " + 
					String.format("%.2f",Float.valueOf(editSum.getText().toString())*m_commission[position]/100) +
					" руб.");
				else
					payCommission.setText(res.getString(R.string.commission_statement) + " " + 
						"0,00 руб.");
				// Tells the user which short number to text for the chosen operator.
				payInstruction.setText(res.getString(R.string.send_sms_on_number) + " " + m_numbers[position] + " " + 
							res.getString(R.string.follow_instruction));
			}

			@Override 
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		
		payBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// An empty sum does nothing. With text present, the checked radio button decides
				// the route; if neither is checked, nothing happens.
				if(! editSum.getText().toString().equals(""))
				{
					if(rbCarrier.isChecked())
					{
						paySms();
					}
					else
					if(rbChronopay.isChecked())
					{
						ChronoPay chronoPay = new ChronoPay(getActivity());
						// For this route the sum goes to ChronoPay as a raw string, without the
						// range check that paySms applies.
						chronoPay.execute(editSum.getText().toString());
					}
				}
			}
		});
	}
		
	public void paySms()
	{
		AlertDialog.Builder dialogConfirmPay = new AlertDialog.Builder(getActivity());
		dialogConfirmPay.setMessage("Подтвердите отправку СМС для оплаты")
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Sums from 10 to 4000 inclusive are accepted, so 4000 goes through and 9.5 shows
				// the correction toast. With prefix "calsatra ", account 12345 and sum 100, the
				// message is "calsatra 12345 100".
				if(Float.valueOf(""+editSum.getText()) < 10 || Float.valueOf(""+editSum.getText()) > 4000)
				{
					Toast.makeText(getActivity(), res.getString(R.string.correct_sum_pay), Toast.LENGTH_LONG).show();
				}
				else
				{
					 Intent SMSInfo = new Intent(getActivity(), PaymentSmsReceiver.class).setAction(PaymentSmsReceiver.SENT);
					 // The message is the operator prefix (its own trailing space included), the
					 // stored account, a space and the sum.
					 String mSmsMessage = m_prefix[spinnerSelectOps.getSelectedItemPosition()] +
							 		      ipPref.getSettings(getActivity(), "Account", "") + " " +
							 		      editSum.getText(); 
					 SMSInfo.putExtra("msg",mSmsMessage);
					 SMSInfo.putExtra("num",m_numbers[spinnerSelectOps.getSelectedItemPosition()]);
		
					 // Two request codes and actions keep the sent and delivered PendingIntents apart.
					 PendingIntent sentPI = PendingIntent.getBroadcast(getActivity(), 1, SMSInfo,
					                                                   PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					 
					 // Same extras as the sent intent, but with the DELIVERED action.
					 Intent SMSInfo2 = new Intent(getActivity(), PaymentSmsReceiver.class).setAction(PaymentSmsReceiver.DELIVERED);
					 SMSInfo2.putExtra("msg", mSmsMessage);
					 SMSInfo2.putExtra("num",m_numbers[spinnerSelectOps.getSelectedItemPosition()]);
					 PendingIntent deliveredIntent = PendingIntent.getBroadcast(getActivity(), 2, 
					                                                            SMSInfo2, 
					                                                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					 SmsManager.getDefault().sendTextMessage(m_numbers[spinnerSelectOps.getSelectedItemPosition()], null, 
							 								 mSmsMessage, sentPI, 
															 deliveredIntent);
					// This dialog appears as soon as sendTextMessage returns, before either
					// PendingIntent has fired.
					AlertDialog.Builder aDialog = new AlertDialog.Builder(getActivity());
					aDialog.setMessage(res.getString(R.string.send_ok))
					       .setTitle(res.getString(R.string.depositing))
					       .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					    {
					 		@Override
					 		public void onClick(DialogInterface dialog, int which) 
					 		{
					 			return;
					 		}
					    });
					aDialog.show();
				}
			}
			
		})
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					return;
				}
			});
		dialogConfirmPay.show();
	}

	private void setTypeFace() 
	{
		// All eight views must be non-null here, which is why initViews calls this after its
		// finds.
		final Typeface ROBOTO_COND = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondRegular.ttf");
		rbCarrier.setTypeface(ROBOTO_COND);
		rbChronopay.setTypeface(ROBOTO_COND);
		crcyView.setTypeface(ROBOTO_COND);
		payCommission.setTypeface(ROBOTO_COND);
		payInstruction.setTypeface(ROBOTO_COND);
		paymentComission.setTypeface(ROBOTO_COND);
		paymentInstruction.setTypeface(ROBOTO_COND);
		payBtn.setTypeface(ROBOTO_COND);
	}	

}
