/*
 * Supplies the country picker's rows: a header, the popular countries, a second header, then the
 * countries from CountriesInfo.getCountriesList. A row's id alone tells rows apart: a positive id
 * is a country and anything else is a header. That one test drives enabling, view type, item id,
 * and which layout getView inflates and fills. Headers are disabled so the list treats them as
 * unselectable labels.
 */
package com.calsatra.lib.Countries;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

import java.util.ArrayList;
import java.util.List;

public class CountryAdapter extends ArrayAdapter<CountryInfo> {

    private static final int VIEW_TYPE_COUNTRY = 0;
    private static final int VIEW_TYPE_DELIMITER = 1;

    public static CountryAdapter getAdapter(Context context) {
        List<CountryInfo> list = new ArrayList<>();

        // Entries with a non-positive id act as section headers.
        list.add(new CountryInfo(-1, context.getString(R.string.country_popular_list), null, null, null, 0, 0));
        list.addAll(CountriesInfo.getPopularCountriesList(context));
        list.add(new CountryInfo(-1, context.getString(R.string.country_all_list), null, null, null, 0, 0));
        list.addAll(CountriesInfo.getCountriesList(context));

        return new CountryAdapter(context, list);
    }

    private CountryAdapter(Context context, List<CountryInfo> list) {
        // The resource and text view ids are 0 because getView inflates its own layouts and never
        // uses the default row.
        super(context, 0, 0, list);
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows built with id -1 return false here, and because areAllItemsEnabled is false
        // the list checks this for each row.
        return getItem(position).getID() > 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getID() > 0 ? VIEW_TYPE_COUNTRY : VIEW_TYPE_DELIMITER;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types make the list recycle a view only into a row of the same type, so the
        // casts in getView match the layout that was inflated.
        return 2;
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getID();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (v == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen only when no view can be reused; recycled views keep the layout
            // they were inflated with.
            if (getItemViewType(position) == VIEW_TYPE_DELIMITER)
                v = vi.inflate(R.layout.country_selector_delimiter, null);
            else
                v = vi.inflate(R.layout.country_selector_item, null);
        }

        if (getItemViewType(position) == VIEW_TYPE_DELIMITER) {
            TextView tv = (TextView) v;
            tv.setText(getItem(position).getName());
        }
        else {

            // A freshly inflated country row has no tag yet, so the holder is built once and
            // stored on the view to skip the lookups when it is reused.
            ViewHolder holder = (ViewHolder) v.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.countryFlag = (ImageView) v.findViewById(R.id.countryFlag);
                holder.countryName = (TextView) v.findViewById(R.id.countryName);
                holder.countryCode = (TextView) v.findViewById(R.id.countryCode);
                v.setTag(holder);
            }

            holder.countryFlag.setImageResource(getItem(position).getFlagResourceID());
            holder.countryName.setText(getItem(position).getName());

            // Adds a leading plus only when it is missing, e.g. "34" becomes "+34", while "+34" is
            // shown as is.
            String phoneCode = getItem(position).getPhoneCode().startsWith("+") ? getItem(position).getPhoneCode() : "+" + getItem(position).getPhoneCode();

            holder.countryCode.setText(phoneCode);
        }

        return v;
    }

    private class ViewHolder {
        public ImageView countryFlag;
        public TextView countryName;
        public TextView countryCode;
    }

}
