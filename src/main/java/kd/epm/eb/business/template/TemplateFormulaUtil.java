package kd.epm.eb.business.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.template.FormulaTypeEnum;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.spread.control.ISpreadContainer;
import kd.epm.eb.spread.domain.view.js.SpreadProperties;

/**
 * The formula cells of a report: a cell (by its position, "B2") of the template's formula map
 * shows a value of the report's context (formulatype: ENTITY_PAGEVIEW the page's entity, DATATYPE
 * the page's data type, the number of another page dimension that dimension's member) between its
 * prefix and suffix (pretext, suftext).
 */
public class TemplateFormulaUtil {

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
}
