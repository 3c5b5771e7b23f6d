/*
 * Asks whether to copy the factory slope into the current slope, and on OK passes that value to
 * SlopeFragment.setSlope. The value is read from component twice: once for the message and again
 * on OK.
 */
package com.dalnelin.qalvinble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.selvivio.sramkit.Kilo;

/**
 * Asks to set the current slope back to the factory slope. Set parentFragment and component before
 * it is shown.
 */
public class ResetSlopeFragment extends DialogFragment {
    SlopeFragment parentFragment;
    Kilo component;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The %.2f figure comes from getSlope(true). For a KiloComponent that is bytes 12-15 of
        // its config block, which are zeros until the block is read, so the message then shows
        // 0.00.
        return new AlertDialog.Builder(getActivity())
                .setTitle("Reset Slope")
                .setMessage(String.format("Reset the current slope to the factory slope (%.2f)?", component.getSlope(true)))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // As in NumberEntryFragment, the dialog is dismissed before the slope is
                        // handed on.
                        dismiss();
                        parentFragment.setSlope(component.getSlope(true));
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
    }
}
