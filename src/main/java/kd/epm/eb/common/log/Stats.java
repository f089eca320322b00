package kd.epm.eb.common.log;

import java.util.ArrayList;
import java.util.List;

/** Timings of the steps of one job, for the log: each step or mark with the milliseconds since the job began. */
public class Stats {

    private final String name;
    private final long start = System.currentTimeMillis();
    private final List<String> entries = new ArrayList<>();

    public Stats(String name) {
        this.name = name;
    }

    /** Notes a mark, with the time since the start. */
    public synchronized void add(String mark) {
        entries.add(mark + "@" + (System.currentTimeMillis() - start) + "ms");
    }

    /** Starts timing a step; closing the item notes how long it took. */
    public StatItem createStatItem(String step) {
        return new StatItem(step);
    }

    @Override
    public synchronized String toString() {
        return name + " total " + (System.currentTimeMillis() - start) + "ms " + entries;
    }

    /** One timed step. */
    public class StatItem implements AutoCloseable {
        private final String step;
        private final long begin = System.currentTimeMillis();
        private boolean closed;

        StatItem(String step) {
            this.step = step;
        }

        @Override
        public void close() {
            synchronized (Stats.this) {
                if (!closed) {
                    closed = true;
                    entries.add(step + " " + (System.currentTimeMillis() - begin) + "ms");
                }
            }
        }
    }
}
