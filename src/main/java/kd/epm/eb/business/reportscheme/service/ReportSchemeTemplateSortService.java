package kd.epm.eb.business.reportscheme.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;

/**
 * The order of templates in a report scheme or in one of its assignments
 * (eb_templatesort_scheme: relation = scheme or assignment id, template, seq).
 */
public class ReportSchemeTemplateSortService {
    private static final String ENTITY = "eb_templatesort_scheme";

    private static final ReportSchemeTemplateSortService INSTANCE = new ReportSchemeTemplateSortService();

    public static ReportSchemeTemplateSortService getInstance() {
        return INSTANCE;
    }

    /** Copies the template order of a scheme onto one assignment. */
    public void copyTemplateSort(Long schemeId, Long assignId) {
        copyTemplateSort(schemeId, Collections.singleton(assignId));
    }

    /** Copies the template order of a scheme onto assignments, replacing theirs. */
    public void copyTemplateSort(Long schemeId, Set<Long> assignIds) {
        if (assignIds == null || assignIds.isEmpty()) {
            return;
        }
        deleteTemplateSortByRelation(assignIds);
        DynamicObjectCollectionHolder source = new DynamicObjectCollectionHolder(schemeId);
        List<DynamicObject> rows = new ArrayList<>(16);
        for (Long assignId : assignIds) {
            for (DynamicObject sort : source.rows) {
                DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
                row.set("relation", assignId);
                row.set("template", sort.getLong("template"));
                row.set("seq", sort.getInt("seq"));
                rows.add(row);
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    public void deleteTemplateSortByRelation(Set<Long> relationIds) {
        if (relationIds != null && !relationIds.isEmpty()) {
            DeleteServiceHelper.delete(ENTITY, new QFilter("relation", "in", relationIds).toArray());
        }
    }

    /** Template id -> position, for the given templates that have one. */
    public Map<Long, Integer> getTemplateSortMap(Long relationId, Set<Long> templateIds) {
        Map<Long, Integer> result = new HashMap<>(16);
        for (DynamicObject sort : new DynamicObjectCollectionHolder(relationId).rows) {
            long templateId = sort.getLong("template");
            if (templateIds == null || templateIds.contains(templateId)) {
                result.put(templateId, sort.getInt("seq"));
            }
        }
        return result;
    }

    /** The given templates, sorted ones first in their order, the others after. */
    public List<Long> getTemplateIdsBySort(Long relationId, Collection<Long> templateIds) {
        Map<Long, Integer> sortMap = getTemplateSortMap(relationId, null);
        List<Long> result = new ArrayList<>(templateIds);
        result.sort((a, b) -> Integer.compare(sortMap.getOrDefault(a, Integer.MAX_VALUE), sortMap.getOrDefault(b, Integer.MAX_VALUE)));
        return result;
    }

    /** Sorts the reports of an export by the template order of their assignment. */
    public void sortTemplateForExport(List<ReportProcess> reports, Set<Long> templateIds, Long relationId) {
        if (reports == null || reports.size() < 2) {
            return;
        }
        Map<Long, Integer> sortMap = getTemplateSortMap(relationId, templateIds);
        reports.sort((a, b) -> Integer.compare(sortMap.getOrDefault(a.getTemplateId(), Integer.MAX_VALUE),
                sortMap.getOrDefault(b.getTemplateId(), Integer.MAX_VALUE)));
    }

    /** The sort rows of one scheme or assignment, by position. */
    private static final class DynamicObjectCollectionHolder {
        private final List<DynamicObject> rows;

        DynamicObjectCollectionHolder(Long relationId) {
            rows = relationId == null ? Collections.emptyList()
                    : QueryServiceHelper.query(ENTITY, "template,seq", new QFilter("relation", "=", relationId).toArray(), "seq");
        }
    }
}
