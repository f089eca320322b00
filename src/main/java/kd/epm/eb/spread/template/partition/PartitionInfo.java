/*
 * Holds a start position as text and a TimeOffset. The no-argument constructor leaves both null
 * for the setters to fill; the two-argument one sets both at once.
 */
package kd.epm.eb.spread.template.partition;

/** Where the partitions of a template start, and their time offset. */
public class PartitionInfo {

    private TimeOffset timeOffset;

    public PartitionInfo() {
    }

    public PartitionInfo(String startposition, TimeOffset timeOffset) {
        this.startposition = startposition;
        this.timeOffset = timeOffset;
    }

    public TimeOffset getTimeOffset() {
        return timeOffset;
    }


    /**
     * Kept as text; no format is checked here.
     */
    private String startposition;

    public String getStartposition() {
        return startposition;
    }

    public void setTimeOffset(TimeOffset timeOffset) {
        this.timeOffset = timeOffset;
    }

    public void setStartposition(String startposition) {
        this.startposition = startposition;
    }
}
