package com.dalnelin.qalvinble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.Toast;

/**
 * A dialog with one number field. OK hands a valid entry to onNumber; an empty or unreadable one
 * is refused with a toast and goes nowhere.
 */
public abstract class NumberEntryFragment extends DialogFragment {
    EditText entry;

    abstract String title();

    abstract int inputType();

    /** Throws NumberFormatException for an entry that is not a number. */
    abstract void onNumber(String text);

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        entry = new EditText(getActivity());
        entry.setInputType(inputType());
        return new AlertDialog.Builder(getActivity())
                .setTitle(title())
                .setView(entry)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissed first: its back stack entry is popped before onNumber shows
                        // anything, as AdjustSlopeFragment.ok does.
                        dismiss();
                        try {
                            onNumber(entry.getText().toString().trim());
                        } catch (NumberFormatException e) {
                            Toast.makeText(MainActivity.self, "Please enter a number", Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
