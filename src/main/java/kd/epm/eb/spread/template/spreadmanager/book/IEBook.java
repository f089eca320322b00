package kd.epm.eb.spread.template.spreadmanager.book;

import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public interface IEBook {

    String getEmptyJson();

    ISheet getSheet(int arg0);

    Object iterator();
}
