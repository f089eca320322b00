package kd.epm.eb.common.applyTemplate.entity.tableconfig;

import java.io.Serializable;

/** A business plan table joined to the apply template: its number and name. */
public class BizTableConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String tabNumber;
    private String tabName;

    public BizTableConfig() {
    }

    public BizTableConfig(String tabNumber, String tabName) {
        this.tabNumber = tabNumber;
        this.tabName = tabName;
    }

    public String getTabNumber() {
        return tabNumber;
    }

    public String getTabName() {
        return tabName;
    }
}
