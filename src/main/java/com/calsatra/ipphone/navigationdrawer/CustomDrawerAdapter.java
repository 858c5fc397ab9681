/*
 * Builds the rows of a navigation drawer list from DrawerItem entries. getView inflates the same
 * row layout for each position and shows one of three sections: an account header, a section
 * title, or an icon with a name. The header reads the login and SIP values from IpPhonePreferences
 * and a profile picture from a fixed file whose path the constructor works out. When the item is
 * not authorised, the header instead shows a message and a button that opens LoginWindow.
 */
package com.calsatra.ipphone.navigationdrawer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.io.File;
import java.util.List;

public class CustomDrawerAdapter extends ArrayAdapter<DrawerItem> {

	Context context;
	List<DrawerItem> drawerItemList;
	int layoutResID;
	View view;
	ImageView profileImg;
	Bitmap bitmap;
	String filePath;
	

	public CustomDrawerAdapter(Context context, int layoutResourceID,
			List<DrawerItem> listItems) {
		super(context, layoutResourceID, listItems);
		this.context = context;
		drawerItemList = listItems;
		this.layoutResID = layoutResourceID;
		
		// The profile picture is decoded again for each header row, so a newly saved one shows.
		File path = new File(context.getExternalFilesDir(null), "IPPhone");
		// Creating the directory here means the folder exists before a picture is saved; the
		// boolean result is ignored, so a failure only shows later as a null decode.
		path.mkdirs();
		File file = new File(path, "profimg.jpg");
		filePath = file.getPath();
	}
	
	/**
	 * Field initializers run before the constructor body, so this singleton is ready for the first
	 * getView call.
	 */
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new row is inflated on every call and convertView is not reused, so the typeface,
		// padding and visibility set below never carry over to another position.
		view = inflater.inflate(R.layout.custom_driver_item,parent, false);

		DrawerItemHolder drawerHolder = new DrawerItemHolder();
		drawerHolder.ItemName = (TextView) view.findViewById(R.id.drawer_itemName);
		drawerHolder.icon = (ImageView) view.findViewById(R.id.drawer_icon);
		drawerHolder.btnItemAuth = (Button) view.findViewById(R.id.btnMenuItemAuth);
		drawerHolder.slideLogin = (TextView) view.findViewById(R.id.slide_login);
		drawerHolder.slideSip = (TextView) view.findViewById(R.id.slide_sip);
		drawerHolder.title = (TextView) view.findViewById(R.id.drawerTitle);
		drawerHolder.slideLogin = (TextView) view.findViewById(R.id.slide_login);
		drawerHolder.headerLayout = (LinearLayout) view.findViewById(R.id.headerLayout);
		drawerHolder.itemLayout = (LinearLayout) view.findViewById(R.id.itemLayout);
		drawerHolder.spinnerLayout = (LinearLayout) view.findViewById(R.id.spinnerLayout);
		drawerHolder.profileImg = (ImageView)view.findViewById(R.id.menuProfileImg);

		// The adapter's count comes from this same list, passed to super, so position is always a
		// valid index.
		DrawerItem dItem = this.drawerItemList.get(position);

		// Spinner items take precedence: their title, icon and name are not read at all.
		if(dItem.isSpinner()){
			drawerHolder.spinnerLayout.setVisibility(View.VISIBLE);
			
			if(dItem.isAuth) {
				// Missing preferences fall back to an empty string, so an unset SIP value shows as
				// just "sip: ".
				drawerHolder.slideLogin.setText(ipPref.getSettings(getContext(), "Login", ""));
				drawerHolder.slideSip.setText("sip: "+ipPref.getSettings(getContext(), "CalsatraSip", ""));
				drawerHolder.profileImg.setVisibility(View.VISIBLE);
				drawerHolder.btnItemAuth.setVisibility(View.GONE);
				// The signed-in name uses 17 with no padding, while the message below uses 14 with
				// 25 pixels of top padding.
				drawerHolder.slideLogin.setTextSize(17);
				drawerHolder.slideLogin.setPadding(0, 0, 0, 0);
				// null when the file is missing or cannot be decoded: the layout's own image stays
				bitmap = BitmapFactory.decodeFile(filePath);
				if(bitmap!=null){
					drawerHolder.profileImg.setImageBitmap(bitmap);
				}
			} else {
				drawerHolder.slideLogin.setText(R.string.message_main_no_auth_only_gsm);
				drawerHolder.slideLogin.setTextSize(14);
				drawerHolder.slideLogin.setPadding(0, 25, 0, 0);
				// The font is loaded from assets on each call; createFromAsset throws if the file
				// is absent.
				drawerHolder.slideLogin.setTypeface(Typeface.createFromAsset(context.getAssets(),"RobotoCondRegular.ttf"));
				drawerHolder.profileImg.setVisibility(View.GONE);
				drawerHolder.btnItemAuth.setVisibility(View.VISIBLE);
				drawerHolder.btnItemAuth.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The row is not changed here; it only switches to the signed-in header
						// when getView runs again with isAuth set.
						Intent intent = new Intent(context,LoginWindow.class);
						context.startActivity(intent);
					}
				});
				
			}
			

		}else{
			// Set the item name for the respective item in list
			if(dItem.getTitle() != null) {
				// A non-null title makes the item a section header, and its icon and name are
				// ignored.
				drawerHolder.headerLayout.setVisibility(View.VISIBLE);
				drawerHolder.title.setText(dItem.getTitle());
			} else {
				drawerHolder.itemLayout.setVisibility(View.VISIBLE);
				// getImgResID must be a real drawable id, or getDrawable throws
				// Resources.NotFoundException.
				drawerHolder.icon.setImageDrawable(view.getResources().getDrawable(dItem.getImgResID()));
				drawerHolder.ItemName.setText(dItem.getItemName());
			}
		}
		

		return view;
	}


	/**
	 * The holder only groups the lookups for one call; it is never stored on the view as a tag.
	 */
	@SuppressWarnings("unused")
	private static class DrawerItemHolder {
		TextView ItemName, slideLogin, slideSip, title;
		ImageView icon, profileImg;
		LinearLayout headerLayout, itemLayout, spinnerLayout;
		Button btnItemAuth;
	}
}
