// Stand-in for JPush's CmdMessage: the result of a command sent to the push service (no fields are read).
package cn.jpush.android.api;

public class CmdMessage {
}
