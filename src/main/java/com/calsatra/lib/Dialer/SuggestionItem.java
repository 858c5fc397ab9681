package com.calsatra.lib.Dialer;

import com.calsatra.lib.common.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of the dialer suggestions: the numbers and display names of a contact or of a call
 * history entry.
 */
public abstract class SuggestionItem {

	private List<PhoneNumberItem> mNumbers = new ArrayList<PhoneNumberItem>();
	private List<String> mDisplayNames = new ArrayList<String>();

	/** Numbers in the order they were added; equal numbers are kept once. */
	public List<PhoneNumberItem> getItemNumbers() {
		// This is the live list, not a copy. Adding to it directly skips the duplicate check in
		// addPhoneNumber.
		return mNumbers;
	}

	/** A copy, so a caller adding to it does not change the item. */
	public List<String> getItemDisplayNames() {
		return new ArrayList<String>(mDisplayNames);
	}

	/** Null, empty and already known names are skipped. */
	public void addDisplayName(String name) {
		if (name != null && name.length() > 0 && !mDisplayNames.contains(name)) {
			mDisplayNames.add(name);
		}
	}

	public void addPhoneNumber(PhoneNumberItem number) {
		// contains uses PhoneNumberItem.equals, so two spellings of one number are stored once,
		// and the first one added keeps its label.
		if (number != null && !mNumbers.contains(number)) {
			mNumbers.add(number);
		}
	}

	/**
	 * A phone number with its type label. Two items are equal when their numbers are the same
	 * once formatted, so "8 (900) 123" and "8900123" are one number.
	 */
	public static class PhoneNumberItem {
		private final String mPhone;
		private final String mTypeLabel;
		private final String mNormalized;

		public PhoneNumberItem(String phone, String typeLabel) {
			mPhone = phone;
			mTypeLabel = typeLabel;
			// A null phone, or one with no digits, normalizes to "". Such items are all equal to
			// each other.
			mNormalized = phone == null ? "" : new PhoneNumber(phone).getFormattedNumber();
		}

		public String getPhone() {
			return mPhone;
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof PhoneNumberItem && mNormalized.equals(((PhoneNumberItem) o).mNormalized);
		}

		@Override
		public int hashCode() {
			return mNormalized.hashCode();
		}

		/** Shown in the number chooser: "number (label)", or the number alone without a label. */
		@Override
		public String toString() {
			// A null phone shows as "null", with or without a label.
			return (mTypeLabel == null || mTypeLabel.length() == 0) ? String.valueOf(mPhone) : mPhone + " (" + mTypeLabel + ")";
		}
	}
}
