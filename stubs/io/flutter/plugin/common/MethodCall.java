// Stand-in for Flutter's MethodCall: a method name and its arguments, as the Dart side sent them.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The argument under key in the call's map of arguments, or null where there is none. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        // Unlike Flutter, JSONObject arguments throw here.
        return arguments == null ? null : (T) ((Map<?, ?>) arguments).get(key);
    }
}
