/*
 * Background task that cancels report scheme assignments. It decodes the model id, record ids,
 * selected row indexes and the assignment record collection from Base64 parameters, then builds
 * one report-process delete request per scheme and assignment row. It deletes the report
 * processes, then the assignment records, then the template sort entries. All of this runs in one
 * new transaction, which is rolled back and the error rethrown on any exception.
 */
package kd.epm.eb.formplugin.reportscheme.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.reportscheme.service.ReportSchemeAssignService;
import kd.epm.eb.business.reportscheme.service.ReportSchemeTemplateSortService;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessAggService;

import org.apache.commons.collections4.CollectionUtils;

public class ReportSchemeCancelAssignTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(ReportSchemeCancelAssignTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // requiresNew gives the task its own transaction. Marking rollback before rethrowing keeps
        // all three deletions from persisting partially.
        try (TXHandle requiresNew = TX.requiresNew("cancelAssign")) {
            try {
                Long modelId = (Long)map.get("modelId");
                // "modelId" must be a Long. The other three parameters must be Base64 strings of
                // the declared types, and the toDeleteRows values index into assignRecordList.
                List<Long> records = (List<Long>) SerializationUtils.deSerializeFromBase64((String)map.get("records"));
                List<Integer> toDeleteRows = (List<Integer>) SerializationUtils.deSerializeFromBase64((String)map.get("toDeleteRows"));
                DynamicObjectCollection assignRecordList = (DynamicObjectCollection) SerializationUtils.deSerializeFromBase64((String)map.get("assignRecordList"));

                List<BaseRptProcessRequest> deleteRptProcessRequest = createDeleteRptProcessRequest(toDeleteRows.toArray(new Integer[0]),
                        modelId, assignRecordList);

                // Every request is tagged with the SCHEME cancel type before deletion.
                deleteRptProcessRequest.forEach(r -> r.setCancelType(BaseRptProcessRequest.CancelType.SCHEME));
                ReportProcessAggService.getInstance().deleteReportProcess(deleteRptProcessRequest, modelId);

                // 删除分配明细
                ReportSchemeAssignService.getInstance().deleteAssignRecord(records);
                // 删除方案模板排序
                ReportSchemeTemplateSortService.getInstance().deleteTemplateSortByRelation(new HashSet<>(records));
            } catch (Exception e) {
                log.error("cancelAssign error: ", e);
                requiresNew.markRollback();
                throw e;
            }
        }
    }

    /**
     * Pairs each selected row's year, version, data type and org view with its scheme's
     * template-org DTOs. For example, rows 0 and 2 of scheme 7 with different years give two maps
     * under 7; scheme 7's templateorg rows become one DTO list, and two requests are built that
     * share that list.
     */
    private List<BaseRptProcessRequest> createDeleteRptProcessRequest(Integer[] rows, Long modelId, DynamicObjectCollection assignRecordList) {

        List<BaseRptProcessRequest> result = new ArrayList<>(16);

        Set<Long> schemeIdSet = new HashSet<>(16);
        Map<Long, List<Map<String, Long>>> schemeAssignMap = new HashMap<>(16);
        for (int row : rows) {
            // Each row must be a valid index into assignRecordList, and its rptscheme2 and orgview
            // must be present, or this throws.
            DynamicObject dynamicObject = assignRecordList.get(row);
            DynamicObject scheme = dynamicObject.getDynamicObject("rptscheme2");
            DynamicObject orgViewObj = scheme.getDynamicObject("orgview");

            long orgViewId = orgViewObj.getLong("id");
            long yearId = dynamicObject.getLong("year.id");
            long versionId = dynamicObject.getLong("version.id");
            long dataTypeId = dynamicObject.getLong("datatype.id");
            long schemeId = scheme.getLong("id");
            schemeIdSet.add(schemeId);

            List<Map<String, Long>> pvdIdMapList = schemeAssignMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            Map<String, Long> pvdIdMap = new HashMap<>(16);

            pvdIdMap.put("year", yearId);
            pvdIdMap.put("version", versionId);
            pvdIdMap.put("datatype", dataTypeId);
            pvdIdMap.put("orgviewid", orgViewId);

            pvdIdMapList.add(pvdIdMap);
        }

        QFilter filter = new QFilter("scheme", "in", schemeIdSet);
        // Loads every templateorg row of all collected schemes in one call, not one call per row.
        Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper.loadFromCache("eb_templateorg",
                filter.toArray());

        Map<Long, List<TemplateEntityDto>> templateEntityDtoMap = new HashMap<>(16);
        for (Map.Entry<Object, DynamicObject> entry : dynamicObjectMap.entrySet()) {
            DynamicObject value = entry.getValue();
            DynamicObject scheme = value.getDynamicObject("scheme");
            long schemeId = scheme.getLong("id");

            DynamicObject template = value.getDynamicObject("template");
            DynamicObject org = value.getDynamicObject("org");
            // Template-org rows missing a template or an org are skipped.
            if (Objects.isNull(template) || Objects.isNull(org)) {
                continue;
            }

            int orgrange = value.getInt("orgrange");
            long templateId = template.getLong("id");
            long orgId = org.getLong("id");

            List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.computeIfAbsent(schemeId, t -> new ArrayList<>(16));
            TemplateEntityDto templateEntityDto = new TemplateEntityDto(templateId, orgId, orgrange);
            // Deleted entity ids from the row's deleteentity entries go on the DTO; repeated ids
            // collapse in the set.
            templateEntityDto.setDeleteEntity(value.getDynamicObjectCollection("deleteentity").stream()
                    .map(x -> x.getLong("entity.id")).collect(Collectors.toSet()));

            templateEntityDtoList.add(templateEntityDto);
        }

        // 封装请求对象
        for (Map.Entry<Long, List<Map<String, Long>>> entry : schemeAssignMap.entrySet()) {
            Long schemeId = entry.getKey();
            List<Map<String, Long>> pvdIdMapList = entry.getValue();

            if (CollectionUtils.isEmpty(pvdIdMapList)) {
                continue;
            }

            for (Map<String, Long> pvdIdMap : pvdIdMapList) {
                Long year = pvdIdMap.get("year");
                Long version = pvdIdMap.get("version");
                Long datatype = pvdIdMap.get("datatype");
                Long orgviewid = pvdIdMap.get("orgviewid");

                List<TemplateEntityDto> templateEntityDtoList = templateEntityDtoMap.get(schemeId);
                // A scheme with no usable template-org rows produces no request for any of its
                // assignment rows.
                if (CollectionUtils.isEmpty(templateEntityDtoList)) {
                    continue;
                }

                BaseRptProcessRequest baseRptProcessRequest = new BaseRptProcessRequest(modelId, orgviewid, year, datatype, version,
                        templateEntityDtoList);
                baseRptProcessRequest.setSchemeId(schemeId);

                result.add(baseRptProcessRequest);
            }
        }
        return result;
    }
}
