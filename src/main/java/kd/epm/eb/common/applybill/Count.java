package kd.epm.eb.common.applybill;

/** A mutable counter, for counting inside lambdas. */
public class Count {
    private int count;

    public Count(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void addOne() {
        count++;
    }
}
