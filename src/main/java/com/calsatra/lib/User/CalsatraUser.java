package com.calsatra.lib.User;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.calsatra.lib.Countries.CountryInfo;
import com.calsatra.lib.common.PhoneNumber;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The signed-in user: credentials, account details from user info, numbers and the payment
 * session. A new user is "obsolete": its data must be loaded (from preferences, then from the
 * server) before it is used; the user info command clears the flag once the server answered.
 * The avatar is not serialized and is fetched again.
 */
public class CalsatraUser implements Serializable {

	private static final long serialVersionUID = 1L;

	// Preference keys, the same ones CalsatraFragmentActivity.onLogout removes
	private static final String KEY_USERNAME = "username";
	private static final String KEY_PASSWORD = "password";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_DEF_NUMBER = "def_number";
	private static final String KEY_CURRENCY = "crcy";
	private static final String KEY_CRITICAL_BALANCE = "critbalance";
	private static final String KEY_BALANCE = "balance";
	private static final String KEY_TARIFF_PLAN = "t_plan";

	/** The user's phone numbers: those of the profile and the device's own mobile number. */
	public static class Numbers implements Serializable {
		private static final long serialVersionUID = 1L;

		private PhoneNumber mMobileNumber;
		private List<PhoneNumber> mNumbers = new ArrayList<PhoneNumber>();

		public void setMobileNumber(String mobile) {
			// A null or empty mobile number clears it.
			mMobileNumber = mobile == null || mobile.length() == 0 ? null : new PhoneNumber(mobile);
		}

		public void setNumbers(Collection<PhoneNumber> numbers) {
			// The collection is copied, so later changes to the caller's collection do not reach
			// the user. It must not be null.
			mNumbers = new ArrayList<PhoneNumber>(numbers);
		}

		/** The profile numbers, then the mobile number if it is not one of them. */
		public List<PhoneNumber> toList() {
			List<PhoneNumber> ret = new ArrayList<PhoneNumber>(mNumbers);
			// Equality uses the formatted number, so the mobile number is dropped when a profile
			// number matches it in any spelling.
			if (mMobileNumber != null && !ret.contains(mMobileNumber)) {
				ret.add(mMobileNumber);
			}
			return ret;
		}
	}

	/** Web session of the billing page: session.php's hash and pass key. */
	public static class Session implements Serializable {
		private static final long serialVersionUID = 1L;

		private final String mHash;
		private final String mPassKey;

		public Session(String hash, String passKey) {
			mHash = hash;
			mPassKey = passKey;
		}

		public String getHash() {
			return mHash;
		}

		public String getPassKey() {
			return mPassKey;
		}
	}

	private String mUsername;
	private String mPassword;
	private String mAccount;
	private String mSip;
	private UserBalance mBalance = new UserBalance(0, 0, null);
	private long mTariffPlanID;
	private String mTariffPlan;
	private CountryInfo mCountryInfo;
	private Numbers mNumbers = new Numbers();
	private PhoneNumber mDefaultNumber;
	private Session mSession = new Session(null, null);
	/**
	 * Transient, so the image is null after deserialization until it is set again.
	 */
	private transient Bitmap mUserImage;
	private boolean mObsolete = true;

	public boolean isRegistered() {
		// Both username and password must be non-empty; the account does not count.
		return mUsername != null && mUsername.length() > 0 && mPassword != null && mPassword.length() > 0;
	}

	public boolean isObsolete() {
		return mObsolete;
	}

	public void setObsolete(boolean obsolete) {
		mObsolete = obsolete;
	}

	/**
	 * The obsolete flag is not changed here.
	 */
	public void setUserInfo(String username, String password, String account) {
		mUsername = username;
		mPassword = password;
		mAccount = account;
	}

	/** Forgets everything but the device's mobile number; the user is obsolete again. */
	public void clear() {
		mUsername = null;
		mPassword = null;
		mAccount = null;
		mSip = null;
		mBalance = new UserBalance(0, 0, null);
		mTariffPlanID = 0;
		mTariffPlan = null;
		mCountryInfo = null;
		// The Numbers object is kept and only its profile list is emptied, so the mobile number
		// survives.
		mNumbers.setNumbers(new ArrayList<PhoneNumber>());
		mDefaultNumber = null;
		mSession = new Session(null, null);
		mUserImage = null;
		mObsolete = true;
	}

