/*
 * Reads, creates, cancels and restates report processes (eb_reportprocess) for batches of
 * requests, with each request fanning out to its template and organisation pairs. Creation writes
 * a process for each organisation in the range when none exists yet, then a quote row for each
 * assigning scheme. Cancellation deletes the matching quotes and then deletes any process left
 * without a quote, so eb_reportprocessquote works as a reference count.
 * createReportProcessBySchemeAssign builds requests from scheme assignments and passes them to
 * saveReportProcess, and single-process lookups go through the ReportProcessServiceImpl singleton.
 */
package kd.epm.eb.common.reportprocess.service.impl;

import kd.epm.eb.common.reportprocess.entity.request.UpdateRptProcessStatusRequest;
import java.util.Date;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.TemplateEntityDto;
import kd.epm.eb.common.reportprocess.entity.request.BaseRptProcessRequest;
import kd.epm.eb.common.reportprocess.helper.MemberHelper;
import kd.epm.eb.common.reportprocess.helper.SchemeRecordDeleteEntityHelper;

/**
 * 编制实例的按请求查询
 */
public class ReportProcessAggService {
    /**
     * A single shared instance; the class keeps no other fields, so every method works only from
     * its arguments and the database.
     */
    private static final ReportProcessAggService INSTANCE = new ReportProcessAggService();

    public static ReportProcessAggService getInstance() {
        return INSTANCE;
    }

