/*
 * Edit form for an RPA integration scheme. On a new record it takes the model and category from
 * custom params and limits the business-model F7 to the current model. Before a save it checks, in
 * order, the model, the number (non-empty, accepted by CheckStringsUtil, unique in the model), the
 * name, the business model and the attachment file types. After a successful save it returns the
 * saved id to the parent and closes. Upload and remove events set an attachment-changed flag in
 * the page cache; beforeClosed blocks closing in edit status while that flag is set, and a
 * successful save resets it.
 */
package kd.epm.eb.formplugin.rpa;

import java.util.EventObject;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaIntegrationDao;
import kd.epm.eb.business.rpa.dao.RpaIntegrationSheetDao;
import kd.epm.eb.business.utils.CheckStringsUtil;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractBasePlugin;

/**
 * RPA机器人 集成方案编辑
 *
 */
public class RpaIntegrationEditPlugin extends AbstractBasePlugin implements BeforeF7SelectListener, UploadListener {

    private static final String CATE_ID = "cateid";
    private static final String MODEL = "model";
    private static final String BIZ_MODEL = "bizmodel";
    private static final String EXPORT_TYPE = "type";
    /**
     * Action id that closedCallBack matches to accept a business-model id returned by a child
     * form.
     */
    private static final String KEY_BIZ_MODEL = "keyBizModel";
    /**
     * Control key used to register the upload listener, to disable the panel and to read the
     * attachments in checkAttachFile.
     */
    private static final String ATTACHMENT_PANEL = "attachmentpanelap";
    // 判断附件是否有变化的缓存key
    private static final String ATTACHMENT_STATUS = "attachmentStatus";

