/*
 * Shows either a personal-card menu or a swipeable five-slide preview, chosen in onCreateView from
 * a stored setting and the login state. In preview mode, initViews binds the flipper, the slide
 * indicators and the buttons, and registers this fragment as the touch and click listener.
 * Horizontal swipes and indicator taps both go through SwipeLeft and SwipeRight, which share
 * nowScreen with selectedPic to keep the flipper and the lit indicator in step. In card mode, a
 * four-row list opens a different activity for each position.
 */
package com.calsatra.ipphone.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.calsatra.ipphone.detailactivity.AuthGoToSite;
import com.calsatra.ipphone.detailactivity.InProgressModule;
import com.calsatra.ipphone.detailactivity.MyCard;
import com.calsatra.ipphone.detailactivity.QrCodeMyCard;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.ui.GalleryFullScreen;
import com.calsatra.ipphone.ui.MyAdapterSettingsItem;
import com.calsatra.ipphone.ui.SettingsItem;
import com.calsatra.ipphone.userinfo.RegistrationActivity;

import calsatra.ipphone.sipua.R;

import java.util.ArrayList;
import java.util.List;

public class FragmentMyPage extends Fragment implements View.OnTouchListener, View.OnClickListener
{
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	ViewFlipper flipper;
	Animation animFlipInForward, animFlipOutForward, animFlipInBackward, animFlipOutBackward;
	TextView tvMypageTitle1, tvMypageTitle2, tvMypageTitle3, tvMypageTitle4;
	Button btnCreateMyPage, btnCreateLaterMyPage;
	/**
	 * Index of the current slide, from 0 to 4. The flipper child on screen and the visible
	 * indicator both follow it, and SwipeLeft and SwipeRight clamp it to that range.
	 */
	int nowScreen = 0;
	ImageView slide1,slide2,slide3,slide4,slide5;
	ImageView ivSlideBtn1, ivSlideBtn2, ivSlideBtn3, ivSlideBtn4, ivSlideBtn5;
	LinearLayout llMyCardMenu;
	ListView lvMenuItem;