    /** 各请求中每个模板与组织的实例 */
    public List<ReportProcess> getReportProcessList(List<BaseRptProcessRequest> requests) {
        List<ReportProcess> result = new ArrayList<>();
        // A null list gives an empty result, and a request with no pairs adds nothing.
        if (requests == null) {
            return result;
        }
        ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getTemplateEntities()) {
                // One query runs per pair, on all six keys. The entity range is not used here, so
                // only the pair's own organisation is matched.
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
                // A pair whose own organisation is in its deleted set is skipped entirely, so its
                // process keeps every quote.
                if (dto.getDeleteEntity() != null && dto.getDeleteEntity().contains(dto.getEntityId())) {
                    continue;
                }
                // The modelId argument takes precedence over the request's model when it is given.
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
            // A request that matched no process deletes no quotes.
            if (processIds.isEmpty()) {
                continue;
            }
            QFilter quoteFilter = new QFilter("reportprocess", "in", processIds);
            // A TASK cancel matches task quotes from any source. Every other cancel, null
            // included, matches report quotes, limited to the request's scheme when one is set and
            // otherwise covering every scheme.
            if (request.getCancelType() == BaseRptProcessRequest.CancelType.TASK) {
                quoteFilter.and(new QFilter("processtype", "=", ProcessTypeEnum.TASK.getNumber()));
            } else {
                quoteFilter.and(new QFilter("processtype", "=", ProcessTypeEnum.REPORT.getNumber()));
                if (request.getSchemeId() != null) {
                    quoteFilter.and(new QFilter("sourceid", "=", request.getSchemeId()));
                }
            }
            DeleteServiceHelper.delete("eb_reportprocessquote", quoteFilter.toArray());
            // Touched processes are collected across all requests, so the check for unquoted
            // processes runs only once, at the end.
            touched.addAll(processIds);
        }
        if (touched.isEmpty()) {
            return;
        }
        // Runs after all quote deletions. A touched process still quoted by anything, task or
        // scheme, survives; for example, a process quoted by scheme A and by a task remains after
        // A is cancelled.
        Set<Long> stillQuoted = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("eb_reportprocessquote", "reportprocess",
                new QFilter("reportprocess", "in", touched).toArray())) {
            stillQuoted.add(row.getLong("reportprocess"));
        }
        touched.removeAll(stillQuoted);
        if (!touched.isEmpty()) {
            // Only processes with no quote left are deleted, all in one call by id.
            DeleteServiceHelper.delete("eb_reportprocess", new QFilter("id", "in", touched).toArray());
        }
    }

    /**
     * Makes the report processes of the requests: for each template and each organisation of its
     * range in the request's view (disabled members, the template's deleted entities and, where the
     * config limits the template's organisations, those outside them left out) a process
     * (eb_reportprocess, unprepared) for the period, data type and version, unless it has one. Each
     * process is quoted (eb_reportprocessquote) by the schemes that assign it: the request's scheme,
     * else the schemes whose template rows (eb_templateorg) give the template to the organisation;
     * with the scheme's assignment (eb_schemeassign) for the period, version and data type, and the view.
     */
    public void saveReportProcess(List<BaseRptProcessRequest> requests, Long modelId, ReportProcessConfig config) {
        if (requests == null || requests.isEmpty()) {
            return;
        }
        // One model cache serves every request, and member lookups use the modelId argument rather
        // than each request's own model.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        ReportProcessServiceImpl service = ReportProcessServiceImpl.getInstance();
        List<DynamicObject> quotes = new ArrayList<>();
        for (BaseRptProcessRequest request : requests) {
            for (TemplateEntityDto dto : request.getTemplateEntities()) {
                // The limit applies per template. A null config, map or entry means no limit,
                // while an empty set rejects every organisation.
                Set<Long> limit = config == null || config.getTemplateOrgIds() == null ? null : config.getTemplateOrgIds().get(dto.getTemplateId());
                Set<Long> sources = new LinkedHashSet<>();
                // A set scheme id is the only source. Otherwise, each scheme whose eb_templateorg
                // row gives this template to this exact organisation quotes the process; if none
                // is found, the process is still made but has no quote.
                if (request.getSchemeId() != null) {
                    sources.add(request.getSchemeId());
                } else {
                    for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "scheme", new QFilter("template", "=", dto.getTemplateId())
                            .and(new QFilter("org", "=", dto.getEntityId())).toArray())) {
                        sources.add(row.getLong("scheme"));
                    }
                }
                // A null range falls back to the index of RangeEnum.ONLY.
                for (Member member : MemberHelper.getEntityMemberByView(modelCache, request.getViewId(), dto.getEntityId(),
                        dto.getEntityRange() == null ? RangeEnum.ONLY.getIndex() : dto.getEntityRange())) {
                    // Disabled members, members in the deleted set and, under a config limit,
                    // members outside it get neither a process nor a quote.
                    if (member.isDisable() || (dto.getDeleteEntity() != null && dto.getDeleteEntity().contains(member.getId()))
                            || (limit != null && !limit.contains(member.getId()))) {
                        continue;
                    }
                    // An existing process with the same six keys is reused, so repeated calls do
                    // not create a second process.
                    ReportProcess process = service.getReportProcess(modelId, dto.getTemplateId(), member.getId(), request.getPeriodId(),
                            request.getDataTypeId(), request.getVersionId());
                    Long processId;
                    if (process == null) {
                        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ReportProcessServiceImpl.ENTITY);
                        row.set("model", modelId);
                        row.set("template", dto.getTemplateId());
                        row.set("entity", member.getId());
                        row.set("period", request.getPeriodId());
                        row.set("datatype", request.getDataTypeId());
                        row.set("version", request.getVersionId());
                        row.set("status", BgTaskStateEnum.UNPREPARED.getNumber());
                        // The new process is saved at once, so its id can be read back for the
                        // quotes below.
                        SaveServiceHelper.save(new DynamicObject[]{row});
                        processId = row.getLong("id");
                    } else {
                        processId = process.getId();
                    }
                    for (Long schemeId : sources) {
                        // The assignment is matched on scheme, model, year (taken from the period
                        // id), version and data type; when none exists, the quote records 0 as its
                        // second source.
                        DynamicObject assign = QueryServiceHelper.queryOne("eb_schemeassign", "id", new QFilter("scheme", "=", schemeId)
                                .and(new QFilter("model", "=", modelId)).and(new QFilter("year", "=", request.getPeriodId()))
                                .and(new QFilter("version", "=", request.getVersionId())).and(new QFilter("datatype", "=", request.getDataTypeId())).toArray());
                        long assignId = assign == null ? 0L : assign.getLong("id");
                        QFilter quoted = new QFilter("reportprocess", "=", processId).and(new QFilter("processtype", "=", ProcessTypeEnum.REPORT.getNumber()))
                                .and(new QFilter("sourceid", "=", schemeId)).and(new QFilter("sourceid2", "=", assignId));
                        // A report quote already stored for the same process, scheme and
                        // assignment is not written again.
                        if (QueryServiceHelper.exists("eb_reportprocessquote", quoted.toArray())) {
                            continue;
                        }
                        DynamicObject quote = BusinessDataServiceHelper.newDynamicObject("eb_reportprocessquote");
                        quote.set("model", modelId);
                        quote.set("reportprocess", processId);
                        quote.set("processtype", ProcessTypeEnum.REPORT.getNumber());
                        quote.set("sourceid", schemeId);
                        quote.set("sourceid2", assignId);
                        // The third source holds the request's view id.
                        quote.set("sourceid3", request.getViewId());
                        quotes.add(quote);
                    }
                }
            }
        }
        // All quotes are saved in one batch after every process exists.
        SaveServiceHelper.save(quotes.toArray(new DynamicObject[0]));
    }

    /**
     * Makes the report processes of scheme assignments (eb_schemeassign: scheme, year, version,
     * data type): the templates the scheme gives its organisations (eb_templateorg rows of the
     * default template type, with their deleted entities), in the scheme's organisation view
     * (eb_rptscheme orgview).
     */
    public void createReportProcessBySchemeAssign(Long modelId, Set<Long> assignIds) {
        if (assignIds == null || assignIds.isEmpty()) {
            return;
        }
        List<BaseRptProcessRequest> requests = new ArrayList<>();
        for (DynamicObject assign : QueryServiceHelper.query("eb_schemeassign", "id,scheme,year,version,datatype",
                new QFilter("id", "in", assignIds).toArray())) {
            long schemeId = assign.getLong("scheme");
            DynamicObject scheme = QueryServiceHelper.queryOne("eb_rptscheme", "orgview", new QFilter("id", "=", schemeId).toArray());
            // Assignments whose scheme is missing or has no organisation view produce no request.
            if (scheme == null || scheme.getLong("orgview") == 0L) {
                continue;
            }
            // A template type of "0", or a single space, counts as the default type; rows of any
            // other type are left out.
            QFilter filter = new QFilter("scheme", "=", schemeId)
                    .and(new QFilter("templatetype", "=", "0").or(new QFilter("templatetype", "=", " ")));
            DynamicObjectCollection rows = QueryServiceHelper.query("eb_templateorg", "id,template,org,orgrange", filter.toArray());
            // The eb_templateorg row ids are the record ids that deleted organisations are
            // attached to, so each row gets its own deleted set, or null when it has none.
            Map<Long, Set<Long>> deleted = SchemeRecordDeleteEntityHelper.queryDeleteEntityByRecordId(
                    rows.stream().map(row -> (Object) row.getLong("id")).collect(Collectors.toList()));
            List<TemplateEntityDto> dtos = new ArrayList<>(rows.size());
            for (DynamicObject row : rows) {
                // Rows whose template or organisation is 0 are skipped.
                if (row.getLong("template") == 0L || row.getLong("org") == 0L) {
                    continue;
                }
                TemplateEntityDto dto = new TemplateEntityDto(row.getLong("template"), row.getLong("org"), row.getInt("orgrange"));
                dto.setDeleteEntity(deleted.get(row.getLong("id")));
                dtos.add(dto);
            }
            // The assignment's year becomes the request's period.
            BaseRptProcessRequest request = new BaseRptProcessRequest(modelId, scheme.getLong("orgview"), assign.getLong("year"),
                    assign.getLong("datatype"), assign.getLong("version"), dtos);
            // Setting the scheme id makes saveReportProcess quote by this scheme alone instead of
            // looking up eb_templateorg again.
            request.setSchemeId(schemeId);
            requests.add(request);
        }
        // The requests from all assignments are saved together, with no organisation limit.
        saveReportProcess(requests, modelId, null);
    }

    /**
     * Sets the state of the reports of the request (its templates for the organisation in the year,
     * data type and version), with the date of the change and, when given, the bill they are in.
     */
    public void updateReportProcessStatus(UpdateRptProcessStatusRequest request) {
        // Only the organisation itself is matched; no range is applied.
        QFilter filter = new QFilter("model", "=", request.getModelId()).and("entity", "=", request.getEntityId())
                .and("period", "=", request.getPeriodId()).and("datatype", "=", request.getDataTypeId()).and("version", "=", request.getVersionId());
        // With no template ids, every template of the organisation is updated.
        if (request.getTemplateIds() != null && !request.getTemplateIds().isEmpty()) {
            filter.and("template", "in", request.getTemplateIds());
        }
        // Full objects are loaded, not query rows, so they can be changed and saved back.
        DynamicObject[] reports = BusinessDataServiceHelper.load("eb_reportprocess", "id,status,modifydate,approvebill", filter.toArray());
        for (DynamicObject report : reports) {
            report.set("status", request.getState().getNumber());
            // The request's date is used when it is set, otherwise the current time.
            report.set("modifydate", request.getModifyDate() == null ? new Date() : request.getModifyDate());
            // A bill id of 0 keeps each report's current bill.
            if (request.getApproveBillId() != 0L) {
                report.set("approvebill", request.getApproveBillId());
            }
        }
        // Nothing is saved when no report matches.
        if (reports.length > 0) {
            SaveServiceHelper.save(reports);
        }
    }
}
