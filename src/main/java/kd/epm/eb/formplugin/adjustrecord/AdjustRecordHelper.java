package kd.epm.eb.formplugin.adjustrecord;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.adjrecord.AdjustRecordParam;
import kd.epm.eb.common.adjrecord.AdjustSaveDto;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.olapdao.BGCell;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.olap.service.request.SaveRequest;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.spreadmanager.IEbSpreadManager;

/**
 * The adjust records of report cells: what was changed in a cell, kept per page and report
 * ("pageId#reportProcessId", AdjustRecordCacheHelper) until the report is saved; then stored as
 * eb_adjustrecord (model, template, reportprocess, adjdimensionjson, beforeamount, lateramount,
 * remark, creator, createdate).
 */
public class AdjustRecordHelper {

    /** The key of a cell: its member of each dimension, in the dimensions' order. */
    public static MembersKey getMembersKey(Map<String, String> memberMap, List<Dimension> dimensions) {
        Object[] members = new Object[dimensions.size()];
        for (int i = 0; i < members.length; i++) {
            members[i] = memberMap.get(dimensions.get(i).getNumber());
        }
        return new MembersKey(members);
    }

    /** Keeps the change of a cell: its value before the first change and its value now. */
    public static void saveAdjCellsCache(String cacheKey, String posStr, String memberJson, Object oldValue, Object newValue) {
        List<AdjustSaveDto> records = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        if (records == null) {
            records = new ArrayList<>();
        }
        AdjustSaveDto record = null;
        for (AdjustSaveDto cached : records) {
            if (memberJson.equals(cached.getAdjdimensionjson())) {
                record = cached;
                break;
            }
        }
        if (record == null) {
            record = new AdjustSaveDto();
            record.setAdjdimensionjson(memberJson);
            record.setData(oldValue);
            records.add(record);
        }
        record.setPosStr(posStr);
        record.setLateramount(newValue);
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, records);
    }

    /** The cells whose members changed (maps of "posStr" and "memberJson"): their kept changes lose the position. */
    public static void saveAdjCellsCache(String cacheKey, List<Map<String, Object>> updateMembers) {
        List<AdjustSaveDto> records = AdjustRecordCacheHelper.getAdjustRecordCache(cacheKey);
        if (records == null) {
            return;
        }
        for (AdjustSaveDto record : records) {
            for (Map<String, Object> moved : updateMembers) {
                if (record.getPosStr() != null && record.getPosStr().equals(moved.get("posStr"))
                        && record.getAdjdimensionjson().equals(moved.get("memberJson"))) {
                    record.setPosStr("");
                }
            }
        }
        AdjustRecordCacheHelper.saveAdjustRecordCache(cacheKey, records);
    }

    /** Stores the kept changes of the cells that the save wrote (one eb_adjustrecord each); an import keeps none. */
    public static void saveAdjustRecords(ITemplateModel templateModel, List<AdjustSaveDto> records, Collection<SaveRequest> requests,
            Long reportProcessId, boolean isImport) {
        if (isImport || records == null || records.isEmpty() || requests == null) {
            return;
        }
        List<String> saved = new ArrayList<>();
        for (SaveRequest request : requests) {
            for (BGCell cell : request.getDatas()) {
                saved.add(JSON.toJSONString(new TreeMap<>(cell.getMemberMap())));
            }
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (AdjustSaveDto record : records) {
            Map<String, String> members = JSON.parseObject(record.getAdjdimensionjson(), TreeMap.class);
            if (!saved.contains(JSON.toJSONString(new TreeMap<>(members)))) {
                continue;
            }
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eb_adjustrecord");
            row.set("model", templateModel.getModelId());
            row.set("template", templateModel.getTemplateIdLong());
            row.set("reportprocess", reportProcessId);
            row.set("adjdimensionjson", record.getAdjdimensionjson());
            row.set("beforeamount", record.getData() == null ? null : record.getData().toString());
            row.set("lateramount", record.getLateramount() == null ? null : record.getLateramount().toString());
            row.set("remark", record.getAdjRemark());
            row.set("creator", UserUtils.getUserId());
            row.set("createdate", new Date());
            rows.add(row);
        }
        if (!rows.isEmpty()) {
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        }
    }

    /** After the records were stored, the changes kept for the report's page are dropped. */
    public static void saveAdjusts(List<AdjustSaveDto> records, ITemplateModel templateModel, IEbSpreadManager spreadManager,
            IModelCacheHelper modelCacheHelper, AbstractReportPlugin reportPlugin) {
        AdjustRecordCacheHelper.clearCache(reportPlugin.getView().getPageId() + "#" + reportPlugin.getProcessId());
    }

    /** The parameter of the adjust record page after a save of the report. */
    public static AdjustRecordParam buildAdjParam(AbstractReportPlugin reportPlugin, String pageModel, boolean showAll, Map<String, String> rowColMaps) {
        return new AdjustRecordParam();
    }
}
