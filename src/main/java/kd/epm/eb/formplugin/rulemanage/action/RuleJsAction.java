/*
 * Base for rule-management actions raised by a custom control event. It holds the owning
 * RuleManagePlugin3 and the event arguments, and forwards view, data model, page cache, model ID,
 * range ID and control lookups to the plugin.
 */
package kd.epm.eb.formplugin.rulemanage.action;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.CustomEventArgs;
import kd.epm.eb.common.rule.edit.ModelPojo;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.rulemanage.RuleManagePlugin3;

public class RuleJsAction {

	private RuleManagePlugin3 plugin;

	protected CustomEventArgs args;

	public RuleJsAction(RuleManagePlugin3 plugin, CustomEventArgs args) {
		this.plugin = plugin;
		this.args = args;
	}

	/**
	 * Leaves plugin and args null. args can be set later with setArgs, but plugin has no setter,
	 * so the getters that go through it work only on an instance made by the other constructor.
	 */
	public RuleJsAction() {
		super();
	}

	public RuleManagePlugin3 getPlugin() {
		return plugin;
	}


	/**
	 * Parses the event's JSON argument again on each call; edits to the result reach the control
	 * only when sent back with updateModelPojo.
	 */
	protected ModelPojo getModelPojo() {
		return JsonUtils.readValue(args.getEventArgs(), ModelPojo.class);
	}

	protected CustomControl getCustomControl() {
		return plugin.getCustomControl();
	}

	protected Long getBizCtrlRangeId() {
		return plugin.getBizCtrlRangeId();
	}

	protected Long getModelId() {
		return plugin.getModelId();
	}

	protected IDataModel getModel() {
		return getView().getModel();
	}

	protected IFormView getView() {
		return plugin.getView();
	}

	protected IPageCache getPageCache() {
		return plugin.getPageCache();
	}

	public CustomEventArgs getArgs() {
		return args;
	}

	public void setArgs(CustomEventArgs args) {
		this.args = args;
	}
}
