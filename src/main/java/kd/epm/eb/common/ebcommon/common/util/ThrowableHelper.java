/*
 * Turns a throwable into text: the innermost cause's message, the full stack trace, or the
 * innermost cause with a bounded number of frames. Each method returns "" for null.
 */
package kd.epm.eb.common.ebcommon.common.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 异常信息的整理
 */
public class ThrowableHelper {

    /** 最内层原因的消息；没有消息时为异常类名 */
    public static String getMessage(Throwable e) {
        if (e == null) {
            return "";
        }
        Throwable root = e;
        // Follows getCause down to the last cause; the self-check stops at a throwable that names
        // itself as its cause.
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        String message = root.getMessage();
        // An empty or absent message gives the class name, for example
        // "java.lang.NullPointerException".
        return message == null || message.isEmpty() ? root.getClass().getName() : message;
    }

    /** 完整的堆栈 */
    public static String toString(Throwable e) {
        if (e == null) {
            return "";
        }
        StringWriter writer = new StringWriter();
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** 最内层原因的消息及其前 maxLines 行堆栈 */
    public static String generateFirstThreadCauseMessageInfo(Throwable e, int maxLines) {
        if (e == null) {
            return "";
        }
        Throwable root = e;
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        StringBuilder sb = new StringBuilder(root.toString());
        StackTraceElement[] trace = root.getStackTrace();
        // A maxLines of 0 or less leaves only the toString line, which holds the type and message.
        for (int i = 0; i < trace.length && i < maxLines; i++) {
            sb.append("\n\tat ").append(trace[i]);
        }
        return sb.toString();
    }
}
