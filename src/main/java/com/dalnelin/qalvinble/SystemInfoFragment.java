/*
 * Fills a read-only information page from a Kilo component once, when the view is created. Values
 * are read straight from the component and its device with no listener, so the page does not
 * change until the view is created again. The component must be assigned before onCreateView runs.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvivio.sramkit.Kilo;
import com.selvivio.sramkit.SramDevice;

public class SystemInfoFragment extends Fragment {
	Kilo component;
	
	public SystemInfoFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("System Info");
		// Only the low 16 bits of the serial number go to stringFromRev, so 0x12345678 passes
		// 0x5678. The battery voltage is cast to int and printed with a percent sign, so 87.6
		// shows as 87%.
		View rootView = inflater.inflate(R.layout.system_info, container, false);
		
		((TextView)rootView.findViewById(R.id.powerMeterID)).setText(component.getDevice().getName());
		((TextView)rootView.findViewById(R.id.modelNumber)).setText( component.getModelString() );
		((TextView)rootView.findViewById(R.id.hardwareRevision)).setText(SramDevice.stringFromRev(component.getDevice().getSerialNumber() & 0xffff));
		((TextView)rootView.findViewById(R.id.softwareRevision)).setText(String.format("%d", component.getDevice().getVersions().getApp()));
		((TextView)rootView.findViewById(R.id.batteryLevel)).setText(String.format("%d%%", (int)component.getSuper().getBattery().getVoltage()));
		((TextView)rootView.findViewById(R.id.autozeroStatus)).setText(component.getAutoZero() ? "ON" : "OFF");
		((TextView)rootView.findViewById(R.id.zeroOffset)).setText(String.format("%d", component.getOffset(false)));
		return rootView;
	}
}
