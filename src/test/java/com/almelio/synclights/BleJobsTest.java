/*
 * Drives MainActivity's Bluetooth channel as the Dart UI would, through DartSide, and checks the
 * effect on Robolectric's shadow adapter, advertiser and scanner. Most tests grant permissions and
 * switch Bluetooth on with setUpPhone, then send checkBluetooth, which starts the scan, before
 * sending startAdvertise or feeding advertisements into that scan. Time moves only through
 * DartSide.idle, so the advertising timer and posted work run when a test says.
 */
package com.almelio.synclights;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest {
    private DartSide dart;

    @After
    public void tearDown() {
        // One test destroys the activity itself, and this check keeps that activity from being
        // taken through pause, stop and destroy again.
        if (!dart.activity.isDestroyed()) {
            dart.controller.pause().stop().destroy();
        }
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static ShadowBluetoothLeAdvertiser advertiser() {
        return shadowOf(adapter().getBluetoothLeAdvertiser());
    }

    private static List<ShadowBluetoothLeScanner.ScanParams> activeScans() {
        return shadowOf(adapter().getBluetoothLeScanner()).getActiveScans();
    }

    /** Delivers one advertisement with this manufacturer data under 0xFFF0 to the running scan. */
    private static void advertise(int... payload) {
        // The record is one advertising data structure: a length byte counting everything after
        // it, the type 0xFF for manufacturer-specific data, the id 0xFFF0 low byte first, then the
        // payload. For example, a two-byte payload gives a six-byte record starting with 5.
        byte[] record = new byte[payload.length + 4];
        record[0] = (byte) (payload.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) 0xF0;
        record[3] = (byte) 0xFF;
        for (int index = 0; index < payload.length; index++) {
            record[index + 4] = (byte) payload[index];
        }
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(record), -50, 0);
        activeScans().get(0).scanCallback().onScanResult(1, result);
        // Runs whatever the app posted to the main looper while handling the result.
        DartSide.idle(0);
    }

    private void startWithBluetoothOn() {
        DartSide.setUpPhone();
        dart = new DartSide();
        dart.send(DartSide.BLE, "checkBluetooth");
    }

    @Test
    public void checkBluetoothWhenOnHandsTheAdapterOnAndScans() {
        DartSide.setUpPhone();
        dart = new DartSide();
        assertEquals(1, dart.send(DartSide.BLE, "checkBluetooth"));
        assertEquals(1, activeScans().size());
        assertEquals(1, dart.send(DartSide.BLE, "startAdvertise"));
    }

    @Test
    public void checkBluetoothWhenOffAsksToTurnItOn() {
        DartSide.setUpPhone();
        shadowOf(adapter()).setEnabled(false);
        dart = new DartSide();
        // With Bluetooth off, checkBluetooth still replies 1 but asks the user to enable it with
        // request code 1 instead of scanning, and advertising is refused.
        assertEquals(1, dart.send(DartSide.BLE, "checkBluetooth"));
        ShadowActivity.IntentForResult request = shadowOf(dart.activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(1, request.requestCode);
        assertEquals(0, dart.send(DartSide.BLE, "startAdvertise"));
        assertTrue(activeScans().isEmpty());

        shadowOf(adapter()).setEnabled(true);
        // Enabling the adapter and answering the request with RESULT_OK makes the activity start
        // the scan it skipped.
        shadowOf(dart.activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(1, activeScans().size());
    }

    @Test
    public void startAdvertiseSendsItsBytesUnderFFF0ForItsTime() {
        startWithBluetoothOn();
        // Four bytes are asked for and only byte0 and byte2 are given; byte1 and byte3 stay 0, and
        // 171 arrives as the signed byte -85.
        assertEquals(1, dart.send(DartSide.BLE, "startAdvertise", "length", 4, "byte0", 1, "byte2", 171));
        assertArrayEquals(new byte[] {1, 0, (byte) 171, 0},
                advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0));
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        // No advertiseTime was sent, and 300 ms of app time is enough for the stop timer to end
        // the advertising.
        DartSide.idle(300);
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void startAdvertiseDefaultsAndFailures() {
        startWithBluetoothOn();
        // Without a length the payload is sixteen bytes, all zero since no byteN is given.
        assertEquals(1, dart.send(DartSide.BLE, "startAdvertise", "advertiseTime", 1000));
        assertArrayEquals(new byte[16],
                advertiser().getLastAdvertisingData().getManufacturerSpecificData().get(0xFFF0));
        // A new call replaces the running one.
        assertEquals(1, dart.send(DartSide.BLE, "startAdvertise", "length", 1, "byte0", 7));
        assertEquals(1, advertiser().getAdvertisementRequestCount());
        // A length that is not a number, or is negative, gets the reply 0.
        assertEquals(0, dart.send(DartSide.BLE, "startAdvertise", "length", "four"));
        assertEquals(0, dart.send(DartSide.BLE, "startAdvertise", "length", -1));
        // A method the channel does not know gets notImplemented, which DartSide turns into
        // NOT_IMPLEMENTED.
        assertEquals(DartSide.NOT_IMPLEMENTED, dart.send(DartSide.BLE, "getBleState"));

        shadowOf(adapter()).setEnabled(false);
        assertEquals(0, dart.send(DartSide.BLE, "startAdvertise"));
    }

    @Test
    public void scanReportsAPayloadSeenThreeTimesInARow() {
        startWithBluetoothOn();
        // Two sightings of 01AB are not enough. The change to 02 starts a new run, and only its
        // third sighting is pushed, as upper-case hex, after which the scan has stopped.
        advertise(0x01, 0xAB);
        advertise(0x01, 0xAB);
        advertise(0x02);
        advertise(0x02);
        assertTrue(dart.pushed.isEmpty());
        advertise(0x02);
        assertEquals(List.of("scanIdsResult 02"), dart.pushed);
        assertTrue(activeScans().isEmpty());
    }

    @Test
    public void scanWithoutLocationAsksForIt() {
        DartSide.setUpPhone();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        dart = new DartSide();
        dart.send(DartSide.BLE, "checkBluetooth");
        assertTrue(activeScans().isEmpty());
        // With location denied, the scan is not started and the activity requests the permission
        // with code 123.
        assertEquals(123, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void stopEndsTheScanAndDestroyEndsTheAdvertising() {
        startWithBluetoothOn();
        dart.send(DartSide.BLE, "startAdvertise", "advertiseTime", 5000);
        // Pause and stop are enough to end the scan; destroy then ends the advertising before its
        // 5000 ms have passed.
        dart.controller.pause().stop();
        assertTrue(activeScans().isEmpty());
        dart.controller.destroy();
        assertEquals(0, advertiser().getAdvertisementRequestCount());
    }

    @Test
    public void refusedLocationShowsTheDialogThatOpensSettings() {
        // No setUpPhone here: the permission result is fed in directly, with empty arrays.
        dart = new DartSide();
        dart.activity.onRequestPermissionsResult(123, new String[0], new int[0]);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Location permission needed", shadowOf(dialog).getTitle().toString());
        assertEquals(dart.activity.getString(R.string.msg_location_permission), shadowOf(dialog).getMessage().toString());
        assertEquals("Refuse", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals("Continue", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's posted work run before the started activity is read.
        DartSide.idle(0);
        Intent settings = shadowOf(dart.activity).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:com.almelio.synclights", settings.getDataString());
    }
}
