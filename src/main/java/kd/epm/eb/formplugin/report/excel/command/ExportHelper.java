/*
 * Prepares report templates and spreadsheet annotations for export. buildTemplateModel loads a
 * template, caches its variable base in the page cache, may bind an entity dimension view, and for
 * fixed templates resolves members, including floating ones. setDefaultPageDimMapToTemplateModel
 * then overwrites or adds page dimension members from a map of dimension numbers to member
 * numbers. getExamineRemark reads check results for the plugin's report process and groups
 * annotation remarks by spreadsheet cell. All methods are static and keep no state; the template
 * model is changed in place and returned.
 */
package kd.epm.eb.formplugin.report.excel.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.form.IPageCache;
import kd.epm.eb.business.examinev2.service.ExamineCheckReportServiceImpl;
import kd.epm.eb.business.rpa.model.DBFModel;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.MembersKey;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.examine.bo.ExamineCheckMemGroup;
import kd.epm.eb.common.examine.domain.report.ExamineCheckReportV1;
import kd.epm.eb.common.examine.enums.ExamineCheckResultEnum;
import kd.epm.eb.common.examine.util.ExamineReportUtils;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.afix.FixTemplateModel;
import kd.epm.eb.spread.template.dimension.DefaultDimMember;
import kd.epm.eb.spread.template.dimension.DefaultDimension;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.template.pagedim.DefaultPageDimensionEntry;
import kd.epm.eb.spread.template.pagedim.IPageDimensionEntry;
import kd.epm.eb.spread.template.spreadmanager.fix.FixSpreadManager;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.viewpointdim.IViewPointDimensionEntry;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 导出帮助类
 *
 */
public class ExportHelper {

    /**
     * 初始化模板模型
     *
     * @param templateId    模板id
     * @param pageCache     页面缓存
     * @param entityViewId  组织维度视图Id
     * @return {@link ITemplateModel}
     */
    public static ITemplateModel buildTemplateModel(Long templateId, IPageCache pageCache, Long entityViewId) {
        // Delegates with multiLangBoolean false, so resources are not loaded by user language.
        return buildTemplateModel(templateId, pageCache, entityViewId, false);
    }

