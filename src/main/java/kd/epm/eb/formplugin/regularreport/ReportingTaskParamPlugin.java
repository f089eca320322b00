/*
 * Runs the modal opened by the reporting task list's execute action, where the user picks a budget
 * period and confirms to export the task's scheme data. It reads model, bizmodel and taskId from
 * the custom params set by the opener. On OK it builds a scheme object from the task and the
 * chosen period, starts the file download, stamps executor and time on the task, logs the export
 * and closes.
 */
package kd.epm.eb.formplugin.regularreport;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.regularreport.dao.EbReportingTaskDao;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.dao.RpaSchemeDao;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rpa.export.RpaExportService;
import kd.epm.epbs.common.util.LongUtil;

import org.apache.commons.lang3.tuple.Pair;

public class ReportingTaskParamPlugin extends AbstractFormPlugin {

    private final static String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_OK);

        BasedataEdit periodEdit = (BasedataEdit)this.getView().getControl("period");
        periodEdit.addBeforeF7SelectListener(this);
    }

    /**
     * f7参数设置
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt){
        // model and bizmodel come from the opener's custom params; a missing bizmodel throws
        // before the F7 opens.
        long modelId = (Long)this.getView().getFormShowParameter().getCustomParam("model");
        String dimNumber = SysDimensionEnum.BudgetPeriod.getNumber();
        Long bizModelId = (Long) this.getView().getFormShowParameter().getCustomParam("bizmodel");
        if(bizModelId == null){
            throw new KDBizException(ResManager.loadKDString("请选择业务模型。","RpaSchemeEditPlugin_3","epm-eb-formplugin"));
        }
        // Opens a single-select member F7 on the model's budget period dimension, limited to the
        // business model, where the period root cannot be picked.
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(bizModelId);
        f7Param.setEnableView(true);
        f7Param.setCanSelectBudgetPeriodRoot(false);
        f7Param.addSelectRange(new HashMap<>(16));
        NewF7Utils.openF7(evt, f7Param);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if(BTN_OK.equals(key)){
            Long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("taskId");
            DynamicObject task = EbReportingTaskDao.getInstance().loadSingle(taskId);
            // If the task no longer exists, the modal just closes.
            if(Objects.isNull(task)) {
                closeView();
                return;
            }
            // Without a valid scheme id the click does nothing and the modal stays open.
            if(!LongUtil.isvalidLong(task.getLong("scheme.id"))) {
                return;
            }
            // checkRpa throws when the scheme is disabled, so no export runs for it.
            checkRpa(task.getLong("scheme.id"));
            DynamicObject rpaScheme = RpaSchemeDao.getInstance().createRpaSchemeDy(task,(DynamicObject) this.getModel().getValue("period"));

            // 导出
            Pair<String, String> pair = RpaExportService.getInstance().getExportUrl(rpaScheme, this.getView());
            // A null export result ends the click with the task not stamped and the modal still
            // open.
            if (pair == null) {
                return;
            }
            String url = pair.getRight();

            // 过期检查
            ImportAndExportUtil.addTempFileCheck(url, "eb_rpa_scheme", ApplicationTypeEnum.BGMD.getAppnum(), 10000);

            // 下载
            this.getView().getService(IClientViewProxy.class).addAction("download", url);

            // 更新执行人、执行时间
            task.set("executor",RequestContext.get().getCurrUserId());
            task.set("executiontime", TimeServiceHelper.now());
            SaveServiceHelper.save(new DynamicObject[]{task});

            // 记录
            MultiLangEnumBridge opName = new MultiLangEnumBridge("导出成功。", "BGMD-S-874086", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("“%s”方案数据导出成功。", "BGMD-S-021211", "epm-eb-formplugin");
            // The log entry takes the task number as the argument for the description's
            // placeholder.
            writeLog(null, "excute", opName, opDesc, new String[]{task.getString("number")});
            closeView();
        }
    }

    private void closeView() {
        this.getView().close();
    }

    /**
     * Throws if any returned status row equals the disabled status value from RpaConstants.
     */
    private static void checkRpa(Long rpaSchemeId) {
        DynamicObjectCollection dynamicObjects = RpaSchemeDao.getInstance().queryStatus(Collections.singletonList(rpaSchemeId));
        if (dynamicObjects.stream().anyMatch(dynamicObject -> RpaConstants.Status.DISABLE.getBoolVal() == dynamicObject.getBoolean("status"))) {
            throw new KDBizException(ResManager.loadKDString("请启用方案后，再启动RPA或导出数据。", "RpaSchemeListPlugin_24", "epm-eb-formplugin"));
        }
    }

}
