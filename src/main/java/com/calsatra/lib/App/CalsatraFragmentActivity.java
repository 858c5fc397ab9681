/*
 * Serves as the base activity for the app's screens: it holds the current user, reaches the
 * service through one CalsatraApi built in onCreate, and shows login, registration, user info,
 * about and splash dialogs by numeric ID. Sign-in starts in onStart, through an external account
 * authenticator when one resolves or else the login dialog. A successful user info load fans out
 * in onUserInfoUpdated into image, access number and notification requests. Weakly held listeners
 * get the current values when added, then hear of user info, access numbers, logout and preference
 * changes, while subclasses supply names and IDs through abstract methods.
 */
package com.calsatra.lib.App;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager.LayoutParams;
import android.widget.Toast;

import com.calsatra.lib.R;
import com.calsatra.lib.API.API;
import com.calsatra.lib.API.APIs;
import com.calsatra.lib.API.ApiDataReceiver;
import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.commands.AccessNumbersCommand;
import com.calsatra.lib.API.commands.FirstStartCommand;
import com.calsatra.lib.API.commands.RegistrationCommand;
import com.calsatra.lib.API.commands.UserinfoCommand;
import com.calsatra.lib.Billing.CalsatraPaymentDialog;
import com.calsatra.lib.Billing.CalsatraSmsPaymentDialog;
import com.calsatra.lib.Billing.CountryPriceDialog;
import com.calsatra.lib.Billing.PaymentSMSDeliveredBR;
import com.calsatra.lib.Billing.PaymentSMSSentBR;
import com.calsatra.lib.Contacts.ContactDetails;
import com.calsatra.lib.Contacts.Contacts;
import com.calsatra.lib.Contacts.Contacts.ContactReceiver;
import com.calsatra.lib.Dialogs.AboutDialog;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.Dialogs.LoginDialog;
import com.calsatra.lib.Dialogs.MyNumberDialog;
import com.calsatra.lib.Dialogs.RegistrationDialog;
import com.calsatra.lib.Dialogs.UserinfoDialog;
import com.calsatra.lib.Dialogs.WarningDialog;
import com.calsatra.lib.SMS.AuthSMSDeliveredBR;
import com.calsatra.lib.SMS.AuthSMSSentBR;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.common.CalsatraNotification;
import com.calsatra.lib.common.PhoneNumber;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Subclasses must return the same getSharedPreferencesName value on every call, because onCreate,
 * addFromAndViaChangedListener and addCustomPreferenceListener each open the preferences file by
 * that name and expect to see the values the activity writes.
 */
