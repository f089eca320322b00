/*
 * Serves the dynamic template edit form as a lazily created singleton: it checks that a template's
 * number and name are unique within a model, validates the chosen dimension relations, converts
 * template style records to and from POJOs, and saves templates and styles. Each check returns
 * normally on success and throws KDBizException with a localized message on failure. Style records
 * are matched by model plus number, which is how getByTemplateTemplateStyleIdLong resolves a
 * template's style id. Both save paths run their database steps inside a transaction.
 */
package kd.epm.eb.formplugin.template.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.analyzeReport.service.AnalyseReportUtil;
import kd.epm.eb.business.bizrule.RuleRelationService;
import kd.epm.eb.common.constant.DynamicTemplateConstant;
import kd.epm.eb.common.dimension.dimensionrelation.DimensionRelationUtils;
import kd.epm.eb.common.helper.template.TemplateProcessHelper;
import kd.epm.eb.common.orm.templatestyle.EbTemplatestyleOrmConstant;
import kd.epm.eb.common.template.style.CellPojo;
import kd.epm.eb.common.template.style.ColumnPojo;
import kd.epm.eb.common.template.style.RowPojo;
import kd.epm.eb.common.template.style.TemplateStylePojo;
import kd.epm.eb.common.utils.base.CollUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.KdUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.spread.template.ITemplateModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 动态模板-业务接口-入口
 */
public class TemplateService implements DynamicTemplateConstant, EbTemplatestyleOrmConstant {

    /**
     * 日志句柄
     */
    private static final Log log = LogFactory.getLog(TemplateService.class);

    /**
     * 避免外部创建
     */
    private TemplateService() {

    }


    /**
     * 保证单例
     */
    private static class InnerClass {
        /**
         * Holder idiom: the JVM initializes InnerClass only on the first getInstance call, and
         * class initialization runs once, so every caller shares this single instance.
         */
        private static final TemplateService instance = new TemplateService();
    }

    /**
     * 获得 动态模板-业务接口-入口 单例
     *
     * @return 动态模板-业务接口-入口 单例
     */
    public static TemplateService getInstance() {
        return InnerClass.instance;
    }


