package kd.epm.eb.formplugin.template.templateview;

import com.alibaba.fastjson.JSONObject;
import java.util.Arrays;
import java.util.List;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.dataperm.EbMembPerm;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.enums.TemplateStatus;
import kd.epm.eb.common.enums.TemplateUpdateStatus;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateDynTitleContext;
import kd.epm.eb.ebBusiness.template.multilang.context.TemplateFormulaSettingContext;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateFormulaSettingHelper;
import kd.epm.eb.ebBusiness.template.multilang.helper.TemplateTitleHelper;
import kd.epm.eb.formplugin.sonmodel.BgmdMainSubController;
import kd.epm.eb.formplugin.template.templateview.lang.TemplateMultiLangHelper;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.formplugin.utils.TemplateHelper;
import kd.epm.eb.spread.baseplugin.AbstractSpreadPlugin;
import kd.epm.eb.spread.listener.ISpreadRightClickSupport;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.spread.ITemplateModelSupport;
import kd.epm.eb.spread.utils.ReportVar.TemplateVarCommonUtil;
import kd.epm.eb.spread.utils.ReportVar.VarException;

/**
 * Form plugin for editing a fixed template: it saves or publishes the spread-based template model
 * to eb_templateentity and keeps the page cache, report instances and buttons in step.
 */
public class FixTemplateProcess extends AbstractSpreadPlugin implements ITemplateModelSupport, BeforeF7SelectListener, EbMembPerm, BgmdMainSubController, ISpreadRightClickSupport
{
    private ITemplateModel templateModel = null;

    /**
     * Saves or publishes the current template. New templates (id null or 0) are inserted;
     * otherwise the stored row is loaded and updated. Every early return inside the try leaves the
     * method at once, so the publish button is not re-enabled and initMultiLang is not called on
     * those paths. Only VarException is caught here; other exceptions propagate to the caller.
     */
    private void saveTemplateModel(JSONObject spreadJson) {
        try {
            Long tempId = 0L;
            ITemplateModel templateModel = this.getTemplateModel();
            BgTemplate bgTemplate = templateModel.getTemplateBaseInfo();
            QFilter filter = new QFilter("model", "=", bgTemplate.getModelID());
            // 新建时，编码重复性校验
            boolean isEdit =  "1".equals(this.getPageCache().get("edit"));
            // The duplicate-number check runs only when the page is not in edit mode. It is scoped
            // to the same model and excludes the template's own id.
            if (!isEdit && QueryServiceHelper.exists("eb_templateentity", new QFilter[]{
                    new QFilter("number", "=", bgTemplate.getNumber()).and(filter).and(new QFilter("id", "!=", bgTemplate.getId()))})) {
                this.getView().showTipNotification(ResManager.loadResFormat("\u540c\u4e00\u4f53\u7cfb\u4e0b\u5df2\u7ecf\u5b58\u5728\u7f16\u7801\u4e3a%1\u7684\u6a21\u677f\u3002", "FixTemplateProcess_6", "epm-eb-formplugin", new Object[]{bgTemplate.getNumber()}));
                return;
            }
            String msg = null;
            // 发布时，有成员不存在的行列维不允许发布
            if (checkIsClickPublish() && (msg = this.checkRowColDimMembComplete()) != null) {
                this.getView().showTipNotification(msg);
                return;
            }

            // Invalid views are removed before updateView runs. Any text updateView returns is
            // treated as an error, and the save is aborted with that text plus a fixed suffix.
            FixTemplateProcessHelper.removeInvalidDimensionViews(templateModel);
            StringBuilder stringBuilder = FixTemplateProcessHelper.updateView(templateModel, getModelCacheHelper());
            if (StringUtils.isNotEmpty(stringBuilder.toString())){
                String string = ResManager.loadKDString("\u6240\u9009\u6210\u5458\u89c6\u56fe\u4fe1\u606f\u5f02\u5e38\uff0c\u8bf7\u4fee\u6539\u6a21\u677f\u91cd\u65b0\u53d1\u5e03\u6216\u4fdd\u5b58\u3002", "FixTemplateProcess_16", "epm-eb-formplugin");
                this.getView().showErrorNotification(stringBuilder.append(string).toString());
                return;
            }

            // The model is cached before any database write, so the page cache holds the edited
            // model even if the save fails later.
            this.cacheTemplateModel();
            if ((bgTemplate.getId() == null) || (bgTemplate.getId().compareTo(0L) == 0)) {
                DynamicObject t = ORM.create().newDynamicObject("eb_templateentity");

                // The id is generated up front so the entity row and the formula, title,
                // multi-language and attachment records written below all share it.
                tempId = DBServiceHelper.genGlobalLongId();
                t.set("id", String.valueOf(tempId));
                t.set("modifier", UserUtils.getUserId());
                t.set("creator", UserUtils.getUserId());
                // A Base64-serialized local name takes precedence over the plain name when it is
                // present.
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("model", bgTemplate.getModelID());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("templateCatalog", bgTemplate.getCatalog());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("createTime", TimeServiceHelper.now());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("effectivedate",TimeServiceHelper.now());
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatetype", BgTemplateTypeEnum.EBFIX.getNumber());
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(this.getTemplateModel().retrieveQuoteMembers()));
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t,bgTemplate);
                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                // A read-only template always forces rptreadonly to true, whatever the bgTemplate
                // value is.
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                }
                else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                // The relation entries are rebuilt from scratch. A null list leaves the collection
                // empty.
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if (dimRelations != null) {
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }

