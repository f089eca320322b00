/*
 * Handles the save operation of the form that edits one execution range for a set of rule
 * execution cases. Before the save, it copies the case ids, model, business model and range text
 * passed in by the opening view into the data model, stamps creator and modifier fields, and marks
 * the new record as the default shown range. If ranges already exist for those cases, it rejects a
 * duplicate number among them and then clears their default flag in the database with direct SQL,
 * before the save itself runs. After a successful save, it returns "saveExecRangeSuccess" to the
 * parent view and closes. Any exception raised during the pre-save work goes to
 * CommonServiceHelper.dealException.
 */
package kd.epm.eb.formplugin.ruleexec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.formplugin.rulemanage.ruleexecute.ExecuteRuleCaseUtils;

public class RuleCaseExecRangeEditPlugin extends AbstractFormPlugin {

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        try {
            super.beforeDoOperation(args);
            FormOperate formOperate;
            if (args.getSource() instanceof FormOperate) {
                formOperate = (FormOperate) args.getSource();
                String operation = formOperate.getOperateKey();
                if ("save".equals(operation)) {
                    Date now = new Date();
                    Long userId = UserUtils.getUserId();
                    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
                    // The case ids arrive as a JSON string in the custom parameters and are stored
                    // in the model as a multi-value field.
                    List<Long> ruleExecCaseIds = SerializationUtils.fromJsonString((String) formShowParameter.getCustomParam("ruleexeccaseids"), List.class);
                    // Unboxing these casts throws if the opener did not pass modelid or
                    // bizmodelid, and the catch block then handles that exception.
                    long modelId = (Long) formShowParameter.getCustomParam("modelid");
                    long bizModelId = (Long) formShowParameter.getCustomParam("bizmodelid");
                    String execRange = (String) formShowParameter.getCustomParam("execRange");
                    this.getModel().setValue("ruleexeccaseids", ruleExecCaseIds.toArray());
                    this.getModel().setValue("model", modelId);
                    this.getModel().setValue("bizmodelid", bizModelId);
                    this.getModel().setValue("execrange", execRange);
                    this.getModel().setValue("createrfield", userId);
                    this.getModel().setValue("createdatefield", now);
                    this.getModel().setValue("modifierfield", userId);
                    this.getModel().setValue("modifydatefield", now);
                    this.getModel().setValue("defaultshowstatus", true);
                    // Looks up every range already linked to the same rule cases; the number check
                    // and the default reset both apply to this set.
                    List<Long> execRangeIdsByRuleCases = ExecuteRuleCaseUtils.getExecRangeIdsByRuleCases(ruleExecCaseIds);
                    // When the cases have no ranges yet, there is nothing to check or reset, so
                    // the SQL update is skipped.
                    if (execRangeIdsByRuleCases.size() > 0) {
                        String number = (String) this.getModel().getValue("number");
                        QFilter qFilter = new QFilter("id", "in", execRangeIdsByRuleCases);
                        qFilter.and(new QFilter("number", "=", number));
                        // The number only has to be unique among ranges of these cases; for
                        // example, number "R1" clashes with existing range 11 only if 11 belongs
                        // to one of the same cases.
                        if (QueryServiceHelper.exists("eb_rulecaseexecrange", qFilter.toArray())) {
                            throw new KDBizException(ResManager.loadKDString("编码已存在。", "RuleCaseExecRangeEditPlugin_0", "epm-eb-formplugin"));
                        }

                        // The list holds the user and time first, for the two placeholders in SET,
                        // and then one entry per range id for the IN list; the extra 2 in the
                        // capacity covers the user and time.
                        List<Object> params = new ArrayList<>(execRangeIdsByRuleCases.size() + 2);
                        params.add(UserUtils.getUserId());
                        params.add(new Date());
                        params.addAll(execRangeIdsByRuleCases);
                        String sql = "update t_eb_rulecaseexecrange set fdefaultshowstatus='0',fmodifierfield=?,fmodifydatefield=? where fid in (" + SqlBatchUtils.getBatchParamsSql(execRangeIdsByRuleCases.size()) + ")";
                        DB.execute(BgBaseConstant.epm, sql, params.toArray());
                    }
                }
            }
        } catch (Exception e) {
            CommonServiceHelper.dealException(this, "RuleCaseExecRangeEditPlugin#beforeDoOperation", e);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        String operation = formOperate.getOperateKey();

        // A failed save keeps the form open, so the user can correct it.
        if ("save".equals(operation) && args.getOperationResult().isSuccess()) {
            this.getView().returnDataToParent("saveExecRangeSuccess");
            this.getView().close();
        }
    }
}
