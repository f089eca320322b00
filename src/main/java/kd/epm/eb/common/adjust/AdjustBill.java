package kd.epm.eb.common.adjust;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.model.BizModel;

/**
 * An adjustment bill as the budget sees it: its model and business model, the members its header
 * gives every row (version, data type, currency ...), and its rows, each the members of its cell
 * and the amount it adjusts. Whether the actual data is asked for instead of the budget.
 */
public class AdjustBill implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean actual;
    private BizModel model;
    private BizModel bizModel;
    private final Map<String, String> headMembers = new LinkedHashMap<>(8);
    private final List<Row> rows = new ArrayList<>(16);

    public boolean isActual() {
        return actual;
    }

    public void setActual(boolean actual) {
        this.actual = actual;
    }

    public BizModel getModel() {
        return model;
    }

    public void setModel(BizModel model) {
        this.model = model;
    }

    public BizModel getBizModel() {
        return bizModel;
    }

    public void setBizModel(BizModel bizModel) {
        this.bizModel = bizModel;
    }

    /** The members of the header, by dimension number. */
    public Map<String, String> getHeadMembers() {
        return headMembers;
    }

    public List<Row> getRows() {
        return rows;
    }

    /** A row of the bill: its index among the bill's rows, its members by dimension number, its adjustment. */
    public static class Row implements Serializable {
        private static final long serialVersionUID = 1L;

        private final int index;
        private final Map<String, String> members = new LinkedHashMap<>(16);
        private BigDecimal adjust;

        public Row(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }

        public Map<String, String> getMembers() {
            return members;
        }

        public BigDecimal getAdjust() {
            return adjust;
        }

        public void setAdjust(BigDecimal adjust) {
            this.adjust = adjust;
        }
    }
}
