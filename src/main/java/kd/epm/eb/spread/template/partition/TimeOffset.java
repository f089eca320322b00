package kd.epm.eb.spread.template.partition;

/** A time offset: periods to shift and how many. */
public class TimeOffset {

    private int offset;
    private int count;

    public TimeOffset() {
    }

    public TimeOffset(int offset, int count) {
        this.offset = offset;
        this.count = count;
    }

    public int getOffset() {
        return offset;
    }

    public int getCount() {
        return count;
    }



}
