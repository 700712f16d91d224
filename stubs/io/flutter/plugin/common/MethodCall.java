// Stand-in for the Flutter engine's MethodCall: only the members this app calls.
package io.flutter.plugin.common;

import java.util.Map;

public class MethodCall {
    /** The method's name. */
    public final String method;
    /**
     * Only a map or null fits here, where Flutter's MethodCall takes any object.
     */
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under this key, or null. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }

    /** Whether the argument is there. */
    public boolean hasArgument(String key) {
        return arguments != null && arguments.containsKey(key);
    }
}
