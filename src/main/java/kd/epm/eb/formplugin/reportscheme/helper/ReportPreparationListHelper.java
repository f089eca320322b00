package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.templateperm.TemplateUserQueryResult;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTree;
import kd.epm.eb.common.tree.templatecatalog.TemplateCataLogTreeBuilder;

/**
 * The reports of a report scheme (reports by scheme): its templates and organisation ranges
 * (eb_templateorg, through TemplateEntityPermHelper), the organisations the user may read, the
 * reports (eb_reportprocess) of an organisation or of a template in a year, data type and version,
 * and the roots of the page's organisation and template trees.
 */
public class ReportPreparationListHelper {

    private static final String REPORT = "eb_reportprocess";
    private static final String REPORT_FIELDS = "id,template,template.name,entity,entity.number,entity.name,period,datatype,version,status,approvebill";

    private TemplateEntityPermHelper templateEntityPermHelper;

    public void setTemplateEntityPermHelper(TemplateEntityPermHelper templateEntityPermHelper) {
        this.templateEntityPermHelper = templateEntityPermHelper;
    }

    private TemplateEntityPermHelper getTemplateEntityPermHelper() {
        if (templateEntityPermHelper == null) {
            templateEntityPermHelper = new TemplateEntityPermHelper();
        }
        return templateEntityPermHelper;
    }

