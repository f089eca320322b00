package kd.epm.eb.business.billimpexp;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.epm.eb.business.billimpexp.col.ExcelCol;

/**
 * The columns of a bill's header or of one of its entries in the import and export sheet, with
 * the groups of its child entries.
 */
public class BillColGroup implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String entityKey;
    private boolean mustInput;
    private final Map<String, ExcelCol> baseCols = new LinkedHashMap<>(16);
    private final Map<String, BillColGroup> childEntrys = new LinkedHashMap<>(4);

    public BillColGroup(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public boolean isMustInput() {
        return mustInput;
    }

    /** Whether the group needs at least one row. */
    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    /** The columns by field key, in sheet order. */
    public Map<String, ExcelCol> getBaseCols() {
        return baseCols;
    }

    /** The groups of the child entries by entry key. */
    public Map<String, BillColGroup> getChildEntrys() {
        return childEntrys;
    }
}
