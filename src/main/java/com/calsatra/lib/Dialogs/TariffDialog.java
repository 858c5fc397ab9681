/*
 * Shows call tariff details in an untitled dialog with a transparent window background, either for
 * one destination or as a list with a total line below it. Each constructor first runs init to
 * pick the layout, then sets the optional plan label, then fills the views. The order matters
 * because the later findViewById calls search the content view that init sets. Every row, single
 * or listed, goes through fillItemView, which turns one TariffDetails into a flag, a phone text
 * and a region-and-price line. Details that are not valid get the default flag and an error string
 * instead.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;

import java.util.List;
import java.util.Locale;

public class TariffDialog extends Dialog {


    /**
     * List variant: tdl gives one row per entry, and summary gives the price and currency of the
     * total line. A null tpName hides the plan label.
     */
    public TariffDialog(Context context, List<TariffDetails> tdl,
                        TariffDetails summary, int postfixResId, String tpName) {
        super(context);
        init(false);
        setTPLabel(tpName);
        populateMultiple(tdl, summary, postfixResId);
    }


    public TariffDialog(Context context,
                        TariffDetails td, int postfixResId, String tpName) {
        super(context);
        init(true);
        setTPLabel(tpName);
        populateSingle(td, postfixResId);
    }

    /**
     * Shows the prefix string, a space and tpName in the plan label, or hides the label when
     * tpName is null. Both layouts must contain this view because both constructors call this
     * method.
     */
    private void setTPLabel(String tpName) {
        TextView tpNameView = (TextView) findViewById(R.id.tariffDetailsTPlan);
        if(tpName != null){
            String tpLabelStr = String.format("%s %s", getContext().getString(R.string.tariff_country_price_tp_prefix), tpName);
            tpNameView.setText(tpLabelStr);
            tpNameView.setVisibility(View.VISIBLE);
        }
        else {
            tpNameView.setVisibility(View.GONE);
        }
    }

    private void init(boolean single) {
        // The no-title feature has to be requested before setContentView, because Android rejects
        // feature requests once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(single ? R.layout.dialog_tariff_single
                : R.layout.dialog_tariff_multiple);
        // Colour 0 is fully transparent, so only the layout's own drawing shows. The window is
        // then stretched to the full width and sized to its content height.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }
    /**
     * The single layout's item view must contain the same flag, phone and location ids as the list
     * row layout, because fillItemView looks them up inside it.
     */
    private void populateSingle(TariffDetails td, int postfixResID) {
        fillItemView(getContext(),
                findViewById(R.id.tariffTheOnlyItem), td, postfixResID);
    }

    private void populateMultiple(List<TariffDetails> tdl,
                                  final TariffDetails sumTd, final int postfixResId) {

        ListView tariffDetailsListView = (ListView) findViewById(R.id.tariffDetailsList);

        // Replaces the list's default selector with the empty drawable.
        tariffDetailsListView.setSelector(R.drawable.empty);

        ArrayAdapter<TariffDetails> adapter = new ArrayAdapter<TariffDetails>(
                getContext(), 0, tdl) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View item = convertView;
                // A new row is inflated only when there is no recycled view to reuse. It is
                // inflated with a null parent, so the layout params of the row root are not
                // applied.
                if (item == null) {
                    LayoutInflater inflater = (LayoutInflater) getContext()
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    item = inflater.inflate(R.layout.dialog_tariff_item, null);
                }

                fillItemView(getContext(), item, getItem(position), postfixResId);

                return item;
            }

        };
        tariffDetailsListView.setAdapter(adapter);

        // The total line appears only if at least one row is valid. If tdl is empty or every row
        // is invalid, the line is hidden and sumTd is never read.
        boolean has_valid_numbers = false;
        for(TariffDetails itd: tdl){
            if(itd.isValid()){
                has_valid_numbers = true;
                break;
            }
        }

        final String print_postfix;
        // postfix stays empty when postfixResId is 0, so the formatted total then ends in a
        // trailing space.
        String postfix = new String();
        if(postfixResId != 0)
            postfix = getContext().getString(postfixResId);
        print_postfix = postfix;

        TextView tariffSummaryView = (TextView) findViewById(R.id.tariffDetailsSummary);

        if(has_valid_numbers) {
            // USD totals get four decimals and other currencies get two, using the default
            // locale's decimal separator. For example, price "1.5" in USD prints as the total
            // label, then "1.5000", then the currency as stored, then the postfix. parseFloat
            // throws on a price that is not numeric.
            final String summaryFmt = sumTd.getCurrency().equalsIgnoreCase("usd") ? "%s %.4f %s %s" : "%s %.2f %s %s" ;
            final String msg = String.format(Locale.getDefault(), summaryFmt,
                    getContext().getString(R.string.tariff_total),
                    Float.parseFloat(sumTd.getPrice()),
                    sumTd.getCurrency(),
                    print_postfix);
            tariffSummaryView.setText(msg);
            tariffSummaryView.setVisibility(View.VISIBLE);
        } else {
            tariffSummaryView.setVisibility(View.GONE);
        }
    }


    private static void fillItemView(Context context,
                                     View rootView, TariffDetails details, int postfixResiId) {
        int flagResId = R.drawable.flag_def;

        // Removes every semicolon-plus-space pair before both display and country lookup. For
        // example, "123; 456" becomes "123456".
        final String phone = details.getPhone().replaceAll("[;] ", "");
        String phoneAndLocation;
        String postfix = new String();
        if(postfixResiId != 0)
            postfix = context.getString(postfixResiId);

        if (details.isValid()) {
            // Country lookup and price parsing run only for valid details. Invalid ones keep
            // flag_def and show the wrong-number text.
            CountryInfo ci = CountriesInfo.getCountryInfo(context, phone);
            flagResId = ci.getFlagResourceID();
            // Uses the same decimals rule as the total, with the region first followed by a comma.
            // For example, region "Moscow", price "0.1" and currency "USD" give "Moscow, 0.1000
            // USD " plus the postfix.
            final String fmt = details.getCurrency().equalsIgnoreCase("usd") ? "%s, %.4f %s %s" : "%s, %.2f %s %s" ;
            phoneAndLocation = String.format(Locale.getDefault(), fmt,
                    details.getRegion(),
                    Float.parseFloat(details.getPrice()),
                    details.getCurrency(),
                    postfix);
        } else {
            phoneAndLocation = context
                    .getString(R.string.api_wrong_number_or_no_tariff);
        }

        ImageView itemImage = (ImageView) rootView
                .findViewById(R.id.tariffDetailsFlag);
        TextView itemPhone = (TextView) rootView
                .findViewById(R.id.tariffDetailsPhone);
        TextView itemLocation = (TextView) rootView
                .findViewById(R.id.tariffDetailsLocation);

        itemImage.setImageResource(flagResId);
        itemPhone.setText(phone);
        itemLocation.setText(phoneAndLocation);
    }

}
