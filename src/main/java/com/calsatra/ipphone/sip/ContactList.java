/*
 * Builds, once per process, the in-memory contact list the dialer searches: every device contact
 * that has a phone number, in display-name order, followed by three fixed service entries. The
 * private constructor runs the provider queries synchronously, and each Contact it creates starts
 * its own photo-loading thread. get() hands out the shared instance, getContact finds an entry by
 * id, and getContactByNumber finds one by a prefix-cleared number using each contact's keyword
 * string.
 */
package com.calsatra.ipphone.sip;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.calsatra.ipphone.caller.NumberSettings;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;

public class ContactList {

    private ArrayList<Contact> mContacts = new ArrayList<Contact>();
    private static ContactList sContactList;
    private Context context;
    private static ContentResolver contentResolver;
    NumberSettings numberSet = NumberSettings.getInstance();


    private ContactList(Context context) {
        this.context = context;
        contentResolver = context.getContentResolver();
        // These two lists are reused for every contact, which works because the Contact
        // constructor copies their elements before they are cleared.
        final ArrayList<String> list_number = new ArrayList<String>();
        final ArrayList<String> list_type = new ArrayList<String>();
        Cursor phones = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME);
        while (phones.moveToNext())
        {
            list_number.clear();
            list_type.clear();
            String idContact = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
            String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
            // HAS_PHONE_NUMBER is read as a string and parsed; contacts without a number are
            // skipped and never appear in the list.
            if (Integer.parseInt(phones.getString(
                    phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                Cursor pCur = contentResolver.query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[] { idContact },
                        null);
                while (pCur.moveToNext()) {
                    String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    // Null or empty numbers are dropped, but the type is still added, so the type
                    // list can be longer than the number list.
                    if (phoneNo != null && !phoneNo.equals(""))
                        list_number.add(phoneNo);
                    list_type.add(pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)));
                }
                pCur.close();

                // The contact row's photo id column is kept as the image path; null names and
                // paths become empty strings.
                String imagePath = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_ID));
                if (name == null) name = "";
                if (imagePath == null) imagePath = "";
                Contact person = new Contact(context, idContact, name, list_number, list_type, imagePath, null, false);
                mContacts.add(person);
            }
        }
        phones.close();
        ArrayList<String> balance_number = new ArrayList<String>();
        ArrayList<String> ser_type = new ArrayList<String>();
        ArrayList<String> test_number = new ArrayList<String>();
        ArrayList<String> support_number = new ArrayList<String>();
        balance_number.add("102");
        ser_type.add("3");
        test_number.add("105");
        support_number.add("100000");
        // Service entries carry non-numeric ids and the service flag, so their photo comes from
        // the switch in Contact.setImageContact and not from the provider; each constructor copies
        // the shared ser_type list.
        Contact serBalance = new Contact(context, "ser102", context.getResources().getString(R.string.ser_num_bal), balance_number, ser_type, null, "Calsatra", true);
        Contact serTest = new Contact(context, "ser105", context.getResources().getString(R.string.ser_num_test), test_number, ser_type, null, "Calsatra", true);
        Contact serSupport = new Contact(context, "ser100000", context.getResources().getString(R.string.ser_num_sup), support_number, ser_type, null, "Calsatra", true);
        mContacts.add(serBalance);
        mContacts.add(serTest);
        mContacts.add(serSupport);
    }

    public ArrayList<Contact> getContacts() {
        return mContacts;
    }

    public Contact getContact(String id) {
        Contact c = null;
        for (Contact contact: mContacts) {
            if (contact.getId().equals(id)) {
                c = contact;
                break;
            }
        }
        return c;
    }

    /**
     * Synchronized so that concurrent first calls build only one list; the application context is
     * passed in so the singleton does not hold an activity.
     */
    public static synchronized ContactList get(Context c) {
        if (sContactList == null)
            sContactList = new ContactList(c.getApplicationContext());
        return sContactList;
    }

    /**
     * The keyword substring test is a cheap filter that can also hit name digits or part of
     * another number, so each number is then cleared of its prefix and compared exactly. The first
     * match in list order wins; null, empty or unmatched input returns null.
     */
    public Contact getContactByNumber(String number) {
        Contact c = null;
        if (number == null) return c;
        if (number.equals("")) return c;
        for (Contact contact: mContacts) {
            if (contact.getKeyWords().contains(number)) {
                for (int i = 0; i < contact.getNumber().size(); i++) {
                    if (numberSet.clearPrefix(contact.getNumber().get(i)).equals(number)) {
                        return contact;
                    }
                }
            }
        }
        return null;
    }


}