    /**
     * 初始化模板模型
     *
     * @param templateId    模板id
     * @param pageCache     页面缓存
     * @param entityViewId  组织维度视图Id
     * @param multiLangBoolean  是否根据用户语言加载资源
     * @return {@link ITemplateModel}
     */
    public static ITemplateModel buildTemplateModel(Long templateId, IPageCache pageCache, Long entityViewId, boolean multiLangBoolean) {
        // Only the left element of the returned pair, the template model, is used; the string part
        // is ignored.
        Pair<ITemplateModel, String> pair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId), multiLangBoolean);
        //根据模板id获取模板对象
        ITemplateModel templateModel = pair.getLeft();
        // The variable base is cached under the key varbaseforeb before any view handling, so it
        // is stored even when entityViewId is empty.
        pageCache.put("varbaseforeb", templateModel.getTemplateBaseInfo().getVarBase());
        if (IDUtils.isNotEmptyLong(entityViewId)) {
            long currentEntityViewId = entityViewId;
            //组织维度在页面维中时才设置视图
            Optional<IPageDimensionEntry> optional = templateModel.getPagemembentry().stream().filter(entry -> SysDimensionEnum.Entity.getNumber().equals(entry.getDimension().getNumber())).findFirst();
            // The view is recorded only when the id is positive and the template has an Entity
            // page dimension; a template whose Entity dimension is not among its page dimensions
            // keeps its existing view mapping.
            if (currentEntityViewId > 0 && optional.isPresent()) {
                templateModel.getDimemsionViews().put(SysDimensionEnum.Entity.getNumber(), currentEntityViewId);
            }
        }
        // Only fixed templates get this step: a new FixSpreadManager first initialises the model
        // objects and then resolves members, including floating ones, in that order.
        if (templateModel instanceof FixTemplateModel) {
            FixSpreadManager fixSpreadManager = new FixSpreadManager();
            fixSpreadManager.initModelObj(templateModel);
            fixSpreadManager.getMembersWithFloat(templateModel);
            Long modelID = templateModel.getTemplateBaseInfo().getModelID();
            // Each area range's user style flag becomes true only when the model's report color
            // type equals "1", and false otherwise.
            templateModel.getAreaRanges().forEach(multiAreaSetting -> multiAreaSetting.setUserStyle("1".equals(CommonUtils.getReportColorType(modelID))));
        }
        return templateModel;
    }

    /**
     * 按照默认页面维度把默认值赋到模板模型中
     */
    public static ITemplateModel setDefaultPageDimMapToTemplateModel(Map<String, String> defaultDimMemberMap, ITemplateModel templateModel, IModelCacheHelper modelCacheHelper) {
        List<IPageDimensionEntry> pagemembentry = templateModel.getPagemembentry();
        List<IViewPointDimensionEntry> viewpointmembentry = templateModel.getViewpointmembentry();
        // Holds the viewpoint dimension numbers; a default for any of these is skipped, so a
        // viewpoint dimension is never also set as a page dimension.
        Set<String> viewPointMemnerEntry = viewpointmembentry.stream().map(x -> x.getDimension().getNumber()).collect(Collectors.toSet());
        if (defaultDimMemberMap != null && !defaultDimMemberMap.isEmpty()) {
            for (Map.Entry<String, String> entry : defaultDimMemberMap.entrySet()) {
                //如果页面维在视点维里就跳过
                if (CollectionUtils.isNotEmpty(viewPointMemnerEntry) && viewPointMemnerEntry.contains(entry.getKey())) {
                    continue;
                }
                // The member is looked up in the view registered for that dimension, which may be
                // absent. If no member matches the number, the default is dropped without any
                // error.
                Long dimViewId = templateModel.getDimemsionViews().get(entry.getKey());
                Member member = modelCacheHelper.getMember(entry.getKey(), dimViewId, entry.getValue());
                if (member != null) {
                    IPageDimensionEntry pageDimensionEntry = new DefaultPageDimensionEntry();
                    DefaultDimension defaultDimension = new DefaultDimension();
                    defaultDimension.setNumber(entry.getKey());
                    pageDimensionEntry.setDimension(defaultDimension);
                    IDimensionMember dimensionMember = new DefaultDimMember();
                    dimensionMember.setId(member.getId());
                    dimensionMember.setNumber(member.getNumber());
                    pageDimensionEntry.addOneMember(dimensionMember);
                    // An existing page entry for the same dimension is emptied and given only this
                    // member. For example, an entry holding two members ends up holding just the
                    // default. The newly built entry is added only when no such entry exists.
                    boolean flag = false;
                    for (IPageDimensionEntry dimensionEntry : pagemembentry) {
                        if (StringUtils.equals(dimensionEntry.getDimension().getNumber(), entry.getKey())) {
                            dimensionEntry.getMembers().clear();
                            dimensionEntry.addOneMember(dimensionMember);
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        templateModel.addPagemembentry(pageDimensionEntry);
                    }
                }
            }
        }
        return templateModel;
    }

    /**
     * Builds a map from a row#col cell key to the check results annotated on that cell. Returns an
     * immutable empty map when the process has no results or none qualify, and a mutable HashMap
     * otherwise.
     */
    public static Map<String, List<DBFModel>> getExamineRemark(AbstractReportPlugin abstractReportPlugin) {
        Map<String,List<DBFModel>> examineRemarkMap = new HashMap<>(16);
        Long reportProcessId = abstractReportPlugin.getProcessId();
        // 获取校验结果
        List<ExamineCheckReportV1> examineCheckReportV1List = ExamineCheckReportServiceImpl.getInstance().queryCheckReportByReportProcessV1(reportProcessId);
        if(CollectionUtils.isEmpty(examineCheckReportV1List)) {
            return Collections.emptyMap();
        }
        // Keeps only results that have a non-blank annotation remark and whose outcome is neither
        // NoExamine nor Pass, so passing or unchecked rules produce no remark.
        examineCheckReportV1List = examineCheckReportV1List.stream().filter(checkReport->StringUtils.isNotBlank(checkReport.getAnnotationRemark())
                && checkReport.getExamineCheckResultEnum()!= ExamineCheckResultEnum.NoExamine
                && checkReport.getExamineCheckResultEnum()!= ExamineCheckResultEnum.Pass).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(examineCheckReportV1List)) {
            return Collections.emptyMap();
        }
        for (ExamineCheckReportV1 examineCheckReportV1 : examineCheckReportV1List) {
            String annotationRemark = examineCheckReportV1.getAnnotationRemark();
            List<ExamineCheckMemGroup> noPassMemberGroups = ExamineReportUtils.getNoPassMemberGroupV1(examineCheckReportV1);
            for (ExamineCheckMemGroup noPassMemberGroup : noPassMemberGroups) {
                // Groups without dimension numbers or without member keys cannot be matched to
                // cells and are skipped.
                if (noPassMemberGroup.getDimNums() == null || noPassMemberGroup.getDimNums().length == 0 || noPassMemberGroup.getMemberKeys().size() == 0) {
                    continue;
                }
                Set<MembersKey> membersKeySet = noPassMemberGroup.getMemberKeys().stream().map(MembersKey::of).collect(Collectors.toSet());
                // The member keys were deduplicated into a set; the plugin resolves them against
                // the sheet using the group's dimension index and returns the matching cells for
                // each key.
                Map<MembersKey, List<ECell>> cellMap = abstractReportPlugin.getCellByMemberMap(noPassMemberGroup.getDimIndex(), membersKeySet);
                cellMap.values().forEach(cellList -> cellList.forEach(cell -> {
                    DBFModel model = new DBFModel();
                    model.setFormulaNumber(examineCheckReportV1.getExamineNumber());
                    model.setErrorHint(annotationRemark);
                    // Cells are keyed by row and column joined with #, so row 3, column 5 gives
                    // 3#5. A cell hit by two failing checks, or matched by two keys, collects two
                    // entries in its list.
                    List<DBFModel> modelList = examineRemarkMap.computeIfAbsent(cell.getRow() + "#" + cell.getCol(), k -> new ArrayList<>(8));
                    modelList.add(model);
                }));
            }
        }
        // Each list entry carries the check's number and its annotation remark, in the order the
        // results and groups were visited.
        return examineRemarkMap;
    }
}
