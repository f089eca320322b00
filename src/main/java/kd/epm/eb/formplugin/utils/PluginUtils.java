/*
 * Shared helpers for form plugins cover reading custom show parameters, narrowing base data F7
 * lookups to the current model, wiring F7 listeners and reading checkbox values. They also lock
 * member edit forms for members under single ERP control. The F7 helpers add model filters to the
 * control's existing filters before the list opens. The ERP check disables the form's controls by
 * walking the control tree recursively through setEnable, then re-enables a few keys.
 */
package kd.epm.eb.formplugin.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.base.BaseShowParameter;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.model.utils.ModelUtil;

public class PluginUtils {

	/**
	 * 取自定义参数
	 * 
	 * @param view view
	 * @param paramKey paramKey
	 * @return
	 */
	public static <T> T getCustomParams(IFormView view, String paramKey) {
		// The cast to T is unchecked, so a mismatched type shows up as a ClassCastException at the
		// caller's assignment; a null view or empty key returns null.
		T paramValue = null;
		if (view != null && !StringUtils.isEmpty(paramKey)) {
			paramValue = (T) view.getFormShowParameter().getCustomParam(paramKey);
		}
		return paramValue;
	}

	/**
	 * 根据模型限制基础资料值
	 * 
	 * @param beforeF7SelectEvent beforeF7SelectEvent
	 * @param view view
	 */
	public static void setModelFilter(BeforeF7SelectEvent beforeF7SelectEvent, IFormView view) {
		// Public overload with no extra filters and setManagerModelByUser false.
		setModelFilter(beforeF7SelectEvent, null, view, false);
	}

	private static void setModelFilter(BeforeF7SelectEvent beforeF7SelectEvent,
							   List<QFilter> qFilters, IFormView view, boolean setManagerModelByUser) {
		if (beforeF7SelectEvent == null || view == null) {
			return;
		}

		// Both casts assume the event comes from a BasedataEdit opening a list form; the filter
		// list then starts from the control's own QFilters.
		ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();

		List<QFilter> filters = ((BasedataEdit) beforeF7SelectEvent.getSource()).getQFilters();
		if (filters == null) {
			filters = new ArrayList<>(16);
		}
		// Model filters from ModelUtil are added first, then any caller filters; a null qFilters
		// adds nothing.
		filters.addAll(ModelUtil.getModelFilter(view, setManagerModelByUser));
		if (qFilters != null) {
			filters.addAll(qFilters);
		}
		// The combined list becomes the list filter parameter, and approved and used filtering is
		// switched off before NewF7Utils processes the selected rows.
		listShowParameter.setListFilterParameter(new ListFilterParameter(filters, null));
		listShowParameter.setShowApproved(false);
		listShowParameter.setShowUsed(false);
		NewF7Utils.dealSelectRows(listShowParameter, beforeF7SelectEvent);
	}

	/**
	 * 根据模型和用户获取可管理的模型
	 * 
	 * @param beforeF7SelectEvent beforeF7SelectEvent
	 * @param qFilters qFilters
	 * @param view view
	 */
	public static void setModelByManager(BeforeF7SelectEvent beforeF7SelectEvent,
										 List<QFilter> qFilters, IFormView view) {
		// Same path as setModelFilter, but passes true as setManagerModelByUser to
		// ModelUtil.getModelFilter and adds the caller's filters.
		setModelFilter(beforeF7SelectEvent, qFilters, view, true);
	}

	/**
	 * 注册F7监听
	 * 
	 * @param f7Keys f7Key
	 * @param registerBeforeF7 registerBeforeF7
	 * @param registerAfterF7 registerAfterF7
	 * @param formPlugin formPlugin
	 */
	public static void registerF7Listener(String[] f7Keys, boolean registerBeforeF7,
			boolean registerAfterF7, AbstractFormPlugin formPlugin) {
		if (f7Keys != null && formPlugin != null) {
			for (String key : f7Keys) {
				// Keys that resolve to no control are skipped; each listener is added only when
				// requested and when the plugin implements that listener interface.
				BasedataEdit basedataEdit_eb = (BasedataEdit) formPlugin.getView().getControl(key);
				if (basedataEdit_eb != null) {
					if (registerBeforeF7 && formPlugin instanceof BeforeF7SelectListener) {
						basedataEdit_eb
								.addBeforeF7SelectListener((BeforeF7SelectListener) formPlugin);
					}
					if (registerAfterF7 && formPlugin instanceof AfterF7SelectListener) {
						basedataEdit_eb
								.addAfterF7SelectListener((AfterF7SelectListener) formPlugin);
					}
				}
			}
		}
	}


