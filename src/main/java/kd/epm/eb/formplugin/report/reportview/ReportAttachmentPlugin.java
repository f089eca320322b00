/*
 * Backs a dialog that edits a remark and attachment-count record for a report cell or template,
 * tied to the report process given in the show parameters. New records are filled from the show
 * parameters. After binding, the content panel is locked when the process is underway or
 * completed, or when "readonly" is set, except that an underway process may stay editable if the
 * approve-adjust check passes. Saving needs a remark or at least one attachment, and a successful
 * save returns a Base64-serialized map to the parent. On close, the attachment count is compared
 * with the value cached at bind time, and the record is then deleted or its count column updated.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.approveBill.ApproveBillQuery;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.reportprocess.helper.ApproveBillHelper;
import kd.epm.eb.common.utils.ApproveAdjustUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 单元格、报表附注和附件维护界面
 *
 */
public class ReportAttachmentPlugin extends AbstractFormPlugin {
    //附件数量字段初始附件数量，用于比较是否有变化
    private static String ATTACHMENT_COUNT = "attachmentcount";

    @Override
    public void initialize() {
        super.initialize();
        this.setControlTilte();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initValues();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Marks the model unchanged, so values written by initValues don't count as user edits.
        this.getModel().setDataChanged(false);

        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        Long reportprocess = this.getReportProcessId();
        Long approveBillId = ApproveBillHelper.getAppBillIdFromPage(getView());

        // Looks up the model id from the eb_reportprocess row of this process; it is only needed
        // for the approve-adjust check.
        Long modelId = (Long) CommonServiceHelper.getValueFromDB("eb_reportprocess", "model", "id", new Object[]{reportprocess});
        String status = ApproveBillQuery.getInstance().getProcessStatusStr(reportprocess, approveBillId);
        Boolean readonly = (Boolean) fromShowParams.getCustomParam("readonly");
        // Example: status UNDERWAY with approve-adjust allowed leaves the panel enabled; status
        // COMPLETED, or readonly true, disables it. If none of these hold, the panel is left as it
        // is.
        if (StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()) || StringUtils.equals(status, BgTaskStateEnum.COMPLETED.getNumber()) || Boolean.TRUE.equals(readonly)) {
            if ((StringUtils.equals(status, BgTaskStateEnum.UNDERWAY.getNumber()))
                    && (ApproveAdjustUtils.getInstance().approveAdjust(modelId, reportprocess, this.getView(), approveBillId))) {
                this.getView().setEnable(true, new String[]{"conentpanel"});
            } else {
                this.getView().setEnable(false, new String[]{"conentpanel"});
            }
        }
        this.getModel().setDataChanged(false);
        // Snapshots the bound attachment count as a string; beforeClosed compares against it to
        // detect uploads or deletions.
        this.getPageCache().put(ATTACHMENT_COUNT, String.valueOf(this.getModel().getValue(ATTACHMENT_COUNT)));
    }


    private void initValues() {
        IDataModel model = this.getModel();
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        Long modelId = IDUtils.toLong(fromShowParams.getCustomParam("modelId"));
        Long templateId = IDUtils.toLong(fromShowParams.getCustomParam("templateId"));
        String arearange = (String) fromShowParams.getCustomParam("arearange");
        String memberskey = (String) fromShowParams.getCustomParam("memberskey");
        String type = (String) fromShowParams.getCustomParam("type");//标识
        // Only new records are filled in; opened existing records keep their stored values.
        if (fromShowParams.getStatus() == OperationStatus.ADDNEW) {
            // Example: report process 1001 and area range "B3" give number and name "1001_B3".
            String numberStr = String.format("%s_%s", this.getReportProcessId(), arearange);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("type", type);
            model.setValue("modelid_id", modelId);
            model.setValue("templateId_id", templateId);
            model.setValue("reportprocess", this.getReportProcessId());
            model.setValue("arearange", arearange);
            model.setValue("memberskey", memberskey);
            model.setValue("creator_id", UserUtils.getUserId());
            model.setValue("createtime", TimeServiceHelper.now());
        }
    }

    private Long getReportProcessId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("reportprocess"));
    }

    /**
     * 设置标题行单元格、报表、附注
     */
    private void setControlTilte() {
        FormShowParameter fromShowParams = this.getView().getFormShowParameter();
        String type = (String) fromShowParams.getCustomParam("type");//标识
        String caption = ResManager.loadKDString("附注：", "ReportAttachmentPlugin_0", "epm-eb-formplugin", new Object[0]);
        // The caption "附注：" gets a cell or report prefix by type; any other type keeps the plain
        // caption.
        if (AttachementTypeEnum.CELL.getValue().equals(type)) {
            caption = ResManager.loadResFormat("单元格%1", "ReportAttachmentPlugin_1_repair", "epm-eb-formplugin", new Object[]{caption});
        } else if (AttachementTypeEnum.TEMPLATE.getValue().equals(type)) {
            caption = ResManager.loadResFormat("报表%1", "ReportAttachmentPlugin_2_repair", "epm-eb-formplugin", new Object[]{caption});
        }
        LocaleString captionLocal = new LocaleString();
        // The caption is stored only under the default language.
        captionLocal.put(Lang.defaultLang().toString(), caption);
        TextEdit edit = (TextEdit) this.getView().getControl("remark");
        edit.setCaption(captionLocal);
    }

    // 操作后事件
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            boolean issuccess = e.getOperationResult().getValidateResult().isSuccess();
            // A failed validation leaves the dialog open with an error; success hands back the
            // context keys and the saved remark.
            if (issuccess) {
                Map<String, Object> backData = new HashMap<>(16);
                String memberskey = (String) this.getView().getFormShowParameter().getCustomParam("memberskey");
                String arearange = (String) this.getView().getFormShowParameter().getCustomParam("arearange");
                Long reportprocess = this.getReportProcessId();
                String tagType = (String) this.getView().getFormShowParameter().getCustomParam("type");
                backData.put("memberskey", memberskey);
                backData.put("arearange", arearange);
                backData.put("reportprocess", reportprocess);
                backData.put("type", tagType);
                backData.put("remark", getModel().getValue("remark"));
                // The parent receives a Base64 string, not the map object, so it must deserialize
                // it.
                this.getView().returnDataToParent(SerializationUtils.serializeToBase64(backData));
                this.getView().close();
            } else {
                getView().showErrorNotification(ResManager.loadKDString("保存失败", "ReportAttachmentPlugin_3", "epm-eb-formplugin", new Object[0]));
            }


        }

    }


    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        //自动清除空的附注和附件
        //比较初始附件数量和现有附件数量是否相同
        final String attachmentCount = String.valueOf(this.getModel().getValue(ATTACHMENT_COUNT));
        String remark = getModel().getDataEntity().getString("remark");
        //如果初始附件数量和现有不同且现有为0，则优先判断是否清除空行
        if (!attachmentCount.equals(this.getPageCache().get(ATTACHMENT_COUNT)) && attachmentCount.equals("0") && StringUtils.isEmpty(remark)) {
            final Object id = this.getModel().getValue("id");
            DeleteServiceHelper.delete("eb_reportattachment", new QFilter[]{
                    new QFilter("id", "=", id)
            });
        } else if (!attachmentCount.equals(this.getPageCache().get(ATTACHMENT_COUNT))) {
            final Object id = this.getModel().getValue("id");
            // Writes the count straight to the table, outside the model's save operation, so
            // closing without saving still keeps the new count.
            DB.execute(DBRoute.of("epm"), "update t_eb_reportattachment set fattachmentcount=? where fid=?", new Object[]{attachmentCount, id});
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String type = ((AbstractOperate) e.getSource()).getOperateKey();
        if (type.equals("save")) {
            String remark = getModel().getDataEntity().getString("remark");
            int count = getModel().getDataEntity().getInt("attachmentcount");
            // Cancels the save when both the remark and the attachment count are empty, so no
            // empty record is stored.
            if (StringUtils.isEmpty(remark) && count == 0) {
                getView().showErrorNotification(ResManager.loadKDString("附注和附件信息不允许同时为空。", "ReportAttachmentPlugin_4", "epm-eb-formplugin", new Object[0]));
                e.cancel = true;
            }
        }
    }
}
