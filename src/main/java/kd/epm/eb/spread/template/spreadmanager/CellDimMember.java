package kd.epm.eb.spread.template.spreadmanager;

public class CellDimMember {

    private String dimMemberNumber;
    private String format;
    private String partition;
    private Object prefix;
    private Object suffix;
    private boolean disable;
    private boolean isleaf;
    private boolean metric;
    private boolean property;

    public String getDimMemberNumber() {
        return dimMemberNumber;
    }

    public String getFormat() {
        return format;
    }

    public String getPartition() {
        return partition;
    }

    public Object getPrefix() {
        return prefix;
    }

    public Object getSuffix() {
        return suffix;
    }

    public boolean isDisable() {
        return disable;
    }

    public boolean isIsleaf() {
        return isleaf;
    }

    public boolean isMetric() {
        return metric;
    }

    public boolean isProperty() {
        return property;
    }

    public void setPartition(String arg0) {
        this.partition = arg0;
    }
}
