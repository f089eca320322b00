package kd.epm.eb.common.reportprocess.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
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
}
