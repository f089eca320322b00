package kd.epm.eb.common.utils;

/** Steps of a long action with the time each took since the one before, for the log. */
public class LogStats {
    private final StringBuilder text = new StringBuilder();
    private final long start = System.currentTimeMillis();
    private long last = start;

    public LogStats(String title) {
        text.append(title);
    }

    /** Adds a step with the milliseconds since the step before. */
    public void add(String step) {
        long now = System.currentTimeMillis();
        text.append(' ').append(step).append('=').append(now - last).append("ms;");
        last = now;
    }

    /** Adds a note without timing. */
    public void addInfo(String info) {
        text.append(' ').append(info).append(';');
    }

    @Override
    public String toString() {
        return text + " total=" + (System.currentTimeMillis() - start) + "ms";
    }
}
