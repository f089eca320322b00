package kd.epm.eb.spread.template.spreadmanager.sheet;

import java.util.List;
import java.util.Map;

public interface ISheet {

    Object clear();

    Object delColumn(Integer arg0);

    Object delRangeCols(int arg0, int arg1, int arg2, int arg3);

    Object delRangeRows(int arg0, int arg1, int arg2, int arg3);

    Object delRow(Integer arg0);

    List<ECell> getCol(Integer arg0);

    int getDimColStart();

    int getDimRowStart();

    ECell getECell(Integer arg0, Integer arg1);

    ECell getECellNotAdd(Integer arg0, Integer arg1);

    int getMaxColumnCount();

    int getMaxRowCount();

    int getRealMaxCols();

    int getRealMaxRows();

    List<ECell> getRow(int arg0);

    String getSheetName();

    List<List<ECell>> getTable();

    int getValueAreaColStart();

    int getValueAreaRowStart();

    Object insertColumn(int arg0, boolean arg1);

    Object insertRow(int arg0, boolean arg1);

    boolean isIsdatachanged();

    Object iteratorECells(Object arg0);

    List<ECell> packageIntoECells();

    void setECell(int arg0, int arg1, ECell arg2);

    void setECellToNULL(int arg0, int arg1);

    void setIsdatachanged(boolean arg0);

    void setSheetDefaults(Map<String,Object> arg0);

    void setStyleCell(boolean arg0);
}
