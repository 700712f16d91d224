/*
 * Drives MainActivity from a test as its Dart counterpart would. setUpPhone prepares permissions,
 * Bluetooth and the media shadows before an activity is built. The constructor sets the activity
 * up and records every call the app pushes. send wraps name, value pairs in a MethodCall, delivers
 * it on a channel and runs the main looper so the reply is in before it returns, and idle moves
 * the app's clock.
 */
package com.almelio.synclights;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.media.audiofx.Visualizer;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Plays the Dart UI's side of both channels for the run example and the tests: it sets the phone
 * up as a user's would be, starts MainActivity, sends calls and keeps what the app pushes.
 */
public class DartSide {
    static final String BLE = "com.coalar.ble/blemanager";
    static final String SONGS = "com.coalar.music/songmanager";
    static final String NOT_IMPLEMENTED = "not implemented";
    static final String NO_REPLY = "no reply";

    /** The phone's Visualizer: Robolectric leaves its capture range and rate unset. */
    @Implements(Visualizer.class)
    public static class VisualizerRange extends ShadowVisualizer {
        /**
         * Shadow methods answer in place of the platform's, so the app gets this fixed range and
         * rate when it queries them.
         */
        @Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[] {128, 1024};
        }

        @Implementation
        protected static int getMaxCaptureRate() {
            return 20000;
        }

        /** The Visualizer that the app set up last. */
        static VisualizerRange last;

        @Override
        @Implementation
        protected int setDataCaptureListener(Visualizer.OnDataCaptureListener listener, int rate,
                boolean waveform, boolean fft) {
            // The shadow is remembered before delegating, so a test can reach the Visualizer the
            // app configured and trigger a capture on it.
            last = this;
            return super.setDataCaptureListener(listener, rate, waveform, fft);
        }
    }

    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    /** What the app pushed to Dart, as "method arguments". */
    final List<String> pushed = new ArrayList<>();
    /** The MediaPlayer that the app made last. */
    static ShadowMediaPlayer player;

    /** Bluetooth on, the manifest's permissions granted, and every track one second long. */
    static void setUpPhone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // MediaInfo takes the duration, 1000 ms, and a preparation delay of 0, so prepare finishes
        // at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Each new MediaPlayer replaces the last one in player, so tests see the newest.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = shadow);
    }

    DartSide() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Each push is kept as its method, a space and its arguments, for example "newsong 2".
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().setDartListener(
                (channel, method, arguments) -> pushed.add(method + " " + arguments));
    }

    /** Sends a call with its arguments given as name, value, ...; returns the reply. */
    Object send(String channel, String method, Object... namesAndValues) {
        Map<String, Object> arguments = new HashMap<>();
        // namesAndValues must have an even length with a String at each even position; with an odd
        // count the last name has no value to read.
        for (int index = 0; index < namesAndValues.length; index += 2) {
            arguments.put((String) namesAndValues[index], namesAndValues[index + 1]);
        }
        // A one-element array lets the anonymous Result set the reply, and NO_REPLY stays if the
        // app never answers.
        Object[] reply = {NO_REPLY};
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    @Override
                    public void success(Object result) {
                        reply[0] = result;
                    }

                    @Override
                    public void notImplemented() {
                        reply[0] = NOT_IMPLEMENTED;
                    }
                });
        // Runs what the app posted to the main looper, so a reply given asynchronously is in place
        // before it is returned.
        idle(0);
        return reply[0];
    }

    /** Lets the app's time pass. */
    static void idle(long millis) {
        // idleFor runs every task due within the given time; 0 runs only what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
