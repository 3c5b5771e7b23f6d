/*
 * A horizontal pair of minus and plus buttons that step a float value by stepValue and report each
 * step to an optional listener. increment caps the value at maxValue, and setMinValue and
 * setMaxValue pull the current value inside a new bound. setValue stores the value exactly as
 * given. No text showing the value is created here.
 */
package com.dalnelin.qalvinble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class StepperView extends LinearLayout {
	public StepperView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setOrientation(HORIZONTAL);

		// One params object serves both buttons, and the equal weight of 1 gives each button half
		// the width.
		LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
		layoutParams.setMargins(0, 0, 0, 0);

		Button button = new Button(context);
		button.setText("-");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				decrement();
			}
		});
		addView(button, layoutParams);

		button = new Button(context);
		button.setText("+");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				increment();
			}
		});
		addView(button, layoutParams);
	}

	float stepValue = 1.0f;
	public void setStepValue(float v) { stepValue = v; }
	public float getStepValue() { return stepValue; }
	
	float value = 0.0f;
	public void setValue(float v) { value = v; }
	public float getValue() { return value; }
	
	float minValue = 0.0f;
	public void setMinValue(float v) {
		minValue = v;
		// Raising the minimum above the value lifts the value to it, so value 2 with a new minimum
		// of 5 becomes 5; the listener is not notified.
		if (value < v) {
			setValue(v);
		}
	}
	public float getMinValue() { return minValue; }
	
	float maxValue = 999.0f;
	public void setMaxValue(float v) {
		// Lowering the maximum below the value drops the value to the new maximum, again without
		// notifying the listener.
		maxValue = v;
		if (value > v) {
			setValue(v);
		}
	}
	public float getMaxValue() { return maxValue; }
	
	OnValueChangeListener listener;
	public void setOnValueChangedListener(OnValueChangeListener l) {
		listener = l;
	}
	
	public void decrement() {
		float oldValue = value;
		value -= stepValue;
		// The listener gets the old and new values; with no listener set, the step still happens
		// and no one is notified.
		if (listener != null) {
			listener.onValueChange(this, oldValue, value);
		}
    }
    
    /**
     * Stops at maxValue. With the default max of 999, 999 + 1 stays 999.
     */
    public void increment() {
		float oldValue = value;
		value = Math.min(value + stepValue, maxValue);
		// Notified even when capped at the maximum, in which case the old and new values are
		// equal.
		if (listener != null) {
			listener.onValueChange(this, oldValue, value);
		}
    }
    
	public interface OnValueChangeListener {
		
		/**
		 * Called upon a change of the StepperView's value.
		 * 
		 * @param picker
		 *            The view associated with this listener.
		 * @param oldVal
		 *            The previous value.
		 * @param newVal
		 *            The new value.
		 */
		void onValueChange(StepperView picker, float oldVal, float newVal);
	}
}
