/*
 * Resets the phone app's static singletons by reflection before each test, so nothing built
 * against an earlier test's application survives. fresh() nulls two preference fields on the
 * current IpPhonePreferences instance and the static instance fields of DatabaseHelper,
 * ContactList and PlayRingIncoming, each through clear().
 */
package com.calsatra.testing;

import com.calsatra.ipphone.preferences.DatabaseHelper;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.sip.ContactList;
import com.calsatra.ipphone.sip.PlayRingIncoming;

import java.lang.reflect.Field;

/** The phone app's process-wide singletons keep an earlier test's application: each test starts them afresh. */
public final class AppState {
    private AppState() {
    }

    public static void fresh() throws Exception {
        clear(IpPhonePreferences.getInstance(), IpPhonePreferences.class, "mSettings");
        clear(IpPhonePreferences.getInstance(), IpPhonePreferences.class, "editor");
        clear(null, DatabaseHelper.class, "mInstance");
        clear(null, ContactList.class, "sContactList");
        clear(null, PlayRingIncoming.class, "player");
    }

    /**
     * A null owner works only for static fields. A renamed or missing field throws
     * NoSuchFieldException, which fails the test at setup.
     */
    private static void clear(Object owner, Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(owner, null);
    }
}