	/**
	 * 获取复选框值
	 * @param dataModel dataModel
	 * @param controlKey controlKey
	 * @return boolean
	 */
	public static boolean getCheckBoxValue(IDataModel dataModel, String controlKey) {
		if (dataModel == null || controlKey == null) {
			return false;
		}
		Object _includeChildren = dataModel.getValue(controlKey);
		// Any non-Boolean value, including null, counts as unchecked.
		if (_includeChildren instanceof Boolean) {
			return (boolean) _includeChildren;
		}
		return false;
	}

	/**
	 * 检查成员或者视图成员是否为唯一关联Erp控制，如果是置成员编辑页面字段为不能编辑
	 * @param view 当前页面View
	 */
	public static void checkErpControl(IFormView view) {
		if (view == null) {
			return;
		}
		FormShowParameter parameter = view.getFormShowParameter();
		if (parameter == null) {
			return;
		}
		// A viewMemberId custom parameter takes precedence over the page primary key, which is
		// read only when the show parameter is a BaseShowParameter; if neither exists, id stays
		// null and IDUtils.isNotNull stops the check.
		Long id = null;

		// 优先取视图成员id，否则取页面主键
		if (parameter.getCustomParam("viewMemberId") != null) {
			id = IDUtils.toLong(parameter.getCustomParam("viewMemberId"));
		} else if (parameter instanceof BaseShowParameter) {
			id = IDUtils.toLong(((BaseShowParameter) parameter).getPkId());
		}

		// 检查成员是否为唯一关联Erp控制
		if (IDUtils.isNotNull(id) && ErpMappingRelationService.getInstance().checkSingleErpControlByMember(id)) {
			// Marks the page cache with iserpcontrol, so the ERP-controlled state stays recorded
			// for this page across requests.
			view.getPageCache().put("iserpcontrol","iserpcontrol");
			view.setEnable(Boolean.valueOf(false), new String[]{"baritemaddlevel"});
			// Save stays enabled on the member entity form itself but is disabled on any other
			// form.
			if (!BizEntityLoadProperty.MEMBER_ENTITY.getEntityNumber().equals(parameter.getFormId())) {
				view.setEnable(Boolean.valueOf(false), new String[]{"bar_save"});
			}
			if (view.getRootControl() != null) {
				setEnable(view, view.getRootControl());
			}

			// Runs after the recursive disable so flex4 and btn_setproperty end up enabled, and
			// setEnable skips flex4 and its children anyway.
			view.setEnable(Boolean.valueOf(true), new String[]{"flex4","btn_setproperty"});
			view.showTipNotification(FormPluginTipUtils.erpControlMemberEdit());
		}
	}

	public static void setEnable(IFormView view, Control control) {
		// Toolbars and the keys titleapanel, flex4, mergernode and isoffsetentry are left as they
		// are, together with everything inside them when they are containers.
		if (view == null || control == null || control instanceof Toolbar) {
			return;
		}
		if ("titleapanel".equals(control.getKey()) || "flex4".equals(control.getKey())
				|| "mergernode".equals(control.getKey()) || "isoffsetentry".equals(control.getKey())) {
			return;
		}
		// Containers are not disabled themselves; recursion reaches their leaf controls, each
		// disabled by its own key. For example, a panel holding a text field and a nested panel
		// with a checkbox disables both leaf fields.
		if (control instanceof Container) {
			Container container = (Container)control;
			if (container.getItems() != null) {
				container.getItems().forEach(f -> {
					setEnable(view, f);
				});
			}
		} else {
			view.setEnable(Boolean.valueOf(false), new String[]{control.getKey()});
		}
	}
}
