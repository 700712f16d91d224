// Stand-in for the Flutter engine's MethodChannel, under the names this app calls.
package g.a.c.a;

public class MethodChannel {
    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    /** The reply to one call: a(value) answers it, c() says the method is not implemented. */
    public interface Result {
        void a(Object result);

        void c();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    /** Sets the handler of the calls that the Dart side makes on this channel. */
    public void e(MethodCallHandler handler) {
        messenger.setHandler(name, handler);
    }

    /** Sends a method to the Dart side. */
    public void c(String method, Object arguments) {
        messenger.sendToDart(name, method, arguments);
    }
}