    /**
     * 注册监听
     *
     * @param e
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners("save", "close");
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANEL);
        // Registering this plugin is what lets afterUpload and afterRemove run and set the
        // attachment-changed flag.
        panel.addUploadListener(this);
        BasedataEdit bizModel = getView().getControl(BIZ_MODEL);
        // Without this listener, beforeF7Select would not run and the business-model F7 would stay
        // unfiltered.
        bizModel.addBeforeF7SelectListener(this);
    }

    /**
     * 表单加载完成事件
     *
     * @param e 事件
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // 判断该集成方案是否已有映射。若有则不能再修改附件
        Long rpaIntegrationId = IDUtils.toLong(getModel().getValue("id"));
        // Once the panel is disabled, no upload or remove can happen, so the attachment-changed
        // flag cannot be set for such a scheme.
        if (RpaIntegrationSheetDao.getInstance().existedSheetMappingData(rpaIntegrationId)) {
            getView().setEnable(false, ATTACHMENT_PANEL);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> map = getView().getFormShowParameter().getCustomParams();
        // These two params are read from the opener under the keys "KEY_MODEL_ID" and
        // "key_cate_id".
        Object objModel = map.get("KEY_MODEL_ID");
        Object objParent = map.get("key_cate_id");
        if (!"0".equals(objModel)) {
            getModel().setValue(MODEL, objModel);
            // The model id is cached under "model" so that getModelId can return it without
            // reading the field.
            getPageCache().put(MODEL, objModel.toString());
        }
        if (!"0".equals(objParent)) {
            getModel().setValue(CATE_ID, objParent);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        if (BIZ_MODEL.equals(key)) {
            // The F7 list is limited to business models whose model equals getModelId(), which
            // returns 0 when no model is known.
            QFilter qf = new QFilter("model" ,"=" ,getModelId());
            ListShowParameter param = (ListShowParameter) e.getFormShowParameter();
            param.getListFilterParameter().setFilter(qf);
        }
    }

    /**
     * 页面操作，控制校验
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate formOperate = (FormOperate) args.getSource();
        String opType = formOperate.getType();
        if ("save".equals(opType)) {
            IDataModel dataModel = getModel();
            // The modifier is set before any check runs, so the model holds the current user even
            // when the save is later cancelled.
            dataModel.setValue("modifier", getUserId());

            // 校验编码合法性、唯一性
            DynamicObject model = (DynamicObject) dataModel.getValue(MODEL);
            // Each failed check cancels the save and returns, so the user sees one message per
            // attempt, starting with the missing model.
            if (model == null) {
                args.setCancel(true);
                getView().showTipNotification(ResManager.loadKDString("\u8bfb\u53d6\u4f53\u7cfb\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u540e\u91cd\u8bd5\u3002","RpaIntegrationEditPlugin_1", "epm-eb-formplugin"));
                return;
            }

            String number = (String) dataModel.getValue("number");
            if (StringUtils.isEmpty(number)) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u7f16\u7801\u3002","ApprovePlanClassifyPlugin_02", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // 编码合法性
            boolean flag = CheckStringsUtil.check(number);
            if (!flag) {
                getView().showTipNotification(ResManager.loadKDString("\u7f16\u7801\u53ea\u80fd\u5305\u542b\u534a\u89d2\u6570\u5b57\u548c\u534a\u89d2\u5b57\u6bcd\uff0c\u4e14\u4e0d\u80fd\u4ee5\u6570\u5b57\u5f00\u5934\uff0c\u8bf7\u4fee\u6539\u540e\u91cd\u8bd5\u3002","RpaIntegrationEditPlugin_2", "epm-eb-formplugin"), 5000);
                args.setCancel(true);
                return;
            }

            // 编码唯一性
            boolean checkNumberExisted = RpaIntegrationDao.getInstance().checkNumberExisted(IDUtils.toLong(getModel().getValue("id")), model.getLong("id"), number);
            if (checkNumberExisted) {
                getView().showErrorNotification(ResManager.loadKDString("\u540c\u4e00\u4f53\u7cfb\u4e0b\u5df2\u5b58\u5728\u76f8\u540c\u7f16\u7801\u7684RPA\u96c6\u6210\u65b9\u6848\u3002","RpaIntegrationEditPlugin_3", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验名称是否为空
            OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
            if (StringUtils.isEmpty(name.getLocaleValue())) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u8f93\u5165\u540d\u79f0\u3002","RpaIntegrationEditPlugin_4", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验业务模型是否为空
            DynamicObject bizModel = (DynamicObject) getModel().getValue(BIZ_MODEL);
            if (bizModel == null) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e1a\u52a1\u6a21\u578b\u3002","RpaIntegrationEditPlugin_5", "epm-eb-formplugin"));
                args.setCancel(true);
                return;
            }

            // 校验附件格式
            args.setCancel(checkAttachFile());
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);

        // Attachment rules apply only in EDIT status. A new-record form closes without them but
        // still has its dirty flag cleared below.
        if (OperationStatus.EDIT.equals(getView().getFormShowParameter().getStatus())) { // 编辑状态
            // 附件有变时要求先保存，没变时检查附件格式
            if (Boolean.parseBoolean(getPageCache().get(ATTACHMENT_STATUS))) {
                getView().showTipNotification(ResManager.loadKDString("\u9644\u4ef6\u88ab\u4fee\u6539\uff0c\u8bf7\u5148\u4fdd\u5b58\u3002","RpaIntegrationEditPlugin_8", "epm-eb-formplugin"));
                e.setCancel(true);
                return;
            }
            // 没变时，检查附件格式
            boolean cancel = checkAttachFile();
            e.setCancel(cancel);
        }
        // Reached unless the changed-attachment branch returned, so the dirty flag is cleared even
        // when the attachment check cancels the close.
        getModel().setDataChanged(false);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // Only the validation result is checked here; the operation result's own success is not.
        boolean isSuccess = e.getOperationResult().getValidateResult().isSuccess();
        // 成功结果
        List<Object> ids = e.getOperationResult().getSuccessPkIds();
        // Only the Save operation with at least one saved key qualifies, and the first key is cast
        // straight to Long.
        if (e.getSource() instanceof Save && isSuccess && ids.size() > 0) {
            Long rpaIntegrationId = (Long) ids.get(0);
            // 返回父界面加载数据
            getView().returnDataToParent(rpaIntegrationId);
            // 编辑后保存，将flag更改为false
            getPageCache().put(ATTACHMENT_STATUS, "false");
            getView().close();
        }
    }

    /**
     * 回调确认
     *
     * @param closedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String key = closedCallBackEvent.getActionId();
        if (KEY_BIZ_MODEL.equals(key)) {
            // The return data is cast to String. A null or empty id leaves the business model
            // unchanged.
            String id = (String) closedCallBackEvent.getReturnData();
            if (StringUtils.isEmpty(id)) {
                return;
            }

            getModel().setValue(BIZ_MODEL, id);
        }
    }

    /**
     * 附件删除
     *
     * @param evt
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        // Any removal marks the attachments as changed until a successful save resets the flag.
        getPageCache().put(ATTACHMENT_STATUS, "true");
    }

    /**
     * 附件上传
     *
     * @param evt
     */
    public void afterUpload(UploadEvent evt) {
        // Any upload marks the attachments as changed, which makes closing in edit status require
        // a save first.
        getPageCache().put(ATTACHMENT_STATUS, "true");
    }

