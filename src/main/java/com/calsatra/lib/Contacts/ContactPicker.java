/*
 * Lists phone entries from the contacts provider, filtered by the text in an edit box that is
 * prefilled from the "m_pattern" extra. Each edit calls getContactList, which queries on a new
 * thread and posts the cursor with a sequence number to MessageHandler. On the main thread, the
 * handler shows only the latest query's cursor, swaps the list adapter and closes superseded
 * cursors. Tapping a row, or coming back from the new-contact screen with a phone, finishes the
 * activity with a ContactDetails under "contact0" in the result extras.
 */
package com.calsatra.lib.Contacts;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

public class ContactPicker extends Activity implements View.OnClickListener 
{
  private Cursor mCursor;
  // Number of the latest query; only its results are shown.
  private int mQuery;
  private ListView mContactList;
  
  private EditText mPatternEdit;
  private String   mPattern;
  
  /**
   * Request code that onActivityResult checks to recognize a return from the contact insert
   * screen.
   */
  private static final int SAVE_CONTACT_RESULT=1337;
  
  private MessageHandler mMessageHandler;
  
  @SuppressLint("InlinedApi")
  private void setTheme()
  {
    // Holo Light is applied only on API 11 and later; older devices keep the theme set elsewhere.
    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
    {
      setTheme(android.R.style.Theme_Holo_Light);
    }
  }
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    setTheme();
    setContentView(R.layout.contact_picker);
    // Keeps the keyboard hidden at start and pans the window instead of resizing it when the
    // keyboard opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    
    findViewById(android.R.id.summary).setVisibility(View.GONE);
    
    mPattern=getIntent().getStringExtra("m_pattern");
    mPatternEdit=(EditText) findViewById(android.R.id.edit);
    if (mPattern!=null)
    {
      mPatternEdit.setText(mPattern);
    }
    // Puts the caret after any prefilled pattern.
    mPatternEdit.setSelection(mPatternEdit.getText().length());
    
    mPatternEdit.addTextChangedListener(new TextWatcher()
    {
      public void afterTextChanged(Editable s)
      {
        mPattern=mPatternEdit.getText().toString();   
        // Every edit starts a new query thread; results from older threads may arrive after newer
        // ones, so only those of the latest query are shown.
        getContactList();
      }
      public void beforeTextChanged(CharSequence s,int start, int count, int after)
      {
      }
      
      public void onTextChanged(CharSequence s, int start, int before,int count)
      {
      }
    });
    
    mContactList = (ListView) findViewById(android.R.id.list);
    