	GalleryFullScreen galFulSc = new GalleryFullScreen();
	/**
	 * X coordinate of the last ACTION_DOWN, kept until the matching ACTION_UP so the two can be
	 * compared.
	 */
	float fromPosition = 0;
	IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
			
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.fragment_layout_mypage, container, false);
		// Card mode needs both a non-empty "personal_page" setting and an authorised user; failing
		// either one falls back to the preview. In card mode initViews is never run, so the
		// flipper and slide fields stay null, but the listeners that use them are only registered
		// in preview mode.
		if(!"".equals(ipPref.getSettings(getActivity(), "personal_page", "")) && ipPref.isAuth(getActivity()))
		{
			showMyCard(view);		
		}
		else
			showPreview(view);
		
		return view;
	}
	
	private void showPreview(View view)
	{
		initViews(view);		
		flipper.setVisibility(View.VISIBLE);
		// llMyCardMenu is found again here because initViewCard, which would normally set it, does
		// not run in preview mode.
		llMyCardMenu = (LinearLayout)view.findViewById(R.id.llMyCardMenu);
		llMyCardMenu.setVisibility(View.GONE);
		// Lights the indicator for the current index, which is 0 on a new instance.
		selectedPic(nowScreen);
	}
	
	private void showMyCard(View view)
	{		
		initViewCard(view);
		setMenuItem();
		lvMenuItem.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) 
            {
            	Intent intentInProgress = new Intent (getActivity(), InProgressModule.class);
            	// Positions follow the order of the rows added in setMenuItem, so reordering that
            	// list changes which activity each row opens. Rows 1 and 3 share the
            	// InProgressModule intent built above.
            	switch(position)
            	{
            		case 0:
            			Intent intent = new Intent(getActivity(), QrCodeMyCard.class);
            			startActivity(intent);
            			break;
            		case 1:
            			startActivity(intentInProgress);
            			break;
            		case 2:
            			Intent intentShowCard = new Intent(getActivity(), MyCard.class);
            			startActivity(intentShowCard);
            			break;
            		case 3:
            			startActivity(intentInProgress);
            			break;
            		default:
            			break;
            	}
            }
        });
	}
	
	private void setMenuItem() 
	{
		//создаем адаптер
		List<SettingsItem> settingsItem = new ArrayList<SettingsItem>();
		// Rows with a null second argument have no subtitle. The four rows must stay in step with
		// the position switch in showMyCard.
		settingsItem.add(new SettingsItem(getResources().getString(R.string.for_friends), getResources().getString(R.string.card_scanner_info)));
		settingsItem.add(new SettingsItem(getResources().getString(R.string.card_settings), null));
		settingsItem.add(new SettingsItem(getResources().getString(R.string.show_card), null));
		settingsItem.add(new SettingsItem(getResources().getString(R.string.for_print), getResources().getString(R.string.downolad_for_print)));

		MyAdapterSettingsItem adapterItem = new MyAdapterSettingsItem(getActivity(), R.layout.item_settings, settingsItem);
		lvMenuItem.setAdapter(adapterItem);
		//уведомляем lvMenuItem что модель данных изменилась
        adapterItem.notifyDataSetChanged();
	}

	private void initViewCard(View view) 
	{
		llMyCardMenu = (LinearLayout)view.findViewById(R.id.llMyCardMenu);
		lvMenuItem = (ListView)view.findViewById(R.id.lvMenuItem);
	}

	private void initViews(View view)	
	{
		flipper = (ViewFlipper)view.findViewById(R.id.vfMyPage);
		tvMypageTitle1 = (TextView)view.findViewById(R.id.tvMypageTitle1);
		tvMypageTitle2 = (TextView)view.findViewById(R.id.tvMypageTitle2);
		tvMypageTitle3 = (TextView)view.findViewById(R.id.tvMypageTitle3);
		tvMypageTitle4 = (TextView)view.findViewById(R.id.tvMypageTitle4);
		btnCreateMyPage = (Button)view.findViewById(R.id.btnCreateMyPage);
		btnCreateLaterMyPage = (Button)view.findViewById(R.id.btnCreateLaterMyPage);
		setTypeFace();
		
//---------Btn section	
		btnCreateMyPage.setOnClickListener(new View.OnClickListener() 
		{			
			@Override
			public void onClick(View v) 
			{
				// A logged-in user is sent to AuthGoToSite with the page address in the "url"
				// extra; anyone else is sent to RegistrationActivity.
				if(ipPref.isAuth(getActivity()))
				{
					Intent intent = new Intent(getActivity(), AuthGoToSite.class);
					intent.putExtra("url", "https://my.voipsite.example/main-menu/myprofile/personal-site");
					startActivity(intent);
				}
				else
				{
					Intent intentReg = new Intent(getActivity(),RegistrationActivity.class);
					startActivity(intentReg);
				}
			}
		});
		
		btnCreateLaterMyPage.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// Putting a fresh instance into content_frame reruns onCreateView, so the mode
				// check is evaluated again and nowScreen starts over at 0.
				Fragment newFragment = new FragmentMyPage();
				FragmentTransaction transaction = getFragmentManager().beginTransaction();

				// Replace whatever is in the fragment_container view with this fragment
				transaction.replace(R.id.content_frame, newFragment);

				// Commit the transaction
				transaction.commit();
				
			}
		});
		
//--------Slide of image section
		
		
		slide1 = (ImageView)view.findViewById(R.id.slide1);
		slide2 = (ImageView)view.findViewById(R.id.slide2);
		slide3 = (ImageView)view.findViewById(R.id.slide3);
		slide4 = (ImageView)view.findViewById(R.id.slide4);
		slide5 = (ImageView)view.findViewById(R.id.slide5);
		
		ivSlideBtn1 = (ImageView)view.findViewById(R.id.ivSlideBtn1);
		ivSlideBtn2 = (ImageView)view.findViewById(R.id.ivSlideBtn2);
		ivSlideBtn3 = (ImageView)view.findViewById(R.id.ivSlideBtn3);
		ivSlideBtn4 = (ImageView)view.findViewById(R.id.ivSlideBtn4);
		ivSlideBtn5 = (ImageView)view.findViewById(R.id.ivSlideBtn5);
		
		ivSlideBtn1.setOnClickListener(this);
		ivSlideBtn2.setOnClickListener(this);
		ivSlideBtn3.setOnClickListener(this);
		ivSlideBtn4.setOnClickListener(this);
		ivSlideBtn5.setOnClickListener(this);
		
		// The root view receives the swipe gestures that onTouch handles.
		view.setOnTouchListener(this);
		
		
