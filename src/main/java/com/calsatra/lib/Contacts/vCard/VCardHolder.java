/*
 * Holds the fields of one parsed vCard for the import dialog: name, organisation, title, up to
 * three phone numbers each with its TYPE parameter set, and up to three emails. getPhoneTypeInt
 * maps a slot's TYPE set to a Contacts.Phones type constant, and getPhoneTypeStr turns that
 * constant into a localised label.
 */
package com.calsatra.lib.Contacts.vCard;

import android.content.Context;
import android.provider.Contacts;

import com.calsatra.lib.R;

import java.util.Set;

public class VCardHolder {
    protected static final String TAG = "VCardHolder";

    public String name;
    public String company;
    public String title;
    public String phone;
    public Set<String> phoneType;
    public String phoneSec;
    public Set<String> phoneSecType;
    public String phoneTer;
    public Set<String> phoneTerType;
    public String email;
    public String emailSec;
    public String emailTer;
    public String url;

    /**
     * Resets every field to null, so a holder reused as a view tag starts empty before the next
     * card is visited.
     */
    public void clear() {
        name = null;
        company = null;
        title = null;
        phone = null;
        phoneType = null;
        phoneSec = null;
        phoneSecType = null;
        phoneTer = null;
        phoneTerType = null;
        email = null;
        emailSec = null;
        emailTer = null;
        url = null;
    }

    /**
     * Returns an empty string when the slot has no recognised type, including for positions other
     * than 0 to 2.
     */
    public String getPhoneTypeStr(Context context, int position) {
        String string = "";
        switch (getPhoneTypeInt(position)) {
        case Contacts.Phones.TYPE_HOME:
            string = context.getString(R.string.contacts_type_home);
            break;
        case Contacts.Phones.TYPE_MOBILE:
            string = context.getString(R.string.contacts_type_mobile);
            break;
        case Contacts.Phones.TYPE_WORK:
            string = context.getString(R.string.contacts_type_work);
            break;
        default:
            break;
        }
        return string;
    }

    /**
     * Position 0, 1 or 2 selects phoneType, phoneSecType or phoneTerType; any other position, or a
     * null set, gives 0. The first set element that contains an all-lowercase or all-uppercase
     * marker decides the result. Within one element, cell is tested before home and home before
     * work, so an element "WORK;CELL" maps to TYPE_MOBILE.
     */
    public int getPhoneTypeInt(int position) {
        int type = 0;
        Set<String> phoneTypeSet = null;
        switch (position) {
        case 0:
            phoneTypeSet = phoneType;
            break;
        case 1:
            phoneTypeSet = phoneSecType;
            break;
        case 2:
            phoneTypeSet = phoneTerType;
            break;

        default:
            break;
        }
        if (phoneTypeSet != null)
            for (String phoneTypeStr : phoneTypeSet) {
                if (phoneTypeStr.contains("cell") || phoneTypeStr.contains("CELL")) {
                    return Contacts.Phones.TYPE_MOBILE;
                } else if (phoneTypeStr.contains("home") || phoneTypeStr.contains("HOME")) {
                    return Contacts.Phones.TYPE_HOME;
                } else if (phoneTypeStr.contains("work") || phoneTypeStr.contains("WORK")) {
                    return Contacts.Phones.TYPE_WORK;
                }
            }
        return type;
    }
}
