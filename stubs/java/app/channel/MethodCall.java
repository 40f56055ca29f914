// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments from the UI.
package app.channel;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument, or null when it is absent. */
    public Object argument(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
