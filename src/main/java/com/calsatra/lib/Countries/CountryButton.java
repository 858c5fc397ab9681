/*
 * Compact flag-and-arrow control that opens the country picker when tapped and shows the chosen
 * country's flag. init builds the two child images and installs the click handler through the
 * superclass, since this class ignores outside click listeners. Each tap creates a new
 * CountriesListDialog whose listener always asks to close after a pick. That listener updates the
 * flag through setCountry and then forwards the country to the optional OnCountrySelectedListener.
 */
package com.calsatra.lib.Countries;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsatra.lib.R;

public class CountryButton extends LinearLayout {
	private ImageView mArrowView;
    private ImageView _flagView;
	
    /**
     * Called only after a pick in the dialog, once the flag has already changed; setCountry does
     * not call it.
     */
    public interface OnCountrySelectedListener {
        public void onCountrySelected(CountryInfo info);
    }
	
	public CountryButton(Context context) {
		super(context);
        init(context);
	}
	
	public CountryButton(Context context, AttributeSet attrs) {
		super(context, attrs);
        init(context);
	}
	
	@SuppressLint("NewApi")
	public CountryButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context);
	}
	
    // Clicks always open the country selector; outside click listeners are ignored.
    @Override
    public void setOnClickListener(android.view.View.OnClickListener onClickListener)
    {

    }
	
    /**
     * Only the arrow drawable changes with the theme; the background and flag stay as set in init.
     */
    public void switchToDarkTheme()
    {
    	mArrowView.setImageResource(R.drawable.tiny_down_arrow_white);
    }
    
    public void switchToLightTheme()
    {
    	mArrowView.setImageResource(R.drawable.tiny_down_arrow);
    }

    private void init(final Context context)
    {

        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundResource(R.drawable.simple_bg);
        setGravity(Gravity.CENTER_VERTICAL);

        // The flag takes the remaining width through weight 1, while the arrow keeps its natural
        // size; the margin values are in pixels.
        LayoutParams llpF = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1f);
        llpF.setMargins(4, 0, 2, 0);
        LayoutParams llpA = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f);
        llpA.setMargins(2, 0, 4, 0);

        mArrowView = new ImageView(context);
        mArrowView.setImageResource(R.drawable.tiny_down_arrow);
        mArrowView.setLayoutParams(llpA);

        _flagView = new ImageView(context);
        _flagView.setImageResource(R.drawable.flag_def);
        _flagView.setLayoutParams(llpF);

        // Adding the flag first places it to the left of the arrow in the horizontal layout.
        addView(_flagView);
        addView(mArrowView);

        super.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectorDialog(context);
            }
        });
    }

    private void showSelectorDialog(final Context context) {

        // A new dialog is built on every tap, so no selection state carries over between openings.
        CountriesListDialog seldialog = new CountriesListDialog(context);
        seldialog.setOnCountrySelectedListener(new CountriesListDialog.OnCountrySelectedListener() {
            @Override
            public boolean shouldDismissAfterSelection() {
                return true;
            }

            @Override
            public void onSelection(CountryInfo countryInfo) {

                setCountry(countryInfo);
                if(_onCountrySelectedListener != null)
                    _onCountrySelectedListener.onCountrySelected(countryInfo);

            }
        });

        seldialog.show();
    }

    public void setCountry(CountryInfo countryInfo)
    {
        // No listener is notified here, so callers can set an initial country without triggering a
        // selection callback.
        _flagView.setImageResource(countryInfo.getFlagResourceID());
    }

    private OnCountrySelectedListener _onCountrySelectedListener = null;

    public void setOnCountrySelectedListener(OnCountrySelectedListener _onCountrySelectedListener) {
        this._onCountrySelectedListener = _onCountrySelectedListener;
    }
}
