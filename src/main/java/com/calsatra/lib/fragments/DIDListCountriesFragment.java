/*
 * Shows a list of countries with their DID prices, loaded through the API's didListAllPrices call,
 * and opens a dialog with a country's details when its row is tapped. The inherited
 * ListApiFragment handles loading, progress, saving state and showing the list or placeholder.
 * This subclass only supplies the layout, the row adapter, the load call and the selection
 * listener. The dialog shows the country name plus the connection and monthly fees priced in the
 * current user's currency, which getUser() provides once the base class has read it in
 * onActivityCreated.
 */
package com.calsatra.lib.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calsatra.lib.API.ApiListReceiver;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.dids.CountryDIDPrice;

import java.util.List;

public class DIDListCountriesFragment extends ListApiFragment<CountryDIDPrice>
{
    protected static final String TAG = "DIDListCountriesFragment";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        // The base class installs the row-click handler here, and that handler reads the listener
        // only when a row is tapped. Registering the listener after this call therefore still
        // takes effect.
        super.onViewCreated(view, savedInstanceState);

        setOnListItemSelectedListener(new OnListItemSelectedListener<CountryDIDPrice>()
        {
            @Override
            public void onListItemSelected(CountryDIDPrice price)
            {
                LayoutInflater li = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Inflated without a parent because the view is handed to the dialog through
                // setView rather than attached to a layout here.
                View adView = li.inflate(R.layout.did_country_price_layout, null);

                // Both font files are loaded from the app's assets again on every selection.
                Typeface robotoRegular = Typeface.createFromAsset(getResources().getAssets(), "RobotoRegular.ttf");
                Typeface robotoBold = Typeface.createFromAsset(getResources().getAssets(), "RobotoBold.ttf");

                // Field captions get the bold face and the values the regular one, and each pair
                // refers to the same three text views found below.
                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryPriceCountryLabel, robotoBold);
                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryConnectionLabel, robotoBold);
                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryLicenceLabel, robotoBold);

                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryPriceCountry, robotoRegular);
                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryConnection, robotoRegular);
                Helper.applyTypefaceToTextView(adView, R.id.dialogCountryStepLicence, robotoRegular);


                TextView countryView = (TextView) adView.findViewById(R.id.dialogCountryPriceCountry);
                TextView connView = (TextView) adView.findViewById(R.id.dialogCountryConnection);
                TextView licView = (TextView) adView.findViewById(R.id.dialogCountryStepLicence);

                // Picks the fee set matching the user's currency code, so both fee strings below
                // come from that one price entry.
                CountryDIDPrice.Price priceForCrcy = price.getPriceForCurrencyCode(getUser().getUserCurrency());

                countryView.setText(price.getCountryInfo().getName());
                connView.setText(priceForCrcy.getFormattedConnectionFee());
                licView.setText(priceForCrcy.getFormattedMonthlyFee());
                AlertDialog.Builder adb =  DialogHelper.getAlertDialogBuidler(getActivity());

                // A null click listener means OK only dismisses the dialog, as Android's
                // AlertDialog buttons do by default.
                adb.setPositiveButton(android.R.string.ok, null).setView(adView);

                adb.create().show();
            }
        });
    }

    @Override
    protected int getViewResourceId()
    {
        return R.layout.default_list_fragment;
    }

    @Override
    protected ArrayAdapter<CountryDIDPrice> newListAdapter(Context context, List<CountryDIDPrice> items)
    {
        return new DIDListCountriesAdapter(context, items);
    }

    @Override
    protected void loadItems(CalsatraApi api, ApiListReceiver<CountryDIDPrice> receiver)
    {
        // The receiver is the base fragment, so results return through its onLeftMainThread,
        // onListDataReceived and onReturnedToMainThread handlers.
        api.didListAllPrices(getActivity(), receiver);
    }
}
