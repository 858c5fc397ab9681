/*
 * Shows a title bar with a phone number, an optional balance label and a login button, coloured by
 * a swappable Theme. The theme and balance are kept in fields, so they can be set before the view
 * exists. onViewCreated then applies them, and later setTheme or setBalance calls repaint at once.
 * The number, listener and login-button methods work on the view directly, so they must be called
 * only after onCreateView has returned.
 */
package com.calsatra.lib.Dialer;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.lib.R;
import com.calsatra.lib.User.UserBalance;

public class TitleFragment extends Fragment {
	/**
	 * Starts dark. A theme set before onViewCreated replaces it and is the first one painted.
	 */
	private Theme mCurrentTheme = Theme.DARK_THEME;
	/**
	 * Null means there is no balance to show, which keeps the balance label hidden.
	 */
	private UserBalance mCurrentBalance = null;

	public TitleFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.dialer_title_layout, container, false);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		applyTheme(mCurrentTheme);
	}
	
	public void setTheme(Theme theme)
	{
		mCurrentTheme = theme;
		// May be called before the view exists, in which case the theme is only stored.
		applyTheme(mCurrentTheme);
	}
	
	private void applyTheme(Theme theme)
	{
		// Re-applying the stored balance recolours its label, because the text colour depends on
		// the theme. If the balance is null, the label is simply hidden again. Before the view
		// exists both are only stored; onViewCreated applies them.
		setBalance(mCurrentBalance);
		if (getView() == null) return;
		// Only the background is set here. Text colours come through the setBalance call above.
		getView().setBackgroundColor(mCurrentTheme.getBackgroundColor());
	}
	
	/**
	 * Before the view exists the balance is only stored. The balance is stored even when null, so a
	 * later theme change keeps the label hidden.
	 */
	public void setBalance(UserBalance balance)
	{
		mCurrentBalance = balance;
		if (getView() == null) return;
		if (balance == null) {
			getView().findViewById(R.id.titleLayoutBalanceView).setVisibility(View.GONE);
		} else {
			TextView balanceLabel = (TextView) getView().findViewById(R.id.titleLayoutBalanceView);
			balanceLabel.setText(balance.getCurrentFormated());
			
			// A critical balance takes the theme's critical colour, which is 0xFFFF0000 in both
			// built-in themes. Otherwise the label takes the normal text colour.
			int color = balance.isCritical()? mCurrentTheme.getCriticalTextColor() : mCurrentTheme.getTextColor();

			// ColorStateList picks the first row whose states all match, and the empty row matches
			// any state, so it must stay last or the pressed colour would never be chosen.
			int[][] states = new int[][] {
				    new int[] {android.R.attr.state_pressed},  // pressed
				    new int[] {}
			};
			int[] colors = new int[] {
				    0xFFFE4800,  // orange for pressed state
				    color
			};
			ColorStateList csl = new ColorStateList(states, colors);
			
			balanceLabel.setTextColor(csl);
			balanceLabel.setVisibility(View.VISIBLE);
			
		}
	}

	
	public void setNumber(String number)
	{
		TextView numberLabel = (TextView) getView().findViewById(R.id.titleLayoutNumberView);
		// A null number is shown as an empty label.
		numberLabel.setText(number==null? "" : number);
	}
	
	public void setBalanceClickListener(View.OnClickListener listener)
	{
		getView().findViewById(R.id.titleLayoutBalanceView).setOnClickListener(listener);
	}

	/** Sets the click listener of the number view without changing its appearance.
	 * 
	 * @param listener - the click listener for the number display dialer
	 */
	public void setFuckingRidiculousNumberClickListener(View.OnClickListener listener)
	{
		getView().findViewById(R.id.titleLayoutNumberView).setOnClickListener(listener);
	}

	public void setNumberClickListener(View.OnClickListener listener)
	{
		TextView numberView = (TextView)getView().findViewById(R.id.titleLayoutNumberView);
		numberView.setOnClickListener(listener);
		// A null listener also removes the button look (background, arrow and padding), so the
		// number shows as plain text.
		if (listener == null) {
			numberView.setBackgroundDrawable(null);
			numberView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
			numberView.setPadding(0, 0, 0, 0);
		}
		else {
			numberView.setBackgroundResource(R.drawable.dialer_rounded_button_bg_dark);
			Drawable arrowdown = getResources().getDrawable(R.drawable.tiny_down_arrow_white);
			// The arrow is wrapped in a LayerDrawable subclass so that its tint follows the view's
			// pressed state.
			LayerDrawable arrows = new LayerDrawable(new Drawable[] { arrowdown })
	        {
	            @Override
	            protected boolean onStateChange(int[] states)
	            {
	            	// An empty state array skips the loop, so the tint from the previous call
	            	// stays.
	            	for (int i : states)
	            	{
	            		// A pressed state anywhere in the array keeps the press tint.
	            		if (i == android.R.attr.state_pressed)
	            		{
	            			super.setColorFilter(0xFFFF9322, PorterDuff.Mode.SRC_ATOP);
	            			break;
	            		}
	            		else
	            			super.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_ATOP);
	            	}

	            	return super.onStateChange(states);
	            }

	            @Override
	            public boolean isStateful()
	            {
	                // Reporting stateful makes the TextView pass its drawable states on; otherwise
	                // onStateChange would not be called.
	                return (true);
	            }
	        };
	        
			numberView.setCompoundDrawablesWithIntrinsicBounds(null, null, arrows, null);
			// At a density of 1.5, 5dp is 7.5px and 7dp is 10.5px. The int casts below truncate
			// these to 7 and 10.
			float pad5dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
			float pad7dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getActivity().getResources().getDisplayMetrics());
			numberView.setPadding((int)pad7dp, (int)pad5dp, (int)pad7dp, (int)pad5dp);
		}
	}

	public void removeNumberClickListener()
	{
		
	}
	
	
	public void setLoginClickListener(View.OnClickListener listener)
	{
		// Like the number methods, the three login-button methods need the view to exist.
		getView().findViewById(R.id.titleLayoutLoginButton).setOnClickListener(listener);
	}

	public void showLoginButton()
	{
		getView().findViewById(R.id.titleLayoutLoginButton).setVisibility(View.VISIBLE);
	}

	public void hideLoginButton()
	{
		getView().findViewById(R.id.titleLayoutLoginButton).setVisibility(View.GONE);
	}

	public static class Theme
	{
		/**
		 * The two built-in themes differ in background and normal text colour and share the same
		 * critical colour.
		 */
		public static Theme DARK_THEME;
		public static Theme LIGHT_THEME;
		private int mBackgroundColor;
		private int mTextColor;
		private int mCriticalTextColor;
		static
		{
			DARK_THEME = new Theme(0xFF242424, 0xFFFFFFFF, 0xFFFF0000);
			LIGHT_THEME = new Theme(0xFFCBC8C3, 0xFF000000, 0xFFFF0000);
		}
		public Theme(int backgroundColor, int textColor, int criticalTextColor)
		{
			mBackgroundColor = backgroundColor;
			mTextColor = textColor;
			mCriticalTextColor = criticalTextColor;
		}
		public int getBackgroundColor() { return mBackgroundColor; }
		public int getTextColor() { return mTextColor; }
		public int getCriticalTextColor() { return mCriticalTextColor; }
	}
	
}
