package kd.epm.eb.common.log;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** A logger that can be switched off as a whole ("watch" logs are only written when enabled). */
public class WatchLogger {

    private final boolean enabled;
    private final Log log;

    public WatchLogger(boolean enabled, Class<?> type) {
        this.enabled = enabled;
        this.log = LogFactory.getLog(type);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void info(String msg) {
        if (enabled) {
            log.info(msg);
        }
    }

    public void error(String msg) {
        if (enabled) {
            log.error(msg);
        }
    }

    public void error(Throwable t) {
        if (enabled) {
            log.error(t);
        }
    }

    public void error(String msg, Throwable t) {
        if (enabled) {
            log.error(msg, t);
        }
    }
}
