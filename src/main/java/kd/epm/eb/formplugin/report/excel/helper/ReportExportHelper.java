package kd.epm.eb.formplugin.report.excel.helper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.ProcessTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarUtil;

/**
 * The page dimensions of the reports that are exported or imported as workbooks: their members
 * (the defaults chosen, else the first of each page dimension's range) and their order on the sheet
 * (the order of the model's dimensions, the same for the export and the import).
 */
public class ReportExportHelper {

    private static final ReportExportHelper INSTANCE = new ReportExportHelper();

    public static ReportExportHelper getInstance() {
        return INSTANCE;
    }

    /** The template's model with its base information; null for an unknown template. */
    public ITemplateModel getTemplateModel(Long templateId) {
        return templateId == null ? null : TemplateModelHelper.getTemplateModel(String.valueOf(templateId), true).getKey();
    }

    /** The ids of the default members (dimension to member number) in the dimensions' views; members not found are left out. */
    public Map<String, Long> getDefaultDimMemberIdMap(Map<String, String> defaultDimMemberMap, IModelCacheHelper modelCacheHelper, Map<String, Long> dimensionView) {
        Map<String, Long> ids = new LinkedHashMap<>(16);
        if (defaultDimMemberMap == null) {
            return ids;
        }
        for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
            Member member = modelCacheHelper.getMember(entry.getKey(), dimensionView == null ? null : dimensionView.get(entry.getKey()), entry.getValue());
            if (member != null) {
                ids.put(entry.getKey(), member.getId());
            }
        }
        return ids;
    }

    /** The page dimensions in the order of the model's dimensions. */
    public List<IPageDimensionEntry> sortPageDimList(List<IPageDimensionEntry> pagemembentry) {
        List<IPageDimensionEntry> sorted = new ArrayList<>(pagemembentry == null ? new ArrayList<>() : pagemembentry);
        sorted.sort(Comparator.comparingInt(entry -> dimensionSeq(entry.getDimension() == null ? null : entry.getDimension().getNumber())));
        return sorted;
    }

    /** The default members (dimension to member number) of the page dimensions, in the order of sortPageDimList. */
    public Map<String, String> sortPageDimMap(Map<String, String> defaultDimMemberMap, List<IPageDimensionEntry> pagemembentry) {
        Map<String, String> sorted = new LinkedHashMap<>(16);
        if (defaultDimMemberMap == null) {
            return sorted;
        }
        for (IPageDimensionEntry entry : sortPageDimList(pagemembentry)) {
            String dimNumber = entry.getDimension() == null ? null : entry.getDimension().getNumber();
            if (defaultDimMemberMap.containsKey(dimNumber)) {
                sorted.put(dimNumber, defaultDimMemberMap.get(dimNumber));
            }
        }
        return sorted;
    }

    /** The members each page dimension of the template offers (its ranges resolved, a variable by the process's value), the organisation's in its view. */
    public Map<String, List<Member>> getDimSelectMembersMap(IFormView view, Long modelId, ProcessTypeEnum processType, Long processId,
                                                          IModelCacheHelper modelCacheHelper, ITemplateModel templateModel, Long templateId, Long entityViewId) {
        Map<String, List<Member>> members = new LinkedHashMap<>(16);
        Map<String, Map<String, String>> varValues = TemplateVarUtil.isVarTemplate(templateModel)
                ? ReportVarUtil.getVarValues(processType == null ? null : processType.getNumber(), modelId, processId, null) : null;
        for (IPageDimensionEntry entry : sortPageDimList(templateModel.getPagemembentry())) {
            if (entry.getDimension() == null) {
                continue;
            }
            String dimNumber = entry.getDimension().getNumber();
            Long viewId = SysDimensionEnum.Entity.getNumber().equals(dimNumber) ? entityViewId : templateModel.getDimemsionViews().get(dimNumber);
            List<Member> dimMembers = members.computeIfAbsent(dimNumber, k -> new ArrayList<>());
            for (IDimensionMember dimensionMember : entry.getMembers()) {
                List<Member> found = modelCacheHelper.getMember(dimNumber, viewId,
                        ReportVarUtil.getRealDimByVar(modelId, dimensionMember.getNumber(), dimNumber, varValues), dimensionMember.getScope());
                if (found != null) {
                    found.stream().filter(m -> !dimMembers.contains(m)).forEach(dimMembers::add);
                }
            }
        }
        return members;
    }

    /**
     * The members of the page dimensions (dimension to member number) with which a report is
     * exported: the organisation of the report, the default member chosen for a dimension when the
     * dimension's range offers it, else the range's first member; kept for the template in the map
     * of all reports' page members. A page dimension that offers no member is refused.
     */
    public Map<String, String> getDimMemberNumberMap(IFormView view, Map<Long, Map<String, String>> allPageDimMemberMap,
                                                     Map<String, Long> defaultDimensionNumberIdMap, Long modelId, long periodId,
                                                     ProcessTypeEnum processType, Long processId, Long reportProcessId, Long templateId,
                                                     long entityId, String orgNumber, long entityViewId, Map<String, String> sysCurVarMember) {
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
        ITemplateModel templateModel = getTemplateModel(templateId);
        Map<String, String> dimMembers = new LinkedHashMap<>(16);
        if (templateModel == null) {
            return dimMembers;
        }
        Map<String, List<Member>> selectMembers = getDimSelectMembersMap(view, modelId, processType, processId, modelCacheHelper,
                templateModel, templateId, entityViewId);
        for (Map.Entry<String, List<Member>> entry : selectMembers.entrySet()) {
            String dimNumber = entry.getKey();
            if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) && orgNumber != null) {
                dimMembers.put(dimNumber, orgNumber);
                continue;
            }
            if (sysCurVarMember != null && sysCurVarMember.containsKey(dimNumber)) {
                dimMembers.put(dimNumber, sysCurVarMember.get(dimNumber));
                continue;
            }
            Long defaultId = defaultDimensionNumberIdMap == null ? null : defaultDimensionNumberIdMap.get(dimNumber);
            Member chosen = null;
            for (Member member : entry.getValue()) {
                if (chosen == null || member.getId().equals(defaultId)) {
                    chosen = member;
                }
            }
            if (chosen == null) {
                Dimension dimension = modelCacheHelper.getDimension(dimNumber);
                throw new KDBizException(ResManager.loadResFormat("页面维度%1没有可选的成员。", "ReportExportHelper_0", "epm-eb-formplugin",
                        dimension == null ? dimNumber : dimension.getName()));
            }
            dimMembers.put(dimNumber, chosen.getNumber());
        }
        if (allPageDimMemberMap != null && templateId != null) {
            allPageDimMemberMap.put(templateId, dimMembers);
        }
        return dimMembers;
    }

    private int dimensionSeq(String dimNumber) {
        if (dimNumber == null) {
            return Integer.MAX_VALUE;
        }
        SysDimensionEnum[] order = SysDimensionEnum.values();
        for (int i = 0; i < order.length; i++) {
            if (order[i].getNumber().equals(dimNumber)) {
                return i;
            }
        }
        return order.length;
    }
}
