// Stand-in for the Flutter embedding's MethodChannel.Result: the reply to one call of the UI.
package app.channel;

public interface ChannelResult {
    void replySuccess(Object result);

    void replyError(String code, String message, Object details);

    void notImplemented();
}
