/*
 * Holds one forwarding target of a DID as twelve immutable fields, all set once in the
 * constructor. Only three of them, the active flag, the number and the priority, can be read
 * through getters.
 */
package com.calsatra.lib.dids;

/**
 * One number calls to a DID are forwarded to, with when and how it is rung.
 */
public class DIDForwardingNumber {

	private final String mCallNumberID;
	private final String mCallNumber;
	private final int mIsActive;
	private final int mDayType;
	private final String mValidFrom;
	private final String mValidUntil;
	private final String mStartAt;
	private final String mStopAt;
	private final int mPriority;
	private final int mWaitAnswerSec;
	private final int mMaxLines;
	private final int mIsDID;

	public DIDForwardingNumber(String callNumberID, String callNumber, int isActive, int dayType,
			String validFrom, String validUntil, String startAt, String stopAt, int priority,
			int waitAnswerSec, int maxLines, int isDID) {
		mCallNumberID = callNumberID;
		mCallNumber = callNumber;
		mIsActive = isActive;
		mDayType = dayType;
		mValidFrom = validFrom;
		mValidUntil = validUntil;
		mStartAt = startAt;
		mStopAt = stopAt;
		mPriority = priority;
		mWaitAnswerSec = waitAnswerSec;
		mMaxLines = maxLines;
		mIsDID = isDID;
	}

	/** 1 when forwarding to this number is on. */
	public int isActive() {
		// Returns the raw int, not a boolean, so callers compare it to 1 themselves; any other
		// value is passed through unchanged.
		return mIsActive;
	}

	public String getCallNumber() {
		return mCallNumber;
	}

	public int getPriority() {
		return mPriority;
	}
}
