package kd.epm.eb.spread.template.spreadmanager.sheet;

/** A sheet of a workbook. */
public class ESheet extends AbstractESheet {

    public ESheet() {
    }

    public ESheet(String sheetName) {
        super(sheetName);
    }
}
