package kd.epm.eb.ebSpread.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.epm.eb.common.utils.Point;

/**
 * Reads the spread's serialized workbook: {"sheets": {name: {"rowCount", "columnCount",
 * "data": {"dataTable": {row: {col: {"value", "style"}}}}, "spans": [{row, rowCount, col, colCount}],
 * "rowOutlines", "columnOutlines"}}}. The serial comes as that JSON or as its GZip in Base64.
 */
public final class DataAndJsonTranslator {

    private static final String[] OUTLINE_KEYS = {"rowOutlines", "columnOutlines"};

    private DataAndJsonTranslator() {
    }

    /** The workbook JSON of a serial (plain or compressed); null for a blank serial. */
    public static JSONObject fromSpreadJson(String spreadSerial) {
        String json = unCompress(spreadSerial);
        return json == null ? null : JSON.parseObject(json, Feature.OrderedField);
    }

    /** The plain workbook JSON of a serial, with the styles of at most maxStyleCells cells kept. */
    public static String unCompressSpreadJson(String spreadSerial, int maxStyleCells) {
        JSONObject json = fromSpreadJsonIsNoCompress(unCompress(spreadSerial), maxStyleCells);
        return json == null ? null : json.toJSONString();
    }

    /** The workbook of plain JSON; past maxStyleCells styled cells the further cell styles are dropped. */
    public static JSONObject fromSpreadJsonIsNoCompress(String json, int maxStyleCells) {
        if (isBlank(json) || "null".equals(json)) {
            return null;
        }
        JSONObject book = JSON.parseObject(json, Feature.OrderedField);
        int styled = 0;
        for (JSONObject sheet : sheets(book)) {
            JSONObject dataTable = dataTable(sheet);
            if (dataTable == null) {
                continue;
            }
            for (String row : dataTable.keySet()) {
                JSONObject cols = dataTable.getJSONObject(row);
                if (cols == null) {
                    continue;
                }
                for (String col : cols.keySet()) {
                    JSONObject cell = cols.getJSONObject(col);
                    if (cell != null && cell.containsKey("style") && ++styled > maxStyleCells) {
                        cell.remove("style");
                    }
                }
            }
        }
        return book;
    }

    /** The cells of the data table of a sheet (by name), or null. */
    public static JSONObject getDataTable(JSONObject spreadJson, String sheetName) {
        if (spreadJson == null) {
            return null;
        }
        JSONObject sheets = spreadJson.getJSONObject("sheets");
        return sheets == null ? null : dataTable(sheets.getJSONObject(sheetName));
    }

    /** The [row, col] of the locked cells (left) and of the word-wrapped cells (right) of all sheets. */
    public static Pair<List<Integer[]>, List<Integer[]>> getLockedAndWordWrapPair(JSONObject spreadJson) {
        if (spreadJson == null) {
            return null;
        }
        List<Integer[]> locked = new ArrayList<>();
        List<Integer[]> wordWrap = new ArrayList<>();
        for (JSONObject sheet : sheets(spreadJson)) {
            JSONObject dataTable = dataTable(sheet);
            if (dataTable == null) {
                continue;
            }
            for (String row : dataTable.keySet()) {
                JSONObject cols = dataTable.getJSONObject(row);
                if (cols == null) {
                    continue;
                }
                for (String col : cols.keySet()) {
                    JSONObject cell = cols.getJSONObject(col);
                    Object style = cell == null ? null : cell.get("style");
                    if (!(style instanceof JSONObject)) {
                        continue;
                    }
                    Integer[] pos = {Integer.valueOf(row), Integer.valueOf(col)};
                    if (Boolean.TRUE.equals(((JSONObject) style).getBoolean("locked"))) {
                        locked.add(pos);
                    }
                    if (Boolean.TRUE.equals(((JSONObject) style).getBoolean("wordWrap"))) {
                        wordWrap.add(pos);
                    }
                }
            }
        }
        return Pair.of(locked, wordWrap);
    }

    /** The size of the first sheet: x the column count, y the row count; null without a sheet. */
    public static Point getSpreadRowAndColCount(JSONObject spreadJson) {
        List<JSONObject> sheets = sheets(spreadJson);
        if (sheets.isEmpty()) {
            return null;
        }
        JSONObject sheet = sheets.get(0);
        return new Point(intOf(sheet, "columnCount"), intOf(sheet, "rowCount"));
    }

    /** The row count (left) and column count (right) of the first sheet of a serial (0, 0 without one). */
    public static Pair<Integer, Integer> getRowColCountFromSpread(String spreadSerial) {
        Point point = getSpreadRowAndColCount(fromSpreadJson(spreadSerial));
        return point == null ? Pair.of(0, 0) : Pair.of(point.y, point.x);
    }

