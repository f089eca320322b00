/*
 * Shows the dimensions passed in by the calling form as rows of a grid, pre-selects those already
 * linked to system variables, and on confirm sends the selected dimension numbers back to the
 * caller as a JSON list. afterBindData reads two JSON custom parameters and hands them to
 * initEntryEntity, which rebuilds the "entryentity" rows and marks the matching ones. Clicking OK
 * reads the grid selection, refuses an empty selection when the template already has a system
 * variable set, then returns the result and closes the view.
 */
package kd.epm.eb.formplugin.template;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.AbstractFormPlugin;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 模板关联页面维,系统变量维设置界面
 */
public class SetSysCurVarDimPlugin extends AbstractFormPlugin {


	private static final String BTN_OK = "btnok";

	@Override
	public void registerListener(EventObject e) {

		super.registerListener(e);
		// The OK button must be registered here, or click never receives its event.
		this.addClickListeners(new String[]{BTN_OK});
	}
	@Override
	public void afterBindData(EventObject e) {

		super.afterBindData(e);

		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		String dimMaps = (String) formShowParameter.getCustomParam("dimMaps");
		String filterDims = (String) formShowParameter.getCustomParam("sysvarDims");
		if (StringUtils.isNotEmpty(dimMaps)) {
			// dimMaps is expected to be a JSON array of objects with "number" and "name" keys;
			// when it is absent or empty the grid is left untouched.
			List<Map<String, String>> dims = SerializationUtils.fromJsonString(dimMaps, List.class);
			this.initEntryEntity(dims, filterDims);
		}

	}

	private void initEntryEntity(List<Map<String, String>> dimMaps, String filterDims) {

		if (CollectionUtils.isEmpty(dimMaps)) {
			return;
		}

		// An empty default keeps the contains check below valid when no sysvarDims parameter is
		// given; in that case no row is preselected.
		List<String> filterDimNumbers = new ArrayList<>(16);

		if (StringUtils.isNotEmpty(filterDims)) {
			filterDimNumbers = SerializationUtils.fromJsonString(filterDims, List.class);
		}

		List<Integer> selRows = new ArrayList<>(dimMaps.size());
		IDataModel dataModel = this.getModel();
		dataModel.beginInit();
		// Old rows are deleted before new ones are created, so row index i always matches list
		// index i.
		dataModel.deleteEntryData("entryentity");
		dataModel.batchCreateNewEntryRow("entryentity", dimMaps.size());
		for (int i = 0; i < dimMaps.size(); i++) {
			Map<String, String> map = dimMaps.get(i);
			String number = map.get("number");
			dataModel.setValue("number", number, i);
			dataModel.setValue("name", map.get("name"), i);
			// Example: numbers [A, B, C] with filter [C] give selRows [2].
			if (filterDimNumbers.contains(number)) {
				selRows.add(i);
			}
		}
		dataModel.endInit();
		this.getView().updateView("entryentity");

		// Selection is applied after updateView, so it targets the refreshed rows.
		if (CollectionUtils.isNotEmpty(selRows)) {
			EntryGrid entry = (EntryGrid) this.getControl("entryentity");

			int[] rows = selRows.stream().mapToInt(x -> x).toArray();

			entry.selectRows(rows, 0);
		}

	}

	@Override
	public void click(EventObject evt) {

		super.click(evt);

		Control source = (Control) evt.getSource();
		String opKey = source.getKey();
		if (BTN_OK.equals(opKey)) {
			this.setReturnDataToParent();
			this.getView().close();
		}
	}

	private void setReturnDataToParent() {

		List<String> dimNumbers = this.getEntryEntityRows();
		// The caller must supply hasTemplateSetSysVar, because the value is unboxed directly.
		boolean hasTemplateSetSysVar = (Boolean) this.getView().getFormShowParameter().getCustomParam("hasTemplateSetSysVar");
		// The exception leaves this method before returnDataToParent, so click never reaches close
		// and the dialog stays open.
		if (CollectionUtils.isEmpty(dimNumbers) && hasTemplateSetSysVar) {
			throw new KDBizException(ResManager.loadKDString("当前维度已设置系统变量,不允许取消设置联动页面维。", "SetSysCurVarDimPlugin_1", "epm-eb-formplugin", new Object[]{}));
		}
		// Example: if only row C is selected, the parent receives ["C"]; with nothing selected and
		// no system variable set, it receives an empty array.
		this.getView().returnDataToParent(SerializationUtils.toJsonString(dimNumbers));
	}

	private List<String> getEntryEntityRows() {

		EntryGrid entryGrid = (EntryGrid) this.getControl("entryentity");

		// A null selection produces an empty list rather than an error.
		int[] rows = entryGrid.getSelectRows();
		List<String> dimNumbers = new ArrayList<>(16);
		if (rows != null) {
			IDataModel dataModel = this.getModel();
			for(int row : rows) {

				dimNumbers.add((String) dataModel.getValue("number", row));
			}
		}
		return dimNumbers;
	}
}
