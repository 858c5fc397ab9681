/*
 * Binds rows of a phone-data cursor into checkable list entries showing name, number, type label
 * and contact photo, and turns a row into ContactDetails for the picker's result. The cursor must
 * have the columns CONTACT_ID, DISPLAY_NAME, NUMBER and TYPE; LABEL is read for custom types.
 * bindView also reads column 1 as the contact id, which matches the projection ContactPickerMC
 * uses.
 */
package com.calsatra.lib.Contacts;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calsatra.lib.R;

import java.io.InputStream;

public class ContactsAdapter extends CursorAdapter {
    private boolean mMultiChoice;
    
    public ContactsAdapter(Context context, Cursor c, boolean multiChoice) {
        // autoRequery is always true through this constructor.
        this(context, c, true, multiChoice);
    }
    
    public ContactsAdapter(Context context, Cursor c, boolean autoRequery, boolean multiChoice) {
        super(context, c, autoRequery);
        
        mMultiChoice = multiChoice;
    }
    
    @Override
    public Object getItem(int position) {
        // Moves the adapter's shared cursor to the requested row and does not move it back. The
        // lock is on the cursor object, so other code that locks it is kept out while the row is
        // read.
        synchronized (getCursor()) {
            getCursor().moveToPosition(position);
            
            final long userId = getCursor().getLong(getCursor().getColumnIndexOrThrow(Phone.CONTACT_ID));
            final String userName = getCursor().getString(getCursor().getColumnIndexOrThrow(Phone.DISPLAY_NAME));
            final String userPhone = getCursor().getString(getCursor().getColumnIndexOrThrow(Phone.NUMBER));
            
            final ContactDetails contactdetails = new ContactDetails(userId, userName, userPhone);
            return contactdetails;
        }
    }
    
    @Override
    public long getItemId(int position) {
        // Ids are row positions, not contact ids.
        return position;
    }
    
    private class ViewHolder {
        TextView displayName;
        TextView phoneNumber;
        TextView phoneType;
        ImageView userImage;
        View contactDelimiter;
        View phoneDelimiter;
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // The lookups are stored in the view's tag on first bind, so a recycled view skips
        // findViewById. The check icon's visibility is set only at that point, so it stays as
        // first bound.
        ViewHolder vh = (ViewHolder) view.getTag();
        
        if (vh == null) {
            vh = new ViewHolder();
            vh.displayName = (TextView) view.findViewById(android.R.id.title);
            vh.phoneNumber = (TextView) view.findViewById(android.R.id.text1);
            vh.phoneType = (TextView) view.findViewById(android.R.id.text2);
            vh.userImage = (ImageView) view.findViewById(android.R.id.icon1);
            vh.contactDelimiter = view.findViewById(R.id.delim_contact);
            vh.phoneDelimiter = view.findViewById(R.id.delim_phone);
            view.findViewById(android.R.id.icon).setVisibility(mMultiChoice ? View.VISIBLE : View.GONE);
            view.setTag(vh);
        }
        
        vh.displayName.setText(cursor.getString(cursor.getColumnIndexOrThrow(Phone.DISPLAY_NAME)));
        vh.phoneNumber.setText(cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER)));
        
        final int phoneType = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TYPE));
        
        String phoneTypeString = null;
        // TYPE_CUSTOM keeps its text in LABEL.
        if (phoneType == Phone.TYPE_CUSTOM) {
            try {
                // Any failure reading LABEL leaves the string null, and the generic type name
                // below is used.
                phoneTypeString = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LABEL));
            } catch (Exception ee) {
            }
        }
        if (phoneTypeString == null) {
            phoneTypeString = Contacts.resolvePhoneType(context, phoneType);
        }
        
        vh.phoneType.setText(phoneTypeString);
        
        isNewContact(cursor.getPosition());
        
        vh.userImage.setVisibility(View.VISIBLE);
        vh.displayName.setVisibility(View.VISIBLE);
        // The separator between contacts is hidden above the first row.
        vh.contactDelimiter.setVisibility(cursor.isFirst() ? View.GONE : View.VISIBLE);
        vh.phoneDelimiter.setVisibility(View.INVISIBLE);
        
        // Loads the photo of the contact whose id is in column 1; a contact without a photo gets
        // the unknown_contact image.
        final InputStream imageStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, cursor.getLong(1)));
        if (imageStream != null) {
            final Bitmap contactImage = ContactCommon.decodeBitmapStream(imageStream);
            vh.userImage.setImageBitmap(contactImage);
        } else {
            vh.userImage.setImageResource(R.drawable.unknown_contact);
        }
        
    }
    
    @Override
    public View newView(Context context, Cursor c, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.contact_list_entry_checkable_2, parent, false);
        return v;
    }
    
    /**
     * Reports whether the row at position belongs to a different contact than the row before it,
     * by comparing CONTACT_ID values. When the cursor is on its first row, it returns true without
     * moving. Otherwise it steps back one row and forward again, ending on position.
     */
    private boolean isNewContact(int position) {
        boolean newEntry = true;
        final Cursor c = getCursor();
        if (!c.isFirst()) {
            c.moveToPosition(position);
            
            long curId = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
            c.moveToPrevious();
            long prevId = c.getLong(c.getColumnIndex(Phone.CONTACT_ID));
            c.moveToNext();
            
            newEntry = curId != prevId;
        }
        return newEntry;
    }
}
