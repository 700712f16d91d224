// Stand-in for the Flutter engine's MethodCall, under the names this app calls.
package g.a.c.a;

import java.util.Map;

public class MethodCall {
    /** The method's name. */
    public final String a;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.a = method;
        this.arguments = arguments;
    }

    /** The argument under this key, or null. */
    public Object a(String key) {
        return arguments == null ? null : arguments.get(key);
    }

    /** Whether the argument is there. */
    public boolean c(String key) {
        return arguments != null && arguments.containsKey(key);
    }
}
