/*
 * Builds custom toast views for a ContactDetails, with its photo or a default user icon beside its
 * name and phone. Separate helpers place a toast below a view or to its right, using the view's
 * coordinates on screen. makeToastUnderView chains building and placing with the offset enabled.
 */
package com.calsatra.lib.Contacts;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class ContactDetailsToast 
{
  public static void setView(Context context, Toast toast, ContactDetails cd)
  {
    LinearLayout toastView=new LinearLayout(context);
    ImageView toastImage=new ImageView(context);
    TextView toastText=new TextView(context);
    LinearLayout.LayoutParams llpImage;
    
    if (cd.getImage()!=null)
    {
      toastImage.setImageBitmap(cd.getImage());
      // Each side is the bitmap's size capped at 128 px, so a 200x100 photo gets 128x100 and loses
      // its aspect ratio.
      llpImage=new LinearLayout.LayoutParams(Math.min(cd.getImage().getWidth(),128),Math.min(cd.getImage().getHeight(),128));
    }
    else
    {
      toastImage.setImageResource(com.calsatra.lib.R.drawable.icon_def_user);
      llpImage=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    }
    llpImage.gravity=Gravity.CENTER_VERTICAL;
    llpImage.setMargins(0, 5, 5, 5);
    toastImage.setLayoutParams(llpImage);
    
    LinearLayout.LayoutParams llpText=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
    llpText.gravity=Gravity.CENTER_VERTICAL;
    
    // getName falls back to the phone, so a contact without a name shows the number twice.
    toastText.setText(cd.getName()+"\n"+cd.getPhone());
    toastText.setTextColor(context.getResources().getColor(android.R.color.primary_text_dark));
    toastText.setLayoutParams(llpText);
    
    toastView.setBackgroundResource(android.R.drawable.toast_frame);
    
    toastView.addView(toastImage);
    toastView.addView(toastText);
    
    toast.setView(toastView);
    toast.setDuration(Toast.LENGTH_LONG);
  }
  
  public static Toast makeToast(Context context, ContactDetails cd)
  {
    Toast cdToast=new Toast(context);
    setView(context, cdToast, cd);
    return cdToast;
  }
  
  public static Toast makeToastUnderView(Context context, ContactDetails cd, View view)
  {
    Toast toast=makeToast(context, cd);
    setUnderView(toast, view, true);
    return toast;
  }
  
  /**
   * The toast's top sits 2 px below the view's bottom, moved up 38 px when oldMJB is set; e.g. a
   * view at y=300 with height 50 and oldMJB gives 300-38+50+2 = 314.
   */
  public static void setUnderView(Toast toast, View view, boolean oldMJB)
  {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int yOffset=(oldMJB?-38:0);
    toast.setGravity(Gravity.TOP, 0, location[1]+yOffset+view.getHeight()+2);
  }
  
  public static void setToRightView(Toast toast, View view, boolean oldMJB)
  {
    int[] location = new int[2];
    view.getLocationOnScreen(location);
    int yOffset=(oldMJB?-38:0);
    // The toast starts 7 px right of the view's right edge, level with its top (minus 38 px when
    // oldMJB is set).
    toast.setGravity(Gravity.TOP | Gravity.LEFT, location[0]+view.getWidth()+7, location[1]+yOffset);
  }
}