    /**
     * The spans and cell styles of the first sheet that lie outside the data area (rows from
     * dataRowStart before maxRows, columns from dataColStart before maxCols): "spans" (a JSONArray)
     * and "style" (a map from "row,col" to the cell's style).
     */
    public static Map<String, Object> getOutsideDataAreaInfo(JSONObject spreadJson, int dataRowStart, int dataColStart,
                                                             int maxRows, int maxCols) {
        Map<String, Object> info = new LinkedHashMap<>();
        JSONArray outsideSpans = new JSONArray();
        Map<String, Object> styles = new LinkedHashMap<>();
        info.put("spans", outsideSpans);
        info.put("style", styles);
        List<JSONObject> sheets = sheets(spreadJson);
        if (sheets.isEmpty()) {
            return info;
        }
        JSONObject sheet = sheets.get(0);
        JSONArray spans = sheet.getJSONArray("spans");
        if (spans != null) {
            for (int i = 0; i < spans.size(); i++) {
                JSONObject span = spans.getJSONObject(i);
                int row = intOf(span, "row");
                int col = intOf(span, "col");
                int lastRow = row + Math.max(1, intOf(span, "rowCount")) - 1;
                int lastCol = col + Math.max(1, intOf(span, "colCount")) - 1;
                boolean meetsData = row < maxRows && lastRow >= dataRowStart && col < maxCols && lastCol >= dataColStart;
                if (!meetsData) {
                    outsideSpans.add(span);
                }
            }
        }
        JSONObject dataTable = dataTable(sheet);
        if (dataTable != null) {
            for (String rowKey : dataTable.keySet()) {
                JSONObject cols = dataTable.getJSONObject(rowKey);
                if (cols == null) {
                    continue;
                }
                int row = Integer.parseInt(rowKey);
                for (String colKey : cols.keySet()) {
                    JSONObject cell = cols.getJSONObject(colKey);
                    int col = Integer.parseInt(colKey);
                    boolean inData = row >= dataRowStart && row < maxRows && col >= dataColStart && col < maxCols;
                    if (!inData && cell != null && cell.get("style") != null) {
                        styles.put(row + "," + col, cell.get("style"));
                    }
                }
            }
        }
        return info;
    }

    /** The serial with the outlines (row and column groups) of the preview's sheets of the same names. */
    public static String replaceOutlineElements(String previewSerial, String spreadSerial) {
        JSONObject preview = fromSpreadJson(previewSerial);
        JSONObject target = fromSpreadJson(spreadSerial);
        if (preview == null || target == null) {
            return spreadSerial;
        }
        JSONObject previewSheets = preview.getJSONObject("sheets");
        JSONObject targetSheets = target.getJSONObject("sheets");
        if (previewSheets == null || targetSheets == null) {
            return spreadSerial;
        }
        for (String name : targetSheets.keySet()) {
            JSONObject from = previewSheets.getJSONObject(name);
            JSONObject to = targetSheets.getJSONObject(name);
            if (from == null || to == null) {
                continue;
            }
            for (String key : OUTLINE_KEYS) {
                if (from.containsKey(key)) {
                    to.put(key, from.get(key));
                } else {
                    to.remove(key);
                }
            }
        }
        return target.toJSONString();
    }

    /** Whether a sheet of the serial has a row or column group. */
    public static boolean templateHasOutLineElements(String spreadSerial) {
        for (JSONObject sheet : sheets(fromSpreadJson(spreadSerial))) {
            for (String key : OUTLINE_KEYS) {
                Object outline = sheet.get(key);
                if (outline instanceof JSONObject) {
                    JSONArray items = ((JSONObject) outline).getJSONArray("items");
                    if (items != null && !items.isEmpty()) {
                        return true;
                    }
                } else if (outline instanceof JSONArray && !((JSONArray) outline).isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Plain JSON as it is; otherwise GZip in Base64, unpacked. */
    private static String unCompress(String serial) {
        if (isBlank(serial) || "null".equals(serial)) {
            return null;
        }
        String s = serial.trim();
        if (s.startsWith("{")) {
            return s;
        }
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(s)))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("The spread serial is neither JSON nor GZip in Base64.", e);
        }
    }

    private static List<JSONObject> sheets(JSONObject book) {
        List<JSONObject> result = new ArrayList<>();
        JSONObject sheets = book == null ? null : book.getJSONObject("sheets");
        if (sheets != null) {
            for (String name : sheets.keySet()) {
                JSONObject sheet = sheets.getJSONObject(name);
                if (sheet != null) {
                    result.add(sheet);
                }
            }
        }
        return result;
    }

    private static JSONObject dataTable(JSONObject sheet) {
        JSONObject data = sheet == null ? null : sheet.getJSONObject("data");
        return data == null ? null : data.getJSONObject("dataTable");
    }

    private static int intOf(JSONObject json, String key) {
        Integer v = json.getInteger(key);
        return v == null ? 0 : v;
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
