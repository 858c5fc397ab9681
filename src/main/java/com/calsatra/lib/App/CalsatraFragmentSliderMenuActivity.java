/*
 * Base activity for screens that pair a sliding side menu with a title bar built from ordinary
 * layout views, here called the quasi action bar. On each resume it checks that the layout holds
 * the required views, then registers observers for notifications and login state and builds the
 * menu list from getSliderMenuItems. Back presses can be diverted to a single one-shot receiver,
 * which also switches the menu button icon. The getCommonMenuItem factories build ready-made
 * entries; most run an action and then close the slide holder. The number-purchase flow chains
 * three fragments through a BuyNumberDelegate, which decides how each fragment is displayed.
 */
package com.calsatra.lib.App;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.agimind.widget.SlideHolder;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;
import com.calsatra.lib.fragments.DIDBuyFirstStepFragment;
import com.calsatra.lib.fragments.DIDBuySecondStepFragment;
import com.calsatra.lib.fragments.PassportFragment;
import com.calsatra.lib.slidermenu.SliderMenuAdapter;
import com.calsatra.lib.slidermenu.SliderMenuItem;
import com.calsatra.lib.slidermenu.SliderMenuItemNotification;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the slide holder and decide how the user info and about fragments are shown
 * and when the user info fragment counts as showing.
 */
public abstract class CalsatraFragmentSliderMenuActivity extends CalsatraFragmentActivity {

	/**
	 * Bundle key under which onSaveInstanceState stores the current quasi action bar title text.
	 */
	protected static final String RETARDED_TITLE = "RETARDED_TITLE";
	
	/**
	 * Receives each fragment of the purchase flow with its title; isRoot is true only for the
	 * first-step fragment.
	 */
	public interface BuyNumberDelegate {
		public void buyNumberShowFragment(Fragment fragment, String tag, boolean isRoot);
	}

	/**
	 * Handler that takes over a single back press and is dropped right after it runs.
	 */
	public interface OnBackPressedReceiver {
		public void onBackPressed();
	}

	/**
	 * The menu's item click listener uses this to ignore clicks while the menu is closed, and the
	 * built-in items call close() on it after acting.
	 */
	public abstract SlideHolder getSlideHolder();

	public void requestTitle(int titleStringID) {
		requestTitle(getString(titleStringID));
	}

	/**
	 * Does nothing here; the resource-id overload resolves its string and forwards here, so
	 * overriding this one covers both.
	 */
	public void requestTitle(String title) {

	}

	protected abstract void showUserinfoFragment(UserinfoFragment f);

	protected abstract void showAboutFragment(AboutFragment f);

	protected abstract boolean isUserInfoFragmentShowing();

	protected boolean hasBackPressedReceiver() {
		return mBackPressedReceiver != null;
	}

	/**
	 * Clears the receiver without running it and restores the show-menu icon.
	 */
	public void resetOnBackPressedReceiver() {
		mBackPressedReceiver = null;
		setMenuButtonWithShowMenuIcon();
	}

	/**
	 * Only one receiver is held, so a new one replaces the old one unrun; passing null acts like
	 * resetOnBackPressedReceiver.
	 */
	public void addOnBackPressedReceiver(OnBackPressedReceiver ob) {
		mBackPressedReceiver = ob;
		if (mBackPressedReceiver != null)
			setMenuButtonWithBackpressIcon();
		else
			setMenuButtonWithShowMenuIcon();
	}

	@Override
	public void onBackPressed() {
		// With no receiver the platform default runs; otherwise the receiver consumes this press
		// and is cleared, so the next press goes to the default again.
		if (mBackPressedReceiver == null)
			super.onBackPressed();
		else {
			mBackPressedReceiver.onBackPressed();
			mBackPressedReceiver = null;
			setMenuButtonWithShowMenuIcon();
		}
	}

	/**
	 * Registered in onResume; switches the slider header between the logged-in and logged-out
	 * layouts as login state changes.
	 */
	private CalsatraFragmentActivity.UserinfoListener mMenuTitleChanger = new CalsatraFragmentActivity.UserinfoListener() {

		@Override
		public void onNewUserInfo(final CalsatraUser cu) {
			showMenuTitleLoggedIn();
		}

		@Override
		public void onUserLoggedOut() {
			showMenuTitleNotLoggedIn();
		}
	};
	
	private OnBackPressedReceiver mBackPressedReceiver = null;

