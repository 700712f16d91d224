/*
 * Hosts the Flutter UI and bridges two method channels to native code: one for Bluetooth LE
 * advertising and scanning, and one for music playback through the SongPlayer singleton. Bluetooth
 * setup goes through checkBluetooth. If the adapter is missing or disabled, it asks the user to
 * enable it under request code 1, finished in onActivityResult; otherwise it calls registerScanner
 * at once. Scanning needs fine location first, requested under code 123, and
 * onRequestPermissionsResult sends the user to app settings if it is refused. Permission flags are
 * refreshed on every resume and decide some song replies, and the scan stops in onStop.
 */
package com.almelio.synclights;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class MainActivity extends FlutterActivity {
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Guards startBleScan and stopBleScan so a scan is only started when none runs and only
     * stopped when one does.
     */
    private boolean scanning = false;
    /**
     * Refreshed in onResume; getSongs answers 404 while it is false.
     */
    private boolean storagePermitted = false;
    /**
     * Refreshed in onResume and forced true by initvisualizer; a play reply becomes 405 while it
     * is false.
     */
    private boolean audioPermitted = false;
    /**
     * Empty accepts advertisements from every device; otherwise only this address passes
     * onScanResult.
     */
    private String filterAddress = "";
    /**
     * lastScanIds and matchCount track how many times in a row the same manufacturer payload was
     * seen.
     */
    private String lastScanIds = "";
    private int matchCount = 0;
    private MethodChannel bleChannel;
    /**
     * When set, it answers the scan result instead of pushing scanIdsResult over bleChannel.
     */
    private MethodChannel.Result pendingResult;
    private BroadcastReceiver stateReceiver;

    /**
     * Does nothing without an adapter, so a refused enable request leaves scanning off.
     */
    private void registerScanner() {
        if (bluetoothAdapter != null) {
            BleAdvertiser.getInstance().setAdapter(bluetoothAdapter);
            startBleScan();
        }
    }

    /**
     * Falls back to the default adapter when the system service is missing. A missing or disabled
     * adapter opens the system enable dialog under request code 1; otherwise scanning starts right
     * away.
     */
    private void checkBluetooth() {
        Log.e("yqy", "checkBluetooth");
        bluetoothManager = (BluetoothManager) this.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager != null) {
            bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);
            } else {
                registerScanner();
            }
        } else {
            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
                Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(intent, 1);
            } else {
                registerScanner();
            }
        }
        if (bluetoothAdapter != null) {
            BleAdvertiser.getInstance().setAdapter(bluetoothAdapter);
        }
    }

    /**
     * Suppresses the hidden API warning shown since Android 9.
     */
    private void disableHiddenApiWarning() {
        // Each reflective block has its own try, so a failure here, for example an absent class,
        // does not stop the second block.
        try {
            Class cls = Class.forName("android.content.pm.PackageParser$Package");
            Constructor declaredConstructor = cls.getDeclaredConstructor(String.class);
            declaredConstructor.setAccessible(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Class cls2 = Class.forName("android.app.ActivityThread");
            Method declaredMethod = cls2.getDeclaredMethod("currentActivityThread");
            declaredMethod.setAccessible(true);

            // invoke(null) works because currentActivityThread is static; the returned instance is
            // the one whose flag is set.
            Object activityThread = declaredMethod.invoke(null);
            Field mHiddenApiWarningShown = cls2.getDeclaredField("mHiddenApiWarningShown");
            mHiddenApiWarningShown.setAccessible(true);
            mHiddenApiWarningShown.setBoolean(activityThread, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies through result once per call: notImplemented for unsupported methods, otherwise
     * success with the computed response.
     */
    private void handleBleCall(MethodCall call, MethodChannel.Result result) {
        Object response = null;
        if (call.method.equals("getBleState")) {
            // No BLE state is kept here, so the call is answered as not implemented.
            result.notImplemented();
            return;
        } else if (call.method.equals("checkBluetooth")) {
            checkBluetooth();
            // Replies 1 as soon as setup starts; whether Bluetooth ends up enabled is settled
            // later in onActivityResult.
            response = 1;
        } else if (call.method.equals("startAdvertise")) {
            int advertiseTime = 300;
            try {
                if (call.hasArgument("advertiseTime")) {
                    // The cast throws ClassCastException if the argument is not an Integer, and
                    // the catch below replies 0.
                    advertiseTime = (int) call.argument("advertiseTime");
                }
                // Arguments arrive as separate byte0..byteN entries rather than a list, and any
                // index without an argument stays 0, so length 3 with only byte0=5 and byte2=7
                // gives {5, 0, 7}.
                int length = 16;
                if (call.hasArgument("length")) {
                    length = (int) call.argument("length");
                }
                // A negative length throws NegativeArraySizeException here, which the catch also
                // turns into a reply of 0.
                int[] value = new int[length];
                for (int index = 0; index < length; index++) {
                    if (call.hasArgument("byte" + index)) {
                        value[index] = (int) call.argument("byte" + index);
                    }
                }
                // The reply is whatever BleAdvertiser returns for this payload and advertise time.
                response = BleAdvertiser.getInstance().startAdvertise(value, advertiseTime);
            } catch (Exception ex) {
                ex.printStackTrace();
                response = 0;
            }
        } else {
            result.notImplemented();
            return;
        }
        result.success(response);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        // Channel names must match the ones used by the Dart code.
        bleChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.coalar.ble/blemanager");
        bleChannel.setMethodCallHandler(this::handleBleCall);
        MethodChannel songChannel = new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(),
                "com.coalar.music/songmanager");
        songChannel.setMethodCallHandler(this::handleSongCall);
        // SongPlayer keeps this channel to push newsong and dbpower events back to Dart.
        SongPlayer.getInstance(this).setChannel(songChannel);

        // The reflective warning suppression only runs on Android 9 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            disableHiddenApiWarning();
        }
    }

    /**
     * Replies 404 and 405 report missing storage or audio permission; other branches pass on
     * SongPlayer's return values.
     */
    private void handleSongCall(MethodCall call, MethodChannel.Result result) {
        Object response = null;
        if (call.method.equals("getSongs")) {
            if (storagePermitted)
                response = querySongs();
            else
                response = 404;
        } else if (call.method.equals("play")) {
            if (call.hasArgument("playmode")) {
                // The play mode is applied before playback starts, so the end of this song already
                // follows the new mode.
                int playMode = (int) call.argument("playmode");
                SongPlayer.getInstance(this).setPlayMode(playMode);
            }
            if (call.hasArgument("index")) {
                int index = (int) call.argument("index");
                // Playback starts even without audio permission; only the reply changes to 405.
                response = SongPlayer.getInstance(this).playIndex(index);
                if (!audioPermitted)
                    response = 405;
            } else {
                response = 0;
            }
        } else if (call.method.equals("stop")) {
            response = SongPlayer.getInstance(this).stop();
        } else if (call.method.equals("pause")) {
            response = SongPlayer.getInstance(this).pause();
        } else if (call.method.equals("resume")) {
            response = SongPlayer.getInstance(this).resume();
        } else if (call.method.equals("disposeAll")) {
            // After release the singleton is cleared, so the next getInstance builds a fresh
            // player.
            SongPlayer.getInstance(this).release();
            response = 1;
        } else if (call.method.equals("playmode")) {
            if (call.hasArgument("playmode")) {
                int playMode = (int) call.argument("playmode");
                response = SongPlayer.getInstance(this).setPlayMode(playMode);
            } else {
                response = 0;
            }
        } else if (call.method.equals("initvisualizer")) {
            // Marks audio permission as granted before the visualizer is created; rate 4 is used
            // when Dart sends none.
            audioPermitted = true;
            int rate = 4;
            if (call.hasArgument("rate")) {
                rate = (int) call.argument("rate");
            }
            SongPlayer.getInstance(this).setAudioPermission(true);
            response = SongPlayer.getInstance(this).startVisualizer(rate);
        } else {
            result.notImplemented();
            return;
        }
        result.success(response);
    }

    /**
     * Reloads the MediaStore list on every call and turns each song into a map the channel can
     * encode.
     */
    ArrayList<HashMap> querySongs() {
        SongPlayer.getInstance(this).loadSongs(getContentResolver());
        List<SongPlayer.Song> songs = SongPlayer.getInstance(this).getSongs();
        ArrayList<HashMap> songInfo = new ArrayList<>();
        for (SongPlayer.Song song : songs) {
            songInfo.add(song.toMap());
        }
        return songInfo;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Open bluetooth
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            // Request code 1 comes from checkBluetooth; the adapter is read again because it was
            // null or disabled when the request was made.
            bluetoothAdapter = (bluetoothManager != null) ? bluetoothManager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
            registerScanner();
        }
    }

    @Override
    public void onDestroy() {
        // The player is released before the activity is torn down and the advertiser after.
        SongPlayer.getInstance(this).release();
        super.onDestroy();
        BleAdvertiser.getInstance().release();
        // stateReceiver is unregistered only if set, and then nulled so a second call does
        // nothing.
        if (stateReceiver != null) {
            unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Request code 123 is the location request from startBleScan; an empty grantResults, as
        // from a cancelled request, counts as refused.
        if (requestCode == 123 &&
                (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED)) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // The positive button opens this app's details page in system settings so the
            // permission can be granted by hand; the negative button only closes the dialog.
            builder.setPositiveButton(R.string.txt_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getPackageName(), null);
                    intent.setData(uri);
                    startActivity(intent);
                }
            });
            builder.setNegativeButton(R.string.txt_refuse, null);
            builder.setMessage(R.string.msg_location_permission);
            builder.setTitle(R.string.title_location_permission);
            AlertDialog confirmDialog = builder.create();
            confirmDialog.show();
        }
    }

    @Override
    public void onResume() {
        // Both flags are read again on each resume, so permissions changed in settings take effect
        // without a restart.
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED) {
            storagePermitted = true;
        } else {
            storagePermitted = false;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(),
                Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED) {
            audioPermitted = true;
        } else {
            audioPermitted = false;
        }
        SongPlayer.getInstance(this).setAudioPermission(audioPermitted);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Scanning stops when the activity is no longer visible; it restarts only when
        // registerScanner runs again.
        stopBleScan();
    }

    private ScanCallback scanCallback = new ScanCallback() {

        @Override
        public void onScanFailed(int error_code) {
            Log.e("yqy", "error code:" + error_code);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

        }


        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            try {
                // Results return early on a wrong device address, a missing scan record or missing
                // manufacturer data.
                if (!filterAddress.isEmpty() && !result.getDevice().getAddress().equals(filterAddress)) {
                    return;
                }
                if (result.getScanRecord() == null
                        || result.getScanRecord().getManufacturerSpecificData() == null) {
                    return;
                }
                // Only manufacturer data stored under id 65520 is read; data under other ids gives
                // null and is ignored.
                byte[] bytes = result.getScanRecord().getManufacturerSpecificData(65520);

                if (bytes != null) {
                    String ids = BleAdvertiser.bytesToString(bytes);
                    // A payload is accepted only after it is seen three times in a row: the first
                    // sighting sets matchCount to 0, the next two raise it to 1 and 2, and 2
                    // passes the check. A different payload restarts the count.
                    if (!ids.equals(lastScanIds)) {
                        lastScanIds = ids;
                        matchCount = 0;
                    } else {
                        matchCount++;
                        if (matchCount > 1) {
                            // The scan stops before the reply, so later advertisements cannot
                            // report again.
                            stopBleScan();
                            if (pendingResult != null) {
                                pendingResult.success(ids);
                            } else {
                                bleChannel.invokeMethod("scanIdsResult", ids);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // An exception while parsing is logged and the result dropped, so one bad
                // advertisement does not end the scan.
                e.printStackTrace();
            }
        }
    };


    /**
     * Scanning needs the location permission; without it, request code 123 asks for it instead.
     */
    private void startBleScan() {
        if (!scanning) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // No scan starts here; the permission answer arrives in
                // onRequestPermissionsResult, which does not start the scan itself.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
                return;
            }
            BluetoothLeScannerCompat.getScanner().startScan(scanCallback);
            scanning = true;
            Log.e("yqy", "Start Ble Scan");
        }
    }

    private void stopBleScan() {
        if (scanning) {
            // The same callback object passed to startScan must be passed here for the scanner to
            // find and stop that scan.
            BluetoothLeScannerCompat.getScanner().stopScan(scanCallback);
            scanning = false;
            Log.e("yqy", "Stop Ble Scan");
        }
    }
}
