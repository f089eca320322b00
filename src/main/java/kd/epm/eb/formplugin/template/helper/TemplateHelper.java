/*
 * Finds the ids of a model's templates by dataset, and opens one template in an editor page.
 * handleOpenTemplateProcess reloads the template record and copies its fields into a BgTemplate.
 * It then either brings forward a page that is already open, keyed by the caller's page id plus
 * the template id, or opens a new form that carries the serialized BgTemplate and the raw template
 * data. All of the opening work runs between LimiterLock.acquire and a release in a finally block.
 * defaultIfNotExist guards reads of properties that may be absent.
 */
package kd.epm.eb.formplugin.template.helper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.orm.EbTemplateVersionEnum;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.spread.template.BgTemplate;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

public class TemplateHelper {


    /**
     * Finds the datasets of the business model first; when there are none it returns an empty set
     * and runs no template query.
     */
    public static Set<Long> queryTemplateId(Long modelId, Long businessModelId) {
        List<Long> dataSetIdByBizModelId = DatasetServiceHelper.getInstance().getDataSetIdByBizModelId(businessModelId);
        if (CollectionUtils.isEmpty(dataSetIdByBizModelId)) {
            return new HashSet<>(16);
        }
        return queryTemplateId(modelId, dataSetIdByBizModelId);
    }

    /**
     * Loads only the id field of templates that belong to the model, whose dataset is in the list
     * and whose status is not interim; returns an empty set when nothing matches.
     */
    public static Set<Long> queryTemplateId(Long modelId, List<Long> dataSetList) {
        Set<Long> result = new HashSet<>(16);
        QFilter qf = new QFilter("model", "=", modelId);
        qf.and("dataset", "in", dataSetList);
        qf.and("templatestatus","!=", TemplateStatus.INTERIM.getValue());
        DynamicObject[] load = BusinessDataServiceHelper.load("eb_templateentity", "id", qf.toArray());
        if (load == null || load.length == 0) {
            return result;
        }
        for (DynamicObject dynamicObject : load) {
            result.add(dynamicObject.getLong("id"));
        }
        return result;
    }


