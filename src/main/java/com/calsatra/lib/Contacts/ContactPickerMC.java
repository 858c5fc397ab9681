/*
 * Lets the user filter the device's phone contacts by typed text, tick one or more numbers, and
 * return them to the caller as ContactDetails extras named contact0, contact1 and so on. The
 * screen loads the list when it opens, after every edit of the filter, and after returning from
 * the contact editor. Each load runs a query on a new thread and posts the cursor to
 * MessageHandler on the UI thread, which installs a new ContactsAdapter and closes the previous
 * cursor. The caller can pass a starting filter in the "m_pattern" extra.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.calsatra.lib.R;

import java.lang.ref.WeakReference;

public class ContactPickerMC extends Activity implements View.OnClickListener {
    
    /**
     * Request code that lets onActivityResult recognise the reply from the contact editor that
     * onClick starts.
     */
    private static final int SAVE_CONTACT_RESULT = 1337;
    
    private String mPattern;
    private EditText mPatternEdit;
    private ListView mContactList;
    private Cursor mCursor;
    // Number of the latest query; only its results are shown.
    private int mQuery;
    
    private MessageHandler mMessageHandler;
    
    /**
     * Holo Light is applied only on API 11 and later; older devices keep whatever theme the
     * manifest gives.
     */
    @SuppressLint("InlinedApi")
    private void setTheme() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setTheme(android.R.style.Theme_Holo_Light);
        }
    }
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setTheme();
        setContentView(R.layout.contact_picker);
        
        // The keyboard starts hidden, and the window pans rather than resizes when the keyboard
        // opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        findViewById(android.R.id.summary).setVisibility(View.VISIBLE);
        
        mPattern = getIntent().getStringExtra("m_pattern");
        mPatternEdit = (EditText) findViewById(android.R.id.edit);
        
        if (mPattern != null) {
            mPatternEdit.setText(mPattern);
        }
        // Places the caret after any prefilled pattern so that typing appends to it.
        mPatternEdit.setSelection(mPatternEdit.getText().length());
        mPatternEdit.addTextChangedListener(new TextWatcher() {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            
            @Override
            public void afterTextChanged(Editable s) {
                // mPattern must be updated before getContactList runs, because the query thread
                // reads the field when it starts rather than taking it as an argument.
                mPattern = mPatternEdit.getText().toString();
                getContactList();
            }
        });
        
        mContactList = (ListView) findViewById(android.R.id.list);
        mContactList.setCacheColorHint(0);
        // In multiple-choice mode a tap toggles the row's check mark, and the ticked rows are
        // collected later by onContactSelected.
        mContactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        mContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // A tap closes the screen only in single-choice mode; in the multiple mode set
                // above it only changes the check state.
                if (mContactList.getChoiceMode() == ListView.CHOICE_MODE_SINGLE) {
                    onContactSelected(position);
                }
            }
            
        });
        
        findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The argument is ignored, because onContactSelected returns every checked row
                // whatever position it is given.
                onContactSelected(0);
            }
        });
        
        findViewById(android.R.id.closeButton).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        View empty = findViewById(android.R.id.empty);
        mContactList.setEmptyView(empty);
        
        findViewById(android.R.id.button2).setOnClickListener(this);
        findViewById(android.R.id.addToDictionary).setOnClickListener(this);
        
        mMessageHandler = new MessageHandler(this);
        // Initial load, filtered by the pattern from the intent if one was given.
        getContactList();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The list's cursor is released with the screen.
        if (mCursor != null) {
            mCursor.close();
        }
    }
    
    /**
     * Shared by button2 and addToDictionary; both open the system screen for inserting a new
     * contact.
     */
    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, SAVE_CONTACT_RESULT);
    }
    
    private void closeWithPhone(String phone) {
        // Wraps a single phone number as the result under the key contact0, the same key the first
        // checked row gets in onContactSelected.
        closeWithContactDetails(new ContactDetails(this, phone));
    }
    
    private void closeWithContactDetails(ContactDetails cd) {
        Bundle resultBundle = new Bundle();
        resultBundle.putSerializable("contact0", cd);
        closeWithBundle(resultBundle);
    }
    
    private void closeWithBundle(Bundle resultBundle) {
        Intent resultIntent = new Intent();
        resultIntent.putExtras(resultBundle);
        // Every result path ends here with RESULT_OK and closes the screen.
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply that carries data is resolved to a phone. If the new contact has
        // no number, onNoPhones does nothing and the picker stays open.
        if (requestCode == SAVE_CONTACT_RESULT && resultCode == Activity.RESULT_OK && data != null) {
            Contacts.processContactPickerResponse(ContactPickerMC.this, data, new Contacts.ContactReceiver() {
                
                @Override
                public void onPhoneSelected(String phone) {
                    closeWithPhone(phone);
                }
                
                @Override
                public void onNoPhones() {
                }
            });
        }
        // The list is reloaded in every case so that a contact just saved shows up.
        getContactList();
    }
    
    private void onContactSelected(int position) {
        Bundle resultBundle = new Bundle();
        SparseBooleanArray checked = mContactList.getCheckedItemPositions();
        for (int i = 0; i < mContactList.getAdapter().getCount(); i++) {
            if (checked.get(i)) {
                
                // Keys are numbered by how many entries the bundle already holds, so they run
                // without gaps in list order; for example, checked rows 2 and 5 become contact0
                // and contact1. If nothing is checked, the bundle is empty.
                resultBundle.putSerializable("contact" + resultBundle.size(), (ContactDetails) mContactList.getAdapter().getItem(i));
            }
        }
        closeWithBundle(resultBundle);
    }
    
    private void getContactList() {
        final ContentResolver cr = getContentResolver();
        final String[] projection = new String[] { ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL, ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
        
        // Each text change starts a new thread; results from older threads may arrive after newer
        // ones, so only those of the latest query are shown.
        final int query = ++mQuery;
        Thread t = new Thread() {
            @Override
            public void run() {
                Cursor cursor;
                // A pattern counts only if it has at least one non-space character; for example, "
                // " takes the unfiltered branch.
                if (mPattern != null && mPattern.replaceAll(" ", "").length() >= 1) {
                    Uri uri = Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI, Uri.encode(mPattern));
                    // The selection "1" is always true, so the filter URI alone narrows the rows.
                    cursor = cr.query(uri, projection, "1", null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                } else {
                    try {
                        // With the "1" argument, this selection closes the provider's
                        // parenthesised condition and adds GROUP BY number, so each number appears
                        // once. If the provider rejects the query, the catch below runs the same
                        // query with no selection.
                        final String selection = "? ) GROUP BY (" + ContactsContract.CommonDataKinds.Phone.NUMBER;
                        final String[] selectionArgs = new String[] { "1" };
                        cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, selectionArgs, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                        
                    } catch (Exception e) {
                        cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
                    }
                }
                
                // arg1 carries this query's number, so the handler can drop results that a later
                // query has replaced; obj carries the cursor.
                mMessageHandler.sendMessage(Message.obtain(mMessageHandler, 0, query, 0, cursor));
            }
        };
        t.start();
    }
    
    /**
     * Created in onCreate, so it handles messages on the UI thread. It reaches the activity only
     * through a weak reference, so queued messages do not keep a finished activity alive.
     */
    private static class MessageHandler extends Handler {
        private WeakReference<ContactPickerMC> mEnclosingWeakRef;
        
        public MessageHandler(ContactPickerMC enclosingActivity) {
            mEnclosingWeakRef = new WeakReference<ContactPickerMC>(enclosingActivity);
        }
        
        @Override
        public void handleMessage(Message msg) {
            try {
                // A cleared reference gives a NullPointerException, which the catch swallows.
                // The results of a query that a later edit has replaced are closed unseen.
                if (msg.arg1 != mEnclosingWeakRef.get().mQuery) {
                    ((Cursor) msg.obj).close();
                    return;
                }
                Cursor old = mEnclosingWeakRef.get().mCursor;
                mEnclosingWeakRef.get().mCursor = (Cursor) msg.obj;
                // The adapter is built in multi-choice mode so that each row shows its check icon.
                ContactsAdapter adapter = new ContactsAdapter(mEnclosingWeakRef.get().getApplicationContext(), mEnclosingWeakRef.get().mCursor, true);
                mEnclosingWeakRef.get().mContactList.setAdapter(adapter);
                // The cursor of the list shown before is closed once its adapter is replaced.
                if (old != null) {
                    old.close();
                }
            } catch (Exception e) {
                // the activity may already be gone
            }
        }
    }
    
}
