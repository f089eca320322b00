/*
 * Routes the rule list's button events from the custom control to a new RuleButtonJsAction built
 * for each event, and passes the close of the dimension selection back to the same action class.
 * The action is given this plug-in itself, so it can reach the page, its control and its business
 * model. The plug-in keeps no state of its own between events.
 */
package kd.epm.eb.formplugin.rulemanage;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.rulemanage.action.RuleButtonJsAction;

/**
 * 业务规则编辑页面：规则列表画在自定义控件 customcontrolap 上，控件发来的按钮事件（新建、删除、复制规则，
 * 非明细数据参照维度设置）交给 RuleButtonJsAction，维度选择关闭后回到其 backShowNotLeafStoreDim。
 * 页面的体系（model）和业务模型（bizModelId）由打开它的页面传入。
 */
public class RuleManagePlugin3 extends AbstractFormPlugin {

    public static final String CUSTOM_CONTROL_KEY = "customcontrolap";

    @Override
    public void customEvent(CustomEventArgs customEventArgs) {
        // The base handling runs before the dispatch.
        super.customEvent(customEventArgs);
        // The action is built before the switch, even for event names nobody handles, and those
        // names fall through to do nothing.
        RuleButtonJsAction action = new RuleButtonJsAction(this, customEventArgs);
        switch (customEventArgs.getEventName()) {
            case "newRule":
                action.newRule();
                break;
            case "delRule":
                action.delRule();
                break;
            case "copyRule":
                action.copyRule();
                break;
            case "showNotLeafStoreDim":
                action.showNotLeafStoreDim();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("backShowNotLeafStoreDim".equals(closedCallBackEvent.getActionId())) {
            // No custom event exists at close time, so the action is built with null event args
            // and only the close handler is called on it.
            new RuleButtonJsAction(this, null).backShowNotLeafStoreDim(closedCallBackEvent);
        }
    }

    /** 显示规则列表的自定义控件 */
    public CustomControl getCustomControl() {
        return this.getControl(CUSTOM_CONTROL_KEY);
    }

    /** 规则所属的业务模型 */
    public Long getBizCtrlRangeId() {
        // The id is the bizModelId custom parameter from the opening page, converted with
        // ObjUtils.getLong.
        return ObjUtils.getLong(this.getView().getFormShowParameter().getCustomParam("bizModelId"));
    }
}
