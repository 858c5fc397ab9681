/*
 * Holds one phone-book entry for the dialer: an id, a display name, its phone numbers with their
 * type codes, an account and a photo bitmap. The constructor copies the given lists and builds a
 * search string from the name and numbers. It then starts a background thread that loads the photo
 * through setImageContact. Entries flagged as service numbers take their photo from bundled
 * drawables chosen by their first number, while device contacts read theirs from the system
 * contacts provider by id. ContactList.getContactByNumber scans the search string first.
 */
package com.calsatra.ipphone.sip;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.calsatra.ipphone.caller.NumberSettings;

import calsatra.ipphone.sipua.R;

import java.io.InputStream;
import java.util.ArrayList;

public class Contact {
    private Context context;
    private String mId;
    private String mName;
    /**
     * Numbers and types are parallel lists filled by copying the caller's elements, so later
     * changes to the caller's lists do not reach this entry; setNumber and setType instead store
     * the given list itself.
     */
    private ArrayList<String> mNumber = new ArrayList<>();
    private ArrayList<String> mType = new ArrayList<>();
    private String mPathImg;
    private Bitmap mImageContact;
    /**
     * Built by setKeyWords: keypad digits for the name, followed by one ",#22:"-prefixed number
     * per phone number.
     */
    private String mKeyWords;
    private String mAccount;
    private Boolean isServiceNumber = false;
    public static NumberSettings numberSet = NumberSettings.getInstance();

    public Contact(Context context, String id, String name, ArrayList<String> number, ArrayList<String> type, String imagePath, String account, Boolean isServicesNumber) {
        this.context = context;
        mId = id;
        mName = name;
        this.isServiceNumber = isServicesNumber;
        for (String phone: number) {
            mNumber.add(phone);
        }
        for (String phoneType: type) {
            mType.add(phoneType);
        }
        mPathImg = imagePath;
        setKeyWords(name, number);
        mAccount = account;
        // The photo is loaded off the calling thread, so getImageContact returns null until this
        // thread has finished.
        Thread thread = new Thread(
            new Runnable() {
                @Override
                public void run() {
                    setImageContact(null);
                }
            }
        );
        thread.start();

    }

    public Boolean IsServiceNumber() {return this.isServiceNumber;}
    public void setServiceNumber(Boolean isServiceNumber) {this.isServiceNumber = isServiceNumber;}
    public Bitmap getImageContact() {
        return mImageContact;
    }
    public void setImageContact(Bitmap preloadImage) {
        if (isServiceNumber == true) {
            // Only the first number is parsed, so a service entry needs at least one purely
            // numeric number; numbers other than 102, 100000 and 105 leave the image null.
            switch (Integer.parseInt(getNumber().get(0))) {
                case 102:
                    mImageContact = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_number_bal);
                    break;
                case 100000:
                    mImageContact = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_number_support);
                    break;
                case 105:
                    mImageContact = BitmapFactory.decodeResource(context.getResources(), R.drawable.service_number_test);
                    break;
                default:
                    break;
            }
        } else {
            // A null preload on a device contact means the photo is read from the contacts
            // provider, and mId must then parse as a long; the "ser10_addFav" id skips that lookup
            // and keeps the null preload.
            if (preloadImage == null && !mId.equals("ser10_addFav")) {
                Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.parseLong(this.mId));
                InputStream is = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), person);
                mImageContact = BitmapFactory.decodeStream(is);
            } else {
                mImageContact = preloadImage;
            }
        }
    }
    public String getId() {
        return mId;
    }
    public void setId(String mId) {
        this.mId = mId;
    }
    public String getName() {
        return mName;
    }
    public void setName(String mName) {
        this.mName = mName;
    }
    public ArrayList<String> getNumber() {
        return mNumber;
    }
    public void setNumber(ArrayList<String> mNumber) {
        this.mNumber = mNumber;
    }
    public String getKeyWords() {
        return mKeyWords;
    }
    /**
     * Each name character found in one of the letter groups appends that group's keypad digit, and
     * characters in no group (digits, spaces, other scripts) add nothing. For example, "Ann" gives
     * "2" for A and "6" for each n, so "266"; with one number whose clearPrefix result is "105",
     * the result is "266,#22:105".
     */
    public void setKeyWords(String name, ArrayList<String> arrNumber) {
        String keyWords = "";
        for (int i = 0; i < name.length(); i++) {
            if ("абвгАБВГabcABC".contains(Character.toString(name.charAt(i)))) keyWords+="2";
            if ("деёжзДЕЁЖЗdefDEF".contains(Character.toString(name.charAt(i)))) keyWords+="3";
            if ("ийклИЙКЛghiGHI".contains(Character.toString(name.charAt(i)))) keyWords+="4";
            if ("мнопМНОПjklJKL".contains(Character.toString(name.charAt(i)))) keyWords+="5";
            if ("рстуРСТУmnoMNO".contains(Character.toString(name.charAt(i)))) keyWords+="6";
            if ("фхцчФХЦЧpqrsPQRS".contains(Character.toString(name.charAt(i)))) keyWords+="7";
            if ("шщъыШЩЪЫtuvTUV".contains(Character.toString(name.charAt(i)))) keyWords+="8";
            if ("ьэюяЬЭЮЯwxyzWXYZ".contains(Character.toString(name.charAt(i)))) keyWords+="9";
        }
        for (int i = 0; i < arrNumber.size(); i++) {
            keyWords+=",#22:" + numberSet.clearPrefix(arrNumber.get(i));
        }
        mKeyWords = keyWords;
    }
    public String getPathImg() {
        return mPathImg;
    }
    public void setPathImg(String mPathImg) {
        this.mPathImg = mPathImg;
    }
    public ArrayList<String> getType() {
        return mType;
    }
    public void setType(ArrayList<String> mType) {
        this.mType = mType;
    }
    public String getAccount() {
        return mAccount;
    }
    public void setAccount(String mAccount) {
        this.mAccount = mAccount;
    }

}
