/*
 * Runs the dimension-range submit step for Excel. doSubMit makes a fresh ExcelSpreadContainer and,
 * when the model forbids committing parents ahead of children, checks the child approval bills. It
 * then binds a bgm_dimrangeselect form view, stores the submit info under "rptinfo" and calls
 * submitBill. The bill list is read back from that cache entry as a single item. Listener
 * registration, new-data setup, bail-org and approval-description hooks are left empty.
 */
package kd.epm.eb.formplugin.excel.submit;

import com.google.common.collect.Lists;

import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.controlParamsSetting.ControlParamsSettingUtil;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.approveBill.DimRangeSelect;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.formplugin.excel.report.ExcelSpreadContainer;

import org.apache.commons.lang3.StringUtils;

/**
 * 提交Excel维度范围选则页面
 */
public class ExcelDimRangeSelect extends DimRangeSelect {

    @Override
    public void registerListener(EventObject e) {

    }

    @Override
    public void afterCreateNewData(EventObject e) {

    }

    @Override
    protected List<ApproveBillSubMitInfo> getApproveBill() {
        // Throws a business exception when "rptinfo" is missing or empty. Otherwise the one
        // deserialized submit info becomes a one-element list.
        String rptInfoCache = getPageCache().get("rptinfo");
        if (StringUtils.isEmpty(rptInfoCache)) {
            throw new KDBizException(ResManager.loadKDString("没有可供生成审批单的信息。", "ExcelDimRangeSelect_1", "epm-eb-formplugin", new Object[0]));
        }
        ApproveBillSubMitInfo info = (ApproveBillSubMitInfo) ObjectSerialUtil.deSerializedBytes(rptInfoCache);
        return Lists.newArrayList(info);
    }

    @Override
    protected void submitBill() {
        super.submitBill();
    }

    public ExcelSpreadContainer doSubMit(ApproveBillSubMitInfo rptinfo){
        ExcelSpreadContainer spreadContainer = new ExcelSpreadContainer();
        // When child bills are not all approved, the title and message go into the container's
        // operate map under the message key. The method then returns without binding a view or
        // submitting.
        if(ControlParamsSettingUtil.forbidCommitParent(rptinfo.getSubmitDims().getModelId())){
            String commitMsg = CommitCommandUtil.checkChildrenApproveBill(rptinfo);
            if (StringUtils.isNotEmpty(commitMsg)) {
                LinkedHashMap<String, Object> operateMaps = spreadContainer.getOperateMaps();
                Map<String, Object> msgMap = new HashMap<>(2);
                String title= ResManager.loadKDString("下级组织的报表未审核通过，提交上级组织审批的报表数据仍可能发生变动，提交失败。","DimRangeSelect_3", "epm-eb-formplugin",new Object[0]);
                msgMap.put("title", title);
                msgMap.put("value", commitMsg);
                operateMaps.put(ExcelApiCommon.KEY_MESSAGE, msgMap);
                return spreadContainer;
            }else {
                // The view is bound first so that the following page-cache write and submitBill
                // work against the bgm_dimrangeselect page; the else branch below does the same
                // steps.
                setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId("bgm_dimrangeselect"),
                        "bgm_dimrangeselect", spreadContainer));
                getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptinfo));
            }
        }else {
            setView(ExcelReportSubMitCommon.iniFormView(ExcelApiCommon.getPageCacheId("bgm_dimrangeselect"),
                    "bgm_dimrangeselect", spreadContainer));
            getPageCache().put("rptinfo", ObjectSerialUtil.toByteSerialized(rptinfo));
        }
        // The same container is returned whether submitting ran or the child-approval check
        // stopped it.
        submitBill();
        return spreadContainer;
    }

    @Override
    protected void addBailOrg(ApproveBillSubMitInfo rptInfo) {
        //excel审批单无用
    }

    @Override
    protected void addApproveDesc(OperateOption op) {
        //无用
    }

}
