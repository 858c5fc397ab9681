package com.calsatra.lib.Dialer;

import java.util.ArrayList;
import java.util.List;

/**
 * A contact suggestion, grouped by raw contact ID, with the photo IDs of its rows (-1 for a row
 * without a photo).
 */
public class ContactsItem extends SuggestionItem {

	private final int mRawContactId;
	private List<Long> mPhotoIDs = new ArrayList<Long>();

	public ContactsItem(int rawContactId) {
		mRawContactId = rawContactId;
	}

	public void addPhotoID(long photoID) {
		// Keeps each photo ID once, in first-seen order. This also applies to -1.
		if (!mPhotoIDs.contains(photoID)) {
			mPhotoIDs.add(photoID);
		}
	}

	public List<Long> getItemPhotoIDs() {
		return mPhotoIDs;
	}
}
