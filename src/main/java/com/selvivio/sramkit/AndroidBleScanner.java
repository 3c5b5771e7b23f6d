/*
 * Finds BLE devices for the SDK and acts as a factory for its timers, DFU controller, firmware and
 * key managers. Below Lollipop it uses the legacy LeScanCallback and parses each raw scan record
 * itself, filtering by the requested service manually. On newer releases it uses a ScanCallback
 * with a ScanFilter built in start. Both paths keep one AndroidBleDevice per address in devices,
 * refresh its advertisement data on repeat sightings, and post onDeviceFound to every listener on
 * the UI thread while scanning is true. start clears the device map and must precede results; stop
 * clears scanning so posted results arriving late are dropped.
 */
package com.selvivio.sramkit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AndroidBleScanner extends BleScanner {

	private boolean scanning;
	private ArrayList<BleScannerListener> listeners = new ArrayList<>();
	private BluetoothAdapter adapter;
	/**
	 * Keyed by address so repeat sightings reuse one AndroidBleDevice and any listener already set
	 * on it; cleared by each start.
	 */
	private Map<String, AndroidBleDevice> devices = new HashMap<>();
	private BluetoothAdapter.LeScanCallback leScanCallback;
	private ScanCallback scanCallback;
	private Logger logger;
	private Activity activity;
	/**
	 * Service UUID requested by the last start; null or empty means accept every device.
	 */
	private String service;

	public AndroidBleScanner(final Activity activity) {
		this.activity = activity;
		this.logger = new AndroidLogger();
		logger.info("SramKit: " + Sramkit.semanticVersion() + " : " + Sramkit.hgRevision() + " : " + Sramkit.hgDate());

		BluetoothManager bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
		this.adapter = bluetoothManager.getAdapter();

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			this.leScanCallback = new BluetoothAdapter.LeScanCallback() {
				@Override
				public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
					boolean serviceFound = false;
					// Parse scan record to extract broadcasted Services

					Map<ParcelUuid, byte[]> advData = new HashMap<ParcelUuid, byte[]>();

					log("Record length:" + scanRecord.length);
					int dataIndex = 0;
					while (dataIndex < scanRecord.length) {
						// Each advertising structure is a length byte, a type byte, then length
						// minus one payload bytes; a zero length marks the end of the significant
						// data.
						int dataLength = scanRecord[dataIndex++] & 0xFF;
						if (dataLength == 0)
							break;
						// Stops parsing rather than reading past the array when a structure claims
						// more bytes than remain.
						if (dataIndex + dataLength > scanRecord.length)
							break;
						int fieldId = scanRecord[dataIndex++];
						switch (fieldId) {
							//advertised service data
							case 0x16:
								if (dataLength < 3)
									break;
								ParcelUuid parcelUuid = new ParcelUuid(UUIDFrom16Bit(scanRecord, dataIndex));
								byte[] parcelBytes = Arrays.copyOfRange(scanRecord, dataIndex + 2, dataIndex + dataLength - 1);
								advData.put(parcelUuid, parcelBytes);								log("Found data:" + parcelUuid + " : " + parcelBytes);
								break;

							case 0x2:
							case 0x3:
								// Lists of 16-bit service UUIDs: payload is dataLength - 1 bytes,
								// two per UUID, so dataLength 5 visits offsets 0 and 2.
								for (int offset = 0; offset + 1 < dataLength - 1; offset += 2) {
									UUID foundService = UUIDFrom16Bit(scanRecord, dataIndex + offset);
									if (service != null && service.length() > 0) {
										serviceFound |= foundService.equals(UUID.fromString(service));
									}
									log("Found service:" + foundService);
								}
								break;
						}
						// Skips to the next structure; the type byte was already consumed, so only
						// dataLength - 1 bytes remain of this one.
						dataIndex += dataLength - 1;
					}

					// With no service requested every device passes; otherwise only records whose
					// UUID lists contained it.
					if (serviceFound || service == null || service.length() <= 0) {
						AndroidBleDevice d = devices.get(device.getAddress());
						if (d == null) {
							d = new AndroidBleDevice(activity, device, advData, AndroidBleScanner.this);
							devices.put(device.getAddress(), d);
						} else {
							d.updateAdvertisementData(advData);
						}
						final AndroidBleDevice foundDevice = d;

						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Checked on the UI thread so results queued before stop are not
								// delivered after it; a listener throwing RuntimeException ends
								// delivery of this result to the rest.
								if (scanning)
									try {
										for (BleScannerListener l : listeners) {
											l.onDeviceFound(foundDevice);
										}
									} catch (RuntimeException e) {
									}
							}
						});
					}
				}
			};
		} else {
			this.scanCallback = new ScanCallback() {
				@Override
				public void onScanResult(int callbackType, ScanResult result) {
					BluetoothDevice device = result.getDevice();
					// Service-data map as parsed by the platform, later read by
					// AndroidBleDevice.getAdvData.
					Map<ParcelUuid, byte[]> advData = result.getScanRecord().getServiceData();
					AndroidBleDevice d = devices.get(device.getAddress());
					if (d == null) {
						d = new AndroidBleDevice(activity, device, advData, AndroidBleScanner.this);
						devices.put(device.getAddress(), d);
					} else {
						d.updateAdvertisementData(advData);
					}
					final AndroidBleDevice foundDevice = d;

					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (scanning)
								try {
									for (BleScannerListener l : listeners) {
										l.onDeviceFound(foundDevice);
									}
								} catch (RuntimeException e) {
								}
						}
					});
				}

				@Override
				public void onBatchScanResults(List<ScanResult> results) {
				}

				@Override
				public void onScanFailed(int errorCode) {
				}
			};
		}
	}

	private UUID UUIDFrom16Bit(byte[] scanRecord, int dataIndex) {
		// Reads two bytes little-endian into the Bluetooth base UUID: bytes 0x0D, 0x18 give 0x180D
		// and 0000180d-0000-1000-8000-00805f9b34fb.
		long uuidLong = (scanRecord[dataIndex] & 0xFF) + ((scanRecord[dataIndex + 1] & 0xFF) << 8);
		return new UUID(0x0000000000001000L | (uuidLong << 32), 0x800000805F9B34FBL);
	}

	@Override
	public void addListener(BleScannerListener listener) {
		if (!this.listeners.contains(listener))
			this.listeners.add(listener);
	}

	@Override
	public void removeListener(BleScannerListener listener) {
		this.listeners.remove(listener);
	}

	@Override
	public void reset() {
		log("resetting");
	}

	@Override
	public boolean start(final String service) {
		boolean result = false;

		// A new scan starts with no known devices, so each device is reported as a fresh object.
		devices.clear();
		this.service = service;
		// Set before the adapter check, so scanning reads true even when start returns false
		// because Bluetooth is off or absent.
		this.scanning = true;
		if (adapter != null && adapter.isEnabled()) {
			log("starting scan");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				result = adapter.startLeScan(leScanCallback);
			} else if (adapter.getBluetoothLeScanner() != null) {
				List<ScanFilter> filters = new LinkedList<ScanFilter>();
				if (this.service != null && this.service.length() > 0)
					filters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(this.service)).build());

				// A zero report delay delivers each result through onScanResult immediately
				// instead of in batches.
				ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0l).build();

				adapter.getBluetoothLeScanner().startScan(filters,
						settings,
						scanCallback);
				result = true;
			}
		}

		return result;
	}

	public boolean stop() {
		boolean result = false;
		this.scanning = false;
		if (adapter != null) {
			log("stopping scan");
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				adapter.stopLeScan(leScanCallback);
			} else if (adapter.getBluetoothLeScanner() == null) {
				return result;
			} else {
				adapter.getBluetoothLeScanner().stopScan(scanCallback);
			}
			result = true;
		}
		return result;
	}

	public boolean scanning() {
		return this.scanning;
	}

	public Logger getLogger() {
		return this.logger;
	}

	public BleTimer createTimer() {
		return new AndroidBleTimer();
	}

	public SramDfuController createDfuController() {
		return new AndroidSramDfuController(activity);
	}

	public FwManager createFwManager() {
		return new AndroidFwManager(activity, logger);
	}

	public KsManager createKsManager() {
		return new AndroidKsManager(activity, logger);
	}

	public void log(String msg) {
		this.logger.info("BleScanner:" + msg);
	}
}
