/*
 * Advertises a short byte payload over Bluetooth LE for a limited time. A caller first hands over
 * the adapter with setAdapter. startAdvertise then ends any earlier advertising through release,
 * starts a non-connectable low-latency advertisement, and posts release on the main looper to end
 * it after advertiseTime milliseconds.
 */
package com.almelio.synclights;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Process-wide singleton that advertises the lights' bytes as manufacturer-specific data under id
 * 0xFFF0, the id the scan in MainActivity reads, for a given time.
 */
public class BleAdvertiser {
    static private BleAdvertiser instance;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeAdvertiser advertiser;
    /**
     * The stop timer runs on the main thread, whatever thread called startAdvertise.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One Runnable object is kept so that handler.removeCallbacks in release can find and cancel
     * the pending stop; a new method reference each time would not match.
     */
    private final Runnable stopAdvertise = this::release;

    /**
     * The same callback object is passed to start and stop, since stopAdvertising finds the
     * advertisement by its callback.
     */
    private final AdvertiseCallback advertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartFailure(int errorCode) {
            Log.e("yqy", "advertise failed: " + errorCode);
        }
    };

    public static synchronized BleAdvertiser getInstance() {
        if (instance == null) {
            instance = new BleAdvertiser();
        }
        return instance;
    }

    public void setAdapter(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * Each int becomes one byte. A new call replaces a running one. Returns 1 once advertising has
     * started, and 0 when there is no adapter, it is off, or it has no LE advertiser.
     */
    public int startAdvertise(int[] value, int advertiseTime) {
        // These checks return before release, so a refused call leaves any running advertisement
        // and its stop timer in place.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return 0;
        }
        BluetoothLeAdvertiser leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
        if (leAdvertiser == null) {
            return 0;
        }
        release();
        byte[] bytes = new byte[value.length];
        for (int index = 0; index < value.length; index++) {
            // The cast keeps the low eight bits: 171 becomes the byte 0xAB and 256 becomes 0.
            bytes[index] = (byte) value[index];
        }
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(false)
                .build();
        AdvertiseData data = new AdvertiseData.Builder().addManufacturerData(0xFFF0, bytes).build();
        advertiser = leAdvertiser;
        advertiser.startAdvertising(settings, data, advertiseCallback);
        handler.postDelayed(stopAdvertise, advertiseTime);
        return 1;
    }

    /**
     * Stops advertising and any pending stop.
     */
    public void release() {
        handler.removeCallbacks(stopAdvertise);
        if (advertiser != null) {
            advertiser.stopAdvertising(advertiseCallback);
            // Clearing the field makes a second release a no-op.
            advertiser = null;
        }
    }

    /**
     * Upper-case hex, two digits a byte, no separators: {0x01, 0xAB} gives "01AB".
     */
    public static String bytesToString(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02X", b & 0xFF));
        }
        return text.toString();
    }
}
