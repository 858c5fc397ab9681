/*
 * Runs the confirmation step of buying a number: it shows the prefix chosen in the first step, its
 * connection and licence fees in the user's currency and the user's balance, and sends the
 * purchase on Proceed. setPrefix may be called before or after the view exists; the prefix is
 * rendered at once when a view exists, and again in onActivityCreated and on every onResume.
 * Recharge is passed to the parent activity. A successful order shows a dialog whose OK calls the
 * NumberOrderedListener. The fragment registers with the activity for user-info updates and
 * redraws only the balance when one arrives.
 */
package com.calsatra.lib.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsatra.lib.API.CalsatraApi;
import com.calsatra.lib.API.DefaultApiUIDelegate;
import com.calsatra.lib.App.CalsatraFragmentActivity;
import com.calsatra.lib.Dialogs.DialogHelper;
import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;
import com.calsatra.lib.dids.PrefixDIDPrice;

public class DIDBuySecondStepFragment extends Fragment implements CalsatraFragmentActivity.UserinfoListener
{
    private CalsatraFragmentActivity mParentActivity;
    private CalsatraApi mApi;
    private CalsatraUser mUser;

    /**
     * Null until setPrefix is called; while null, Proceed is disabled by setEmptyView.
     */
    private PrefixDIDPrice mSelectedPrefix = null;

    public interface NumberOrderedListener
    {
        public void onNumberOrdered();
    }
    private NumberOrderedListener mNumberOrderedListener;
    public void setNumberOrderedListener(NumberOrderedListener listener)
    {
        mNumberOrderedListener = listener;
    }

    /**
     * Stores the prefix; with no view yet, onActivityCreated or onResume renders it later.
     */
    public void setPrefix(PrefixDIDPrice prefix)
    {
        mSelectedPrefix = prefix;
        if(getView() != null)
        {
            setPrefixView();
        }
    }


    @Override
    public void onActivityCreated(Bundle icicle) {
        super.onActivityCreated(icicle);

        mParentActivity = (CalsatraFragmentActivity)getActivity();
        mApi = mParentActivity.getApi();
        mUser = mParentActivity.getUser_2();
        // From here the activity can call onNewUserInfo and onUserLoggedOut on this fragment.
        mParentActivity.addUserinfoListener(this);

        // Covers a prefix set before the view was created.
        if(mSelectedPrefix != null)
        {
            setPrefixView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View v = inflater.inflate(R.layout.did_fragment_buy_second_step, container, false);

        View rechargeButton = v.findViewById(R.id.didFragmentBuySecondStepRecharge);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recharging is handled entirely by the parent activity.
                mParentActivity.onRecharge();
            }
        });

        View proceedButton = v.findViewById(R.id.didFragmentBuySecondStepProceed);
        proceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The order is sent with the city prefix of the selected prefix; Proceed is
                // disabled while no prefix is set.
                mApi.buyNumber(mSelectedPrefix.getCityPrefix(), new DefaultApiUIDelegate(mParentActivity) {
                    @Override
                    protected void onSuccess(int apiID) {
                        // The dialog cannot be cancelled, so the ordered listener runs only when
                        // OK is pressed.
                        AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(getActivity());
                        adb.setCancelable(false)
                                .setMessage(R.string.verify_success)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mNumberOrderedListener != null) {
                                    mNumberOrderedListener.onNumberOrdered();
                                }
                            }
                        });
                        adb.create().show();
                    }

                    @Override
                    protected void onError(int apiID, int errorCode, String errorDescription) {
                        // The error dialog shows only a fixed message; errorCode and
                        // errorDescription are not displayed.
                        AlertDialog.Builder adb = DialogHelper.getAlertDialogBuidler(getActivity());
                        adb.setCancelable(false)
                                .setMessage(R.string.verify_failure)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                });
                        adb.create().show();
                    }
                });
            }
        });

        Typeface regular = Typeface.createFromAsset(getResources().getAssets(), "RobotoRegular.ttf");
        Typeface bold = Typeface.createFromAsset(getResources().getAssets(), "RobotoBold.ttf");

        applyTypefaceToTextView(v, R.id.verifyViewLabel1, bold);
        applyTypefaceToTextView(v, R.id.verifyViewLabel2, regular);

        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepCityLabel, bold);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepPrefixLabel, bold);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepConnectionLabel, bold);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepLicenceLabel, bold);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepBalanceLabel, bold);

        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepCity, regular);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepPrefix, regular);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepConnection, regular);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepLicence, regular);
        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepBalance, regular);

        applyTypefaceToTextView(v, R.id.didFragmentBuySecondStepRechargeSuggestionLabel, bold);

        return v;
    }

    /**
     * Assumes the id exists in rootView and is a TextView; otherwise findViewById or the cast
     * fails here.
     */
    private static void applyTypefaceToTextView(View rootView, int textViewId, Typeface tf) {
        TextView tv = (TextView)rootView.findViewById(textViewId);
        tv.setTypeface(tf);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws on every resume so the Proceed state, fees and balance match the current prefix
        // and user.
        setPrefixView();
    }

    private void setPrefixView()
    {
        if(mSelectedPrefix == null)
        {
            setEmptyView();
        }
        else
        {
            // Proceed is enabled only in this branch, when a prefix is present.
            getView().findViewById(R.id.didFragmentBuySecondStepProceed).setEnabled(true);
            TextView cityView = (TextView)getView().findViewById(R.id.didFragmentBuySecondStepCity);
            TextView prefixView = (TextView)getView().findViewById(R.id.didFragmentBuySecondStepPrefix);
            cityView.setText(mSelectedPrefix.getCityName());
            // Shows the prefix with one leading plus: "49" becomes "+49", while "+49" is shown
            // unchanged.
            prefixView.setText(mSelectedPrefix.getPhonePrefix().startsWith("+")? mSelectedPrefix.getPhonePrefix() :
                                "+" + mSelectedPrefix.getPhonePrefix());
            // Without a user, the fee and balance views keep whatever text they already had.
            if (mUser != null)
            {
                PrefixDIDPrice.Price price = mSelectedPrefix.getPriceForCurrencyCode(mUser.getUserCurrency());

                // A prefix with no price in the user's currency leaves the fee views unchanged,
                // but the balance is still refreshed.
                if(price != null)
                {
                    TextView connectionFeeView = (TextView)getView().findViewById(R.id.didFragmentBuySecondStepConnection);
                    TextView licenceFeeView = (TextView)getView().findViewById(R.id.didFragmentBuySecondStepLicence);

                    connectionFeeView.setText(price.getFormattedConnectionFee());
                    licenceFeeView.setText(price.getFormattedLicenseFee());
                }
                setBalanceView();
            }
        }
    }

    private void setBalanceView()
    {
        TextView balanceView = (TextView)getView().findViewById(R.id.didFragmentBuySecondStepBalance);
        // Reads the balance from the mUser field, so callers must make sure it is non-null.
        balanceView.setText(mUser.getBalance().getCurrentFormated());
    }

    private void setEmptyView()
    {
        // Without a prefix there is nothing to order.
        getView().findViewById(R.id.didFragmentBuySecondStepProceed).setEnabled(false);
    }

    @Override
    public void onNewUserInfo(CalsatraUser user) {
        if(getView() != null)
        {
            setBalanceView();
        }
    }

    @Override
    public void onUserLoggedOut() {
        if(mParentActivity == null)
        {
        }
    }
}
