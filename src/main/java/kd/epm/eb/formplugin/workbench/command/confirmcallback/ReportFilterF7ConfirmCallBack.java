/*
 * Handles the answer to a message box about unsaved report changes, then continues a filter member
 * action. A Yes saves the report data. A No discards the edits, clears the adjustment-record
 * cache, re-caches the spread and refreshes. Any other answer stops here. After a Yes or No, a
 * callback id ending in "$reset" rebuilds the filter's member display name, and any other id opens
 * member selection for the cached dimension key.
 */
package kd.epm.eb.formplugin.workbench.command.confirmcallback;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.adjrecord.AdjustRecordCacheHelper;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.workbench.WorkbenchReportPlugin;
import kd.epm.eb.formplugin.workbench.command.AbstractReportCommand;
import kd.epm.eb.formplugin.workbench.command.dto.CommandParam;
import kd.epm.eb.formplugin.workbench.event.report.ReportFilterF7ClickEvt;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchReportProcessHelper;

/**
 * @description 报表过滤条新增成员
 */
public class ReportFilterF7ConfirmCallBack extends AbstractReportCommand {

	public ReportFilterF7ConfirmCallBack(String cmd, IFormView formView, IFormPlugin parentPlugin) {
		super(cmd, formView, parentPlugin);
	}

	@Override
	public Map<String, Object> doExecute(CommandParam param) {
		MessageBoxClosedEvent e = this.getMessageBoxClosedEvent();
		// The key is read and removed before the answer is checked, so it is used up even when the
		// dialog is dismissed and cannot be picked up by a later callback.
		String dimKey = this.getFormView().getPageCache().get("filterdimCache");
		this.getFormView().getPageCache().remove("filterdimCache");
		if (e.getResult().equals(MessageBoxResult.Yes)) {
			getReportProcessPlugin().saveReportData();
		} else if (e.getResult().equals(MessageBoxResult.No)) {
			getReportProcessPlugin().setModified(false);
			// The cache key joins the page id and the current report id with "#"; page "p1" and
			// report "42" give "p1#42".
			AdjustRecordCacheHelper.clearCache(getFormView().getPageId()+"#"+getFormView().getPageCache().get("current_report_id"));
			getReportProcessPlugin().cacheSpreadManager();
			this.doRefreshOperation();
		} else {
			return null;
		}
		String callBackId = e.getCallBackId();
		if(callBackId.endsWith("$reset")) {
			String filterDim = param.getCustomParam().get("filterDim");
			String initFilterChange = this.getFormView().getPageCache().get("initFilterChange");
			// Any non-empty initFilterChange value in the page cache skips the reset.
			if(StringUtils.isNotEmpty(initFilterChange)) {
				return null;
			}
			
			String filterToDimMapStr = this.getFormView().getPageCache().get("filterToDimCache");
			// The page cache holds a serialized map from filter key to dimension number, which
			// turns the filterDim custom parameter into a dimension number.
			Map<String,String> filterToDimMap = (Map<String,String>) ObjectSerialUtil.deSerializedBytes(filterToDimMapStr);
			String dimNumber = filterToDimMap.get(filterDim);
			WorkbenchReportProcessHelper processHelper = new WorkbenchReportProcessHelper((WorkbenchReportPlugin) getParentPlugin());
			// An empty collection builds the member display name with no selected members.
			processHelper.buildFilterMemShowname(dimNumber, new DynamicObjectCollection());
		} else {
			// Uses the dimension key read at the start, because the cache entry is already gone by
			// this point.
			new ReportFilterF7ClickEvt(getCmd(), getFormView(), getParentPlugin()).openF8(dimKey);
		}
		
		return null;
	}

}
