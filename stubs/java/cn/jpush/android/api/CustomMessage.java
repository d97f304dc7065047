// Stand-in for JPush's CustomMessage: a custom (in-app) message with its title, text and extra JSON.
package cn.jpush.android.api;

public class CustomMessage {
    public String title;
    public String message;
    public String extra = "";

    @Override
    public String toString() {
        return "CustomMessage{title='" + title + "', message='" + message + "', extra='" + extra + "'}";
    }
}
