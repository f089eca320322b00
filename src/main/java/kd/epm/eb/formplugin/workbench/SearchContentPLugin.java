/*
 * A search popup that lists either reports or templates. The pageType parameter "report" selects
 * the flat grid and matches rows on the "report" value; any other pageType uses the tree grid and
 * matches on the "template" value. The rows arrive serialized in the "data" parameter. They are
 * filtered by substring on Enter in the search box and rendered by SearchContentViewHelper. A
 * hyperlink click sends the chosen row's data, serialized, back to the parent and closes the
 * popup.
 */
package kd.epm.eb.formplugin.workbench;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.workbench.helper.SearchContentViewHelper;
import kd.epm.eb.formplugin.workbench.helper.WorkbenchListViewHelper;
import kd.epm.eb.formplugin.workbench.helper.tab.TabManagerHelper;

import org.apache.commons.lang3.StringUtils;

public class SearchContentPLugin extends AbstractFormPlugin implements RowClickEventListener, EntryGridBindDataListener, SelectRowsEventListener {

	/**
	 * Search box key; registerListener assumes this control exists.
	 */
	private static final String SEARCHAP = "searchap";

	private static final String ENTRYENTITY = "entryentity";
	private static final String TREEENTRYENTITY = "treeentryentity";

	/**
	 * pageType value that selects report mode; REPORT and TEMPLATE are also the map keys the
	 * search matches on.
	 */
	private static final String REPORT = "report";
	private static final String TEMPLATE = "template";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Listeners are attached to each grid the form actually contains; a missing grid is
		// skipped.
		EntryGrid entryGrid = this.getControl("entryentity");
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}

		TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
		if(treeEntryGrid != null){
			//添加单元格点击监听
			treeEntryGrid.addHyperClickListener(this);
			//添加行点击监听
			treeEntryGrid.addRowClickListener(this);
			treeEntryGrid.addSelectRowsListener(this);
			treeEntryGrid.addDataBindListener(this);
		}

		Search sl = (Search)getControl(SEARCHAP);
		sl.addEnterListener(new SearchEnterListener() {
			@Override
			public void search(SearchEnterEvent event) {
				// Search text is trimmed before filtering, so surrounding spaces never affect the
				// match.
				SearchContentPLugin.this.filterEntryData(event.getText().trim());
			}
		});
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		List<RowDataEntity> rows = e.getRows();
		// Nothing is colored for an empty batch.
		if (CollectionUtils.isEmpty(rows))return;
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String entry = REPORT.equals(customParams.get("pageType"))?ENTRYENTITY:TREEENTRYENTITY;

		// Status colors are applied to the active grid starting at the batch's first row index.
		WorkbenchListViewHelper.setStatusColor(this.getView(), entry, rows, e.getStartIndex());
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent event) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		if (REPORT.equals(customParams.get("pageType"))) {
			// Report mode returns only the row's tid and does nothing when it is null.
			Object object = this.getModel().getValue("tid", event.getRowIndex());
			if(object != null){
				this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(object));
				this.getView().close();
			}

		} else {
			// Tree mode returns a two-to-three-entry map: the row's tid, a node id and the row
			// type.
			Map<String, Object> data = new HashMap<>(2);
			Object object = this.getModel().getValue("tid", event.getRowIndex());
			DynamicObject dynamicObject = this.getModel().getEntryRowEntity(TREEENTRYENTITY, event.getRowIndex());
			String type = dynamicObject.getString("type");
			// For a template row, the node is its parent (pid); for any other row, it is the row's
			// own tid.
			String nodeId = TEMPLATE.equals(type)? dynamicObject.getString("pid"):dynamicObject.getString("tid");

			data.put("hyperLinkTemplate", object);
			data.put("hyperLinkTemplatecatalog", nodeId);
			data.put("type", type);
			//判断当前tab中存不存在
			TabManager templateCateTabManager = TabManagerHelper.getTemplateCateTabManager(this.getView().getParentView());
			// A catalog row is accepted only if the parent's template-category tab manager already
			// has a tab keyed by that catalog id; otherwise a business exception is raised and the
			// popup stays open.
			if ("templatecatalog".equals(type) && templateCateTabManager.getTabs().stream().noneMatch(k -> k.getTabKey().equals(nodeId))) {
				throw new KDBizException(ResManager.loadKDString("无该模板分类下的报表，请重新选择。","SearchContentPlugin_1","epm-eb-formplugin"));
			}
			this.getView().returnDataToParent(ObjectSerialUtil.toByteSerialized(data));
			this.getView().close();
		}
	}

	/**
	 * 根据输入值过滤分录数据
	 */
	public void filterEntryData(String text) {
		// Without the "data" parameter, the grid is left as it is.
		Object data = getFormCustomParam("data");
		if (data != null) {
			updateEntryEntity((List<Map<String, Object>>) ObjectSerialUtil.deSerializedBytes(data.toString()),text);
		}
	}

	private void updateEntryEntity(List<Map<String, Object>> pairs, String text){
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String k = REPORT.equals(customParams.get("pageType"))? REPORT:TEMPLATE;
		String entry = REPORT.equals(customParams.get("pageType"))?ENTRYENTITY:TREEENTRYENTITY;
		// Null or empty text keeps every row. Otherwise, only rows whose value under the key
		// contains the text, case-sensitive, are kept: "Sales Q1" matches "Q1" but not "q1".
		if (org.apache.commons.collections.CollectionUtils.isNotEmpty(pairs) && StringUtils.isNotEmpty(text)) {
			pairs = pairs.stream().filter(e -> e.get(k)!= null&&e.get(k).toString().contains(text)).collect(Collectors.toList());
		}


		// The filtered list, possibly empty, is handed with the model id to the helper, which
		// rebuilds the chosen grid.
		SearchContentViewHelper.updateEntryEntity(pairs,this.getView(),IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("modelId")), entry);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Null text passes every row through, so the popup first shows the full list.
		filterEntryData(null);

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		String entry = REPORT.equals(customParams.get("pageType"))?ENTRYENTITY:TREEENTRYENTITY;

		// Registers the hyperlink and data-bind listeners again, this time only on the grid that
		// matches the page type.
		EntryGrid entryGrid = this.getControl(entry);
		if (entryGrid != null) {
			entryGrid.addHyperClickListener(this);
			entryGrid.addDataBindListener(this);
		}
	}
}
