// Stand-in for the Flutter engine's messenger: it joins the app's channels to whoever plays the
// Dart side (the run example and the tests) inside this process.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
    /** What the Dart side hears when the app sends it a method. */
    public interface DartListener {
        void onMessage(String channel, String method, Object arguments);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private DartListener dartListener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    void sendToDart(String channel, String method, Object arguments) {
        if (dartListener != null) {
            dartListener.onMessage(channel, method, arguments);
        }
    }

    /** Sends a call from the Dart side to the channel's handler; with none, it is not implemented. */
    public void send(String channel, MethodCall call, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            // The handler runs at once on the caller's thread, where Flutter would deliver the
            // call later on the platform thread.
            handler.onMethodCall(call, result);
        }
    }

    public void setDartListener(DartListener listener) {
        dartListener = listener;
    }
}
