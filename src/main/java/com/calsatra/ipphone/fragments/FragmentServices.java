/*
 * Lists five service rows, and each opens SevicesDetail with a fixed "position" extra, or the
 * login screen when ipPref.isAuth reports no signed-in user. The check is made on every tap, not
 * when the view is built, so signing in later takes effect on the next tap without rebuilding this
 * screen. initViews also applies the RobotoCondRegular asset font to the five labels.
 */
package com.calsatra.ipphone.fragments;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calsatra.ipphone.detailactivity.SevicesDetail;
import com.calsatra.ipphone.preferences.IpPhonePreferences;
import com.calsatra.ipphone.userinfo.LoginWindow;

import calsatra.ipphone.sipua.R;

public class FragmentServices extends Fragment {

    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";

    TextView tvMyNumberCalsatra, tvMyVirtualNumber, tvMySmsNumber, tvMySipDevice, tvMyCallNumber;
    LinearLayout llBtnMyNumberCalsatra, llBtnMyVirtualNumber, llBtnMySmsNumber, llBtnMySipDevice, llBtnMyCallNumber;
    /**
     * The preferences singleton is read on each click to decide between the detail screen and the
     * login screen.
     */
    IpPhonePreferences ipPref = IpPhonePreferences.getInstance();
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layout_services,
                container, false);
        initViews(view);


        return view;

    }

    /**
     * Binds the five labels and five clickable rows from the inflated layout, gives each row its
     * listener, and sets the shared font on the labels.
     */
    private void initViews(View view) {

        tvMyCallNumber = (TextView) view.findViewById(R.id.tvMyCallNumber);
        tvMyNumberCalsatra = (TextView) view.findViewById(R.id.tvMyNumberCalsatra);
        tvMyVirtualNumber = (TextView) view.findViewById(R.id.tvMyVirtualNumber);
        tvMySmsNumber = (TextView) view.findViewById(R.id.tvMySmsNumber);
        tvMySipDevice = (TextView) view.findViewById(R.id.tvMySipDevice);

        llBtnMyCallNumber = (LinearLayout) view.findViewById(R.id.llBtnMyCallNumber);
        llBtnMyNumberCalsatra = (LinearLayout) view.findViewById(R.id.llBtnMyNumberCalsatra);
        llBtnMySipDevice = (LinearLayout) view.findViewById(R.id.llBtnMySipDevice);
        llBtnMySmsNumber = (LinearLayout) view.findViewById(R.id.llBtnMySmsNumber);
        llBtnMyVirtualNumber = (LinearLayout) view.findViewById(R.id.llBtnMyVirtualNumber);
        // The listeners are attached in a different order from the positions; only the extra picks
        // the detail page: number row 1, virtual number 2, call number 3, SMS number 4, SIP device
        // 5.
        llBtnMySipDevice.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // getActivity() is passed so isAuth can read the stored settings.
                if(ipPref.isAuth(getActivity())){
                    Intent intent = new Intent(getActivity(),SevicesDetail.class);
                    intent.putExtra("position",5);
                    startActivity(intent);

                }else{
                    gotoLoginActivity();
                }


            }
        });

        llBtnMyCallNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(ipPref.isAuth(getActivity())){

                    Intent intent = new Intent(getActivity(),SevicesDetail.class);
                    intent.putExtra("position",3);
                    startActivity(intent);
                }else{
                    gotoLoginActivity();
                }

            }
        });

        llBtnMyNumberCalsatra.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(ipPref.isAuth(getActivity())){

                    Intent intent = new Intent(getActivity(),SevicesDetail.class);
                    intent.putExtra("position",1);
                    startActivity(intent);
                }else{
                    gotoLoginActivity();
                }
            }
        });
        llBtnMyVirtualNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(ipPref.isAuth(getActivity())){

                    Intent intent = new Intent(getActivity(),SevicesDetail.class);
                    intent.putExtra("position",2);
                    startActivity(intent);
                }else{
                    gotoLoginActivity();
                }

            }
        });
        llBtnMySmsNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if(ipPref.isAuth(getActivity())){

                    Intent intent = new Intent(getActivity(),SevicesDetail.class);
                    intent.putExtra("position",4);
                    startActivity(intent);
                }else{
                    gotoLoginActivity();
                }

            }
        });
        // The typeface is loaded from assets once and shared by all five labels.
        Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "RobotoCondRegular.ttf");
        tvMyCallNumber.setTypeface(typeface);
        tvMyNumberCalsatra.setTypeface(typeface);
        tvMyVirtualNumber.setTypeface(typeface);
        tvMySmsNumber.setTypeface(typeface);
        tvMySipDevice.setTypeface(typeface);
    }

    /**
     * The login screen is opened without finishing this activity, so Back from login returns to
     * this list.
     */
    protected void gotoLoginActivity() {
        Intent intent = new Intent(getActivity(),LoginWindow.class);
        startActivity(intent);

    }



}
