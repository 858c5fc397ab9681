/*
 * Fills call-history rows from parallel lists of names, numbers, counts, photo row ids, event
 * types and dates, all indexed by position. Each row shows the contact name or an unknown label,
 * the number with its count, an icon for the event type and a photo, and its call button dials the
 * number through HostCall after a length check. Rows for unknown numbers get an add-contact mask
 * whose tap opens the system contact editor with the number filled in. Photos come from the
 * contacts provider's Data table through queryContactImage, or from ContactList for service
 * numbers.
 */
package com.calsatra.ipphone.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.HostCall;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;

import calsatra.ipphone.sipua.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
 * Класс отвечающий за вывод информации в списке избранного - история звонков
 */
public class  MyAdapterPhoneHistory extends ArrayAdapter<String> {
	
	/**
	 * Singleton used here to strip prefixes before dialing and to recognise service numbers.
	 */
	NumberSettings numberSet = NumberSettings.getInstance();
	private final ArrayList<String> _count;
	private final ArrayList<String> _imgUri;
	private final Context _context;
	private final Activity _activity;
	private final ArrayList<String> _name;
	private final ArrayList<String> _phone;
	private final ArrayList<String> _arrayContactType; //Входящий/Исходящий/Пропущенный
	private final ArrayList<String> _arrayContactDate; //Дата последнего звонка
	HostCall hostCall;
	Resources res;

