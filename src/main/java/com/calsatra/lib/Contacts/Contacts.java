/*
 * Static helpers that turn phone type codes into localized labels and resolve a contact, given by
 * a picker result or by its id, to a single phone number. processContactID reads all of the
 * contact's phone rows and merges rows that share the same number. It then reports through
 * ContactReceiver: onNoPhones if none are left, onPhoneSelected at once if one is left, or a
 * single-choice dialog whose pick is reported. The dialog is built from the Context that is passed
 * in.
 */
package com.calsatra.lib.Contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.calsatra.lib.R;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Contacts {
    protected static final String TAG = "CalsatraContactsHelper";
    
    /**
     * Maps a Phone.TYPE_* code to a string resource; for example, TYPE_MOBILE gives
     * contacts_type_mobile. Codes not listed, TYPE_CUSTOM among them, fall back to
     * contacts_type_other.
     */
    public static int resolvePhoneType(int type) {
        int resId = R.string.contacts_type_other;
        switch (type) {
        case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
            resId = R.string.contacts_type_main;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT:
            resId = R.string.contacts_type_assistant;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CAR:
            resId = R.string.contacts_type_car;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_CALLBACK:
            resId = R.string.contacts_type_callback;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
            resId = R.string.contacts_type_company_main;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
            resId = R.string.contacts_type_fax_home;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
            resId = R.string.contacts_type_fax_work;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
            resId = R.string.contacts_type_home;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN:
            resId = R.string.contacts_type_isdn;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
            resId = R.string.contacts_type_mobile;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_MMS:
            resId = R.string.contacts_type_mms;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER_FAX:
            resId = R.string.contacts_type_other_fax;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
            resId = R.string.contacts_type_pager;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_RADIO:
            resId = R.string.contacts_type_radio;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TELEX:
            resId = R.string.contacts_type_telex;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD:
            resId = R.string.contacts_type_tty;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
            resId = R.string.contacts_type_work;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
            resId = R.string.contacts_type_work_mobile;
            break;
        case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_PAGER:
            resId = R.string.contacts_type_work_pager;
            break;
        }
        return resId;
    }
    
    /**
     * resId is never 0 because resolvePhoneType always returns a resource, so this never returns
     * null.
     */
    public static String resolvePhoneType(Context context, int type) {
        String label = null;
        int resId = resolvePhoneType(type);
        if (resId != 0) {
            label = context.getString(resId);
        }
        return label;
    }
    
    /**
     * The URI's last path segment is taken as the contact id; a result without one has no phones.
     */
    public static void processContactPickerResponse(Context context, Intent data, final ContactReceiver receiver) {
        // A null intent or one without a data URI is reported as having no phones.
        Uri result = data == null ? null : data.getData();
        if (result == null) { receiver.onNoPhones(); return; }
        String id = result.getLastPathSegment();
        processContactID(context, id, receiver);
    }
    
    /**
     * Runs the query on the calling thread. The receiver may be called before this returns, or
     * later from the dialog.
     */
    public static void processContactID(Context context, String id, final ContactReceiver receiver) {
        // Keyed by number, so the same number stored twice becomes one entry, and the label of the
        // row read last wins. A HashMap keeps no particular order, so the dialog's order is not
        // fixed.
        final Map<String, ContactHolder> numbersWithLabels = new HashMap<String, ContactHolder>();
        
        Cursor cur = null;
        try {
            cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL }, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { id }, null);
            while (cur.moveToNext()) {
                String phone = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                
                int phoneType = cur.getInt(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                
                String label = null;
                // Only TYPE_CUSTOM rows read their own LABEL. If that label is null, the generic
                // type name is used instead, which is contacts_type_other for a custom type.
                if (phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                    label = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.LABEL));
                }
                
                if (label == null) {
                    label = resolvePhoneType(context, phoneType);
                }
                
                ContactHolder ch = new ContactHolder();
                ch.phone = phone;
                ch.label = label;
                
                numbersWithLabels.put(phone, ch);
            }
            
        } catch (Exception e) {
            // Any failure, including a null cursor, is only logged. Rows read before the failure
            // are kept, and the count below decides what is reported.
            Log.e(TAG, "phone: error retreiving contact data");
        } finally
        //finally just means that this code gets executed no matter what happens above
        {
            if (cur != null) {
                cur.close();
            }
        }
        
        int count = numbersWithLabels.size();
        
        if (count == 0) {
            receiver.onNoPhones();
            return;
        } else if (count == 1) {
            String phone = null;
            Set<String> numbers = numbersWithLabels.keySet();
            // The set holds exactly one key here, so this loop just takes it.
            for (String number : numbers) {
                phone = number;
            }
            receiver.onPhoneSelected(phone);
            return;
        }
        
        // The array fixes an order that the dialog's `which` index can refer to.
        final ContactHolder[] contactsWithLabels = numbersWithLabels.values().toArray(new ContactHolder[0]);
        
        // The adapter shows each entry through ContactHolder.toString, for example "555 (Mobile)".
        ArrayAdapter<ContactHolder> adapter = new ArrayAdapter<ContactHolder>(context, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, contactsWithLabels);
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ContactHolder selectedHolder = contactsWithLabels[which];
                receiver.onPhoneSelected(selectedHolder.phone);
                dialog.dismiss();
            }
        };
        
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Nothing starts out selected. Choosing an entry reports its number and dismisses the
        // dialog; cancelling calls neither callback.
        builder.setSingleChoiceItems(adapter, -1, onClick).create().show();
        
    }
    
    /**
     * Receives the outcome of processContactPickerResponse or processContactID.
     */
    public interface ContactReceiver {
        public void onPhoneSelected(String phone);
        
        public void onNoPhones();
    }
    
    /**
     * One entry in the choice dialog: a phone number and its display label.
     */
    private static class ContactHolder {
        @Override
        public String toString() {
            return phone + " (" + label + ")";
        }
        
        String phone;
        String label;
    }
    
}
