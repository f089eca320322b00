package kd.epm.eb.spread.template.partition;

public class PartitionInfo {

    private String startposition;

    public String getStartposition() {
        return startposition;
    }
}
