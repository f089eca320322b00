package kd.epm.eb.common.applyTemplate.entity.tableconfig;

public class BizTableConfig {
    private String tabNumber;

    public String getTabNumber() {
        return tabNumber;
    }
}
