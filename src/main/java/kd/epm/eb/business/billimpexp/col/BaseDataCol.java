package kd.epm.eb.business.billimpexp.col;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A column of a base data field: its number, or number and name in one cell when combined.
 */
public class BaseDataCol extends ExcelCol {
    private static final long serialVersionUID = 1L;

    private boolean combineQ = true;

    public BaseDataCol(String key, String title, int colIndex) {
        super(key, title, colIndex);
    }

    public boolean isCombineQ() {
        return combineQ;
    }

    /** Whether number and name share the cell ("number name"). */
    public void setCombineQ(boolean combineQ) {
        this.combineQ = combineQ;
    }

    @Override
    public Object getVal(DynamicObject row) {
        Object value = super.getVal(row);
        if (value instanceof DynamicObject) {
            DynamicObject data = (DynamicObject) value;
            String number = data.getString("number");
            return combineQ ? number + " " + data.getString("name") : number;
        }
        return value;
    }
}
