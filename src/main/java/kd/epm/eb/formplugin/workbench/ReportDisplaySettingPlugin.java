/*
 * Fills a report display-settings form from values its parent report view keeps in its page cache,
 * and relays each later change back to that parent. When the form is built, it reads the report
 * id, model id, template id and report type from the parent cache to decide which options to show
 * and which values to preselect. The unit, member display and empty-line choices come from cache
 * entries keyed by the report id. When a setting changes, its new value is sent as a settingchange
 * command to every MainPage plugin of the parent view.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.EventObject;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;
import kd.epm.eb.common.enums.BgTemplateTypeEnum;
import kd.epm.eb.common.member.f7.MemberParamsUtils;
import kd.epm.eb.common.pageinteraction.CommandParam;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.DisplayUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportDisplaySettingPlugin extends AbstractFormPlugin {
	private static final String COMBO_UNIT = "combo_unit";
	private static final String COMBO_DIM_MEM = "combo_dimmem";

	private static final String COMBO_EMPTY_LINE = "combo_emptyline";

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// The empty-line combo is shown only when the parent cache marks the current report as a
		// dynamic template.
		this.getView().setVisible(this.isDynamicReport(), COMBO_EMPTY_LINE);
		long reportProcessId = this.getReportProcessId();
		IPageCache parentPageCache = this.getView().getParentView().getPageCache();

		List<String> longNameNumberKeys = DisplayUtils.getLongNameNumberKeyStringList();

		ComboEdit comboEdit = this.getControl(COMBO_DIM_MEM);
		String model = parentPageCache.get("KEY_MODEL_ID");
		List<String> longNameNumDisplayParams = MemberParamsUtils.getLongNameNumDisplayParamsByCache(IDUtils.toLong(model));
		// When the model has no long name/number display parameters, every option whose value is a
		// long name/number key is dropped, and the other options keep their name and value.
		if (CollectionUtils.isEmpty(longNameNumDisplayParams)) {
			List<ValueMapItem> comboItems = ((ComboProp) comboEdit.getProperty()).getComboItems();
			List<ComboItem> itemList = comboItems.stream()
					.map(item -> {
						if (longNameNumberKeys.contains(item.getValue()))
							return null;
						else
							return new ComboItem(item.getName(), item.getValue());
					})
					.filter(Objects::nonNull)
					.collect(Collectors.toList());
			comboEdit.setComboItems(itemList);
		}

		String cacheUnit = parentPageCache.get("cacheDataUnit" + reportProcessId);
		DynamicObject templateDynamicObj = this.getTemplateDynamicObj();
		// A unit cached for this report wins over the template's own data unit; with neither, the
		// unit combo keeps its default. The stored value is the cached unit with the btn_unit
		// prefix added.
		if (StringUtils.isNotBlank(cacheUnit)) {
			this.getModel().setValue(COMBO_UNIT, "btn_unit" + cacheUnit);
		} else {
			if (templateDynamicObj != null) {
				//获取默认unit
				String defaultUnit = templateDynamicObj.getString("dataunit");
				this.getModel().setValue(COMBO_UNIT, "btn_unit" + defaultUnit);
			}
		}

		// 维度成员展示
		Integer showType = this.getMemberDisplayType();
		if (showType != null) {
			try {
				// Any failure while mapping the index to a display type is swallowed, which leaves
				// the combo at its default.
				MemberDisplayTypeEnum memberDisplayTypeByIndex = MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(showType);
				String btnKey = memberDisplayTypeByIndex.getBtnKey();
				// The saved display type is applied unless the model has no long name/number
				// parameters and its button key is one of the options removed above.
				if (CollectionUtils.isNotEmpty(longNameNumDisplayParams) || (CollectionUtils.isEmpty(longNameNumDisplayParams) && !longNameNumberKeys.contains(btnKey))) {
					this.getModel().setValue(COMBO_DIM_MEM, btnKey);
				}
			} catch (Exception ignored) {
			}

		}

		// This reads the value that propertyChanged writes back for the same report id.
		String cacheEmptyLine = parentPageCache.get(COMBO_EMPTY_LINE + reportProcessId);
		if (StringUtils.isNotBlank(cacheEmptyLine)) {
			this.getModel().setValue(COMBO_EMPTY_LINE, cacheEmptyLine);
		}
	}

	private DynamicObject getTemplateDynamicObj() {
		IFormView parentView = this.getView().getParentView();
		IPageCache pageCache = parentView.getPageCache();
		String templateId = pageCache.get("current_rpt");
		// With no current template id, no load is tried and callers fall back as if no template
		// exists.
		if (StringUtils.isEmpty(templateId)) {
			return null;
		} else {
			return BusinessDataServiceHelper.loadSingle(templateId, "eb_templateentity");
		}
	}

	public int getMemberDisplayType() {
		IFormView parentView = this.getView().getParentView();
		IPageCache pageCache = parentView.getPageCache();
		String str = pageCache.get("MemberDisplayType" + this.getReportProcessId());
		// A cached value must be a plain integer, because parseInt throws on anything else. With
		// no cached value, display by name is the default.
		if (str != null) {
			return Integer.parseInt(str);
		}
		// 默认名称
		return MemberDisplayTypeEnum.NAME.getIndex();
	}

	private long getReportProcessId() {
		IFormView parentView = this.getView().getParentView();
		IPageCache pageCache = parentView.getPageCache();
		return IDUtils.toLong(pageCache.get("current_report_id"));
	}

	private boolean isDynamicReport() {
		IFormView parentView = this.getView().getParentView();
		IPageCache pageCache = parentView.getPageCache();
		String reportType = pageCache.get("current_rpt_type");
		return BgTemplateTypeEnum.DYNAMIC.getNumber().equals(reportType);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		FormViewPluginProxy pluginProxy = this.getView().getParentView().getService(FormViewPluginProxy.class);
		// The parent view is activated before its plugins are sent the command.
		this.getView().getParentView().activate();
		pluginProxy.getPlugIns().forEach(p -> {
			if (MainPage.class.isAssignableFrom(p.getClass())) {
				// A change to any other property still sends a command, but with an empty
				// operation key.
				String operationKey = "";
				if (COMBO_UNIT.equals(name)) {
					operationKey = this.getModel().getValue(COMBO_UNIT).toString();
				} else if (COMBO_DIM_MEM.equals(name)) {
					operationKey = this.getModel().getValue(COMBO_DIM_MEM).toString();
				} else if (COMBO_EMPTY_LINE.equals(name)) {
					operationKey = this.getModel().getValue(COMBO_EMPTY_LINE).toString();

					// Of the three settings, only the empty-line choice is written back to the
					// parent cache, so it comes back when the form is opened again.
					IPageCache parentPageCache = this.getView().getParentView().getPageCache();
					long reportProcessId = this.getReportProcessId();
					parentPageCache.put(COMBO_EMPTY_LINE + reportProcessId, operationKey);
				}

				CommandParam commandParam = new CommandParam("", "bgm_workbench", "settingchange", new Object[]{operationKey});

				((MainPage) p).sendMsg(this.getView().getParentView(), commandParam);
			}
		});

		// Pushes the actions queued on the parent view by the sent commands to the client.
		this.getView().sendFormAction(this.getView().getParentView());

	}
}
