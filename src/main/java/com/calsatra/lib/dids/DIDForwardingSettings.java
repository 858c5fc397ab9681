package com.calsatra.lib.dids;

import java.util.List;

/**
 * Call forwarding of one DID (callfwd.php): its groups of numbers.
 */
public class DIDForwardingSettings {

	private final List<DIDForwardingGroup> mGroups;

	public DIDForwardingSettings(List<DIDForwardingGroup> groups) {
		// The list is kept as given, not copied; a null list stays null.
		mGroups = groups;
	}

	public List<DIDForwardingGroup> getGroups() {
		return mGroups;
	}
}
