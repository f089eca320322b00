package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class EBook implements IEBook {

    private String emptyJson;
    private ISheet sheet;

    public String getEmptyJson() {
        return emptyJson;
    }

    public ISheet getSheet(int arg0) {
        throw new UnsupportedOperationException("getSheet");
    }

    public Object iterator() {
        throw new UnsupportedOperationException("iterator");
    }
}
