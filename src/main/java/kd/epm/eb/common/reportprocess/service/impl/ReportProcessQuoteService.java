package kd.epm.eb.common.reportprocess.service.impl;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;

/**
 * Where report processes come from (tasks or report schemes). Reads eb_reportprocessquote: model,
 * reportprocess, processtype (ProcessTypeEnum number), sourceid, sourceid2, sourceid3 (see
 * ReportProcessQuote for what each source is).
 */
public class ReportProcessQuoteService {

    private static final String ENTITY = "eb_reportprocessquote";
    private static final String FIELDS = "reportprocess,processtype,sourceid,sourceid2,sourceid3";

    private static final ReportProcessQuoteService INSTANCE = new ReportProcessQuoteService();

    public static ReportProcessQuoteService getInstance() {
        return INSTANCE;
    }

    /** The quotes of a report process, by process type; empty when nothing quotes it. */
    public Map<ProcessTypeEnum, Set<ReportProcessQuote>> getReportProcessQuote(Long reportProcessId, Long modelId) {
        Map<ProcessTypeEnum, Set<ReportProcessQuote>> result = new EnumMap<>(ProcessTypeEnum.class);
        if (reportProcessId == null) {
            return result;
        }
        QFilter filter = new QFilter("reportprocess", "=", reportProcessId);
        if (modelId != null && modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, FIELDS, filter.toArray())) {
            ProcessTypeEnum type = ProcessTypeEnum.getProcessTypeByNumber(row.getString("processtype"));
            if (type == null) {
                continue;
            }
            result.computeIfAbsent(type, k -> new LinkedHashSet<>()).add(new ReportProcessQuote(type,
                    row.getLong("reportprocess"), row.getLong("sourceid"), row.getLong("sourceid2"),
                    row.getLong("sourceid3")));
        }
        return result;
    }

    /**
     * The process type and process id (source 2: task process or scheme assignment) of the first
     * quote of a report process; null when nothing quotes it.
     */
    public Pair<ProcessTypeEnum, Long> getReportProcessTypeAndProcessId(Long reportProcessId, Long modelId) {
        for (Set<ReportProcessQuote> quotes : getReportProcessQuote(reportProcessId, modelId).values()) {
            for (ReportProcessQuote quote : quotes) {
                return Pair.of(quote.getProcessTypeEnum(), quote.getSourceId2());
            }
        }
        return null;
    }

    /** Of the given report processes, those quoted by a process of the given type. */
    public Set<Long> filterReportProcessByProcessType(Collection<Long> reportProcessIds, ProcessTypeEnum processType,
                                                      Long modelId) {
        Set<Long> result = new HashSet<>();
        if (reportProcessIds == null || reportProcessIds.isEmpty() || processType == null) {
            return result;
        }
        QFilter filter = new QFilter("reportprocess", "in", reportProcessIds)
                .and(new QFilter("processtype", "=", processType.getNumber()));
        if (modelId != null && modelId != 0L) {
            filter.and(new QFilter("model", "=", modelId));
        }
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "reportprocess", filter.toArray())) {
            result.add(row.getLong("reportprocess"));
        }
        return result;
    }
}
