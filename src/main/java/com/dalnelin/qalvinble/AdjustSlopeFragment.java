/*
 * Dialog that scales the component's current slope by a percentage picked on a stepper and hands
 * the result back to the slope screen that opened it. Each stepper change recomputes the modified
 * slope from the current one and redraws both labels, and OK passes it to parentFragment.setSlope.
 * component must be set before the dialog starts, because onStart reads the slope from it.
 */
package com.dalnelin.qalvinble;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivio.sramkit.Kilo;

public class AdjustSlopeFragment extends DialogFragment {

    public SlopeFragment parentFragment;
    public Kilo component;

    StepperView stepper;
    /**
     * Modified slope shown in the dialog and sent on OK. It always starts at the current slope
     * each time the dialog starts.
     */
    float slope;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.adjust_slope, container, false);

        // getDialog is null when the fragment is embedded rather than shown as a dialog, so the
        // window is styled only in the dialog case.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            getDialog().getWindow().requestFeature(STYLE_NO_TITLE);
        }

        stepper = view.findViewById(R.id.stepper);

        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        stepper.setOnValueChangedListener(new StepperView.OnValueChangeListener() {
            @Override
            public void onValueChange(StepperView view, float prev, float value) {
                valueChanged(view);
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ok(view);
            }
        });

        return view;
    }

    @Override
    public void onStart() {

        // Reset to the current slope, so the modified label matches the current one until the
        // stepper moves.
        slope = component.getSlope(false);
        refresh();

        super.onStart();
    }

    public void refresh() {

        View view = getView();
        if (view != null) {
            ((TextView)view.findViewById(R.id.currentSlope)).setText(String.format("%.2f", component.getSlope(false)));
            ((TextView)view.findViewById(R.id.modifiedSlope)).setText(String.format("%.2f ( %+d%% )", slope, (int)stepper.getValue()));
        }

    }

    public void valueChanged(StepperView sender) {

        // The stepper value is a percent of the current slope. For a current slope of 2.00 and a
        // stepper value of 5, the result is 2.00 + 2.00 * 5 / 100 = 2.10, shown as "2.10 ( +5% )".
        slope = component.getSlope(false) + component.getSlope(false)*stepper.getValue()/100;
        refresh();

    }

    public void ok(View sender) {

        dismiss();

        parentFragment.setSlope(slope);

    }

}
