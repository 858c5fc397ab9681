/*
 * Lists tariff plans as rows built from two parallel lists of ids and names, and opens a details
 * dialog from each row's info icon. getView builds a fresh row on every call and binds the icon's
 * click to that row's position. showDialogDetailTariffs maps the plan id to a group of string
 * resources and fills the dialog with them.
 */
package com.calsatra.ipphone.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class MyAdapterAllTariffs extends ArrayAdapter<String> {
	/**
	 * Passed to the superclass, so it sets the item count; nameTPlan needs an entry at every one
	 * of these positions because getView reads both lists at the same index.
	 */
	private final ArrayList<String> idTPlan;
	private final ArrayList<String> nameTPlan;
	private final Activity activity;
	Resources res;

	public MyAdapterAllTariffs(Activity activity, ArrayList<String> idTPlan, ArrayList<String> nameTPlan) {
		super(activity, R.layout.item_all_tariffs, idTPlan);
		this.activity = activity;
		this.idTPlan = idTPlan;
		this.nameTPlan = nameTPlan;
		res = activity.getResources();

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = inflater.inflate(R.layout.item_all_tariffs, parent, false);

		// Loaded from assets on every getView call and applied to the name text only, not to the
		// id.
		Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "RobotoCondRegular.ttf");
		
		TextView idTariffs = (TextView) rowView.findViewById(R.id.tvIdTariffs);
		TextView itemAllTariffs = (TextView) rowView.findViewById(R.id.tvItemAllTariffs);
		itemAllTariffs.setTypeface(myTypeface);
		idTariffs.setText(idTPlan.get(position));
		itemAllTariffs.setText(nameTPlan.get(position));
		
		ImageView btnInfo = (ImageView) rowView.findViewById(R.id.ivBtnInfoTPlan);
		btnInfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// position is final and captured per row, so the dialog shows the plan of the row
				// whose icon was tapped.
				showDialogDetailTariffs(idTPlan.get(position), nameTPlan.get(position));
				
			}
		});
		
		
		return rowView;
	}
	
	
	protected void showDialogDetailTariffs(String idTPlan, String tPlan){
		
		String countChannel = "";
		String rounding = "";
		String note = "";
		Boolean aonOutgoingCall = false;
		
		// Ids 20 and 43, 77 and 78, and 71 and 72 map to three groups of strings. Any other id
		// leaves count, rounding and note empty and the marker unchecked.
		if (idTPlan.equals("20") || idTPlan.equals("43")){
			countChannel = res.getString(R.string.tariff_det_start_count);
			rounding = res.getString(R.string.tariff_det_start_rounding);
			aonOutgoingCall = false;
			note = res.getString(R.string.tariff_det_start_note);
		}
		if (idTPlan.equals("77") || idTPlan.equals("78")){
			countChannel = res.getString(R.string.tariff_det_premium_count);
			rounding = res.getString(R.string.tariff_det_premium_rounding);
			// Only this group sets the flag to true, which picks the checked circle below.
			aonOutgoingCall = true;
			note = "";
		}
		if (idTPlan.equals("71") || idTPlan.equals("72")){
			countChannel = res.getString(R.string.tariff_det_econom_count);
			rounding = res.getString(R.string.tariff_det_econom_rounding);
			aonOutgoingCall = false;
			note = res.getString(R.string.tariff_det_econom_note);
		}
		
		
		Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.dialog_tplan_info);
	
		TextView tvCountChannel = (TextView) dialog.findViewById(R.id.tvCountChannel);
		TextView tvRounding = (TextView) dialog.findViewById(R.id.tvRounding);
		ImageView ivAonOutgCall = (ImageView) dialog.findViewById(R.id.ivAonOutgCall);
		TextView tvNoteTP = (TextView) dialog.findViewById(R.id.tvNoteTP);
		
		tvCountChannel.setText(countChannel);
		tvRounding.setText(rounding);
		
		// The flag only picks which circle image becomes the marker's background.
		if (aonOutgoingCall){
			ivAonOutgCall.setBackgroundResource(R.drawable.checked_circle);
		}else{
			ivAonOutgCall.setBackgroundResource(R.drawable.unchecked_circle);
		}
		
		
		tvNoteTP.setText(note);
		
		
		dialog.setCancelable(true);
		// The title is the tp_tplan string followed directly by the plan name, with no separator
		// added here.
		dialog.setTitle(res.getString(R.string.tp_tplan) + tPlan);
		dialog.show();
	}
	
}
