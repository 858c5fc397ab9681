/*
 * Callbacks for when a request leaves and returns to the main thread.
 */
package com.calsatra.lib.API;

interface ApiSimpleReceiver {
    public void onLeftMainThread(API calsatraApi);
    
    public void onReturnedToMainThread(API calsatraApi, boolean success, int errorCode, String errorDesc);
}
