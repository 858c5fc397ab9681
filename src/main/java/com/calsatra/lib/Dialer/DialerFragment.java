/*
 * Runs a phone dialer screen: a number edit filled from a twelve-key pad, a country button, a
 * contacts button, a tariff button, a call button and a list of suggestions supplied by
 * SuggestionManager. Every text change goes through onNumberChanged, which enables the call
 * button, sends a filter constraint to the manager, notifies the outside listener and updates the
 * country flag; the manager answers through suggestionsUpdated, which rebuilds the list adapter.
 * Public setters called before the view exists keep their values in preset fields, and
 * onViewCreated replays and clears them once all views are wired. A mode flag switches between
 * showing and hiding the pad. DialerStyle bundles per-theme resource IDs that applyStyle pushes
 * onto every view.
 */
package com.calsatra.lib.Dialer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.lib.Contacts.Contacts;
import com.calsatra.lib.Contacts.SaveContactDialog;
import com.calsatra.lib.Countries.CountriesInfo;
import com.calsatra.lib.Countries.CountryButton;
import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DialerFragment extends Fragment implements SuggestionManager.Delegate {
	protected static final String TAG = "DialerFragment";
	
	// CallButton
	private View _dialerBtnCall;
	
    /**
     * A vertical layout that holds the save-contact button, the send-SMS button and an empty stub;
     * setListView adds it to the suggestion list as a footer that cannot be selected.
     */
    private LinearLayout mFooterView;
    /**
     * The adapter from the latest non-empty suggestionsUpdated call. It keeps its old value when
     * suggestions become empty and is null until the first suggestions arrive; the code that
     * scrolls or re-themes through it sits in try blocks that swallow the resulting exception.
     */
    private SuggestionAdapter mCurrentAdapter;
    private Button mSaveContactButton;
    private Button mSendSMSButton;

	/////////////////// DialerStyle /////////////////////
	
    private DialerStyle mDialerStyle = DialerStyle.DARK_STYLE;
    
    
    //DialerButton.OnDialerClickListener
	private DialerButton.OnDialerClickListener mDialerListener;
    
	//CountryButton
	private CountryButton _countryButton;
	
	/**
	 * Left control button: it opens the contact picker in dialer mode and returns to the pad in
	 * contacts mode.
	 */
	private DialerControlButton mLeftButton;
	/**
	 * Right control button: the tariff button, whose label depends on the number's length.
	 */
	private DialerControlButton mRightButton;
	private NumberEdit _numberEdit;
    
	/**
	 * ContactsMode hides the pad so the suggestion list can fill the screen; DialerMode shows the
	 * pad.
	 */
	private enum DialerMode { 
    	ContactsMode,
    	DialerMode
    	};
    /**
     * Null until onViewCreated calls switchToDialerMode.
     */
    private DialerMode mDialerMode;
    
	// callbacks
	private OnNumberChangedListener _numberListener;
	/**
	 * These listeners are optional; while one is null the matching click does nothing, and the
	 * call button's long click returns false.
	 */
	private OnControlClickListener _tariffClickListener;
	private OnControlClickListener _callClickListener;
	private OnControlLongClickListener _callLongClickListener;
    /**
     * Created in onCreateView; this fragment registers as its delegate in onViewCreated and again
     * on every onResume.
     */
    private SuggestionManager mSuggestionManager;
    
	// delayed setups
    private OnStyleChangeRequestListener mStyleChangeRequestListener = null;
    /**
     * The preset fields hold values given while getView() was null; onViewCreated applies each one
     * and resets it.
     */
    private String mPreSetCallButtonTitle = null;
    /**
     * Zero means no preset title resource.
     */
    private int mPreSetCallButtonTitleID = 0;
    private PhoneNumber mPreSetOnNumberChanged = null;
    /**
     * Used only when no preset number is waiting, because a preset number overrides it in
     * onViewCreated.
     */
    private CountryInfo mPresetCountryInfo;
    private String mPresetNumber = null;

	
	/**
	 * Stored without a view check; toggleStyle reads it when the hash key is long-pressed.
	 */
	public void setOnStyleChangeRequestListener(OnStyleChangeRequestListener l) {
		mStyleChangeRequestListener = l;
	}
	

	/**
	 * True while there is no edit or its text has fewer than 6 characters: "+4479" (5) gives true,
	 * "+44791" (6) gives false. The flag picks the right button's label and is passed to the
	 * tariff listener.
	 */
	private boolean shouldListAllPricesOnTariffClick() {
		return _numberEdit == null || _numberEdit.getText().length() < 6;
	}
    
    /**
     * Only inflates and caches views here; the remaining wiring waits for onViewCreated because
     * those helpers use getView(), which returns the inflated view only after this method returns.
     */
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
		// attachToRoot is false, so the caller adds the returned view to the container.
		View view = inflater.inflate(R.layout.dialer_fragment, container, false);
		_dialerBtnCall = view.findViewById(R.id.dialerBtnCall);
		
		// The manager must exist before onViewCreated, where the text watcher can already call
		// onNumberChanged, which uses it.
		mSuggestionManager = new SuggestionManager(view.getContext());
		
		mLeftButton = (DialerControlButton)view.findViewById(R.id.dialerLeftControlButton);
		mRightButton = (DialerControlButton)view.findViewById(R.id.dialerRightControlButton);
		
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		
		// Converts 5dp to pixels and truncates through the int cast: at density 1.5 this is 7.5,
		// stored as 7.
		float px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
		int dp5 = (int)px5;
		
		LinearLayout la = new LinearLayout(view.getContext());
		la.setOrientation(LinearLayout.VERTICAL);
		
		// Weight 1 with top and side margins for each footer button, so they are spaced apart and
		// inset from the list edges.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		lllp.setMargins(dp5,dp5, dp5, 0);

		// The empty stub has weight 0 and only a bottom margin, adding spacing below the last
		// button.
		LinearLayout.LayoutParams lllpStub = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		
		lllpStub.setMargins(0,0,0,dp5);
		
        // Both footer buttons are built in code: left-aligned text at 17dp with the icon padding
        // set; their icons, colours and padding come later from applyStyle.
        mSaveContactButton = new Button(view.getContext());
        mSaveContactButton.setText(R.string.dialer_save_contact);
        mSaveContactButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        mSaveContactButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); 

        mSaveContactButton.setCompoundDrawablePadding(dp5);
        
        // Attaches the click handler that opens the save-contact dialog.
        setSaveContactButton(mSaveContactButton);
        
        mSendSMSButton = new Button(view.getContext());
        mSendSMSButton.setText(R.string.dialer_send_sms);
        mSendSMSButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        mSendSMSButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL); 

        mSendSMSButton.setCompoundDrawablePadding(dp5);
        
        // Attaches the click handler that opens an SMS app for the typed number.
        setSendMessageButton(mSendSMSButton);
        
        View stubView = new View(view.getContext());
        
        la.addView(mSaveContactButton, lllp);
        la.addView(mSendSMSButton, lllp);
        la.addView(stubView, lllpStub);
        
        mFooterView = la;
        
        // Runs after the footer buttons exist because it calls setSuggestionButtonsVisibility,
        // which touches them, and it relies on mLeftButton from onCreateView.
        switchToDialerMode();
        
		// Order matters: the country button, call button and manager are set before setNumberEdit
		// registers its watcher, which reaches all of them; setEraseButton follows setNumberEdit
		// because it adds no listeners while _numberEdit is null.
		setCountriesButton(R.id.dialerCountryButton);
		setLeftControlButton();
		setRightControlButton();
		setControlButtons(R.id.dialerBtnCall);
		setNumberEdit(R.id.dialerNumberEdit);
		setDialerButtons();
		setEraseButton(R.id.dialerErase);
		
		// Adds the footer and the scroll and item-click handlers to the suggestion list.
		setListView();
		
		// From here on the manager can call suggestionsUpdated on this fragment.
		mSuggestionManager.setDelegate(this);
		setSuggestionButtonsVisibility();
		// Applies the stored style now; any earlier applyStyle call only saved it and returned.
		applyStyle(mDialerStyle);
		
		
		// now set delayed setups
        if (mPreSetCallButtonTitle != null) {
        	setCallButtonTitle(mPreSetCallButtonTitle);
        	mPreSetCallButtonTitle = null;
        }
        
        if (mPreSetCallButtonTitleID != 0) {
        	setCallButtonTitle(mPreSetCallButtonTitleID);
        	mPreSetCallButtonTitleID = 0;
        }
        
        // Replays the last number change recorded before the view existed, which also notifies the
        // listener and refreshes suggestions.
        if (mPreSetOnNumberChanged != null) {
        	onNumberChanged(mPreSetOnNumberChanged);
        	mPreSetOnNumberChanged = null;
        }

        // setNumber sets the text, so the watcher fires onNumberChanged; the preset country is
        // dropped because the number already carries its own prefix.
        if (mPresetNumber != null) {
        	setNumber(mPresetNumber);
        	mPresetNumber = null;
        	mPresetCountryInfo = null;
        } else {
            // we're applying countryInfo only if Number is not preset
        	if (mPresetCountryInfo != null) {
        		// Fills in a "+code" prefix only if the edit is still empty or holds just "+".
        		onCountryInfoUpdated(mPresetCountryInfo);
        		mPresetCountryInfo = null;
        	}
        }
	}

	/**
	 * Re-registers the delegate and calls loadSource on every resume, after which the manager can
	 * deliver suggestionsUpdated again.
	 */
	@Override
	public void onResume() {
		super.onResume();
		mSuggestionManager.setDelegate(this);
        mSuggestionManager.loadSource();
	}

	/**
	 * Returns false when the back press was used here to leave contacts mode, and true when
	 * nothing was done.
	 */
	public boolean onBackPressed() {
		boolean result = true;
		if (mDialerMode == DialerMode.ContactsMode) {
			switchToDialerMode();
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Request codes that onActivityResult uses to tell the save-contact flow from the contact
	 * picker.
	 */
	private static final int SAVE_CONTACT_RESULT = 1337;
	private static final int PICK_CONTACT_RESULT = 1338;
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		// The result code is ignored; re-running onNumberChanged with the current text refreshes
		// the suggestions, so a newly saved contact can appear.
		case SAVE_CONTACT_RESULT:
			onNumberChanged(getCurrentNumber());
			break;

		case PICK_CONTACT_RESULT:
			// A cancelled picker (any result other than RESULT_OK) changes nothing.
			if (resultCode == Activity.RESULT_OK) {
				// The contacts helper calls back with a phone number, which replaces the edit
				// text, or reports that the contact has none, which shows a toast.
				Contacts.processContactPickerResponse(getActivity(), data, new Contacts.ContactReceiver() {
					
					@Override
					public void onPhoneSelected(String phone) {
						setNumber(phone);
					}
					
					@Override
					public void onNoPhones() {
						Toast.makeText(getActivity(), R.string.contacts_no_phone, Toast.LENGTH_LONG).show();
					}
				});
			}
			break;
		}
	}
	
	/**
	 * With a view, sets the text, which fires the watcher and onNumberChanged, then moves the
	 * cursor to the end so the next pad key appends. Without one, only the latest value is kept
	 * for onViewCreated.
	 */
	public void setNumber(String number) {
		if (getView() == null) {
			// setup is delayed
			mPresetNumber = number;
		} else {
			_numberEdit.setText(number);
			_numberEdit.setSelection(_numberEdit.length());
		}
	}
	
    /**
     * Apply style for dialer
     * @param style
     *   style to apply; it is applied to the views once they exist
     *   
     * Passed value store in this Fragment as mDialerStyle
     */
    public void applyStyle(DialerStyle style) {
		// Stored first so that onViewCreated can apply it later if the view does not exist yet.
		mDialerStyle = style;

		if (getView() == null) {
			return;
		}
		
		if (style.isLight()) {
			_countryButton.switchToLightTheme();
		} else {
			_countryButton.switchToDarkTheme();
		}
		
    	
		View rootView = getView();
		
		Context context = rootView.getContext();
		
    	// The same background colour is set on this layout, on the root layout and on the
    	// fragment's root view.
    	rootView.findViewById(R.id.iHonestlyHaveNoFuckingIdeaWhyWithoutSettingThisLayoutBackgroundDelimitersTurnWhiteSometimesForNoApparentReason).setBackgroundResource(style.backgroundColorRes());

    	// basic views
		rootView.findViewById(R.id.dialerRootLayout).setBackgroundResource(style.backgroundColorRes());
		
		rootView.setBackgroundResource(style.backgroundColorRes());
		
		// list background
		rootView.findViewById(R.id.dialerSuggestionList).setBackgroundResource(style.contactBackgroundColorRes());
		
		// suggestions buttons
		
    	mSaveContactButton.setBackgroundResource(style.contactButtonBackgroundRes());
    	mSendSMSButton.setBackgroundResource(style.contactButtonBackgroundRes());
    	
    	// Each footer button gets a light or dark icon on its left side, picked from the style's
    	// light flag.
    	mSaveContactButton.setCompoundDrawablesWithIntrinsicBounds(style.isLight()?R.drawable.dialer_ic_add_contact_light:R.drawable.dialer_ic_add_contact_dark, 0, 0, 0);
    	mSendSMSButton.setCompoundDrawablesWithIntrinsicBounds(style.isLight()?R.drawable.dialer_ic_message_light:R.drawable.dialer_ic_message_dark, 0, 0, 0);
		
    	ColorStateList contactsButtonsTextColor = context.getResources().getColorStateList(style.contactButtonTextColorRes());
    	
    	mSaveContactButton.setTextColor(contactsButtonsTextColor);
    	mSendSMSButton.setTextColor(contactsButtonsTextColor);

    	// The 3dp and 4dp padding is set after the backgrounds, because setting a background can
    	// replace a view's padding with the drawable's own padding.
    	float px3 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getActivity().getResources().getDisplayMetrics());
    	float px4 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getActivity().getResources().getDisplayMetrics());
    	
    	int dp3 = (int)px3; 
    	int dp4 = (int)px4;
    	
    	mSaveContactButton.setPadding(dp4, dp3, dp4, dp3);
    	mSendSMSButton.setPadding(dp4, dp3, dp4, dp3);
    	
    	
		// edit background
		rootView.findViewById(R.id.dialerInputLayout).setBackgroundResource(style.contactBackgroundColorRes());
		
		// The edit receives a single resolved colour, not a state list.
		_numberEdit.setColor(context.getResources().getColor(style.textColorRes()));
		
		// erase	
        rootView.findViewById(R.id.dialerErase).setBackgroundResource(style.isLight()?R.drawable.dialer_button_erase_light:R.drawable.dialer_button_erase_dark);
		
		// dialer buttons
		List<DialerButton> dialerButtons = new ArrayList<DialerButton>();
		
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn1));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn2));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn3));
		
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn4));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn5));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn6));

		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn7));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn8));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn9));

		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtnP));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtn0));
		dialerButtons.add((DialerButton)rootView.findViewById(R.id.dialerBtnHash));

		for (DialerButton button : dialerButtons) {
			// Both colour lists come from the style's cache, so all keys share one ColorStateList
			// instance each.
			button.setTitleColor(style.dialerMainTextColor(context));
			button.setLabelColor(style.dialerSecondaryTextColor(context));
			button.setBackgroundResource(style.dialerButtonBackgroundRes());
		}
		
		// call button
		applyStyleToCallButton(style.dialerCallButtonBackgroundRes(), style.dialerCallTextColor(context));
		
        // The control buttons use the pad key background and the main pad text colours.
        mLeftButton.setBackgroundResource(style.dialerButtonBackgroundRes());
        mRightButton.setBackgroundResource(style.dialerButtonBackgroundRes());
        
        mLeftButton.setTextColor(style.dialerMainTextColor(context));
        mRightButton.setTextColor(style.dialerMainTextColor(context));

        // The divider is a 1px line in the style's divider colour. If mCurrentAdapter is still
        // null, the applyTheme call throws and is swallowed, but the divider has already been set.
        try {
        	ListView slv = (ListView) rootView.findViewById(R.id.dialerSuggestionList);
        	
        	Drawable cd = new ColorDrawable(context.getResources().getColor(mDialerStyle.getDividerColorRes()));
        	
        	slv.setDivider(cd);
        	slv.setDividerHeight(1);
        	
        	mCurrentAdapter.applyTheme(mDialerStyle.isLight()?SuggestionAdapter.Theme.LIGHT_THEME:SuggestionAdapter.Theme.DARK_THEME);
        } catch (Exception e) {
        }
        	
   }

	/**
	 * Styles the call button: background, text colours, then an icon tinted from the same colour
	 * list, and finally 5dp padding on every side.
	 */
	private void applyStyleToCallButton(int backgroundResID, ColorStateList textColorStateList) {
		_dialerBtnCall.setBackgroundResource(backgroundResID);
		// set text color
		((TextView)_dialerBtnCall).setTextColor(textColorStateList);
		
		

		// now we have ColorStateList
		// let's extract values from there - pressed and default
		final int pressedColor = textColorStateList.getColorForState(new int[]{android.R.attr.state_pressed}, textColorStateList.getDefaultColor());
		final int defaultColor = textColorStateList.getDefaultColor();

		// wrap the icon in a LayerDrawable that tints it
		// for 2 states ( state_pressed & not-pressed )
		
        Drawable pressedDrawable = _dialerBtnCall.getContext().getResources().getDrawable(R.drawable.btn_dialer_call_white);
        
        // isStateful returns true so the view passes its drawable state changes to onStateChange,
        // where the SRC_ATOP filter recolours the icon.
        LayerDrawable sld = new LayerDrawable(new Drawable[] { pressedDrawable }) {
            @Override
            protected boolean onStateChange(int[] states) {
            	// A pressed state anywhere in the array keeps the pressed colour; without one the
            	// default colour applies.
            	for (int s : states) {
					if (s == android.R.attr.state_pressed) {
						super.setColorFilter(pressedColor, PorterDuff.Mode.SRC_ATOP);						
						break;
					} else {						
						super.setColorFilter(defaultColor, PorterDuff.Mode.SRC_ATOP);
					}
				}
            	
				// Calling super keeps the layer's own state handling, and its return value reports
				// whether the layer changed.
				return super.onStateChange(states);
            }

            @Override
            public boolean isStateful() {
                return true;
            }
        };
		
        ((TextView)_dialerBtnCall).setCompoundDrawablesWithIntrinsicBounds(null, sld, null, null);
        
        // Set after the background for the same reason as in applyStyle: a background can reset
        // padding.
        float px5 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());

		int dp5 = (int)px5; 
        _dialerBtnCall.setPadding(dp5, dp5, dp5, dp5);
	}
	
    /**
     * Hides the pad and changes the left button to a dialpad icon and label. With
     * scrollToContacts, it scrolls the list to the adapter's first contact position after the list
     * lays out; the only caller in this class passes false.
     */
    private void switchToContactsMode(boolean scrollToContacts) {
    	mDialerMode = DialerMode.ContactsMode;
    	
    	mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_dialer_white, R.string.dialer_dialpad);
    	mLeftButton.setTextColor(mDialerStyle.dialerMainTextColor(getActivity()));
    	getView().findViewById(R.id.dialerDialerPad).setVisibility(View.GONE);
    	
    	if (scrollToContacts) {
        	try {
        		final ListView lv = (ListView)getView().findViewById(R.id.dialerSuggestionList);
        		
        		
        		// Throws, and is swallowed, when no adapter has been built yet; a position of 0 or
        		// less causes no scroll.
        		final int position = mCurrentAdapter.getFirstContactPosition();

        		if(position > 0) {
        			// Posting delays setSelection until the list has processed the pad being
        			// hidden.
        			lv.post(new Runnable() {
        				@Override 
        				public void run() {
        					lv.setSelection(position); 
        				}
        			});
        		}

        	} catch(Exception err){
        	}
    	}
    	
    	// Footer button visibility depends on the number, not on the mode, but is refreshed on
    	// every mode change.
    	setSuggestionButtonsVisibility();
    }
    
    /**
     * Dereferences getView(), so it is called only once the view exists: from onViewCreated, the
     * back key, the left button, the edit tap and list picks.
     */
    private void switchToDialerMode() {
    	mDialerMode = DialerMode.DialerMode;
    	
    	mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_white, R.string.dialer_contacts);
    	mLeftButton.setTextColor(mDialerStyle.dialerMainTextColor(getView().getContext()));
    	getView().findViewById(R.id.dialerDialerPad).setVisibility(View.VISIBLE);
    	setSuggestionButtonsVisibility();
    }
    
    /**
     * Returns the cursor index, or length - 1 when there is no selection. For "123" without a
     * selection this gives 2, so a pad key inserts before the "3" and erase removes the "2". For
     * empty text it gives -1, and both insert and erase do nothing.
     */
    private int getEditPosition() {
    	int pos = _numberEdit.getSelectionStart();
		
    	if (pos == -1) {
    		pos = _numberEdit.getEditableText().length() - 1;
    	}
    	return pos;
    }
	
	/**
	 * Binds the edit and attaches two handlers: a text watcher that routes every change into
	 * onNumberChanged, and a tap hook that leaves contacts mode.
	 */
	private void setNumberEdit(int editID) {

		_numberEdit = ((NumberEdit)getView().findViewById(editID));
    	_numberEdit.addTextChangedListener(new TextWatcher() {
    		
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {
    			
    		}
    		
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    			
    		}
    		
    		@Override
    		public void afterTextChanged(Editable str) {
    			// The tariff label is refreshed on each change because the 6-character threshold
    			// may have just been crossed.
    			mRightButton.setButtonLabel("$", shouldListAllPricesOnTariffClick() ? R.string.tariff_menu_all_prices : R.string.dialer_check_tariff);
    			PhoneNumber number = new PhoneNumber(str.toString());
				onNumberChanged(number);
    		}
    	});
    	_numberEdit.setOnNumberEditClickListener(new NumberEdit.OnNumberEditClickListener() {
			
			@Override
			public boolean numberEditShouldContinue(NumberEdit numberEdit) {
				boolean result = true;
				if (mDialerMode == DialerMode.DialerMode) {
					// do nothing - publish event
					result =  true;
				} else {
					// contacts mode
					switchToDialerMode();
					result = false;
				}
				return result;
			}
		});
	}
	
	/**
	 * The SMS intent uses an smsto: URI built from the formatted number, not from the raw text.
	 */
	private void setSendMessageButton(View view) {
    	if (view != null) {
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(Intent.ACTION_SENDTO);

					intent.setData(Uri.fromParts("smsto",
							new PhoneNumber(_numberEdit.getText().toString()).getFormattedNumber(), null));

					startActivity(intent);
				}
			});
    	}
	}

    /**
     * Both dialog paths, new contact and add to existing contact, start their intents with
     * SAVE_CONTACT_RESULT so that onActivityResult refreshes suggestions on return.
     */
    private void setSaveContactButton(View view) {
    	if (view != null) {
    		view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new SaveContactDialog(getActivity(), getCurrentNumber().getFormattedNumber()) {
						@Override
						protected void newContact(Intent intent) {
							startActivityForResult(intent, SAVE_CONTACT_RESULT);
						}
						
						@Override
						protected void addContact(Intent intent) {
							startActivityForResult(intent, SAVE_CONTACT_RESULT);
						}
					}.show();
				}
			});
    	}
	}
	
	/**
	 * Nothing is attached if the button is missing or the edit is not yet bound.
	 */
	private void setEraseButton(int buttonID) {
		View view = getView().findViewById(buttonID);
		if (view != null && _numberEdit != null) {
			view.setOnClickListener(new View.OnClickListener() {
				
				@SuppressLint("InlinedApi")
				@Override
				public void onClick(View v) {
					// The haptic call sits in a try block so any exception from it is swallowed
					// and the erase still runs.
					try {
						v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
					} catch (Exception e) {
					}
					
					int pos = getEditPosition();
					
					// Deletes the single character before the cursor; at position 0 there is
					// nothing before it, so nothing is deleted.
					if (pos > 0) {
						_numberEdit.getEditableText().delete(pos - 1, pos);
					}
				}
			});
			
			view.setOnLongClickListener(new View.OnLongClickListener() {				
				@Override
				public boolean onLongClick(View v) {
					// A long press clears the whole number, and returning true stops a normal
					// click from also firing.
					_numberEdit.getEditableText().clear();
					return true;
				}
			});
	}
	}
	
	private void setDialerButtons() {
		// Inserts the key's title at the cursor position from getEditPosition, so typing follows
		// the cursor rather than always appending.
		mDialerListener = new DialerButton.OnDialerClickListener() {
			
			@Override
			public void onDialerClickListener(DialerButton button, String title, String label) {
				int pos = getEditPosition();
				
				if (pos >= 0) {
					_numberEdit.getEditableText().insert(pos, title);
				}
			}
		};
		
		((DialerButton)getView().findViewById(R.id.dialerBtn1)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn2)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn3)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn4)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn5)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn6)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn7)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn8)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn9)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtn0)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtnP)).setOnDialerClickListener(mDialerListener);
		((DialerButton)getView().findViewById(R.id.dialerBtnHash)).setOnDialerClickListener(mDialerListener);
		
		// Long-pressing 0 inserts "+" at the cursor, and returning true keeps the ordinary click
		// from adding a "0" as well.
		getView().findViewById(R.id.dialerBtn0).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				int pos = getEditPosition();
				
				if (pos >= 0) {
					_numberEdit.getEditableText().insert(pos, "+");
				}
				return true;
			}
		});
		
		// Long-pressing the hash key asks for the next style through toggleStyle.
		getView().findViewById(R.id.dialerBtnHash).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				toggleStyle();
				return true;
			}
		});
	}
	
	/**
	 * Computes the next style ID and only asks the listener to change the style; it never calls
	 * applyStyle itself, so nothing changes without a listener. IDs cycle 1 to 11: 5 gives 6 and
	 * 11 wraps to 1. Exceptions thrown by the listener are swallowed.
	 */
	private void toggleStyle() {
		int value;
		if (mDialerStyle.getStyleID() != DialerStyle.STYLES_COUNT) {
			value = mDialerStyle.getStyleID() + 1;
		} else {
			value = 1;
		}
				
		if (mStyleChangeRequestListener != null) {
			try {
				mStyleChangeRequestListener.onStyleChangeRequested(value);
			} catch (Exception e) {}
		}
	}
	
	private void setLeftControlButton() {
		mLeftButton.setButtonImage(R.drawable.btn_dialer_contacts_white, R.string.dialer_contacts);
		// In dialer mode a click opens the system contact picker, whose result comes back under
		// PICK_CONTACT_RESULT.
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mDialerMode == DialerMode.DialerMode) {
					Intent contactsPickerIntent = new Intent(Intent.ACTION_PICK, 
		                    ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(contactsPickerIntent, PICK_CONTACT_RESULT);
				} else {
					switchToDialerMode();
				}
			}
		});
	}
	
    private void setRightControlButton() {
		// Sets the initial label, which the text watcher later updates on every change.
		mRightButton.setButtonLabel("$", shouldListAllPricesOnTariffClick() ? R.string.tariff_menu_all_prices : R.string.dialer_check_tariff);
		mRightButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes the same length-based flag that picks the label, together with a fresh
				// PhoneNumber of the current text.
				if (_tariffClickListener != null) {
					_tariffClickListener.onControlClick(shouldListAllPricesOnTariffClick(), getCurrentNumber());
				}
			}
		});
	}

	private void setControlButtons(int callButtonResId) {
		getView().findViewById(callButtonResId).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_callClickListener != null) {
					// The call button always passes true as the listAllPrices flag.
					_callClickListener.onControlClick(true, getCurrentNumber());
				}
			}
		});
		getView().findViewById(callButtonResId).setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				boolean result = true;
				// Returns false when no long-click listener is set, so the system may deliver a
				// normal click afterwards.
				if (_callLongClickListener == null) {
					result = false;
				} else {
					_callLongClickListener.onControlLongClick(true, getCurrentNumber());
				}
				return result;
			}
		});
	}
	
	private void setListView() {
        final ListView lv = (ListView) getView().findViewById(R.id.dialerSuggestionList);
        
        // isSelectable is false, so the footer buttons handle their own clicks and do not count as
        // list items.
        lv.addFooterView(mFooterView, null, false);
        
        lv.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
                if(scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
                    
                	boolean shouldSwitch = false;
                	
                    try{
                    	// The list's adapter includes the footer in its count, so this needs at
                    	// least two suggestions (2 + 1 footer = 3 > 2); with none, the count is 1
                    	// and the mode stays unchanged.
                    	if (view.getAdapter().getCount() > 2) {
                    		shouldSwitch = true;
                    	}
                    } catch (Exception e) {}

                    
                    if (shouldSwitch) {
                    	// Starting a touch scroll over enough rows hides the pad so the list can
                    	// use the whole screen.
                    	switchToContactsMode(false);
                    }
                }
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        		Adapter listAdapter = parent.getAdapter();
        		if (listAdapter != null) {
        			// Positions refer to the wrapped adapter; the footer's item is not a
        			// SuggestionItem, so it falls through the instanceof check and is ignored.
        			Object item = listAdapter.getItem(position);
        			if (item instanceof SuggestionItem) {
        				SuggestionItem si = (SuggestionItem)item;
        				final List<SuggestionItem.PhoneNumberItem> sipnis = si.getItemNumbers();
        				
        				// One number is used directly, several open a single-choice dialog with
        				// nothing preselected (-1), and none shows a toast.
        				if (sipnis.size() > 0) {
        					if (sipnis.size() > 1) {
        						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        						
        						ArrayAdapter<SuggestionItem.PhoneNumberItem> adapter = new ArrayAdapter<SuggestionItem.PhoneNumberItem>(getActivity(), 
        								android.R.layout.simple_dropdown_item_1line, 
        								android.R.id.text1,
        								sipnis);
        						DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
        							
        							@Override
        							public void onClick(DialogInterface dialog, int which) {
        								// setNumber replaces the whole text with the chosen
        								// number, and the fragment then returns to the pad if it
        								// was in contacts mode.
        								setNumber(sipnis.get(which).getPhone());
        								if (mDialerMode == DialerMode.ContactsMode) {
                        					switchToDialerMode();
                        				}
        								dialog.dismiss();
        							}
        						};
        						
        						builder.setSingleChoiceItems(adapter, -1, listener).create().show();
        					} else {
        						setNumber(sipnis.get(0).getPhone());
        						if (mDialerMode == DialerMode.ContactsMode) {
                    				switchToDialerMode();
                    			}
        					}
        				} else {
        					Toast.makeText(view.getContext(), R.string.dialer_contact_no_numbers, Toast.LENGTH_LONG).show();
        				}
        			}
        		}
        	}
        });
	
	}
	
	/**
	 * Choosing a country replaces the whole text with "+" and its phone code, so code 44 gives
	 * "+44" whatever was typed before, with the cursor at the end.
	 */
	private void setCountriesButton(int countriesButtonId) {
		_countryButton = (CountryButton)getView().findViewById(countriesButtonId);
		
		_countryButton.setOnCountrySelectedListener(new CountryButton.OnCountrySelectedListener() {
			
			@Override
			public void onCountrySelected(CountryInfo selectedCountry) {
				String newPrefix = "+" +  selectedCountry.getPhoneCode();
					_numberEdit.setText(newPrefix);
					_numberEdit.setSelection(_numberEdit.length());
				}
		});
	}

	public PhoneNumber getCurrentNumber() {
		// Returns a new PhoneNumber on each call, wrapping the empty string while the edit is not
		// yet bound.
		return _numberEdit == null ? new PhoneNumber("") : new PhoneNumber(_numberEdit.getText().toString());
	}
	
	/**
	 * Fires onNumberChanged right away so the new listener learns the current number; before the
	 * view exists that call only records an empty number, which is replayed later.
	 */
	public void setOnNumberChangedListener(OnNumberChangedListener listener) {
		_numberListener = listener;
		onNumberChanged(getCurrentNumber());
	}

	public void setCallButtonListener(OnControlClickListener listener) {
		_callClickListener = listener;
	}

	public void setCallButtonLongListener(OnControlLongClickListener listener) {
		_callLongClickListener = listener;
	}
	
	public void setTariffButtonListener(OnControlClickListener listener) {
		_tariffClickListener = listener;
	}

    /**
     * Resolves the string through the view's context and delegates to the String overload; before
     * the view exists only the ID is stored.
     */
    public void setCallButtonTitle(int titleID) {
    	if (getView() == null) {
    		// setup is delayed
    		mPreSetCallButtonTitleID = titleID;
    	} else {
    		setCallButtonTitle(getView().getContext().getString(titleID));
    	}
    }
    
    /**
     * Before the view exists only the latest title is kept for onViewCreated.
     */
    public void setCallButtonTitle(String title) {
    	if (getView() == null) {
    		// setup is delayed
    		mPreSetCallButtonTitle = title;
    	} else {
    		TextView tv = (TextView)getView().findViewById(R.id.dialerBtnCall);
    		tv.setText(title);
    	}
    }
    
    /**
     * Fills in the prefix only when the edit is empty or holds exactly "+": "+" with code 44
     * becomes "+44", while "+1555" is left as it is.
     */
    public void onCountryInfoUpdated(CountryInfo countryInfo) {
    	if (getView() == null) {
    		// view is not yet created, delay setup
    		mPresetCountryInfo = countryInfo;
    	} else {
        	if ((_numberEdit.length() == 0) || _numberEdit.getText().toString().equalsIgnoreCase("+")) {
        		String newPrefix = "+" +  countryInfo.getPhoneCode();
        		_numberEdit.setText(newPrefix);
        		_numberEdit.setSelection(_numberEdit.length());
        	}
    	}
    }
    
    /**
     * The central reaction to every text change. It enables the call button only when the
     * formatted number is non-empty. It filters suggestions only once the raw input is longer than
     * 3 characters: "+44" (3 chars) sends an empty constraint, while "+441" sends the typed
     * number. It then notifies the external listener and updates the country flag from the current
     * text. Before the view exists, only the latest number is kept and replayed from
     * onViewCreated.
     */
    private void onNumberChanged(PhoneNumber phoneNumber) {
    	if (getView() == null) {
    		// view is not yet created, delay setup
    		mPreSetOnNumberChanged = phoneNumber;
    	} else {
        	// For example an empty edit disables the call button, and the first digit typed
        	// enables it.
        	_dialerBtnCall.setEnabled(phoneNumber.getFormattedNumber().length() > 0);

        	final String constraint;
        	// Length is checked on the source text, and the constraint is the edit's own text
        	// (the formatted form may gain a "+", which no name matches). The two are the same
        	// whenever this is called from the text watcher.
        	if (phoneNumber.getSourceNumber().length() > 3) {
        		constraint = getCurrentNumber().getSourceNumber();
        	} else {
        		constraint = "";
        	}
        	// The second argument is false for every refresh made from this method.
        	mSuggestionManager.refreshForDigiAlphaConstraint(constraint, false);
        	
        	// With no listener set, the resulting exception is swallowed here, as is any exception
        	// the listener throws.
        	try {
        		_numberListener.onNumberChanged(phoneNumber);
        	} catch(Exception e) {}

        	// The flag follows the typed prefix, looked up from the formatted form of the current
        	// text.
        	_countryButton.setCountry(CountriesInfo.getCountryInfo(getActivity(), getCurrentNumber().getFormattedNumber()));
    	}
    }

	/**
	 * Called by SuggestionManager with the matches and the two patterns, which the adapter
	 * receives for each row. An empty list clears the adapter while the footer stays; a non-empty
	 * list gets a new adapter themed light or dark from the current style.
	 */
	@Override
	public void suggestionsUpdated(List<SuggestionItem> suggestions, Pattern constraintNamePattern, Pattern constraintNumberPattern) {
    	
		int suggestionsCount = suggestions.size();
		
		ListView suggestionsList;
		
		// Once getView() is null, the lookup throws and the update is skipped.
		try {
			suggestionsList = ((ListView) getView().findViewById(R.id.dialerSuggestionList));
		} catch (Exception e) {
			// If View is not found, then let's not update it
			return;
		}
		
		if (suggestionsCount == 0) {
			suggestionsList.setAdapter(null);
		} else {
			mCurrentAdapter = new SuggestionAdapter(getActivity(), suggestions, constraintNamePattern, constraintNumberPattern, 
					mDialerStyle != null && mDialerStyle.isLight() ? SuggestionAdapter.Theme.LIGHT_THEME : SuggestionAdapter.Theme.DARK_THEME);


			suggestionsList.setAdapter(mCurrentAdapter);
		}
        // Refreshed after each update so the footer buttons match the current text.
        setSuggestionButtonsVisibility();
	}
	
    /**
     * Both footer buttons are hidden while the raw text is empty and shown for any typed
     * character, whatever the suggestions are.
     */
    private void setSuggestionButtonsVisibility() {
    	if (getCurrentNumber().getSourceNumber().length() == 0) {
    		mSaveContactButton.setVisibility(View.GONE);
    		mSendSMSButton.setVisibility(View.GONE);
    	} else {
    		mSaveContactButton.setVisibility(View.VISIBLE);
    		mSendSMSButton.setVisibility(View.VISIBLE);
    	}
    }
    
	public static interface OnNumberChangedListener {
		public void onNumberChanged(PhoneNumber number);
	}
	
	/**
	 * listAllPrices is true from the call button and from the tariff button's length rule, which
	 * is true under 6 characters.
	 */
	public static interface OnControlClickListener {
		public void onControlClick(boolean listAllPrices, PhoneNumber number);
	}
	
	public static interface OnControlLongClickListener {
		public void onControlLongClick(boolean listAllPrices, PhoneNumber number);
	}
	
	public static interface OnStyleChangeRequestListener {
		public void onStyleChangeRequested(int styleId);
	}
	
	
	/**
	 * Holds the resource IDs for one theme plus three lazily built colour lists. The instances are
	 * static, so each cached list is built once from the first Context passed in and reused for
	 * the life of the class.
	 */
	public static class DialerStyle {

		/**
		 * 00 is an octal literal equal to 0; no instance uses it, and styleByID maps it to
		 * DARK_STYLE through its default case.
		 */
		public static final int DEFAULT_STYLE_ID = 00;
		public static final int DARK_STYLE_ID = 1;
		public static final int LIGHT_STYLE_ID = 2;
		public static final int ORANGE_STYLE_ID = 3;
		public static final int ORANGE_STYLE_LIGHT_ID = 4;
		public static final int YELLOW_STYLE_ID = 5;
		public static final int YELLOW_STYLE_LIGHT_ID = 6;
		public static final int RED_STYLE_ID = 7;
		public static final int RED_STYLE_LIGHT_ID = 8;
		public static final int BLUE_STYLE_ID = 9;
		public static final int GREEN_STYLE_ID = 10;
		public static final int GREEN_STYLE_LIGHT_ID = 11;
		
		/**
		 * Equals the highest ID (11) and is the wrap point in toggleStyle; this holds only while
		 * IDs run 1 to 11 without gaps, so a style added after 11 needs this constant changed too.
		 */
		public static final int STYLES_COUNT = GREEN_STYLE_LIGHT_ID;
		
		
		public static final String SETTINGS_KEY = "DialerFragment.DialerStyle.SETTINGS_KEY";
		
		private int mStyleID;
		
		// Name
		private int mNameResID;
		
		// IsLight flag
		private boolean mIsLight;
		
		// Background
		private int mBackgroundColorRes;
		
		// Contacts
		private int mContactBackgroundColorRes;
		private int mDividerColorRes;
		private int mContactButtonBackgroundRes;
		private int mContactButtonTextColorRes;
		
		// Edit
		private int mPrimaryTextColorRes;
		
		// DialerButtons
		private int mDialerMainColorRes;
		private int mDialerMainPressedColorRes;
		private int mDialerSecondaryColorRes;
		private int mDialerSecondaryPressedColorRes;
		private int mDialerCallColorRes;
		private int mDialerCallPressedColorRes;
		private int mDialerButtonBackgroundRes;
		
		
		private int mDialerCallButtonBackgroundRes;
		
		/**
		 * Arguments are positional: after the light flag, the first colour becomes the main
		 * background, the second the contacts background and the third the divider, then come the
		 * contact-button and pad resources in constructor order.
		 */
		public static final DialerStyle DARK_STYLE = new DialerStyle(DARK_STYLE_ID, R.string.dialer_style_dark, false,
				R.color.dialer_divider_dark,
				
				R.color.dialer_background_dark,

				R.color.dialer_divider_dark,
				R.drawable.dialer_rounded_button_bg_dark,
				R.color.dialer_rounded_button_text_color_dark,

				R.color.dialer_primary_text_default_dark,
				
				R.color.dialer_pad_primary_text_default_dark,
				R.color.dialer_pad_primary_text_pressed_dark,

				R.color.dialer_pad_secondary_text_default_dark, 
				R.color.dialer_pad_secondary_text_pressed_dark,
				
				R.color.dialer_pad_call_text_default_dark, 
				R.color.dialer_pad_call_text_pressed_dark,
				
				R.drawable.dialer_button_bg_dark,
				R.drawable.dialer_button_bg_green);
		
		public static final DialerStyle LIGHT_STYLE = new DialerStyle(LIGHT_STYLE_ID, R.string.dialer_style_light, true, 
				R.color.dialer_dialpad_divider_light,

				R.color.dialer_background_light,
				
				R.color.dialer_divider_light,
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,
				
				R.color.dialer_primary_text_default_light, 

				R.color.dialer_pad_primary_text_default_light,
				R.color.dialer_pad_primary_text_pressed_light,

				R.color.dialer_pad_secondary_text_default_light, 
				R.color.dialer_pad_secondary_text_pressed_light,

				R.color.dialer_pad_call_text_default_light, 
				R.color.dialer_pad_call_text_pressed_light,
				
				R.drawable.dialer_button_bg_light,
				R.drawable.dialer_button_bg_green);
		
		public static final DialerStyle ORANGE_STYLE = new DialerStyle(ORANGE_STYLE_ID, R.string.dialer_style_orange, false,
				R.color.dialer_divider_orange,

				R.color.dialer_background_orange,
				
				R.color.dialer_divider_orange,				
				R.drawable.dialer_rounded_button_bg_dark,				
				R.color.dialer_rounded_button_text_color_dark,
				
				R.color.dialer_primary_text_default_orange, 
				
				R.color.dialer_pad_primary_text_default_orange,
				R.color.dialer_pad_primary_text_pressed_orange, 
				
				R.color.dialer_pad_secondary_text_default_orange,
				R.color.dialer_pad_secondary_text_pressed_orange,

				R.color.dialer_pad_call_text_default_orange,
				R.color.dialer_pad_call_text_pressed_orange,
				
				R.drawable.dialer_button_bg_orange,
				R.drawable.dialer_call_button_bg_orange);

		public static final DialerStyle ORANGE_STYLE_LIGHT = new DialerStyle(ORANGE_STYLE_LIGHT_ID, R.string.dialer_style_orange_light, true,
				R.color.dialer_divider_orange,

				R.color.dialer_background_light,
				
				R.color.dialer_divider_orange,				
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,

				R.color.dialer_primary_text_default_light, 

				R.color.dialer_pad_primary_text_default_orange,
				R.color.dialer_pad_primary_text_pressed_orange, 

				R.color.dialer_pad_secondary_text_default_orange,
				R.color.dialer_pad_secondary_text_pressed_orange,

				R.color.dialer_pad_call_text_default_orange, 
				R.color.dialer_pad_call_text_pressed_orange,
				
				R.drawable.dialer_button_bg_orange,
				R.drawable.dialer_call_button_bg_orange);
		
		public static final DialerStyle YELLOW_STYLE = new DialerStyle(YELLOW_STYLE_ID, R.string.dialer_style_yellow, false,
				R.color.dialer_divider_yellow,

				R.color.dialer_background_yellow,
				
				R.color.dialer_divider_yellow,
				R.drawable.dialer_rounded_button_bg_dark,
				R.color.dialer_rounded_button_text_color_dark,

				R.color.dialer_primary_text_default_yellow, 
				
				R.color.dialer_pad_primary_text_default_yellow,
				R.color.dialer_pad_primary_text_pressed_yellow, 
				
				R.color.dialer_pad_secondary_text_default_yellow,
				R.color.dialer_pad_secondary_text_pressed_yellow,

				R.color.dialer_pad_call_text_default_yellow,
				R.color.dialer_pad_call_text_pressed_yellow,
				
				R.drawable.dialer_button_bg_yellow,
				R.drawable.dialer_call_button_bg_yellow);
		
		public static final DialerStyle YELLOW_STYLE_LIGHT = new DialerStyle(YELLOW_STYLE_LIGHT_ID, R.string.dialer_style_yellow_light, true,
				R.color.dialer_divider_yellow,

				R.color.dialer_background_light,
				
				R.color.dialer_divider_yellow,
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,
				
				R.color.dialer_primary_text_default_light, 

				R.color.dialer_pad_primary_text_default_yellow,
				R.color.dialer_pad_primary_text_pressed_yellow, 
				
				R.color.dialer_pad_secondary_text_default_yellow,
				R.color.dialer_pad_secondary_text_pressed_yellow,
				
				R.color.dialer_pad_call_text_default_yellow,
				R.color.dialer_pad_call_text_pressed_yellow,
				
				R.drawable.dialer_button_bg_yellow,
				R.drawable.dialer_call_button_bg_yellow);
		
		public static final DialerStyle RED_STYLE = new DialerStyle(RED_STYLE_ID, R.string.dialer_style_red, false,
				R.color.dialer_divider_red,
				
				R.color.dialer_background_red,
				
				R.color.dialer_divider_red,
				R.drawable.dialer_rounded_button_bg_dark,				
				R.color.dialer_rounded_button_text_color_dark,
				
				R.color.dialer_primary_text_default_red,
				
				R.color.dialer_pad_primary_text_default_red, 
				R.color.dialer_pad_primary_text_pressed_red, 
				
				R.color.dialer_pad_secondary_text_default_red, 
				R.color.dialer_pad_secondary_text_pressed_red, 
				
				R.color.dialer_pad_call_text_default_red, 
				R.color.dialer_pad_call_text_pressed_red,
				
				R.drawable.dialer_button_bg_red,
				R.drawable.dialer_call_button_bg_red);
		
		public static final DialerStyle RED_STYLE_LIGHT = new DialerStyle(RED_STYLE_LIGHT_ID, R.string.dialer_style_red_light, true,
				R.color.dialer_divider_red,

				R.color.dialer_background_light,
				
				R.color.dialer_divider_red,
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,
				
				R.color.dialer_primary_text_default_light, 
				
				
				R.color.dialer_pad_primary_text_default_red, 
				R.color.dialer_pad_primary_text_pressed_red, 
				
				R.color.dialer_pad_secondary_text_default_red,
				R.color.dialer_pad_secondary_text_pressed_red,
				
				R.color.dialer_pad_call_text_default_red, 
				R.color.dialer_pad_call_text_pressed_red,
				
				R.drawable.dialer_button_bg_red, 
				R.drawable.dialer_call_button_bg_red);
		
		/**
		 * The blue style is flagged light, so it uses the light icons, the light country button
		 * theme and the light adapter theme over its blue background.
		 */
		public static final DialerStyle BLUE_STYLE = new DialerStyle(BLUE_STYLE_ID, R.string.dialer_style_blue, true,
				R.color.dialer_dialpad_divider_blue,
				
				R.color.dialer_background_blue,
				
				R.color.dialer_divider_blue,
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,

				R.color.dialer_primary_text_default_light, 
				
				R.color.dialer_pad_primary_text_default_blue,
				R.color.dialer_pad_primary_text_pressed_blue, 

				R.color.dialer_pad_secondary_text_default_blue, 
				R.color.dialer_pad_secondary_text_pressed_blue, 
				
				R.color.dialer_pad_call_text_default_blue, 
				R.color.dialer_pad_call_text_pressed_blue,
				
				R.drawable.dialer_button_bg_blue,
				R.drawable.dialer_call_button_bg_blue);
		
		public static final DialerStyle GREEN_STYLE = new DialerStyle(GREEN_STYLE_ID, R.string.dialer_style_green, false,
				R.color.dialer_dialpad_divider_green,
				
				R.color.dialer_background_green,
				
				R.color.dialer_divider_green,
				R.drawable.dialer_rounded_button_bg_dark,
				R.color.dialer_rounded_button_text_color_dark,
				
				R.color.dialer_primary_text_default_dark, 

				R.color.dialer_pad_primary_text_default_green,
				R.color.dialer_pad_primary_text_pressed_green,
				
				R.color.dialer_pad_secondary_text_default_green, 
				R.color.dialer_pad_secondary_text_pressed_green, 
				
				R.color.dialer_pad_call_text_default_green, 
				R.color.dialer_pad_call_text_pressed_green,
				
				R.drawable.dialer_button_bg_green_dark,
				R.drawable.dialer_button_bg_green);
		
		public static final DialerStyle GREEN_STYLE_LIGHT = new DialerStyle(GREEN_STYLE_LIGHT_ID, R.string.dialer_style_green_light, true,
				R.color.dialer_dialpad_divider_green_light,
				
				R.color.dialer_background_green_light,
				
				R.color.dialer_divider_green_light,
				R.drawable.dialer_rounded_button_bg_light,
				R.color.dialer_rounded_button_text_color_light,
				
				R.color.dialer_primary_text_default_light, 

				R.color.dialer_pad_primary_text_default_green_light,
				R.color.dialer_pad_primary_text_pressed_green_light,
				
				R.color.dialer_pad_secondary_text_default_green_light, 
				R.color.dialer_pad_secondary_text_pressed_green_light, 
				
				R.color.dialer_pad_call_text_default_green_light, 
				R.color.dialer_pad_call_text_pressed_green_light,
				
				R.drawable.dialer_button_bg_green_light, 
				R.drawable.dialer_call_button_bg_green_light);
		
    /**
     * Any ID without a case, including 0, falls back to DARK_STYLE.
     */
    public static DialerStyle styleByID(int styleID) {
        switch (styleID) {
        case LIGHT_STYLE_ID:
            return LIGHT_STYLE;
        case DARK_STYLE_ID:
            return DARK_STYLE;
        case ORANGE_STYLE_ID:
            return ORANGE_STYLE;
        case ORANGE_STYLE_LIGHT_ID:
            return ORANGE_STYLE_LIGHT;
        case YELLOW_STYLE_ID:
            return YELLOW_STYLE;
        case YELLOW_STYLE_LIGHT_ID:
            return YELLOW_STYLE_LIGHT;
        case RED_STYLE_ID:
            return RED_STYLE;
        case RED_STYLE_LIGHT_ID:
            return RED_STYLE_LIGHT;
        case BLUE_STYLE_ID:
            return BLUE_STYLE;
        case GREEN_STYLE_ID:
            return GREEN_STYLE;
        case GREEN_STYLE_LIGHT_ID:
            return GREEN_STYLE_LIGHT;
        default:
            return DARK_STYLE;
        }
    }
		
		/**
		 * Private, so the eleven constants above are the only instances.
		 */
		private DialerStyle(int styleID, int nameResID, boolean isLight,
				int backgroundColorRes,
				int contactsBackgroundColorRes, int dividerColorRes,
				// -------------------
				int contactButtonBackgroundRes, int contactButtonTextColorRes,
				// -------------------
				int primaryTextColorRes,
				int dialerMainColorRes, int dialerMainPressedColorRes,
				// -------------------
				int dialerSecondaryColorRes,
				int dialerSecondaryPressedColorRes,
				// -------------------
				int dialerCallColorRes, int dialerCallPressedColorRes,
				int dialerButtonBackgroundRes, int dialerCallButtonBackgroundRes) {
			
			mStyleID = styleID;
			
			mNameResID = nameResID;
			
			mIsLight = isLight;
			
			mBackgroundColorRes = backgroundColorRes;
			
			
			mDividerColorRes = dividerColorRes;
			mContactBackgroundColorRes = contactsBackgroundColorRes;
			
			mContactButtonBackgroundRes = contactButtonBackgroundRes;
			mContactButtonTextColorRes = contactButtonTextColorRes;
			
			mPrimaryTextColorRes = primaryTextColorRes;
			
			mDialerMainColorRes = dialerMainColorRes;
			mDialerMainPressedColorRes = dialerMainPressedColorRes;
			mDialerSecondaryColorRes = dialerSecondaryColorRes;
			mDialerSecondaryPressedColorRes = dialerSecondaryPressedColorRes;
			mDialerCallColorRes = dialerCallColorRes;
			mDialerCallPressedColorRes = dialerCallPressedColorRes;
			
			mDialerButtonBackgroundRes = dialerButtonBackgroundRes;
			mDialerCallButtonBackgroundRes = dialerCallButtonBackgroundRes;
		}
		
		public int getStyleID() {
			return mStyleID;
		}
		
		public int getNameResID() {
			return mNameResID;
		}
		
		public boolean isLight() {
			return mIsLight;
		}
		
		public int backgroundColorRes() {
			return mBackgroundColorRes;
		}
		
		public int contactBackgroundColorRes() {
			return mContactBackgroundColorRes;
		}
		
		public int getDividerColorRes() {
			return mDividerColorRes;
		}
		
		public int contactButtonBackgroundRes() {
			return mContactButtonBackgroundRes;
		}
		
		public int contactButtonTextColorRes() {
			return mContactButtonTextColorRes;
		}
		
		public int textColorRes() {
			return mPrimaryTextColorRes;
		}
		
		/**
		 * Built on the first call and then returned for any later Context.
		 */
		private ColorStateList mCachedMainTextCSL = null;
		
		public ColorStateList dialerMainTextColor(Context context) {
			ColorStateList result;
			
			if (mCachedMainTextCSL != null) {
				result = mCachedMainTextCSL;
			} else {
				// Order matters: a ColorStateList uses the first row whose states match, and the
				// empty row matches every state, so it must come after the pressed row or the
				// pressed colour would never show.
				int[][] states = new int[][]{
					new int[]{android.R.attr.state_pressed},
					new int[]{
					}
				};
				
				// Colours are listed in the same order as the state rows: the pressed colour
				// first, then the normal colour.
				int[] colors = new int[]{
						context.getResources().getColor(mDialerMainPressedColorRes),
						context.getResources().getColor(mDialerMainColorRes)
				};
				
				mCachedMainTextCSL = new ColorStateList(states, colors);
				
				result = mCachedMainTextCSL;					
			}
			
			return result;
		}
		
		/**
		 * Built and cached the same way as the main list, from the secondary pressed and normal
		 * colours.
		 */
		private ColorStateList mCachedSecondaryTextCSL = null;
		
		public ColorStateList dialerSecondaryTextColor(Context context) {
			ColorStateList result;
			
			if (mCachedSecondaryTextCSL != null) {
				result = mCachedSecondaryTextCSL;
			} else {
				int[][] states = new int[][]{
					new int[]{android.R.attr.state_pressed},
					new int[]{
					}
				};
				
				int[] colors = new int[]{
						context.getResources().getColor(mDialerSecondaryPressedColorRes),
						context.getResources().getColor(mDialerSecondaryColorRes)
				};
				
				mCachedSecondaryTextCSL = new ColorStateList(states, colors);
				
				result = mCachedSecondaryTextCSL;					
			}
			
			return result;
		}
		
		/**
		 * This list also feeds applyStyleToCallButton, which reads its pressed and default colours
		 * to tint the call icon.
		 */
		private ColorStateList mCachedCallTextCSL = null;
		
		public ColorStateList dialerCallTextColor(Context context) {
			ColorStateList result;
			
			if (mCachedCallTextCSL != null) {
				result = mCachedCallTextCSL;
			} else {
				int[][] states = new int[][]{
					new int[]{android.R.attr.state_pressed},
					new int[]{
					}
				};
				
				int[] colors = new int[]{
						context.getResources().getColor(mDialerCallPressedColorRes),
						context.getResources().getColor(mDialerCallColorRes)
				};
				
				mCachedCallTextCSL = new ColorStateList(states, colors);
				
				result = mCachedCallTextCSL;					
			}
			
			return result;
		}
		
		public int dialerButtonBackgroundRes() {
			return mDialerButtonBackgroundRes;
		}
		
		public int dialerCallButtonBackgroundRes() {
			return mDialerCallButtonBackgroundRes;
		}
	}
}
