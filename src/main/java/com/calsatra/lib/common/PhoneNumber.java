package com.calsatra.lib.common;

import java.io.Serializable;
import java.util.Collection;

/**
 * A phone number as typed, with its formatted form for requests and lookups. Formatting drops
 * spaces, brackets, dashes and dots, keeps a leading "+", "*" and "#", and gives digit-only
 * numbers longer than an account number (6 characters) a leading "+". Shorter ones, such as
 * "123456" accounts and short service codes, stay as they are. A suffix of extra digits after
 * "p" or "w" (a pause, e.g. "+74950000000p123") is kept after the formatted number.
 */
public class PhoneNumber implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int ACCOUNT_LENGTH = 6;

	private final String mSource;
	private final String mFormatted;
	private final String mSuffix;

	public PhoneNumber(String number) {
		// A null number is treated as "".
		mSource = number == null ? "" : number;
		String main = mSource;
		String suffix = "";
		// Only the first p or w splits the number. Everything from it on is the suffix, filtered
		// to digits, p, w, * and #, and lowercased.
		int pause = indexOfPause(mSource);
		if (pause >= 0) {
			main = mSource.substring(0, pause);
			// E.g. "+7 495 000-00-00 P 12" splits into main "+7 495 000-00-00 " and suffix "p12",
			// and formats as "+74950000000p12".
			suffix = mSource.substring(pause).replaceAll("[^\\dpPwW*#]", "").toLowerCase();
		}
		mFormatted = format(main);
		// A suffix with no number before it is dropped, e.g. "p123" formats as "".
		mSuffix = mFormatted.length() == 0 ? "" : suffix;
	}

	private static int indexOfPause(String s) {
		for (int i = 0; i < s.length(); i++) {
			char c = Character.toLowerCase(s.charAt(i));
			if (c == 'p' || c == 'w') {
				return i;
			}
		}
		return -1;
	}

	private static String format(String main) {
		String trimmed = main.trim();
		// The plus is noted before cleaning, because cleaning removes it. A "+" anywhere but first
		// is lost.
		boolean plus = trimmed.startsWith("+");
		String clean = trimmed.replaceAll("[^\\d*#]", "");
		// Input without a single digit, such as "*#" or "abc", formats as "".
		if (!clean.matches(".*\\d.*")) {
			return "";
		}
		if (plus) {
			return "+" + clean;
		}
		// E.g. "8 (900) 1234567" gives 11 digits and becomes "+89001234567". "123456" and "*100#"
		// stay as they are.
		if (clean.matches("\\d+") && clean.length() > ACCOUNT_LENGTH) {
			return "+" + clean;
		}
		return clean;
	}

	public String getSourceNumber() {
		return mSource;
	}

	public String getFormattedNumber() {
		return mFormatted + mSuffix;
	}

	public String getFormattedNumberWithoutSuffix() {
		return mFormatted;
	}

	/** Formatted numbers joined with ",". */
	public static String collectionToString(Collection<PhoneNumber> numbers) {
		return join(numbers, false);
	}

	/** As {@link #collectionToString(Collection)}, but without the suffixes. */
	public static String collectionToStringTruncatingSuffix(Collection<PhoneNumber> numbers) {
		return join(numbers, true);
	}

	private static String join(Collection<PhoneNumber> numbers, boolean truncateSuffix) {
		StringBuilder sb = new StringBuilder();
		for (PhoneNumber number : numbers) {
			if (sb.length() > 0) {
				sb.append(",");
			}
			// Numbers are joined by commas with no spaces. An empty collection gives "".
			sb.append(truncateSuffix ? number.getFormattedNumberWithoutSuffix() : number.getFormattedNumber());
		}
		return sb.toString();
	}

	@Override
	public boolean equals(Object o) {
		// Equality includes the suffix, so "+74950000000" and "+74950000000p1" differ.
		return o instanceof PhoneNumber && ((PhoneNumber) o).getFormattedNumber().equals(getFormattedNumber());
	}

	@Override
	public int hashCode() {
		return getFormattedNumber().hashCode();
	}

	@Override
	public String toString() {
		return getFormattedNumber();
	}
}
