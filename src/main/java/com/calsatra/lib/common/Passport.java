/*
 * Holds one passport record as eight immutable strings and passes it between components as a
 * Parcel. writeToParcel writes the fields in constructor order, and CREATOR reads them back with
 * eight readString calls handed straight to the constructor. A new field must be added to the
 * constructor, the writer and the reader together, or the fields will shift. hasPage1 and hasPage2
 * share one test on the scan ids.
 */
package com.calsatra.lib.common;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The user's passport details as stored on the server (passport.php), with the ids of the two
 * uploaded page scans. An id that is empty or "0" means that page has no scan yet.
 */
public class Passport implements Parcelable {

	private final String mFirstName;
	private final String mLastName;
	private final String mMiddleName;
	private final String mDocumentNumber;
	private final String mIssuedBy;
	private final String mIssuedWhen;
	private final String mPage1ID;
	private final String mPage2ID;

	public Passport(String firstName, String lastName, String middleName, String documentNumber,
			String issuedBy, String issuedWhen, String page1ID, String page2ID) {
		mFirstName = firstName;
		mLastName = lastName;
		mMiddleName = middleName;
		mDocumentNumber = documentNumber;
		mIssuedBy = issuedBy;
		mIssuedWhen = issuedWhen;
		mPage1ID = page1ID;
		mPage2ID = page2ID;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public String getMiddleName() {
		return mMiddleName;
	}

	public String getDocumentNumber() {
		return mDocumentNumber;
	}

	public String getIssuedBy() {
		return mIssuedBy;
	}

	public String getIssuedWhen() {
		return mIssuedWhen;
	}

	public String getPage1ID() {
		return mPage1ID;
	}

	public String getPage2ID() {
		return mPage2ID;
	}

	public boolean hasPage1() {
		return hasPage(mPage1ID);
	}

	public boolean hasPage2() {
		return hasPage(mPage2ID);
	}

	/**
	 * Only the exact string "0" counts as no scan, so "00" or " 0" pass as a scan; null and ""
	 * also count as no scan.
	 */
	private static boolean hasPage(String id) {
		return id != null && id.length() > 0 && !id.equals("0");
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The reader passes its reads to the constructor by position, so swapping two writes here
		// would swap those fields, e.g. first and last name, with no error.
		dest.writeString(mFirstName);
		dest.writeString(mLastName);
		dest.writeString(mMiddleName);
		dest.writeString(mDocumentNumber);
		dest.writeString(mIssuedBy);
		dest.writeString(mIssuedWhen);
		dest.writeString(mPage1ID);
		dest.writeString(mPage2ID);
	}

	public static final Parcelable.Creator<Passport> CREATOR = new Parcelable.Creator<Passport>() {
		@Override
		public Passport createFromParcel(Parcel source) {
			// Java evaluates arguments left to right, so the eight reads fill the constructor's
			// parameters in the order they were written.
			return new Passport(source.readString(), source.readString(), source.readString(),
					source.readString(), source.readString(), source.readString(),
					source.readString(), source.readString());
		}

		@Override
		public Passport[] newArray(int size) {
			return new Passport[size];
		}
	};
}
