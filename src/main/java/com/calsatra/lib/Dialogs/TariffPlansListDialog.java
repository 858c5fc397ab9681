/*
 * Lets the user pick one tariff plan from a list. The caller supplies the plans with
 * setTariffsList and may register a listener. Tapping a row dismisses the dialog first and then
 * hands the tapped TariffPlan to the listener, if one is set. The cancel button only dismisses.
 * Each row shows the plan's name and whether it is billed per second or per minute.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.Billing.TariffPlan;
import com.calsatra.lib.R;

import java.util.List;

public class TariffPlansListDialog extends Dialog {

	private ListView mListView;
	private OnTariffPlanSelectedListener mListener;

	public interface OnTariffPlanSelectedListener {
		public void onTariffPlanSelected(TariffPlan tp);
	}

	public TariffPlansListDialog(Context context) {
		super(context);
		setContentView(R.layout.tariff_dialog);
		findViewById(R.id.tariffDialogCancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
		mListView = (ListView) findViewById(R.id.tariffDialogList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dismiss();
				// With no listener registered, a tap just closes the dialog.
				if (mListener != null)
					mListener
							.onTariffPlanSelected((TariffPlan) parent
									.getItemAtPosition(position));
			}
		});
	}

	public void setOnTariffPlanSelectedListener(OnTariffPlanSelectedListener l) {
		mListener = l;
	}

	/**
	 * Each call installs a new adapter and replaces the rows of any earlier list.
	 */
	public void setTariffsList(List<TariffPlan> list) {
		ArrayAdapter<TariffPlan> adapter = new TariffAdapter(getContext(),
				R.layout.tariff_dialog_item, R.id.tariffName, list);
		mListView.setAdapter(adapter);
	}

	private class TariffAdapter extends ArrayAdapter<TariffPlan> {

		Context _context;

		public TariffAdapter(Context context, int resource,
				int textViewResourceId, List<TariffPlan> objects) {
			super(context, resource, textViewResourceId, objects);
			_context = context;
		}

		@Override
		public long getItemId(int position) {
			// Row ids are plan IDs, so the id passed to onItemClick is the plan's ID, not its
			// position.
			return getItem(position).getID();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The base adapter inflates tariff_dialog_item and fills tariffName from the plan's
			// toString(). The holder code below then overwrites that text with getName().
			View view = super.getView(position, convertView, parent);

			// The holder is cached in the view's tag, so recycled rows skip the findViewById
			// lookups.
			ViewHolder holder = (ViewHolder) view.getTag();
			if (holder == null) {
				holder = new ViewHolder();
				holder.tariffName = (TextView) view.findViewById(R.id.tariffName);
				holder.tariffIncr = (TextView) view.findViewById(R.id.tariffIncr);
				view.setTag(holder);
			}

			// A billing increment of exactly 1 shows per-second billing. Any other value, such as
			// 0 or 60, shows per-minute billing.
			String incr = getItem(position).getBillingIncr() == 1 ? _context
					.getString(R.string.billing_per_second) : _context
					.getString(R.string.billing_per_minute);

			holder.tariffName.setText(getItem(position).getName());
			holder.tariffIncr.setText(incr);

			return view;
		}

		private class ViewHolder {
			public TextView tariffName;
            public TextView tariffIncr;
		}

	}

}
