// Stand-in for the Flutter engine's log helper.
package g.a;

public class Log {
    public static void b(String tag, String message) {
        android.util.Log.d(tag, message);
    }
}
