package kd.epm.eb.formplugin.utils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.epm.eb.business.template.FixTemplateHelper;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.ITemplateModel;

/** Repairs of the links of a template's cells. */
public class TemplateCellHyperLinkUpdateUtils {

    /**
     * Drops the template's links out of its areas (outAreaHyperLink) that are repeated: those of
     * a cell that lies in one of its areas (an area's cells link through the area itself) and
     * those of a cell that another link already names.
     */
    public static void removeRepeatCellInfo(JSONObject spreadJson, JSONObject dataTable, ITemplateModel templateModel) {
        Map<String, Map<String, String>> links = templateModel == null ? null : templateModel.getOutAreaHyperLink();
        if (links == null || links.isEmpty()) {
            return;
        }
        Set<String> cells = new HashSet<>();
        for (Iterator<Map.Entry<String, Map<String, String>>> it = links.entrySet().iterator(); it.hasNext(); ) {
            CellArea cell = new CellArea(it.next().getKey());
            String key = cell.getR() + ":" + cell.getC();
            if (FixTemplateHelper.getAreaSettingOnRowCol(cell.getR(), cell.getC(), templateModel.getAreaRanges()) != null
                    || !cells.add(key)) {
                it.remove();
            }
        }
    }
}
