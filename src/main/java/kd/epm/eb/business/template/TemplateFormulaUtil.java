package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.template.pojo.TemplateFormulaSettingOpenPojo;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;

/**
 * The formula cells of a report: a cell (by its position, "B2") of the template's formula map
 * shows a value of the report's context (formulatype: ENTITY_PAGEVIEW the page's entity, DATATYPE
 * the page's data type, DATAUNIT the report's data unit, the number of another page dimension that
 * dimension's member) between its prefix and suffix (pretext, suftext).
 */
public class TemplateFormulaUtil {

    /** The form of the formula dialog and the action id of its answer. */
    public static final String FORMULA_FORM = "eb_templateformulasetting";
    public static final String FORMULA_CALLBACK = "templateFormulaSetting";

    private static final TemplateFormulaUtil INSTANCE = new TemplateFormulaUtil();

    public static TemplateFormulaUtil getInstance() {
        return INSTANCE;
    }

    /** The report's context that the formulas read. */
    public static Map<String, Object> ofDatasMap(String processType, Long taskProcessId, String entityNumber, String dataUnit,
            Long modelId, int displayType, Long entityViewId, String entityPageView) {
        Map<String, Object> datas = new LinkedHashMap<>();
        datas.put("processType", processType);
        datas.put("taskProcessId", taskProcessId);
        datas.put("entityNumber", entityNumber);
        datas.put("dataUnit", dataUnit);
        datas.put("modelId", modelId);
        datas.put("displayType", displayType);
        datas.put("entityViewId", entityViewId);
        datas.put("entityPageView", entityPageView);
        return datas;
    }

    /** Shows the value of each formula cell: its prefix, the value its type stands for in the context and the page's members, its suffix. */
    public void replaceFormulaCellValue(ISpreadContainer container, Map<String, Map<String, String>> formulaMap,
            Map<String, Object> datas, Map<String, String> dimMemberNames) {
        if (formulaMap == null || formulaMap.isEmpty()) {
            return;
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : formulaMap.entrySet()) {
            Map<String, String> formula = e.getValue();
            String type = formula.get(TemplateFormulaSettingHelper.FORMULA_TYPE);
            Object value;
            if (FormulaTypeEnum.ENTITY_PAGEVIEW.getNumber().equals(type)) {
                value = datas.get("entityPageView");
            } else if (FormulaTypeEnum.DATATYPE.getNumber().equals(type)) {
                value = dimMemberNames.get(SysDimensionEnum.DataType.getNumber());
            } else if (UNIT_FORMULA.equals(type)) {
                value = datas.get("dataUnit");
            } else {
                value = type == null ? null : dimMemberNames.get(type);
            }
            values.add(cellValue(e.getKey(), text(formula.get(TemplateFormulaSettingHelper.PRE_TEXT)) + text(value)
                    + text(formula.get(TemplateFormulaSettingHelper.SUF_TEXT))));
        }
        container.updateCellValue(values);
    }

    /** Shows in each cell that links to another template that template's name (eb_templateentity by the link's "number"). */
    public void replaceOutAreaLinkInfoCellValue(ISpreadContainer container, Map<String, Map<String, String>> outAreaHyperLink) {
        if (outAreaHyperLink == null || outAreaHyperLink.isEmpty()) {
            return;
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : outAreaHyperLink.entrySet()) {
            String number = e.getValue() == null ? null : e.getValue().get("number");
            DynamicObject template = number == null ? null : QueryServiceHelper.queryOne("eb_templateentity", "name",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (template != null) {
                values.add(cellValue(e.getKey(), template.getString("name")));
            }
        }
        if (!values.isEmpty()) {
            container.updateCellValue(values);
        }
    }

    /** After the report's data unit changed: the formula cells that show the unit (formula type "DATAUNIT") show the new one. */
    public void refreshUnitFormulaCell(ISpreadContainer container, Map<String, Map<String, String>> formulaMap, String dataUnit) {
        if (formulaMap == null) {
            return;
        }
        List<Map<String, Object>> values = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> e : formulaMap.entrySet()) {
            Map<String, String> formula = e.getValue();
            if (UNIT_FORMULA.equals(formula.get(TemplateFormulaSettingHelper.FORMULA_TYPE))) {
                values.add(cellValue(e.getKey(), text(formula.get(TemplateFormulaSettingHelper.PRE_TEXT)) + text(dataUnit)
                        + text(formula.get(TemplateFormulaSettingHelper.SUF_TEXT))));
            }
        }
        if (!values.isEmpty()) {
            container.updateCellValue(values);
        }
    }

