// Stand-in for the Flutter engine's log helper.
package io.flutter;

public class Log {
    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