    /**
     * 模板编码校验,同一体系下唯一
     *
     * @param templateIdLong     模板ID
     * @param modelIdLong        体系ID
     * @param templateNumberString 模板编码
     */
    public void checkNumberUnique(final Long templateIdLong, final Long modelIdLong, final String templateNumberString) {
        final QFilter filter = new QFilter("model", "=", modelIdLong);
        filter.and(new QFilter("number", "=", templateNumberString));
        //若是更新，则id要剔除自己
        if (templateIdLong != null && templateIdLong != 0L) {
            // A null or 0 id counts as a new template, so any row in the model with this number is
            // a conflict; with a real id, re-saving a template with its own unchanged number still
            // passes.
            filter.and(new QFilter("id", "!=", templateIdLong));
        }
        // The existence query stops at the first match, and the number is substituted for %1 in
        // the localized message.
        if (QueryServiceHelper.exists("eb_templateentity", new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在编码为“%1”的模板。", "DynamicTemplateEdit_0", "epm-eb-formplugin", templateNumberString));
        }

    }


    /**
     * 模板名称校验,同一体系下唯一
     *
     * @param templateIdLong     模板ID
     * @param modelIdLong        体系ID
     * @param templateNameString 模板名称
     */
    public void checkNameUnique(final Long templateIdLong, final Long modelIdLong, final String templateNameString) {
        // Builds the same model filter as checkNumberUnique but matches on name, with the same
        // null-or-0 rule for a new template.
        final QFilter filter = new QFilter("model", "=", modelIdLong);
        filter.and(new QFilter("name", "=", templateNameString));
        //若是更新，则id要剔除自己
        if (templateIdLong != null && templateIdLong != 0L) {
            filter.and(new QFilter("id", "!=", templateIdLong));
        }
        if (QueryServiceHelper.exists("eb_templateentity", new QFilter[]{filter})) {
            throw new KDBizException(ResManager.loadResFormat("同一体系下已经存在名称为“%1”的模板。", "DynamicTemplateEdit_5", "epm-eb-formplugin", templateNameString));
        }
    }

    /**
     * Runs three checks in a fixed order, and the first one that fails throws, so a selection with
     * several problems reports only the earliest. A null or empty list skips every check.
     */
    public void checkSelectedDimrelation(final List<Long> dimensionrelationLongList,
                                         final Long modelIdLong,
                                         final Long businessmodelIdLong) {
        if (CollectionUtils.isEmpty(dimensionrelationLongList)) {
            return;
        }
        // Relations are loaded from the cache by id, and relationIds is rebuilt from the loaded
        // records rather than taken straight from the input list.
        final Map<Object, DynamicObject> dimensionrelationMap =
                BusinessDataServiceHelper.loadFromCache(dimensionrelationLongList.toArray(new Long[0]),
                        "epm_dimensionrelation");
        final List<DynamicObject> dimensionrelations = new ArrayList<>(dimensionrelationMap.values());

        final List<Long> relationIds = dimensionrelations.stream()
                .map(e -> e.getLong("id"))
                .collect(Collectors.toList());

        //当多个维度关系中-存在按属性和按成员混用
        boolean dimPropertyNotSameType = DimensionRelationUtils.isDimPropertyNotSameType(modelIdLong, businessmodelIdLong, relationIds);
        if (dimPropertyNotSameType) {
            throw new KDBizException(ResManager.loadResFormat("已选多个维度关系中，同一个维度不能同时存在按属性和按成员，请重新选择。", "DynamicTemplateEdit_3", "epm-eb-formplugin"));
        }

        //多个方案间维度及维度视图不允许出现两个以上的重复。
        boolean dimRepeat = DimensionRelationUtils.isDimRepeat(modelIdLong, businessmodelIdLong, relationIds);
        if (dimRepeat) {
            throw new KDBizException(ResManager.loadResFormat("多个方案间维度及维度视图不允许出现两个以上的重复。", "DynamicTemplateEdit_2", "epm-eb-formplugin"));
        }

        //当出现维度循环依赖时，提示保存失败
        boolean isCircle = DimensionRelationUtils.isCircle(modelIdLong, businessmodelIdLong, relationIds);
        if (isCircle) {
            throw new KDBizException(ResManager.loadKDString("新增后将形成维度循环依赖，保存失败。", "DimensionRelationPlugin_3", "epm-eb-formplugin"));
        }

    }


    /**
     * 获得业务模型ID
     *
     * @param datasetDynamicObject 数据集
     * @return 业务模型ID
     */
    public Long getBusinessmodelIdLong(final DynamicObject datasetDynamicObject) {
        // A missing dataset yields null rather than 0, so callers must handle a null business
        // model id.
        if (datasetDynamicObject == null) {
            return null;
        }
        return datasetDynamicObject.getLong("businessmodel_id");
    }


    /**
     * 样式方案POJO-》样式方案动态对象
     *
     * @param templateStylePojo 样式方案POJO
     * @return 样式方案动态对象
     */
    public DynamicObject templateStylePojoToDynamicObject(final TemplateStylePojo templateStylePojo) {
        // Builds a new, unsaved eb_templatestyle object that reuses the POJO id. The name is
        // decoded from Base64 back into an ILocaleString, reversing the encoding done in
        // getTemplateStylePojoList.
        final DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_templatestyle");
        dynamicObject.set("id", templateStylePojo.getIdLong());
        final ILocaleString nameLocaleString = (ILocaleString) SerializationUtils.deSerializeFromBase64(templateStylePojo.getNameString());
        dynamicObject.set("name", nameLocaleString);
        dynamicObject.set("number", templateStylePojo.getNumberString());
        final RowPojo rowPojo = templateStylePojo.getRowPojo();
        // Row, column and cell parts are written as JSON only when present; an absent part leaves
        // its field at the new object's default.
        if (rowPojo != null) {
            dynamicObject.set("rowjson", JsonUtils.getJsonString(rowPojo));
        }
        final ColumnPojo columnPojo = templateStylePojo.getColumnPojo();
        if (columnPojo != null) {
            dynamicObject.set("coljson", JsonUtils.getJsonString(columnPojo));
        }
        final CellPojo cellPojo = templateStylePojo.getCellPojo();
        if (cellPojo != null) {
            dynamicObject.set("celjson", JsonUtils.getJsonString(cellPojo));
        }
        return dynamicObject;
    }


    /**
     * 获得样式方案列表
     *
     * @param filterArray 查询过滤器
     * @return 样式方案列表
     */
    public List<TemplateStylePojo> getTemplateStylePojoList(final QFilter[] filterArray) {
        // The field names are joined below into the comma-separated select list that
        // BusinessDataServiceHelper.load expects.
        final List<String> ormFieldNameStringList = new ArrayList<>(16);
        ormFieldNameStringList.add("id");
        ormFieldNameStringList.add("model");
        ormFieldNameStringList.add("name");
        ormFieldNameStringList.add("number");
        ormFieldNameStringList.add("rowjson");
        ormFieldNameStringList.add("coljson");
        ormFieldNameStringList.add("celjson");
        ormFieldNameStringList.add("titjson");
        ormFieldNameStringList.add("attrjson");
        final DynamicObject[] dynamicObjectArray = BusinessDataServiceHelper.load("eb_templatestyle", String.join(",", ormFieldNameStringList), filterArray);
        // Returns null rather than an empty list when nothing matches, so callers must null-check,
        // as getByIdTemplateStylePojo does with CollectionUtils.isEmpty.
        if (dynamicObjectArray == null || dynamicObjectArray.length == 0) {
            return null;
        }
        final List<TemplateStylePojo> templateStylePojoList = new ArrayList<>(dynamicObjectArray.length);
        for (final DynamicObject dynamicObject : dynamicObjectArray) {
            final TemplateStylePojo templateStylePojo = new TemplateStylePojo();
            templateStylePojoList.add(templateStylePojo);
            templateStylePojo.setIdLong(dynamicObject.getLong("id"));
            // The multilingual name is carried through the POJO as a Base64 string of the
            // serialized locale object.
            final String nameBase64String = SerializationUtils.serializeToBase64(dynamicObject.getLocaleString("name"));
            templateStylePojo.setNameString(nameBase64String);
            templateStylePojo.setNumberString(dynamicObject.getString("number"));
            final String rowJsonString = dynamicObject.getString("rowjson");
            // Blank JSON leaves that part of the POJO unset instead of failing to parse.
            if (StringUtils.isNotBlank(rowJsonString)) {
                templateStylePojo.setRowPojo(JsonUtils.readValue(rowJsonString, RowPojo.class));
            }
            final String colJsonString = dynamicObject.getString("coljson");
            if (StringUtils.isNotBlank(colJsonString)) {
                templateStylePojo.setColumnPojo(JsonUtils.readValue(colJsonString, ColumnPojo.class));
            }
            final String celJsonString = dynamicObject.getString("celjson");
            if (StringUtils.isNotBlank(celJsonString)) {
                templateStylePojo.setCellPojo(JsonUtils.readValue(celJsonString, CellPojo.class));
            }
            // Applied to every POJO after the three optional parts have been read.
            TemplateProcessHelper.setDefaultTemplateStylePojo(templateStylePojo);
        }
        return templateStylePojoList;
    }


    /**
     * 获得样式方案POJO
     *
     * @param templateStyleIdLong 样式方案id
     * @return 样式方案POJO
     */
    public TemplateStylePojo getByIdTemplateStylePojo(final Long templateStyleIdLong) {
        // Null or 0 short-circuits to null without a query.
        if (ObjUtils.nullOrZero(templateStyleIdLong)) {
            return null;
        }
        final QFilter[] filterArray = new QFilter("id", "=", templateStyleIdLong).toArray();
        final List<TemplateStylePojo> templateStylePojoList = TemplateService.getInstance().getTemplateStylePojoList(filterArray);
        if (CollectionUtils.isEmpty(templateStylePojoList)) {
            return null;
        }
        // The filter is on id, so the first element is the requested style.
        return templateStylePojoList.get(0);
    }


    /**
     * 获得属性行或列的名称列
     *
     * @param typeString 行或列
     * @return 属性行或列的名称列
     */
    public String getAttrNameColumnString(String typeString) {
        // The column name is built by concatenation; for example, an input of row gives
        // attrrowname.
        return "attr" + typeString + "name";
    }

    /**
     * 获得属性行或列的位置列
     *
     * @param typeString 行或列
     * @return 属性行或列的位置列
     */
    public String getAttrLocationColumnString(String typeString) {
        // For example, an input of col gives attrcollocation.
        return "attr" + typeString + "location";
    }


    /**
     * 保存模板
     *
     * @param templateIdLong        模板id
     * @param templateDynamicObject 模板动态对象
     * @param templateModel         模板模型
     */
    public void saveTemplate(final Long templateIdLong,
                             final DynamicObject templateDynamicObject,
                             final ITemplateModel templateModel) {
        //@formatter:off
        try (final TXHandle requiredTXHandle = TX.required("saveTemplate")) {
        //@formatter:on
            try {
                // The save, rule binding and report section update share one required transaction.
                // Any exception marks it for rollback and is rethrown, so a failure in a later
                // step also undoes the template save.
                SaveServiceHelper.save(new DynamicObject[]{templateDynamicObject});
                RuleRelationService.getInstance().bindRuleToTemplate(templateIdLong);//绑定业务规则
                AnalyseReportUtil.getInstance().upRptSection4TempChange(templateModel);
            } catch (final Exception e) {
                requiredTXHandle.markRollback();
                throw e;
            }
        }
    }


    /**
     * 保存模板样式方案
     *
     * @param modelIdLong     体系id
     * @param templateStylePojo 样式方案pojo对象
     */
    public void saveTemplateStyle(final Long modelIdLong, final TemplateStylePojo templateStylePojo) {
        // The conversion does not set the model, so it is set afterwards.
        DynamicObject dynamicObject = this.templateStylePojoToDynamicObject(templateStylePojo);
        dynamicObject.set("model", modelIdLong);
        KdUtils.updateCreaterAndModifier(dynamicObject);
        // Deleting by the POJO id and then saving under that same id replaces the stored style
        // wholesale. Running both inside one transaction helper keeps the delete from standing
        // alone if the save fails.
        DbUtils.txHandle(() -> {
            deleteTemplateStyle(templateStylePojo.getIdLong());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        });
    }

    /**
     * 删除模板样式方案
     *
     * @param templateStyleIdLong 样式方案id
     */
    public void deleteTemplateStyle(Long templateStyleIdLong) {
        // Removes every eb_templatestyle row whose id equals the given one.
        DeleteServiceHelper.delete("eb_templatestyle", CollUtils.getArray(new QFilter("id", "=", templateStyleIdLong)));
    }

    /**
     * 根据模板id获取样式方案id
     *
     * @param templateIdLong 模板id
     * @return 样式方案id
     */
    public Long getByTemplateTemplateStyleIdLong(final Long templateIdLong) {
        // Null or 0 returns null before any query.
        if (ObjUtils.nullOrZero(templateIdLong)) {
            return null;
        }
        final QFilter[] filterArray = new QFilter("id", "=", templateIdLong).toArray();
        String selectFieldString = String.join(",", "model", "templatestylenumber");
        // The template records its style by number (templatestylenumber), so the style id must be
        // resolved through its model and number.
        final DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_templateentity", selectFieldString, filterArray);
        if (dynamicObject == null) {
            return null;
        }

        //查询样式方案表 eb_templatestyle通过model-number 作为样式方案的唯一 id
        //如果存在重复的说明数据已被破坏
        QFilter qFilter = new QFilter("model", "=", dynamicObject.getLong("model"));
        qFilter.and(new QFilter("number", "=", dynamicObject.getString("templatestylenumber")));
        final DynamicObjectCollection templateStyleDynamicObjectCollection =
                QueryServiceHelper.query("eb_templatestyle", String.join(",", "id", "number"), qFilter.toArray());
        // No style with that model and number gives null rather than an error.
        if (templateStyleDynamicObjectCollection == null || templateStyleDynamicObjectCollection.isEmpty()) {
            return null;
        }
        final DynamicObject templateStyleDynamicObject = templateStyleDynamicObjectCollection.get(0);
        // More than one match means the model-number key is no longer unique, so it throws and
        // lists each row as id,number separated by semicolons with a trailing one. For example,
        // two rows give "id1,N;id2,N;".
        if (templateStyleDynamicObjectCollection.size() > 1) {
            String collect = templateStyleDynamicObjectCollection.stream().map(item -> String.join(",", item.getString("id"), item.getString("number"))).collect(Collectors.joining(";", "", ";"));
            throw new KDBizException(ResManager.loadResFormat("样式方案编码重复，请删除重复的样式方案:%1", "TemplateService_1", "epm-eb-formplugin", collect));

        }
        // Reached only when exactly one style matches.
        return templateStyleDynamicObject.getLong("id");
    }


}
