/*
 * Guide page plugin. It registers click listeners on seven controls and, on each click, opens the
 * matching budget-control page. Most buttons go through showListView, which passes a status custom
 * parameter through OpenMenuPageUtil. Others use openPage, which opens a new add-mode tab only if
 * no page with the derived ID already exists. The control-version and control-rule buttons first
 * check that the user can see at least one EB model, and show a tip if not.
 */
package kd.epm.eb.formplugin;

import java.util.EventObject;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.list.ListShowParameter;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.utils.OpenMenuPageUtil;
import kd.epm.eb.formplugin.utils.PageParamModel;
import kd.epm.eb.model.permission.MemberPermHelper;

/**
 * 引导界面
 */
public class setGuide extends kd.bos.form.plugin.AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();

        // Each key here must match a case label in click; a control left out never raises the
        // click event.
        addClickListeners("billlist", "controlprocess", "controlparameter", "controlversion", "dimmaterule", "controlrule", "dimmembermapping");
    }

    @Override
    public void click(EventObject evt) {
        // The cast assumes every registered source is a Control; its key selects the branch below.
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        // A new parameter object is built on each click, so a status set by one button never
        // carries over to the next.
        FormShowParameter param = new FormShowParameter();
        switch (key) {
            case "billlist":
                param.setCustomParam("status", "1");
                showListView("eb_billlist", param);
                break;
            case "controlprocess":
                param.setCustomParam("status", "2");
                showListView("eb_bgcontrolporcesslist", param);
                break;
            case "controlparameter":
                param.setCustomParam("status", "3");
                showListView("eb_parametercontrolset", param);
                break;
            case "controlversion":
                if (checkModel()) {
                    param.setCustomParam("status", "4");
                    showListView("eb_versioncontrollist", param);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("“不存在预算体系，请新建。”", "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }
                break;
            // This branch calls openPage, which does nothing if the tab already exists, and then
            // also calls showListView with a parameter that has no status set.
            case "dimmaterule":
                openPage("eb_adddimmaterule");
                showListView("eb_adddimmaterule", param);
                break;
            case "controlrule":
                if (checkModel()) {
                    param.setCustomParam("status", "6");
                    showListView("eb_rulecontrollist", param);
                } else {
                    getView().showTipNotification(ResManager.loadKDString("“不存在预算体系，请新建。”", "setGuide_0", "epm-eb-formplugin", new Object[0]));
                }
                break;
            case "dimmembermapping":
                // Unlike dimmaterule, this branch only opens the tab and never calls showListView.
                openPage("eb_dimmembermapping");
                break;
        }
    }

    private void openPage(String formId) {
        ListShowParameter list = new ListShowParameter();

        // The mark ID is prefixed to the main view's page ID, so one form under one main view
        // always maps to the same page ID; the existence check relies on this.
        String markId = OpenMenuPageUtil.getMarkIdByFormApp(formId, getView());

        IFormView thisView = getView();
        IFormView mainPageView = thisView.getMainView();
        String menuPageID = markId + mainPageView.getPageId();
        // If a page with that ID is already registered under the main view, the method returns
        // without opening anything.
        if (mainPageView.getView(menuPageID) == null) {
            list.setBillFormId(formId);
            list.setPageId(menuPageID);
            list.setStatus(OperationStatus.ADDNEW);

            // The form is shown on the parent view rather than this one, and that view is then
            // passed to sendFormAction; keep the steps in this order.
            IFormView appPageView = getView().getParentView();
            XKMerge.setMainNewTabPage(appPageView, list, getView().getFormShowParameter().getAppId());
            appPageView.showForm(list);
            getView().sendFormAction(appPageView);
        }
    }

    /**
     * Returns true only when the user's limited EB model set is non-empty; an empty set returns
     * false and the caller shows the tip instead.
     */
    private boolean checkModel() {
        Set<Long> permIdSet = MemberPermHelper.getLimitedModelListByUser(ApplicationTypeEnum.EB);
        if (permIdSet.size() == 0) {
            return false;
        }
        return true;
    }

    private void showListView(String formid, FormShowParameter param) {
        // The parent view's page ID is passed as the parent page, so the new page opens under the
        // parent view rather than under this guide form.
        PageParamModel pageParamModel = new PageParamModel(this.getView(), true, this.getView().getParentView().getPageId(), formid, param);
        OpenMenuPageUtil.showFormViewByParam(pageParamModel);
    }
}
