// Stand-in for the host platform: hands out loggers that write to standard error.
package kd.bos.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Each logger prints a line of level, class name and message, plus any stack trace, to standard
 * error. It prints only when its level's place in LEVELS is at or after that of kd.log.level,
 * which is read again on each call. The varargs variants fill each "{}" in turn.
 */
public class LogFactory {
    /** Lowest level written: DEBUG, INFO, WARN or ERROR (system property kd.log.level, default WARN). */
    private static final String LEVELS = "DEBUG INFO WARN ERROR";

    public static Log getLog(Class<?> type) {
        return new StandardLog(type.getName());
    }

    private static final class StandardLog implements Log {
        private final String name;

        StandardLog(String name) {
            this.name = name;
        }

        private boolean enabled(String level) {
            return LEVELS.indexOf(level) >= LEVELS.indexOf(System.getProperty("kd.log.level", "WARN"));
        }

        private void write(String level, String msg, Throwable t) {
            if (!enabled(level)) {
                return;
            }
            StringBuilder line = new StringBuilder(level).append(' ').append(name).append(": ").append(msg);
            if (t != null) {
                StringWriter trace = new StringWriter();
                t.printStackTrace(new PrintWriter(trace));
                line.append(System.lineSeparator()).append(trace);
            }
            System.err.println(line);
        }

        /** Puts each argument in the place of the next "{}"; arguments left over are appended. */
        private static String format(String format, Object... args) {
            String out = String.valueOf(format);
            for (Object arg : args) {
                int at = out.indexOf("{}");
                out = at < 0 ? out + " " + arg : out.substring(0, at) + arg + out.substring(at + 2);
            }
            return out;
        }

        @Override
        public boolean isInfoEnabled() {
            return enabled("INFO");
        }

        @Override
        public void debug(String msg, Throwable t) {
            write("DEBUG", msg, t);
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            write("INFO", msg, t);
        }

        @Override
        public void info(String format, Object... args) {
            write("INFO", format(format, args), null);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void warn(Throwable t) {
            write("WARN", String.valueOf(t), t);
        }

        @Override
        public void warn(String msg, Throwable t) {
            write("WARN", msg, t);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(Throwable t) {
            write("ERROR", String.valueOf(t), t);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }

        @Override
        public void error(String format, Object... args) {
            write("ERROR", format(format, args), null);
        }
    }
}