                //区域排序
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                // Base info is detached so it is not serialized into the data column, then
                // reattached right after.
                templateModel.setTemplateBaseInfo(null);

                t.set("data", FixtemplateSerializerUtil.toJson(templateModel));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                // A new template is either published or interim. The update branch sets a status
                // only on publish and otherwise keeps the stored one.
                if (this.checkIsClickPublish())
                    t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                else{
                    t.set("templatestatus", TemplateStatus.INTERIM.getValue());
                }
                // Both contexts are read from the page cache before the transaction and written
                // back only after it commits.
                TemplateFormulaSettingContext templateFormulaSettingContext = TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(getPageCache());
                TemplateDynTitleContext templateDynTitleContext = TemplateTitleHelper.getTemplateDynTitleContextCache(getPageCache());

                // The entity save and all dependent saves share one transaction. Any failure marks
                // it for rollback and rethrows.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        handleAfterTemplateSave(tempId, templateModel, bgTemplate);
                        TemplateFormulaSettingHelper.saveToDb(templateFormulaSettingContext, bgTemplate.getModelID(), tempId, templateModel.getFormulaMap());
                        TemplateTitleHelper.saveToDb(templateDynTitleContext, bgTemplate.getModelID(), tempId, templateModel.getAreaRanges());
                        new TemplateMultiLangHelper(bgTemplate.getModelID(), templateModel, getView()).saveMultiLangData(tempId);
                    } catch (Exception e) {
                        log.error("saveTemplateModel error:{}", e.getMessage());
                        required.markRollback();
                        throw e;
                    }
                }
                TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(getPageCache(), templateFormulaSettingContext);
                TemplateTitleHelper.cacheTemplateDynTitleContext(getPageCache(),templateDynTitleContext);
                // The attachment is saved after commit, outside the transaction.
                saveWeaveDescAttachment(tempId);

                // The id is assigned only after a successful save, so the next save of this page
                // takes the update branch.
                bgTemplate.setId(tempId);
                templateModel.setTemplateBaseInfo(bgTemplate);
                this.cacheTemplateModel(true);
            } else {
                tempId = bgTemplate.getId();
                // Only the listed fields are loaded, and the sets below must stay within them.
                DynamicObject t = BusinessDataServiceHelper.loadSingle("eb_templateentity",
                        "id, number, name, modifier, modifytime, data, dataunit, dataset, varbaseforeb, templatecatalog, " +
                                "spreadserial ,templatestatus,tempversion,isrelation,isreadonly,dimmemdefaultdisplaytype," +
                                                    "dimrelationinfo2," +
                                                    "floatcalculate,virtualmodeswitch,version," +
                                                    "runexaminewhenopen,runrulewhenopen,"+
                                                    "rptreadonly,synccalcrule",
                        new QFilter[]{new QFilter("id", "=", bgTemplate.getId())});
                // If the stored catalog no longer exists, the template is moved to the root
                // catalog (parent 0) of the same model. Having no root is treated as corrupt data.
                Long templatecatalogid = t.getLong("templatecatalog.id");
                //如果获取到原有的模板分类id查询后为空（分类id被删除），则新的分类信息赋值
                if(!QueryServiceHelper.exists("eb_templatecatalog", new QFilter[]{new QFilter("id", "=", templatecatalogid)})){
                    QFilter rootqfilter = new QFilter("parent", "=", 0L);
                    DynamicObject root = QueryServiceHelper.queryOne("eb_templatecatalog", "id",
                            new QFilter[] { filter, rootqfilter });
                    if (root == null) {
                        throw new KDBizException( ResManager.loadKDString("\u6a21\u677f\u5206\u7c7b\u6570\u636e\u5f02\u5e38\u3002", "FixTemplateProcess_8", "epm-eb-formplugin"));
                    }
                    templatecatalogid = root.getLong("id");
                }
                //已下发的报表状态
                if(Boolean.compare("1".equals(bgTemplate.getIsReadOnly()),t.getBoolean("isreadonly")) != 0){
                    //有相关已提交或已审核的报表则不允许修改分析表属性
                    boolean hasInvalidReportStatus = QueryServiceHelper.exists("eb_reportprocess", new QFilter[]{
                            new QFilter("model", "=", bgTemplate.getModelID()),
                            new QFilter("template", "=", tempId),
                            new QFilter("status","in",Arrays.asList(BgTaskStateEnum.UNDERWAY.getNumber(),BgTaskStateEnum.COMPLETED.getNumber()))});
                    // Returning here skips the entity save, so the stored flag stays unchanged.
                    if(hasInvalidReportStatus){
                        this.getView().showTipNotification( ResManager.loadKDString("\u8be5\u6a21\u677f\u5df2\u5b58\u5728\u5df2\u63d0\u4ea4\u6216\u5df2\u5ba1\u6838\u7684\u62a5\u8868\u5b9e\u4f8b\uff0c\u4e0d\u5141\u8bb8\u4fee\u6539\u5206\u6790\u8868\u5c5e\u6027\u3002", "DynamicTemplateProcess_11", "epm-eb-formplugin"));
                        return;
                    }
                    //报表状态
                    String updateStatus = "1".equals(bgTemplate.getIsReadOnly())?
                            BgTaskStateEnum.READONLY.getNumber():
                            BgTaskStateEnum.UNPREPARED.getNumber();
                    //修改报表实例状态
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ?,fupdatestatustime = ? where fmodel = ? and ftemplate = ?",new Object[]{updateStatus,TimeServiceHelper.now(),bgTemplate.getModelID(),tempId});
                }

                //下发属性改为只读时，修改状态为7的报表实例状态
                if (Boolean.compare(bgTemplate.getRptReadOnly(),t.getBoolean("rptreadonly")) != 0 && bgTemplate.getRptReadOnly()){
                    // These updates run before, and outside, the save transaction below, so a
                    // later rollback does not undo them.
                    DB.execute(new DBRoute("epm"), "update t_eb_reportprocess set fstatus = ?,fupdatestatustime = ? where fmodel = ? and ftemplate = ? and fstatus = '7'",new Object[]{BgTaskStateEnum.UNPREPARED.getNumber(),TimeServiceHelper.now(),bgTemplate.getModelID(),tempId});
                }
                // tempversion is reset to SUCCEED on every save.
                t.set("tempversion", TemplateUpdateStatus.SUCCEED.getValue());
                t.set("templatecatalog", templatecatalogid);
                t.set("name", StringUtils.isNotEmpty(bgTemplate.getLocalName()) ? SerializationUtils.deSerializeFromBase64(bgTemplate.getLocalName()) : bgTemplate.getName());
                t.set("number", bgTemplate.getNumber());
                t.set("modifier", UserUtils.getUserId());
                t.set("modifyTime", TimeServiceHelper.now());
                t.set("dataunit", bgTemplate.getDataunit());
                t.set("dataset", bgTemplate.getDatasetID());
                t.set("dimmemdefaultdisplaytype", bgTemplate.getDimMemDefaultDisplayType());
                t.set("floatcalculate", "1".equals(bgTemplate.getFloatcalculate()));
                if (this.checkIsClickPublish()) {
                    t.set("templatestatus", TemplateStatus.PUBLISH.getValue());
                }
                t.set("varbaseforeb", TemplateVarCommonUtil.getVarbaseforeb(this.getTemplateModel().retrieveQuoteMembers()));
                //区域排序
                FixTemplateProcessHelper.sortAreas(templateModel.getAreaRanges());
                templateModel.setTemplateBaseInfo(null);
                // Float lock info comes from the client spread JSON. Both this step and
                // ensureAllDims apply only when an existing template is updated.
                FixTemplateProcessHelper.setFloatLockInfo(templateModel,spreadJson);
                t.set("data", FixtemplateSerializerUtil.toJson(this.ensureAllDims(templateModel)));
                templateModel.setTemplateBaseInfo(bgTemplate);
                t.set("spreadserial", templateModel.getSpreadSerial());
                t.set("isreadonly", "1".equals(bgTemplate.getIsReadOnly()));
                t.set("isrelation", "1".equals(bgTemplate.getIsDimRelation()));
                TemplateHelper.setDynamicObjectRunExamineOrRuleWhenOpen(t,bgTemplate);
                t.set("virtualmodeswitch", Boolean.valueOf(bgTemplate.getVirtualModeSwitch()));
                if ("1".equals(bgTemplate.getIsReadOnly())) {
                    t.set("rptreadonly", true);
                }
                else {
                    t.set("rptreadonly", bgTemplate.getRptReadOnly());
                }
                t.set("synccalcrule", bgTemplate.isSyncCalcRule());
                DynamicObjectCollection dimrelationinfos = t.getDynamicObjectCollection("dimrelationinfo2");
                dimrelationinfos.clear();
                List<Long> dimRelations = bgTemplate.getDimRelations();
                if (dimRelations != null) {
                    for (Long dimRelation : dimRelations) {
                        DynamicObject basedata = new DynamicObject(dimrelationinfos.getDynamicObjectType());
                        basedata.set("fbasedataid", dimRelation);
                        dimrelationinfos.add(basedata);
                    }
                }
                TemplateFormulaSettingContext templateFormulaSettingContext = TemplateFormulaSettingHelper.getTemplateFormulaSettingContextCache(getPageCache());
                TemplateDynTitleContext templateDynTitleContext = TemplateTitleHelper.getTemplateDynTitleContextCache(getPageCache());

                // Same transaction scope as the insert path. On publish, the spread rebuild and
                // row/column deletion also run inside it, so their failure rolls back the entity
                // save.
                try (TXHandle required = TX.required("saveTemplateModel")) {
                    try {
                        SaveServiceHelper.save(new DynamicObject[]{t});
                        handleAfterTemplateSave(tempId, templateModel, bgTemplate);
                        if (this.checkIsClickPublish()) {
                            this.getCacheSpreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(templateModel.getSpreadSerial());
                            FixReportRowColDeleteHelper.hiddenTemplateHyperLink(this.getTemplateModel().getAreaRanges(),this.getCacheSpreadContainer());
                            FixReportRowColDeleteHelper.invokeDeleteRowCol(this.getTemplateModel(),this.getCacheSpreadManage(),this.getCacheSpreadContainer(),this.getView(),true,false);
                            this.getCacheSpreadContainer().getSpreadJson("cacheSpreadJson");
                        }
                        TemplateFormulaSettingHelper.saveToDb(templateFormulaSettingContext, bgTemplate.getModelID(), tempId, templateModel.getFormulaMap());
                        TemplateTitleHelper.saveToDb(templateDynTitleContext,bgTemplate.getModelID(),tempId,templateModel.getAreaRanges());
                        new TemplateMultiLangHelper(bgTemplate.getModelID(), templateModel, getView()).saveMultiLangData(tempId);
                    } catch (KDBizException kd){
                        this.getView().showErrorNotification(kd.getMessage());
                        required.markRollback();
                        return;
                    }catch (Exception e) {
                        required.markRollback();
                        throw e;
                    }

                }
                TemplateFormulaSettingHelper.cacheTemplateFormulaSettingContext(getPageCache(), templateFormulaSettingContext);
                TemplateTitleHelper.cacheTemplateDynTitleContext(getPageCache(),templateDynTitleContext);
                saveWeaveDescAttachment(tempId);
            }
            // Clears the unsaved-change flag only after a successful save.
            this.setTemplateChange(false);
            if (this.checkIsClickPublish()) {
                // After publish the save button is hidden.
                getView().setVisible(Boolean.FALSE,new String[]{"btn_save"});
            }
            // Runs on both save and publish once the database work has succeeded.
            lockReport();
            if (this.checkIsClickPublish()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u53d1\u5e03\u6210\u529f\u3002", "FixTemplateProcess_28", "epm-eb-formplugin"));
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("\u4fdd\u5b58\u6210\u529f\u3002", "FixTemplateProcess_29", "epm-eb-formplugin"));
            }

            //---- 记录操作日志 ----//
            MultiLangEnumBridge opNameBridge = new MultiLangEnumBridge("\u4fdd\u5b58","DynamicTemplateProcess_12","epm-eb-formplugin");
            MultiLangEnumBridge opDescBridge = new MultiLangEnumBridge("\u6a21\u677f\u201c%1$s\u201d\u5df2\u4fdd\u5b58\u3002","DynamicTemplateProcess_13","epm-eb-formplugin");
            writeLog(bgTemplate.getNumber(),"save",opNameBridge,opDescBridge,new String[]{bgTemplate.getName()});
        }catch (VarException e){
            getView().showMessage(e.getMessage());
        }
        log.info("open  btn_plulish end");
        // Reached after success or a VarException, not after the early returns above.
        this.getView().setEnable(Boolean.TRUE,new String[]{"btn_publish"});
        initMultiLang(false);
    }

}
