/*
 * Shows four power-meter settings from a Kilo component and lets the user flip each one or restore
 * the defaults. Every change is written to the component, then save raises a wait dialog that the
 * user cannot cancel and asks the component to save. The dialog closes when the listener reports
 * onConfigUpdated, which also re-reads the labels through refresh. onStart refreshes and registers
 * the listener and onStop removes it, so updates reach this fragment only while it is started.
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

public class SettingsFragment extends Fragment {
	/**
	 * Must be assigned before the fragment starts: onStart, refresh and every toggle use it
	 * without a null check.
	 */
	Kilo component;
	
	public SettingsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("Settings");
		View rootView = inflater.inflate(R.layout.settings, container, false);
		
		// Each button only calls a toggle method, and all of them end in save, so every tap opens
		// the wait dialog.
		rootView.findViewById(R.id.toggleAutozero).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleAutozero();
			}
		});
		rootView.findViewById(R.id.toggleTorque).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleTorque();
			}
		});
		rootView.findViewById(R.id.toggleCadence).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCadence();
			}
		});
		rootView.findViewById(R.id.toggleSrm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSRM();
			}
		});
		rootView.findViewById(R.id.resetAll).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				resetAll();
			}
		});
		
		return rootView;
	}
    
	@Override
	public void onStart() {
		// Labels are filled before listening, so the view shows the current values even if no
		// config update ever arrives.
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
		// Pairs with addListener in onStart, so no callback reaches this fragment after it stops.
		component.removeListener(kiloListener);
		if (progress != null) {
			progress.dismiss();
			progress = null;
		}
		super.onStop();
	}
	
	/**
	 * Does nothing before the view exists or after it is destroyed, because getView is then null.
	 * The two direction codes map the opposite way: torque 1 shows REVERSE, while cadence 1 shows
	 * FORWARD.
	 */
	public void refresh() {
		View v = getView();
		if (v != null) {
			((TextView)v.findViewById(R.id.autozero)).setText(component.getAutoZero() ? "ON" : "OFF");
			((TextView)v.findViewById(R.id.torqueDirection)).setText(component.getTorqueDirection() == 1 ? "REVERSE" : "FORWARD");
			((TextView)v.findViewById(R.id.cadenceDirection)).setText(component.getDirection() == 1 ? "FORWARD" : "REVERSE");
			((TextView)v.findViewById(R.id.srmMode)).setText(component.getSrmMode() ? "ON" : "OFF");
		}
	}

	public void toggleAutozero() {
		component.setAutoZero( !component.getAutoZero() );
		save();
	}
	
	public void toggleTorque() {
		// Any value other than 1, including 0, becomes 1, and 1 becomes 0; toggleCadence uses the
		// same rule.
		component.setTorqueDirection( (component.getTorqueDirection() == 1) ? 0 : 1 );
		save();
	}
	
	public void toggleCadence() {
		component.setDirection( (component.getDirection() == 1) ? 0 : 1 );
		save();
	}
	
	public void toggleSRM() {
		component.setSrmMode( !component.getSrmMode() );
		save();
	}
	
	/**
	 * Defaults are autozero ON, torque 0 (shown FORWARD), cadence 1 (shown FORWARD) and SRM mode
	 * OFF. One save covers all four writes.
	 */
	public void resetAll() {
		component.setAutoZero( true );
		component.setTorqueDirection( 0 );
		component.setDirection( 1 );
		component.setSrmMode( false );
		save();
	}
	
	AlertFragment progress;
	
	/**
	 * The wait dialog cannot be cancelled. Only onConfigUpdated or onPause closes it.
	 */
	public void save() {
		// The dialog is stored before component.save so that an onConfigUpdated coming back finds
		// progress set and can close it.
		progress = new AlertFragment();
		progress.setTitle("Please Wait");
		progress.setCancelable(false);
		MainActivity.self.showDialog(progress);
		
		component.save();
	}
	
	/**
	 * Forwards every callback to the matching method on the fragment; only onConfigUpdated does
	 * any work.
	 */
	KiloListener kiloListener = new KiloListener() {
		@Override
		public void onBatteryUpdated(SramDevice device) {
			SettingsFragment.this.onBatteryUpdated(device);
		}

		@Override
		public void onWattsUpdated(SramDevice device, int watts) {
			SettingsFragment.this.onWattsUpdated(device, watts);
		}

		@Override
		public void onTorqueUpdated(SramDevice device, float torque) {
			SettingsFragment.this.onTorqueUpdated(device, torque);
		}

		@Override
		public void onRevolutionsUpdated(SramDevice device, int count) {
			SettingsFragment.this.onRevolutionsUpdated(device, count);
		}

		@Override
		public void onConfigUpdated(SramDevice device) {
			SettingsFragment.this.onConfigUpdated(device);
		}

		@Override
		public void onCalibration(SramDevice device, boolean success,
				int value) {
			SettingsFragment.this.onCalibration(device, success, value);
		}
	};
	
	public void onBatteryUpdated(SramDevice device) {
	}

	public void onWattsUpdated(SramDevice device, int watts) {}
	
	public void onTorqueUpdated(SramDevice device, float torque) {}
	
	public void onRevolutionsUpdated(SramDevice device, int count) {}

	/**
	 * Setting progress to null after dismiss keeps onPause and onStop from dismissing the same
	 * dialog a second time.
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
