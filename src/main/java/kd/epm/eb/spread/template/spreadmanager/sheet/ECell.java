package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.io.Serializable;
import java.util.Map;

import kd.epm.eb.ebSpread.model.UserObject;

/** One cell of a sheet: its position, its value and the tags (user objects) the report keeps on it. */
public class ECell implements Serializable {

    private int row;
    private int col;
    private Object value;
    private UserObject userObject;
    private boolean floatCell;
    private boolean changeVal;
    /** The cells the cell spans when it is merged with its neighbours; null for a single cell. */
    private SpanInfo spanInfo;

    public ECell() {
    }

    public ECell(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public ECell(int row, int col, Object value) {
        this(row, col);
        this.value = value;
    }

    /** A copy of the cell: position, value, flags and its own map of tags. */
    public static ECell cloneECell(ECell cell) {
        if (cell == null) {
            return null;
        }
        ECell copy = cell instanceof StyleCell ? new StyleCell() : new ECell();
        copy.row = cell.row;
        copy.col = cell.col;
        copy.value = cell.value;
        copy.floatCell = cell.floatCell;
        copy.changeVal = cell.changeVal;
        if (cell.userObject != null) {
            copy.userObject = new UserObject(cell.userObject);
        }
        if (cell instanceof StyleCell) {
            ((StyleCell) copy).copyStyle((StyleCell) cell);
        }
        return copy;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void setFloatCell(boolean floatCell) {
        this.floatCell = floatCell;
    }

    public boolean isChangeVal() {
        return changeVal;
    }

    public void setChangeVal(boolean changeVal) {
        this.changeVal = changeVal;
    }

    /** All tags of the cell (never null). */
    public UserObject getUserObject() {
        if (userObject == null) {
            userObject = new UserObject();
        }
        return userObject;
    }

    public void setUserObject(Map<String, Object> userObject) {
        this.userObject = userObject == null ? null : new UserObject(userObject);
    }

    public Object getUserObject(String key) {
        return userObject == null ? null : userObject.get(key);
    }

    /** The tag, or the default when the cell has no such tag. */
    @SuppressWarnings("unchecked")
    public <T> T getUserObject(String key, T defaultValue) {
        Object v = getUserObject(key);
        return v == null ? defaultValue : (T) v;
    }

    public void setUserObject(String key, Object value) {
        getUserObject().put(key, value);
    }

    public boolean hasUserObject() {
        return userObject != null && !userObject.isEmpty();
    }

    public boolean containsUserObjectKey(String key) {
        return userObject != null && userObject.containsKey(key);
    }

    public void removeUserObject(String key) {
        if (userObject != null) {
            userObject.remove(key);
        }
    }

    public void clearAllUserObject() {
        if (userObject != null) {
            userObject.clear();
        }
    }

    @Override
    public String toString() {
        return "ECell[" + row + "," + col + "]=" + value;
    }

    public SpanInfo getSpanInfo() {
        return spanInfo;
    }

    /** How many rows and columns a merged cell spans. */
    public static class SpanInfo implements Serializable {
        private int rowcount;
        private int colcount;

        public int getRowcount() {
            return rowcount;
        }

        public int getColcount() {
            return colcount;
        }
    }
}
