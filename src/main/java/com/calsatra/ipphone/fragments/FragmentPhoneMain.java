/*
 * Hosts a three-page ViewPager fed by TabPagerAdapter and keeps three image tabs and the action
 * bar title in step with the page on screen. A tab click only sets the pager's current item, and
 * the pager's page-change listener then calls switchTabAfterSwipe, so swipes and clicks both end
 * in the same highlight and title update. switchTabAfterSwipe is also called once directly at
 * creation, because a fresh pager already on page 0 does not report a selection when
 * setCurrentItem(0) leaves the page unchanged.
 */
package com.calsatra.ipphone.fragments;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import calsatra.ipphone.sipua.R;

public class FragmentPhoneMain extends Fragment {

	ViewPager tab;
	Resources res;
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID"; 
	ImageView tab1, tab2, tab3;
	ActionBar actionBar;

	TabPagerAdapter tabAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_phone_new,
				container, false);
		res = getResources();

		tab1 = (ImageView) view.findViewById(R.id.tab1);
		tab2 = (ImageView) view.findViewById(R.id.tab2);
		tab3 = (ImageView) view.findViewById(R.id.tab3);
		// The child fragment manager ties the page fragments to this fragment's lifecycle rather
		// than to the activity's.
		tabAdapter = new TabPagerAdapter(getChildFragmentManager());
		tab = (ViewPager) view.findViewById(R.id.pager);
		// The listener is attached before the adapter, so page changes made from here on are
		// reported.
		tab.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				switchTabAfterSwipe(position);
			}
		});

		tab.setAdapter(tabAdapter);
		tab1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab.setCurrentItem(0);
			}
		});

		tab2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab.setCurrentItem(1);
			}
		});

		tab3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				tab.setCurrentItem(2);
			}
		});

		tab.setCurrentItem(0);
		switchTabAfterSwipe(0);
		return view;
	}

	/**
	 * Maps a page index to a title and highlights exactly one tab; an index outside 0 to 2 changes
	 * nothing but the padding. For example, position 1 sets the contacts title, gives tab2 the
	 * selected background and clears tab1 and tab3.
	 */
	protected void switchTabAfterSwipe(int position) {
		switch (position) {
			// The cast needs the host activity to be an ActionBarActivity with a support action
			// bar.
			case 0:
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(R.string.menu_callog);
				tab1.setBackgroundResource(R.drawable.tab_selected);
				tab2.setBackgroundColor(Color.TRANSPARENT);
				tab3.setBackgroundColor(Color.TRANSPARENT);
				break;
			case 1:
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(R.string.menu_contacts);
				tab1.setBackgroundColor(Color.TRANSPARENT);
				tab2.setBackgroundResource(R.drawable.tab_selected);
				tab3.setBackgroundColor(Color.TRANSPARENT);
				break;
			case 2:
				((ActionBarActivity) getActivity()).getSupportActionBar()
						.setTitle(R.string.menu_favorites);
				tab1.setBackgroundColor(Color.TRANSPARENT);
				tab2.setBackgroundColor(Color.TRANSPARENT);
				tab3.setBackgroundResource(R.drawable.tab_selected);
				break;
		}
		// A background drawable can bring its own padding, so all three tabs are reset to 20 px on
		// every call to keep their icons the same size.
		tab1.setPadding(20, 20, 20, 20);
		tab2.setPadding(20, 20, 20, 20);
		tab3.setPadding(20, 20, 20, 20);
	}

}
