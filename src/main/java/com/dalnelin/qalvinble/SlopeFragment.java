/*
 * Shows the current and factory slope of a Kilo component and opens dialogs to adjust, enter or
 * reset the current slope. setSlope clamps the value, writes it, shows a wait dialog the user
 * cannot cancel, and saves. The listener's onConfigUpdated then closes the dialog and refreshes
 * both labels. The listener is registered in onStart and removed in onStop, and the dialog is also
 * closed on pause or stop.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivio.sramkit.Kilo;
import com.selvivio.sramkit.KiloListener;
import com.selvivio.sramkit.SramDevice;

public class SlopeFragment extends Fragment {
	/**
	 * Must be set before onStart; it is also handed to the adjust and reset dialogs.
	 */
	Kilo component;
	
	public SlopeFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("Slope");
		View rootView = inflater.inflate(R.layout.slope, container, false);
		
		// The adjust and reset dialogs get both this fragment and the component, while the enter
		// dialog below gets only this fragment.
		rootView.findViewById(R.id.adjustSlope).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdjustSlopeFragment asf = new AdjustSlopeFragment();
				asf.parentFragment = SlopeFragment.this;
				asf.component = component;
				MainActivity.self.showDialog(asf);
			}
		});
		rootView.findViewById(R.id.enterSlope).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterSlopeFragment esf = new EnterSlopeFragment();
				esf.parentFragment = SlopeFragment.this;
				MainActivity.self.showDialog(esf);
			}
		});

		rootView.findViewById(R.id.resetSlope).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ResetSlopeFragment rsf = new ResetSlopeFragment();
				rsf.parentFragment = SlopeFragment.this;
				rsf.component = component;
				MainActivity.self.showDialog(rsf);
			}
		});
		return rootView;
	}
    
	@Override
	public void onStart() {
		refresh();
		component.addListener(kiloListener);
		super.onStart();
	}
	
	@Override
	public void onPause() {
		// The wait dialog goes before onStop: once the activity has stopped, dismissing it throws.
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onPause();
	}
	
	@Override
	public void onStop() {
		component.removeListener(kiloListener);
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onStop();
	}
	
	/**
	 * getSlope(false) gives the current slope and getSlope(true) the factory one, each shown with
	 * two decimals, so 12.5 becomes 12.50. Nothing is drawn when the view is gone.
	 */
	public void refresh() {
		View v = getView();
		if (v != null) {
			((TextView)v.findViewById(R.id.currentSlope)).setText(String.format("%.2f", component.getSlope(false)));
			((TextView)v.findViewById(R.id.factorySlope)).setText(String.format("%.2f", component.getSlope(true)));
		}
	}
	
	public void setSlope(float slope) {
		// Clamped to 3..25 before writing, so 2.5 is sent as 3 and 30 as 25; values inside the
		// range pass unchanged.
		if (slope < 3.f)
			slope = 3.f;
		else if (slope > 25.f)
			slope = 25.f;

		// Only the current slope is written; false selects it, as in refresh.
		component.setSlope(false, slope);
		
		// The dialog is stored before saving so that onConfigUpdated can find it and close it.
		progress = new AlertFragment();
		progress.setTitle("Please Wait");
		progress.setCancelable(false);
		MainActivity.self.showDialog(progress);
		
		component.save();
	}

	AlertFragment progress;
	
	KiloListener kiloListener = new KiloListener() {
		@Override
		public void onBatteryUpdated(SramDevice device) {
			SlopeFragment.this.onBatteryUpdated(device);
		}

		@Override
		public void onWattsUpdated(SramDevice device, int watts) {
			SlopeFragment.this.onWattsUpdated(device, watts);
		}

		@Override
		public void onTorqueUpdated(SramDevice device, float torque) {
			SlopeFragment.this.onTorqueUpdated(device, torque);
		}

		@Override
		public void onRevolutionsUpdated(SramDevice device, int count) {
			SlopeFragment.this.onRevolutionsUpdated(device, count);
		}

		@Override
		public void onConfigUpdated(SramDevice device) {
			SlopeFragment.this.onConfigUpdated(device);
		}

		@Override
		public void onCalibration(SramDevice device, boolean success,
				int value) {
			SlopeFragment.this.onCalibration(device, success, value);
		}
	};
	
	public void onBatteryUpdated(SramDevice device) {
	}

	public void onWattsUpdated(SramDevice device, int watts) {}
	
	public void onTorqueUpdated(SramDevice device, float torque) {}
	
	public void onRevolutionsUpdated(SramDevice device, int count) {}

	/**
	 * Closes the wait dialog and redraws, so the labels show the slope as reported after the save.
	 */
	public void onConfigUpdated(SramDevice device) {
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		refresh();
	}

	public void onCalibration(SramDevice device, boolean success, int value) {
	}
}
