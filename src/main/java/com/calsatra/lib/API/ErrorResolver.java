/*
 * Maps API error codes, negative local ones and HTTP-style ones such as 401, to string resources.
 */
package com.calsatra.lib.API;

import android.content.Context;

import com.calsatra.lib.R;

public class ErrorResolver {

    /**
     * Unmapped codes such as -14, -21, -22 or 404 return 0, which codeToDescStr turns into null.
     */
    public static int codeToDescRes(int errCode) {
        switch (errCode) {
            // -1 (non-200 reply) and -2 (unexpected content type) both show as a server error.
            case -1:
            case -2:
                return R.string.api_server_error;
            case -12:
                return R.string.api_conn_failed;
            case -13:
                return R.string.api_malformed_url;
            case 400:
                return R.string.api_wrong_arg;
            case 401:
                return R.string.api_auth_error;
            case 402:
                return R.string.api_unsufficient_balance;
            case 403:
                return R.string.api_acc_blocked;
            case 500:
            case 501:
            case 503:
                return R.string.api_unknown_error;
        }
        return 0;
    }
    
    public static String codeToDescStr(Context context, int errCode) {
        // codes without a known description yield null
        int descRes = codeToDescRes(errCode);
        return descRes == 0 ? null : context.getString(descRes);
    }

}
