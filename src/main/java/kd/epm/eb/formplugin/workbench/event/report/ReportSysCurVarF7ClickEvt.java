/*
 * Opens a multi-select member picker for the dimension bound to a system current-variable filter
 * on a workbench report. beforeExecute can stop the command through a modification confirmation
 * before the parent's own check runs. doExecute passes the "operation" custom parameter to openF7.
 * openF7 resolves that key to a dimension number through a serialized map in the page cache,
 * preloads the members previously chosen for that dimension, and opens the picker with a close
 * callback tagged with the same key.
 */
package kd.epm.eb.formplugin.workbench.event.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.utils.CustomF7utils;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.F7RangeTypeEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.ebSpread.common.util.StringUtil;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.AbstractReportClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportViewHelper;
import kd.epm.eb.spread.template.BgTemplate;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

public class ReportSysCurVarF7ClickEvt  extends AbstractReportClickEvt {


    public ReportSysCurVarF7ClickEvt(String cmd, IFormView formView, IFormPlugin parentPlugin) {
        super(cmd, formView, parentPlugin);
    }

    @Override
    public boolean beforeExecute(CommandParam param) {
        WorkbenchReportPlugin reportPlugin = (WorkbenchReportPlugin) getParentPlugin();
        // When the helper returns false the command stops here and the parent class's
        // beforeExecute is never reached.
        boolean flag = WorkbenchReportViewHelper.checkModifyShowConfirmWithCancel(this.getFormView(), reportPlugin, "confirm_syscurf7");
        if(!flag){
            return false;
        }
        return super.beforeExecute(param);
    }

    @Override
    public Map<String, Object> doExecute(CommandParam param) {
        // The key does two jobs: it looks up the dimension in the cached filter map and it becomes
        // the close callback's action id, so the returned selection can be matched to its filter.
        String key = param.getCustomParam().get("operation");
        this.openF7(param,key);
        // Nothing is returned; the chosen members come back only through the close callback
        // registered in openF7.
        return null;
    }

    public void openF7(CommandParam param, String key) {
        String filterToDimMapStr  = this.getFormView().getPageCache().get("sysCurVarToDimCache");
        // With no cached map or no key there is nothing to resolve, so the method returns without
        // opening anything.
        if(StringUtils.isEmpty(filterToDimMapStr) || StringUtil.isEmptyString(key)){
            return;
        }
        Map<String, String> filterToDimMap = (Map<String, String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);

        // A failed deserialization or a missing report process plugin also ends the method
        // quietly.
        if(filterToDimMap == null || this.getReportProcessPlugin() == null){
            return;
        }
        String dimNumber = filterToDimMap.get(key);

        if(StringUtils.isEmpty(dimNumber)){
            return;
        }
        BgTemplate templateBaseInfo = this.getReportProcessPlugin().getTemplateModel().getTemplateBaseInfo();
        Long modelId = param.getModelId();
        MemberF7Parameter f7Param = NewF7Utils.multipleF7(modelId, NewF7Utils.getDimension(modelId, dimNumber), DynamicObject.class.getName());
        f7Param.setBusModelId(templateBaseInfo.getBizModel());
        f7Param.setDatasetId(templateBaseInfo.getDatasetID());
        f7Param.setReturnAllData(true);
        // Limits the picker to a custom range whose only entry is the ONLY range option.
        f7Param.setRangeType(F7RangeTypeEnum.CUSTOMIZE);
        f7Param.setCusRange(Collections.singletonList(RangeEnum.ONLY.getIndStr()));
        f7Param.setEnableView(true);
        f7Param.setShowCustomProperty(false);
        f7Param.setShowDisableVisible(false);

        // Zero stays as the view id unless a cached condition carries a non-empty view id.
        Long viewId = 0L;
        Map<String, List<MemberCondition>> memberCacheMap = this.getReportProcessPlugin().getSysCurVarMemberCache();
        if(MapUtils.isNotEmpty(memberCacheMap)){
            // Earlier selections for this dimension are loaded into the picker, and only the first
            // condition's view id is used for the view.
            List<MemberCondition> conditionList = memberCacheMap.get(dimNumber);
            if (CollectionUtils.isNotEmpty(conditionList)) {
                IModelCacheHelper modelCache = this.getReportProcessPlugin().getModelCacheHelper();
                CustomF7utils.loadSelectedData(conditionList, f7Param, modelCache.getDimension(dimNumber));
                String viewId1 = conditionList.get(0).getViewId();
                // 非普通视图
                if(StringUtils.isNotEmpty(viewId1)){
                    viewId = IDUtils.toLong(viewId1);
                }
            }
        }
        f7Param.setViewId(viewId);
        // The parent plugin receives the callback, so the key must match the filter it handles
        // when the picker closes.
        NewF7Utils.openF7(this.getFormView(), f7Param, new CloseCallBack(this.getParentPlugin(),key));

    }

}
