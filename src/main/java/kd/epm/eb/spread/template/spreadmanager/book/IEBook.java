package kd.epm.eb.spread.template.spreadmanager.book;

import java.util.Iterator;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** A workbook: its sheets, in order. */
public interface IEBook extends Iterable<ISheet> {

    ISheet getSheet(int index);

    Iterator<ISheet> iterator();

    /** The JSON of an empty workbook with these sheets, for the spread client. */
    String getEmptyJson();
}