    /**
     * The form that opens reports its closing to formPlugin under the callback key
     * "templateprocessclosecallback".
     */
    public static void handleOpenTemplateProcess(@NotNull DynamicObject templateRef, @NotNull IFormView view,
                                                 @NotNull IFormPlugin formPlugin) {
        // Starts as null so the finally block has a value to pass to release even when acquire
        // throws.
        LimiterLock limiter=null;
        try {
            limiter=LimiterLock.acquire("LIMIT_REPORT_OPEN_EPM_EB", LimiterBizEnum.TEMPLATE_OPEN);
            // templateRef supplies only the id; the full record is reloaded so every field read
            // below is present.
            DynamicObject template2 = BusinessDataServiceHelper.loadSingle(templateRef.getLong("id"), "eb_templateentity");
            // 获取模板信息
            BgTemplate templateBaseInfo = new BgTemplate();
            // True only when the entity type declares the property and its value is non-null, so
            // model and catalog below fall back to 0L instead of dereferencing null.
            Predicate<String> propExists = prop -> template2.getDataEntityType().getProperties().containsKey(prop) && template2.get(prop) != null;

            templateBaseInfo.setId(template2.getLong("id"));
            templateBaseInfo.setName(template2.getString("name"));
            // Serialized to Base64 so that all locale variants of the name travel inside the
            // BgTemplate.
            templateBaseInfo.setLocalName(SerializationUtils.serializeToBase64(template2.getLocaleString("name")));
            templateBaseInfo.setNumber(template2.getString("number"));
            templateBaseInfo.setTemplatetype(template2.getInt("templatetype"));
            // A null or empty data unit becomes "0".
            templateBaseInfo.setDataunit(StringUtils.isEmpty(template2.getString("dataunit")) ? "0" : template2.getString("dataunit"));
            templateBaseInfo.setDatasetID(template2.getLong("dataset.id"));

            // For example, a record with no model value gives a model id of 0L, and the supplier
            // is never called.
            templateBaseInfo.setModelID(defaultIfNotExist(propExists, "model", 0L, () -> template2.getDynamicObject("model").getLong("id")));
            //模板目录
            templateBaseInfo.setCatalog(defaultIfNotExist(propExists, "templateCatalog", 0L, () -> template2.getDynamicObject("templateCatalog").getLong("id")));
            templateBaseInfo.setStatus(template2.getString("templatestatus"));
            // These three flags are passed as "1" or "0" strings, while rptReadOnly and
            // syncCalcRule below take booleans.
            templateBaseInfo.setIsReadOnly(template2.getBoolean("isreadonly") ? "1" : "0");
            templateBaseInfo.setIsDimRelation(template2.getBoolean("isrelation") ? "1" : "0");
            templateBaseInfo.setFloatcalculate(template2.getBoolean("floatcalculate") ? "1" : "0");
            templateBaseInfo.setRptReadOnly(template2.getBoolean("rptreadonly"));
            templateBaseInfo.setSyncCalcRule(template2.getBoolean("synccalcrule"));

            //模板层关联维度
            DynamicObjectCollection dynamicObjectCollection = template2.getDynamicObjectCollection("dimrelationinfo2");
            // Takes fbasedataid_id from each row of dimrelationinfo2, keeping row order.
            List<Long> dimRelations = (List) dynamicObjectCollection.stream().map(e -> e.getLong("fbasedataid_id")).collect(Collectors.toList());
            templateBaseInfo.setDimRelations(dimRelations);

            templateBaseInfo.setBizModel(DatasetServiceHelper.getInstance().queryBizmodelByDatasetId(template2.getLong("dataset.id")));
            //设置维度成员默认显示内容
            templateBaseInfo.setDimMemDefaultDisplayType(template2.getInt("dimmemdefaultdisplaytype"));
            String data = ((String) template2.get("data"));
            templateBaseInfo.setVarBase((String) template2.get("varbaseforeb"));
            kd.epm.eb.formplugin.utils.TemplateHelper.setBgTemplateRunExamineOrRuleWhenOpen(templateBaseInfo, template2);
            kd.epm.eb.formplugin.utils.TemplateHelper.setBgTemplateVirstualModeSwitch(templateBaseInfo, template2);
            // Every template opened here is marked as version V2.
            templateBaseInfo.setTempversionString(EbTemplateVersionEnum.V2.name());
            IFormView mainPageView= view.getMainView();
            // The page id joins the caller's page id and the template id (for example "p1" and
            // 1001 give "p11001"), so opening the same template again from the same view finds the
            // same page.
            String pageId = view.getPageId() + templateBaseInfo.getId();
            // With no main view there is nothing to look up, and a new page is always opened.
            IFormView toshowform = (mainPageView == null ? null : mainPageView.getView(pageId));

            if (toshowform == null) {
                FormShowParameter formShowParameter = new FormShowParameter();
                IFormView parentview = view.getParentView();

                if (parentview != null) {
                    formShowParameter.setParentPageId(parentview.getPageId());
                }
                // The caller's own page id goes here, while the parent page id set above is that
                // of the caller's parent.
                formShowParameter.setCustomParam("RealParentPageId", view.getPageId());

                formShowParameter.setPageId(pageId);
                XKMerge.setMainNewTabPage(view, formShowParameter, view.getFormShowParameter().getAppId());
                CloseCallBack closeCallBack = new CloseCallBack(formPlugin, "templateprocessclosecallback");
                formShowParameter.setCloseCallBack(closeCallBack);

                // Type 4 opens the fixed-template form, which also gets spreadserial; any other
                // type opens the dynamic-template form.
                if (templateBaseInfo.getTemplatetype() == 4) {
                    formShowParameter.setFormId("eb_fixtemplate");
                    formShowParameter.setCaption(ResManager.loadResFormat("编辑固定模板-%1", "BgTemplateListPlugin_36", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));

                    formShowParameter.setCustomParam("spreadserial", template2.getString("spreadserial"));
                } else {
                    formShowParameter.setFormId("eb_dynamictemplate2");
                    formShowParameter.setCaption(ResManager.loadResFormat("编辑动态模板-%1", "BgTemplateListPlugin_11", "epm-eb-formplugin", new Object[]{templateBaseInfo.getName()}));

                }
                formShowParameter.setCustomParam("KEY_MODEL_ID", templateBaseInfo.getModelID());
                // The template id is also passed twice below, as "templateid" and as
                // "template_id".
                formShowParameter.setCustomParam("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));

                formShowParameter.setCustomParam("varbaseforeb", (String) template2.get("varbaseforeb"));
                formShowParameter.setCustomParam("TemplateModel", data);
                formShowParameter.setCustomParam("parentpageid", view.getPageId());

                formShowParameter.setCustomParam("templateid", template2.getString("id"));

                formShowParameter.setCustomParam("template_id", template2.getString("id"));
                formShowParameter.setCustomParam("template_number", template2.getString("number"));

                view.showForm(formShowParameter);
            } else {
                // An existing page is only activated and sent to the client; none of the values
                // loaded above are passed to it.
                toshowform.activate();
                view.sendFormAction(toshowform);
            }
        }finally {
            // Runs on every exit, including exceptions from the load or from showForm.
            LimiterLock.release(limiter);
        }
    }
    /**
     * Returns defaultValue when p rejects prop; otherwise returns what the supplier gives, so the
     * supplier may assume that the property exists.
     */
    public static <R> R defaultIfNotExist(Predicate<String> p, String prop, R defaultValue, Supplier<R> supplier) {
        if (!p.test(prop)) {
            return defaultValue;
        }
        return supplier.get();
    }
}