	/**
	 * Shows the title bar notification icon while the manager reports new notifications and hides
	 * it otherwise.
	 */
	NotificationsManager.Observer mNotifIconObserver = new NotificationsManager.Observer() {

		@Override
		public void onNotificationsChanged(NotificationsManager nm) {
			if (nm.hasNew())
				showNotificationIcon();
			else
				hideNotificationIcon();
		}
	};

	private void showNotificationIcon() {
		// The icon view is optional in the layout, so a missing view is skipped instead of
		// failing.
		View v = findViewById(R.id.quasiActionBarNotificationIcon);
		if (v != null) {
			v.setVisibility(View.VISIBLE);
		}
	}

	private void hideNotificationIcon() {
		View v = findViewById(R.id.quasiActionBarNotificationIcon);
		if (v != null) {
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Hook run when a back-press receiver is installed; empty by default.
	 */
	protected void setMenuButtonWithBackpressIcon() {
		// Here you can set what you want
	}

	/**
	 * Hook run when the back-press receiver is cleared or consumed; empty by default.
	 */
	protected void setMenuButtonWithShowMenuIcon() {
		// Here you can set what you want
	}

	@SuppressLint("InlinedApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both branches hide the platform title bar, because the layout supplies the quasi action
		// bar instead.
		if (isSDKNew()) {
			setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		} else
			requestWindowFeature(Window.FEATURE_NO_TITLE);

	}

	@Override
	public void onRequestLoginViaDialog(final LoginCommand loginCommand) {

		// Skipped when the user info fragment is already up, so a second login request does not
		// stack another copy.
		if (!isUserInfoFragmentShowing()) {
			final UserinfoFragment f = new UserinfoFragment();
			f.setLoginCommand(loginCommand);
			showUserinfoFragment(f);
		}
	}

	@Override
	public void onAbout() {
		final AboutFragment f = new AboutFragment();
		f.setAboutInfo(getAboutDialogInfo());
		showAboutFragment(f);
	}

	/**
	 * Not an override; the more-apps menu item reaches it, and showMoreFromDevFragment is empty
	 * here unless a subclass displays the fragment.
	 */
	protected void onMoreFromCalsatra() {
		final AboutMoreFromDevFragment f = new AboutMoreFromDevFragment();
		f.setAboutInfo(getAboutDialogInfo());
		showMoreFromDevFragment(f);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The checks run first, so a layout lacking the title bar or slider views fails with
		// IllegalStateException before any listener or the menu setup touches those views.
		verifyActionBar();
		verifySliderMenuHeader();
		verifySliderMenuList();
		getNotificationsManager().addObserver(mNotifIconObserver);
		addUserinfoListener(mMenuTitleChanger);
		setSliderMenu(R.id.sliderItemsView);

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
		// Saves the visible title text so it can be read back from the bundle under
		// RETARDED_TITLE.
		outState.putString(RETARDED_TITLE, getQuasiActionBatTitle());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = true;
		int itemId = item.getItemId();
		// Handles two menu ids itself and hands every other id to the superclass, returning its
		// answer.
		if (itemId == R.id.comtubeact_userinfo) {
			final UserinfoFragment ufrag = new UserinfoFragment();
			showUserinfoFragment(ufrag);
		} else if (itemId == R.id.set_style) {
			// set styling choose
			showStylePickerDialog();
		} else {
			ret = super.onOptionsItemSelected(item);
		}

		return ret;

	}

	/**
	 * Both title bar views are required; the title setters and getter cast and use them without
	 * null checks.
	 */
	private void verifyActionBar() {
		if (findViewById(R.id.quasiActionBarButtonsLayout) == null)
			throw new IllegalStateException("No quasi action bar present");
		if (findViewById(R.id.quasiActionBarTitleView) == null)
			throw new IllegalStateException("No quasi action bar present");
	}

	private void verifySliderMenuHeader() {
		if (findViewById(R.id.sliderUserLayout) == null)
			throw new IllegalStateException("No slider header present");
	}

	private void verifySliderMenuList() {
		if (findViewById(R.id.sliderItemsView) == null)
			throw new IllegalStateException("No slider header present");
	}

	/**
	 * Plain title: removes the spinner background and click handler, left-aligns the text and
	 * hides the left stub view.
	 */
	protected final void setQuasiActionBatTitle(String title) {
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);

		tv.setBackgroundDrawable(null);
		tv.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		tv.setOnClickListener(null);
		tv.setText(title);
		View stubLeft = findViewById(R.id.quasiActionBarStubLeft);
		stubLeft.setVisibility(View.GONE);

	}

	/**
	 * Clickable title: spinner background, centered text, the given listener, and the left stub
	 * made visible; the plain setter undoes all four.
	 */
	protected final void setQuasiActionBatTitle(String title,
			View.OnClickListener listener) {
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);

		tv.setBackgroundResource(R.drawable.quazi_ab_spinner_bg);
		tv.setGravity(Gravity.CENTER);
		tv.setOnClickListener(listener);
		tv.setText(title);
		View stubLeft = findViewById(R.id.quasiActionBarStubLeft);
		stubLeft.setVisibility(View.VISIBLE);

	}

