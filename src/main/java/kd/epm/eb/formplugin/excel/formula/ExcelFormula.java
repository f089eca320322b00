package kd.epm.eb.formplugin.excel.formula;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.olap.impl.store.OlapFactTable;
import kd.epm.eb.olap.service.biztemplate.SaveBizTemplate;
import kd.epm.eb.olap.service.request.SaveRequest;

/**
 * The GetV and SetV formulas of the Excel add-in: they read and write the cube's value of a
 * combination of members. A request names the model (modelId), the data set (dataSetId) and its
 * cells (cells: the formula's key to its members, dimension number to member number; for SetV,
 * "members" and "value").
 */
public class ExcelFormula {

    /** The value of each cell: the sum of its leaf cells' numbers (a single leaf cell: its value). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getV(Map<String, Object> param) {
        Long modelId = IDUtils.toLong(param.get("modelId"));
        Long dataSetId = IDUtils.toLong(param.get("dataSetId"));
        IModelCacheHelper cache = ModelCacheContext.getOrCreate(modelId);
        Map<String, Object> values = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> cells = (Map<String, Map<String, String>>) param.get("cells");
        if (cells == null) {
            return values;
        }
        for (Map.Entry<String, Map<String, String>> cell : cells.entrySet()) {
            Map<String, Set<String>> scope = new LinkedHashMap<>(8);
            for (Map.Entry<String, String> member : cell.getValue().entrySet()) {
                Member found = cache.getMemberByAnyView(member.getKey(), member.getValue());
                scope.put(member.getKey(), found == null ? new LinkedHashSet<>(Set.of(member.getValue())) : cache.getLeafOfNumbers(found));
            }
            Map<String, Object> facts = OlapFactTable.query(modelId, dataSetId, scope);
            Object value = null;
            if (facts.size() == 1) {
                value = facts.values().iterator().next();
            } else if (!facts.isEmpty()) {
                BigDecimal sum = BigDecimal.ZERO;
                for (Object fact : facts.values()) {
                    BigDecimal number = OlapFactTable.toNumber(fact);
                    sum = number == null ? sum : sum.add(number);
                }
                value = sum;
            }
            values.put(cell.getKey(), value);
        }
        return values;
    }

    /** Writes each cell's value; gives back the cells whose value changed (key to its new value). */
    @SuppressWarnings("unchecked")
    public Map<String, Object> setV(Map<String, Object> params) {
        Long modelId = IDUtils.toLong(params.get("modelId"));
        Long dataSetId = IDUtils.toLong(params.get("dataSetId"));
        Map<String, Map<String, Object>> cells = (Map<String, Map<String, Object>>) params.get("cells");
        Map<String, Object> changed = new LinkedHashMap<>(16);
        if (cells == null) {
            return changed;
        }
        List<BGCell> datas = new ArrayList<>(cells.size());
        Map<Map<String, String>, String> keys = new LinkedHashMap<>(cells.size());
        for (Map.Entry<String, Map<String, Object>> cell : cells.entrySet()) {
            BGCell data = new BGCell((Map<String, String>) cell.getValue().get("members"));
            data.setValue(cell.getValue().get("value"));
            datas.add(data);
            keys.put(data.getMemberMap(), cell.getKey());
        }
        for (BGCell cell : SaveBizTemplate.newInstance().doService(new SaveRequest(modelId, dataSetId, datas, null))) {
            changed.put(keys.get(cell.getMemberMap()), cell.getValue());
        }
        return changed;
    }
}
