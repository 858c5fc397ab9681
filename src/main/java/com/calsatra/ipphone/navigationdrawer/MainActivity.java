/*
 * Runs the app's main screen: a navigation drawer whose rows are rebuilt from preferences and
 * mapped by position to fragments that are swapped into one content frame. onCreate wires up the
 * drawer and an observer on the SMS provider. It also imports the device history once, refreshes a
 * logged-in user's data, and then opens the row named by the "selection" extra. SelectItem records
 * the shown position in nowFragmentId, which onPrepareOptionsMenu reads to choose the action-bar
 * menu. Back handling, the dialogs and the history filter all go through SelectItem too, and they
 * share preference flags held by IpPhonePreferences.
 */
package com.calsatra.ipphone.navigationdrawer;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.calsatra.ipphone.caller.DataUpdate;
import com.calsatra.ipphone.caller.NumberSettings;
import com.calsatra.ipphone.fragments.FragmentAboutApp;
import com.calsatra.ipphone.fragments.FragmentBalance;
import com.calsatra.ipphone.fragments.FragmentFriends;
import com.calsatra.ipphone.fragments.FragmentMoreApp;
import com.calsatra.ipphone.fragments.FragmentMyPage;
import com.calsatra.ipphone.fragments.FragmentPhoneMain;
import com.calsatra.ipphone.fragments.FragmentProfile;
import com.calsatra.ipphone.fragments.FragmentServices;
import com.calsatra.ipphone.fragments.FragmentSettings;
import com.calsatra.ipphone.fragments.FragmentStat;
import com.calsatra.ipphone.fragments.FragmentTariffs;
import com.calsatra.ipphone.fragments.FragmentTestGCM;
import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.ServiceConnection;
import com.calsatra.ipphone.sip.SipApplication;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends ActionBarActivity {
	
	SQLiteDatabase sdb;
	DatabaseHelper dbHelper;
	
	//настройки приложения
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance() ;
	/**
	 * Used for the one-time call log import in onCreate and for SMS updates when the observer sees
	 * an outgoing message.
	 */
	NumberSettings numberSet = NumberSettings.getInstance();
	
	 /**
	  * The provider URI that the observer watches and that readFromOutgoingSMS queries for the
	  * newest message.
	  */
	 private static final String CONTENT_SMS = "content://sms";
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	
	private CharSequence mDrawerTitle;
	private CharSequence mTitle;
	
	CustomDrawerAdapter adapter;
	/**
	 * Row positions in this list are the case numbers in SelectItem's switch, so the order of adds
	 * in getArrayMenu must stay in step with those cases.
	 */
	List<DrawerItem> dataList;
	
	/**
	 * Saved by onCreateOptionsMenu so that SelectItem can rebuild the action-bar items after each
	 * screen change.
	 */
	Menu menu;
	
	FrameLayout frame;
	
	Fragment fragment;
	/**
	 * Last position passed to SelectItem; onPrepareOptionsMenu shows the history menu only when it
	 * is 2.
	 */
	Integer nowFragmentId;
	private ContentObserver observer;
	/**
	 * On API levels below 11, this is the start x of the next TranslateAnimation, because each
	 * animation needs a from-value and the frame's offset is not read back.
	 */
	private float lastTranslate = 0.0f;
	
	//Вспомагательный класс для обращения к другим потокам
	Handler mHandler = new Handler();
	
	SipApplication sipApp;
	Resources res;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		res = getResources();
		frame = (FrameLayout) findViewById(R.id.content_frame);

		// The cast needs SipApplication to be the application class; sipApp is kept so onDestroy
		// can unregister the call receiver.
		sipApp =(SipApplication) getApplicationContext();

		dbHelper = DatabaseHelper.getInstance(getApplicationContext());

		dataList = new ArrayList<DrawerItem>();

		// Both titles start as the activity title. mTitle is later replaced by setTitle and
		// restored when the drawer closes, while mDrawerTitle stays and is shown while the drawer
		// is open.
		mTitle = mDrawerTitle = getTitle();

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.left_drawer);

		// Устанавливаем тень для меню, которое появляется над основным контентом
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,GravityCompat.START);

		// Регистрируем обсервер для отслеживания исходящих СМС
		registerContentObserver();

		// First run: copy the device's call log and SMS into the history, once the app may read them
		if (!"1".equals(ipPref.getSettings(this, IpPhonePreferences.FIRST_LOAD_HISTORY, "0"))
				&& checkCallingOrSelfPermission(android.Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED
				&& checkCallingOrSelfPermission(android.Manifest.permission.READ_SMS) == PackageManager.PERMISSION_GRANTED) {
			// The flag is set only after the import, so later starts skip it. Without both
			// permissions the flag stays "0" and the import is tried again on the next start.
			numberSet.getCallLog(getApplicationContext());
			ipPref.setSettings(this, IpPhonePreferences.FIRST_LOAD_HISTORY, "1");
		}

		// a logged-in user's card and friends list are fetched again on each start
		if (ipPref.isAuth(this)) {
			DataUpdate.getInstance(getApplicationContext()).updateMyCard();
			DataUpdate.getInstance(getApplicationContext()).updateListFriends();
		}

		// Заполняем массив элементов меню
		getArrayMenu();

		// The adapter holds the same dataList object, which getArrayMenu clears and refills, so
		// notifyDataSetChanged is enough for new rows to show.
		adapter = new CustomDrawerAdapter(this, R.layout.custom_driver_item,dataList);

		mDrawerList.setAdapter(adapter);
		adapter.notifyDataSetChanged();
	
		
		// Taps on rows go through the listener, which ignores section headings before calling
		// SelectItem.
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		//включаем кнопку меню в левом верхнем углу
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        
        //Drawer Toggle Object Made
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {

            // Rows are rebuilt because the login state may have changed. Invalidating the options
            // menu makes onPrepareOptionsMenu run again for the current screen.
            public void onDrawerClosed(View view) {
                refreshMenuItem();
                
                getSupportActionBar().setTitle(mTitle);
                supportInvalidateOptionsMenu();   
            }

            
            public void onDrawerOpened(View drawerView) {
            	
            	//скрываем клавиатуру
            	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE); 
            	View view = getCurrentFocus();
            	// Falls back to a fresh View when nothing has focus, so getWindowToken is never
            	// called on null.
            	if (view == null) view = new View(MainActivity.this);
            	inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);        	
            	            	
            	refreshMenuItem();
                
                getSupportActionBar().setTitle(mDrawerTitle);
                supportInvalidateOptionsMenu();
            }
            
            @SuppressLint("NewApi") public void onDrawerSlide(View mDrawer, float slideOffset)
            {
                // The content moves with the drawer instead of being covered by it. For example, a
                // 300 px drawer list at slideOffset 0.5 shifts the frame 150 px right.
                float moveFactor = (mDrawerList.getWidth() * slideOffset);

                // API 11 and later can move the view directly. Older levels use a zero-length
                // animation with fillAfter to hold the frame at moveFactor, starting from the
                // previous offset.
                if (Build.VERSION.SDK_INT >= 11) {
                    frame.setTranslationX(moveFactor);
                }
                else
                {
                    TranslateAnimation anim = new TranslateAnimation(lastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    frame.startAnimation(anim);
                    lastTranslate = moveFactor;
                }
            }
        };

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		// Without the extra, position 2 (the dialpad and history screen) opens. Position 13 is
		// reachable only through this extra.
		SelectItem(getIntent().getIntExtra("selection", 2));
	}
	@Override
	protected void onResume() {
		// Rebuilding on every resume keeps the top row in line with auth_mode, for example after a
		// login done in another activity.
		refreshMenuItem();
		super.onResume();
	}
	
	/**
	 * Refills the shared list and re-attaches the adapter so the ListView redraws all rows.
	 */
	public void refreshMenuItem(){
		getArrayMenu();

		adapter.notifyDataSetChanged();
		mDrawerList.setAdapter(adapter);
	}
	
	/**
	 * Builds 13 rows. Position 0 is the top profile row, 1 and 6 are single-string headings, 2–5
	 * are app screens, and 7–12 are account screens.
	 */
	private void getArrayMenu(){
		dataList.clear();
			
		// auth_mode is read as an int here; the value 1 selects the logged-in form of the top row.
		if (ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 1){
			dataList.add(new DrawerItem(true, true));
		}else{
			dataList.add(new DrawerItem(true, false));
		}
		
		// Rows made from a single string act as section headings; SelectItem has no case for their
		// positions 1 and 6.
		dataList.add(new DrawerItem(res.getString(R.string.menu_title_app)));
		dataList.add(new DrawerItem(res.getString(R.string.menu_main),R.drawable.menu_dialpad));
		dataList.add(new DrawerItem(res.getString(R.string.menu_tariffs),R.drawable.menu_tariffs));
		dataList.add(new DrawerItem(res.getString(R.string.menu_settings),R.drawable.menu_settings));
		dataList.add(new DrawerItem(res.getString(R.string.menu_about),R.drawable.menu_about));
		
		dataList.add(new DrawerItem(res.getString(R.string.menu_title_my_calsatra)));
		dataList.add(new DrawerItem(res.getString(R.string.menu_my_profile),R.drawable.menu_profile));
		dataList.add(new DrawerItem(res.getString(R.string.menu_balance),R.drawable.menu_balance));
		dataList.add(new DrawerItem(res.getString(R.string.menu_stat),R.drawable.menu_stats));
		dataList.add(new DrawerItem(res.getString(R.string.menu_my_services),R.drawable.menu_services));
		dataList.add(new DrawerItem(res.getString(R.string.menu_my_page),R.drawable.menu_mypage));
		dataList.add(new DrawerItem(res.getString(R.string.menu_our_app),R.drawable.menu_our_apps));
		
	}
	
	@Override
	public void onBackPressed() {
		
		// When HistoryKeyBoard is "1", back returns to the main screen and clears the flag, so the
		// next back press takes the normal path.
		if ("1".equals(ipPref.getSettings(getApplicationContext(), "HistoryKeyBoard" ,"0"))){
			SelectItem(2);
			ipPref.setSettings(getApplicationContext(), "HistoryKeyBoard" ,"0");
		}else if ("1".equals(ipPref.getSettings(getApplicationContext(), "ContactsKeyBoard" ,"0"))){
			// This opens the phone fragment without arguments and without calling SelectItem, so
			// nowFragmentId, the title and the checked row keep their previous values.
			fragment = new FragmentPhoneMain();
			FragmentManager frgManager = getSupportFragmentManager();
			frgManager.beginTransaction().replace(R.id.content_frame, fragment)
			.addToBackStack("3").commit();
			
			ipPref.setSettings(getApplicationContext(), "ContactsKeyBoard" ,"0");
		}else{
			
			int fragments = getSupportFragmentManager().getBackStackEntryCount();
			// Back-stack names are the position strings from SelectItem, or "3" from the friends
			// and contacts paths. Only "2" on top, meaning the main screen is showing, asks to
			// exit; any other name returns to position 2.
			if (getSupportFragmentManager().getBackStackEntryAt(fragments-1).getName().equals("2")){
				AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		        builder.setTitle(res.getString(R.string.action_exit)).setMessage(res.getString(R.string.confirm_exit))
		                .setPositiveButton(android.R.string.ok,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int which) {
		                            	
		                            	// The SIP connection service is stopped before the
		                            	// activity finishes, so confirming exit also ends that
		                            	// service.
		                            	Intent intent = new Intent(getApplicationContext(), ServiceConnection.class);
		                            	stopService(intent);        
		                            	finish();
		                            }
		                        })
		                .setNegativeButton(android.R.string.cancel,
		                        new DialogInterface.OnClickListener() {
		                            public void onClick(DialogInterface dialog,
		                                    int which) {
		                            }
		                        });
		        builder.create().show();				
			}else{
				//возвращаемся на основной фрагмент
				SelectItem(2);
			}
		}
	}
	
	@Override
	protected void onDestroy() {
		// Undoes the registrations made during onCreate: the call receiver on the application and
		// the SMS observer.
		sipApp.unRegisterCallReceiver();
		getContentResolver().unregisterContentObserver(observer);
		super.onDestroy();
	}

	/**
	 * Only rows whose getTitle is null open a screen, so taps on headings do nothing.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		 @Override
		 public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			 
			 //только для пунктов, не являющихся заголовками разделов
			 if (dataList.get(position).getTitle() == null){			 
		        SelectItem(position);
			 }
		 }
	}

	/**
	 * A local fragment shadows the field. Each case passes its row's name and icon to the
	 * fragment, and position 2 also asks for tab 1. Positions with no case (1, 6 or anything above
	 * 13) leave the fragment null. Then no transaction is committed and the title is kept, but
	 * nowFragmentId, the menu and the drawer closing still happen.
	 */
	public void SelectItem(int possition) {
		
		Fragment fragment = null;
		Bundle args = new Bundle();
		FragmentManager frgManager = getSupportFragmentManager();
		FragmentTransaction fTransac = frgManager.beginTransaction();
		
		// Set before the menu is rebuilt below, so onPrepareOptionsMenu picks the menu for the new
		// screen.
		nowFragmentId = possition;
		
		switch (possition) {
		
		// The top profile row (0) and the "My profile" row (7) open the same fragment, each with
		// its own row's name and icon.
		case 0:
			fragment = new FragmentProfile();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
			
		case 2:
			fragment = new FragmentPhoneMain();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			args.putInt("currentTab", 1); // номер открываемой вкладки
			break;
			
		case 3:
			fragment = new FragmentTariffs();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break; 
			
		case 4:
			fragment = new FragmentSettings();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
			
		case 5:
			fragment = new FragmentAboutApp();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 7:
			fragment = new FragmentProfile();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 8:
			fragment = new FragmentBalance();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 9:
			fragment = new FragmentStat();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 10:
			fragment = new FragmentServices();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 11:
			fragment = new FragmentMyPage();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
		
		case 12:
			fragment = new FragmentMoreApp();
			args.putString("itemName", dataList.get(possition).getItemName());
			args.putInt("iconResourceID", dataList.get(possition).getImgResID());
			break;
			
		case 13:
			fragment = new FragmentTestGCM(); // no drawer row: reached by the "selection" extra only
			break;
			
		default: break;
		}
		// The menu is null until onCreateOptionsMenu has run, as on the first call from onCreate;
		// calling onPrepareOptionsMenu directly swaps the items at once.
		if (menu != null)
		{
			onPrepareOptionsMenu(menu);
		}
		if (fragment != null) {
			fragment.setArguments(args);
			// The position becomes the back-stack name, which onBackPressed reads to decide
			// between the exit prompt and a return to position 2.
			fTransac.replace(R.id.content_frame, fragment)
			.addToBackStack(String.valueOf(possition))
			.commit();	
		
		// выполняем транзакцию сразу
		getSupportFragmentManager().executePendingTransactions();
		
		mDrawerList.setItemChecked(possition, true);
		// Position 13 has no row (dataList holds 0–12), so only rows that exist give a title.
		if (possition < dataList.size())
			setTitle(dataList.get(possition).getItemName());
}
		//для фрагмента с историей свой заголовок
		if (possition == 2){
			// The history screen gets its own title instead of its row name.
			// Activity.setTitle(int) resolves the text and passes it to the override below.
			setTitle(R.string.menu_callog);
		}
		
	// The drawer closes even when no fragment was chosen.
	mDrawerLayout.closeDrawer(mDrawerList);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Both the inflation here and the clear-and-reinflate in onPrepareOptionsMenu start from
		// R.menu.main.
		getMenuInflater().inflate(R.menu.main, menu);

		//Запоминаем меню для обновления при смене фрагмента
		this.menu = menu;
		
		return super.onCreateOptionsMenu(menu);
	};

	@Override
	public void setTitle(CharSequence title) {
		// A null title falls back to the profile caption. mTitle is kept so onDrawerClosed can
		// restore it.
		mTitle = (title == null) ? res.getString(R.string.menu_my_profile) : title;
		getSupportActionBar().setTitle(mTitle);
	};

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Syncs the drawer indicator with the drawer's restored open or closed state once the
		// activity's views are restored.
		mDrawerToggle.syncState();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		//очишаем текущее меню
		menu.clear();
		
		MenuInflater menuInflater = getMenuInflater();
		
		if (nowFragmentId == 2){
			menuInflater.inflate(R.menu.menu_history, menu);
		}else{
			menuInflater.inflate(R.menu.main, menu);
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	
		boolean result = true;
		
		// The toggle handles the home button and opens or closes the drawer; result stays true
		// because the tap was handled.
		if (mDrawerToggle.onOptionsItemSelected(item)) { 
		    
		} else {
	    	switch (item.getItemId())	
			{			
			case R.id.btnHistoryFilter:
				showHistoryFilter();
				break;
			case R.id.btnSetSipOrGsm:
				showSetSipOrGsm();
				break;
			case R.id.btnMyFriends:
				showMyFriends();
				break;
			default:
				result = false;
				break;
			}
	    }
		return result;
	};
	
	//*********************************************************************
	//окно "Мои друзья"
	//*********************************************************************
	
	private void showMyFriends(){
		
		Bundle args = new Bundle();
		
		FragmentManager frgManager = getSupportFragmentManager();
		FragmentTransaction fTransac = frgManager.beginTransaction();
		// Goes around SelectItem, so the back-stack name "3" makes back return to position 2
		// instead of asking to exit.
		Fragment fragment = new FragmentFriends();
		
		
		fTransac.replace(R.id.content_frame, fragment)
		.addToBackStack("3").commit();
		
		// выполняем транзакцию сразу
		getSupportFragmentManager().executePendingTransactions();		
		
	}
	
	
	//*********************************************************************
	//окно "SIP или GSM"
	//*********************************************************************
	private void showSetSipOrGsm(){
		// The stored SIP_OR_GSM string is the index of the checked choice. Its default is "0" when
		// logged in and "2" when logged out.
		CharSequence[] items = getResources().getStringArray(R.array.sip_gsm_or_auto);
        
        int selectedItem;
        
        if (ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 1){
        	selectedItem = Integer.parseInt(ipPref.getSettings(getApplicationContext(), "SIP_OR_GSM","0"));
        }else{
        	selectedItem = Integer.parseInt(ipPref.getSettings(getApplicationContext(), "SIP_OR_GSM","2"));
        }
		
		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // A tap saves the choice at once, but only when logged in. A logged-out choice is never
        // stored, so the dialog opens next time on the old value.
        builder.setSingleChoiceItems(items, selectedItem,new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            	//Если авторизованы то можно сохранить настройки
            	if (ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 1){
            		ipPref.setSettings(getApplicationContext(), "SIP_OR_GSM", String.valueOf(which));
            	}
            }
        });
        
        builder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	
                    	//если авторизация отсутствует
                    	if (ipPref.getSettings(getApplicationContext(), "auth_mode",0) == 0
                    			&& ((AlertDialog) dialog).getListView().getCheckedItemPosition() != 2){
                    		
                    		// Shown when the user is logged out and picked anything but index 2.
                    		// For example, picking 0 saves nothing and this message appears,
                    		// offering a login.
                    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setMessage(R.string.message_no_auth_only_gsm);
                            
                            builder.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    });
                            
                            builder.setNegativeButton(R.string.authorization,
	                            new DialogInterface.OnClickListener() {
	                                public void onClick(DialogInterface dialog, int which) {
	                                	// Opens the login screen; the drawer rows follow the new
	                                	// auth state when this activity resumes.
	                                	Intent intent = new Intent(MainActivity.this, LoginWindow.class);
	                        	        startActivity(intent);
	                                }
	                            }
	                        );
                            
                            builder.show();
                    	}
                    }
                });
        builder.show();		
	}
	
	//*********************************************************************
	//всплывающее окно задающее фильтр для списка истории вызовов
	//*********************************************************************
	
	
    private void showHistoryFilter(){
        
    	// itemsChecked gives the dialog its starting state, while the final newChecked array,
    	// which the listeners can reach, tracks the edits until OK.
    	CharSequence[] items = getResources().getStringArray(R.array.filter_item);
        boolean[] itemsChecked = new boolean[3];
        final boolean[] newChecked = new boolean[3];
        
        itemsChecked[0] = ipPref.getSettings(this, "filter_history_sip_call","1").equals("1");
        itemsChecked[1] = ipPref.getSettings(this, "filter_history_gsm_call","1").equals("1");
        itemsChecked[2] = ipPref.getSettings(this, "filter_history_gsm_sms","1").equals("1");
        
        newChecked[0] = itemsChecked[0];
        newChecked[1] = itemsChecked[1];
        newChecked[2] = itemsChecked[2];
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        
        builder.setTitle(R.string.filter_history);
        builder.setMultiChoiceItems(items, itemsChecked,new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				switch (which) 
				{
					case 0:
					newChecked[0] = isChecked;
					break;
					case 1:
					newChecked[1] = isChecked;
					break;
					case 2:
					newChecked[2] = isChecked;
					break;
				}
				
			}
		});
        // An empty listener makes the OK button exist. Its click handling is replaced after show()
        // so that a tap no longer closes the dialog by itself.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
        builder.setNegativeButton(android.R.string.cancel, null);
        
        final AlertDialog dialog = builder.create();
        dialog.show();
        
        // getButton returns the button only once the dialog is shown, which is why this comes
        // after show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				boolean checkSave = false;
				
				// At least one type must stay selected. If all three are unchecked, a toast
				// appears and the dialog stays open; [true,false,true] saves "1", "0" and "1".
				for (int i = 0;i < newChecked.length;i++){
					if (newChecked[i] == true){
						checkSave = true;
					}
				}
				
				//если выбрана хоть одно значение
				if (checkSave == true)
				{
					//запоминаем сделанный выбор
					if (newChecked[0] == true){
						ipPref.setSettings(getApplicationContext(), "filter_history_sip_call", "1");
					}else{
						ipPref.setSettings(getApplicationContext(), "filter_history_sip_call", "0");
					}
					
					if (newChecked[1] == true){
						ipPref.setSettings(getApplicationContext(), "filter_history_gsm_call", "1");
					}else{
						ipPref.setSettings(getApplicationContext(), "filter_history_gsm_call", "0");
					}
					
					if (newChecked[2] == true){
						ipPref.setSettings(getApplicationContext(), "filter_history_gsm_sms", "1");
					}else{
						ipPref.setSettings(getApplicationContext(), "filter_history_gsm_sms", "0");
					}
					
					//обновляем фрагмент с текущим фильтром 
					SelectItem(2);
					
					dialog.dismiss();
				}else{
					Toast.makeText(getApplicationContext(), R.string.error_no_select_filter, Toast.LENGTH_LONG).show();
				}
			}
		});
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

	//******************
	//Вещи связанные с наблюдением обьекта в базе
	//******************

	private void registerContentObserver() {
		
		// The null check keeps a second call from registering a second observer.
		if (observer == null) {
			
			// With no Handler, onChange is not posted to the main thread. It only reads the
			// provider and updates stored SMS data.
			observer = new ContentObserver(null) {
			
				@Override
				public void onChange(boolean selfChange) {
						
					 if (readFromOutgoingSMS(MainActivity.this.getApplicationContext())) {
						 numberSet.updateSms(getApplicationContext());
					 }
				}
			};
			// notifyForDescendants is true, so changes under any sms sub-URI also trigger
			// onChange.
			getContentResolver().registerContentObserver(Uri.parse(CONTENT_SMS), true, observer);
		}
	}

	//проверяет, является ли последнее сообщение исходящим
	private boolean readFromOutgoingSMS(Context context) {
        // Returns true only when the newest message by date has type 2 and a null protocol; an
        // empty provider gives false. The "limit 1" rides on the sort-order string to fetch a
        // single row.
        boolean ret = true;
        //Берем последнее по дате сообщение
        Cursor query = context.getContentResolver().query(Uri.parse(CONTENT_SMS),
                null, null, null, "date desc limit 1");
        if (query.moveToNext()) {
            String protocol = query.getString(query.getColumnIndex("protocol"));
            int type = query.getInt(query.getColumnIndex("type"));
            if (protocol == null && type == 2) {
                ret = true;
            } else {
                ret = false;//При входящих сообщениях protocol не равняется null
            }
        } else {
            ret = false;
        }
        query.close();

        return ret;
    }
}