	public void loadFromPreferences(SharedPreferences prefs) {
		// Only the keys saveToPreferences writes are read. SIP, tariff plan id, country, numbers
		// and session keep their values, and the obsolete flag is left as it was.
		mUsername = prefs.getString(KEY_USERNAME, null);
		mPassword = prefs.getString(KEY_PASSWORD, null);
		mAccount = prefs.getString(KEY_ACCOUNT, null);
		mTariffPlan = prefs.getString(KEY_TARIFF_PLAN, null);
		// The default is "" rather than null, so a missing key simply gives no default number.
		String defNumber = prefs.getString(KEY_DEF_NUMBER, "");
		mDefaultNumber = defNumber.length() > 0 ? new PhoneNumber(defNumber) : null;
		// Missing or unparsable amounts become 0. The currency may stay null.
		mBalance = new UserBalance(parse(prefs.getString(KEY_BALANCE, null)),
				parse(prefs.getString(KEY_CRITICAL_BALANCE, null)), prefs.getString(KEY_CURRENCY, null));
	}

	/** Writes what {@link #loadFromPreferences(SharedPreferences)} reads, all as strings. */
	public void saveToPreferences(SharedPreferences prefs) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(KEY_USERNAME, mUsername);
		editor.putString(KEY_PASSWORD, mPassword);
		editor.putString(KEY_ACCOUNT, mAccount);
		editor.putString(KEY_TARIFF_PLAN, mTariffPlan);
		if (mDefaultNumber != null) {
			// The number is stored formatted, suffix included. Reading it back through PhoneNumber
			// gives an equal number, e.g. "+74950000000p12".
			editor.putString(KEY_DEF_NUMBER, mDefaultNumber.getFormattedNumber());
		}
		// Double.toString gives text that parse reads back unchanged, e.g. 12.5 becomes "12.5".
		editor.putString(KEY_BALANCE, Double.toString(mBalance.getCurrent()));
		editor.putString(KEY_CRITICAL_BALANCE, Double.toString(mBalance.getCritical()));
		editor.putString(KEY_CURRENCY, mBalance.getCurrency());
		// commit writes synchronously and blocks the calling thread until the values are stored.
		editor.commit();
	}

	private static double parse(String value) {
		try {
			// A null string, from a missing key, and an unparsable one both give 0.
			return Double.parseDouble(value);
		} catch (Exception e) {
			return 0;
		}
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}

	public String getAccount() {
		return mAccount;
	}

	public void setAccount(String account) {
		mAccount = account;
	}

	public String getSip() {
		return mSip;
	}

	public void setSip(String sip) {
		mSip = sip;
	}

	/** Never null; zero before user info has arrived. */
	public UserBalance getBalance() {
		return mBalance;
	}

	public void setBalance(UserBalance balance) {
		mBalance = balance;
	}

	/** Currency code of the balance, e.g. "RUB". */
	public String getUserCurrency() {
		return mBalance.getCurrency();
	}

	/** Russian users pay in roubles. */
	public boolean isRussian() {
		// The code is compared ignoring case. A null currency is not Russian.
		return "RUB".equalsIgnoreCase(getUserCurrency());
	}

	/** Name of the tariff plan. */
	public String getTariffPlan() {
		return mTariffPlan;
	}

	public long getTariffPlanID() {
		return mTariffPlanID;
	}

	public void setTariffPlan(long id, String name) {
		mTariffPlanID = id;
		mTariffPlan = name;
	}

	public CountryInfo getCountryInfo() {
		return mCountryInfo;
	}

	public void setCountryInfo(CountryInfo countryInfo) {
		mCountryInfo = countryInfo;
	}

	public Numbers getNumbers() {
		return mNumbers;
	}

	public PhoneNumber getDefaultNumber() {
		return mDefaultNumber;
	}

	public void setDefaultNumber(PhoneNumber number) {
		mDefaultNumber = number;
	}

	public void setDefaultNumber(String number) {
		// A null or empty number clears the default number.
		mDefaultNumber = number == null || number.length() == 0 ? null : new PhoneNumber(number);
	}

	public Bitmap getUserImage() {
		return mUserImage;
	}

	public void setUserImage(Bitmap userImage) {
		mUserImage = userImage;
	}

	public boolean hasSession() {
		// Only the hash decides whether there is a session; the pass key is not checked.
		return mSession.getHash() != null && mSession.getHash().length() > 0;
	}

	/** Never null; holds nulls while there is no session. */
	public Session getSession() {
		return mSession;
	}

	public void setSession(String hash, String passKey) {
		mSession = new Session(hash, passKey);
	}
}
