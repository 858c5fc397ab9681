/*
 * Shows a progress dialog while a request runs, keeps the data delivered by onDataReceived, and on
 * return dismisses the dialog and calls onSuccess with that data or onError with code and
 * description. Subclasses override those two empty hooks.
 */
package com.calsatra.lib.API;

import android.app.Dialog;
import android.content.Context;

import com.calsatra.lib.Dialogs.DialogHelper;

public class DefaultApiDataReceiver<T> implements ApiDataReceiver<T> {
    
    private Context mContext;
    private Dialog mProgressDialog;
    private T mData;

    public DefaultApiDataReceiver(Context context) {
        mContext = context;
    }

    @Override
    public final void onLeftMainThread(API calsatraApi) {
        mProgressDialog = DialogHelper.getProgressDialog(mContext);
        mProgressDialog.show();
    }

    @Override
    public final void onReturnedToMainThread(API calsatraApi, boolean success, int errorCode, String errorDesc) {
        // Requires onLeftMainThread to have run first, since the dialog it creates is dismissed
        // here.
        mProgressDialog.dismiss();
        mProgressDialog = null; // clears memory leaks
        if(success) {
            // Passes whatever onDataReceived last stored, or null if it never ran.
            onSuccess(calsatraApi, mData);
        } else {
            onError(calsatraApi, errorCode, errorDesc);
        }
    }
    
    protected void onSuccess(API calsatraApi, T data) {
        
    }

    protected void onError(API calsatraApi, int errorCode, String errorDesc) {

    }

    @Override
    public final void onDataReceived(API calsatraApi, T receivedData) {
        mData = receivedData;
    }
}