    mContactList.setCacheColorHint(0);
    mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener()
    {
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
      {
        onContactSelected(pos);
      }
    });
    
    View emptyView=findViewById(android.R.id.empty);
    mContactList.setEmptyView(emptyView);
    
    View newButton=findViewById(android.R.id.button2);
    newButton.setOnClickListener(this);
    
    View addToDictionaryButton=findViewById(android.R.id.addToDictionary);
    addToDictionaryButton.setOnClickListener(this);
        
    mMessageHandler = new MessageHandler(this);
    
    getContactList();
  }
  
  /**
   * Both buttons share this listener, and each opens the insert screen for a new contact whichever
   * view was clicked.
   */
  public void onClick(View v) 
  {
    Intent intent=new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
    startActivityForResult(intent,SAVE_CONTACT_RESULT);      
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // A save that yields a phone closes the picker with that number; onNoPhones leaves the picker
    // open. The list is reloaded after any result.
    if (requestCode==SAVE_CONTACT_RESULT&&resultCode==RESULT_OK&&data!=null) 
    {
      Contacts.processContactPickerResponse(this, data,new Contacts.ContactReceiver()
      {
        @Override
        public void onPhoneSelected(String selectedPhone)
        {
          closeWithPhone(selectedPhone);
        }
        
        @Override
        public void onNoPhones() 
        {
        }
      });
    }
    getContactList();
  }
  
  private void onContactSelected(int pos)
  {
    closeWithList(pos);
  }
        
  private void closeWithPhone(String number)
  {
    // Looks the number up again to fill in name, id and photo, though the photo is dropped when
    // the bundle is serialized.
    closeWithContactDetails(new ContactDetails(this, number));
  }
  
  private void closeWithContactDetails(ContactDetails cd)
  {
    Bundle resultBundle=new Bundle();
    resultBundle.putSerializable("contact0", cd);
    closeWithBundle(resultBundle);
  }
  
  private void closeWithList(int pos)
  {
    Bundle resultBundle=new Bundle();
    // Requires the adapter's getItem to return a ContactDetails for the row; anything else throws
    // ClassCastException here.
    resultBundle.putSerializable("contact0", (ContactDetails)mContactList.getAdapter().getItem(pos));
    closeWithBundle(resultBundle);
  }
  
  private void closeWithBundle(Bundle resultBundle)
  {
    Intent resultIntent=new Intent();
    resultIntent.putExtras(resultBundle);
    setResult(RESULT_OK, resultIntent);
    finish();
  }
  
  private void getContactList()
  {
    final ContentResolver cr = getContentResolver();
    
    final String[] projection = new String[] {Data._ID,Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Phone.IN_VISIBLE_GROUP, Phone.DISPLAY_NAME};  
    // The counter is advanced on the calling thread before the worker starts, and the final copy
    // travels in the message's arg1 for the handler to compare.
    final int query=++mQuery;
    
    Thread t=new Thread()
    {
      public void run()
      {
        Cursor cursor;
        // An empty or spaces-only pattern lists every phone entry.
        if (mPattern==null||mPattern.replaceAll(" ", "").length()<1)
        {
          String selection;
          try
          {
            // The always-true " ? " bound to "1" is closed with a parenthesis so GROUP BY can
            // collapse duplicate numbers; if the provider rejects it, any exception falls back to
            // the ungrouped query.
            selection=" ? ) GROUP BY ("+Phone.NUMBER;
            String[] selectionArgs=new String[]{"1"};
            cursor = cr.query(Phone.CONTENT_URI, projection, selection, selectionArgs, Phone.DISPLAY_NAME + " ASC");
          }
          catch (Exception e)
          {
            cursor = cr.query(Phone.CONTENT_URI, projection, null, null, Phone.DISPLAY_NAME + " ASC");
          }
          startManagingCursor(cursor);
        }
        else
        {
          // The provider's filter URI does the matching on the pattern, and "1" adds an
          // always-true selection.
          Uri filterUri= Uri.withAppendedPath(Phone.CONTENT_FILTER_URI,Uri.encode(mPattern));
          cursor = cr.query(filterUri, projection, "1", null, Phone.DISPLAY_NAME + " ASC");
          startManagingCursor(cursor);
        }
        // what is 0, arg1 is the query number and obj is the cursor.
        mMessageHandler.sendMessage(Message.obtain(mMessageHandler, 0, query, 0, cursor));
      }
    };
    t.start();
    
  }
  
  /**
   * Holds the activity weakly so pending messages do not keep a finished activity alive.
   */
  private static class MessageHandler extends Handler 
  {
    private WeakReference<ContactPicker> mEnclosingWeakRef;

    public MessageHandler(ContactPicker enclosingActivity)
    {
      mEnclosingWeakRef=new WeakReference<ContactPicker>(enclosingActivity);
    }

    @Override
    public void handleMessage(Message msg) 
    {
      try
      {
        // A collected activity makes get() return null; the resulting exception is swallowed and
        // the message ignored.
        // The results of a query that a later edit has replaced are closed unseen.
        if (msg.arg1!=mEnclosingWeakRef.get().mQuery)
        {
          mEnclosingWeakRef.get().stopManagingCursor((Cursor) msg.obj);
          ((Cursor) msg.obj).close();
          return;
        }
        // Kept so the previous cursor can be closed only after the new adapter replaces it.
        Cursor old=mEnclosingWeakRef.get().mCursor;
        mEnclosingWeakRef.get().mCursor=(Cursor) msg.obj;
        ContactsAdapter adapter=new ContactsAdapter(mEnclosingWeakRef.get().getApplicationContext(), 
                         mEnclosingWeakRef.get().mCursor, false);
        mEnclosingWeakRef.get().mContactList.setAdapter(adapter);
        // The cursor of the list shown before is closed once its adapter is replaced.
        if (old!=null)
        {
          mEnclosingWeakRef.get().stopManagingCursor(old);
          old.close();
        }
      }
      catch (Exception ex)
      {
      }
    }
  }
}
