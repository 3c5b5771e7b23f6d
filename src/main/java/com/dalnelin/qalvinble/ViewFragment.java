/*
 * Home screen that owns the current SramDevice connection and the BLE scanner it shares with the
 * device list. A device picked elsewhere is stored by onDeviceSelected and is connected only in
 * the next onStart, behind a Connecting dialog the user cannot cancel. The device listener then
 * sends onConnect to the firmware list in DFU mode, or to a sensor screen for the first component.
 * onDisconnect clears the device and, outside DFU mode, returns to the root screen. setDevice
 * keeps the listener registered only on whichever device is current.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.selvivio.sramkit.AndroidBleScanner;
import com.selvivio.sramkit.BleScanner;
import com.selvivio.sramkit.DeviceFactory;
import com.selvivio.sramkit.SramComponent;
import com.selvivio.sramkit.SramDevice;
import com.selvivio.sramkit.SramDeviceListener;

import java.util.ArrayList;

public class ViewFragment extends Fragment {
	SramDevice device;
	BleScanner scanner;
	/**
	 * Holds the choice made through onDeviceSelected; onStart clears it once it begins connecting.
	 */
	SramDevice deviceToConnect;
	AlertFragment progress;
	
	public ViewFragment() {
	}

	/**
	 * Passing the same device does nothing, so the listener is not added twice. A replaced device
	 * loses the listener before it is disconnected, so its disconnect callback does not reach
	 * onDisconnect here. Passing null just drops the current device.
	 */
	public void setDevice(SramDevice newDevice) {
		if (device != newDevice) {
			if (device != null) {
				device.removeListener(sramDeviceListener);
				device.disconnect();
			}
			
			device = newDevice;

			if (device != null) {
				device.addListener(sramDeviceListener);
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment instance and passed to each device list opened from here, so
        // every scan uses this one scanner.
        scanner = new AndroidBleScanner(MainActivity.self);
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		getActivity().setTitle("Qalvin");
		View rootView = inflater.inflate(R.layout.view, container, false);
		
		rootView.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PartsListFragment plf = new PartsListFragment();
				plf.parentFragment = ViewFragment.this;
				plf.scanner = scanner;
				MainActivity.self.showFragment(plf);
			}
		});
		
		rootView.findViewById(R.id.enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EnterIDFragment eif = new EnterIDFragment();
				eif.parentFragment = ViewFragment.this;
				MainActivity.self.showDialog(eif);
			}
		});
		
		rootView.findViewById(R.id.about).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AboutFragment af = new AboutFragment();
				MainActivity.self.showDialog(af);
			}
		});
		
		return rootView;
	}
	
    @Override
    public void onStart() {
        super.onStart();
        
        // Handles three cases: a device already set is disconnected; otherwise a pending selection
        // is adopted and connected; with neither, setDevice(null) has nothing to release.
        if (device != null) {
        	device.disconnect();
        } else if (deviceToConnect != null) {
        	setDevice(deviceToConnect);
        	deviceToConnect = null;
        	// The dialog is shown before connect so that onConnect or onDisconnect can dismiss it.
        	progress = new AlertFragment();
           	progress.setTitle("Please Wait");
           	progress.setMessage("Connecting...");
           	progress.setCancelable(false);
           	MainActivity.self.showDialog(progress);
        	device.connect();
        } else {
        	setDevice(null);
        }
    }
    
    public void onDeviceSelected(SramDevice newDevice) {
    	deviceToConnect = newDevice;
    }
    
    /**
     * The list is shown before searchForSerial is called on it, and it gets the same scanner as
     * the search button.
     */
    public void onSearchForSerial(int serialNumber) {
    	PartsListFragment plf = new PartsListFragment();
    	plf.parentFragment = ViewFragment.this;
    	plf.scanner = scanner;
    	MainActivity.self.showFragment(plf);
    	
    	plf.searchForSerial(serialNumber);
    }


    SramDeviceListener sramDeviceListener = new SramDeviceListener() {
        @Override
        public void onConnect(SramDevice device) {
            ViewFragment.this.onConnect(device);
        }

        @Override
        public void onDisconnect(SramDevice device) {
            ViewFragment.this.onDisconnect(device);
        }

        public void onLog(SramDevice device, String message) {
            ViewFragment.this.onLog(device, message);
        }
    };

    public void onConnect(SramDevice newDevice) {
        System.out.println("ViewFragment: Connected to " + newDevice.getName());

        // Acts only while this fragment is visible; the device's DFU flag then decides which
        // screen opens.
        if (isVisible()) {
        	Analytics.with(MainActivity.self).track("on_connect", new Properties().putValue("device", newDevice.getSerialNumber()));
        	progress.dismiss();

        	if (newDevice.getSramData().getDfuModeActive()) {

        		FirmwareListFragment flf = new FirmwareListFragment();
        		flf.device = newDevice;
        		MainActivity.self.showFragment(flf);

        	} else {
	        	ArrayList<SramComponent> components = newDevice.getComponents();
	    		// Only the first component, wrapped as a Kilo, goes to the sensor screen. With no
	    		// components, nothing opens and this fragment stays on screen.
	    		if (components.size() > 0) {
	    			// Show the first component
	    			
	    			SensorFragment sf = new SensorFragment();
	    			sf.component = DeviceFactory.getKilo(components.get(0));
	    			MainActivity.self.showFragment(sf);
	    		}
        	}
        }
    }

    public void onDisconnect(SramDevice newDevice) {
        System.out.println("ViewFragment: Disconnected from " + newDevice.getName());
        // Clears the device through setDevice, which removes the listener and calls disconnect on
        // it again. In DFU mode there is no toast and no return to the root screen.
        progress.dismiss();
        setDevice(null);
        if (!newDevice.getSramData().getDfuModeActive()) {
        	Toast toast = Toast.makeText(MainActivity.self, "Disconnected", Toast.LENGTH_SHORT);
            toast.show();
            MainActivity.self.popToRoot();
        }
    }

    public void onLog(SramDevice newDevice, String message) {
        System.out.println("ViewController: " + newDevice + " " + message);
    }
}
