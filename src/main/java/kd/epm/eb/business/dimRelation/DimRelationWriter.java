package kd.epm.eb.business.dimRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;

/**
 * Writes the member combinations of a dimension relation that an import read: each row a
 * combination, a column each dimension of the relation (the relation's entry under the column's
 * key "FDIMENSION" and the entry's seq), a member's number, or for a dimension related by property
 * a number of the property's values. A combination becomes a record of epm_dimmemberrelation
 * (table t_eb_dimmemberrelation: relationid, and under the column that each entry's key names,
 * dimension1 ... dimension6, the member's id or the property value's id, as DimensionRelationUtils
 * reads them); one the relation holds already, or that the rows repeat, is written once.
 */
public class DimRelationWriter {

    public static RelationWriteResult execute(RelationWriteParam param) {
        RelationWriteResult result = new RelationWriteResult();
        Long relationId = param.getDimRelation().getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        List<String[]> dataList = param.getDataList();
        List<String> head = param.getHead();
        List<String> fields = new ArrayList<>();
        for (String key : head) {
            if (param.getDimRelation().getDimMap().containsKey(key)) {
                fields.add(fieldOf(key));
            }
        }
        Set<String> held = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dimmemberrelation", String.join(",", fields), new QFilter("relationid", "=", relationId).toArray())) {
            Map<String, Long> combination = new TreeMap<>();
            for (String field : fields) {
                combination.put(field, row.getLong(field));
            }
            held.add(combination.toString());
        }
        List<DynamicObject> records = new ArrayList<>();
        for (int r = 0; r < dataList.size(); r++) {
            String[] row = dataList.get(r);
            Map<String, Long> members = new TreeMap<>();
            int faults = result.getErrorMarkList().size();
            for (int c = 0; c < head.size(); c++) {
                DimRelationEntry entry = param.getDimRelation().getDimMap().get(head.get(c));
                Dimension dimension = entry == null ? null : modelCache.getDimension(entry.getDimensionId());
                String value = c < row.length && row[c] != null ? row[c].trim() : "";
                String fault = null;
                Long valueId = null;
                if (dimension == null) {
                    fault = ResManager.loadKDString("该列不是维度关系的维度。", "DimRelationWriter_0", "epm-eb-business");
                } else if (value.isEmpty()) {
                    fault = ResManager.loadKDString("必填项不能为空。", "DimRelationWriter_1", "epm-eb-business");
                } else if (entry.getPropertyId() != null && entry.getPropertyId() != 0L) {
                    DynamicObject propertyValue = QueryServiceHelper.queryOne("eb_custompropertyvalue", "id",
                            new QFilter("property", "=", entry.getPropertyId()).and("number", "=", value).toArray());
                    if (propertyValue == null) {
                        fault = String.format(ResManager.loadKDString("属性值%s不存在。", "DimRelationWriter_2", "epm-eb-business"), value);
                    } else {
                        valueId = propertyValue.getLong("id");
                    }
                } else {
                    Member member = modelCache.getMember(dimension.getNumber(), entry.getViewId() == null ? 0L : entry.getViewId(), value);
                    if (member == null) {
                        fault = String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在。", "DimRelationWriter_3", "epm-eb-business"),
                                dimension.getName(), value);
                    } else {
                        valueId = member.getId();
                    }
                }
                if (fault != null) {
                    result.getErrorMarkList().add(new ErrorMark(r, c, fault));
                } else {
                    members.put(fieldOf(head.get(c)), valueId);
                }
            }
            if (result.getErrorMarkList().size() == faults && held.add(members.toString())) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
                record.set("relationid", relationId);
                for (Map.Entry<String, Long> member : members.entrySet()) {
                    record.set(member.getKey(), member.getValue());
                }
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        result.setCount(records.size());
        return result;
    }

    /** The field of the entry's column: key "FDIMENSION2" is column FDIMENSION2, field dimension2. */
    private static String fieldOf(String key) {
        return key.substring(1).toLowerCase();
    }
}
