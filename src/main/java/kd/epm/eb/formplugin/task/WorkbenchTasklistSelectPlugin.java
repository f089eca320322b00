/*
 * A pick-list for choosing a budget task list, grouped from its tasks. A period tree on the left,
 * a search box and an include-children checkbox each trigger refreshEntity. That method queries
 * tasks using the current tree node id, which is kept in the page cache, and rebuilds the entry
 * grid. The grid holds one row per task list, with the task names joined, and preselects the list
 * whose id the opener passed. On OK the first selected row's list id is returned to the parent.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.paramssetting.ReportWorkBenchParamsHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.workbench.DateSortUtils;
import kd.epm.eb.common.workbench.WorkbenchTreeHelper;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections.CollectionUtils;

public class WorkbenchTasklistSelectPlugin extends AbstractListPlugin implements TreeNodeClickListener, SearchEnterListener {

	/**
	 * Task fields plus fields of the task list each task belongs to; one query fetches both
	 * levels.
	 */
	private static final String seletefileds="tasklist.id,tasklist.number,tasklist.name,tasklist.year,tasklist.year.number,tasklist.version,tasklist.datatype,name,"
			+ "tasklist.creater,tasklist.createdate,tasklist.modifydate";
	private static final String BTNOK = "btnok";
	private static final String ENTRYENTITY = "entryentity";
	/**
	 * Lazily created per page instance by getModelCacheHelper.
	 */
	private IModelCacheHelper cacheHelper;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView periodTreeView = this.getControl("lefttree");
		periodTreeView.addTreeNodeClickListener(this);
		this.addSearchListener(this, "searchlist");
		this.addClickListeners(BTNOK);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// Years with tasks come from the model whose id the opener passed as "model".
		List<Member> taskYear = ReportWorkBenchParamsHelper.getInstance().getTaskYear(getModelId(),getModelCacheHelper());
		// Including child periods is on by default, before the first query runs.
		this.getModel().setValue("cbchildren", true);
		doBuildPeriodTree(taskYear);
		// The tree stays empty and a tip is shown when no task year exists.
		if(CollectionUtils.isEmpty(taskYear)) {
			this.getView().showTipNotification(ResManager.loadKDString("暂无符合条件的任务数据，请配置后再操作。", "WorkbenchTasklistSelectPlugin_1", "epm-eb-formplugin"));
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		refreshEntity();
	}

	public void refreshEntity(){
		DynamicObjectCollection eb_task = QueryServiceHelper.query("eb_task", seletefileds,
				ReportWorkBenchParamsHelper.getInstance()
						.getTaskListSelectQfilter(getModelId(), this.getPageCache().get("currentTreeNodeId"),
								(Boolean)this.getModel().getValue("cbchildren"), (Search) this.getControl("searchlist"), getModelCacheHelper())
						.toArray());
		// Rows are rebuilt in init mode so the value changes below do not fire change events.
		this.getModel().beginInit();
		this.getModel().deleteEntryData(ENTRYENTITY);
		int selectRow=-1;
		if (CollectionUtils.isNotEmpty(eb_task)) {
			// Tasks are sorted by the list's year number first, so rows appear in year order.
			eb_task.sort((m1,m2)->{return DateSortUtils.compareMembers((m1.getString("tasklist.year.number")),(m2.getString("tasklist.year.number")));});
	        List<Long> taskListIds = eb_task.stream()
			         .map(x -> x.getLong("tasklist.id"))
			         .collect(Collectors.toList());// 保存分录顺序
	        // The LinkedHashSet keeps the first-seen order of list ids while dropping repeats,
	        // e.g. [7, 7, 9, 7] gives [7, 9]; groupingBy alone would lose that order.
	        List<Long> tasklist =  new ArrayList<>(new LinkedHashSet<>(taskListIds));// list顺序
	        Map<Long, List<DynamicObject>> tasksByListId = eb_task.stream()
					.collect(Collectors.groupingBy(e -> e.getLong("tasklist.id")));
			// One grid row is created per distinct task list.
			this.getModel().batchCreateNewEntryRow(ENTRYENTITY, tasksByListId.size());
			int index=0;
			// A missing opener id gives 0, which matches no list, so no row is preselected.
			Long parentSelectId = getParentSelectId();
			for (Long tasklistId : tasklist) {
				List<DynamicObject> dynamicObjects = tasksByListId.get(tasklistId);
				// List-level fields are taken from the first task of the group, as all tasks in a
				// group share the same list.
				DynamicObject dynamicObject = dynamicObjects.get(0);
				if (tasklistId.equals(parentSelectId)) {
					selectRow=index;
				}
                // Task names of the group are joined with ";", e.g. "A;B".
                List<String> name = dynamicObjects.stream()
                        .map(x -> x.getString("name"))
                        .collect(Collectors.toList());
				this.getModel().setValue("tasklistname", dynamicObject.getString("tasklist.name"), index);
				this.getModel().setValue("datetype",dynamicObject.get("tasklist.datatype") , index);
				this.getModel().setValue("year", dynamicObject.get("tasklist.year"), index);
				this.getModel().setValue("version", dynamicObject.get("tasklist.version"), index);
				this.getModel().setValue("taskname", String.join(";", name), index);
				this.getModel().setValue("creater", dynamicObject.get("tasklist.creater"), index);
				this.getModel().setValue("createdate", dynamicObject.getDate("tasklist.createdate"), index);
				this.getModel().setValue("modifydate", dynamicObject.getDate("tasklist.modifydate"), index);
				this.getModel().setValue("id", dynamicObject.getLong("tasklist.id"), index);
				index++;
			}
		}
		this.getModel().endInit();
		// The grid is refreshed only after init ends, then the preselected row, if found, is
		// highlighted.
		this.getView().updateView(ENTRYENTITY);
		if (selectRow>-1) {
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			entryGrid.selectRows(selectRow);
		}
	}

	public Long getParentSelectId(){
		Object id = this.getView().getFormShowParameter().getCustomParam("id");
		// Any id the opener passed is converted to a Long; null gives 0.
		if (id!=null) {
			return IDUtils.toLong(id);
		}
		return 0L;
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		if (BTNOK.equals(key)) {
			EntryGrid entryGrid = this.getControl(ENTRYENTITY);
			int[] selectRows = entryGrid.getSelectRows();
			// With no row selected the form just closes and returns nothing.
			if (selectRows.length>0) {
				int selectRow=selectRows[0];
				Object id = this.getModel().getValue("id", selectRow);
				this.getView().returnDataToParent(id);
			} 
			this.getView().close();
		}
	}
	
	private IModelCacheHelper getModelCacheHelper() {
        if (null != cacheHelper) {
            return cacheHelper;
        }
        cacheHelper = ModelCacheContext.getOrCreate(getModelId());
        return cacheHelper;
    }
	
	@Override
    public Long getModelId() {
    	// The model id always comes from the opener's "model" param, not from this form's data.
    	return (IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model")));
	}
	
	/**
	 * 构造树 
	 * @param members 期间成员
	 */
	private void doBuildPeriodTree(List<Member> members) {
		// An empty year list leaves the tree unbuilt.
		if (CollectionUtils.isEmpty(members)) {
			return;
		}
		WorkbenchTreeHelper.getInstance().getLeftTree(this.getControl("lefttree"), getModelCacheHelper(), members,
				SysDimensionEnum.BudgetPeriod.getNumber(),0L);
		this.getView().updateView("lefttree");
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Toggling the include-children box requeries with the new flag.
		if ("cbchildren".equals(name)) {
			refreshEntity();
		}
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		Object nodeId = evt.getNodeId();
		// The node id is kept in the page cache because refreshEntity reads the current node from
		// there.
		this.getPageCache().put("currentTreeNodeId", String.valueOf(nodeId));
		refreshEntity();
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		// Search needs no local state; refreshEntity reads the search control itself.
		refreshEntity();
	}

	/**
	 * Both search-list hooks return null.
	 */
	public List<String> getSearchList(SearchEnterEvent evt) {
		return null;
	}

	public List<Object> getComPlexSearchList(SearchEnterEvent evt) {
		return null;
	}
	

	

}
