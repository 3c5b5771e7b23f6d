/*
 * Lists nearby BLE devices of the DZERO model and lets the user pick one. While resumed it listens
 * to a scanner; each found device with a non-empty name is wrapped once into deviceList, which
 * backs the list adapter, and pull-to-refresh clears the list and restarts the scan. A pick, by
 * tap or by a serial search matched against the high 16 bits of a serial, pops the activity to its
 * root and hands the device to parentFragment. scanner and parentFragment are not assigned in this
 * class and must be set before the fragment resumes.
 */
package com.dalnelin.qalvinble;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.selvivio.sramkit.BleDevice;
import com.selvivio.sramkit.BleScanner;
import com.selvivio.sramkit.BleScannerListener;
import com.selvivio.sramkit.DeviceFactory;
import com.selvivio.sramkit.ModelIds;
import com.selvivio.sramkit.SramDevice;

import java.util.ArrayList;

public class PartsListFragment extends Fragment {
    /**
     * Receives the chosen device after popToRoot has cleared the back stack.
     */
    ViewFragment parentFragment;

    BleScanner scanner;
    SwipeRefreshLayout refreshList;
    ArrayAdapter<SramDevice> partsListAdapter;
    /**
     * Pending serial search, where 0 means none; set by searchForSerial when no listed device
     * matches and reset to 0 when a scan result matches.
     */
    int searchForSerial;

    /**
     * Forwards scanner results to onDeviceFound; added in onResume and removed in onPause, so
     * results arrive only while the fragment is resumed.
     */
    BleScannerListener scannerListener = new BleScannerListener(){
        @Override
        public void onDeviceFound(BleDevice device) {
            PartsListFragment.this.onDeviceFound(device);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.parts_list, container, false);
        ListView partsList = view.findViewById(R.id.parts_list);
        partsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each row carries its adapter position as a tag set in getView, and the tag wins
                // over the click position; the bounds check drops clicks on rows the list no
                // longer holds, such as after a refresh cleared it.
                Integer indexAsTag = (Integer)view.getTag();
                if(indexAsTag != null) {
                    position = indexAsTag;
                }
                if(position >= 0 && position < deviceList.size()) {
                    SramDevice device = deviceList.get(position);
                    onDeviceSelected(device);
                }
            }
        });
        // Backed directly by deviceList, so changes to that list show once notifyDataSetChanged is
        // called.
        partsListAdapter = new ArrayAdapter<SramDevice>(getContext(), android.R.layout.simple_list_item_1, deviceList) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = convertView;
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
                }
                // Rows are recycled, so the tag is reset to the current position on every bind.
                view.setTag(position);
                TextView itemView = view.findViewById(android.R.id.text1);
                SramDevice device = getItem(position);
                if(device != null) {
                    itemView.setText(device.getName());
                }
                itemView.setBackgroundResource(android.R.color.white);
                return itemView;
            }
        };
        partsList.setAdapter(partsListAdapter);
        refreshList = view.findViewById(R.id.refresh_list);
        refreshList.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                PartsListFragment.this.onRefresh(refreshList);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        // The listener is attached before the scan starts here. A scan starts only when the list
        // is empty; a list kept from earlier stays as it is and no new scan runs.
        scanner.addListener(scannerListener);
        if(deviceList.size() == 0) {
            refreshList.setRefreshing(true);
            onRefresh(null);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops scanning and detaches, so no results reach the list while paused.
        scanner.stop();
        scanner.removeListener(scannerListener);
        super.onPause();
    }

    /**
     * Clears the list first so stale devices vanish, then stops and restarts the scan filtered by
     * SramDevice.SRAM_UUID; view is not used, and onResume passes null.
     */
    public void onRefresh(View view) {
        deviceList.clear();
        partsListAdapter.notifyDataSetChanged();
        scanner.stop();
        scanner.start(SramDevice.SRAM_UUID);
    }

    /**
     * Shared by the adapter, the click handler and searchForSerial; final, so the adapter keeps
     * working on the same list.
     */
    final ArrayList<SramDevice> deviceList = new ArrayList<>();

    public void onDeviceFound(final BleDevice device) {
        // Unnamed devices are skipped. The duplicate check compares BleDevice references, so it
        // catches only a device the scanner hands back as the same object.
        if(device.getName() != null && !device.getName().isEmpty()) {
            for (SramDevice sramDevice : deviceList) {
                if(sramDevice.getBleDevice() == device) {
                    return;
                }
            }
            SramDevice sramDevice = DeviceFactory.getSramDevice(device);
            // Only DZERO models are listed; others are dropped after being wrapped.
            if(sramDevice.getSramData().getModelId() != ModelIds.DZERO) {
                return;
            }
            deviceList.add(sramDevice);
            partsListAdapter.notifyDataSetChanged();
            // The first listed device ends the refresh spinner.
            refreshList.setRefreshing(false);
            if(searchForSerial != 0) {
                // Only the low 16 bits of the search value count here: a search of 0x51234 masks
                // to 0x1234 and matches serial 0x12340102, whose high half is 0x1234.
                final int devName16 = searchForSerial & 0xFFFF;
                final int devSerial16 = (sramDevice.getSramData().getSerialNumber() >> 16) & 0xFFFF;
                if (devName16 == devSerial16) {
                    // A search selects once; later scans select nothing by themselves.
                    searchForSerial = 0;
                    onDeviceSelected(sramDevice);
                }
            }
        }
    }

    public void onDeviceSelected(SramDevice device) {
        MainActivity.self.popToRoot();
        parentFragment.onDeviceSelected(device);
    }

    /**
     * Zero means no search. Listed devices are checked first by comparing the whole argument with
     * the high 16 bits of each serial, as scan results are. For example, 0x1234 matches serial
     * 0x12340102, so arguments above 0xFFFF never match here.
     */
    public void searchForSerial(int serialNumber) {
        System.out.println("Searching for device by serial:" + serialNumber);

        // Zero is ignored, leaving any earlier search in place.
        if(serialNumber != 0) {
            // A device already in the list is selected at once, without waiting for scan results.
            for (final SramDevice sramDevice : deviceList) {
                final int devSerial16 = (sramDevice.getSramData().getSerialNumber() >> 16) & 0xFFFF;
                if (serialNumber == devSerial16) {
                    onDeviceSelected(sramDevice);
                    return;
                }
            }
            // Not found yet: ask the user to wake the device and remember the serial for later scan results.
            Toast toast = Toast.makeText(MainActivity.self, "Searching for device\nPlease make sure it is awake", Toast.LENGTH_LONG);
            toast.show();
            // A new search replaces any earlier one.
            searchForSerial = serialNumber;
        }
    }
}
