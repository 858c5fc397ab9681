/*
 * Builds the rows of a conversation view for one phone number, where each row is a call, a text
 * message or a date separator. The constructor takes parallel lists indexed by row position and,
 * once, resolves the other party's contact, loads the user's own avatar from a file on external
 * storage and loads the typeface shared by all rows. getView inflates a fresh row, stores its
 * avatar views in fields, then picks showCall, showMessage or showSeparator from the row's event
 * type. showMessage calls showMyAvatar or showYouAvatar, which act on those fields, so they work
 * only after getView has set them for the same row.
 */
package com.calsatra.ipphone.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.sip.Contact;
import com.calsatra.ipphone.sip.ContactList;

import calsatra.ipphone.sipua.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * ArrayAdapter is backed by the name list, so the row count follows its size; details, eventType,
 * type and eventDate are read at the same position and must hold at least that many entries.
 */
public class MyAdapterFeedDetail extends ArrayAdapter<String> {
	private final Context context;
	private final ArrayList<String> name;
	private final ArrayList<String> details;
	private final ArrayList<String> eventType;
	private final ArrayList<String> type;
	private final ArrayList<String> eventDate;
	/**
	 * The partner's number; the constructor uses it once to look up the contact whose photo
	 * showYouAvatar displays.
	 */
	private final String number;
	
	Resources res;
	NumberSettings numberSet = NumberSettings.getInstance();
	Contact contact; // Для аватарки чата
	Bitmap bitmap; // Для аватарки чата (файл на девайсе)
	Typeface typefaceRobotoCondReg;
	
	/**
	 * Views of the row currently being built; getView overwrites them for each row and the avatar
	 * helpers read them, so they are valid only while that call runs.
	 */
	View flFeedMyAvatar, flFeedYouAvatar;
	ImageView  ivFeedDetailMyAvatar, ivFeedDetailYouAvatar, ivFeedDetailMyAvatarMask, ivFeedDetailYouAvatarMask;