//---------Slide section
		animFlipInForward = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin);
		animFlipOutForward = AnimationUtils.loadAnimation(getActivity(), R.anim.flipout);
		animFlipInBackward = AnimationUtils.loadAnimation(getActivity(), R.anim.flipin_reverse);
		animFlipOutBackward = AnimationUtils.loadAnimation(getActivity(), R.anim.flipout_reverse);
		
	}

	private void setTypeFace() 
	{
		final Typeface ROBOTO_COND = Typeface.createFromAsset(getActivity().getAssets(), "RobotoBold.ttf");
		
	}

	private void SwipeLeft()
	{
        	// Moves one slide ahead. At index 4, the increment is undone and nothing animates, so
        	// the flipper and the indicator stay aligned.
        	nowScreen = nowScreen + 1;
    		if (nowScreen > 4)
    		{
    			nowScreen = 4;
    		}
    		else
    		{
    			flipper.setInAnimation(animFlipInBackward);
    			flipper.setOutAnimation(animFlipOutBackward);
    			flipper.showNext();
    			
    			selectedPic(nowScreen);
    			
    		}
	}
	
	private void SwipeRight()
	{
		// Moves one slide back. At index 0, the decrement is undone and the call does nothing.
		nowScreen = nowScreen - 1;
		if (nowScreen < 0)
		{
			nowScreen = 0;
		}
		else
		{
			flipper.setInAnimation(animFlipInForward);
			flipper.setOutAnimation(animFlipOutForward);
			flipper.showPrevious();
			
			selectedPic(nowScreen);
		}
	}
	
	private void selectedPic(int selectedPic)
	{
		// Hides all five indicators before showing one, so exactly one is visible for indices 0 to
		// 4. Any other value leaves all five hidden.
		slide1.setVisibility(View.GONE);
		slide2.setVisibility(View.GONE);
		slide3.setVisibility(View.GONE);
		slide4.setVisibility(View.GONE);
		slide5.setVisibility(View.GONE);
		
		switch (selectedPic) 
		{
		case 0:
			slide1.setVisibility(View.VISIBLE);
			break;
		case 1:
			slide2.setVisibility(View.VISIBLE);
			break;
		case 2:
			slide3.setVisibility(View.VISIBLE);
			break;
		case 3:
			slide4.setVisibility(View.VISIBLE);
			break;
		case 4:
			slide5.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) 
	{
		// The method returns true for every event so the view keeps receiving the gesture through
		// to ACTION_UP.
		switch(event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
				fromPosition = event.getX();
				break;
				
			case MotionEvent.ACTION_UP:
		        float toPosition = event.getX();
		       
		        // движение справа налево
		        if (fromPosition > toPosition + 100)
		        {
		            SwipeLeft();
		        } 
		        // слева направо
		        else if (fromPosition + 100 < toPosition)	  
		        {
		          SwipeRight();  
		        }
	       	break;
	       	
	       	
		}				
		return true;
	}



	@Override
	public void onClick(View v) 
	{
		// Any view other than the five indicators leaves the target at slide 0.
		int toSlide = 0;
		
		switch (v.getId()) 
		{
		case R.id.ivSlideBtn1:
			toSlide = 0;		
			break;
		case R.id.ivSlideBtn2:
			toSlide = 1;
			break;
		case R.id.ivSlideBtn3:
			toSlide = 2;
			break;
		case R.id.ivSlideBtn4:
			toSlide = 3;
			break;
		case R.id.ivSlideBtn5:
			toSlide = 4;
			break;

		default:
			break;
		}

		// Jumps one step at a time so every step animates and updates nowScreen. For example, from
		// slide 1, tapping ivSlideBtn4 gives 3 - 1 = 2 calls to SwipeLeft, and tapping ivSlideBtn1
		// gives -1, so one call to SwipeRight. A difference of 0 runs neither loop.
		int countToSlide = toSlide - nowScreen;
		if (countToSlide > 0)
		{
			for (int i = 0; i < countToSlide; i++)
			{
				SwipeLeft();
			}
		}
		else
		{
			for(int i = 0; i < countToSlide*-1; i++)
			{
				SwipeRight();
			}
		}
	}

	
}
