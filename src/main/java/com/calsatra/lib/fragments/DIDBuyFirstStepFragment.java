/*
 * Runs the first step of buying a number: it fetches the country list through CalsatraApi, lets
 * the user pick a country, then fetches and shows that country's prefixes with their prices before
 * Next hands the chosen prefix to the OnPrefixSelectedListener. Countries load in onResume only
 * while the country spinner has no adapter; a country list kept in the saved state is put back in
 * onViewCreated instead, so no request is sent. Picking a country hides the price block and
 * requests its prefixes; picking a prefix fills the price views and enables Next. mApi and mUser
 * are read in onActivityCreated and used by the loading and price steps.
 */
package com.calsatra.lib.fragments;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.calsatra.lib.API.API;
import com.calsatra.lib.API.ApiListReceiver;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class DIDBuyFirstStepFragment extends Fragment
{
	/**
	 * Bundle key for the country items copied out of the country adapter in onSaveInstanceState.
	 */
	private static final String SAVED_COUNTRIES_LIST = "SAVED_COUNTRIES_LIST";
	/**
	 * Bundle key for the country spinner's selected position saved next to the list.
	 */
	private static final String SAVED_COUNTRIES_POSITION = "SAVED_COUNTRIES_POSITION";

    private CalsatraApi mApi;
    private CalsatraUser mUser;

    private TextView mPrefixCityView;
    private TextView mConnectionPriceView;
    private TextView mConnectionCurrencyView;
    private TextView mLicensePriceView;
    private TextView mLicenseCurrencyView;
    private Spinner mCountrySelector;
    private Spinner mPrefixSelector;

    public interface OnPrefixSelectedListener
    {
        public void onPrefixSelected(PrefixDIDPrice did);
    }

    /**
     * While null, Next still enables but a click does nothing.
     */
    private OnPrefixSelectedListener mListener = null;
    public void setOnPrefixSelectedListener(OnPrefixSelectedListener listener)
    {
        mListener = listener;
    }

    @Override
	public void onActivityCreated(Bundle icicle) {
		super.onActivityCreated(icicle);

		// The activity must be a CalsatraFragmentActivity; API and user are read once here and
		// reused by every later callback in this fragment.
		mApi = ((CalsatraFragmentActivity)getActivity()).getApi();
        mUser = ((CalsatraFragmentActivity)getActivity()).getUser_2();
	}

    @Override
    public void onResume() {
        super.onResume();

        // A null adapter means countries were neither restored in onViewCreated nor loaded by an
        // earlier successful request, so a failed load is retried on the next resume.
        if(mCountrySelector.getAdapter() == null)
        {
            loadCountries();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.did_fragment_buy_first_step, container, false);
        Calendar c = Calendar.getInstance();
        int hour = c.get(Calendar.HOUR_OF_DAY);

        // Day background only from 10:00 to 17:59, because both bounds are strict: hour 9 and hour
        // 18 both get the night image, hour 17 gets the day image.
        if(hour > 9 && hour < 18)
            v.setBackgroundResource(R.drawable.city_day);
        else
            v.setBackgroundResource(R.drawable.city_night);

        return v;
    }

    @Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        View nextButton = view.findViewById(R.id.didFragmentBuyFirstStepNext);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(mListener != null)
                {
                    // Next is enabled only from prefixNumberSelected, so the item read here is the
                    // prefix whose prices are on screen.
                    PrefixDIDPrice selectedDID = (PrefixDIDPrice)mPrefixSelector.getSelectedItem();
                    mListener.onPrefixSelected(selectedDID);
                }
            }
        });

        mCountrySelector = (Spinner)view.findViewById(R.id.didFragmentBuyFirstStepCountrySelector);
        // Both spinners stay hidden until their lists arrive from the API or from saved state.
        mCountrySelector.setVisibility(View.GONE);

        mPrefixSelector = (Spinner)view.findViewById(R.id.didFragmentBuyFirstStepPrefixSelector);
        mPrefixSelector.setVisibility(View.GONE);
        // Starts with the price block hidden and Next disabled until a prefix is chosen.
        prefixNumberUnselected();
        mPrefixSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @SuppressWarnings("unchecked")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The unchecked cast holds because loadPrefices is the only place that sets this
                // spinner's adapter, and it always gives it a DIDFirstStepPrefixAdapter of
                // PrefixDIDPrice.
                ArrayAdapter<PrefixDIDPrice> adapter = (ArrayAdapter<PrefixDIDPrice>)parent.getAdapter();
                prefixNumberSelected(adapter.getItem(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                prefixNumberUnselected();
            }
        });

        Typeface regular = Typeface.createFromAsset(getResources().getAssets(), "RobotoRegular.ttf");
        Typeface thin = Typeface.createFromAsset(getResources().getAssets(), "RobotoThin.ttf");
        Typeface bold = Typeface.createFromAsset(getResources().getAssets(), "RobotoBold.ttf");

        TextView label = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepLabel);
        Helper.applyTypefaceToTextView(view, R.id.didFragmentBuyFirstStepPrefixConnectionLabel, regular);
        Helper.applyTypefaceToTextView(view, R.id.didFragmentBuyFirstStepPrefixLicenseLabel, regular);
        // Same view as nextButton above, cast to TextView only so it can take a typeface.
        TextView nextButton1 = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepNext);

        mPrefixCityView = (TextView) view.findViewById(R.id.didFragmentBuyFirstStepPrefixCityView);
        mConnectionPriceView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixConnectionPriceView);
        mConnectionCurrencyView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixConnectionCurrencyView);
        mLicensePriceView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixLicensePriceView);
        mLicenseCurrencyView = (TextView)view.findViewById(R.id.didFragmentBuyFirstStepPrefixLicenseCurrencyView);

        label.setTypeface(bold);
        mPrefixCityView.setTypeface(bold);
        mConnectionPriceView.setTypeface(thin);
        mConnectionCurrencyView.setTypeface(thin);
        mLicensePriceView.setTypeface(thin);
        mLicenseCurrencyView.setTypeface(thin);
        nextButton1.setTypeface(regular);


        // Restore path: rebuilds the country spinner from saved items without an API call, and
        // onResume then skips loadCountries because an adapter is present.
        if(savedInstanceState != null && savedInstanceState.containsKey(SAVED_COUNTRIES_LIST))
        {
            List<CountryInfo> countries = savedInstanceState.getParcelableArrayList(SAVED_COUNTRIES_LIST);
            // Position 0 is used when the list was saved without a position.
            int selected = 0;
            if(savedInstanceState.containsKey(SAVED_COUNTRIES_POSITION))
            {
                selected = savedInstanceState.getInt(SAVED_COUNTRIES_POSITION);
            }
            populateCountrySpinner(countries, selected);
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Any exception while reading or casting the adapter, such as the spinner field still
        // being null, is swallowed and leaves adapter null, so nothing is written to the bundle.
        DIDFirstStepCountryAdapter adapter = null;
        try
        {
            adapter = (DIDFirstStepCountryAdapter)mCountrySelector.getAdapter();
        }
        catch(Exception e)
        {

        }

        if(adapter != null)
        {
            ArrayList<CountryInfo> list = new ArrayList<CountryInfo>();
            // Copies every item out of the adapter so the restored spinner shows the same
            // countries in the same order.
            for(int i = 0; i < adapter.getCount(); i++)
            {
                list.add(adapter.getItem(i));
            }
            outState.putParcelableArrayList(SAVED_COUNTRIES_LIST, list);
            // Saves -1 when nothing is selected; on restore populateCountrySpinner skips
            // setSelection for that value.
            outState.putInt(SAVED_COUNTRIES_POSITION, mCountrySelector.getSelectedItemPosition());
        }
    }


    /**
     * Prefixes are requested only from this listener; it is attached after the adapter and
     * selection are set in populateCountrySpinner.
     */
    private void setCountrySelectedListener()
    {
        mCountrySelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                prefixNumberUnselected();
                // The country id passed on is the row id the country adapter reports for the
                // chosen position.
                loadPrefices(id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Does nothing while mApi is null. The receiver shows the progress view and hides both
     * spinners when the request starts. It keeps the list handed to onListDataReceived and builds
     * the spinner from it on success. mList starts empty, so a success with no data delivered
     * gives an empty country spinner.
     */
    private void loadCountries()
    {
        if(mApi != null) {
            mApi.didListAllCountries(getActivity(), new ApiListReceiver<CountryInfo>() {
                private List<CountryInfo> mList = new ArrayList<CountryInfo>();

                @Override
                public void onLeftMainThread(API api) {
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.VISIBLE);
                    mPrefixSelector.setVisibility(View.GONE);
                    // Clearing the prefix adapter drops prefixes of the previously chosen country.
                    mPrefixSelector.setAdapter(null);
                    mCountrySelector.setVisibility(View.GONE);
                }

                @Override
                public void onReturnedToMainThread(API api, boolean success, int errorCode, String errorDescription) {
                    if (getView() == null) return; // left before the reply
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.GONE);
                    // On failure the spinners stay hidden and the adapter stays null, which lets
                    // onResume try again.
                    if(success)
                    {
                        int preselectedPosition = getPreselectedPosition(mUser, mList);
                        populateCountrySpinner(mList, preselectedPosition);
                    }
                }

                @Override
                public void onListDataReceived(API api, List<CountryInfo> listData) {
                    mList = listData;
                }
            });
        }
    }

    private void populateCountrySpinner(List<CountryInfo> data, int selectedPosition)
    {
        DIDFirstStepCountryAdapter adapter = new DIDFirstStepCountryAdapter(getActivity(), data);
        mCountrySelector.setAdapter(adapter);
        mCountrySelector.setVisibility(View.VISIBLE);

        // -1 from getPreselectedPosition or a saved -1 leaves the spinner on its default item.
        if(selectedPosition >= 0)
            mCountrySelector.setSelection(selectedPosition);

        setCountrySelectedListener();
    }

    /**
     * Returns the index of the user's country in the list, or -1 when there is no user, the user
     * has no country, or the user's country is the very CountriesInfo.getDefault() instance
     * (compared with ==, not by value). Names match ignoring case and the first match wins: user
     * "Germany" against [null, "France", "GERMANY"] skips the null, misses France and returns 2.
     */
    private int getPreselectedPosition(CalsatraUser user, List<CountryInfo> countries)
    {
        if(user == null)
            return -1;

        CountryInfo countryInfo = user.getCountryInfo();
        if(countryInfo == null || countryInfo == CountriesInfo.getDefault())
            return -1;

        for(int i = 0; i < countries.size(); i++){
            CountryInfo country = countries.get(i);
            if(country == null || country.getName() == null)
                continue;
            if(countryInfo.getName().equalsIgnoreCase(country.getName()))
            {
                return i;
            }
        }

        return -1;
    }


	/**
	 * Does nothing while mApi is null. While the request runs, the country spinner is disabled and
	 * the old prefix list removed, so the user cannot start a second request. The spinner is
	 * enabled again on return whether or not the request succeeded.
	 */
	private void loadPrefices(long countryID)
	{
        if(mApi != null)
        {
            mApi.didListPrefixesForCountry(countryID, new ApiListReceiver<PrefixDIDPrice>() {
                private List<PrefixDIDPrice> mList = new ArrayList<PrefixDIDPrice>();

                @Override
                public void onLeftMainThread(API api) {
                    mCountrySelector.setEnabled(false);
                    mPrefixSelector.setVisibility(View.GONE);
                    mPrefixSelector.setAdapter(null);

                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.VISIBLE);
                }

                @Override
                public void onReturnedToMainThread(API api, boolean success, int errorCode, String errorDescription) {
                    if (getView() == null) return; // left before the reply
                    mCountrySelector.setEnabled(true);
                    getView().findViewById(R.id.didFragmentBuyFirstStepProgress).setVisibility(View.GONE);
                    // On failure the prefix spinner stays hidden with no adapter, and the user
                    // must pick a country again to retry.
                    if(success)
                    {
                        ArrayAdapter<PrefixDIDPrice> adapter = new DIDFirstStepPrefixAdapter(getActivity(), mList);
                        mPrefixSelector.setAdapter(adapter);
                        mPrefixSelector.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onListDataReceived(API api, List<PrefixDIDPrice> listData) {
                    mList = listData;
                }
            });
        }
	}

    /**
     * Shows "prefix: (city)", for example "49: (Berlin)". With a user, the price comes from the
     * prefix's entry for the user's currency. Without a user, it takes the first listed price, or
     * a "--.--" placeholder when the prefix has no prices. After filling the views it shows the
     * price block and enables Next.
     */
    private void prefixNumberSelected(PrefixDIDPrice prefix)
    {
        String code = prefix.getPhonePrefix();
        String cityName = prefix.getCityName();

        mPrefixCityView.setText(code + ": (" + cityName + ")");
        PrefixDIDPrice.Price selectedPrice = null;
        if(mUser != null)
        {
            // Unlike the branch below, no placeholder is substituted here when the lookup finds
            // nothing.
            selectedPrice = prefix.getPriceForCurrencyCode(mUser.getUserCurrency());
        }
        else
        {
            if(prefix.getPrices() != null && prefix.getPrices().size() > 0)
                selectedPrice = prefix.getPrices().get(0);
            else
                selectedPrice = new PrefixDIDPrice.Price("--.--", "--.--", "", "");
        }

        mConnectionPriceView.setText(selectedPrice.getFormattedConnectionPrice());
        mConnectionCurrencyView.setText(selectedPrice.getFormattedCurrency());
        mLicensePriceView.setText(selectedPrice.getFormattedLicensePrice());
        mLicenseCurrencyView.setText(selectedPrice.getFormattedCurrency());

        getView().findViewById(R.id.didFragmentBuyFirstStepPrefixInfoLayout)
                .setVisibility(View.VISIBLE);

        getView().findViewById(R.id.didFragmentBuyFirstStepNext).setEnabled(true);
    }

    /**
     * Runs on country change, when the prefix spinner reports nothing selected, and once in
     * onViewCreated, so Next is disabled whenever no prefix is shown.
     */
    private void prefixNumberUnselected()
    {
        getView().findViewById(R.id.didFragmentBuyFirstStepPrefixInfoLayout)
                .setVisibility(View.GONE);
        getView().findViewById(R.id.didFragmentBuyFirstStepNext).setEnabled(false);
    }
}
