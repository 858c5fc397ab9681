/*
 * Adds a callback that delivers a list result for an API object.
 */
package com.calsatra.lib.API;

import java.util.List;

public interface ApiListReceiver<T> extends ApiSimpleReceiver {
    public void onListDataReceived(API calsatraApi, List<T> list);
}
