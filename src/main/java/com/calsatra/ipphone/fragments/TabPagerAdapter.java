package com.calsatra.ipphone.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * Pages of the phone screen in the order of its tabs: call log, contacts, favourites.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {

	public TabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Positions must follow the tab order. Anything past 1 becomes favourites, so getCount
		// must stay 3.
		switch (position) {
		case 0:
			return new FragmentPhoneHistory();
		case 1:
			return new FragmentPhone();
		default:
			return new FragmentPhoneFavorites();
		}
	}

	@Override
	public int getCount() {
		return 3;
	}
}
