package com.dalnelin.qalvinble;

import android.text.InputType;

/**
 * Asks for a new slope and hands it to parentFragment, which must be set before it is shown.
 */
public class EnterSlopeFragment extends NumberEntryFragment {
    SlopeFragment parentFragment;

    @Override
    String title() {
        return "Enter Slope";
    }

    @Override
    int inputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    void onNumber(String text) {
        parentFragment.setSlope(Float.parseFloat(text));
    }
}
