/*
 * Previews a fixed template read-only and drives a one-by-one upgrade of the model's templates
 * that need it. The spread is rebuilt from the serialized JSON in the custom parameters without
 * recalculation. Its JSON is then requested back twice through named callbacks: first into
 * replaceSpreadJson, which may rewrite outline elements and reload, then into saveSpreadJson,
 * which stores it in eb_exportinfo. The upgrade state lives in the page cache: NOT_REVIEW_TEMPLATE
 * holds the pending list or the "end" marker, FROM_BY_UPDATE marks a run in progress, and
 * LARGE_TEMPLAGE collects templates that were skipped or failed. Each saveSpreadJson call pops and
 * loads the next pending template until "end" is reached and the result is reported.
 */
package kd.epm.eb.formplugin.template.templateview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.spread.event.SpreadEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.constant.BgTaskConstant;
import kd.epm.eb.common.enums.SpreadTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.ebSpread.domain.view.SpreadSelector;
import kd.epm.eb.formplugin.report.reportview.FixReportProcess;
import kd.epm.eb.formplugin.utils.FixReportRowColDeleteHelper;
import kd.epm.eb.spread.adaptor.SpreadJsAction;
import kd.epm.eb.spread.command.lockcontroller.ISpreadLockControl;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.template.BgTemplate;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.afix.multisetting.IMultiAreaSetting;
import kd.epm.eb.spread.template.afix.serializer.FixtemplateSerializerUtil;
import kd.epm.eb.spread.template.pageviewpanel.PageViewPanelDraw;

/**
 * <p> 指标表的查看处理类。 </p>
 */
public class FixTemplatePreview extends FixReportProcess {


    /**
     * Serves both as the custom-parameter name for the spread JSON and as the field name in
     * eb_exportinfo and eb_templateentity.
     */
    private static final String SPREADSEIAL = "spreadserial";
    /**
     * 需要更新的模板Id
     */
    private static final String NOT_REVIEW_TEMPLATE = "notreviewtemplate";
    private static final Log logger = LogFactory.getLog(FixTemplatePreview.class);
    /**
     * 太大的模板
     */
    private static final String LARGE_TEMPLAGE = "largeTemplate";
    /**
     * Page-cache flag set to "1" when the upgrade button starts a run; while it is present a
     * second click is refused and saveSpreadJson keeps advancing the queue; it is removed when the
     * last template is popped.
     */
    private static final String FROM_BY_UPDATE = "fromByUpdate";

    /**
     * setBtnVisible hides every toolbar item whose key is not in this list; updatetemplate is the
     * only exception and depends on pending upgrades.
     */
    private static final List<String> visableItem = Arrays.asList("btn_close", // 关闭
            "btn_setgroup", // 组合
            "btn_cancelgroup", // 取消组合
            "btn_savepreview"// 保存预览
    );//只有这四个按钮需要显示

    /**
     * queryNeedUpdateTemplate must run before setBtnVisible, because the visibility of
     * updatetemplate is decided by the NOT_REVIEW_TEMPLATE cache entry that the query writes.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //预览界面需要检测模板是否需要升级
        queryNeedUpdateTemplate();
        setBtnVisible();
        setBtnEnable();
    }


    @Override
    protected Object getSpreadDataModelService() {
        // updateCellValue is overridden with an empty body, so cell edits made in the preview are
        // not written back into the data model.
        return new SpreadJsAction(this, getSpreadKey()) {
            @Override
            public void updateCellValue(SpreadEvent event) {
            }
        };
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //当前界面isPreview需要设置为true
        super.setIsPreview(true);
        // Also called from handleOneTemplateUpdate with a null event, so that the template just
        // loaded there is rebuilt through the inherited flow.
        super.afterCreateNewData(e);

    }

    /**
     * Reads the runtime form metadata by this view's form id and collects the keys of bar items to
     * hide, then hides them all with a single setVisible call.
     */
    private void setBtnVisible() {
        FormMetadata formMeta = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(getView().getFormShowParameter().getFormId(),
                MetaCategory.Form),
                MetaCategory.Form);
        List<String> btns = new LinkedList<>();
        formMeta.getItems().forEach(item -> {
            // Only BarItemAp entries are considered; other metadata items keep their own
            // visibility.
            if (item instanceof BarItemAp && !visableItem.contains(item.getKey())) {
                /* 有需要升级的模板时才显示升级按钮 */
                if ("updatetemplate".equals(item.getKey())) {
                    String templateNeedUpdate = getPageCache().get(NOT_REVIEW_TEMPLATE);
                    if (StringUtils.isEmpty(templateNeedUpdate)) {
                        btns.add(item.getKey());
                        logger.info("没有需要升级的模板");
                    } else {
                        getView().setVisible(true, "updatetemplate");
                    }
                } else {
                    btns.add(item.getKey());
                }

            }
        });

