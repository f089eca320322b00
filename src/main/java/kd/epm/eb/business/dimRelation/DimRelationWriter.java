package kd.epm.eb.business.dimRelation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.dimension.dimensionrelation.DimRelationEntry;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.ErrorMark;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteParam;
import kd.epm.eb.common.dimension.dimensionrelation.pojo.RelationWriteResult;

/**
 * Writes the member combinations of a dimension relation that an import read: each row a
 * combination, a column each dimension of the relation (the relation's entry under the column's
 * key), a member's number, or for a dimension related by property a number of the property's
 * values. A combination becomes a record of epm_dimmemberrelation (relationid, members =
 * "Dim=number" pairs joined by "|", as DimensionRelationUtils reads them); one the relation holds
 * already, or that the rows repeat, is written once.
 */
public class DimRelationWriter {

    public static RelationWriteResult execute(RelationWriteParam param) {
        RelationWriteResult result = new RelationWriteResult();
        Long relationId = param.getDimRelation().getId();
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(param.getModelId());
        Set<String> held = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("epm_dimmemberrelation", "members", new QFilter("relationid", "=", relationId).toArray())) {
            held.add(row.getString("members"));
        }
        List<DynamicObject> records = new ArrayList<>();
        List<String[]> dataList = param.getDataList();
        List<String> head = param.getHead();
        for (int r = 0; r < dataList.size(); r++) {
            String[] row = dataList.get(r);
            StringJoiner members = new StringJoiner("|");
            int faults = result.getErrorMarkList().size();
            for (int c = 0; c < head.size(); c++) {
                DimRelationEntry entry = param.getDimRelation().getDimMap().get(head.get(c));
                Dimension dimension = entry == null ? null : modelCache.getDimension(entry.getDimensionId());
                String value = c < row.length && row[c] != null ? row[c].trim() : "";
                String fault = null;
                if (dimension == null) {
                    fault = ResManager.loadKDString("该列不是维度关系的维度。", "DimRelationWriter_0", "epm-eb-business");
                } else if (value.isEmpty()) {
                    fault = ResManager.loadKDString("必填项不能为空。", "DimRelationWriter_1", "epm-eb-business");
                } else if (entry.getPropertyId() != null && entry.getPropertyId() != 0L) {
                    if (!QueryServiceHelper.exists("eb_custompropertyvalue", new QFilter("property", "=", entry.getPropertyId()).and("number", "=", value).toArray())) {
                        fault = String.format(ResManager.loadKDString("属性值%s不存在。", "DimRelationWriter_2", "epm-eb-business"), value);
                    }
                } else if (modelCache.getMember(dimension.getNumber(), entry.getViewId() == null ? 0L : entry.getViewId(), value) == null) {
                    fault = String.format(ResManager.loadKDString("维度%1$s的成员%2$s不存在。", "DimRelationWriter_3", "epm-eb-business"),
                            dimension.getName(), value);
                }
                if (fault != null) {
                    result.getErrorMarkList().add(new ErrorMark(r, c, fault));
                } else {
                    members.add(dimension.getNumber() + "=" + value);
                }
            }
            if (result.getErrorMarkList().size() == faults && held.add(members.toString())) {
                DynamicObject record = BusinessDataServiceHelper.newDynamicObject("epm_dimmemberrelation");
                record.set("relationid", relationId);
                record.set("members", members.toString());
                records.add(record);
            }
        }
        if (!records.isEmpty()) {
            SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        }
        result.setCount(records.size());
        return result;
    }
}
