/*
 * Lets a user view and edit the permit count of each consumer in the task service. The form shows
 * a JSON status snapshot plus one entry row per consumer, and both are reloaded on creation and on
 * btn_refresh. btn_set writes each row's permits back to the service, then reloads everything so
 * the grid shows the values the service now reports.
 */
package kd.epm.eb.formplugin.taskdistributed;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.instance.Instance;
import kd.epm.eb.common.taskdistributed.TaskService;
import kd.epm.eb.formplugin.AbstractBasePlugin;

public class TaskConsumerPermitsPlugin extends AbstractBasePlugin {

	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void afterCreateNewData(EventObject e) {
        this.refresh();
	}

	@Override
	public void registerListener(EventObject e) {
		 this.addClickListeners("btn_refresh", "btn_set");
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if ("btn_refresh".equals(key)) {
		    this.refresh();
		} else if ("btn_set".equals(key)) {
			this.setPermits();
		}
	}

	/**
	 * Fills the status text first, then the grid; both are read fresh from TaskService each time.
	 */
	private void refresh() {
		getInfo();
        this.refreshEntry();
	}

	private void getInfo() {
		Map<String, Object> status = TaskService.getInstance().getStatus();
		Map<String, Object> taskinfo = new LinkedHashMap<>(16);
		taskinfo.put("InstanceId", Instance.getInstanceId());
		taskinfo.put("ClusterName", Instance.getClusterName());
		taskinfo.put("AppIds", Instance.getAppIds());
		taskinfo.put("DeployedAppIds", Instance.getDeployedAppIds());
		taskinfo.putAll(status);
		this.getModel().setValue("taskinfo", JSON.toJSONString(taskinfo, true));
	}

	private void refreshEntry() {
		List<Map<String, Object>> list = TaskService.getInstance().getConsumerInfo();
		// Old rows are deleted before exactly list.size() empty rows are created, so row index i
		// lines up with the i-th consumer map; for example, three consumers give rows 0 to 2.
		this.getModel().deleteEntryData(ENTRY_ENTITY);
		this.getModel().batchCreateNewEntryRow(ENTRY_ENTITY, list.size());
		int index = 0;
		for (Map<String, Object> map : list) {
			this.getModel().setValue("consumername", map.get("consumerName"), index);
			this.getModel().setValue("corepoolsize", map.get("corePoolSize"), index);
			this.getModel().setValue("permits", map.get("permits"), index);
			index++;
		}
		this.getView().updateView(ENTRY_ENTITY);
	}

	private void setPermits() {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTRY_ENTITY);
		// Every row is sent, changed or not, with one setConsumerPermits call per consumer name.
		for (DynamicObject dyObj : entryEntity) {
			String consumerName = dyObj.getString("consumername");
			int permits = dyObj.getInt("permits");
			TaskService.getInstance().setConsumerPermits(consumerName, permits);
		}
		this.refresh();
	}
}
