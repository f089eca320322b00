/*
 * Checks the JSON entry parameters for opening a report and turns them into IDs. It throws a
 * KDBizException with a localized message at the first value that is blank or cannot be found.
 * checkModelParam finds the model by its show number, then the scheme assignment inside that
 * model. Its model ID is the input the other two checks need, so it must run first.
 * checkEntityParam looks up the entity number in the model's cached Entity dimension under the
 * given org view. checkTemplateParam expands a named template parameter set into the IDs of that
 * model's templates.
 */
package kd.epm.eb.formplugin.reportscheme.helper;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class OpenReportParamHelper {

    public static Pair<Long, Long> checkModelParam(JSONObject entryParam) {
        String modelNum = entryParam.getString("model");
        String schemeAssignId = entryParam.getString("schemeAssignId");

        if (StringUtils.isBlank(modelNum)) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系参数。", "ReportPreparationListPlugin_61", "epm-eb-formplugin", new Object[0]));
        }
        // A non-blank value is still rejected when IDUtils reports its parsed long as empty.
        if (StringUtils.isBlank(schemeAssignId) || IDUtils.isEmptyLong(IDUtils.toLong(schemeAssignId))) {
            throw new KDBizException(ResManager.loadKDString("下达方案不存在，请检查下达方案参数。", "ReportPreparationListPlugin_62", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObject modelObj = QueryServiceHelper.queryOne("epm_model", "id", new QFilter("shownumber", "=", modelNum).toArray());
        if (modelObj == null) {
            throw new KDBizException(ResManager.loadKDString("体系不存在，请检查体系参数。", "ReportPreparationListPlugin_61", "epm-eb-formplugin", new Object[0]));
        }
        long modelId = modelObj.getLong("id");
        // Filtering on the resolved model means an assignment ID that belongs to another model is
        // reported as missing.
        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("id", "=", IDUtils.toLong(schemeAssignId)));
        DynamicObject schemeAssignObj = QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
        if (schemeAssignObj == null) {
            throw new KDBizException(ResManager.loadKDString("下达方案不存在，请检查下达方案参数。", "ReportPreparationListPlugin_62", "epm-eb-formplugin", new Object[0]));
        }

        // Returns (model ID, scheme assignment ID), with the second read back from the matched
        // row.
        return Pair.of(modelId, schemeAssignObj.getLong("id"));
    }

    public static Member checkEntityParam(long modelId, long orgViewId, JSONObject entryParam) {
        String entityNum = entryParam.getString("entity");
        if (StringUtils.isBlank(entityNum)) {
            throw new KDBizException(ResManager.loadKDString("组织不存在，请检查组织参数。", "ReportPreparationListPlugin_63", "epm-eb-formplugin", new Object[0]));
        }

        // The lookup goes through the model's cache by dimension number, org view and member
        // number. A number that is absent under this view yields null and is rejected below.
        IModelCacheHelper mch = ModelCacheContext.getOrCreate(modelId);
        Member member = mch.getMember(SysDimensionEnum.Entity.getNumber(), orgViewId, entityNum);
        if (member == null) {
            throw new KDBizException(ResManager.loadKDString("组织不存在，请检查组织参数。", "ReportPreparationListPlugin_63", "epm-eb-formplugin", new Object[0]));
        }

        return member;
    }

    public static Set<Long> checkTemplateParam(long modelId, JSONObject entryParam) {
        String template = entryParam.getString("template");
        if (StringUtils.isBlank(template)) {
            throw new KDBizException(ResManager.loadKDString("模板参数格式错误，请检查参数。", "ReportPreparationListPlugin_69", "epm-eb-formplugin", new Object[0]));
        }

        DynamicObjectCollection templateNumObjList = QueryServiceHelper.query("eb_entryparam_template", "id, entryentity.templatenumber", new QFilter("number", "=", template).toArray());
        // The query yields one row per entry line, and collecting into a set drops repeated
        // template numbers. For example, rows naming A, A and B give {A, B}.
        Set<String> templateNumSet = templateNumObjList.stream().map(o -> o.getString("entryentity.templatenumber")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(templateNumSet)) {
            throw new KDBizException(ResManager.loadKDString("模板参数为空，请检查参数。", "ReportPreparationListPlugin_66", "epm-eb-formplugin", new Object[0]));
        }
        // The limit applies after duplicates are removed, so 1001 distinct numbers fail while more
        // rows that repeat fewer numbers pass.
        if (templateNumSet.size() > 1000) {
            throw new KDBizException(ResManager.loadKDString("模板数量不能超过1000个。", "ReportPreparationListPlugin_65", "epm-eb-formplugin", new Object[0]));
        }

        QFilter filter = new QFilter("model", "=", modelId).and(new QFilter("number", "in", templateNumSet));
        DynamicObjectCollection templateObjList = QueryServiceHelper.query("eb_templateentity", "id", filter.toArray());
        if (CollectionUtils.isEmpty(templateObjList)) {
            throw new KDBizException(ResManager.loadKDString("未查询到模板数据，请检查模板参数。", "ReportPreparationListPlugin_67", "epm-eb-formplugin", new Object[0]));
        }

        // Template numbers with no match in this model are skipped without error, and only an
        // entirely empty result throws. For example, {A, B} where only A exists returns just A's
        // ID.
        return templateObjList.stream().map(obj -> obj.getLong("id")).collect(Collectors.toSet());
    }
}
