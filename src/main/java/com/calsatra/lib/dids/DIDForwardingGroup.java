package com.calsatra.lib.dids;

import java.util.List;

/**
 * A forwarding group of a DID: its type, the DTMF and melody played, and its numbers.
 */
public class DIDForwardingGroup {

	private final String mId;
	private final int mType;
	private final String mDtmf;
	private final String mMelody;
	private final List<DIDForwardingNumber> mNumbers;

	public DIDForwardingGroup(String id, int type, String dtmf, String melody, List<DIDForwardingNumber> numbers) {
		mId = id;
		mType = type;
		mDtmf = dtmf;
		mMelody = melody;
		// The list is kept as given, not copied. Changes made through getNumbers show in the
		// group.
		mNumbers = numbers;
	}

	/** The numbers rung, for DIDForwardingNumbersAdapter. */
	public List<DIDForwardingNumber> getNumbers() {
		return mNumbers;
	}
}
