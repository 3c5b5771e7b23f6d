package com.dalnelin.qalvinble;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A title and a message. Only a cancelable alert has an OK button; a wait dialog is closed by the
 * code that showed it.
 */
public class AlertFragment extends DialogFragment {
    String title;
    String message;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(title)
                .setMessage(message);
        if (isCancelable()) {
            builder.setPositiveButton("OK", null);
        }
        return builder.create();
    }
}
