package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;

/**
 * The formulas of a template's cells: a map from the cell ("B3:B3", or "B3") to its setting
 * (formulaType, preText, sufText), kept in the template model; and the links out of the areas,
 * kept the same way.
 */
public class TemplateFormulaUtil {

    /** Key of a cell's formula type in its setting. */
    public static final String FORMULA_TYPE = "formulaType";

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /** How many of the indexes (rows or columns taken out) lie before the index: how far it moves back. */
    public int existLargerSums(int index, List<Integer> indexes) {
        int count = 0;
        if (indexes != null) {
            for (Integer other : indexes) {
                if (other != null && other < index) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Moves the cells of the map after rows and columns were taken out (their indexes): a cell of
     * a row or column taken out goes, the others move back by those taken out before them.
     */
    public void updateFormulaMap(Map<String, Map<String, String>> formulaMap, List<Integer> rowIndexes, List<Integer> colIndexes) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> moved = new HashMap<>(formulaMap.size());
        for (Iterator<Map.Entry<String, Map<String, String>>> it = formulaMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, String>> entry = it.next();
            CellArea cell = new CellArea(entry.getKey());
            int row = cell.getR();
            int col = cell.getC();
            boolean gone = rowIndexes != null && rowIndexes.contains(row) || colIndexes != null && colIndexes.contains(col);
            int newRow = row - existLargerSums(row, rowIndexes);
            int newCol = col - existLargerSums(col, colIndexes);
            if (gone || newRow != row || newCol != col) {
                it.remove();
                if (!gone) {
                    String pos = ExcelUtils.xy2Pos(newCol, newRow);
                    moved.put(entry.getKey().indexOf(':') < 0 ? pos : pos + ":" + pos, entry.getValue());
                }
            }
        }
        formulaMap.putAll(moved);
    }

    /** Whether a cell's formula is of the type (a dimension's number, or a formula type). */
    public static boolean hasSetFormula(Map<String, Map<String, String>> formulaMap, String type) {
        if (formulaMap == null || type == null) {
            return false;
        }
        for (Map<String, String> setting : formulaMap.values()) {
            if (setting != null && type.equals(setting.get(FORMULA_TYPE))) {
                return true;
            }
        }
        return false;
    }

    /** Empties the cells of the map on the spread; with clearMap the map is emptied too. */
    public void clearAllFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, boolean clearMap) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        List<Map<String, Object>> cells = new ArrayList<>(formulaMap.size());
        for (String key : formulaMap.keySet()) {
            CellArea cell = new CellArea(key);
            Map<String, Object> value = new HashMap<>(4);
            value.put(SpreadProperties.UpdataValueMethod.R.k(), cell.getR());
            value.put(SpreadProperties.UpdataValueMethod.C.k(), cell.getC());
            value.put(SpreadProperties.UpdataValueMethod.V.k(), "");
            cells.add(value);
        }
        spreadContainer.updateCellValue(cells);
        if (clearMap) {
            formulaMap.clear();
        }
    }
}
