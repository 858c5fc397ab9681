package com.calsatra.example;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.agimind.widget.SlideHolder;
import com.calsatra.lib.App.AboutFragment;
import com.calsatra.lib.App.AboutMoreFromDevFragment;
import com.calsatra.lib.App.CalsatraFragmentSliderMenuActivity;
import com.calsatra.lib.App.UserinfoFragment;
import com.calsatra.lib.Dialer.DialerFragment;
import com.calsatra.lib.Dialogs.CommonSettingsDialog;
import com.calsatra.lib.R;
import com.calsatra.lib.common.PhoneNumber;
import com.calsatra.lib.fragments.DIDListCountriesFragment;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.lib.slidermenu.SliderMenuItemBalance;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The library's example host: a slider menu over a content frame that starts with the dialer.
 * Every library screen is reached from the slider menu.
 */
public class ExampleHostActivity extends CalsatraFragmentSliderMenuActivity
		implements CalsatraFragmentSliderMenuActivity.BuyNumberDelegate {

	/**
	 * Tag under which the dialer is found again after the activity is recreated.
	 */
	private static final String DIALER_TAG = "dialer";
	private SlideHolder mSlideHolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.example_host);
		mSlideHolder = (SlideHolder) findViewById(R.id.exampleSlideHolder);
		findViewById(R.id.exampleMenuToggle).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSlideHolder.toggle();
			}
		});

		// On first creation the dialer is added. After recreation the fragment manager has already
		// restored it, so it is looked up by tag instead of being added a second time.
		DialerFragment dialer;
		if (savedInstanceState == null) {
			dialer = new DialerFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.exampleContentFrame, dialer, DIALER_TAG).commit();
		} else {
			dialer = (DialerFragment) getSupportFragmentManager().findFragmentByTag(DIALER_TAG);
		}
		// The restored dialer is a new object, so its style and listeners are set again on every
		// creation. The style id comes from preferences, with 0 when none has been saved.
		dialer.applyStyle(DialerFragment.DialerStyle.styleByID(_sharedPrefs.getInt(DialerFragment.DialerStyle.SETTINGS_KEY, 0)));
		dialer.setCallButtonTitle(R.string.example_call);
		dialer.setCallButtonListener(new DialerFragment.OnControlClickListener() {
			@Override
			public void onControlClick(boolean listAllPrices, PhoneNumber number) {
				// ACTION_DIAL only opens the system dialer with the number filled in. The user
				// still places the call there.
				startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number.getFormattedNumber(), null)));
			}
		});
		dialer.setTariffButtonListener(new DialerFragment.OnControlClickListener() {
			@Override
			public void onControlClick(boolean listAllPrices, PhoneNumber number) {
				// The tariff button asks either for the full price list or for the price of the
				// number entered.
				if (listAllPrices) {
					showAllPrices();
				} else {
					getApi().getTariff(ExampleHostActivity.this, number, null, R.string.tariff_country_price_per_minute_label);
				}
			}
		});
		dialer.setOnStyleChangeRequestListener(new DialerFragment.OnStyleChangeRequestListener() {
			@Override
			public void onStyleChangeRequested(int styleId) {
				setDialerStyle(styleId);
			}
		});
		getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
			@Override
			public void onBackStackChanged() {
				// An empty back stack means only the dialer is showing, so the title goes back to
				// the app name.
				if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
					setQuasiActionBatTitle(getString(R.string.example_app_name));
				}
			}
		});
	}

	private void setDialerStyle(int styleId) {
		// The style is saved first so it outlives this instance. The dialer is styled now only if
		// it is present.
		_sharedPrefs.edit().putInt(DialerFragment.DialerStyle.SETTINGS_KEY, styleId).commit();
		DialerFragment dialer = (DialerFragment) getSupportFragmentManager().findFragmentByTag(DIALER_TAG);
		if (dialer != null) dialer.applyStyle(DialerFragment.DialerStyle.styleByID(styleId));
	}

	/** Shows a fragment in the content frame above the dialer; a root fragment replaces the whole stack. */
	private void showContent(Fragment f, String title, boolean isRoot) {
		FragmentManager fm = getSupportFragmentManager();
		// Popping with a null name and POP_BACK_STACK_INCLUSIVE removes every entry, back to the
		// bare dialer.
		if (isRoot) fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		// Each screen goes on the back stack, so Back returns to the screen before it. A null
		// title keeps the current one.
		fm.beginTransaction().replace(R.id.exampleContentFrame, f).addToBackStack(null).commit();
		if (title != null) setQuasiActionBatTitle(title);
	}

	@Override
	public void onBackPressed() {
		// When close() returns true, Back is used up by closing the slider menu.
		if (mSlideHolder.close()) return;
		Fragment f = getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame);
		// A false result from the dialer's onBackPressed consumes Back here. A true result lets
		// the activity handle it.
		if (f instanceof DialerFragment && !((DialerFragment) f).onBackPressed()) return;
		super.onBackPressed();
	}

	@Override
	protected List<SliderMenuItem> getSliderMenuItems() {
		// Items appear in the menu in the order they are added here.
		List<SliderMenuItem> items = new ArrayList<SliderMenuItem>();
		items.add(new SliderMenuItem.Builder(this).setLabel(getString(R.string.example_dialer))
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The dialer entry clears the whole back stack instead of adding a
						// fragment.
						getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
						getSlideHolder().close();
					}
				}).build());
		items.add(getCommonMenuItemProfileInfo());
		items.add(new SliderMenuItemBalance(this));
		items.add(getCommonMenuItemRecharge());
		items.add(getCommonMenuItemAllPrices());
		items.add(getCommonMenuItemBuyNumber(getString(R.string.example_buy_number), this));
		items.add(new SliderMenuItem.Builder(this).setLabel(getString(R.string.example_did_prices))
				.setIconResID(R.drawable.slider_menu_tariffs)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showContent(new DIDListCountriesFragment(), getString(R.string.example_did_prices), false);
						getSlideHolder().close();
					}
				}).build());
		items.add(getCommonMenuItemNotifications());
		items.add(getCommonMenuItemCalsatraCommonHeader());
		items.add(getCommonMenuItemSettings());
		items.add(getCommonMenuItemSwitchStyle());
		items.add(getCommonMenuItemAbout());
		items.add(getCommonMenuItemMoreFromCalsatra());
		return items;
	}

	@Override
	protected void onStylePickerDialogSelectedItem(int position) {
		// the picker lists the dialer styles in ID order, starting at ID 1
		setDialerStyle(position + 1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogID) {
		// Built once here; onPrepareDialog refreshes it before each showing.
		if (dialogID == DIALOG_ID_SETTINGS) {
			return new CommonSettingsDialog(this, _user, _sharedPrefs);
		}
		return super.onCreateDialog(dialogID);
	}

	@Override
	protected void onPrepareDialog(int dialogID, Dialog d) {
		super.onPrepareDialog(dialogID, d);
		if (dialogID == DIALOG_ID_SETTINGS) {
			// the dialog is made once: each showing lists the current user's numbers and settings
			((CommonSettingsDialog) d).refresh(this, _user, _sharedPrefs);
		}
	}

	@Override
	public void buyNumberShowFragment(Fragment fragment, String title, boolean isRoot) {
		showContent(fragment, title, isRoot);
	}

	@Override
	public void requestTitle(String title) {
		setQuasiActionBatTitle(title);
	}

	@Override
	public SlideHolder getSlideHolder() {
		return mSlideHolder;
	}

	@Override
	protected void showUserinfoFragment(UserinfoFragment f) {
		showContent(f, null, false);
	}

	@Override
	protected void showAboutFragment(AboutFragment f) {
		showContent(f, getString(R.string.about_title), false);
	}

	@Override
	protected void showMoreFromDevFragment(AboutMoreFromDevFragment f) {
		showContent(f, getString(R.string.about_more_apps_title), false);
	}

	@Override
	protected boolean isUserInfoFragmentShowing() {
		// Looks only at the fragment currently in the content frame.
		return getSupportFragmentManager().findFragmentById(R.id.exampleContentFrame) instanceof UserinfoFragment;
	}

	@Override
	protected String getSharedPreferencesName() {
		return "ExampleHostPreferences";
	}

	@Override
	protected String getAgentID() {
		return "YOUR_AGENT_ID";
	}

	@Override
	protected boolean shouldShowSplash() {
		return true;
	}

	@Override
	protected String getApplicationID() {
		return "example";
	}

	@Override
	protected AboutDialogInfo getAboutDialogInfo() {
		AboutDialogInfo info = new AboutDialogInfo();
		info.iconResID = R.drawable.ic_launcher;
		info.appNameResID = R.string.example_app_name;
		info.aboutResID = R.string.example_about;
		info.licenseResID = R.string.example_license;
		return info;
	}

	@Override
	protected Collection<PhoneNumber> getApplicationNumbers() {
		return Arrays.asList(new PhoneNumber("+15550000001"));
	}

	@Override
	protected int getAdId() {
		return 1;
	}

	@Override
	protected Collection<Integer> getPermittedPhoneTypes() {
		return Arrays.asList(1, 2);
	}

	@Override
	public String getSmsPaySendIntentId() {
		return "com.calsatra.example.SMS_PAY_SENT";
	}

	@Override
	public String getSmsPayDeliveredIntentId() {
		return "com.calsatra.example.SMS_PAY_DELIVERED";
	}

	@Override
	public String getSmsAuthSendIntentId() {
		return "com.calsatra.example.SMS_AUTH_SENT";
	}

	@Override
	public String getSmsAuthDeliveredIntentId() {
		return "com.calsatra.example.SMS_AUTH_DELIVERED";
	}
}