	public MyAdapterPhoneHistory(Activity context, ArrayList<String> name, ArrayList<String> phone, ArrayList<String> count,
						ArrayList<String> imgUri, ArrayList<String> arrayContactType, ArrayList<String> arrayContactDate) {
		// The name list backs the adapter and sets the row count; every other list is read at the
		// same position and must be at least as long.
		super(context, R.layout.item_lv_phone_history, name);
		// The application context serves the inflater, the toast and the add-contact intent, while
		// the activity itself is what HostCall receives.
		_context = context.getApplicationContext();
		_activity = context;
		_name = name;
		_phone = phone;
		_count = count;
		_imgUri = imgUri;
		_arrayContactType = arrayContactType;
		_arrayContactDate = arrayContactDate;
		hostCall = new HostCall(_activity); 
	}
	
	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) _context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);      
		View rowView = inflater.inflate(R.layout.item_lv_phone_history, parent, false);
		res = getContext().getResources(); //Получаем параметры ресурсов
		
		// Находим шаблоны ImageView и текстовых полей
		TextView tvName = (TextView) rowView.findViewById(R.id.Name);
		TextView tvPhone = (TextView) rowView.findViewById(R.id.tvNumber);
		ImageView photoContact = (ImageView) rowView.findViewById(R.id.photoContact);
		ImageView photoContactMask = (ImageView) rowView.findViewById(R.id.photoContactMask);
		ImageView ivTypeNumberLog = (ImageView) rowView.findViewById(R.id.ivTypeNumberLog);
		ImageView ivHistoryCall = (ImageView) rowView.findViewById(R.id.ivHistoryCall);
		
		// position is captured, so the tap reads the number at that position when it happens.
		// After clearPrefix, a number shorter than six characters is refused with a toast unless
		// it is a service number, so an ordinary five-digit number never dials; anything else
		// starts an outgoing call.
		ivHistoryCall.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String formatNumber = numberSet.clearPrefix(_phone.get(position));
			  	if ((formatNumber.length() < 6) && !numberSet.isServiceNumber(formatNumber))
	            {
	    			Toast.makeText(_context, res.getString(R.string.min_number), Toast.LENGTH_SHORT).show();
	            }else{
	            	hostCall.startCall(formatNumber, IpPhonePreferences.OUTGOING_CALL); //Звоним
	            }			
			}
		});
		
		// A name counts as known only when it is non-null, non-empty and not the same "(unknown)"
		// label this adapter prints, so a row whose stored name is that label is treated like one
		// with no name.
		if ((_name.get(position) != null) && !_name.get(position).equals("(" + res.getString(R.string.unknown) + ")")
				&& !_name.get(position).equals("")){ // Если в контактах такой номер есть
			
		    tvName.setText(_name.get(position)); // Имя контакта
		   	
		    // _imgUri holds a contacts Data row _ID for queryContactImage; if that returns null,
		    // the photo view is cleared.
		    if ((_imgUri.get(position) != null) && !_imgUri.get(position).equals("")){ // Если у контакта есть аватар

		    	//Находим аватар в телефонной книге 
		    	Bitmap bitmap = queryContactImage(_imgUri.get(position));
				photoContact.setImageBitmap(bitmap);
		    } else {
		    	
		    	//Для сервисных номеров
		    	if (numberSet.isServiceNumber(_phone.get(position))){ 
		    		// Service numbers take their avatar from ContactList ("104" has no entry there).
		    		Contact c = ContactList.get(getContext()).getContactByNumber(_phone.get(position));
			    	// A contact with no image clears the photo, while a number missing from
			    	// ContactList keeps the layout's image.
			    	if (c != null) photoContact.setImageBitmap(c.getImageContact());
		    	}
		    }
	    	
		} else { // если в контактах такого номера нет, то будет стоять "Неизвестно"
			tvName.setText("(" + res.getString(R.string.unknown) + ")"); // Имя контакта
			// The mask swap and the photo tap are set only on unknown rows, so known contacts have
			// no add-contact action.
			photoContactMask.setBackgroundResource(R.drawable.add_contact);

			photoContact.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View arg0) {
					Intent addContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);    
		        	addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		        	// The intent is started from the application context rather than an activity,
		        	// which is why FLAG_ACTIVITY_NEW_TASK is set.
		        	addContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		        	addContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, _phone.get(position));
		        	_context.startActivity(addContactIntent);
				}
			});
		}

		// Number and count joined by a space, e.g. "104" and "3" give "104 3".
		tvPhone.setText(_phone.get(position) + " " + _count.get(position));
		
		Typeface typeface = Typeface.createFromAsset(_context.getApplicationContext().getAssets(),"RobotoCondRegular.ttf");
		tvName.setTypeface(typeface);
		tvPhone.setTypeface(typeface);
		
		if (_arrayContactType.get(position) != null && !_arrayContactType.get(position).equals("")){
			// Everything except digits and dots is stripped before parsing, so " 21" becomes 21
			// and gets the incoming-SMS icon; codes other than 1, 2, 3, 21 and 22 leave the icon
			// background unchanged.
			switch (Integer.parseInt(_arrayContactType.get(position).replaceAll("[^0-9.]", ""))) {
			case 1:
				ivTypeNumberLog.setBackgroundResource(R.drawable.incomming_calllog);
				break;
			case 2:
				ivTypeNumberLog.setBackgroundResource(R.drawable.outgoing_calllog);
				break;
			case 3:
				ivTypeNumberLog.setBackgroundResource(R.drawable.missed_calllog);
				break;			
			case 21:
				ivTypeNumberLog.setBackgroundResource(R.drawable.incomming_sms);
				break;
			case 22:
				ivTypeNumberLog.setBackgroundResource(R.drawable.outgoing_sms);
				break;
			}
		}
		
	    return rowView;
	}
	
	/**
     * Returns the contact thumbnail based on PhoneLookup row _Id
     *
     * @param imageDataRow is the value of {@link ContactsContract.Contacts.PHOTO_ID}
     * @return Bitmap thumbnail or null
     */
    private Bitmap queryContactImage(final String imageDataRow) {
        // Reads the PHOTO blob of the Data row whose _ID matches; the result stays null when there
        // is no row, no blob or the bytes do not decode, and the cursor is closed before decoding.
        Bitmap bitmap = null;
        // Query photo using Contacts PHOTO_ID
        Cursor c = getContext().getContentResolver().query(
                ContactsContract.Data.CONTENT_URI,
                new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                ContactsContract.Data._ID + "=?",
                new String[] { imageDataRow }, null);
        byte[] imageBytes = null;
        if (c != null) {
            if (c.moveToFirst()) {
                imageBytes = c.getBlob(0);
            }
            c.close();
        }

        if (imageBytes != null) {
            bitmap = BitmapFactory.decodeByteArray(imageBytes, 0,
                    imageBytes.length);
        }

        return bitmap;
    }
    
    /**
     * Reads a contact's photo by its Contacts _ID through openContactPhotoInputStream, decodes it
     * and closes the stream; a failure to close is only printed and the decoded photo is still
     * returned.
     */
    public Bitmap getPhotoUri(ContentResolver contentResolver, Long Id) {
		Uri contactUri = ContentUris.withAppendedId(
				ContactsContract.Contacts.CONTENT_URI, Id);

		InputStream photoDataStream = ContactsContract.Contacts
				.openContactPhotoInputStream(contentResolver, contactUri);
		Bitmap photo = BitmapFactory.decodeStream(photoDataStream);
		if (photoDataStream != null) {
			try {
				photoDataStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return photo;
	}
}
