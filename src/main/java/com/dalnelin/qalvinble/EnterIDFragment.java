package com.dalnelin.qalvinble;

import android.text.InputType;

/**
 * Asks for a power meter ID and searches for it. parentFragment must be set before it is shown.
 */
public class EnterIDFragment extends NumberEntryFragment {
    ViewFragment parentFragment;

    @Override
    String title() {
        return "Enter Power Meter ID";
    }

    @Override
    int inputType() {
        return InputType.TYPE_CLASS_NUMBER;
    }

    @Override
    void onNumber(String text) {
        parentFragment.onSearchForSerial(Integer.parseInt(text));
    }
}
