/*
 * List adapter that shows each Styles entry as a row, with its title as text and its drawable as
 * the row background. Recycled rows are reused through a holder stored in the row's tag.
 */
package com.calsatra.lib.App;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.lib.R;

public class StyleAdapter extends ArrayAdapter<Styles> {
	
	Context context;
	int layoutResId;
	Styles data[] = null;
	
	public StyleAdapter(Context context, int layoutResourceId, Styles[] data) {
		super(context, layoutResourceId, data);
		this.layoutResId = layoutResourceId;
		this.context = context;
		this.data = data;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		StylesHolder holder = null;
		
		if (row == null) {
			// Requires the context given to the constructor to be an Activity, or this cast
			// throws.
			LayoutInflater inflater = ((Activity)context).getLayoutInflater();
			row = inflater.inflate(layoutResId, parent, false);
			
			holder = new StylesHolder();
			holder.txtTitle = (TextView) row.findViewById(R.id.tv_style_select);
			holder.lnrBackground = (LinearLayout) row.findViewById(R.id.lnrBackground);
			
			// Storing the holder lets recycled rows skip the findViewById lookups.
			row.setTag(holder);
		} else {
			holder = (StylesHolder) row.getTag(); 
		}
		
		// Reads from the array passed to the constructor, not from the adapter's own item list.
		Styles style = data[position];
		
		holder.txtTitle.setText(style.title);
		holder.lnrBackground.setBackgroundDrawable(style.color);
		
		return row;
	}
	
	static class StylesHolder {
		TextView txtTitle;
		LinearLayout lnrBackground;
	}
}
