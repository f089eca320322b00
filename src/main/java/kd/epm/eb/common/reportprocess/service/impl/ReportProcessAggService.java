package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;

/**
 * 编制实例的按请求查询
 */
public class ReportProcessAggService {
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** 各请求中每个模板与组织的实例 */
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> requests) {
        List<ReportProcess> result = new ArrayList<>();
        if (requests == null) {
            return result;
        }
        ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getTemplateEntities()) {
                QFilter filter = new QFilter("model", "=", request.getModelId())
                        .and(new QFilter("period", "=", request.getPeriodId()))
                        .and(new QFilter("datatype", "=", request.getDataTypeId()))
                        .and(new QFilter("version", "=", request.getVersionId()))
                        .and(new QFilter("template", "=", dto.getTemplateId()))
                        .and(new QFilter("entity", "=", dto.getEntityId()));
                result.addAll(service.getReportProcessDynamicList(filter));
            }
        }
        return result;
    }

    /** 按组合建索引 */
    public Map<ReportProcess, ReportProcess> convertReportProcessListToCombinationMap(List<ReportProcess> processes) {
        return ReportProcessServiceImpl.getInstance().convertReportProcessListToCombinationMap(processes);
    }

    /**
     * Cancels what the requests assigned: the requests' report processes lose their quote by the
     * request's source (a SCHEME cancel: the report scheme; a TASK cancel: any task), entities in
     * a template's deleted entities excepted; a report process that nothing quotes any more is
     * deleted. Reads and writes eb_reportprocessquote (see ReportProcessQuoteService) and
     * eb_reportprocess.
     */
    public void deleteReportProcess(List<BaseRptProcessRequest> requests, Long modelId) {
        if (requests == null || requests.isEmpty()) {
            return;
        }
        Set<Long> touched = new HashSet<>();
        ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
        for (BaseRptProcessRequest request : requests) {
            Set<Long> processIds = new HashSet<>();
            for (TemplateEntityDto dto : request.getTemplateEntities()) {
                if (dto.getDeleteEntity() != null && dto.getDeleteEntity().contains(dto.getEntityId())) {
                    continue;
                }
                QFilter filter = new QFilter("model", "=", modelId != null ? modelId : request.getModelId())
                        .and(new QFilter("period", "=", request.getPeriodId()))
                        .and(new QFilter("datatype", "=", request.getDataTypeId()))
                        .and(new QFilter("version", "=", request.getVersionId()))
                        .and(new QFilter("template", "=", dto.getTemplateId()))
                        .and(new QFilter("entity", "=", dto.getEntityId()));
                for (ReportProcess process : service.getReportProcessDynamicList(filter)) {
                    processIds.add(process.getId());
                }
            }
            if (processIds.isEmpty()) {
                continue;
            }
            QFilter quoteFilter = new QFilter("reportprocess", "in", processIds);
            if (request.getCancelType() == BaseRptProcessRequest.CancelType.TASK) {
                quoteFilter.and(new QFilter("processtype", "=", ProcessTypeEnum.TASK.getNumber()));
            } else {
                quoteFilter.and(new QFilter("processtype", "=", ProcessTypeEnum.REPORT.getNumber()));
                if (request.getSchemeId() != null) {
                    quoteFilter.and(new QFilter("sourceid", "=", request.getSchemeId()));
                }
            }
            DeleteServiceHelper.delete("eb_reportprocessquote", quoteFilter.toArray());
            touched.addAll(processIds);
        }
        if (touched.isEmpty()) {
            return;
        }
        Set<Long> stillQuoted = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocessquote", "reportprocess",
                new QFilter("reportprocess", "in", touched).toArray())) {
            stillQuoted.add(row.getLong("reportprocess"));
        }
        touched.removeAll(stillQuoted);
        if (!touched.isEmpty()) {
            DeleteServiceHelper.delete("eb_reportprocess", new QFilter("id", "in", touched).toArray());
        }
    }
}
