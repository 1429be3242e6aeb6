/*
 * Bound service that turns BLE advertisements from devices whose name starts with "P RHT" into
 * temperature and humidity readings and broadcasts them within the app; it can also fetch one
 * coarse location fix. initialize must succeed before scanning can start, because the scan needs
 * the adapter it stores. Each accepted reading is cached and broadcast, then the scan stops and a
 * restart is scheduled a minute later on the main-thread handler, so scanning runs in bursts.
 * startScanningForPuckSensor and sendSavedGps replay the cached values to late listeners.
 */
package com.norlatro.solutionsskovde.hj_automationsteknik;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;

import com.norlatro.solutionsskovde.hj_automationsteknik.Bluetooth.TagTempHumi;

public class BluetoothLeService extends Service {

    private static final String TAG = "BluetoothLeService";
    public final static String SOLUTIONS_DATA_UPDATED = "com.norlatro.solutionsskovde.hj_automationsteknik.SOLUTIONS_DATA_UPDATED";
    public final static String SOLUTIONS_DATA = "SOLUTIONS_DATA";

    private BluetoothManager _bluetoothManager;
    private BluetoothAdapter _bluetoothAdapter;
    private BluetoothLeScanner _scanner;
	private LocationManager _locationManager;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _isScanning = false;
	/**
	 * updateData posts this to resume scanning; stopScanningForPuckSensor removes it, so an
	 * explicit stop also cancels a pending restart.
	 */
	private final Runnable _scanRestartRunnable = this::startScanningForPuckSensor;

	private PuckSensorData _lastPuckData = null;
	private Location _lastLocation = null;


	/**
	 * startScan gets no filter, so every advertisement reaches this callback and the name check
	 * here does all the filtering.
	 */
	private final ScanCallback _scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            result.getDevice();
            ScanRecord record = result.getScanRecord();

            if (record == null)
				return;

            // Filter for PUCK RHT sensors
            String deviceName = record.getDeviceName();
            if (deviceName != null && deviceName.startsWith("P RHT")) {
				// Parse the advertisement data using the TagTempHumi class
				parsePuckData(result, deviceName);
			}
        }
    };

	private void parsePuckData(ScanResult result, String deviceName) {
		byte[] data = result.getScanRecord().getBytes();

		// Builds a lower-case hex dump with a space after each byte, for example bytes 0x0A 0xFF
		// become "0a ff ", which is passed to TagTempHumi along with the raw result.
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(String.format("%02x ", b));
		String adv = sb.toString();

		TagTempHumi puckData = new TagTempHumi();
		try
		{
			puckData.setPuckData(result, adv);
			updateData(deviceName, (float)puckData.getTemperature(), puckData.getHumidity());
		}
		catch (Exception e)
		{
			// When parsing fails, that advertisement is dropped and the scan keeps running for the
			// next one.
			Log.e(TAG, "Error parsing Puck data: " + e.getMessage());
		}
	}

	private void updateData(String deviceName, float temperatureC, float humidity)
	{
		// A reading outside -50 to 150 °C is dropped without being cached and without stopping the
		// scan; for example 151.0 is ignored while 150.0 is kept.
		if (temperatureC < -50 || temperatureC > 150) {
			return; // Ignore invalid readings
		}

		PuckSensorData data = new PuckSensorData();
		data.name = deviceName;
		data.TemperatureC = temperatureC;
		data.Humidity = humidity;
		data.TimeStamp = (int)(System.currentTimeMillis() / 1000L); // epoch seconds

		_lastPuckData = data;

		broadcastUpdate(SOLUTIONS_DATA_UPDATED, data);


		// The scan stops first and the restart is cleared and then reposted, so exactly one
		// restart is pending, 60 s after the latest accepted reading.
		stopScanningForPuckSensor();
		_handler.removeCallbacks(_scanRestartRunnable);
		_handler.postDelayed(_scanRestartRunnable, 60_000L);
	}

	public PuckSensorData getSavedPuckData() {
    	return _lastPuckData;
	}

	public void startScanningForPuckSensor() {
		// If we have data already, send it immediately so UI is instant
		if (_lastPuckData != null) {
			Log.d(TAG, "Broadcasting saved Puck data immediately.");
			broadcastUpdate(SOLUTIONS_DATA_UPDATED, _lastPuckData);
		}

		// Start the BLE scan unless one is already running
		if (_isScanning)
			return;

		if (_bluetoothAdapter == null || !_bluetoothAdapter.isEnabled())
			return;

		_scanner = _bluetoothAdapter.getBluetoothLeScanner();
		if (_scanner == null)
			return;

		// The flag is set before starting so a second call is refused; the catch below resets it
		// when permission is missing.
		_isScanning = true;
		Log.i(TAG, "Starting PUCK RHT scan...");
		try
		{
			ScanSettings settings = new ScanSettings.Builder()
					.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
					.build();

			_scanner.startScan(null, settings, _scanCallback);
		}
		catch (SecurityException e)
		{
			// Handle missing permission: no scan runs, so a later start tries again
			_isScanning = false;
		}
	}

	public void stopScanningForPuckSensor() {
		_handler.removeCallbacks(_scanRestartRunnable);

		if (!_isScanning)
			return;

		_isScanning = false;
		try
		{
			if (_scanner != null)
				_scanner.stopScan(_scanCallback);
		}
		catch (SecurityException ignore) {
			// Handle missing permission
		}
	}

    private void broadcastUpdate(final String action, Parcelable data) {
		Intent intent = new Intent(action);
		if (data != null) {
			intent.putExtra(SOLUTIONS_DATA, data);
		}
		// Restrict the broadcast to this app
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Returns false when there is no Bluetooth manager or adapter; in that case
	 * startScanningForPuckSensor always returns early.
	 */
	public boolean initialize() {
		_bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (_bluetoothManager == null)
			return false;

		_bluetoothAdapter = _bluetoothManager.getAdapter();
		return _bluetoothAdapter != null;
	}

	public void disconnect(){
		stopScanningForPuckSensor();
	}

    /**
     * Gives clients in the same process direct access to this service instance; each bind creates
     * a new binder.
     */
    public class LocalBinder extends Binder { public BluetoothLeService getService() { return BluetoothLeService.this; } }

    @Override public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

	public Location getLastLocation() {
		return _lastLocation;
	}

	/**
	 * Replays the last fix with the same action and extras as the live callback, and does nothing
	 * before the first fix arrives.
	 */
	public void sendSavedGps() {
		if (_lastLocation == null)
			return;
		Intent intent = new Intent("GPS_UPDATE");
		intent.setPackage(getPackageName());
		intent.putExtra("lat", _lastLocation.getLatitude());
		intent.putExtra("lon", _lastLocation.getLongitude());
		sendBroadcast(intent);
	}

	/**
	 * Asks for a single coarse, low-power fix. The callback runs on the main looper, stores the
	 * location and broadcasts its latitude and longitude as doubles. A missing permission is
	 * swallowed, so then no fix and no broadcast follow.
	 */
	public void startGPS() {
		_locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (_locationManager == null)
			return;

		try
		{
			Criteria criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);

			// One-shot fetch (minimises continuous drain)
			_locationManager.requestSingleUpdate(criteria,
					location -> {
						// Callback when location is found
						_lastLocation = location;
						// Broadcast immediately
						Intent intent = new Intent("GPS_UPDATE");
						intent.setPackage(getPackageName());
						intent.putExtra("lat", location.getLatitude());
						intent.putExtra("lon", location.getLongitude());
						sendBroadcast(intent);
					},
					Looper.getMainLooper());
		}
		catch (SecurityException ignored)
		{
		}
	}
}
