package kd.epm.eb.common.applybill;

public class Count {
    private byte count;

    public byte getCount() {
        return count;
    }

    public void setCount(byte count) {
        this.count = count;
    }
}