    /**
     * 重写getModelId。用于在后续使用getModelId时获取界面的当前体系id
     *
     * @return 模型id
     */
    @Override
    public Long getModelId() {
        Long modelId;
        // The cached value must parse as a long. A cached "0" counts as absent, so the code falls
        // back to the model field.
        if (getPageCache().get(MODEL) != null && Long.parseLong(getPageCache().get(MODEL)) != 0L) {
            modelId = Long.valueOf(getPageCache().get(MODEL));
        } else {
            DynamicObject model = (DynamicObject) getModel().getValue(MODEL);
            if (model == null) {
                // When no model is set, 0 is returned without caching, so the next call reads the
                // field again.
                return 0L;
            }
            modelId = model.getLong("id");
            // The id is cached so that later calls, such as the F7 filter, skip the field read.
            getPageCache().put(MODEL, modelId.toString());
        }
        return modelId;
    }

    /**
     * 检查附件后缀格式
     *
     */
    private boolean checkAttachFile() {
        // The export type decides which rule applies: the ZIP value from RpaConstants needs Excel
        // plus xml, and any other value needs exactly one Excel file.
        String exportType = (String) getModel().getValue(EXPORT_TYPE);
        AttachmentPanel panel = getView().getControl(ATTACHMENT_PANEL);
        List<Map<String, Object>> attachmentData = panel.getAttachmentData();

        // File names are lower-cased with the English locale, so "A.XLSX" matches ".xlsx". A
        // missing name becomes the string "null".
        List<String> fileNames = attachmentData.stream().map(e -> String.valueOf(e.get("name")).toLowerCase(Locale.ENGLISH)).collect(Collectors.toList());
        boolean matchExcel = fileNames.stream().anyMatch(e -> e.endsWith(".xls") || e.endsWith(".xlsx"));

        // ZIP requires at least one Excel file and at least one xml file, and extra files are
        // allowed. For example, [a.xlsx, b.xml, c.txt] passes, while [a.xlsx] fails.
        if (RpaConstants.ExportType.ZIP.getValue().equals(exportType)) {
            // 判断是否包含xml文件
            boolean matchXml = fileNames.stream().anyMatch(e -> e.endsWith(".xml"));
            if (!matchExcel || !matchXml) {
                getView().showTipNotification(ResManager.loadKDString("\u5bfc\u51fa\u65b9\u5f0f\u4e3a\u201c\u63a5\u53e3\u201d\u65f6\uff0c\u5fc5\u987b\u4e0a\u4f20\u4e00\u4e2a\u540e\u7f00\u4e3a\u201c.xls\u201d\u6216\u201c.xlsx\u201d\u548c\u4e00\u4e2a\u540e\u7f00\u4e3a\u201c.xml\u201d\u683c\u5f0f\u7684\u9644\u4ef6\u3002","RpaIntegrationEditPlugin_7", "epm-eb-formplugin"));
                return true;
            }
        } else {
            // 导出excel。检查是否上传了一个excel
            if (attachmentData.size() != 1 || !matchExcel) {
                getView().showTipNotification(ResManager.loadKDString("\u5bfc\u51fa\u65b9\u5f0f\u4e3a\u201c\u5bfc\u51faexcel\u201d\u65f6\uff0c\u5fc5\u987b\u4e0a\u4f20\u4e00\u4e2a\u540e\u7f00\u4e3a\u201c.xls\u201d\u6216\u8005\u201c.xlsx\u201d\u683c\u5f0f\u7684\u9644\u4ef6\u3002","RpaIntegrationEditPlugin_6", "epm-eb-formplugin"));
                return true;
            }
        }

        // Returning false means the attachments are acceptable, and callers use this value as
        // their cancel flag.
        return false;
    }

}
