package kd.epm.eb.common.tree;

/** A value that lambdas and recursive calls can read and replace. */
public class Recorder<T> {

    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