        if (!btns.isEmpty()) {
            logger.info("button name:{}", btns.toString());
        }
        // Runs even when btns is empty, passing an empty key array.
        getView().setVisible(false, btns.toArray(new String[0]));
    }

    protected void invokeWorkOperations() {
        //预览界面无需处理
    }

    /**
     * 第一次刷新数据检查锁定控制，查看是否可编辑
     */
    @Override
    protected void firstRefreshData() {
        //预览数据不需要
    }

    /**
     * 设置单元格锁控制器
     *
     * @param spreadLockControls
     */
    @Override
    public void resolveSpreadLockController(List<ISpreadLockControl> spreadLockControls) {
        //不需要设置锁控制器
    }

    /**
     * The data returned by the virtual model is ignored; only the spread proxy is closed.
     */
    @Override
    public void virtualModelCallBack(Object dataInfo) {
        endSpreadProxy();
    }

    /**
     * The preview flag is set again before delegating, so the inherited click handling behaves as
     * in preview mode.
     */
    @Override
    public void cellClick(SpreadSelector selector) {
        this.setIsPreview(true);
        super.cellClick(selector);
    }

    @Override
    public void spreadF7Click(int row, int col) {
        this.setIsPreview(true);
        super.spreadF7Click(row, col);
    }

    /**
     * Rebuilds the page-dimension panel for view mode without page locking or hidden dimensions,
     * but keeps the default members, extra filter and drill-through key so the data source stays
     * the same.
     */
    protected void rebuildPageView() {
        ITemplateModel templateModel = getTemplateModel();
        setCacheVar(templateModel, SpreadTypeEnum.SPREADTYPE_VIEW.getIndex());
        PageViewPanelDraw pageViewPanelDraw = new PageViewPanelDraw(getView(), templateModel, getSpreadManager());
        //预览界面一定不需要加锁
        pageViewPanelDraw.setNeedlockpage(false);
        pageViewPanelDraw.setShowHideDim(false);
        pageViewPanelDraw.setDefaultDimMember(getDefaultDimMember());
        pageViewPanelDraw.setExtraQfilter(getExtraQfilter());

        //数据源需要保留
        pageViewPanelDraw.setDrillthrough_key(getDrillthrough_key());

        // F7 and filter controls are disabled after the panel is built, so page members can't be
        // switched in the preview.
        pageViewPanelDraw.build();
        //设置F7、过滤为不可点击
        getView().setEnable(false, BgTaskConstant.getInstance().getF7Keys());
        getView().setEnable(false, BgTaskConstant.getInstance().getFilterKeys());

    }

    /**
     * Loads the JSON from the custom parameter, hides template hyperlinks, closes the toolbar and
     * deletes rows and columns. It then asks the client for the resulting JSON, which is delivered
     * to replaceSpreadJson.
     */
    @Override
    protected void invokeSpreadJson() {
        String spreadserial = (String) this.getView().getFormShowParameter().getCustomParam(SPREADSEIAL);
        //加载后不重新计算
        getspreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(spreadserial);
        //隐藏模板超链接
        List<IMultiAreaSetting> areaRanges = getTemplateModel().getAreaRanges();
        FixReportRowColDeleteHelper.hiddenTemplateHyperLink(areaRanges, getspreadContainer());
        //关闭工具栏
        getspreadContainer().closeToolbar();
        // Resets the selection to the top-left cell area before row and column deletion and the
        // JSON read.
        getspreadContainer().setSelections(new CellArea(0,0,1,1));
        this.invokeDeleteRowCol(true);
        getspreadContainer().getSpreadJson("replaceSpreadJson");
    }

    /**
     * Returns without action when no template model is set. A non-Map parameter is ignored.
     */
    public void replaceSpreadJson(Object param) {
        if (getTemplateModel() == null) {
            return;
        }
        if (param instanceof Map) {
            // Appending "" turns a missing "data" entry into the text "null" rather than null.
            String spreadserial = ((Map) param).get("data") + "";
            // Outline elements are replaced unless saveSpreadJson is "false" or resetOutLineInfo
            // is "true"; an absent parameter counts as neither, so the replacement runs by
            // default.
            if (!"false".equals(this.getView().getFormShowParameter().getCustomParam("saveSpreadJson"))) {
                if (!"true".equals(this.getView().getFormShowParameter().getCustomParam("resetOutLineInfo"))) {
                    spreadserial = FixTemplateProcessHelper.replaceOutlineElements(getTemplateId(), spreadserial);
                }
            }
            //加载后不重新计算
            getspreadContainer().rebuildSpreadDoNotRecalculateAfterLoad(spreadserial);
            // With saveSpreadJson not "false", the reloaded JSON is requested again and delivered
            // to saveSpreadJson, which persists it and continues any upgrade run.
            if (!"false".equals(this.getView().getFormShowParameter().getCustomParam("saveSpreadJson"))) {
                getspreadContainer().getSpreadJson("saveSpreadJson");
            }
        }
    }

    @Override
    public String getSpreadKey() {
        return "template_spread";
    }

    /**
     * 存储json串，用于导出，之后继续处理待升级的模板
     *
     * @param param
     */
    public void saveSpreadJson(Object param) {
        // A null or non-Map parameter, as passed from handleOneTemplateUpdate for skipped
        // templates, stores nothing and only advances the upgrade queue below.
        if (getTemplateModel() != null) {
            if (param instanceof Map) {
                String spreadserial = ((Map) param).get("data") + "";
                // Delete and insert share one transaction, so this path leaves at most one
                // eb_exportinfo row for the template.
                try (TXHandle txHandle = TX.required()) {
                    try {
                        Long templateId = getTemplateId();
                        DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", templateId)});
                        DynamicObject dynamicObject = ORM.create().newDynamicObject("eb_exportinfo");
                        dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
                        dynamicObject.set("template", templateId);
                        dynamicObject.set(SPREADSEIAL, spreadserial);
                        dynamicObject.set("createtime", TimeServiceHelper.now());
                        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                    } catch (Exception ex) {
                        // After rolling back and showing the trace id, the return also skips the
                        // queue handling below, so an upgrade run stops at this template.
                        txHandle.markRollback();
                        this.getView().showErrorNotification(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。",
                                "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
                        return;
                    }
                }
            }
        }
        // Three outcomes: a pending list with a run in progress pops the next template; "end"
        // finishes and reports; anything else, such as a plain preview, does nothing further.
        String notReviewTemplateStr = getPageCache().get(NOT_REVIEW_TEMPLATE);
        String fromByUpdate = getPageCache().get(FROM_BY_UPDATE);
        if (StringUtils.isNotEmpty(notReviewTemplateStr)
                && !"end".equals(notReviewTemplateStr)
                && StringUtils.isNotEmpty(fromByUpdate)) {
            //处理模板
            List<Map<String, Object>> updateTamplate = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            //取出其中一个模板
            handleOneTemplateUpdate(updateTamplate);
        } else if ("end".equals(notReviewTemplateStr)) {
            // Removing the marker and hiding the loading mask closes the run that
            // handleTemplateUpdate started.
            getPageCache().remove(NOT_REVIEW_TEMPLATE);
            this.getView().hideLoading();
            String largeTemplateCache = getPageCache().get(LARGE_TEMPLAGE);
            if (StringUtils.isEmpty(largeTemplateCache)) {
                this.getView().showSuccessNotification(ResManager
                        .loadKDString("模板升级完成。",
                                "FixTemplatePreview_1",
                                "epm-eb-formplugin"));
            } else {
                // The list holds template numbers added by recordErrorAndLargeTemplate; they are
                // joined with commas into the confirm message.
                ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
                if (CollectionUtils.isNotEmpty(arrayList)) {
                    this.getView().showConfirm(ResManager
                                    .loadResFormat("部分模板无法自动升级，请手动预览升级，模板编码如下：%1。",
                                            "FixTemplatePreview_4",
                                            "epm-eb-formplugin", String.join(",", arrayList)),
                            MessageBoxOptions.OK);
                } else {
                    this.getView().showSuccessNotification(ResManager
                            .loadKDString("模板升级完成。",
                                    "FixTemplatePreview_1",
                                    "epm-eb-formplugin"));
                }
                // Cleared so that the next run starts with an empty list.
                getPageCache().remove(LARGE_TEMPLAGE);
            }
        }
    }

    /**
     * 一个一个的处理模板更新
     * 缓存中的模板id格式：
     * "[
     * {
     * "id"
     * "modifytime"
     * }
     * ]"
     */
    private void handleOneTemplateUpdate(List<Map<String, Object>> updateTamplate) {
        // Expects a non-empty list. Example with [A, B]: A is popped and [B] is cached. The next
        // saveSpreadJson pops B, writes "end" and clears the run flag, and the one after that
        // reports completion.
        Map<String, Object> map = updateTamplate.get(0);
        updateTamplate.remove(map);
        // Read before popping, because "end" is written only during a button-started run; in that
        // case the flag is also removed here.
        String fromByUpdate = getPageCache().get(FROM_BY_UPDATE);
        if (CollectionUtils.isNotEmpty(updateTamplate)) {
            getPageCache().put(NOT_REVIEW_TEMPLATE, SerializationUtils.toJsonString(updateTamplate));
        } else if (StringUtils.isNotEmpty(fromByUpdate)) {//需要所有模板都处理完才会移除
            getPageCache().put(NOT_REVIEW_TEMPLATE, "end");
            getPageCache().remove(FROM_BY_UPDATE);
        }
        // A template that no longer exists is skipped by advancing the queue directly.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(map.get("id"), "eb_templateentity");
        if (dynamicObject == null) {
            saveSpreadJson(null);
            return;
        }
        //超大模板，无法自动解析，记录报错模板；不是最后一个模板时跳过
        String spreadserial = dynamicObject.getString(SPREADSEIAL);
        logger.info("开始升级模板id:{} 名称：{},size:{}", dynamicObject.getLong("id"), dynamicObject.getString("name"),
                spreadserial == null ? 0 : spreadserial.length());
        // JSON longer than 250000 characters is recorded. While more templates remain it is
        // skipped; when it is the last one, loading continues so the run still reaches "end"
        // through the normal callbacks.
        if (StringUtils.isNotEmpty(spreadserial) && spreadserial.length() > 250000) {
            logger.info("模板超过允许大小、请手动预览升级");
            recordErrorAndLargeTemplate(dynamicObject.getString("number"));
            if (CollectionUtils.isNotEmpty(updateTamplate)) {
                saveSpreadJson(null);
                return;
            }
        }
        // These parameters are what invokeSpreadJson and getTemplateId read, so they must be set
        // before the reload below.
        this.getView().getFormShowParameter().setCustomParam("templateid", dynamicObject.getLong("id"));
        this.getView().getFormShowParameter().setCustomParam(SPREADSEIAL, dynamicObject.getString(SPREADSEIAL));
        // The model is deserialized from the template's data field. Its base info comes from the
        // same row, except the model id, which is taken from this view's KEY_MODEL_ID parameter.
        ITemplateModel templateModel = FixtemplateSerializerUtil.read(dynamicObject.getString("data"));
        BgTemplate templateBaseInfo = new BgTemplate();
        templateBaseInfo.setId(dynamicObject.getLong("id"));
        templateBaseInfo.setModelID(getModelId());
        templateBaseInfo.setDatasetID(dynamicObject.getLong("dataset.id"));
        templateBaseInfo.setNumber(dynamicObject.getString("number"));
        templateBaseInfo.setName(dynamicObject.getString("name"));
        templateBaseInfo.setTemplatetype(dynamicObject.getInt("templatetype"));
        templateBaseInfo.setVarBase(dynamicObject.getString("varbaseforeb"));
        templateBaseInfo.setDataunit(dynamicObject.getString("dataunit"));
        templateModel.setTemplateBaseInfo(templateBaseInfo);
        setTemplateModel(templateModel);
        // The serialized base info is also kept in the page cache under bgtemplate_info.
        getPageCache().put("bgtemplate_info", ObjectSerialUtil.toByteSerialized(templateBaseInfo));
        //此处需要刷新数据
        try {
            // Only KDBizException is caught; the template is then recorded and the queue advanced.
            // Other exceptions propagate and end the run.
            afterCreateNewData(null);
        } catch (KDBizException e) {
            logger.error("升级模板出错", e);
            recordErrorAndLargeTemplate(dynamicObject.getString("number"));
            saveSpreadJson(null);
        }
    }

    /**
     * Appends a template number to the JSON list under LARGE_TEMPLAGE, creating the list on first
     * use; duplicates are kept. Both oversized and failed templates end up here.
     */
    private void recordErrorAndLargeTemplate(String templateNumber) {
        String largeTemplateCache = getPageCache().get(LARGE_TEMPLAGE);
        if (StringUtils.isEmpty(largeTemplateCache)) {
            ArrayList<String> arrayList = new ArrayList<>(16);
            arrayList.add(templateNumber);
            getPageCache().put(LARGE_TEMPLAGE, SerializationUtils.toJsonString(arrayList));
        } else {
            ArrayList<String> arrayList = SerializationUtils.fromJsonString(largeTemplateCache, ArrayList.class);
            arrayList.add(templateNumber);
            getPageCache().put(LARGE_TEMPLAGE, SerializationUtils.toJsonString(arrayList));
        }
    }

    /**
     * The superclass handles the click first. The finally block closes the spread proxy even on
     * the early returns.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            String itemKey = evt.getItemKey();
            switch (itemKey) {
                //点击一次更新按钮，要遍历的更新完所有的模板才能退出。
                case "updatetemplate":
                    // A run already in progress is refused with a notification, so two queues
                    // never interleave.
                    String s = getPageCache().get(FROM_BY_UPDATE);
                    if (StringUtils.isNotEmpty(s)) {
                        this.getView().showSuccessNotification(ResManager
                                .loadKDString("模板升级中，请稍后再试。",
                                        "FixTemplatePreview_3",
                                        "epm-eb-formplugin"));
                        return;
                    }
                    // The flag must be set before handleTemplateUpdate, because saveSpreadJson
                    // continues the queue only while it is present.
                    getPageCache().put(FROM_BY_UPDATE, "1");
                    //需要到缓存中 拿到需要处理的模板id 逐个模板处理
                    handleTemplateUpdate();
                    return;
                case "btn_setgroup":
                    setGroup(false);
                    break;
                case "btn_cancelgroup":
                    setGroup(true);
                    break;
                // The JSON read back here goes to savePreviewData instead of the upgrade chain.
                case "btn_savepreview":
                    getspreadContainer().setSelections(new CellArea(0,0,1,1));
                    getspreadContainer().getSpreadJson("savePreviewData");
                    return;
                default:
                    break;
            }
        } finally {
            endSpreadProxy();
        }
    }

    /**
     * Handles the result of the eb_roworcolgroup dialog opened by setGroup. The superclass runs
     * first and the spread proxy is closed in finally.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        try {
            if ("eb_roworcolgroup".equals(closedCallBackEvent.getActionId())) {
                if (closedCallBackEvent.getReturnData() != null) {
                    Map<String, Object> returnData = SerializationUtils.fromJsonString((String) closedCallBackEvent.getReturnData(), Map.class);
                    // A missing key becomes "null", which parseBoolean reads as false.
                    boolean isRow = Boolean.parseBoolean(returnData.get("isRow") + "");
                    boolean isHide = Boolean.parseBoolean(returnData.get("isHide") + "");
                    // 组合行 列
                    setColOrRowGroup(this.getSpreadSelector(), isRow, isHide);
                }
            }
        } finally {
            endSpreadProxy();
        }
    }

    /**
     * 预览调整后保存
     *
     * @param param
     */
    public void savePreviewData(Object param) {
        // Stores the adjusted JSON with the same delete-then-insert on eb_exportinfo as
        // saveSpreadJson, but without an explicit transaction and without touching the upgrade
        // queue.
        if (getTemplateModel() == null) {
            return;
        }
        if (param instanceof Map) {
            String spreadserial = ((Map) param).get("data") + "";
            Long templateId = getTemplateId();
            DeleteServiceHelper.delete("eb_exportinfo", new QFilter[]{new QFilter("template", "=", templateId)});
            DynamicObject dynamicObject = ORM.create().newDynamicObject("eb_exportinfo");
            dynamicObject.set("id", DBServiceHelper.genGlobalLongId());
            dynamicObject.set("template", templateId);
            dynamicObject.set(SPREADSEIAL, spreadserial);
            dynamicObject.set("createtime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("保存成功。",
                            "DynamicReportProcess_7",
                            "epm-eb-formplugin"));
        }
    }

    /**
     * Needs a template model with base info set. When its id counts as null by IDUtils.isNull, it
     * falls back to the templateid custom parameter, which handleOneTemplateUpdate sets.
     */
    @Override
    public Long getTemplateId() {
        Long templateId = getTemplateModel().getTemplateBaseInfo().getId();
        if (IDUtils.isNull(templateId)) {
            templateId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("templateid"));
        }
        return templateId;
    }

    /**
     * 模板预览时 组合显示隐藏行
     *
     * @param isHide
     */
    private void setGroup(boolean isHide) {
        // Nothing happens when the preview was opened with saveSpreadJson "false" or when there is
        // no selection.
        SpreadSelector selector = this.getSpreadSelector();
        if("false".equals(this.getView().getFormShowParameter().getCustomParam("saveSpreadJson"))){
            this.getView().showTipNotification(ResManager.loadKDString("模板未保存，请退出预览后保存或发布模板后再操作。", "FixTemplatePreview_7", "epm-eb-formplugin"));

        }else if (selector != null) {
            // rowHeaderSelected means the selection starts at column 0 and spans more columns.
            // Example: rows 3–5 by columns 0–10 gives true here and false for colHeaderSelected,
            // so rows are grouped directly.
            boolean rowHeaderSelected = selector.getStartCol() == 0 && selector.getEndCol() > 0;
            boolean colHeaderSelected = selector.getStartRow() == 0 && selector.getEndRow() > 0;
            // When neither or both conditions hold, the direction can't be inferred, so a modal
            // dialog asks for it and closedCallBack applies the result.
            if (!rowHeaderSelected && !colHeaderSelected || rowHeaderSelected && colHeaderSelected) {
                //未选中表头，弹窗选择隐藏行列
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("eb_roworcolgroup");
                showParameter.setCustomParam("isHide", isHide);
                if (isHide) {
                    showParameter.setCaption(ResManager.loadKDString("取消组合", "FixTemplatePreview_6", "epm-eb-formplugin"));
                }
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                CloseCallBack closeCallBack = new CloseCallBack(this, "eb_roworcolgroup");
                showParameter.setCloseCallBack(closeCallBack);
                this.getView().showForm(showParameter);
            } else {
                // 选中表头
                setColOrRowGroup(selector, rowHeaderSelected, isHide);
            }
        }
    }

    /**
     * Does nothing for a null selector.
     */
    private void setColOrRowGroup(SpreadSelector selector, boolean isRow, boolean isHide) {
        if (selector != null) {
            int index = isRow ? selector.getStartRow() : selector.getStartCol();
            // End minus start plus one gives an inclusive count. Example: rows 3–5 give count 2,
            // so three rows starting at index 3 are outlined.
            int count = isRow ? selector.getEndRow() - selector.getStartRow() : selector.getEndCol() - selector.getStartCol();
            getspreadContainer().setRowColumnOutlines(count + 1, index, 0, isRow, isHide);
            // Removing resetOutLineInfo from the parent's cache marks the template as adjusted
            // since that flag was cached.
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                //模板被调整过、取消之前缓存的resetOutLineInfo
                parentView.getPageCache().remove("resetOutLineInfo");
            }
        }
    }


    /**
     * 查询出一定需要升级的模板
     * 缓存中的模板id格式：
     * "[
     * {
     * "id"
     * "modifytime"
     * }
     * ]"
     */
    private void queryNeedUpdateTemplate() {
        // Selects templates of the current model whose templatetype is "4" and templatestatus is
        // "B", reading only id and modifytime.
        QFilter qFilter = new QFilter("model", "=", getModelId());
        qFilter.and("templatetype", "=", "4");
        qFilter.and("templatestatus", "=", "B");
        String selectFields = "id,modifytime";
        DynamicObjectCollection updateTamplate = QueryServiceHelper.query("updateTamplate", "eb_templateentity", selectFields, new QFilter[]{qFilter}, null);
        List<Map<String, Object>> templateList = new ArrayList<>(updateTamplate.size());
        if (CollectionUtils.isNotEmpty(updateTamplate)) {
            for (DynamicObject next : updateTamplate) {
                Map<String, Object> temp = new HashMap<>(16);
                temp.put("id", next.getLong("id"));
                //修改时间
                temp.put("modifytime", next.getDate("modifytime"));
                templateList.add(temp);
            }
            // Collects the ids so all export rows can be fetched in one query.
            Set<Long> templateIdSet = updateTamplate.stream().map(x -> x.getLong("id")).collect(Collectors.toSet());
            QFilter qFilter1 = new QFilter("template", "in", templateIdSet);
            //eb_exportinfo 每个模板对应1个json串
            DynamicObjectCollection exportinfo = QueryServiceHelper.query("exportinfo", "eb_exportinfo", "template,createtime", new QFilter[]{qFilter1}, null);
            if (CollectionUtils.isNotEmpty(exportinfo)) {
                // Export rows are grouped by template id, and only the first row of each group is
                // compared.
                Map<Long, List<DynamicObject>> exportMap = exportinfo.stream().collect(Collectors.groupingBy(x -> x.getLong("template")));
                for (Iterator<Map<String, Object>> iterator = templateList.iterator(); iterator.hasNext(); ) {
                    Map<String, Object> next = iterator.next();
                    List<DynamicObject> dynamicObjects = exportMap.get(IDUtils.toLong(next.get("id")));
                    if (CollectionUtils.isNotEmpty(dynamicObjects)) {
                        // Templates with no export row stay in the list, because they have never
                        // been exported.
                        DynamicObject dynamicObject = dynamicObjects.get(0);
                        Date createtime = dynamicObject.getDate("createtime");
                        Date modifytime = (Date) next.get("modifytime");
                        //导出时间早于修改时间，仍需升级
                        if (createtime != null && createtime.compareTo(modifytime) < 0) {
                            continue;
                        }
                        iterator.remove();
                    }
                }
            }
        }
        // The cache is written only for a non-empty result, so an empty query leaves any earlier
        // value in place.
        if (CollectionUtils.isNotEmpty(templateList)) {
            getPageCache().put(NOT_REVIEW_TEMPLATE, SerializationUtils.toJsonString(templateList));
        }
    }

    /**
     * Starts a run from the cached list. An empty list or "end" triggers one fresh query; if that
     * also finds nothing, completion is reported at once.
     */
    private void handleTemplateUpdate() {
        String notReviewTemplateStr = this.getPageCache().get(NOT_REVIEW_TEMPLATE);

        List<Map<String, Object>> templateList = new ArrayList<>(16);

        if (StringUtils.isNotEmpty(notReviewTemplateStr) && !"end".equals(notReviewTemplateStr)) {
            templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
        }
        // Covers a cache emptied by an earlier run or never filled, for example after templates
        // changed since the form was bound.
        if (CollectionUtils.isEmpty(templateList)) {
            //没有任何需要更新的，尝试再加载一次
            queryNeedUpdateTemplate();
            notReviewTemplateStr = this.getPageCache().get(NOT_REVIEW_TEMPLATE);
            if (StringUtils.isNotEmpty(notReviewTemplateStr) && !"end".equals(notReviewTemplateStr)) {
                templateList = SerializationUtils.fromJsonString(notReviewTemplateStr, List.class);
            }
        }
        // Shows the loading mask only when work exists, then processes the first template; each
        // later one is reached through saveSpreadJson.
        if (CollectionUtils.isEmpty(templateList)) {
            //没有任何需要更新的，直接弹出 更新完成
            this.getView().showSuccessNotification(ResManager
                    .loadKDString("模板升级完成。",
                            "FixTemplatePreview_1",
                            "epm-eb-formplugin"));
            return;
        }
        logger.info("升级开始，总共{}个模板待升级", templateList.size());
        this.getView().showLoading(new LocaleString(ResManager.loadKDString("模板升级中，请稍候。", "FixTemplatePreview_2", "epm-eb-formplugin")));
        handleOneTemplateUpdate(templateList);
    }

    /**
     * Returns 0 when KEY_MODEL_ID is absent; queryNeedUpdateTemplate then filters on model 0.
     */
    @Override
    public Long getModelId() {
        //取出传入的模型id
        Object customParam = this.getView().getFormShowParameter().getCustomParam("KEY_MODEL_ID");
        if (customParam == null) {
            return 0L;
        }
        return IDUtils.toLong(customParam);
    }

    /**
     * When iserpcontrol is "1", the group, ungroup and save buttons are disabled and only closing
     * stays usable.
     */
    private void setBtnEnable() {
        String erpControl = (String) this.getView().getFormShowParameter().getCustomParam("iserpcontrol");
        if ("1".equals(erpControl)) {
            this.getView().setEnable(false, "btn_setgroup", "btn_cancelgroup","btn_savepreview");
        }
    }

}
