/*
 * Shows a home-page card with counts of report processes in three statuses for the model the user
 * last selected, and opens report preparation filtered by the clicked status. queryReport reads
 * the latest selection record, checks its model against the union of three permission sets, and
 * then runs one count query per status. It also sets enable, which decides whether the labels can
 * be clicked. addKeyToMap and setLableValue then write the counts and the enable state to the
 * labels.
 */
package kd.epm.eb.formplugin.apphome;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.model.permission.MemberPermHelper;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class EbHomeReportTaskPlugin  extends AbstractFormPlugin
{
    /**
     * 提交状态的报表数
     */
    private  long report_submitnum;
    /**
     * 保存状态的报表数
     */
    private  long report_savenum ;
    /**
     * 审批状态的报表数
     */
    private  long report_approvenum ;

    /**
     * True only when the user holds at least one permitted model of this application;
     * setLableValue applies it to every count label.
     */
    private boolean enable  ;


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The same three keys serve as label control keys, map keys and click cases.
        this.addClickListeners("savenum", "submitnum", "approvenum");

        String parentPage = getView().getParentView().getPageId();
        getPageCache().put("appPageId", parentPage);

    }
    @Override
    public void afterCreateNewData(EventObject e) {
        // queryReport must run first because it fills the count fields and enable, which the label
        // update reads.
        queryReport();
        Map<String, Long> taskMap = this.addKeyToMap();
        this.setLableValue(taskMap);
    }

    private void queryReport(){


        // Sorting by date descending with a limit of 1 takes the most recent selection; if there
        // is no record, modelId stays 0.
        QFilter qFilter = new QFilter("application", "=", "6");
        qFilter.and(new QFilter("modifier", "=", UserUtils.getUserId()));
        qFilter.and("date", "is not null", "");
        List<DynamicObject>  query =  QueryServiceHelper.query("epm_userselect","model,model.reporttype",
                qFilter.toArray(),"date desc",1);
        long  modelId    = 0;
        if (CollectionUtils.isNotEmpty(query)){
            modelId=query.get(0).getLong("model");
        }

        // The permitted models are the union of the function-permission models for this form, the
        // user's limited models and the models reached through the user's roles.
        Set<Long> permIds = new HashSet<Long>(16);
        ApplicationTypeEnum application = ApplicationTypeEnum.BG;
        String entityId = getView().getEntityId();

        Set<Long> effectives = FunPermissionHelper.getEffectiveByPermModel(entityId, application);

        Set<Long> manageModelIds = MemberPermHelper.getLimitedModelListByUser(application);

        Set<Long> perRoleids = FunPermissionHelper.getRoleModel(UserUtils.getUserId(),"epm_model",application);

        permIds.addAll(effectives);
        permIds.addAll(manageModelIds);
        permIds.addAll(perRoleids);



        // The selected model is kept only if it is permitted and still exists in epm_model;
        // otherwise the counts are run with model 0.
        if (permIds.size()>0 ){

            if(!permIds.contains(modelId) || !QueryServiceHelper.exists("epm_model", modelId)){
                modelId =0;
            }
            enable = true;

        }else {
            modelId =0;
            enable = false;
        }
        // These status codes are the same ones showForm passes for savenum, submitnum and
        // approvenum.
        String saveSql = "select count(fid) from t_eb_reportprocess where fstatus = '7' and fmodel = ?";
        String submitSql = "select count(fid) from t_eb_reportprocess where fstatus = '3'  and fmodel = ?";
        String approveSql = "select count(fid) from t_eb_reportprocess where fstatus = '5'  and fmodel = ?";

            try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), saveSql,
                new Object[]{modelId})) {
                // Each count query returns a single row; if no row came back, the field would keep
                // its previous value, which starts at 0.
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    report_savenum = next.getLong(0);
                }
            }
            try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), submitSql,
                    new Object[]{modelId})) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    report_submitnum = next.getLong(0);
                }
            }
            try (DataSet dataSet = DB.queryDataSet("getReportProcessList", DBRoute.of("epm"), approveSql,
                    new Object[]{modelId})) {
                while (dataSet.hasNext()) {
                    Row next = dataSet.next();
                    report_approvenum = next.getLong(0);
                }
            }


    }

    /**
     * Each label gets its count text and the shared enable flag, so without permission all three
     * labels are greyed out together.
     */
    private void setLableValue(Map<String, Long> taskMap) {
        for (Map.Entry<String, Long> entry : taskMap.entrySet()) {
            ((Label)this.getControl(entry.getKey())).setText(entry.getValue().toString());
            //如果没有模型权限，则按钮不可用且灰色显示
            this.getView().setEnable(enable, entry.getKey());
        }
    }
    private Map<String, Long> addKeyToMap() {
        Map<String, Long> taskMap = new HashMap<>(16);
        taskMap.put("savenum", this.report_savenum);
        taskMap.put("submitnum", this.report_submitnum);
        taskMap.put("approvenum", this.report_approvenum);
        return taskMap;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        switch (control.getKey()) {

            case "savenum":
                this.showForm(control.getKey());
                break;
            case "submitnum":
                this.showForm(control.getKey());
                break;
            case "approvenum":
                this.showForm(control.getKey());
                break;

        }
    }

    private void showForm(String key) {
        FormShowParameter param = new FormShowParameter();
        // The clicked key and the current page id make the tab id, so repeated clicks on one count
        // reuse one tab.
        param.setPageId(StringUtils.join(new String[] { param.getFormId(), "_", key, "_", getView().getPageId() }));
        param.setCustomParam("formid", "bgm_rptpreparation");
        param.setCustomParam("showtype", "10");
        param.setCustomParam("isFormBegin", key);
        param.setCustomParam("newEbForm", "true");
        // Turns the clicked key into the status filter for the report list; any other key keeps
        // "0".
        String status  = "0";
        if(StringUtils.equals(key,"savenum")){
            status  = "7";
        } else
        if(StringUtils.equals(key,"submitnum")){
            status  = "3";
        }else
        if(StringUtils.equals(key,"approvenum")){
            status  = "5";
        }
        param.setCustomParam("status", status);
        XKMerge.setMainNewTabPage(getView(),param,getView().getFormShowParameter().getAppId());
        param.setFormId("bgm_rptpreparation");
        IFormView parentView = getView().getParentView();
        if (parentView != null) {
            param.setParentPageId(parentView.getPageId());
        }
        // If a tab with this page id is already open, it is brought to the front and sent a form
        // action instead of being opened again.
        IFormView childFormView = getView().getView(param.getPageId());
        if (childFormView != null) {
            childFormView.activate();
            getView().sendFormAction(childFormView);
        } else {
            getView().showForm(param);
        }
    }

}