public abstract class CalsatraFragmentActivity extends FragmentActivity
    implements CalsatraApp {
  
  /**
   * Listeners are kept per key in mCustomPrefListeners and are driven by _spListener for any key
   * other than send_via, def_number and username, so those three keys never reach this interface.
   */
  public static interface CustomPreferenceListener {
    /**
     * Called when preference changes or when listener is added.
     * @param key Preference key
     * @param value NEW preference 
     */
    public void onNewValue(final String key, final String value);
    
    /**
     * Returns default preference value for this preference key
     * @param key Preference key
     * @return
     */
    public String getDefaultValueForKey(final String key);

  }
  
  /**
   * The value passed to onViaChanged is true for any nonzero int stored under send_via, and
   * onFromChanged receives the def_number string.
   */
  public static interface FromAndViaChangedListener {
    /**
     * Called when "send via" setting changes or when listener is added.
     * @param viaSMS
     */
    public void onViaChanged(boolean viaSMS);
    
    /**
     * Called when "from" setting changes or when listener is added.
     * @param phone New phone
     */
    public void onFromChanged(String phone);
    
    /**
     * Returns number passed to {@link #onFromChanged(String)} when default number is empty.
     * @return
     */
    public String getDefaultFromNumber();
  }
  
  /**
   * onNewUserInfo runs on add when the user is registered and again after each USERINFO or USERIMG
   * update; onUserLoggedOut runs on add when the user is not registered and again from onLogout.
   */
  public static interface UserinfoListener {
    public void onNewUserInfo(CalsatraUser user);
    public void onUserLoggedOut();
  }
  
  /**
   * Receives the activity's own three number lists, not copies, so a listener sees later in-place
   * changes and the clearing done on logout.
   */
  public static interface AccessNumbersListener {
    public void onNewAccessNumbers(CalsatraUser user, final List<String> _access_numbers,
        final List<String> _voice_numbers, final List<String> _sms_numbers);
  }
  
  
  /**
   * Returns notifications manager, which processes {@link CalsatraNotification}s.
   * Returned value will not be {@code null}
   * @return Newer {@code null} {@link NotificationsManager}
   */
  public NotificationsManager getNotificationsManager() {
    return mNotificationsManager;
  }

  /**
   * Adds another listener to changes of {@code "from"} and {@code "Send via"}.<p>
   * If listener is already added, does nothing.
   * @param listener Listener to add. Can be {@code null} - then does nothing.
   */
  public void addFromAndViaChangedListener(final FromAndViaChangedListener listener) {
    // The listener is notified with the stored values before the duplicate check, so adding an
    // already registered listener again still re-sends the current state to it.
    if (listener != null) {
      final SharedPreferences sp = getSharedPreferences(
          getSharedPreferencesName(), Context.MODE_PRIVATE);
      // Any nonzero stored int counts as true; a missing key reads as 0 and so as false.
      final boolean currentSendViaGSM = sp.getInt("send_via", 0) == 0 ? false : true;
      final String currentFromNumber = sp.getString("def_number", "");
      onSendViaNotifyListener(listener, currentSendViaGSM);
      onDefaultNumberNotifyListener(listener, currentFromNumber);
      // Identity comparison against each referent; references whose listener has been collected
      // return null, never match and stay in the list.
      for (final WeakReference<FromAndViaChangedListener> existingListenerRef : 
          mFromAndViaChangedListeners) {
        if (existingListenerRef.get() == listener) {
          return;
        }
      }
      // Held weakly, so registering does not keep a dialog or fragment alive; the caller must keep
      // its own strong reference or it silently stops receiving updates.
      final WeakReference<FromAndViaChangedListener> listenerWeakRef = 
          new WeakReference<FromAndViaChangedListener>(listener);
      mFromAndViaChangedListeners.add(listenerWeakRef);
    }
  }

  /**
   * Adds another listener to changes of user info.<p>
   * If listener is already added, does nothing.
   * <br>Added listener is notified with last values (if user is logged in of course).
   * @param listener Listener to add. Can be {@code null} - then does nothing.
   */
  public void addUserinfoListener(final UserinfoListener listener) {
    if (listener != null) {
      // A user that is null or not registered gets the logout callback, so every new listener
      // starts in one of the two states.
      if (_user != null && _user.isRegistered()) {
        onNewUserinfoNotify(listener);
      } else {
        onLogoutNotify(listener);
      }
      for (final WeakReference<UserinfoListener> existingListenerRef : 
          mUserinfoListeners) {
        if (existingListenerRef.get() == listener) {
          return;
        }
      }
      final WeakReference<UserinfoListener> listenerWeakRef = 
          new WeakReference<UserinfoListener>(listener);
      mUserinfoListeners.add(listenerWeakRef);
    }
  }
  
  public void addAccessNumbersListener(final AccessNumbersListener listener) {
    if (listener != null) {
      // Unlike user info listeners, nothing is sent on add when the user is not registered.
      if (_user != null && _user.isRegistered()) {
        onNewAccessNumbersNotify(listener);
      }
      for (final WeakReference<AccessNumbersListener> existingListenerRef : 
          mAccessNumbersListeners) {
        if (existingListenerRef.get() == listener) {
          return;
        }
      }
      final WeakReference<AccessNumbersListener> listenerWeakRef = 
          new WeakReference<AccessNumbersListener>(listener);
      mAccessNumbersListeners.add(listenerWeakRef);
    }
  }
  
  /**
   * Adds another custom preference listener<p>
   * If listener is already added, does nothing.
   * <br>Added listener is notified with last values
   * @param key Preference key
   * @param listener Listener to add. Can be {@code null} - then does nothing. If preference {@code null} - does nothing.
   */
  public void addCustomPreferenceListener(final String key, final CustomPreferenceListener listener) {
    if (listener != null && key != null) {
      // _sharedPrefs is only set in onCreate, so this fallback lets listeners be added before
      // onCreate runs.
      SharedPreferences sp = _sharedPrefs;
      if (sp == null) {
        sp = getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
      }
      // Each listener supplies its own default, so with the key absent two listeners on the same
      // key can be sent different values.
      final String currentValue = sp.getString(key, listener.getDefaultValueForKey(key));
      onNewPrefValueNotify(listener, key, currentValue);
      Collection<WeakReference<CalsatraFragmentActivity.CustomPreferenceListener>> existingListenersForThisKey = mCustomPrefListeners
          .get(key);
      // The per-key list is created lazily on the first listener for that key and is never removed
      // afterwards.
      if (existingListenersForThisKey == null) {
        existingListenersForThisKey = new ArrayList<WeakReference<CustomPreferenceListener>>();
        mCustomPrefListeners.put(key, existingListenersForThisKey);
      }
      for (final WeakReference<CustomPreferenceListener> existingListenerRef : 
          existingListenersForThisKey) {
        if (existingListenerRef.get() == listener) {
          return;
        }
      }
      final WeakReference<CustomPreferenceListener> listenerWeakRef = 
          new WeakReference<CalsatraFragmentActivity.CustomPreferenceListener>(listener);
      existingListenersForThisKey.add(listenerWeakRef);

    }
  }
  
  /**
   * Bundle key for the registered user in onSaveInstanceState, read back in onCreate.
   */
  private static final String SAVED_USER_KEY = "SAVED_USER_KEY";
  @SuppressLint("InlinedApi")
  @Override
  protected void onCreate(final Bundle savedInstanceState) {
    // The splash is only raised on a fresh start; onResume dismisses it, so it stays up while the
    // rest of onCreate and onStart run.
    if (shouldShowSplash() && savedInstanceState == null) {
      showDialog(DIALOG_ID_SPLASH);
    }
    final Intent startIntent = getIntent();
    // The user comes from saved state first, then from the "user" intent extra, and otherwise
    // starts empty. onSaveInstanceState stores only a registered user, so an unregistered user is
    // rebuilt as a new CalsatraUser.
    if (savedInstanceState != null && savedInstanceState.containsKey(SAVED_USER_KEY)) {
      _user = (CalsatraUser) savedInstanceState.getSerializable(SAVED_USER_KEY);
    } else if (startIntent.hasExtra("user")) {
      _user = (CalsatraUser)startIntent.getSerializableExtra("user");
    } else {
      _user = new CalsatraUser();
    }
    // The preferences, handler and API are set up before super.onCreate, since fragments restored
    // inside super.onCreate may add listeners that read these fields.
    _sharedPrefs = getSharedPreferences(getSharedPreferencesName(), Context.MODE_PRIVATE);
    _handler = new Handler();
    // The API object is bound to this exact CalsatraUser instance, which is why _user is cleared
    // in place on logout and never replaced afterwards.
    _api = new CalsatraApi(_user, getAgentID());
    _api.setLang(getString(R.string.api_ulang));
    super.onCreate(savedInstanceState);
    // True from API level 13 on; it selects the Holo theme here and the Holo dialog style in
    // onObsoleteProfileNumber.
    _isNew = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    if (isSDKNew()) {
      setTheme(android.R.style.Theme_Holo_Light);
    }
    if (Convinience.isMobileNumberAvailable(this)) {
      _user.getNumbers().setMobileNumber(Convinience.getMobileNumber(this));
    }
    // The first_start flag defaults to true, so a device with no stored value reports a first
    // start; doNotifyFirstStart retries on its own until the command succeeds.
    if (_sharedPrefs.getBoolean("first_start", true)) {
      doNotifyFirstStart();
    }
  }
  
  @Override
  protected void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);
    // An unregistered user is not saved, so after recreation onCreate falls back to the intent
    // extra or a new empty user.
    if (_user != null && _user.isRegistered()) {
      outState.putSerializable(SAVED_USER_KEY, _user);
    }
  }
  
  /**
   * Hook for subclasses; the null default means a dialog-based login started from onStart has no
   * success callback.
   */
  protected LoginCommand getDefaultLoginCommand() {
    return null;
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // Receivers are registered here and unregistered in onPause, both guarded by hasTelephony, so
    // the two calls stay paired on devices without telephony.
    registerSMSStatusReceivers();
    setUserInterface();
    if (shouldShowSplash()) {
      // dismissDialog throws when the splash was never shown with that ID, as after a restore with
      // saved state, so the exception is ignored.
      try {
        dismissDialog(DIALOG_ID_SPLASH);
      } catch (final Exception e) { }        
    }
  }

  private void registerSMSStatusReceivers() {
    if (Convinience.hasTelephony(this)) {
      _pay_sent_receiver = new PaymentSMSSentBR();
      _pay_delv_receiver = new PaymentSMSDeliveredBR();
      mAuthSentReceiver = new AuthSMSSentBR();
      mAuthDelvReceiver = new AuthSMSDeliveredBR();
      // The four receivers are created fresh on every resume and are not exported, so only
      // broadcasts sent from within this app reach them.
      registerReceiver(_pay_sent_receiver, new IntentFilter(getSmsPaySendIntentId()), RECEIVER_NOT_EXPORTED);
      registerReceiver(_pay_delv_receiver, new IntentFilter(getSmsPayDeliveredIntentId()), RECEIVER_NOT_EXPORTED);
      registerReceiver(mAuthSentReceiver, new IntentFilter(getSmsAuthSendIntentId()), RECEIVER_NOT_EXPORTED);
      registerReceiver(mAuthDelvReceiver, new IntentFilter(getSmsAuthDeliveredIntentId()), RECEIVER_NOT_EXPORTED);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();

    // The preference listener is active only between onStart and onStop; changes made while
    // stopped are not delivered to listeners later.
    _sharedPrefs.registerOnSharedPreferenceChangeListener(_spListener);
    initUserOnStart();
  }
  
  private void initUserOnStart() {
    // An obsolete user is reloaded from preferences; if it was signed in through the account
    // manager and that account is gone, the stored session is discarded through onLogout instead
    // of being refreshed.
    if (_user.isObsolete()) {
      Log.i(getTag(), "user is obsolete");
      _user.loadFromPreferences(_sharedPrefs);
      if (_user.isRegistered()) {
        if (isAuthenticatedViaAccountManager() && getCurrentAccount() == null) {
          onLogout();
        } else {
          doRequestUserInfo(false, null);
        }
      }
    } else if (_user.isRegistered() && isConnected(false)) {
      doRequestProfImg();
      doRequestAccessNumbers();
    }
    // This check runs right after the requests above are only started, so it reflects the state
    // loaded from preferences rather than a server answer.
    if (!_user.isRegistered()) {
      attemptToAddUserOnStart();
    }
  }
  
  private void attemptToAddUserOnStart() {
    // With an authenticator present the token route is taken, which adds an account on first use;
    // otherwise the default login command, null unless overridden, goes to the dialog path.
    if (isAuthenticatorAvailable()) {
      getAuthToken();
    } else {
      onRequestLogin(getDefaultLoginCommand());
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    unRegisterSMSStatusReceivers();
    // Pending retry runnables are removed so user info and first start retries do not fire while
    // the activity is paused; nothing re-posts them on resume.
    _handler.removeCallbacks(_reUserInfo);
    _handler.removeCallbacks(_reFirstStart);
  }
  
  private void unRegisterSMSStatusReceivers() {
    if (Convinience.hasTelephony(this)) {
      // очистить, отсоединится, то есть!
      if (_pay_sent_receiver != null) {
        unregisterReceiver(_pay_sent_receiver);
      }
      if (_pay_delv_receiver != null) {
        unregisterReceiver(_pay_delv_receiver);
      }
      if (mAuthSentReceiver != null) {
        unregisterReceiver(mAuthSentReceiver);
      }
      if (mAuthDelvReceiver != null) {
        unregisterReceiver(mAuthDelvReceiver);
      }
      // Fields are reset so the next onResume creates new receivers and a second unregister call
      // cannot hit an already removed receiver.
      _pay_sent_receiver = null;
      _pay_delv_receiver = null;
      mAuthSentReceiver = null;
      mAuthDelvReceiver = null;
    }
  }
  
  @Override
  protected void onStop() {
    super.onStop();
    _sharedPrefs.unregisterOnSharedPreferenceChangeListener(_spListener);
  }
  
  protected String getSplashTitle() {
    return "Calsatra";
  }
  
  protected boolean shouldListPrices() {
    return false;
  }
  
  @Override
  protected Dialog onCreateDialog(final int dialogID) {
    // IDs not handled in the switch, including DIALOG_ID_SETTINGS and DIALOG_ID_FIRST_CTA, keep
    // whatever the superclass returned.
    Dialog d = super.onCreateDialog(dialogID);
    switch (dialogID) {
    case DIALOG_ID_LOGIN:
      d = new LoginDialog(this, this);
      break;
    case DIALOG_ID_REGISTER:
      d = new RegistrationDialog(this);
      break;
    case DIALOG_ID_USERINFO:
      // The dialog gets the activity's live lists and user; onPrepareDialog then registers it for
      // updates each time it is shown.
      d = new UserinfoDialog(this, this, _user, _access_numbers, _voice_numbers, _sms_numbers);
      break;
    case DIALOG_ID_ABOUT:
      int versionCode = 0;
      String versionName = null;
      // If the package lookup fails, the about dialog is built with a null version name and code
      // 0.
      try {
        final ComponentName comp = new ComponentName(this, getClass());
        final PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
        versionName = pinfo.versionName;
        versionCode = pinfo.versionCode;
      } catch (final Exception e) {
      }
      final AboutDialogInfo adi = getAboutDialogInfo();
      // Resource IDs left unset in AboutDialogInfo arrive as 0.
      d = new AboutDialog(this, adi.iconResID, adi.appNameResID, adi.aboutResID, versionName, versionCode, adi.licenseResID);
      break;
    case DIALOG_ID_SPLASH:
      d = new SplashDialog(this);
      d.setCancelable(false);
      d.setTitle(getSplashTitle());
      break;
    }
    return d;
  }
  
  @Override
  protected void onPrepareDialog(final int dialogID, final Dialog d) {
    super.onPrepareDialog(dialogID, d);
    switch (dialogID) {
    case DIALOG_ID_USERINFO:
      // Registration is repeated on every show, but the duplicate checks keep one entry per dialog
      // while still re-sending current values each time.
      addAccessNumbersListener((UserinfoDialog) d);
      addUserinfoListener((UserinfoDialog) d);
      break;
    default:
      break;
    }
  }
  
  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    super.onCreateOptionsMenu(menu);
    final MenuInflater mi = getMenuInflater();
    mi.inflate(R.menu.common_options_menu, menu);
    // The price list item is hidden unless a subclass overrides shouldListPrices to return true.
    menu.findItem(R.id.comtubeact_list_prices).setVisible(shouldListPrices());
    return true;
  }
  
  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    super.onPrepareOptionsMenu(menu);
    // The user info, refresh and recharge items are visible only while the user is registered, and
    // onPrepareOptionsMenu re-evaluates this each time the menu opens.
    menu.findItem(R.id.comtubeact_userinfo).setVisible(_user.isRegistered());
    menu.findItem(R.id.comtubeact_refresh_info).setVisible(_user.isRegistered());
    menu.findItem(R.id.comtubeact_recharge).setVisible(_user.isRegistered());
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // A superclass or fragment that handles the item wins; an unknown ID returns false so others
    // may handle it.
    if (super.onOptionsItemSelected(item)) {
      return true;
    }
    final int itemId = item.getItemId();
    if (itemId == R.id.comtubeact_userinfo) {
      showDialog(DIALOG_ID_USERINFO);
    } else if (itemId == R.id.comtubeact_settings) {
      showDialog(DIALOG_ID_SETTINGS);
    } else if (itemId == R.id.comtubeact_refresh_info) {
      doRequestUserInfo(false, null);
    } else if (itemId == R.id.comtubeact_about) {
      onAbout();
    } else if (itemId == R.id.comtubeact_recharge) {
      onRecharge();
    } else if (itemId == R.id.comtubeact_list_prices) {
      showAllPrices();
    } else {
      return false;
    }
    return true;
  }
  
  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == RINGTONE_PICKER_NUMBER_RESULT) {
      if (resultCode == Activity.RESULT_OK) {
        // The pick is saved off the main thread with a blocking commit; a null URI means the user
        // chose silence and is stored as the literal string silent.
        new AsyncTask<Void, Void, Void>() {
          @Override
          protected Void doInBackground(Void... arg0) {
            final Editor editor =_sharedPrefs.edit();
            final Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (uri != null) {
              editor.putString("new_message_sound", uri.toString());
            } else {
              editor.putString("new_message_sound", "silent");
            }
            editor.commit();
            return null;
          }
          
        }.execute();
      }
    } else if (requestCode == MY_NUMBER_PICKER_CONTACT_RESULT) {
      if (resultCode == Activity.RESULT_OK) {
        String phone = null;
        // The ContactDetails extra under contact0 is tried first; any failure, such as missing
        // extras or a wrong type, leaves phone null and falls through to the generic contact
        // response parser.
        try {
          final Bundle extras = data.getExtras();
          final ContactDetails cd = (ContactDetails) extras
              .getSerializable("contact0");
          phone = cd.getPhone();
        } catch (final Exception ignore) {
          // Something wrong
        }
        if (phone != null) {
          // The number goes to the most recent MyNumberDialog, if one exists; otherwise the pick
          // is dropped.
          final MyNumberDialog receivingDialgo = MyNumberDialog
              .recentInstance();
          if (receivingDialgo != null) {
            receivingDialgo.setNumber(phone);
          }
        } else {
          Contacts.processContactPickerResponse(this, data, new ContactReceiver() {
            @Override
            public void onPhoneSelected(final String phone) {
              final MyNumberDialog receivingDialgo = MyNumberDialog.recentInstance();
              if (receivingDialgo != null) {
                receivingDialgo.setNumber(phone);
              }
            }
            
            @Override
            public void onNoPhones() {
              Toast.makeText(CalsatraFragmentActivity.this, R.string.contacts_no_phone, Toast.LENGTH_LONG).show();
            }
          });
        }
      }
    }
  }
  
  /**
   * Hook for subclasses, called on the UI thread for any changed key other than send_via,
   * def_number and username, before custom preference listeners run.
   */
  protected void onSettingChanged(final String prefKey) {};

  protected String getTag() {
    return this.getClass().getSimpleName();
  }

  public boolean isSDKNew() {
    return _isNew;
  }

  /**
   * Checks INTERNET connection.
   * @param show_message : show dialog if not ok
   * @return
   */
  public final boolean isConnected(boolean show_message) {
    // The warning dialog is only shown when the caller asks for it, so background retries stay
    // silent.
    if (isConnected()) {
      return true;
    }

    if (show_message) {
      Dialog d = DialogHelper.getWarningDialog(this, R.string.app_common_no_network);
      d.show();
    }  
    
    return false;
  }
 
  private final boolean isConnected() {
    final ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
    // No connectivity service or no active network both count as disconnected.
    return cm == null || cm.getActiveNetworkInfo() == null ? false : cm.getActiveNetworkInfo().isConnected();
  }

  protected void doNotifyFirstStart() {
    // Offline starts are retried every REFIRSTSTART_DELAY, 20000 ms, until a request can be sent.
    if (!isConnected(false)) {
      _handler.postDelayed(_reFirstStart, REFIRSTSTART_DELAY);
      return;
    }
    String mobile = Convinience.getMobileNumber(this);
    // A failed request schedules the same retry; success does nothing here.
    FirstStartCommand fsc = new FirstStartCommand(_sharedPrefs) {
      public void onFSFail() {
        _handler.postDelayed(_reFirstStart, REFIRSTSTART_DELAY);        
      }

      public void onFSSuccess() {
      }

    };

    _api.notifyFirstStart(mobile, fsc, fsc);
  }
  
  public void doClear() {
    // The account manager account is only removed when the stored flag says the session came from
    // it.
    if (isAuthenticatedViaAccountManager()) {
      doRemoveAccount();
    }
    // The user and the three lists are cleared in place because the API, dialogs and listeners
    // hold these same objects.
    _user.clear();
    _access_numbers.clear();
    _sms_numbers.clear();
    _voice_numbers.clear();
  }
  
  protected void doRemoveAccount() {
    if (isAuthenticatorAvailable()) {
      final AccountManager am = AccountManager.get(this);
      final Account currentAccount = getCurrentAccount(am);
      if (currentAccount != null) {
        // The flag is cleared before removal and only the first account of the type is removed.
        _sharedPrefs.edit().putBoolean(SETTINGS_KEY_AUTH_VIA_AM, false).commit();
        am.removeAccount(currentAccount, null, null);
      }
    }
  }
  
  protected boolean isAuthenticatedViaAccountManager() {
    return _sharedPrefs.getBoolean(SETTINGS_KEY_AUTH_VIA_AM, false);
  }
  
  public void doLogin(final String username, final String password, final LoginCommand loginCommand) {
    // Previous credentials and numbers are cleared first, then the new ones are validated and sent
    // with showResult true, so errors are shown to the user.
    doClear();
    _user.setUserInfo(username, password, null);
    doRequestUserInfo(true, loginCommand);
  }
  
  public void doRegister(final String username, final String password, final String mobile_number) {
    // The old session is cleared even when validation below fails.
    doClear();
    // Usernames need an ASCII letter or digit first, then 1 to 63 of letters, digits, underscore,
    // hyphen or dot, so length runs from 2 to 64; for example ab passes while a and _ab fail.
    if (username == null || !Pattern.matches(_usernameTemplate, username)) {
      DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
    } else if (password == null || !Pattern.matches(_passwordTemplate, password)) {
      DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
    } else {
      _user.setUserInfo(username, password, null);
      RegistrationCommand rc = new RegistrationCommand(this) {
        @Override
        public void onRegistrationCompleted() {
          onRegistration();
        }
      };

      _api.register(mobile_number, rc, rc);
    }
  }   

  public void doRequestUserInfo(boolean showResult, final LoginCommand loginCommand) {
    // With showResult true the no network dialog is shown and nothing is retried; with false the
    // request is posted again after NONETWORK_DELAY, 2000 ms, and keeps retrying until connected
    // or paused.
    if (!isConnected(showResult)) {
      if (!showResult) {
        _handler.postDelayed(_reUserInfo, NONETWORK_DELAY);
      }
      return;
    }

    // A null username or password is reported only when showResult is true, but a value that fails
    // its pattern always shows a warning.
    if (_user.getUsername() == null) {
      if (showResult) {
        DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
      }
    } else if (!Pattern.matches(_usernameTemplate, _user.getUsername())) {
      DialogHelper.getWarningDialog(this, R.string.api_invalid_username).show();
    } else {
      if (_user.getPassword() == null) {
        if (showResult) {
          DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
        }
      } else if (!Pattern.matches(_passwordTemplate, _user.getPassword())) {
        DialogHelper.getWarningDialog(this, R.string.api_invalid_password).show();
      } else {
        UserinfoCommand uiCommand = new UserinfoCommandExtended(this, showResult, _user, _sharedPrefs) {

          @Override
          protected void onObsoleteNumber() {
            onObsoleteProfileNumber();
          }

          @Override
          protected void onNoNumbers() {
            onNoProfileNumbers();
          }

          @Override
          protected void onLeaveBackground(final int apiID) {
            onUserInfoUpdated(apiID);
            if (loginCommand != null) {
              loginCommand.onSuccessfullLogin();
            }
          }

          @Override
          protected Collection<PhoneNumber> getAppNumbers() {
            return getApplicationNumbers();
          }
        };
        // Only the phone types named by the subclass are requested, and the subclass's application
        // numbers are supplied to the command through getAppNumbers.
        _api.getUserinfo(getPermittedPhoneTypes(), uiCommand, uiCommand);
      }
    }
  }
  
  /**
   * Requests notifications and adds the received one to the notifications manager.
   */
  protected void doRequestNotifications() {
    _api.getCalsatraNotification(getAdId(), new ApiDataReceiver<CalsatraNotification>() {
      // The received notification is kept in this field until the final callback, and is added to
      // the manager only when that callback reports success.
      private CalsatraNotification receivedNotification = null; 
      @Override
      public void onReturnedToMainThread(API calsatraApi, boolean Ok, int errorCode, String errorDesc) {
        if (Ok) {
          mNotificationsManager.add(receivedNotification);
        }
      }

      @Override
      public void onLeftMainThread(API calsatraApi) {
        
      }

      @Override
      public void onDataReceived(API calsatraApi,
          CalsatraNotification receivedData) {
        receivedNotification = receivedData;
      }
    });
  }
  
  protected void doRequestProfImg() {
    // showResult is false, so a failed image refresh stays silent; a success comes back as an
    // update through onUserInfoUpdated.
    final UserinfoCommandExtended uiCommand = new UserinfoCommandExtended(this, false, _user, _sharedPrefs) {
      @Override
      protected void onLeaveBackground(final int apiID) {
        onUserInfoUpdated(apiID);
      }
    };
    _api.getUserImg(uiCommand, uiCommand);
  }
  
  protected void doRequestAccessNumbers() {
    // The command is given the activity's own three lists; when it reports an update, listeners
    // are told through the ACC_NUMS branch of onUserInfoUpdated.
    final AccessNumbersCommand anc = new AccessNumbersCommand(_access_numbers, _sms_numbers, _voice_numbers) {
      @Override
      public void onAccessNumsUpdated() {
        onUserInfoUpdated(APIs.ACC_NUMS);
      }
    };
    _api.getAccessNumbers(anc, anc);
  }

  public CalsatraUser getUser_2() {
    return _user;
  }

  
  public static interface LoginCommand {
    /**
     * Called on login success.
     */
    public void onSuccessfullLogin();
  }
  /**
   * Requests login: through the authenticator if it is available,
   * otherwise through the login dialog.
   * @param loginCommand: Called only at first success of login process, accepts
   * {@code null} value. Not called again, when another trying of requesting user
   * information will be done from onStart/onResume. 
   */
  public void onRequestLogin(final LoginCommand loginCommand) {
    if (isAuthenticatorAvailable()) {
      // The command is parked in a field because the authenticator result arrives later in
      // OnTokenAcquired, which hands it to doLogin and then clears it.
      mAuthenticatorLoginCommand = loginCommand;
      onRequestLoginViaAuthenticator();
    } else {
      onRequestLoginViaDialog(loginCommand);
    }
  }
  
  /**
   * As onRequestLogin. Called, when authenticator is available.
   * Should attempt to call {@link #doLogin(String, String, LoginCommand)} with
   * {@code mAuthenticatorLoginCommand} as 3rd parameter.<br>
   * <b>Note:</b> should set field mAuthenticatorLoginCommand while executing.
   * Probably from callback, passed to some function
   * returned by {@link AccountManagerFuture}.
   */
  public void onRequestLoginViaAuthenticator() {
    // An existing account goes straight to a token request; otherwise the authenticator's add
    // account flow is started.
    if (getCurrentAccount() != null) {
      getAuthToken();
    } else {
      addAccount();
    }
  }
  
  /**
   * As onRequestLogin. Called, when authenticator is not available.
   * Should attempt to show regular dialog for login, call
   * {@link #doLogin(String, String, LoginCommand)},
   * {@link #doRegister(String, String, String)} etc.
   * @param loginCommand
   */
  public void onRequestLoginViaDialog(final LoginCommand loginCommand) {
    showDialog(DIALOG_ID_LOGIN);
  }
  
  @Override
  public final void onLogout() {    
    // Resetting this flag lets the next getAuthToken call start the add account flow again after
    // logout.
    mAuthActivityHasAlreadyStarted = false;
    if (isAuthenticatedViaAccountManager()) {
      doRemoveAccount();
    }
    _user.clear();
    _access_numbers.clear();
    _voice_numbers.clear();
    _sms_numbers.clear();
    
    // Each removed key triggers _spListener while the activity is started; removing def_number,
    // for example, makes from-and-via listeners receive their getDefaultFromNumber value.
    final SharedPreferences.Editor editor = _sharedPrefs.edit();
    editor.remove("username");
    editor.remove("password");
    editor.remove("account");
    editor.remove("def_number");
    editor.remove("crcy");
    editor.remove("critbalance");
    editor.remove("balance");
    editor.remove("t_plan");
    editor.commit();
    // The labels are refreshed before listeners hear of the logout.
    setUserInterface();
    onLogoutExtraAction();
  }
  
  /**
   * Called on log out event. Adds extra functionality on successfull logout
   */
  private void onLogoutExtraAction() {
    for (WeakReference<UserinfoListener> userInfoListenerRef : mUserinfoListeners) {
      final UserinfoListener userInfoListener = userInfoListenerRef.get();
      if (userInfoListener != null) {
        onLogoutNotify(userInfoListener);
      }
    }
  }
  
  /**
   * Each listener call is wrapped on its own, so an exception from one listener does not stop the
   * loop from reaching the rest.
   */
  private void onLogoutNotify(final UserinfoListener listener) {
    try {
      listener.onUserLoggedOut();
    } catch (final Exception ignore) {
      // Something wrong in listener, skip it
    }
  }
  
  private void onNewUserinfo() {
    for (final WeakReference<UserinfoListener> userInfoListenerRef : mUserinfoListeners) {
      final UserinfoListener userInfoListener = userInfoListenerRef.get();
      if (userInfoListener != null) {
        onNewUserinfoNotify(userInfoListener);
      }
    }
  }
  
  private void onNewUserinfoNotify(final UserinfoListener listener) {
    try {
      listener.onNewUserInfo(_user);
    } catch (final Exception ignore) {
      // Something wrong in listener, skip it
    }    
  }

  private void onNewAccessNumbers() {
    for (final WeakReference<AccessNumbersListener> accNumbersListenerRef : mAccessNumbersListeners) {
      AccessNumbersListener accNumbersListener = accNumbersListenerRef.get();
      if (accNumbersListener != null) {
        onNewAccessNumbersNotify(accNumbersListener);
      }
    }
  }
  
  private void onNewAccessNumbersNotify(final AccessNumbersListener listener) {
    try {
      listener.onNewAccessNumbers(_user, _access_numbers, _voice_numbers, _sms_numbers);
    } catch (Exception ignore) {
      // Something wrong in listener, skip it
    }
    
  }
  
  /**
   * Only listeners registered for this exact key string are notified; _spListener compares keys
   * case-insensitively, but this map lookup is case-sensitive.
   */
  private void onNewPrefValue(final String prefName) {
    final Collection<WeakReference<CustomPreferenceListener>> prefListenersRefs = mCustomPrefListeners.get(prefName);
    if (prefListenersRefs != null) {
      for (final WeakReference<CustomPreferenceListener> listenerRef : prefListenersRefs) {
        final CustomPreferenceListener listener = listenerRef.get();
        if (listener != null) {
          final String value = _sharedPrefs.getString(prefName, listener.getDefaultValueForKey(prefName));
          onNewPrefValueNotify(listener, prefName, value);
        }
      }
    }
  }
  
  private void onNewPrefValueNotify(final CustomPreferenceListener listener, final String key, final String value) {
    try {
      listener.onNewValue(key, value);
    } catch (Exception ignore) {
      // An Exception in specific listener. Skip it
    }
  }
  
  /**
   * Both label hooks are empty here and exist for subclasses to draw login state and balance.
   */
  private void setUserInterface() {
    setAuthLabel();
    setBalanceLabel();
  }
  
  protected void setAuthLabel() {
  }
  
  protected void setBalanceLabel() {
  }
  
  private void onSendViaChanged(final boolean toGSM) {
    for (final WeakReference<FromAndViaChangedListener> listenerRef : mFromAndViaChangedListeners) {
      final FromAndViaChangedListener listener = listenerRef.get();
      if (listener != null) {
        onSendViaNotifyListener(listener, toGSM);  
      }
    }
  }
  
  private void onSendViaNotifyListener(final FromAndViaChangedListener listener, final boolean toGSM) {
    try {
      listener.onViaChanged(toGSM);
    } catch (Exception ignore) {
      // Something wrong with listener, skip it
    }    
  }
  
  private void onDefaultNumberChanged(final String defaultNumber) {
    for (final WeakReference<FromAndViaChangedListener> listenerRef : mFromAndViaChangedListeners) {
      final FromAndViaChangedListener listener = listenerRef.get();
      if (listener != null) {
        // An empty or null stored number is replaced per listener by its own default; for example
        // a removed def_number sends each listener its getDefaultFromNumber value.
        final String newDefaultNumber = defaultNumber == null || defaultNumber .length() == 0 ? listener.getDefaultFromNumber() : defaultNumber;
        onDefaultNumberNotifyListener(listener, newDefaultNumber);
      }
    }
  }

  private void onDefaultNumberNotifyListener(final FromAndViaChangedListener listener, final String defaultNumber) {
    try {
      listener.onFromChanged(defaultNumber);
    } catch (Exception ignore) {
      // Something wrong with listener
    }
  }
  
  @SuppressLint("InlinedApi")
  protected void onObsoleteProfileNumber() {
    Dialog warningDialog;
    // Newer SDKs get the Holo dialog theme; both variants override extraAction to open the
    // settings dialog so the user can pick a current number.
    if (isSDKNew()) {
      warningDialog = new WarningDialog(this, android.R.style.Theme_Holo_Light_Dialog, R.string.app_common_number_obsolete) {
        @Override
        public void extraAction() {
          showDialog(DIALOG_ID_SETTINGS);
        }
      };
    } else {
      warningDialog = new WarningDialog(this, R.string.app_common_number_obsolete) {
        @Override
        public void extraAction() {
          showDialog(DIALOG_ID_SETTINGS);
        }
      };
    }
    warningDialog.show();
  }

  protected void onNoProfileNumbers() {
    DialogHelper.getWarningDialog(this, R.string.app_common_failed_to_detect_phone).show();
  }
  
  /**
   * USERINFO is a full user info load: it closes the login dialog and fetches the image, access
   * numbers and notifications. USERIMG refreshes only the user display. ACC_NUMS reports new
   * access numbers. Other values do nothing.
   */
  protected void onUserInfoUpdated(final int apiID) {
    switch (apiID) {
    case APIs.USERINFO:
      try {
        // The login dialog may never have been shown, as on the authenticator path, so
        // dismissDialog failures are ignored along with the keyboard change.
        dismissDialog(DIALOG_ID_LOGIN);
        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
      } catch (Exception e) { }
      // A full user info load starts the image, access number and notification requests; the first
      // two report back here as USERIMG and ACC_NUMS.
      doRequestProfImg();
      doRequestAccessNumbers();
      doRequestNotifications();
      onNewUserinfo();
      setUserInterface();
      break;
    case APIs.USERIMG:
      setUserInterface();
      onNewUserinfo();
      break;
    case APIs.ACC_NUMS:
      setUserInterface();
      onNewAccessNumbers();
      break;
    }
  }
  
  protected void onRegistration() {
    try {
      // The registration dialog is closed, then user info is fetched silently with the new
      // credentials already set on _user by doRegister.
      dismissDialog(DIALOG_ID_REGISTER);
      getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    } catch (Exception e) { }
    doRequestUserInfo(false, null);
  }
  
  protected void onAbout() {
    showDialog(DIALOG_ID_ABOUT);
  }
  
  protected void showAllPrices() {
    CountryPriceDialog cpd = new CountryPriceDialog(this, _api);
    cpd.show();
  }
  
  /**
   * Displays notification (if it's available).
   * Should only be called when user requests application notification.<br>
   * <b>Note:</b> requests stored notifications manager. Calls
   * {@link NotificationsManager#getAll()}, takes last notification
   * and displays it to user.
   */
  public void displayNotifications() {
    // Only element 0 of getAll is shown, and an empty notification counts the same as none.
    final CalsatraNotification lastNotification = mNotificationsManager.isEmpty() ? null : mNotificationsManager.getAll().get(0);
    if (lastNotification == null || lastNotification.isEmpty()) {
      Toast.makeText(this, R.string.notifications_no_new, Toast.LENGTH_LONG).show();
    } else {
      final StringBuilder sb = new StringBuilder();
      if (lastNotification.getTitle() != null) {
        // The text is built as HTML for the warning dialog; a title Hi and message Text give
        // <b>Hi</b><br><br>Text.
        sb.append("<b>");
        sb.append(lastNotification.getTitle());
        sb.append("</b>");
        sb.append("<br><br>");
      }
      sb.append(lastNotification.getMessage());
      final Dialog notificationDialog = DialogHelper.getWarningDialog(this, sb.toString());
      notificationDialog.show();
      // The manager is cleared after display, so the same notification is not shown twice.
      mNotificationsManager.clear();
    }
  }

  public void onRecharge() {
    // Unregistered users get nothing; the SMS payment dialog is used only for users reported as
    // Russian on devices with telephony.
    if (_user.isRegistered()) {
      if (_user.isRussian() && Convinience.hasTelephony(this)) {
        (new CalsatraSmsPaymentDialog(this, this, _api, _user, getApplicationID())).show();
      } else {
        (new CalsatraPaymentDialog(this, _api, _user, getApplicationID())).show();
      }
    }
  }

  public CalsatraApi getApi() {
    return _api;
  }

  @Override
  public String getAccount() {
    // Callers get null instead of a stale account while the user is not registered.
    return _user.isRegistered() ? _user.getAccount() : null;
  }

  @Override
  public String getAgentId() {
    return getAgentID();
  }

  @Override
  public void addSmsPaymentReceiver() {
  }
  
  protected void showExitRequest() {
    // Confirming closes the activity through doExit; cancel only dismisses the dialog.
    AlertDialog ad = new AlertDialog.Builder(this)
    .setMessage(R.string.exit_request)
    .setIcon(R.drawable.m_warning)
    .setTitle(R.string.close)
    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
        doExit();
      }
    })
    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(final DialogInterface dialog, final int which) {
        dialog.dismiss();
      }
    })
    .create();

    ad.show();
  }

  private void doExit() {
    finish();
  }
  
  /*
   ********************************************************************************************************************* 
   * AUTHENTICATOR STUFF
   *********************************************************************************************************************
   */

  /*
   * Protected static parts
   */
  protected static final String CALSATRA_ACCOUNT_TYPE = "com.calsatra";
  /**
   * The same string serves as the account type and the auth token type passed to the account
   * manager.
   */
  protected static final String CALSATRA_AUTHTOKEN_TYPE = "com.calsatra";
  
  /*
   * Private parts
   */
  private boolean mAuthActivityHasAlreadyStarted = false;
  
  /**
   * The authenticator counts as available only when the external CalsatraAuthenticatorActivity
   * resolves as an activity on this device.
   */
  public boolean isAuthenticatorAvailable() {
    final PackageManager packageManager = getPackageManager();
    final Intent intent = new Intent();
    intent.setClassName("com.calsatra.system", "com.calsatra.system.CalsatraAuthenticatorActivity");
    final List<ResolveInfo> resolveInfo = packageManager
        .queryIntentActivities(intent,
            PackageManager.MATCH_DEFAULT_ONLY);
    return resolveInfo.size() > 0;
  }
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  protected void getAuthToken() {
    final AccountManager am = AccountManager.get(this);
    final Account currentAccount = getCurrentAccount(am);
    // With no account and the flow already started, the call does nothing and waits for
    // OnTokenAcquired.
    if (currentAccount == null) {
      if (!mAuthActivityHasAlreadyStarted) {
        mAuthActivityHasAlreadyStarted = true;
        addAccount();
      } else {
        // Waitin'...
      }
    } else {
      final Bundle options = new Bundle();
      // Passing this activity lets the account manager start the authenticator's own screen when
      // user input is needed; the callback runs on a handler of the current thread.
      am.getAuthToken(currentAccount, CALSATRA_AUTHTOKEN_TYPE, options, this, 
          new OnTokenAcquired(), new Handler(new OnError()));
    }
  }
  
  protected Account getCurrentAccount() {
    return getCurrentAccount(AccountManager.get(this));
  }
  
  protected Account getCurrentAccount(final AccountManager am) {    
    final Account[] accounts = am.getAccountsByType(CALSATRA_ACCOUNT_TYPE);
    // Only the first account of the type is used; null means none exists.
    return accounts.length == 0 ? null : accounts[0];
  }
  
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  protected void addAccount() {
    final AccountManager am = AccountManager.get(this);
    // Uses the same result callback as getAuthToken, so a newly added account leads straight into
    // doLogin.
    am.addAccount(CALSATRA_ACCOUNT_TYPE, CALSATRA_AUTHTOKEN_TYPE, 
        null, null, this, new OnTokenAcquired(), new Handler(new OnError()));
  }
  
  private class OnError implements Handler.Callback {
    @Override
    public boolean handleMessage(final Message msg) {
      // Shows a fixed toast for any message this callback gets and returns false, so the handler's
      // own handleMessage still runs.
      Toast.makeText(CalsatraFragmentActivity.this, "auth error", Toast.LENGTH_LONG).show();
      return false;
    }
  }
  
  @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
  private class OnTokenAcquired implements AccountManagerCallback<Bundle> {
    @Override
    public void run(final AccountManagerFuture<Bundle> result) {
      // Get the result of the operation from the AccountManagerFuture.
      Bundle bundle;
      // Cancellation, authenticator failure and I/O errors all end the attempt after printing the
      // stack trace; no login follows and the stored command stays set.
      try {
        bundle = result.getResult();
      } catch (final OperationCanceledException e) {
        e.printStackTrace();
        return;
      } catch (final AuthenticatorException e) {
        e.printStackTrace();
        return;
      } catch (final IOException e) {
        e.printStackTrace();
        return;
      }

      // The token is a named value in the bundle. The name of the value
      // is stored in the constant AccountManager.KEY_AUTHTOKEN.
      final String login = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
      final String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
      if (login != null && token != null) {
        // The token from the authenticator is passed to doLogin as the password, so it must also
        // match _passwordTemplate. The flag of an earlier login is cleared first, so doLogin's
        // doClear does not remove the account that has just given this token.
        _sharedPrefs.edit().putBoolean(SETTINGS_KEY_AUTH_VIA_AM, false).commit();
        doLogin(login, token, mAuthenticatorLoginCommand);
        // The flag is set after doLogin has cleared the old session, marking the new session as
        // account manager based for doClear, doRemoveAccount and initUserOnStart.
        _sharedPrefs.edit().putBoolean(SETTINGS_KEY_AUTH_VIA_AM, true).commit();
        // Cleared so the command runs only for this first successful token.
        mAuthenticatorLoginCommand = null;
      }
    }
  }
  
  /**
   * Preference key whose true value means the current session was signed in through the account
   * manager.
   */
  protected static final String SETTINGS_KEY_AUTH_VIA_AM = "SETTINGS_KEY_AUTH_VIA_AM";



  /*
   * Private parts
   */

  
  private LoginCommand mAuthenticatorLoginCommand = null;
  
  /*
   ********************************************************************************************************************* 
   * AUTHENTICATOR STUFF
   *********************************************************************************************************************
   */
  
  /*
   ********************************************************************************************************************* 
   * PRIVATE FIELDS
   *********************************************************************************************************************
   */
  private boolean _isNew;
  /**
   * Set in onCreate; code that may run earlier, such as addCustomPreferenceListener, opens the
   * preferences itself.
   */
  protected SharedPreferences _sharedPrefs;
  /**
   * Built once in onCreate around _user, shared with the payment and price dialogs.
   */
  protected CalsatraApi _api;
  /**
   * Non-null only between onResume and onPause on devices with telephony.
   */
  private BroadcastReceiver _pay_sent_receiver = null;
  private BroadcastReceiver _pay_delv_receiver = null;
  private BroadcastReceiver mAuthSentReceiver = null;
  private BroadcastReceiver mAuthDelvReceiver = null;

  protected CalsatraUser _user;

  /**
   * Created with the instance, so getNotificationsManager never returns null.
   */
  private NotificationsManager mNotificationsManager = new NotificationsManager();
  
  /**
   * Weakly held listener lists; entries whose listeners were collected stay in place and are
   * skipped during notification.
   */
  private Collection<WeakReference<FromAndViaChangedListener>> mFromAndViaChangedListeners = new ArrayList<WeakReference<FromAndViaChangedListener>>();
  private Collection<WeakReference<UserinfoListener>> mUserinfoListeners = new ArrayList<WeakReference<UserinfoListener>>();
  private Collection<WeakReference<AccessNumbersListener>> mAccessNumbersListeners = new ArrayList<WeakReference<AccessNumbersListener>>();
  private Map<String, Collection<WeakReference<CustomPreferenceListener>>> mCustomPrefListeners = new HashMap<String, Collection<WeakReference<CustomPreferenceListener>>>();

  /**
   * Created in onCreate on the main thread and used to post the retry runnables.
   */
  private Handler _handler;
  /** Listener for changes in settings */
  private SharedPreferences.OnSharedPreferenceChangeListener _spListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
    @Override
    public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
      // Keys are matched ignoring case, and each branch posts to the UI thread since preference
      // changes may be reported from other threads; a username change reaches no listener at all.
      if (key.equalsIgnoreCase("send_via")) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final int sendVia = _sharedPrefs.getInt("send_via", 0);
            onSendViaChanged(sendVia != 0);
          }
        });
      } else if (key.equalsIgnoreCase("def_number")) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            final String from = _sharedPrefs.getString("def_number", "");
            onDefaultNumberChanged(from);
          }
        });
      } else if (key.equalsIgnoreCase("username")) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
          }
        });
      } else {
        // Every other key goes to the subclass hook first, then to custom listeners for that key.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onSettingChanged(key);
            onNewPrefValue(key);
          }
        });
      }
    }
  };
  
  /** Request for info about user */
  private Runnable _reUserInfo = new Runnable() {
    public void run() {
      doRequestUserInfo(false, null);
    }
  };
  
  /** Request for first start */
  private Runnable _reFirstStart = new Runnable() {
    @Override
    public void run() {
      doNotifyFirstStart();
    }
  };

  /**
   * Application ID passed to both payment dialogs.
   */
  protected abstract String getApplicationID();
  protected abstract AboutDialogInfo getAboutDialogInfo();
  /**
   * Agent ID given to CalsatraApi in onCreate and exposed through getAgentId.
   */
  protected abstract String getAgentID();
  protected abstract String getSharedPreferencesName();
  /**
   * Numbers returned to UserinfoCommandExtended through getAppNumbers during each user info
   * request.
   */
  protected abstract Collection<PhoneNumber> getApplicationNumbers();
  protected abstract boolean shouldShowSplash();
  /**
   * Passed with every notification request.
   */
  protected abstract int getAdId();
  /**
   * Phone types sent with each user info request.
   */
  protected abstract Collection<Integer> getPermittedPhoneTypes();

  /* (non-Javadoc)
   * @see com.calsatra.lib.App.CalsatraApp#getSmsPaySendIntentId()
   */
  @Override
  public abstract String getSmsPaySendIntentId();
  /* (non-Javadoc)
   * @see com.calsatra.lib.App.CalsatraApp#getSmsPayDeliveredIntentId()
   */
  @Override
  public abstract String getSmsPayDeliveredIntentId();
  
  /* (non-Javadoc)
   * @see com.calsatra.lib.App.CalsatraApp#getSmsAuthSendIntentId()
   */
  @Override
  public abstract String getSmsAuthSendIntentId();
  /* (non-Javadoc)
   * @see com.calsatra.lib.App.CalsatraApp#getSmsAuthDeliveredIntentId()
   */
  @Override
  public abstract String getSmsAuthDeliveredIntentId();

  /**
   * Resource IDs for the about dialog; any field left unset stays 0.
   */
  public static class AboutDialogInfo {
    public int iconResID = 0;
    public int appNameResID = 0;
    public int aboutResID = 0;
    public int licenseResID = 0;
  }
  

  /*
   ********************************************************************************************************************* 
   * PROTECTED CONST
   *********************************************************************************************************************
   */
  
  protected static final long NONETWORK_DELAY = 2000;
  /**
   * Retry delays in milliseconds: 2 seconds for user info while offline, 20 seconds for first
   * start.
   */
  protected static final long REFIRSTSTART_DELAY = 20000;
  protected static final String _usernameTemplate = "^[a-zA-Z0-9][a-zA-Z0-9_\\-.]{1,63}$";
  /**
   * Passwords are one or more ASCII letters, digits or the listed punctuation; a space or any
   * non-ASCII letter fails, so authenticator tokens must fit the same set.
   */
  protected static final String _passwordTemplate = "^[a-zA-Z0-9\\.\\,\\=\\+\\-\\_\\)\\(\\*\\&\\|\\@\\!\\%\\#]+$"; 
  
  /**
   * Managed dialog IDs handled in onCreateDialog; DIALOG_ID_SETTINGS and DIALOG_ID_FIRST_CTA are
   * left to subclasses.
   */
  protected static final int DIALOG_ID_LOGIN = 7401;
  protected static final int DIALOG_ID_REGISTER = 7402;
  protected static final int DIALOG_ID_USERINFO = 7403;
  protected static final int DIALOG_ID_SETTINGS = 7411;
  protected static final int DIALOG_ID_ABOUT = 7412;
  protected static final int DIALOG_ID_SPLASH = 7413;
  protected static final int DIALOG_ID_FIRST_CTA = 7500; 
  
  /**
   * Request codes matched in onActivityResult; public so other components can start the ringtone
   * and contact pickers with them.
   */
  public static final int RINGTONE_PICKER_NUMBER_RESULT = 6001;
  public static final int MY_NUMBER_PICKER_CONTACT_RESULT = 6100;
  
  /**
   * Filled by the access numbers command and cleared in place on login and logout, since dialogs
   * and listeners keep references to these same lists.
   */
  protected ArrayList<String> _access_numbers = new ArrayList<String>();
  protected ArrayList<String> _voice_numbers = new ArrayList<String>();
  protected ArrayList<String> _sms_numbers = new ArrayList<String>();
}
