/*
 * Shows a dialog previewing a parsed VCardHolder and, when the user confirms, hands the checked
 * fields to the system contacts editor. The constructor fills one row per holder field and hides
 * each row whose field is null, so the visible rows match what the holder carries. The Import
 * button passes the same holder to doImport, which reads the per-row check boxes at click time and
 * builds an ACTION_INSERT intent from the selected values. Cancel, and any import that adds at
 * least one value, close the dialog through cancel().
 */
package com.calsatra.lib.Contacts.vCard;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Intents;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.CheckBox;
import android.widget.TextView;

import com.calsatra.lib.R;

/**
 * Needs a Context that can start activities, because doImport launches the contacts editor from
 * getContext(). The holder passed in is read again when Import is clicked, so changes made to it
 * after construction appear in the intent even though the rows were filled earlier.
 */
public class ContactImportDialog extends Dialog {
    protected static final String TAG = "ContactImportDialog";

    public ContactImportDialog(Context context,final VCardHolder holder) {
        super(context);

        setContentView(R.layout.dialog_import_contact);
        setTitle(R.string.contact_import_title);

        // Makes the dialog window as wide as its parent while its height follows the content.
        getWindow().setLayout(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);


        // Every field row follows the same rule: a non-null value is shown and a null value hides
        // the whole row layout. doImport relies on this pairing, because it only reads a row's
        // check box when the matching field is non-null.
        if (holder.name != null) {
            ((TextView) findViewById(R.id.importContactNameView)).setText(holder.name);
        } else {
            findViewById(R.id.importContactNameLayout).setVisibility(View.GONE);
        }
        if (holder.company != null) {
            ((TextView) findViewById(R.id.importContactCompanyView)).setText(holder.company);
        } else {
            findViewById(R.id.importContactCompanyLayout).setVisibility(View.GONE);
        }
        if (holder.title != null) {
            ((TextView) findViewById(R.id.importContactTitleView)).setText(holder.title);
        } else {
            findViewById(R.id.importContactTitleLayout).setVisibility(View.GONE);
        }
        // URLs are not imported, so the URL row is always hidden
        findViewById(R.id.importContactUrlLayout).setVisibility(View.GONE);
        if (holder.phone != null) {
            ((TextView) findViewById(R.id.importContactPhoneView)).setText(holder.phone);
            // getPhoneTypeInt returns 0 when the TYPE parameters hold no home, cell or work
            // marker. In that case only the type label is hidden and the number stays visible. For
            // example, a TYPE set of {"CELL"} gives TYPE_MOBILE, and the label shows the
            // contacts_type_mobile string.
            if (holder.getPhoneTypeInt(0)!=0) {
                ((TextView) findViewById(R.id.importContactPhoneTypeView)).setText(holder.getPhoneTypeStr(context,0));
            } else {
                findViewById(R.id.importContactPhoneTypeView).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.importContactPhoneLayout).setVisibility(View.GONE);
        }
        // The second and third numbers use positions 1 and 2 of the holder's type lookup, which
        // read the phoneSec and phoneTer type sets.
        if (holder.phoneSec != null) {
            ((TextView) findViewById(R.id.importContactPhoneSecView)).setText(holder.phoneSec);
            if (holder.getPhoneTypeInt(1)!=0) {
                ((TextView) findViewById(R.id.importContactPhoneSecTypeView)).setText(holder.getPhoneTypeStr(context,1));
            } else {
                findViewById(R.id.importContactPhoneSecTypeView).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.importContactPhoneSecLayout).setVisibility(View.GONE);
        }
        if (holder.phoneTer != null) {
            ((TextView) findViewById(R.id.importContactPhoneTerView)).setText(holder.phoneTer);
            if (holder.getPhoneTypeInt(2)!=0) {
                ((TextView) findViewById(R.id.importContactPhoneTerTypeView)).setText(holder.getPhoneTypeStr(context,2));
            } else {
                findViewById(R.id.importContactPhoneTerTypeView).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.importContactPhoneTerLayout).setVisibility(View.GONE);
        }
        if (holder.email != null) {
            ((TextView) findViewById(R.id.importContactEmailView)).setText(holder.email);
        } else {
            findViewById(R.id.importContactEmailLayout).setVisibility(View.GONE);
        }
        if (holder.emailSec != null) {
            ((TextView) findViewById(R.id.importContactEmailSecView)).setText(holder.emailSec);
        } else {
            findViewById(R.id.importContactEmailSecLayout).setVisibility(View.GONE);
        }
        if (holder.emailTer != null) {
            ((TextView) findViewById(R.id.importContactEmailTerView)).setText(holder.emailTer);
        } else {
            findViewById(R.id.importContactEmailTerLayout).setVisibility(View.GONE);
        }

        // cancel() dismisses the dialog without sending anything to the contacts editor.
        findViewById(R.id.importContactCancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        });
        findViewById(R.id.importContactImportButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doImport(holder);
            }
        });
    }

    /**
     * Builds one insert intent from the holder and the check boxes. The name is added whenever it
     * is present, with no check box consulted; every other field needs both a non-null value and a
     * checked box. addContact records whether at least one extra was put. If no name is present
     * and nothing is checked, pressing Import starts nothing and leaves the dialog open.
     */
    private void doImport(VCardHolder holder) {
        boolean addContact = false;
        // ACTION_INSERT on Contacts.CONTENT_URI opens the contacts editor prefilled from the
        // Intents.Insert extras; nothing is written to the provider here.
        Intent insertIntent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);

        if (holder.name != null) {
            insertIntent.putExtra(Intents.Insert.NAME, holder.name);
            addContact = true;
        }
        // The null check comes first, so the check box of a hidden row is never read.
        if (holder.company != null
                && ((CheckBox) findViewById(R.id.importContactCompanyCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.COMPANY, holder.company);
            addContact = true;
        }
        if (holder.title != null
                && ((CheckBox) findViewById(R.id.importContactTitleCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.JOB_TITLE, holder.title);
            addContact = true;
        }
        if (holder.phone != null
                && ((CheckBox) findViewById(R.id.importContactPhoneCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.PHONE, holder.phone);
            // The type extra is only put for a recognised type; when the lookup gives 0, the
            // number is sent with no type extra.
            if (holder.getPhoneTypeInt(0) != 0)
                insertIntent.putExtra(Intents.Insert.PHONE_TYPE, holder.getPhoneTypeInt(0));
            addContact = true;
        }
        if (holder.phoneSec != null
                && ((CheckBox) findViewById(R.id.importContactPhoneSecCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.SECONDARY_PHONE, holder.phoneSec);
            if (holder.getPhoneTypeInt(1) != 0)
                insertIntent.putExtra(Intents.Insert.SECONDARY_PHONE_TYPE, holder.getPhoneTypeInt(1));
            addContact = true;
        }
        if (holder.phoneTer != null
                && ((CheckBox) findViewById(R.id.importContactPhoneTerCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.TERTIARY_PHONE, holder.phoneTer);
            if (holder.getPhoneTypeInt(2) != 0)
                insertIntent.putExtra(Intents.Insert.TERTIARY_PHONE_TYPE, holder.getPhoneTypeInt(2));
            addContact = true;
        }
        if (holder.email != null
                && ((CheckBox) findViewById(R.id.importContactEmailCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.EMAIL, holder.email);
            addContact = true;
        }
        if (holder.emailSec != null
                && ((CheckBox) findViewById(R.id.importContactEmailSecCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.SECONDARY_EMAIL, holder.emailSec);
            addContact = true;
        }
        if (holder.emailTer != null
                && ((CheckBox) findViewById(R.id.importContactEmailTerCheckBox)).isChecked()) {
            insertIntent.putExtra(Intents.Insert.TERTIARY_EMAIL, holder.emailTer);
            addContact = true;
        }

        // The editor is started before the dialog closes, using the context the dialog was built
        // with.
        if (addContact) {
            getContext().startActivity(insertIntent);
            cancel();
        }
    }
}
