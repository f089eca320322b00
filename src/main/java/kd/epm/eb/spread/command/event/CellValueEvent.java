package kd.epm.eb.spread.command.event;

import kd.epm.eb.spread.template.afix.multimanager.AreaInfo;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/** A change of a cell value on the spread; a listener may cancel it or reset the value. */
public class CellValueEvent {

    public CellValueEvent(Object oldValue, Object newValue, ECell cell) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.originValue = newValue;
        this.cell = cell;
    }


    private AreaInfo areaInfo;
    private ECell cell;
    private Object newValue;
    private Object oldValue;
    private Object originValue;
    private Object resetValue;
    private boolean cancel;
    private boolean setValueNull;

    public AreaInfo getAreaInfo() {
        return areaInfo;
    }

    /** The area of the report that holds the cell (a fixed report's). */
    public void setAreaInfo(AreaInfo areaInfo) {
        this.areaInfo = areaInfo;
    }

    public ECell getCell() {
        return cell;
    }

    public Object getNewValue() {
        return newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getOriginValue() {
        return originValue;
    }

    public Object getResetValue() {
        return resetValue;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isSetValueNull() {
        return setValueNull;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setSetValueNull(boolean setValueNull) {
        this.setValueNull = setValueNull;
    }
}
