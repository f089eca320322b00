/*
 * Collects, in insertion order, the cell values written through either value-update command, keyed
 * by "row,col", so they can be read back with getDataMap without any form. Every other command is
 * inherited from SpreadContainer and does nothing, because the view passed up is null.
 */
package kd.epm.eb.spread.control;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;

/** A spread container without a form: it keeps the values the report writes, by "row,col". */
public class DataSpreadContainer extends SpreadContainer {

    private final Map<String, Object> dataMap = new LinkedHashMap<>();

    public DataSpreadContainer() {
        super(null, null);
    }

    /**
     * Returns the live map, so later writes show in a map fetched earlier.
     */
    public Map<String, Object> getDataMap() {
        return dataMap;
    }

    @Override
    public void updateCellValue2(List<ECell> cells) {
        if (cells != null) {
            for (ECell cell : cells) {
                if (cell != null) {
                    // Row 3, column 5 gives the key "3,5". Writing the same cell again replaces
                    // its value but keeps the cell's first position in the map's order.
                    dataMap.put(cell.getRow() + "," + cell.getCol(), cell.getValue());
                }
            }
        }
    }

    @Override
    public void updateCellValue(List<Map<String, Object>> cells) {
        if (cells != null) {
            for (Map<String, Object> cell : cells) {
                // A map missing "r" or "c" is still stored, under a key such as "null,2".
                dataMap.put(cell.get("r") + "," + cell.get("c"), cell.get("v"));
            }
        }
    }

    /** The date of a spreadsheet (OLE automation) date: days since 1899-12-30, the fraction the time of day. */
    public static Date oaDateToDate(String oaDate) {
        // Null or blank text gives null rather than an exception.
        if (oaDate == null || oaDate.trim().isEmpty()) {
            return null;
        }
        BigDecimal days = new BigDecimal(oaDate.trim());
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        // clear() also zeroes the milliseconds, so the base is exactly local midnight of the epoch
        // day.
        cal.clear();
        cal.set(1899, Calendar.DECEMBER, 30, 0, 0, 0);
        // "1.5" gives 1.5 × 86,400,000 = 129,600,000 ms, which is noon of 1899-12-31. longValue
        // drops any fraction of a millisecond, and non-numeric text makes BigDecimal throw
        // NumberFormatException.
        long millis = days.multiply(BigDecimal.valueOf(24L * 60 * 60 * 1000)).longValue();
        return new Date(cal.getTimeInMillis() + millis);
    }
}
