/*
 * Adapts a list of DIDForwardingNumber items to rows that show an enabled checkbox, the number and
 * its priority. Each row caches its child views in a ViewHolder kept in the view's tag, so
 * recycled rows skip the lookups.
 */
package com.calsatra.lib.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.dids.DIDForwardingNumber;

import java.util.List;

public class DIDForwardingNumbersAdapter extends ArrayAdapter<DIDForwardingNumber>
{
	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	private static class ViewHolder
	{
		CheckBox enabledView;
		TextView numberView;
		TextView priorityView;
        Button deleteButton;
	}

	public DIDForwardingNumbersAdapter(
			Context context,
			List<DIDForwardingNumber> objects) {
		// Resource id 0 is never inflated by the base class because getView below inflates its own
		// layout.
		super(context, 0, objects);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View v = convertView;
		if(v == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getContext());
			v = inflater.inflate(R.layout.did_forwarding_number_item, parent, false);
		}

		ViewHolder holder = (ViewHolder)v.getTag();
		// A recycled row already carries its holder; only newly inflated rows need the lookups and
		// focus setup.
		if(holder == null)
		{
			holder = new ViewHolder();
			holder.enabledView = (CheckBox)v.findViewById(R.id.didFwdNumberIsEnabled);
			holder.numberView = (TextView)v.findViewById(R.id.didFwdNumberNumber);
			holder.priorityView = (TextView)v.findViewById(R.id.didFwdNumberPriority);
            holder.deleteButton = (Button)v.findViewById(R.id.didFwdNumberDelete);

            // Taking focus away from the checkbox and button lets a tap on the row still reach the
            // list's item click handling.
            holder.enabledView.setFocusable(false);
            holder.enabledView.setFocusableInTouchMode(false);

            holder.deleteButton.setFocusable(false);
            holder.deleteButton.setFocusableInTouchMode(false);
			v.setTag(holder);
		}

		DIDForwardingNumber fwdNumber = getItem(position);
		// Only an isActive value of exactly 1 counts as checked; any other value leaves the box
		// unchecked.
		holder.enabledView.setChecked(fwdNumber.isActive() == 1);
		holder.numberView.setText(fwdNumber.getCallNumber());
		// The priority number is shown as plain decimal text, for example 2 becomes "2".
		holder.priorityView.setText(Integer.toString(fwdNumber.getPriority()));

		return v;
	}


}
