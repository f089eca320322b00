/*
 * Validates one assignment of a report scheme. It gathers the scheme's default-type templates,
 * loads those not yet cached into the caller's map, and parses each template's data into a model.
 * It then checks period-variable formulas and the version and data type page ranges. Results only
 * accumulate in the caller's message collections; nothing is returned or saved.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.IBaseEntry;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.eb.spread.template.TemplateModelJSONUtil;
import kd.epm.eb.spread.template.dimension.IDimensionMember;
import kd.epm.eb.spread.utils.ReportVar.ReportVarUtil;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;

/**
 * Checks of a report scheme's assignment against the templates the scheme gives its organisations.
 */
public class ReportSchemeEditHelper {

    /**
     * Checks that the version and data type of an assignment of the scheme lie in the page range of
     * each of its templates (eb_templateorg rows of the default template type; eb_templateentity),
     * and that the period variables the templates' formulas use have valid values. Adds what fails
     * to the messages; the templates read are kept in tempMap for the next assignment.
     */
    public static void checkAssignVersionAndDataType(Long modelId, Long schemeId, long versionId, long dataTypeId, String versionName,
                                                     String dataTypeName, Map<Long, DynamicObject> tempMap,
                                                     Map<String, Map<String, String>> currentVarValues,
                                                     Collection<String> yearValidMsg, List<String> errorMsg) {
        // A linked set drops template ids repeated across eb_templateorg rows and keeps the query
        // order, so messages follow that order.
        Set<Long> templateIds = new LinkedHashSet<>(16);
        // The default template type is matched as either "0" or a single space.
        for (DynamicObject row : QueryServiceHelper.query("eb_templateorg", "template", new QFilter[]{new QFilter("scheme", "=", schemeId)
                .and(new QFilter("templatetype", "=", "0").or(new QFilter("templatetype", "=", " ")))})) {
            templateIds.add(row.getLong("template"));
        }
        // Only ids missing from tempMap are queried, and the caller's map is filled here. Reusing
        // the map across assignments therefore reads each template once.
        List<Long> toRead = templateIds.stream().filter(id -> !tempMap.containsKey(id)).collect(Collectors.toList());
        if (!toRead.isEmpty()) {
            for (DynamicObject template : QueryServiceHelper.query("eb_templateentity", "id,number,name,model.id,dataset.id,varbaseforeb,data",
                    new QFilter[]{new QFilter("id", "in", toRead)})) {
                tempMap.put(template.getLong("id"), template);
            }
        }
        Map<Long, ITemplateModel> models = new HashMap<>(templateIds.size());
        for (Long templateId : templateIds) {
            DynamicObject templateObj = tempMap.get(templateId);
            // A template with no eb_templateentity row, or whose data parses to null, is skipped
            // without any message. computeIfAbsent stores nothing for a null result.
            ITemplateModel templateModel = templateObj == null ? null : models.computeIfAbsent(templateId,
                    id -> TemplateModelJSONUtil.parseITemplateModel(templateObj.getString("data")));
            if (templateModel == null) {
                continue;
            }
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            // Base info is created when absent and then overwritten from the database row. This
            // makes the id, model, dataset, number and name match the row before the model is
            // passed on.
            if (bgTemplate == null) {
                bgTemplate = new BgTemplate();
                templateModel.setTemplateBaseInfo(bgTemplate);
            }
            bgTemplate.setId(templateId);
            bgTemplate.setModelID(templateObj.getLong("model.id"));
            bgTemplate.setDatasetID(templateObj.getLong("dataset.id"));
            bgTemplate.setNumber(templateObj.getString("number"));
            bgTemplate.setName(templateObj.getString("name"));
            String templateName = templateObj.getString("name");

            Map<String, String> yearVarValues = currentVarValues.get(SysDimensionEnum.BudgetPeriod.getNumber());
            // The period-variable check runs only when values exist for BudgetPeriod and the
            // template's varbaseforeb is "1".
            if (yearVarValues != null && !yearVarValues.isEmpty() && "1".equals(templateObj.getString("varbaseforeb"))) {
                Map<String, List<String>> templateVarInfo = new HashMap<>(16);
                TemplateVarCommonUtil.getVarDimFromTemplateData(templateModel, templateVarInfo, false);
                // Only year variables that formulas use are checked, and their invalid values are
                // appended to yearValidMsg.
                List<String> formulaVar = ReportVarUtil.checkYearVarHasFomula(templateVarInfo);
                if (formulaVar != null && !formulaVar.isEmpty()) {
                    yearValidMsg.addAll(ReportVarUtil.getNoValiadPeriodVar(modelId, templateName, formulaVar, yearVarValues));
                }
            }
            // Version and data type are checked independently, so one template can add two
            // messages. For example, page versions {1, 2} with versionId 3 add the version
            // message.
            if (!inPageRange(modelId, templateId, templateModel, SysDimensionEnum.Version.getNumber(), currentVarValues, versionId)) {
                errorMsg.add(ResManager.loadResFormat("版本：%1，不在模板%2范围内。", "ReportSchemeAssignPlugin_12", "epm-eb-formplugin",
                        versionName, templateName));
            }
            if (!inPageRange(modelId, templateId, templateModel, SysDimensionEnum.DataType.getNumber(), currentVarValues, dataTypeId)) {
                errorMsg.add(ResManager.loadResFormat("数据类型：%1，不在模板\"%2\"范围内。", "ReportSchemeAssignPlugin_13", "epm-eb-formplugin",
                        dataTypeName, templateName));
            }
        }
    }

    /** Whether the member is in the template's page range of the dimension; a template without one takes any. */
    private static boolean inPageRange(Long modelId, Long templateId, ITemplateModel templateModel, String dimNumber,
                                       Map<String, Map<String, String>> currentVarValues, long memberId) {
        Set<IDimensionMember> pageMembers = TemplateModelHelper.getPageMembersFromEBTemplate(modelId, templateId, templateModel, dimNumber, currentVarValues);
        if (pageMembers == null || pageMembers.isEmpty()) {
            return true;
        }
        // Membership is a linear scan of the collected ids. For example, page members 11 and 12
        // with memberId 12 give true, and with 13 give false.
        List<Long> ids = new ArrayList<>(pageMembers.size());
        for (IBaseEntry member : pageMembers) {
            ids.add(member.getId());
        }
        // memberId is boxed to Long here, so contains compares by value, not by identity.
        return ids.contains(memberId);
    }
}
