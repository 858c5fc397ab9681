/*
 * Shows a dialog listing countries, split into popular and full sections by CountryAdapter, and
 * reports the tapped country to an optional OnCountrySelectedListener. A tap goes from the list's
 * item click listener to onCountrySelected, which first notifies the listener and then closes the
 * dialog unless the listener asks to keep it open. The Cancel button closes the dialog without any
 * notification.
 */
package com.calsatra.lib.Countries;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calsatra.lib.R;

public class CountriesListDialog extends Dialog {

    private OnCountrySelectedListener mListener = null;

    @SuppressLint("NewApi")
    public CountriesListDialog(final Context context) {
        super(context);

        setTitle(R.string.country_select);
        // The content view must be set before the findViewById calls below, or they would not find
        // the cancel button and the list.
        setContentView(R.layout.country_selector_dialog);


        findViewById(R.id.countrySelectorDialogCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });


        AdapterView.OnItemClickListener countriesListOnItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The cast relies on the adapter installed below being a CountryAdapter; that
                // adapter disables header rows, so taps arrive for country rows.
                CountryInfo selectedCountry = ((CountryAdapter) adapterView.getAdapter()).getItem(position);
                onCountrySelected(selectedCountry);
            }
        };

        ArrayAdapter<CountryInfo> adapter = CountryAdapter.getAdapter(context);
        ListView list = (ListView) findViewById(R.id.countrySelectorDialogList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(countriesListOnItemClickListener);
    }


    /**
     * Implementers decide for each selection whether the dialog closes; onSelection runs before
     * that question is asked.
     */
    public interface OnCountrySelectedListener {
        boolean shouldDismissAfterSelection();
        void onSelection(CountryInfo info);
    }
    public void setOnCountrySelectedListener(OnCountrySelectedListener listener) {
        mListener = listener;
    }

    private void onCountrySelected(CountryInfo info) {
        if (mListener != null)
            mListener.onSelection(info);
        if (shouldDismiss())
            dismiss();
    }

    // Without a listener the dialog always closes after a selection.
    private boolean shouldDismiss() {
        return mListener == null ? true : mListener.shouldDismissAfterSelection();
    }

}
