/*
 * Central access to settings kept in one private SharedPreferences file, plus small helpers for
 * hashing, connectivity, auth state and language. A single eagerly created instance caches the
 * SharedPreferences object and one shared editor on first use. After that, the context passed to
 * later calls does not change which store is used. Typed getters and setters wrap string, int and
 * boolean values under the key constants declared here. The setters call apply, so writes are
 * saved in the background but later reads through the cached object see them at once. clearMyData
 * wipes the file and then sets the first-start flag again.
 */
package com.calsatra.ipphone.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class IpPhonePreferences {    
    /**
     * Key names under which values are saved; changing one of these strings leaves values already
     * saved under the old key unreachable.
     */
    public static final String CONTACTS_KEYBOARD = "ContactsKeyBoard";
    public static final String HISTORY_KEYBOARD = "HistoryKeyBoard";
    public static final String FIRST_LOAD_HISTORY = "FirstLoadHistory";
    public static final String SESSION_HASH = "SessionHash";
    public static final String SESSION_PASS_KEY = "SessionPassKey";
    public static final String BALANCE = "Balance";
    public static final String BALANCE_TIME = "BalanceTime";
    public static final String CRCY = "Crcy";
    public static final String CRCY_NAME = "Crcy_name";
    public static final String ACCOUNT = "Account";
    public static final String PREFERENCES = "IpPhonePreferences";
    public static final String SIP_OR_GSM = "SIP_OR_GSM";
    public static final String USERNAME = "UserName";
    public static final String CUSTOM_STUN = "CustomStun";
    public static final String CUSTOM_STUN_SERVER = "CustomStunServer";
    public static final String CUSTOM_STUN_PORT = "CustomStunPort";
    public static final String FIRST_START = "ipPhoneFirstStart";
    public static final String JSON_TARIFFS = "Json_tariffs";
    public static final String RECEIVE_INCOMING_CALL = "ReceiveIncomingCall";
    public static final String LOGIN = "Login";
    public static final String PASSWORD = "Password";
    public static final String TPLAN = "Tplan";
    public static final String TPLAN_ID = "TplanId";
    public static final String USE_STUN = "UseStun";
    public static final String SIP_PORT = "SipPort";
    /**
     * SIP port choices held as strings, for example 5060 at index 0.
     */
    public static final String[] portArray = { "5060", "6060" };
    public static final String COMTUBESIP = "CalsatraSip";
    public static final String CODE_AUTH = "CodeAuth";
    public static final String START_AFTER_CLOSE = "StartAfterClose"; // запуск сервиса после закрытия модуля ip телефонии;
    public static final String TEST_GCM = "TestGcm";
    public static final String NOAUTH_SHOW_ERROR = "noauth_show_error";
    /**
     * AUTH_MODE holds an int; isAuth treats only the value 1 as authenticated.
     */
    public static final String AUTH_MODE = "auth_mode";


    public static final String PERSONAL_PAGE = "personal_page";
    public static final String PROFILE_MAININFO_USERNAME = "profmain_username";
    public static final String PROFILE_MAININFO_COMPANY = "profmain_company";
    public static final String PROFILE_MAININFO_FIRSTNAME = "profmain_first_name";
    public static final String PROFILE_MAININFO_FAMILY = "profmain_family_name";
    public static final String PROFILE_MAININFO_MIDDLENAME = "profmain_middle_name";
    public static final String PROFILE_MAININFO_GENDER = "profmain_gender";
    public static final String PROFILE_MAININFO_BIRTHDAY = "profmain_birthday";
    public static final String PROFILE_MAININFO_INFO = "profmain_add_info";
    public static final String PROFILE_MAININFO_INFO_HEADER = "profmain_add_info_header";
    public static final String PROFILE_MAININFO_JOBTITLE = "profmain_jobtitle";    


    // keys for GCM
    public static final String PROPERTY_REG_ID = "registration_id";
    /**
     * Holds the GCM registration id and the app version it was registered under.
     */
    public static final String PROPERTY_APP_VERSION = "appVersion";


    // keys for use media/sounds
    public static final String SETTINGS_RINGTON = "settings_rington"; // ringtone on or off
    
    // keys for show history list
    public static final String FILTER_HISTORY_SIP_CALL = "filter_history_sip_call";
    public static final String FILTER_HISTORY_GSM_CALL = "filter_history_gsm_call";
    public static final String FILTER_HISTORY_GSM_SMS = "filter_history_gsm_sms";
    public static final String FILTER_HISTORY_DETAIL_GSM_CALL = "filter_history_detail_gsm_call";
    public static final String FILTER_HISTORY_DETAIL_GSM_SMS = "filter_history_detail_gsm_sms";
    public static final String FILTER_HISTORY_DETAIL_SIP_CALL = "filter_history_detail_sip_call";

    /**
     * Call codes passed to HostCall; GCMIntentService sends MISSED_CALL (3) for missed-call
     * pushes. They differ from DatabaseHelper's TYPE_* codes.
     */
    public static final int INCOMMING_CALL = 4;
    public static final int OUTGOING_CALL = 1;
    public static final int MISSED_CALL = 3;

    /**
     * Created when the class loads; the private constructor keeps any other instance, with its own
     * cache, from being made.
     */
    private static IpPhonePreferences instance = new IpPhonePreferences();

    /**
     * Cached by the first call that supplies a context, then reused by every later call whatever
     * context it passes.
     */
    SharedPreferences mSettings;
    /**
     * Created lazily and shared by all setters rather than one editor per write.
     */
    SharedPreferences.Editor editor = null;

    private IpPhonePreferences() {
    }

    public static IpPhonePreferences getInstance() {
        return instance;
    }

    /**
     * Clears through a fresh editor with a synchronous commit, then writes FIRST_START as the
     * string 1, so the first-start flag is the one value left after the wipe.
     */
    public void clearMyData(Context ctx) {
        ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        setSettings(ctx, IpPhonePreferences.FIRST_START, "1");
    }

    // Получить settings - string
    public String getSettings(Context ctx, String preferences, String defaultValue) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        return mSettings.getString(preferences, defaultValue);
    }

    // Записать settings - string
    public void setSettings(Context ctx, String preferences, String setValue) {
        // Null and the literal text null are both stored as an empty string; for example,
        // setSettings(ctx, LOGIN, "null") saves "".
        if ((setValue == null) || (setValue.equals("null"))) {
            setValue = "";
        }

        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        if (this.editor == null)
            this.editor = this.mSettings.edit();

        this.editor.putString(preferences, setValue);
        this.editor.apply();
    }

    // Получить settings - int
    public int getSettings(Context ctx, String preferences, int defaultValue) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        // getInt throws ClassCastException if the key holds a value of another type, so each key
        // must be read with the type it was written with.
        return mSettings.getInt(preferences, defaultValue);
    }

    // Записать settings - int
    public void setSettings(Context ctx, String preferences, int setValue) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        if (this.editor == null)
            this.editor = this.mSettings.edit();

        this.editor.putInt(preferences, setValue);
        this.editor.apply();
    }

    // Получить settings - boolean
    public boolean getSettings(Context ctx, String preferences, boolean defaultValue) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        return mSettings.getBoolean(preferences, defaultValue);
    }

    // Записать settings - boolean
    public void setSettings(Context ctx, String preferences, boolean setValue) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        if (this.editor == null)
            this.editor = this.mSettings.edit();

        this.editor.putBoolean(preferences, setValue);
        this.editor.apply();
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, which
     * is 32 characters long whenever hashing succeeds.
     */
    public String md5(String mdparam) /* return md5 hash string */{
        try {

            MessageDigest md = MessageDigest.getInstance("MD5");

            md.update(mdparam.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, so toHexString
                // gives ff instead of ffffffff; the loop below pads 0x0a to 0a.
                String h = Integer.toHexString((int) aMessageDigest & 0xFF);
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Null is reached only when the MD5 algorithm is unavailable.
        return null;
    }

    public boolean isConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivityManager.getActiveNetworkInfo();
        // True only when there is an active network that reports itself connected; with no active
        // network the result is false.
        return active != null && active.isConnected();
    }

    public boolean isAuth(Context ctx) {
        if (mSettings == null)
            mSettings = ctx.getSharedPreferences(IpPhonePreferences.PREFERENCES, Context.MODE_PRIVATE);

        return mSettings.getInt(IpPhonePreferences.AUTH_MODE, 0) == 1;
    }
    //получение локали (русский или английский)
    public String getLocal(){
        // Maps the default locale to a three-letter tag: the language code ru gives rus and every
        // other language gives eng.
        Locale local = Locale.getDefault();
        String locale;
        if (local.getLanguage().equals("ru")) locale = "rus";
        else locale = "eng";
        return locale;
    }
}