	public MyAdapterFeedDetail(Context context, ArrayList<String> name, String number,
			ArrayList<String> details, ArrayList<String> eventType,ArrayList<String> eventDate, ArrayList<String> type) {
		super(context, R.layout.item_lv_feed_detail, name);
		this.context = context;
		this.name = name;
		this.number = number;
		this.details = details;
		this.eventType = eventType;
		this.type = type;
		this.eventDate = eventDate;
		
		//Находим фотку пользователя чата и его собственную
		contact = ContactList.get(context).getContactByNumber(number);
		// The user's own avatar is read from profimg.jpg in an IPPhone folder on external storage;
		// mkdirs creates the folder when it is missing, and decodeFile yields null when the file
		// is absent or cannot be decoded, which showMyAvatar turns into the default image.
		File dir = new File(Environment.getExternalStorageDirectory() + "/IPPhone/");
        dir.mkdirs();
        File avatarFile = new File(dir, "profimg.jpg");
        String path = avatarFile.getPath();
        bitmap = BitmapFactory.decodeFile(path);
        
        // The typeface is loaded once here and reused by every row instead of being created on
        // each getView call.
        typefaceRobotoCondReg = Typeface.createFromAsset(context.getAssets(),"RobotoCondRegular.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		// A fresh row is inflated on every call and convertView is not reused, so nothing set for
		// an earlier row carries over; each section is made visible only by its matching show
		// method.
		View rowView = inflater.inflate(R.layout.item_lv_feed_detail, parent, false);
		res = getContext().getResources();
		
		flFeedMyAvatar = rowView.findViewById(R.id.flFeedMyAvatar);
		flFeedYouAvatar = rowView.findViewById(R.id.flFeedYouAvatar);
		ivFeedDetailMyAvatar = (ImageView) rowView.findViewById(R.id.ivFeedDetailMyAvatar);
		ivFeedDetailYouAvatar = (ImageView) rowView.findViewById(R.id.ivFeedDetailYouAvatar);
		ivFeedDetailMyAvatarMask = (ImageView) rowView.findViewById(R.id.ivFeedDetailMyAvatarMask);
		ivFeedDetailYouAvatarMask = (ImageView) rowView.findViewById(R.id.ivFeedDetailYouAvatarMask);
		
		// A null event type leaves the row as inflated; any other value must be a numeric string
		// or parseInt throws, and codes not listed make no section visible.
		if (eventType.get(position) != null){
			switch (Integer.parseInt(eventType.get(position))) {
				case DatabaseHelper.TYPE_EVENT_CALL_GSM:
					showCall(rowView, position); 
					break;
				case DatabaseHelper.TYPE_EVENT_CALL_SIP:
					showCall(rowView, position); 
					break;
				case DatabaseHelper.TYPE_EVENT_SMS_GSM:
					showMessage(rowView, position); 
					break;
				// Rows with code 88 are drawn as date separators.
				case 88:
					showSeparator(rowView, position); 
					break;
			}					
		}
		
		return rowView;
	}
	
	/**
	 * Shows the separator band with the eventDate entry as its text unformatted, while message and
	 * call rows parse the same list as milliseconds.
	 */
	private void showSeparator(View rowView, int position){
		LinearLayout llFeedListSeparator = (LinearLayout)rowView.findViewById(R.id.feedListSeparator);
		llFeedListSeparator.setVisibility(View.VISIBLE);
				
		TextView tvFeedSeparatordate = (TextView)rowView.findViewById(R.id.tvFeedSeparatordate);
		tvFeedSeparatordate.setText(eventDate.get(position));
		tvFeedSeparatordate.setTypeface(typefaceRobotoCondReg);		
	}
	
	private void showMessage(View rowView, int position){
		LinearLayout llFeedSms = (LinearLayout)rowView.findViewById(R.id.llFeedSms);
		LinearLayout llBubbleFeedSms = (LinearLayout)rowView.findViewById(R.id.llBubbleFeedSms);
		llFeedSms.setVisibility(View.VISIBLE);		
		
		TextView tvFeedSms = (TextView)rowView.findViewById(R.id.tvFeedSms);
		TextView tvFeedSmsDate = (TextView)rowView.findViewById(R.id.tvFeedSmsDate);
		tvFeedSms.setTypeface(typefaceRobotoCondReg);
		tvFeedSmsDate.setTypeface(typefaceRobotoCondReg);
		tvFeedSms.setText(details.get(position));
		
		// Bubble shape and side depend on whether the previous row has the same type code: the
		// first of a run (21 after 22) gets the full bubble with the avatar, a follow-up (21 after
		// 21) gets the "next" bubble with the avatar hidden. At position 0 neither branch runs, so
		// that row keeps the layout's default bubble, gravity and avatar; both this and the
		// previous type must be numeric strings.
		switch (Integer.parseInt(type.get(position))) {
			case 21:
				if (position != 0){ // Если не первое сообщение
					if (21 != Integer.parseInt(type.get(position-1))) { // Если предыдущее значение другие
						showYouAvatar(true);
						llBubbleFeedSms.setBackgroundResource(R.drawable.bubble_inc_msg);
						llFeedSms.setGravity(Gravity.LEFT);
					} else { // Если предыдущее значение такое же
						showYouAvatar(false);
						llFeedSms.setGravity(Gravity.LEFT);
						llBubbleFeedSms.setBackgroundResource(R.drawable.bubble_inc_msg_next);
					}
				}
				break;
			case 22:
				if (position != 0){ // Если не первое сообщение
					if (22 != Integer.parseInt(type.get(position-1))) { // Если предыдущее значение другие
						showMyAvatar(true);
						llFeedSms.setGravity(Gravity.RIGHT);
						llBubbleFeedSms.setBackgroundResource(R.drawable.bubble_out_msg);
					} else { // Если предыдущее значение такое же
						showMyAvatar(false);
						llFeedSms.setGravity(Gravity.RIGHT);
						llBubbleFeedSms.setBackgroundResource(R.drawable.bubble_out_msg_next);
					}
				}
				break;
		}
		
		// eventDate holds epoch milliseconds as text and only the hour and minute are shown in the
		// device time zone; a null or empty entry leaves the date view as inflated.
		if ((eventDate.get(position) != null) && !eventDate.get(position).equals("")){
			SimpleDateFormat formatDATEE = new SimpleDateFormat("dd MMMM");
			SimpleDateFormat formatHHMM = new SimpleDateFormat("HH:mm");
			tvFeedSmsDate.setText(formatHHMM.format(Long.parseLong(eventDate.get(position))));
		}
	}
	
	private void showCall(View v, int position){
		LinearLayout llFeedCall = (LinearLayout)v.findViewById(R.id.llFeedCall);
		LinearLayout llBubbleFeedCall = (LinearLayout)v.findViewById(R.id.llBubbleFeedCall);
		llFeedCall.setVisibility(View.VISIBLE);
		
		TextView tvFeedCallDuration = (TextView)v.findViewById(R.id.tvFeedCallDuration);
		TextView tvFeedCallDate = (TextView)v.findViewById(R.id.tvFeedCallDate);
		tvFeedCallDate.setTypeface(typefaceRobotoCondReg);
		tvFeedCallDuration.setTypeface(typefaceRobotoCondReg);
		
		// Same millisecond text as in showMessage, formatted with a literal prefix in front of
		// HH:mm.
		if ((eventDate.get(position) != null) && !eventDate.get(position).equals("")){
			SimpleDateFormat formatDATEE = new SimpleDateFormat("dd MMMM");
			SimpleDateFormat formatHHMM = new SimpleDateFormat(" в HH:mm");
			tvFeedCallDate.setText(formatHHMM.format(Long.parseLong(eventDate.get(position))));
		}
		
		// details holds the call length in whole seconds for call rows; it is parsed before the
		// type switch, so it must be numeric even for code 3 rows, where the built text is not
		// shown.
		int duration = Integer.parseInt(details.get(position)); // Продолжительность звонка
		StringBuilder strDur = new StringBuilder(); // Тип, дата, продолжительность
		// Считаем часы, минуты, секунды
		int hours = (duration) / 3600;
		// Worked example: 3725 s gives hours 1, min (3725 - 3600) / 60 = 2, sec 3725 - 3600 - 120
		// = 5.
		int min = (duration - (hours * 60 * 60)) / 60;
        int sec = (duration - (hours * 60 * 60) - (min * 60));
        // Units below the largest non-zero one are always printed, with zeros filled in: 3600
        // prints 1 hour, 0 min, 0 sec; 65 prints 1 min, 5 sec with no hour part; 0 is caught only
        // by the final check and prints 0 sec. Each number is followed directly by its unit string
        // from resources.
        if (hours > 0)
        {
            strDur.append(hours + getResString(R.string.duration_hour));
        }
        
        if (min > 0)
        {
            strDur.append(min + getResString(R.string.duration_min));
        }
        else if (hours > 0)
        {
            strDur.append(0 + getResString(R.string.duration_min));
        }
                
        if (sec > 0)
        {
            strDur.append(sec + getResString(R.string.duration_sec));
        }
        else if (min > 0 || hours > 0)
        {
            strDur.append(0 + getResString(R.string.duration_sec));
        }
        if (hours == 0 && min == 0 && sec == 0)
        {
            strDur.append(0 + getResString(R.string.duration_sec));
        }
		
		// Codes 1 and 2 show the built duration in the incoming bubble on the left or the outgoing
		// bubble on the right; code 3 shows the missed-call text instead; any other code leaves
		// the duration view and the bubble as inflated.
		switch (Integer.parseInt(type.get(position))) {
			case 1:
				tvFeedCallDuration.setText(strDur);
				llBubbleFeedCall.setBackgroundResource(R.drawable.bubble_incoming);
				llFeedCall.setGravity(Gravity.LEFT);
				break;
			case 2:
				tvFeedCallDuration.setText(strDur);
				llBubbleFeedCall.setBackgroundResource(R.drawable.bubble_outgoing);
				llFeedCall.setGravity(Gravity.RIGHT);				
				break;
			case 3: 
				llFeedCall.setGravity(Gravity.LEFT);				
				tvFeedCallDuration.setText(getResString(R.string.missed_call));
				llBubbleFeedCall.setBackgroundResource(R.drawable.bubble_missed);
				break;
		}
	}
	
	/**
	 * With mask true the user's own avatar is shown, falling back to the default drawable when the
	 * profile file could not be decoded. With false the frame stays visible but the picture and
	 * its mask become invisible, which still reserves their space, so a run of consecutive
	 * messages shows one avatar at the same indentation.
	 */
	private void showMyAvatar(boolean mask) {
		flFeedMyAvatar.setVisibility(View.VISIBLE);
		
		if (mask){ // Если показываем аватар и определен конец разговора
			if (bitmap != null){
				ivFeedDetailMyAvatar.setImageBitmap(bitmap);// Ava
			} else{ 
				ivFeedDetailMyAvatar.setImageResource(R.drawable.favorites_img_def);// Ava
			}
		} else {
			ivFeedDetailMyAvatarMask.setVisibility(View.INVISIBLE);
			ivFeedDetailMyAvatar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Works like showMyAvatar for the other party, using the photo of the contact found in the
	 * constructor and the default drawable when there is no contact or it has no photo.
	 */
	private void showYouAvatar(boolean mask) {
		flFeedYouAvatar.setVisibility(View.VISIBLE);
		
		if (mask){ // Если показываем аватар и определен конец разговора
			// Ava
			if (contact != null){
				if (contact.getImageContact() != null){
					ivFeedDetailYouAvatar.setImageBitmap(contact.getImageContact());// Ava
				} else {
					ivFeedDetailYouAvatar.setImageResource(R.drawable.favorites_img_def);// Ava
				}
			} else {
				ivFeedDetailYouAvatar.setImageResource(R.drawable.favorites_img_def);// Ava
			}
		} else {
			ivFeedDetailYouAvatarMask.setVisibility(View.INVISIBLE);
			ivFeedDetailYouAvatar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
     * Get string from resources
     */
	private String getResString(int val)
    {
        return context.getResources().getString(val);
    }
}