	protected final String getQuasiActionBatTitle() {
		TextView tv = (TextView) findViewById(R.id.quasiActionBarTitleView);

		return tv.getText().toString();
	}

	/**
	 * Wires the options button to the options menu and fills the given ListView with the items
	 * from getSliderMenuItems. The adapter is registered for user info and notification changes so
	 * its rows can update.
	 */
	protected final void setSliderMenu(int menuListID) {
		View v = findViewById(R.id.quasiActionBarOptionsMenuButton);
		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openOptionsMenu();
			}
		});

		List<SliderMenuItem> menuItems = getSliderMenuItems();
		SliderMenuAdapter adapter = new SliderMenuAdapter(this, menuItems);
		addUserinfoListener(adapter);
		getNotificationsManager().addObserver(adapter);
		ListView lv = (ListView) findViewById(menuListID);
		lv.setDivider(null);

		lv.setAdapter(adapter);
		lv.setSelector(R.drawable.qholo_list_selector);
		lv.setDrawSelectorOnTop(true);
		lv.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		lv.setOnItemClickListener(new ListView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// only react to clicks while the slider menu is open
				if (getSlideHolder().isOpened())
				{
					// The item itself carries the action, so the list needs no per-position
					// switch.
					SliderMenuAdapter menuAdapter = (SliderMenuAdapter) parent
							.getAdapter();
					SliderMenuItem mi = menuAdapter.getItem(position);

					mi.onClick();
				}
			}
		});

	}

	/**
	 * Default is an empty menu; subclasses override to supply entries, for example from the
	 * getCommonMenuItem factories.
	 */
	protected List<SliderMenuItem> getSliderMenuItems() {
		List<SliderMenuItem> menuItems = new ArrayList<SliderMenuItem>();
		return menuItems;
	}

	protected void addViewToQuasiActionBar(View v) {
		v.setBackgroundResource(R.drawable.slider_menu_pressable_bg);
		// Converts 8dp to pixels for the current density; at density 1.5 this gives 12.0, and the
		// int cast below truncates, so 10.64 on a 1.33 screen becomes 10.
		float px8 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				8, getResources().getDisplayMetrics());
		int pad8 = (int) px8;
		v.setPadding(pad8, pad8, pad8, pad8);
		LinearLayout lv = (LinearLayout) findViewById(R.id.quasiActionBarButtonsLayout);
		// Weight 0 with wrap_content keeps each added button at its natural size, appended after
		// earlier ones in the buttons layout.
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT, 0f);
		lv.addView(v, lllp);
	}

	/**
	 * Null hides the extra line under the user name in the slider header; subclasses return text
	 * to show it.
	 */
	protected String getMenuTitleExtra() {
		return null;
	}

	/**
	 * Reads image and name from _user, hides the login button and makes the whole header open the
	 * user info fragment and close the menu.
	 */
	private void showMenuTitleLoggedIn() {
		LinearLayout userLayout = ((LinearLayout) findViewById(R.id.sliderUserLayout));
		ImageView userImage = (ImageView) userLayout
				.findViewById(R.id.sliderUserImage);
		TextView userName = (TextView) userLayout
				.findViewById(R.id.sliderUserName);
		TextView userExtra = (TextView) userLayout
				.findViewById(R.id.sliderUserExtra);
		View loginButton = userLayout.findViewById(R.id.sliderLogin);
		loginButton.setVisibility(View.GONE);
		userLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				final UserinfoFragment ufrag = new UserinfoFragment();
				showUserinfoFragment(ufrag);
				getSlideHolder().close();
			}
		});

		userImage.setImageBitmap(_user.getUserImage());
		userName.setText(_user.getUsername());
		userImage.setVisibility(View.VISIBLE);
		userName.setVisibility(View.VISIBLE);

		String userExtraTitle = getMenuTitleExtra();
		if (userExtraTitle != null) {
			userExtra.setText(userExtraTitle);
			userExtra.setVisibility(View.VISIBLE);
		} else
			userExtra.setVisibility(View.GONE);

	}

	protected void showMoreFromDevFragment(AboutMoreFromDevFragment f) {

	}

	/**
	 * Hides the user views, removes the header's click handling and shows a login button that
	 * starts login with the default command and closes the menu.
	 */
	private void showMenuTitleNotLoggedIn() {
		LinearLayout userLayout = ((LinearLayout) findViewById(R.id.sliderUserLayout));
		View userImage = userLayout.findViewById(R.id.sliderUserImage);
		View userName = userLayout.findViewById(R.id.sliderUserName);
		View userExtra = userLayout.findViewById(R.id.sliderUserExtra);
		View loginButton = userLayout.findViewById(R.id.sliderLogin);
		userImage.setVisibility(View.GONE);
		userName.setVisibility(View.GONE);
		userExtra.setVisibility(View.GONE);
		userLayout.setOnClickListener(null);
		userLayout.setClickable(false);
		loginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onRequestLogin(getDefaultLoginCommand());
				getSlideHolder().close();
			}
		});

		loginButton.setVisibility(View.VISIBLE);

	}

	/**
	 * Title-only entry with no click action, used as a section header.
	 */
	protected SliderMenuItem getCommonMenuItemCalsatraCommonHeader() {

		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(getString(R.string.app_common_slider_menu_common_header));
		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemNotifications() {
		// Registered with the notifications manager so the item can refresh when notifications
		// change.
		SliderMenuItemNotification ret = new SliderMenuItemNotification(this);
		getNotificationsManager().addObserver(ret);
		return ret;
	}

	protected SliderMenuItem getCommonMenuItemRecharge() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.billing_title))
				.setIconResID(R.drawable.slider_menu_ballance_top_up)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A registered user goes straight to recharge; otherwise login is
						// requested and recharge runs only after a successful login. The menu
						// closes at once in both cases.
						if (_user.isRegistered())
							onRecharge();
						else
							onRequestLogin(new LoginCommand() {

								@Override
								public void onSuccessfullLogin() {
									onRecharge();

								}
							});
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemAllPrices() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.tariff_menu_all_prices))
				.setIconResID(R.drawable.slider_menu_tariffs)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showAllPrices();
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/**
	 * Same login gate as recharge, but the action starts the purchase flow through the given
	 * delegate.
	 */
	protected SliderMenuItem getCommonMenuItemBuyNumber(String label,
			final BuyNumberDelegate delegate) {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder.setTitle(null).setLabel(label)
				.setIconResID(R.drawable.slider_menu_cart)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (_user.isRegistered())
							showBuyFirstStep(delegate);
						else
							onRequestLogin(new LoginCommand() {

								@Override
								public void onSuccessfullLogin() {
									showBuyFirstStep(delegate);

								}
							});
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/**
	 * Flow: first step shown as root; choosing a prefix opens the passport fragment; its onNext
	 * opens the second step for that prefix; ordering a number returns to a new first step.
	 */
	protected void showBuyFirstStep(final BuyNumberDelegate delegate) {
		DIDBuyFirstStepFragment df = new DIDBuyFirstStepFragment();

		df.setOnPrefixSelectedListener(new DIDBuyFirstStepFragment.OnPrefixSelectedListener() {
			@Override
			public void onPrefixSelected(final PrefixDIDPrice prefix) {
				showPassport(new PassportFragment.OnOKListener() {
					// Holds the chosen prefix so the passport callback can pass it on to the
					// second step.
					PrefixDIDPrice selected = prefix;

					@Override
					public void onNext() {
						showBuySecondStep(selected, delegate);

					}
				}, delegate);
			}
		});

		delegate.buyNumberShowFragment(df,
				getString(R.string.buy_first_step_action_bar_title), true);
	}

	/**
	 * Not a root fragment, so how it stacks above the earlier steps is left to the delegate.
	 */
	private void showBuySecondStep(PrefixDIDPrice prefix,
			final BuyNumberDelegate delegate) {

		DIDBuySecondStepFragment df = new DIDBuySecondStepFragment();
		df.setNumberOrderedListener(new DIDBuySecondStepFragment.NumberOrderedListener() {

			@Override
			public void onNumberOrdered() {
				showBuyFirstStep(delegate);
			}
		});
		df.setPrefix(prefix);
		delegate.buyNumberShowFragment(df,
				getString(R.string.verify_action_bar_title), false);
	}

	/**
	 * The listener decides what follows the passport step; showBuyFirstStep supplies one that
	 * opens the second step.
	 */
	private void showPassport(PassportFragment.OnOKListener listener,
			final BuyNumberDelegate delegate) {
		PassportFragment pf = new PassportFragment();
		pf.setOnOKListener(listener);
		delegate.buyNumberShowFragment(pf,
				getString(R.string.passport_action_bar_title), false);
	}

	/**
	 * Opens the user info fragment without the login check that recharge and purchase apply.
	 */
	protected SliderMenuItem getCommonMenuItemProfileInfo() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.ui_profile_info))
				.setIconResID(R.drawable.slider_menu_profile)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						final UserinfoFragment ufrag = new UserinfoFragment();
						showUserinfoFragment(ufrag);
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/**
	 * Builds the about fragment through onAbout, then closes the menu.
	 */
	protected SliderMenuItem getCommonMenuItemAbout() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.about_title))
				.setIconResID(R.drawable.slider_menu_about)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onAbout();
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/**
	 * Goes through onMoreFromCalsatra, which does nothing visible unless showMoreFromDevFragment
	 * is overridden.
	 */
	protected SliderMenuItem getCommonMenuItemMoreFromCalsatra() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.about_more_apps_title))
				.setIconResID(R.drawable.slider_menu_more_apps)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						onMoreFromCalsatra();
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	protected SliderMenuItem getCommonMenuItemSettings() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.settings_title))
				.setIconResID(R.drawable.slider_menu_settings)
				.setOnClick(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Opens the settings dialog through the activity's managed-dialog
						// mechanism using the superclass id.
						showDialog(DIALOG_ID_SETTINGS);
						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/**
	 * Opens the same style picker as the set_style options item.
	 */
	protected SliderMenuItem getCommonMenuItemSwitchStyle() {
		SliderMenuItem.Builder itemBuilder = new SliderMenuItem.Builder(this);
		itemBuilder
				.setTitle(null)
				.setLabel(getString(R.string.settings_appearance_color_theme))
				.setIconResID(R.drawable.slider_menu_styles)
				.setOnClick(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						showStylePickerDialog();

						getSlideHolder().close();
					}
				});

		return itemBuilder.build();
	}

	/** Overridable - return style IDs */
	protected List<String> getStylePickerThemesIDs() {
		// Empty by default; subclasses override to return their style ids.
		List<String> themeIds = new ArrayList<String>();

		return themeIds;
	}

	/** Overridable - return current style position */
	protected int getCurrentStylePosition() {
		// -1 tells setSingleChoiceItems to check no entry when the picker opens.
		return -1;
	}

	/** Overridable - return style name by position/style ID */
	protected String getStyleName(int position, String style_id) {
		// Returns an empty name by default.
		return "";
	}

	/** Overridable - called when style picker selection is done */
	protected void onStylePickerDialogSelectedItem(int position) {
	}

	/** Show style picker. */
	protected void showStylePickerDialog() {
		// The order of these eleven entries fixes the position passed to
		// onStylePickerDialogSelectedItem: index 0 is Dark Style and index 10 is Green Style
		// Light.
		Styles[] styles_data = new Styles[] {
				new Styles("Dark Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.test_style)), // Dark
				new Styles("Light Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_light)), // light
				new Styles("Orange Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_orange)), // Orange
				new Styles("Orange Style Light", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_orange)), // Orange
				new Styles("Yellow Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_yellow)), // yellow
				new Styles("Yellow Style Light", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_yellow)), // yellow
				new Styles("Red Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_red)), // red
				new Styles("Red Style Light", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_red)), // red
				new Styles("Blue Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_blue)), // blue
				new Styles("Green Style", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_green_dark)), // green
				new Styles("Green Style Light", getApplicationContext()
						.getResources().getDrawable(R.drawable.dialer_button_bg_green_light)) // green
		};

		final StyleAdapter stylesAdapter = new StyleAdapter(this,
				R.layout.style_adapter_item, styles_data);

		// which is the index into styles_data; the dialog is dismissed right away because a
		// single-choice list otherwise stays open after a tap.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				onStylePickerDialogSelectedItem(which);
				dialog.dismiss();
			}
		};

		// The builder comes from DialogHelper, so any shared dialog styling is set there.
		AlertDialog.Builder b = DialogHelper.getAlertDialogBuidler(this);

		// The checked row comes from getCurrentStylePosition, so subclasses must return positions
		// that match the array order above.
		b.setSingleChoiceItems(stylesAdapter, getCurrentStylePosition(),
				listener);

		b.create().show();

	}

}