    private static final String UNIT_FORMULA = "DATAUNIT";

    private static Map<String, Object> cellValue(String position, Object value) {
        String start = position.contains(":") ? position.substring(0, position.indexOf(':')) : position;
        Point point = ExcelUtils.pos2Point(start);
        Map<String, Object> cell = new LinkedHashMap<>();
        cell.put(SpreadProperties.UpdataValueMethod.R.k(), point.y);
        cell.put(SpreadProperties.UpdataValueMethod.C.k(), point.x);
        cell.put(SpreadProperties.UpdataValueMethod.V.k(), value);
        return cell;
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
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
            if (setting != null && type.equals(setting.get(TemplateFormulaSettingHelper.FORMULA_TYPE))) {
                return true;
            }
        }
        return false;
    }

    /** Takes the formulas of these cells out of the map and empties the cells on the spread. */
    public void clearFormulas(ISpreadContainer spreadContainer, Map<String, Map<String, String>> formulaMap, Set<String> cells) {
        if (formulaMap == null || cells == null || cells.isEmpty()) {
            return;
        }
        Map<String, Map<String, String>> cleared = new HashMap<>(cells.size());
        for (String cell : cells) {
            Map<String, String> setting = formulaMap.remove(cell);
            cleared.put(cell, setting);
        }
        clearAllFormulas(spreadContainer, cleared, false);
    }

    /** The question put before a dimension with formulas is moved: the cells whose formulas show it will lose them. */
    public String getShowMsg(ITemplateModel templateModel, String dimNumber) {
        List<String> cells = new ArrayList<>();
        if (templateModel != null && templateModel.getFormulaMap() != null) {
            templateModel.getFormulaMap().forEach((cell, setting) -> {
                if (setting != null && dimNumber != null && dimNumber.equals(setting.get(TemplateFormulaSettingHelper.FORMULA_TYPE))) {
                    cells.add(cell.contains(":") ? cell.substring(0, cell.indexOf(':')) : cell);
                }
            });
        }
        return ResManager.loadResFormat("单元格%1的编制属性引用了该维度，移动后将被清除，是否继续？", "TemplateFormulaUtil_0", "epm-eb-business",
                String.join(",", cells));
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

    /** The dimensions a formula may show (the template's page dimensions): number to name. */
    public Map<String, String> getFormulaDimMap(ITemplateModel templateModel) {
        Map<String, String> dims = new LinkedHashMap<>();
        if (templateModel != null && templateModel.getPagemembentry() != null) {
            for (IPageDimensionEntry entry : templateModel.getPagemembentry()) {
                if (entry.getDimension() != null) {
                    dims.put(entry.getDimension().getNumber(), entry.getDimension().getName());
                }
            }
        }
        return dims;
    }

    /** The cells of the map (formulas or links) that the selection touches. */
    public List<String> getCurAreaFormulasRec(SpreadSelector selector, Map<String, Map<String, String>> formulaMap) {
        List<String> cells = new ArrayList<>();
        if (selector == null || selector.getRect() == null || formulaMap == null) {
            return cells;
        }
        for (String cell : formulaMap.keySet()) {
            if (ExcelUtils.isOverlap(selector.getRect(), cell)) {
                cells.add(cell);
            }
        }
        return cells;
    }

    /** A value typed into a formula cell (pos, "B3") replaces its formula. */
    public void checkExistFormula(IFormView view, ISpreadContainer spreadContainer, String pos,
            Map<String, Map<String, String>> formulaMap, Map<String, String> formulaDimMap) {
        if (formulaMap != null) {
            formulaMap.remove(pos + ":" + pos);
            formulaMap.remove(pos);
        }
    }

    /**
     * Opens the formula dialog on the selection, with the formula the selection's first cell has
     * and the dimensions a formula may show; its answer goes back to the plug-in.
     */
    public void showFormulaPage2(AbstractSpreadPlugin plugin, SpreadSelector selector, ITemplateModel templateModel, boolean showEntityPageView) {
        if (selector == null || selector.getRect() == null) {
            return;
        }
        TemplateFormulaSettingOpenPojo open = new TemplateFormulaSettingOpenPojo();
        open.setRectString(selector.getRect());
        open.setShowEntityPageView(showEntityPageView);
        open.setFormulaDimMap(getFormulaDimMap(templateModel));
        String first = ExcelUtils.xy2Pos(selector.getStartCol(), selector.getStartRow());
        Map<String, String> setting = templateModel.getFormulaMap() == null ? null : templateModel.getFormulaMap().get(first + ":" + first);
        if (setting != null) {
            open.setFormulaType(setting.get(TemplateFormulaSettingHelper.FORMULA_TYPE));
            open.setPreText(setting.get(TemplateFormulaSettingHelper.PRE_TEXT));
            open.setSufText(setting.get(TemplateFormulaSettingHelper.SUF_TEXT));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORMULA_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("templateFormulaSettingPojo", SerializationUtils.serializeToBase64(open));
        parameter.setCloseCallBack(new CloseCallBack(plugin, FORMULA_CALLBACK));
        plugin.getView().showForm(parameter);
    }

    /**
     * Takes the formula dialog's answer (formulaType, preText, sufText, clear) into the cells of
     * the selection: each gets the formula and shows prefix, the dimension's name and suffix; a
     * cleared one loses its formula and is emptied.
     */
    public void handleCellFormulaReturnValue(SpreadSelector selector, ISpreadContainer spreadContainer,
            Map<String, Map<String, String>> formulaMap, Map<String, String> returnMap, Map<String, String> formulaDimMap) {
        if (selector == null || returnMap == null || formulaMap == null) {
            return;
        }
        boolean clear = Boolean.parseBoolean(returnMap.get("clear"));
        String type = returnMap.get(TemplateFormulaSettingHelper.FORMULA_TYPE);
        String shown = clear || type == null || type.isEmpty() ? "" : nvl(returnMap.get(TemplateFormulaSettingHelper.PRE_TEXT))
                + nvl(formulaDimMap == null ? null : formulaDimMap.getOrDefault(type, type)) + nvl(returnMap.get(TemplateFormulaSettingHelper.SUF_TEXT));
        List<Map<String, Object>> cells = new ArrayList<>();
        for (int row = selector.getStartRow(); row <= selector.getEndRow(); row++) {
            for (int col = selector.getStartCol(); col <= selector.getEndCol(); col++) {
                String pos = ExcelUtils.xy2Pos(col, row);
                if (clear || type == null || type.isEmpty()) {
                    formulaMap.remove(pos + ":" + pos);
                } else {
                    Map<String, String> setting = new HashMap<>(4);
                    setting.put(TemplateFormulaSettingHelper.FORMULA_TYPE, type);
                    setting.put(TemplateFormulaSettingHelper.PRE_TEXT, nvl(returnMap.get(TemplateFormulaSettingHelper.PRE_TEXT)));
                    setting.put(TemplateFormulaSettingHelper.SUF_TEXT, nvl(returnMap.get(TemplateFormulaSettingHelper.SUF_TEXT)));
                    formulaMap.put(pos + ":" + pos, setting);
                }
                Map<String, Object> value = new HashMap<>(4);
                value.put(SpreadProperties.UpdataValueMethod.R.k(), row);
                value.put(SpreadProperties.UpdataValueMethod.C.k(), col);
                value.put(SpreadProperties.UpdataValueMethod.V.k(), shown);
                cells.add(value);
            }
        }
        spreadContainer.updateCellValue(cells);
    }

    private static String nvl(String text) {
        return text == null ? "" : text;
    }
}
