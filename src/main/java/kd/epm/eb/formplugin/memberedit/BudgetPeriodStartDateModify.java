/*
 * Dialog plugin that changes the start date of the budget-period members of a model. On creation
 * it shows the start date of the first child, by sort order, of the budget-period root. Clicking
 * save checks the non-standard fiscal-year switch and that the day of the month is below 27, then
 * asks for confirmation. The prompt text differs when the defaults have already been modified.
 * Choosing Yes calls BudgetPeriodService.modifyStartDate, writes an operation log, notifies the
 * parent view and closes the dialog.
 */
package kd.epm.eb.formplugin.memberedit;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.business.model.BudgetPeriodService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

/**
 * 期间开始时间修改
 */
public class BudgetPeriodStartDateModify extends AbstractFormPlugin {

    private static final Log log = LogFactory.getLog(BudgetPeriodStartDateModify.class);

    private static final String FIELD_YEAR = "startyear";
    private static final String BTN_SAVE = "btn_save";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        // get(0) throws if the BudgetPeriod root member has no children.
        Member firstMember = modelCache.getMember(SysDimensionEnum.BudgetPeriod.getNumber(), null, SysDimensionEnum.BudgetPeriod.getNumber()).getChildrenBySort().get(0);
        DynamicObject dyObj = BudgetPeriodService.getInstance().queryPeriodObj(firstMember.getId());

        // 赋值显示当前老的日期
        getModel().setValue(FIELD_YEAR, dyObj.getDate("startdate"));
    }

    @Override
    public void registerListener(EventObject e) {
        addClickListeners(BTN_SAVE);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        if (BTN_SAVE.equals(key)) {
            long modelId = getModelId();
            if(!MemberParamsUtils.isPeriodUserDefine(modelId)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("基础设置-参数配置-预算体系中的维度管理中'启用非标财年模式控制'开关已关闭，不允许修改。",
                                "BudgetPeriodStartDateModify_5", "epm-eb-formplugin", new Object[0]));
                return;
            }

            Date startDate = (Date) getModel().getValue(FIELD_YEAR);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startDate);
            int startDay = calendar.get(Calendar.DATE);
            // The day of the month must be 26 or less; for example, the 27th or 31st is rejected
            // before any confirmation is shown.
            if (startDay >= 27) {
                getView().showTipNotification(ResManager.loadKDString("开始日请选择27日前的一天。", "BudgetPeriodStartDateModify_6", "epm-eb-formplugin", new Object[0]));
                return;
            }

            // Both branches open an OK/Cancel confirmation with the button key as the callback id;
            // only the wording depends on whether the defaults were modified before.
            if (BudgetPeriodService.getInstance().hasModifyDefault(modelId)) {
                getView().showConfirm(ResManager.loadKDString("已修改过开始期间、结束期间，确定进行覆盖修改？", "BudgetPeriodStartDateModify_1", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
            } else {
                getView().showConfirm(ResManager.loadKDString("确定修改期间成员的开始日期、结束日期？", "BudgetPeriodStartDateModify_0", "epm-eb-formplugin", new Object[0]),
                        MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only Yes proceeds; any other result leaves the data unchanged and the dialog open.
        if (MessageBoxResult.Yes.equals(evt.getResult())) {
            doModifyStartDate();
        }
    }

    /**
     * Rereads the date from the model at confirmation time. An exception from modifyStartDate
     * propagates before the log, the notification and the close.
     */
    private void doModifyStartDate() {
        long modelId = getModelId();
        Date startDate = (Date) getModel().getValue(FIELD_YEAR);
        BudgetPeriodService.getInstance().modifyStartDate(modelId, startDate);

        // 日志记录
        MultiLangEnumBridge opName = new MultiLangEnumBridge("修改期间起始日期", "BudgetPeriodStartDateModify_3", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("修改期间起始日期成功", "BudgetPeriodStartDateModify_4", "epm-eb-formplugin");
        writeLog("save", opName, opDesc);

        this.getView().getParentView().showSuccessNotification(
                ResManager.loadKDString("修改成功。", "BudgetPeriodStartDateModify_2", "epm-eb-formplugin", new Object[0]));
        this.getView().close();
    }

    @Override
    public Long getModelId() {
        // The model id comes from the "model" custom parameter; null or 0 throws KDBizException,
        // so handlers that call this fail when the dialog opens without a model.
        Long modelId = (Long) this.getView().getFormShowParameter().getCustomParam("model");
        if (modelId != null && modelId != 0L) {
            return modelId;
        }
        throw new KDBizException(ResManager.loadKDString("体系未传入", "BudgetPeriodMembAdd_5", "epm-eb-formplugin", new Object[0]));
    }

}
