package kd.epm.eb.spread.template.spreadmanager.sheet;

public class ECell {

    private int col;
    private int row;
    private String userObject;
    private Object value;
    private boolean floatCell;
    private boolean changeVal;
    private int rowAndCol;

    public Object clearAllUserObject() {
        throw new UnsupportedOperationException("clearAllUserObject");
    }

    public static ECell cloneECell(ECell arg0) {
        throw new UnsupportedOperationException("cloneECell");
    }

    public boolean containsUserObjectKey(String arg0) {
        throw new UnsupportedOperationException("containsUserObjectKey");
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public String getUserObject() {
        return userObject;
    }

    public String getUserObject(String arg0) {
        throw new UnsupportedOperationException("getUserObject");
    }

    public String getUserObject(String arg0, Object arg1) {
        throw new UnsupportedOperationException("getUserObject");
    }

    public Object getValue() {
        return value;
    }

    public boolean hasUserObject() {
        throw new UnsupportedOperationException("hasUserObject");
    }

    public boolean isFloatCell() {
        return floatCell;
    }

    public void removeUserObject(String arg0) {
        throw new UnsupportedOperationException("removeUserObject");
    }

    public void setChangeVal(boolean arg0) {
        this.changeVal = arg0;
    }

    public void setCol(Integer arg0) {
        this.col = (int) arg0;
    }

    public void setFloatCell(boolean arg0) {
        this.floatCell = arg0;
    }

    public void setRow(Integer arg0) {
        this.row = (int) arg0;
    }

    public void setRowAndCol(int arg0, int arg1) {
        throw new UnsupportedOperationException("setRowAndCol");
    }

    public void setUserObject(String arg0, Object arg1) {
        throw new UnsupportedOperationException("setUserObject");
    }

    public void setValue(Object arg0) {
        this.value = arg0;
    }
}