    /** The organisations of the scheme's ranges that the user may read, in the organisation view. */
    public Set<Long> getEntityTreeIdSet(Long modelId, Long schemeId, Long bizModelId, Long entityViewId) {
        Set<Long> entityIds = getTemplateEntityPermHelper().getEntityPermInScheme(schemeId,
                ModelCacheContext.getOrCreate(modelId), entityViewId);
        Set<Long> readable = DimMembPermHelper.getPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId, bizModelId, entityViewId,
                DimMembPermType.READ, true);
        Set<Long> result = new LinkedHashSet<>(entityIds);
        if (readable != null) {
            result.retainAll(readable);
        }
        return result;
    }

    /** The templates of the scheme. */
    public Set<Long> getTemplateTreeIdSet(Long modelId, Long schemeId) {
        return getTemplateEntityPermHelper().getTemplatePermInScheme(schemeId);
    }

    /** The organisations of a range of an organisation (RangeEnum index) in the view. */
    public Set<Long> parseEntityRangeIdSet(IModelCacheHelper modelCacheHelper, Long entityViewId, long entityId, int range) {
        return getTemplateEntityPermHelper().parseEntityRange(modelCacheHelper, entityViewId, entityId, range);
    }

    /** The reports of the organisation in the year, data type and version, of the templates (all when none are given). */
    public List<ReportProcess> getCurrentEntityAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                Long entityId, Set<Long> templateIds) {
        QFilter filter = reportFilter(modelId, periodId, dataTypeId, versionId).and("entity", "=", entityId);
        if (templateIds != null && !templateIds.isEmpty()) {
            filter.and("template", "in", templateIds);
        }
        return queryReports(modelId, filter);
    }

    /** The reports of the template in the year, data type and version, of the organisations. */
    public List<ReportProcess> getCurrentTemplateAllReportProcess(Long modelId, Long periodId, Long dataTypeId, Long versionId,
                                                                  IModelCacheHelper modelCacheHelper, Long entityViewId, Long schemeId,
                                                                  Long templateId, Set<Long> entityIds) {
        QFilter filter = reportFilter(modelId, periodId, dataTypeId, versionId).and("template", "=", templateId);
        if (entityIds != null) {
            filter.and("entity", "in", entityIds);
        }
        return queryReports(modelId, filter);
    }

    /** Of the organisations, those that have no report of the templates in the year, data type and version. */
    public Set<Long> commitOrgIsAllHaveRpt(Long modelId, Long periodId, Long dataTypeId, Long versionId, IModelCacheHelper modelCacheHelper,
                                           Long entityViewId, Long schemeId, Set<Long> orgIds, Set<Long> templateIds) {
        Set<Long> withoutReport = new LinkedHashSet<>(orgIds);
        QFilter filter = reportFilter(modelId, periodId, dataTypeId, versionId).and("entity", "in", orgIds);
        if (templateIds != null && !templateIds.isEmpty()) {
            filter.and("template", "in", templateIds);
        }
        QueryServiceHelper.query(REPORT, "entity", filter.toArray()).forEach(row -> withoutReport.remove(row.getLong("entity")));
        return withoutReport;
    }

    /**
     * Whether a report of the template may be made for the organisation: the organisation lies in
     * one of the template's ranges ("orgId#range", less the organisations deleted from the range;
     * each range's organisations kept in the cache) and the user may fill the template for it.
     */
    public boolean canAddReportProcess(Map<Long, Set<Map<String, Object>>> templateEntityRangeMap, Long templateId, Long entityId,
                                       IModelCacheHelper modelCacheHelper, Long entityViewId, Map<String, Set<Long>> entityRangeCache,
                                       TemplateUserQueryResult userTemplatePermDetails) {
        if (userTemplatePermDetails != null && !userTemplatePermDetails.hasPerm(templateId, entityId)) {
            return false;
        }
        Set<Map<String, Object>> ranges = templateEntityRangeMap == null ? null : templateEntityRangeMap.get(templateId);
        if (ranges == null) {
            return false;
        }
        for (Map<String, Object> range : ranges) {
            String key = String.valueOf(range.get("range"));
            String[] orgRange = key.split("#");
            Set<Long> entities = entityRangeCache.computeIfAbsent(key, k -> parseEntityRangeIdSet(modelCacheHelper, entityViewId,
                    Long.parseLong(orgRange[0]), Integer.parseInt(orgRange[1])));
            Object deleted = range.get("deleteentity");
            if (entities.contains(entityId) && !(deleted instanceof Set && ((Set<?>) deleted).contains(entityId))) {
                return true;
            }
        }
        return false;
    }

    /** The root of the organisation tree: the organisation dimension's root in the view. */
    public TreeNode getEntityRootNode(IModelCacheHelper modelCacheHelper, Long entityViewId) {
        Member root = modelCacheHelper.getRootMember(SysDimensionEnum.Entity.getNumber(), entityViewId);
        if (root == null) {
            return null;
        }
        TreeNode node = new TreeNode(null, String.valueOf(root.getId()), root.getName());
        node.setIsOpened(true);
        return node;
    }

    /** The root of the template tree: the model's root template catalogue with its catalogues below. */
    public TreeNode getTemplateRootNode(Long modelId) {
        TemplateCataLogTree root = TemplateCataLogTreeBuilder.getTemplateCataTree(modelId, getClass().getName());
        return root == null ? null : catalogNode(root, null);
    }

    private static TreeNode catalogNode(TemplateCataLogTree catalog, String parentId) {
        TreeNode node = new TreeNode(parentId, String.valueOf(catalog.getId()), catalog.getName());
        List<TreeNode> children = new ArrayList<>();
        for (TemplateCataLogTree child : catalog.getChildren()) {
            children.add(catalogNode(child, node.getId()));
        }
        if (!children.isEmpty()) {
            node.setChildren(children);
        }
        return node;
    }

    private static QFilter reportFilter(Long modelId, Long periodId, Long dataTypeId, Long versionId) {
        return new QFilter("model", "=", modelId).and("period", "=", periodId).and("datatype", "=", dataTypeId).and("version", "=", versionId);
    }

    private static List<ReportProcess> queryReports(Long modelId, QFilter filter) {
        List<ReportProcess> reports = new ArrayList<>(16);
        Set<Long> seen = new HashSet<>(16);
        for (DynamicObject row : QueryServiceHelper.query(REPORT, REPORT_FIELDS, filter.toArray())) {
            if (!seen.add(row.getLong("id"))) {
                continue;
            }
            ReportProcess report = new ReportProcess(modelId, row.getLong("template"), row.getLong("entity"), row.getLong("period"),
                    row.getLong("datatype"), row.getLong("version"), new StringBuilder());
            report.setId(row.getLong("id"));
            report.setTemplateName(row.getString("template.name"));
            report.setEntityNumber(row.getString("entity.number"));
            report.setEntityName(row.getString("entity.name"));
            report.setStatus(row.getString("status"));
            report.setApproveBillId(row.getLong("approvebill"));
            reports.add(report);
        }
        return reports;
    }
}
