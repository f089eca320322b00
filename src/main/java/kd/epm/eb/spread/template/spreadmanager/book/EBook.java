/*
 * Keeps an ordered list of sheets, either built from an array of names or filled through the live
 * list that getSheets returns, and renders their names and sizes as the JSON of an empty workbook.
 * The index written for each sheet is its place in that list.
 */
package kd.epm.eb.spread.template.spreadmanager.book;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.epm.eb.spread.template.spreadmanager.sheet.ESheet;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

/** A workbook of named sheets. */
public class EBook implements IEBook {

    private final List<ISheet> sheets = new ArrayList<>();

    public EBook() {
    }

    public EBook(String[] sheetNames) {
        // A null array gives a book with no sheets.
        if (sheetNames != null) {
            for (String name : sheetNames) {
                sheets.add(new ESheet(name));
            }
        }
    }

    @Override
    public ISheet getSheet(int index) {
        // An out-of-range index gives null instead of throwing.
        return index >= 0 && index < sheets.size() ? sheets.get(index) : null;
    }

    public List<ISheet> getSheets() {
        return sheets;
    }

    @Override
    public Iterator<ISheet> iterator() {
        return sheets.iterator();
    }

    @Override
    public String getEmptyJson() {
        Map<String, Object> book = new LinkedHashMap<>();
        book.put("sheetCount", sheets.size());
        Map<String, Object> sheetMap = new LinkedHashMap<>();
        int index = 0;
        // Sheets are keyed by name, so if two sheets share a name, the later one replaces the
        // earlier under "sheets" while "sheetCount" still counts both.
        for (ISheet sheet : sheets) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("name", sheet.getSheetName());
            s.put("index", index++);
            s.put("rowCount", sheet.getMaxRowCount());
            s.put("columnCount", sheet.getMaxColumnCount());
            sheetMap.put(sheet.getSheetName(), s);
        }
        book.put("sheets", sheetMap);
        return JSON.toJSONString(book);
    }
}
