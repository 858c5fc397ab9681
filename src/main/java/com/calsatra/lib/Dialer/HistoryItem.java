package com.calsatra.lib.Dialer;

/**
 * A call history suggestion: the numbers of one or more call log rows with the date and type of
 * the newest call and the number of calls.
 */
public class HistoryItem extends SuggestionItem {

	private long mDate = 0;
	private int mType = 0;
	/**
	 * Starts at 1, since an unmerged item stands for one call.
	 */
	private int mCount = 1;

	public HistoryItem() {
	}

	public long getDate() {
		return mDate;
	}

	public void setDate(long date) {
		mDate = date;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		mType = type;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		mCount = count;
	}

	/**
	 * Takes in another row for the same number: its numbers and names are added, the counts
	 * summed, and date and type follow the newer call.
	 */
	public void merge(HistoryItem other) {
		for (PhoneNumberItem pni : other.getItemNumbers()) {
			addPhoneNumber(pni);
		}
		for (String name : other.getItemDisplayNames()) {
			addDisplayName(name);
		}
		mCount += other.mCount;
		// On equal dates the current type is kept. Only a strictly newer call replaces date and
		// type.
		if (other.mDate > mDate) {
			mDate = other.mDate;
			mType = other.mType;
		}
	}
}
