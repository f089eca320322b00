/*
 * Holds one task package's id, number, name and sequence as a mutable bean. Number has a setter
 * but no getter, so only id, name and sequence are read back.
 */
package kd.epm.eb.formplugin.task;

/**
 * A task package of the task monitor: id, number, name and its order.
 */
public class BgTaskMonitorNewNodeModel {

    private String id;
    private String number;
    private String name;
    /**
     * Stays 0 until setTaskpackageseq is called.
     */
    private int taskpackageseq;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTaskpackageseq() {
        return taskpackageseq;
    }

    public void setTaskpackageseq(int taskpackageseq) {
        this.taskpackageseq = taskpackageseq;
    }
}
