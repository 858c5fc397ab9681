/*
 * A LinearLayout that can be checked, showing its state by swapping the drawable on its child with
 * id android.R.id.icon. toggle goes through setChecked, which changes the image, stores the flag
 * and refreshes the drawable state.
 */
package com.calsatra.lib.Contacts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.calsatra.lib.R;

class ContactCheckableLinearLayout extends LinearLayout implements Checkable
{
  private ImageView mImageView = null;
  private boolean mIsChecked=false;
  
  public ContactCheckableLinearLayout(Context context)
  {
    super(context);
  }
  
  public ContactCheckableLinearLayout(Context context,
      AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public boolean isChecked()
  {
    return mIsChecked;
  }
  
  public void setChecked(boolean isChecked)
  {
    // Needs a child with the icon id; without one, getImageView returns null and this line throws.
    if (isChecked) getImageView().setImageResource(R.drawable.qholo_check_on);
    else getImageView().setImageResource(R.drawable.qholo_check_off);
    mIsChecked=isChecked;
    refreshDrawableState();
  }
  
  public void toggle()
  {
    setChecked(!mIsChecked);
  }
  
  /**
   * A found icon is cached, and a null result is looked up again on the next call.
   */
  private ImageView getImageView()
  {
    if (mImageView==null)
    {
      mImageView=(ImageView) findViewById(android.R.id.icon);
    }
    return mImageView;
  }
}
