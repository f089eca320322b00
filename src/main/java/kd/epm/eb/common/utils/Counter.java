package kd.epm.eb.common.utils;

/** A counter to count with from a lambda. */
public class Counter {
    private int size;

    public void addOne() {
        size++;
    }

    public int getSize() {
        return size;
    }
}
