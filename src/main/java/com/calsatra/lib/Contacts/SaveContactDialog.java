/*
 * An untitled dialog that shows a phone number and offers to save it either as a new contact or
 * into an existing one. Each button builds the matching Contacts intent, passes it to newContact
 * or addContact, and then dismisses the dialog. Both hooks are empty here, so a subclass must
 * launch the intent. number must not be null; an empty number hides the number view.
 */
package com.calsatra.lib.Contacts;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.calsatra.lib.R;

public abstract class SaveContactDialog extends Dialog {
    
    public SaveContactDialog(Context context, final String number) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_save_contact);
        // A fully transparent background, so only the layout's own drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ((TextView) findViewById(R.id.scdNumber)).setText(number);
        findViewById(R.id.scdNumber).setVisibility(number.length() > 0 ? View.VISIBLE : View.GONE);
        
        findViewById(R.id.scdNewBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // With a number, the contacts app is asked to create a contact prefilled from a
                // tel: URI; without one, a blank insert screen is opened.
                if (number.length() > 0) {
                    intent = new Intent("com.android.contacts.action.SHOW_OR_CREATE_CONTACT");
                    intent.putExtra("com.android.contacts.action.FORCE_CREATE", true);
                    intent.setData(Uri.fromParts("tel", number, null));
                } else {
                    intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                }
                newContact(intent);
                SaveContactDialog.this.dismiss();
            }
        });
        
        findViewById(R.id.scdAddBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                // Lets the user pick an existing contact, or create one, and adds the number to
                // it.
                intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                addContact(intent);
                SaveContactDialog.this.dismiss();
            }
        });
    }
    
    /**
     * Hook that receives the new-contact intent; it does nothing unless a subclass overrides it.
     */
    protected void newContact(Intent i) {
    }
    
    protected void addContact(Intent i) {
    }
}
