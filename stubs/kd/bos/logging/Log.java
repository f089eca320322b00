// Stand-in for the host platform: its logging interface.
package kd.bos.logging;

/**
 * Declares the logging calls, with varargs variants that format their message.
 */
public interface Log {
    boolean isInfoEnabled();

    void debug(String msg, Throwable t);

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String format, Object... args);

    void warn(String msg);

    void warn(Throwable t);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(Throwable t);

    void error(String msg, Throwable t);

    void error(String format, Object... args);
}
