package com.calsatra.lib.conference;

/**
 * A saved conference (cnf.php gettpls): its id, name, number of members and schedule.
 */
public class ConferenceTemplate {

	private final long mId;
	private final String mName;
	private final int mMembersCount;
	private final int mScheduleState;
	private final String mScheduleStr;

	/**
	 * Immutable: every field is final and set once, here.
	 */
	public ConferenceTemplate(long id, String name, int membersCount, int scheduleState, String scheduleStr) {
		mId = id;
		mName = name;
		mMembersCount = membersCount;
		mScheduleState = scheduleState;
		mScheduleStr = scheduleStr;
	}

	public long getId() {
		return mId;
	}
}
