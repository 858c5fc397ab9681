/*
 * Asks the user to choose between two numbers with radio buttons and cannot be cancelled.
 * Submitting stores the choice both on the user object and in preferences under "def_number", then
 * closes the dialog.
 */
package com.calsatra.lib.Dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RadioButton;

import com.calsatra.lib.R;
import com.calsatra.lib.User.CalsatraUser;

public class SelectNumberDialog extends Dialog {
    public SelectNumberDialog(final Context context, final String numberSIM, final String numberCT, final SharedPreferences settings, final CalsatraUser user) {
        super(context);
        setContentView(R.layout.dialog_select_number);
        setTitle("Select default number");
        // Not cancellable, so Back and outside taps do nothing and Submit is the only way out.
        setCancelable(false);
        final RadioButton rbSim = (RadioButton) findViewById(R.id.rbSim);
        final RadioButton rbCT = (RadioButton) findViewById(R.id.rbCT);
        rbSim.setText(numberSIM);
        rbCT.setText(numberCT);
        findViewById(R.id.snSubmit).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Whenever the SIM radio button is not checked, the second number is chosen,
                // including when neither button is checked.
                String number = rbSim.isChecked() ? numberSIM : numberCT;
                user.setDefaultNumber(number);
                // commit() writes the preference synchronously before the dialog closes.
                settings.edit().putString("def_number", number).commit();
                dismiss();
            }
        });
    }
}
