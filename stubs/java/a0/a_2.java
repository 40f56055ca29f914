// Stand-in for the Flutter embedding's MethodCall: a method name and its arguments from the UI.
package a0;

import java.util.Map;

public final class a_2 {
    public final String method;
    public final Map<String, Object> arguments;

    public a_2(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** One argument, or null when it is absent. */
    public Object z(String key) {
        return arguments == null ? null : arguments.get(key);
    }
}
