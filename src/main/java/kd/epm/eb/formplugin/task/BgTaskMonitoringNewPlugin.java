/*
 * Drives a monitoring page built from two filter combos and two tree grids. It fills a model combo
 * and a task-package combo, then caches the chosen model, business model, org view and
 * task-package ids in the page cache. It builds only the tree for the active tab: an org tree or a
 * task tree, each row holding per-status counts and a finish rate. Each tree is loaded once,
 * tracked by a "_load" flag that cleanAllEntry resets. Filter search, tab switch, refresh, export
 * and detail opening may run through showAsyncForm and come back via asyncTask, depending on the
 * ASYNC page-cache flag. Search hits and the focused id are cached so the previous and next
 * buttons can step through them.
 */
package kd.epm.eb.formplugin.task;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.report.CellStyle;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.IViewPluginAsyncTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.base.BatchUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.DbUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.adminmode.utils.AdminModelUtil;
import kd.epm.eb.formplugin.task.process.TaskProcessUtil;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessSimplePojo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.eb.model.utils.UserSelectUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class BgTaskMonitoringNewPlugin extends AbstractListPlugin implements ClickListener, HyperLinkClickListener,
		TabSelectListener, SearchEnterListener, IViewPluginAsyncTask {

	/* 体系维 */
	private static final String ORGTREENTRYENTITY = "orgtreeentryentity";

	/* 任务维 */
	private static final String TASKTREENTRYENTITY = "tasktreeentryentity";

	/**
	 * Field names used by filterContainerInit to find the two combo columns and by
	 * setFilterContainerDefaultValue to choose which defaulting branch to run.
	 */
	private static final String MODEL_NAME = "model.name";
	private static final String TASKPACKSGE_NAME = "task.name";

	/**
	 * Set by filterContainerInit; getFilterCol returns a blank column instead of null when the
	 * field is absent, so these are non-null once the container has been initialised.
	 */
	private CommonFilterColumn taskPackageFilterCol;
	private CommonFilterColumn modeNameFilterCol;

	/**
	 * Position matters: fillEntryRowInfo writes by index, with 0 as the name, 1 as the total, 2 to
	 * 8 as the status counts and 9 as the finish-rate text.
	 */
	private static final List<String> org_propertyList = Lists.newArrayList("name", "all", "nostart", "startting",
			"commited", "incomplete", "audited", "overdue", "readonly", "finishrate");

	/**
	 * Same layout as org_propertyList with a "1" suffix; getTaskStatusByColKey strips that "1" to
	 * map a clicked column back to a TaskStatus.
	 */
	private static final List<String> task_propertyList = Lists.newArrayList("name1", "all1", "nostart1", "startting1",
			"commited1", "incomplete1", "audited1", "overdue1", "readonly1", "finishrate1");

	/**
	 * Page-cache keys for the org tree search: the focused member id and the serialized list of
	 * matching ids used by memberSearch.
	 */
	private static final String CACHE_ENTITY_FOCUS_ID = "cacheEntityFocusIs";
	private static final String CACHE_ENTITY_SEARCH_RESULT = "cacheEntitySearchResult";
	/**
	 * Holds the gzip-compressed JSON of the org TreeNode root, written by initEntityTree and read
	 * by search.
	 */
	private static final String CACHE_ENTITY_MEMBER_NODE = "cacheEntityMemberNode";

	private static final String CACHE_TASK_FOCUS_ID = "cacheTaskFocusIs";
	private static final String CACHE_TASK_SEARCH_RESULT = "cacheTaskSearchResult";
	/**
	 * Holds the Base64-serialized task TreeNodeObj root, written by initEntryData and read by
	 * search.
	 */
	private static final String CACHE_TASK_NODE = "cacheTaskNode";
	
	/**
	 * Page-cache key whose value is NEED_ASYNC or NOT_NEED_ASYNC; a blank value means the choice
	 * has not been made yet for the current model.
	 */
	public static final String ASYNC = "ASYNC";
	public static final String NEED_ASYNC = "NEED_ASYNC";
	public static final String NOT_NEED_ASYNC = "NOT_NEED_ASYNC";
	/**
	 * Action ids passed to showAsyncForm and dispatched again in asyncTask; ROW_INDEX and
	 * FIELD_NAME are the parameter keys for OPEN_TASK_DETAIL.
	 */
	public static final String OPEN_TASK_DETAIL = "OPEN_TASK_DETAIL";
	public static final String REFRESH = "REFRESH";
	public static final String EXPORT = "EXPORT";
	public static final String TAB_SELECTED = "TAB_SELECTED";
	public static final String ROW_INDEX = "ROW_INDEX";
	public static final String FIELD_NAME = "FIELD_NAME";
	public static final String FILTER_CONTAINER_SEARCH_CHANGE = "FILTER_CONTAINER_SEARCH_CHANGE";

	@Override
	public void initialize() {
		super.initialize();
	}

	@Override
	public void afterCreateNewData(EventObject e) {
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Runs only on the first bind; endFirstInit sets a page-cache marker so later rebinds do
		// not force the org tab back.
		if (isFirstInit()) {

			// 默认选中”体系维”页签
			Tab tab = this.getControl("tabap");
			tab.activeTab("orgtabpage");
			endFirstInit();
		}
	}

	/**
	 * Wires the toolbar, hyperlink clicks on both trees, tab switching, the search box and the two
	 * search-step buttons to this plugin.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addItemClickListeners("toolbarap");

		TreeEntryGrid treeEntryGrid = this.getControl(ORGTREENTRYENTITY);
		treeEntryGrid.addHyperClickListener(this);
		treeEntryGrid = this.getControl(TASKTREENTRYENTITY);
		treeEntryGrid.addHyperClickListener(this);

		Tab tab = this.getControl("tabap");
		tab.addTabSelectListener(this);

		Search searchMember = this.getControl("searchap");
		searchMember.addEnterListener(this);

		this.addClickListeners("searchbefore", "searchnext");
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		// The order below matters: the stale task selection and the ASYNC flag are removed first,
		// then both trees are cleared so the next init reloads them.
		super.filterContainerSearchClick(args);

		// 当选中项改变时，重新搜索出任务列表
		removeModelRefSelItem(args);// 当模型变化时移除对原模型关联的任务表的选择
		
		cleanAllEntry();
		
		// May fill the ASYNC flag from the shared count cache; if no count is cached, the flag
		// stays blank and the async path is taken so asyncTask can decide.
		setAsyncSignByCache();
		if (StringUtils.isBlank(CacheUtils.get(this.getPageCache(), ASYNC)) || NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
			// 异步
			showAsyncForm(this, FILTER_CONTAINER_SEARCH_CHANGE);
		} else {
			// 同步
			this.callInitEntryData();
		}
	}

	/**
	 * Models are set up before task packages because the model defaulting caches the model id that
	 * taskPackageFilterContainerInit then reads through getModelId.
	 */
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
		this.modeNameFilterCol = getFilterCol(MODEL_NAME, filterColumnList);
		this.taskPackageFilterCol = getFilterCol(TASKPACKSGE_NAME, filterColumnList);
		modelFilterContainerInit();
		taskPackageFilterContainerInit();
	}

	/**
	 * Only a change on the "model.id" filter triggers this; any custom filter whose first field
	 * name is "task.id" is removed, since it may point at a task package of the previous model.
	 */
	private void removeModelRefSelItem(FilterContainerSearchClickArgs args) {
		// 当检测到模型变化时移除对原模型关联的任务表选择
		String fieldName = ((List) args.getCurrentCommonFilter().get("FieldName")).get(0).toString();
		if ("model.id".equals(fieldName)) {
			((List) args.getFilterValues().get("customfilter")).removeIf(t -> {
				return ((List) ((Map) t).get("FieldName")).get(0) != null
						&& "task.id".equals(((List) ((Map) t).get("FieldName")).get(0));
			});// 移除任务表的选择（存在用户手动选择上个模型下的任务包id）
			// Clearing the flag forces the new model's report count to be re-evaluated before the
			// next tree load.
			CacheUtils.remove(this.getPageCache(), ASYNC);// 清除同步标志，以便下次重新判断是否异步
		}
	}

	/**
	 * 获取值
	 * 
	 * @param filterColumn
	 * @return
	 */
	public List<Object> getSelValOnFilter(CommonFilterColumn filterColumn) {
		// Maps a "x.name" column to its "x.id" filter, for example "model.name" becomes
		// "model.id"; an empty list is returned when there is no column, no control filters, the
		// name lacks ".name" or nothing is selected.
		if (filterColumn != null) {
			ControlFilters controlFilters = filterColumn.getContext().getControlFilters();
			if (controlFilters != null) {
				String colName = filterColumn.getFieldName();
				if (notEmpty(colName) && colName.endsWith(".name")) {
					colName = colName.replace(".name", ".id");
					List<Object> filterVals = controlFilters.getFilter(colName);
					if (CollectionUtils.isNotEmpty(filterVals)) {
						return filterVals;
					}
				}
			}
		}
		return new ArrayList<>(1);
	}

	// 判断当前选择了的任务包是否在同一个业务模型下，体系视图下
	private Map<Long, TaskPackage> checkAndLoadSelTaskListInfo() {
		Long lastBizModelId = getBizModelId();
		Long lastOrgViewId = getOrgViewId();
		Set<Long> lastTaskPackageSet = getOrCacheSelTaskPackageIds(null);

		// Start at 0 so that an empty or inconsistent selection caches 0 for both ids; the cache
		// is written only when the value differs from the last one.
		Long bizModelId = 0L;
		Long orgViewId = 0L;
		Map<Long, TaskPackage> taskPackageMap = TaskProcessUtil.getSelTaskPackage(lastTaskPackageSet);
		if (!checkSameBizModelAndOrgView(taskPackageMap)) {
			// 选择的任务包不属于同一业务模型
			taskPackageMap.clear();
			getView().showTipNotification(ResManager.loadKDString("\u540c\u4e00\u4e1a\u52a1\u6a21\u578b\u4e14\u540c\u4e00\u7ec4\u7ec7\u89c6\u56fe\u4e0b\u7684\u591a\u4e2a\u4efb\u52a1\u5305\u624d\u80fd\u540c\u65f6\u6253\u5f00\u3002",
					"BgTaskMonitoringNewPlugin_7", "epm-eb-formplugin", new Object[0]));
		} else if (taskPackageMap.size() > 0) {
			bizModelId = taskPackageMap.values().iterator().next().getBizModelId();
			orgViewId = taskPackageMap.values().iterator().next().getOrgViewId();
		}

		if (!lastBizModelId.equals(bizModelId)) {
			getOrCacheBizModelId(bizModelId);
		}
		if (!lastOrgViewId.equals(orgViewId)) {
			getOrCacheOrgViewId(orgViewId);
		}

		return taskPackageMap;
	}

	/* 判断选择的任务包是否同属于一个业务模型且在同一组织视图下 */
	private boolean checkSameBizModelAndOrgView(Map<Long, TaskPackage> taskPackageMap) {
		if (taskPackageMap.size() > 0) {
			Long bizModelId = null;
			Long orgViewId = null;
			for (Map.Entry<Long, TaskPackage> entry : taskPackageMap.entrySet()) {
				if (bizModelId == null) {
					bizModelId = entry.getValue().getBizModelId();
				} else if (!bizModelId.equals(entry.getValue().getBizModelId())) {
					// 选择的任务包不属于同一业务模型
					return false;
				}
				if (orgViewId == null) {
					orgViewId = entry.getValue().getOrgViewId();
				} else if (!orgViewId.equals(entry.getValue().getOrgViewId())) {
					// 选择的任务包不属于同一组织视图
					return false;
				}
			}
		}
		return true;
	}

	private Long getOrgViewId() {
		return getOrCacheOrgViewId(null);
	}

	private Long getBizModelId() {
		return getOrCacheBizModelId(null);
	}

	/**
	 * Passing null only reads the cached value, while a non-null value is stored under
	 * "BizModelId"; a missing value is returned as 0 so callers can call equals without null
	 * checks.
	 */
	private Long getOrCacheBizModelId(Long bizModelId) {
		bizModelId = (Long) getOrCacheObj(bizModelId, null, "BizModelId", true, Long.class, false);
		if (bizModelId == null) {
			bizModelId = 0L;
		}

		return bizModelId;
	}

	/**
	 * Same read-or-store contract as getOrCacheBizModelId, under the key "OrgViewId".
	 */
	private Long getOrCacheOrgViewId(Long orgViewId) {
		orgViewId = (Long) getOrCacheObj(orgViewId, null, "OrgViewId", true, Long.class, false);
		if (orgViewId == null) {
			orgViewId = 0L;
		}

		return orgViewId;
	}

	/**
	 * Passing null reads the JSON-cached id set, or an empty set when nothing is cached; a
	 * non-null set is written and returned unchanged.
	 */
	private Set<Long> getOrCacheSelTaskPackageIds(Set<Long> ids) {
		if (ids == null) {
			String cacheStr = getPageCache().get("SelTaskPackageIds");
			if (notEmpty(cacheStr)) {
				ids = SerializationUtils.fromJsonString(cacheStr, Set.class);
			} else {
				ids = new HashSet<>(16);
			}
		} else {
			getPageCache().put("SelTaskPackageIds", SerializationUtils.toJsonString(ids));
		}
		return ids;
	}

	@Override
	public void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerAfterSearchClick(args);

	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String key = evt.getItemKey();
		switch (key) {
		case "refresh":
			// Refresh goes async only when the flag is explicitly NEED_ASYNC; unlike tab and
			// filter changes, a blank flag reloads synchronously.
			if (NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
				showAsyncForm(this, REFRESH);
			} else {
				cleanAllEntry();
				this.callInitEntryData();
			}
			break;
		case "close":
			this.getView().close();
			break;
		case "message":
			messageRemind();
			break;
		case "expand":
			colOrExpandTree(true);
			break;
		case "shrink":
			colOrExpandTree(false);
			break;
		case "export":
			EntryGrid entryGrid = this.getControl(getCurrentEntryKey());
			int[] selectRows = entryGrid.getSelectRows();
			// The selection is checked here before the async form opens, and exportData checks it
			// again when it actually runs.
			if (selectRows.length == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u884c\u3002", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
				return;
			}
			showAsyncForm(this, EXPORT);
			break;
		default:
			break;
		}
	}

	/**
	 * 收起、展开树，适用于体系和任务树
	 * 
	 * @param expand true 展开，false 收起
	 */
	private void colOrExpandTree(boolean expand) {
		String currentEntryKey = getCurrentEntryKey();
		TreeEntryGrid entryGrid = this.getControl(currentEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u884c\u3002", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (expand) {
			entryGrid.expand(selectRows);
		} else {
			entryGrid.collapse(selectRows);
		}
	}

	/**
	 * 异步导出
	 */
	public void callExportData() {
		exportData();
	}

	/**
	 * Each selected row is exported together with its descendant rows, which follow it
	 * contiguously because the trees are filled depth-first.
	 */
	private void exportData() {
		String currentEntryKey = getCurrentEntryKey();
		isTaskTab();
		EntryGrid entryGrid = this.getControl(currentEntryKey);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u64cd\u4f5c\u7684\u884c\u3002", "BgTaskMonitoringNewPlugin_8", "epm-eb-formplugin", new Object[0]));
			return;
		}
		IDataModel dataModel = this.getModel();
		List<DynamicObject> refRows = new LinkedList<>();
		// parentIds accumulates across all selected roots, so a row whose pid matches any
		// collected id is treated as a descendant.
		Set<Long> parentIds = new HashSet<>(16);
		int allCount = dataModel.getEntryRowCount(currentEntryKey);
		// nextIndex is the first row not yet consumed; a selected row below it was already
		// exported as a descendant. For example, with rows 0 to 2 forming one branch and rows 0
		// and 1 both selected, row 0 collects 1 and 2, returns 3, and selected row 1 is skipped.
		int nextIndex = -1;
		List<String> name = new ArrayList<>(selectRows.length);
		for (int index : selectRows) {
			if (index < nextIndex) {
				continue;
			}
			DynamicObject row = dataModel.getEntryRowEntity(currentEntryKey, index);
			if (row != null) {
				refRows.add(row);
				parentIds.add(row.getLong("id"));
				nextIndex = selChildRow(parentIds, currentEntryKey, refRows, index + 1, allCount, dataModel);
				// Only the names of the explicitly selected roots go into the operation log text;
				// descendants are exported but not named.
				name.add(row.getString(currentEntryKey.equals(ORGTREENTRYENTITY) ? "name" : "name1"));
			}
		}

		MultiLangEnumBridge opName = new MultiLangEnumBridge("\u4efb\u52a1\u5b8c\u6210\u8fdb\u5ea6\u5f15\u51fa", "BgTaskMonitoringNewPlugin_11", "epm-eb-formplugin");
		MultiLangEnumBridge opDesc = new MultiLangEnumBridge("\u5f15\u51fa\u6570\u636e\uff1a%1$s", "BgTaskMonitoringNewPlugin_12", "epm-eb-formplugin");
		writeLog("export", opName, opDesc, String.join(",", name));

		ImportAndExportUtil.exportEntryData(this.getView().getFormShowParameter().getFormName(), currentEntryKey,
				refRows, this.getView(), Sets.newHashSet("subtaskstatus"), null);
	}

	/**
	 * 获取指定行数据的所有子节点行
	 * 
	 * @param parentIds      父节点ids
	 * @param entryEntityKey
	 * @param refRows        子节点行
	 * @param beginIndex     开始
	 * @param maxIndex       最大index
	 * @param dataModel
	 * @return 已处理出下一个根节点的index
	 */
	private int selChildRow(Set<Long> parentIds, String entryEntityKey, List<DynamicObject> refRows, int beginIndex,
			int maxIndex, IDataModel dataModel) {
		while (beginIndex < maxIndex) {
			DynamicObject row = dataModel.getEntryRowEntity(entryEntityKey, beginIndex);
			if (row == null) {
				beginIndex++;
				continue;
			}
			if (!parentIds.contains(row.getLong("pid"))) {
				break;
			}
			parentIds.add(row.getLong("id"));
			refRows.add(row);
			beginIndex++;
		}
		return beginIndex;
	}

	/**
	 * 获取当前树字段标识
	 * @return
	 */
	public String getCurrentEntryKey() {
		// The task tab selects the task tree; any other tab, including none, falls back to the org
		// tree.
		return isTaskTab() ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;
	}

	/**
	 * 判断当前tab为体系视图还是任务维树
	 * @return
	 */
	private boolean isTaskTab() {
		Tab tab = this.getControl("tabap");
		return "tasktabpage".equals(tab.getCurrentTab());
	}

	/**
	 * 消息提醒
	 */
	private void messageRemind() {
		// The reminder form opens only for a non-empty, consistent package selection; if the
		// current tree has no rows, a KDBizException is thrown instead.
		Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo();
		if (taskPackageMap.size() > 0) {
			if (this.getModel().getEntryRowCount(getCurrentEntryKey()) == 0) {
				throw new KDBizException(
						ResManager.loadKDString("\u4f53\u7cfb\u6216\u72b6\u6001\u65e0\u53ef\u63d0\u9192\u7684\u4efb\u52a1\u3002", "BgTaskMonitoringNewPlugin_4", "epm-eb-formplugin", new Object[0]));
			}
			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("eb_supervisionredmind");
			formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			formShowParameter.setShowTitle(true);

			// The package map travels as Base64 serialization, while the model, business model and
			// org view ids are passed as strings.
			formShowParameter.setCustomParam("taskPackageMap", SerializationUtils.serializeToBase64(taskPackageMap));
			formShowParameter.setCustomParam("modelId", getModelId().toString());
			formShowParameter.setCustomParam("bizModelId", getBizModelId().toString());
			formShowParameter.setCustomParam("orgViewId", getOrgViewId().toString());

			this.getView().showForm(formShowParameter);
		}
	}

	/**
	 * Turns each row with a non-empty name into a node model; rows without a name are dropped
	 * entirely, including from bizModelMap. When requested, ids are grouped by their "bizmodel"
	 * value and "tpseq" is copied for later sorting.
	 */
	private List<BgTaskMonitorNewNodeModel> changeTaskPackageMon(DataSet row, boolean needBuildBizModel,
			Map<Long, Set<Long>> bizModelMap, boolean buildTaskPackageSeq) {
		List<BgTaskMonitorNewNodeModel> taskPackageList = new ArrayList<>(16);
		Iterator<Row> rows = row.iterator();
		while (rows.hasNext()) {
			BgTaskMonitorNewNodeModel bg = new BgTaskMonitorNewNodeModel();
			Row memberRow = rows.next();
			if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(memberRow.getString("name"))) {
				bg.setId(memberRow.get("id").toString());
				bg.setName(memberRow.getString("name"));
				bg.setNumber(memberRow.getString("number"));

				if (needBuildBizModel) {
					Set<Long> taskListSet = bizModelMap.computeIfAbsent(memberRow.getLong("bizmodel"),
							v -> new HashSet<>(16));
					taskListSet.add(memberRow.getLong("id"));
				}
				if (buildTaskPackageSeq) {
					bg.setTaskpackageseq(memberRow.getInteger("tpseq"));
				}
				taskPackageList.add(bg);
			}
		}
		return taskPackageList;
	}

	/**
	 * 超链接点击事件
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent e) {
		// Admin-mode checks run first and can stop the click; afterwards the detail opens async
		// only when the flag is NEED_ASYNC.
		if (AdminModelUtil.checkAdminModeNeedResult(this.getModelId(), this.getView())) {
			return;
		}
		int rowIndex = e.getRowIndex();
		String fieldName = e.getFieldName();

		if (NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
			// 异步打开
			Map<String, String> customParamMap = new HashMap<>(16);
			customParamMap.put(ROW_INDEX, ObjUtils.getString(rowIndex));
			customParamMap.put(FIELD_NAME, fieldName);
			showAsyncForm(this, OPEN_TASK_DETAIL, null, customParamMap);
		} else {
			// 同步打开
			openTaskDetail(fieldName, rowIndex);
		}
	}

	/**
	 * Rebuilds the task-package combo for the cached model. It reuses the cached "currentTaskList"
	 * order when every cached id is still shown for this model, and otherwise recomputes which
	 * lists have live, permitted tasks.
	 */
	private void taskPackageFilterContainerInit() {
		// 获取当前模型的任务表
		String currentTaskList = this.getPageCache().get("currentTaskList");
		Set<Long> taskListIdSet = new LinkedHashSet<>(16);
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(currentTaskList)) {
			taskListIdSet = (Set<Long>) SerializationUtils.deSerializeFromBase64(currentTaskList);// 有序
		}
		Long modelID = getModelId();
		DataSet rows = getAllTaskPackageByModel(modelID);// 当前模型下需在任务监控中显示的任务表
		Map<Long, Set<Long>> bizModelMap = new HashMap<>(16);
		List<BgTaskMonitorNewNodeModel> taskPackageList = changeTaskPackageMon(rows, true, bizModelMap, true);
		List<BgTaskMonitorNewNodeModel> taskPackageSortList = new ArrayList<>(16);
		Set<Long> idList = taskPackageList.stream()
				.map(bgTaskMonitorNewNodeModel -> IDUtils.toLong(bgTaskMonitorNewNodeModel.getId()))
				.collect(Collectors.toSet());
		// Reuse path: the cached set must be non-empty and a subset of the model's current lists,
		// otherwise the full recomputation below runs.
		if (CollectionUtils.isNotEmpty(taskListIdSet) && idList.containsAll(taskListIdSet)) {
			Set<Long> finalTaskListIdSet = taskListIdSet;
			taskPackageList
					.removeIf(bgTaskMonitorNewNodeModel -> !finalTaskListIdSet
							.contains(IDUtils.toLong(bgTaskMonitorNewNodeModel.getId())));// 当前模型的所有任务表移除无关
																							// 有序
			for (Long taskListId : taskListIdSet) {
				Optional<BgTaskMonitorNewNodeModel> optional = taskPackageList.stream().filter(
						bgTaskMonitorNewNodeModel -> bgTaskMonitorNewNodeModel.getId().equals(String.valueOf(taskListId)))
						.findFirst();
				optional.ifPresent(taskPackageSortList::add);// 按缓存中的任务表顺序排列
			}
		} else {
			// 如果没有过滤引用了任务表（比如用户改变了模型）
			taskListIdSet.clear();
			// Tasks whose isclosed equals the UNABLE status value are excluded, so a list with
			// only such tasks disappears from the combo.
			QFilter qFilter = new QFilter("tasklist", QCP.in, idList).and("isclosed",QCP.not_equals, SubTaskStatusEnum.UNABLE.getValue());

			// 查询出所有任务
			DynamicObjectCollection query = QueryServiceHelper.query("eb_task", "id,tasklist", qFilter.toArray());
			if (CollectionUtils.isEmpty(query)) {
				taskPackageList.clear();
			} else {
				// 算出全部含任务的任务表，并且缓存任务对应的任务表
				Map<Long, Set<Long>> taskListMap = new HashMap<>(16);
				Map<Long, Long> taskIdMap = new HashMap<>(16);
				for (DynamicObject dynamicObject : query) {
					// taskListMap groups task ids per list, while taskIdMap maps each task to its
					// list for the later filtering.
					Set<Long> taskSet = taskListMap.computeIfAbsent(dynamicObject.getLong("tasklist"),
							v -> new HashSet<>(16));
					taskSet.add(dynamicObject.getLong("id"));

					taskIdMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("tasklist"));
				}

				query = null;

				// 获取任务状态列表，剔除没有任务状态的任务
				Set<Long> taskIdLongSet = taskIdMap.keySet();

				// A task can appear once per org here, because each process row pairs a task id
				// with an org id.
				List<TaskProcessSimplePojo> taskProcessSimplePojoList = getTaskProcessSimplePojoList(taskIdLongSet);

				if (CollectionUtils.isEmpty(taskProcessSimplePojoList)) {
					// 传入的任务表无任务状态
					taskPackageList.clear();
				} else {
					// A LinkedHashSet keeps the order in which process rows came back, and that
					// order sets the collection order of lists further down.
					Set<Long> task = taskProcessSimplePojoList.stream()
							.map(item -> item.getTaskid())
							.collect(Collectors.toCollection(LinkedHashSet::new));
					// Tasks with no process row are removed first, then any list left with no
					// remaining task is removed from taskPackageList.
					taskIdMap.entrySet().removeIf(next -> !task.contains(next.getKey()));
					taskPackageList.removeIf(
							bgTaskMonitorNewNodeModel -> !taskIdMap.containsValue(IDUtils.toLong(bgTaskMonitorNewNodeModel.getId())));

					// 过滤无任务权限的任务表
					Set<Long> needRemoveIds = new HashSet<>(16);
					// Lists are checked per business model: each list's org view gives the user's
					// readable Entity members, and these are compared with the orgs that the
					// list's tasks run for.
					for (Entry<Long, Set<Long>> entry : bizModelMap.entrySet()) {
						Long bizModelId = entry.getKey();
						Set<Long> value = entry.getValue();
						// 获取任务表对应的视图
						Map<Long, Long> taskListViewMap = getTaskListViewMap(value);
						for (Entry<Long, Long> viewEntry : taskListViewMap.entrySet()) {
							Long taskListId = viewEntry.getKey();
							Long viewId = viewEntry.getValue();
							// 查询有指定维度权限的成员id
							Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(
									SysDimensionEnum.Entity.getNumber(), getModelId(), bizModelId, viewId, true);// 获取用户在该处视图对应体系的权限成员id，
							if (readPermMembIds == null) {
								// 如果无权限设置，相当于无权限控制，即有全部维度的权限。
								continue;
							}
							
							Set<Long> currentTask = new HashSet<>(16);
							for(Entry<Long,Long> taskEntry : taskIdMap.entrySet()) {
								if(taskListId.equals(taskEntry.getValue())) {
									currentTask.add(taskEntry.getKey());
								}
							}
							
							// 获取当前任务对应组织的范围
							Set<Long> orgSet = taskProcessSimplePojoList.stream().filter(dynamicObject ->
								currentTask.contains(dynamicObject.getTaskid())
							).map(dynamicObject -> dynamicObject.getOrgid()).collect(Collectors.toSet());
							

							// A list is marked for removal only when none of its task orgs are
							// readable, so a single readable org keeps the whole list.
							if (Collections.disjoint(readPermMembIds, orgSet)) {
								// 没有交集
								needRemoveIds.add(taskListId);
							}
						}
					}
					taskProcessSimplePojoList = null;

					// 按任务顺序收集任务表
					for (Long taskId : task) {
						Long taskListId = taskIdMap.get(taskId);
						if (taskListId != null && taskListIdSet.add(taskListId)) {// 返回任务的taskList，然后去重
							Optional<BgTaskMonitorNewNodeModel> optional = taskPackageList.stream()
									.filter(bgTaskMonitorNewNodeModel -> bgTaskMonitorNewNodeModel.getId()
											.equals(String.valueOf(taskListId)))
									.findAny();
							optional.ifPresent(taskPackageSortList::add);
						}
					}
					// 移除无任务权限的任务表
					Iterator<BgTaskMonitorNewNodeModel> iterator = taskPackageSortList.iterator();
					while (iterator.hasNext()) {
						BgTaskMonitorNewNodeModel next = iterator.next();
						Long taskListId = IDUtils.toLong(next.getId());
						if (needRemoveIds.contains(taskListId)) {
							iterator.remove();
							taskListIdSet.remove(taskListId);
						}
					}
				}
			}
		}
		// The id set is cached on every path, including as empty, so the next init can try the
		// reuse branch.
		this.getPageCache().put("currentTaskList", SerializationUtils.serializeToBase64(taskListIdSet));
		// The final sort by tpseq sets the combo order on both paths, overriding the insertion
		// order collected above.
		taskPackageSortList.sort(Comparator.comparingInt(BgTaskMonitorNewNodeModel::getTaskpackageseq));
		setFilterContainer(taskPackageSortList, this.taskPackageFilterCol);
	}

	/**
	 * Queries t_eb_taskprocess in batches of 5000 ids per IN clause and returns one task/org pair
	 * per process row; an empty input returns an immutable empty list without querying.
	 */
	public List<TaskProcessSimplePojo> getTaskProcessSimplePojoList(Set<Long> taskIdLongSet) {
		if (CollectionUtils.isEmpty(taskIdLongSet)) {
			return Collections.emptyList();
		}
		List<TaskProcessSimplePojo> taskProcessSimplePojoList = new ArrayList<>(16);
		BatchUtils.batchConsume(taskIdLongSet, 5000, itemTaskIdLongSet -> {
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select ftaskid,forgid from t_eb_taskprocess where ");
			sqlBuilder.appendIn("ftaskid", itemTaskIdLongSet.toArray());
			try (DataSet ds = DB.queryDataSet("eb_taskprocess", DbUtils.EPM_DBROUTE,
					sqlBuilder);) {
				while (ds != null && ds.hasNext()) {
					Row row = ds.next();
					taskProcessSimplePojoList.add(new TaskProcessSimplePojo().setTaskid(row.getLong("ftaskid"))
							.setOrgid(row.getLong("forgid")));
				}
			}
		});
		return taskProcessSimplePojoList;
	}

	/**
	 * Maps each task list id to its org view id; ids with no eb_tasklist row are simply absent
	 * from the result.
	 */
	private Map<Long, Long> getTaskListViewMap(Set<Long> value) {
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("eb_tasklist", "id,orgview",
				new QFilter("id", QCP.in, value).toArray());
		Map<Long, Long> taskListViewMap = new HashMap<>(16);
		for (DynamicObject dynamicObject : dynamicObjects) {
			taskListViewMap.put(dynamicObject.getLong("id"), dynamicObject.getLong("orgview"));
		}
		return taskListViewMap;
	}

	/**
	 * 获取模型下所有需在任务监控中显示的任务表
	 * @param modelId
	 * @return
	 */
	private DataSet getAllTaskPackageByModel(Long modelId) {
		// Only lists of this model whose taskprocessshow flag equals "1" are returned; the caller
		// consumes the DataSet through its iterator.
		final String selectField = "id,name,number,bizmodel,tpseq";
		QFBuilder builder = new QFBuilder();
		builder.add(new QFilter("model", QCP.equals, modelId));
		builder.add(new QFilter("taskprocessshow", QCP.equals, "1"));
		DataSet row = QueryServiceHelper.queryDataSet("epm", "eb_tasklist", selectField, builder.toArrays(), null);
		return row;
	}

	private void modelFilterContainerInit() {
		// When no permitted model exists, an error is shown but the combo is still set to empty;
		// setFilterContainerDefaultValue then returns early, so the cached model id is left
		// unchanged.
		DataSet dataSet = queryHasPremModel(null);
		List<BgTaskMonitorNewNodeModel> modelList = changeTaskPackageMon(dataSet, false, null, false);
		if (modelList.size() == 0) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("\u672a\u627e\u5230\u6709\u6743\u9650\u7684\u4f53\u7cfb\uff0c\u8bf7\u5206\u914d\u6216\u65b0\u5efa\u4f53\u7cfb\u3002", "BgTaskMonitoringNewPlugin_3", "epm-eb-formplugin", new Object[0]));
		}
		setFilterContainer(modelList, this.modeNameFilterCol);
	}

	/**
	 * 设置过滤条件的默认值 并缓存模型id
	 * 
	 * @param filterCol 过滤字段实体
	 */
	private void setFilterContainerDefaultValue(CommonFilterColumn filterCol) {
		if (filterCol == null) {
			return;
		}
		List<ComboItem> comboItems = filterCol.getComboItems();
		String fieldName = filterCol.getFieldName();

		if (isEmpty(comboItems)) {
			return;
		} else {

			List<Object> selValOnFilter = getSelValOnFilter(filterCol);// 获取是否选择了过滤条件

			if ("model.name".equals(fieldName)) {
				Long nowModel;
				if (selValOnFilter.isEmpty()) {
					nowModel = 0L;
				} else {
					nowModel = Long.valueOf((String) selValOnFilter.get(0));// 手动搜索选择的模型
				}
				boolean saveUserRecord = true;
				if (nowModel.equals(0L)) {
					// For example, with nothing selected and a recorded model 123 present among
					// the combo values, 123 is used and saveUserRecord becomes false, since
					// re-saving the same record is not needed.
					nowModel = UserSelectUtil.getModelIdAfterCreateNewData(getView(), "model", false);// 从用户对上次关闭前记录中读取模型
					Set<String> modelIdsStr = comboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
					if (!IDUtils.isNull(nowModel) && modelIdsStr.contains(nowModel.toString())) {
						saveUserRecord = false;
					} else {
						nowModel = Long.valueOf(comboItems.get(0).getValue());
					}
				}
				Long lastModel = getModelId();
				// The default value and cache are written only when the model actually changes,
				// but the header "model" field is set on every call.
				if (!nowModel.equals(lastModel)) {
					filterCol.setDefaultValue(nowModel.toString());// 缓存当前模型选择的体系id
					cacheModelId(nowModel);
					if (saveUserRecord && !nowModel.equals(0L)) {
						UserSelectUtil.saveUserSelectWhenModelChange(getView(), nowModel);
					}
				}
				this.getModel().setValue("model", nowModel);// 变更表头的模型引用值，保存选择的组织模型
			} else if ("task.name".equals(fieldName)) {
				// 默认选择第一个
				List<Object> defaultVals = new LinkedList<>();
				if (selValOnFilter.isEmpty()) {
					defaultVals.add(comboItems.get(0).getValue());
				} else {
					String firstSelVal = (String) selValOnFilter.get(0);
					// Only the first selected id is checked against the current model; if it
					// matches, the whole manual selection is kept.
					Long refModelId = (Long) CommonServiceHelper.getValueFromDB("eb_tasklist", "model", "id",
							new Object[] { Long.valueOf(firstSelVal) });// 检查选择的任务表是否在当前模型下
					Long modelId = getModelId();
					if (modelId.equals(refModelId)) {
						// 用户手动选择了任务包，而且选择的任务表在当前模型下
						defaultVals.addAll(selValOnFilter);
					} else {
						defaultVals.add(comboItems.get(0).getValue());
					}
				}
				filterCol.setDefaultValues(defaultVals);
				if (defaultVals.size() > 0) {
					Set<Long> selTaskPackageIds = defaultVals.stream().map(val -> Long.valueOf((String) val))
							.collect(Collectors.toSet());
					// The business model and org view are taken from one id of the set;
					// checkAndLoadSelTaskListInfo later verifies that all selected packages share
					// them.
					Long taskPackageId = selTaskPackageIds.iterator().next();
					Map<Long, TaskPackage> selTaskPackage = TaskProcessUtil
							.getSelTaskPackage(Sets.newHashSet(taskPackageId));
					TaskPackage taskPackage = selTaskPackage.get(taskPackageId);
					// An unknown package gives 0 for both ids, which matches what the rest of the
					// page treats as no selection.
					Long bizModel, orgViewId;
					if (taskPackage == null) {
						bizModel = 0L;
						orgViewId = 0L;
					} else {
						bizModel = taskPackage.getBizModelId();
						orgViewId = taskPackage.getOrgViewId();
					}
					getOrCacheBizModelId(bizModel);
					getOrCacheOrgViewId(orgViewId);
					getOrCacheSelTaskPackageIds(selTaskPackageIds);
				} else {
					getOrCacheBizModelId(0L);
					getOrCacheOrgViewId(0L);
					getOrCacheSelTaskPackageIds(Sets.newHashSet());
				}
			}
		}
	}

	/**
	 * Marker read by isFirstInit; its presence in the page cache means the first-bind setup
	 * already ran.
	 */
	private void endFirstInit() {

		this.getPageCache().put("endFirstInit", "1");
	}

	private boolean isFirstInit() {
		return isEmpty(this.getPageCache().get("endFirstInit"));
	}

	/**
	 * 设置筛选的下拉框值
	 * 
	 * @param list
	 */
	private void setFilterContainer(List<BgTaskMonitorNewNodeModel> list, CommonFilterColumn filterCol) {
		if (filterCol == null) {
			return;
		}
		Map<Object, String> idAndName = new HashMap<>(16);
		List<Long> idList = new ArrayList<>(16);
		for (BgTaskMonitorNewNodeModel bg : list) {
			String id = bg.getId();
			if (id == null) {
				continue;
			}
			idList.add(Long.parseLong(id));
			// The map key is the String id, which is why setCombos looks names up with
			// id.toString().
			String name = new LocaleString(bg.getName()).getLocaleValue();
			if (name == null) {
				name = "id:" + id;
			}
			idAndName.put(id, name);
		}

		List<ComboItem> combos = new ArrayList<>(16);
		setCombos(idList, combos, idAndName);
		// 设置下拉选项
		filterCol.setComboItems(combos);
		setFilterContainerDefaultValue(filterCol);
	}

	private void setCombos(List<Long> filterId, List<ComboItem> combos, Map<Object, String> idAndName) {
		for (Long id : filterId) {
			ComboItem item = new ComboItem();
			item.setCaption(new LocaleString(idAndName.get(id.toString())));
			item.setValue(String.valueOf(id));
			combos.add(item);
		}
	}

	/**
	 * Limits models to the ids ModelUtil allows for this view and to the BGMD report type; when a
	 * filter list is passed, the same conditions are appended to it so an F7 lookup shows the same
	 * models.
	 */
	private DataSet queryHasPremModel(List<QFilter> qfilters) {
		QFBuilder qfBuilder = new QFBuilder();
		String selectField = "id,name,number";
		Set<Long> ids = ModelUtil.getModelIds(getView(), false);// 限定加载模型范围
		QFilter qcf = new QFilter("reporttype", QCP.equals, ApplicationTypeEnum.BGMD.getIndex());
		qfBuilder.add(new QFilter("id", QCP.in, ids));
		qfBuilder.add(qcf);
		if (qfilters != null) {
			qfilters.addAll(qfBuilder.toList());
		}
		DataSet rows = QueryServiceHelper.queryDataSet("epm", "epm_model", selectField, qfBuilder.toArrays(), null);
		return rows;
	}

	/**
	 * 获取filterColumn
	 * 
	 * @param FilterColName
	 * @param filterColumnList
	 * @return
	 */
	private CommonFilterColumn getFilterCol(String FilterColName, List<FilterColumn> filterColumnList) {
		for (FilterColumn filterColumn : filterColumnList) {
			if (filterColumn.getFieldName().equals(FilterColName)) {
				return (CommonFilterColumn) filterColumn;
			}
		}
		return new CommonFilterColumn();
	}

	/**
	 * 打开任务详情，可单独被异步调用。hyperLinkClick内有异步流程
	 * 
	 * @param rowIndex 树行号
	 * @param colKey   当前树字段标识
	 */
	public void openTaskDetail(String colKey, int rowIndex) {
		String entryKey = getCurrentEntryKey();
		final DynamicObject row = this.getModel().getEntryRowEntity(entryKey, rowIndex);
		if (row == null) {
			return;
		}
		int countVal = row.getInt(colKey);
		if (countVal <= 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u6682\u65e0\u4efb\u52a1\u8be6\u60c5\u3002", "BgTaskMonitoringNewPlugin_9", "epm-eb-formplugin", new Object[0]));
			return;
		}
		if (countVal >= 200000) {
			this.getView().showTipNotification(ResManager.loadKDString("\u5173\u8054\u4efb\u52a1\u5b9e\u4f8b\u6570\u91cf\u5927\u4e8e200000\uff0c\u4e0d\u53ef\u67e5\u770b\u4efb\u52a1\u8be6\u60c5\u3002",
					"BgTaskMonitoringNewPlugin_10", "epm-eb-formplugin", new Object[0]));
			return;
		}
		Long id = row.getLong("id");
		boolean isTaskShow = isTaskTab();

		TaskProcessFilterInfo filterInfo = new TaskProcessFilterInfo();
		filterInfo.setTargetStatus(getTaskStatusByColKey(colKey));
		if (isTaskShow) {
			// The cached chain lists extraIds from the clicked node upward, so its last entry is
			// the task package. For example, [7, 5, 3] gives package 3, org 5 and task 7.
			Map<Long, List<Long>> taskNodeParentInfo = getTaskNodeParentInfo();
			List<Long> parentIds = taskNodeParentInfo.get(id);
			if (parentIds == null || parentIds.isEmpty()) {
				return;
			} else {
				Long taskPackageId = parentIds.get(parentIds.size() - 1);

				filterInfo.setTaskPackageIds(Sets.newHashSet(taskPackageId));
				if (parentIds.size() == 2) {
					/* 有体系行 */
					filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(0)));// 打开体系对应任务的所有列表
				} else if (parentIds.size() == 3) {
					/* 没有体系行，有任务行 */
					filterInfo.setOrgIds(Sets.newHashSet(parentIds.get(1)));// 打开体系数据当前任务的所有列表
					filterInfo.setTaskIds(Sets.newHashSet(parentIds.get(0)));
				} else {
					/*
					 * 没有体系行，没有任务行：这种情况表明目前查看的是任务详情树节点下的区域根节点，应该展示整个任务列表的所有实例，不能展示该节点以及
					 * 对应的组织、任务的实例
					 */
					Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo();
					List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap,
							getModelId(), getBizModelId(), null, false, false);
					Set<Long> orgIds = taskProcessList.stream().map(TaskProcess::getOrgId).collect(Collectors.toSet());
					Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), getBizModelId(),
							getOrgViewId(), true);
					if(readPermMembIds != null) {
						orgIds.removeIf(orgId -> !readPermMembIds.contains(orgId));
					}
					filterInfo.setOrgIds(orgIds);
				}
			}
		} else {
			// Org tab: all selected packages and the clicked org plus its descendants from the
			// entity node map; only the descendants are filtered by read permission, not the
			// clicked org itself.
			Set<Long> selTaskPackageIds = getOrCacheSelTaskPackageIds(null);
			filterInfo.setTaskPackageIds(selTaskPackageIds);
			filterInfo.setOrgIds(Sets.newHashSet(id));

			Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo();
			List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap,
					getModelId(), getBizModelId(), null, false, false);
			Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessList, getModelId(),
					getOrgViewId());
			Set<Long> childOrgIds = new HashSet<>(16);
			TaskProcessUtil.setOrgChildIds(id, childOrgIds, entityNodeMap);
			if(!childOrgIds.isEmpty()) {
				Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), getModelId(), getBizModelId(),
						getOrgViewId(), true);
				if(readPermMembIds != null) {
					childOrgIds.removeIf(orgId -> !readPermMembIds.contains(orgId));
				}
			}
			for (Long child : childOrgIds) {
				filterInfo.getOrgIds().add(child);
			}
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("eb_monitortaskprocess");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setShowTitle(true);
		showParameter.setCustomParam("taskProcessFilter", SerializationUtils.toJsonString(filterInfo));
		showParameter.setCustomParam("modelId", getModelId().toString());
		showParameter.setCustomParam("bizModelId", getBizModelId().toString());
        // The ASYNC flag is forwarded only when it is set, so the detail form can apply the same
        // sync or async choice.
        String asyncString = CacheUtils.get(this.getPageCache(), ASYNC);
        if(StringUtils.isNotBlank(asyncString)) {
        	showParameter.setCustomParam(ASYNC, asyncString);
        }

		this.getView().showForm(showParameter);
	}

	/**
	 * Removes every "1" and upper-cases the rest, so "nostart1" becomes "NOSTART"; valueOf throws
	 * IllegalArgumentException when the result is not a TaskStatus constant.
	 */
	private TaskStatus getTaskStatusByColKey(String colKey) {
		colKey = colKey.replace("1", "");
		return TaskStatus.valueOf(colKey.toUpperCase());
	}

	@Override
	public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
		// Org and task lookups are limited to the model id cached under "moreOrg" when it is
		// present and non-zero, and otherwise to the current model.
		if (args.getFieldName().equals("org.id") || args.getFieldName().equals("task.id")) {
			List<QFilter> qfilters = args.getQfilters();
			Long modelid = 0L;
			if (this.getPageCache().get("moreOrg") != null) {
				modelid = IDUtils.toLong(this.getPageCache().get("moreOrg"));
			}
			if (modelid == 0) {
				modelid = getModelId();
			}
			qfilters.add(new QFilter("model", QCP.equals, modelid));
		}
		if (args.getFieldName().equals("model.id")) {
			List<QFilter> qfilters = args.getQfilters();
			// Model lookups get the same permitted-model conditions that fill the model combo.
			queryHasPremModel(qfilters);
		}

	}

	/**
	 * A null id is stored as 0 so that getModelId can always parse the cached text.
	 */
	private void cacheModelId(Long modelId) {
		if (modelId == null) {
			modelId = 0L;
		}
		this.getPageCache().put("modelId", modelId.toString());
	}

	@Override
	public Long getModelId() {
		// Returns 0 when no model id has been cached yet, which needAsyncBoolean and
		// setAsyncSignByCache treat as no model.
		String modelId = this.getPageCache().get("modelId");
		if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(modelId)) {
			return Long.valueOf(modelId);
		}
		return 0L;
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// Admin-mode checks apply to every toolbar item except "close".
		AdminModelUtil.checkAdminModeBeforeItemClick(evt, getModelId(), this.getView(), Sets.newHashSet("close"));
	}

	public void callInitEntryData() {
		initEntryData();
	}

	/**
	 * 初始化树，可单独被异步调用。处理当前tab页
	 */
	private void initEntryData() {
		boolean isTaskShow = isTaskTab();
		String entryKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;

		if (entryLoaded(entryKey)) {

			return;
		}
		Long modelId = getModelId();
		Long bizModelId = getBizModelId();
		Map<Long, TaskPackage> taskPackageMap = checkAndLoadSelTaskListInfo();
		List<TaskProcess> taskProcessList = TaskProcessUtil.getRefTaskProcessInfoByPackage(taskPackageMap, modelId,
				bizModelId, null, false, false);
		if (isTaskShow) {
			// The task tree is built, its parent chains cached for openTaskDetail, its rows
			// inserted, and its root cached for search.
			TreeNodeObj rootNode = TaskProcessUtil.buildTaskTree(taskProcessList, modelId, bizModelId, getOrgViewId());
			cacheTaskNodeInfo(rootNode);
			insertDataToEntry(rootNode, isTaskShow);
			getPageCache().put(CACHE_TASK_NODE, SerializationUtils.serializeToBase64(rootNode));
		} else {
			Map<Long, TreeNodeObj> entityNodeMap = TaskProcessUtil.getEntityNodeMap(taskProcessList, modelId,
					getOrgViewId());
			initEntityTree(entityNodeMap);
		}

		// The flag is set only after a full build, so an exception above leaves the tree unflagged
		// and it is retried next time.
		markEntryLoaded(entryKey, true);
	}

	/* 缓存任务树的parent信息（向上找parent），便于跳转详情 */
	private void cacheTaskNodeInfo(TreeNodeObj rootNode) {
		Map<Long, List<Long>> parentInfo = new HashMap<>(16);
		rootNode.iterate(node -> {
			List<Long> parentIds = new LinkedList<>();
			TreeNodeObj parentNode = node.getParentNode();
			parentIds.add(node.getExtraId());// 存入当前节点信息
			while (parentNode != null && parentNode.getFid() != 0L) {
				parentIds.add(parentNode.getExtraId());
				parentNode = parentNode.getParentNode();
			}
			parentInfo.put(node.getFid(), parentIds);// 以当前节点id为键缓存
		});
		getOrCacheObj(parentInfo, null, "TaskNodeParentInfo", false, HashMap.class, true);
	}

	/**
	 * Reads the map cached by cacheTaskNodeInfo under "TaskNodeParentInfo", through the
	 * with-default variant of the cache helper.
	 */
	protected Map<Long, List<Long>> getTaskNodeParentInfo() {
		return (Map<Long, List<Long>>) getOrCacheObjWithDef(null, null, "TaskNodeParentInfo", false, HashMap.class,
				true);
	}

	/**
	 * 加载树的节点数据
	 * 
	 * @param rootNode
	 * @param isTaskShow
	 */
	public void insertDataToEntry(TreeNodeObj rootNode, boolean isTaskShow) {
		String entityKey = isTaskShow ? TASKTREENTRYENTITY : ORGTREENTRYENTITY;
		List<String> baseKeys = isTaskShow ? task_propertyList : org_propertyList;
		DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entityKey);
		List<Integer> expandRows = new LinkedList<>();
		List<Integer> firstLevelRows = new LinkedList<>();
		Map<String, List<Integer>> emptyCellInfo = new HashMap<>(16);
		insertDataToEntry(rootNode, entryRows, baseKeys, isTaskShow, 0, expandRows, firstLevelRows, emptyCellInfo);
		// 收起第一级节点
		TreeEntryGrid entryGrid = this.getControl(entityKey);
		if (firstLevelRows.size() > 0) {
			entryGrid.collapse(CommonServiceHelper.changeIntArrays(firstLevelRows));
		}

		if (expandRows.size() > 0) {
			entryGrid.expandOne(CommonServiceHelper.changeIntArrays(expandRows));
		}

		this.getModel().updateEntryCache(entryRows);
		setStateColor(entityKey);

		getView().updateView(entityKey);
	}

	/**
	 * Pre-order recursion: each child row is added right before its own subtree, so descendants
	 * sit contiguously after their parent, which selChildRow depends on. Top-level rows get the
	 * root's fid as pid.
	 */
	public void insertDataToEntry(TreeNodeObj parentNode, DynamicObjectCollection entryRows, List<String> baseKeys,
			boolean isTaskShow, int level, List<Integer> expandRows, List<Integer> firstLevelRows,
			Map<String, List<Integer>> emptyCell) {
		if (parentNode.getChildNodes() != null) {
			for (TreeNodeObj childNode : parentNode.getChildNodes()) {
				DynamicObject newRow = entryRows.addNew();
				// addNew appends, so size minus one is the new row's index within the grid.
				int rowIndex = entryRows.size() - 1;
				if (level == 0) {
					firstLevelRows.add(rowIndex);// 第一级节点收起
					if (!isTaskShow) {
						expandRows.add(rowIndex);// 体系展开到第一级
					}
				}
				fillEntryRowInfo(newRow, parentNode.getFid(), childNode, baseKeys, isTaskShow, rowIndex, emptyCell);

				insertDataToEntry(childNode, entryRows, baseKeys, isTaskShow, level + 1, expandRows, firstLevelRows,
						emptyCell);
			}
		}
	}

	/**
	 * Sets the cell and records the row under its column key when the value is 0.
	 */
	private void setAndSelCellInfo(Map<String, List<Integer>> emptyCell, DynamicObject rowObj, String colKey, int rowIndex, int val) {
		rowObj.set(colKey, val);
		if (val == 0) {
			emptyCell.computeIfAbsent(colKey, key -> new LinkedList<>()).add(rowIndex);
		}
	}

	/**
	 * 树形菜单填充实体行的数据
	 * 
	 * @param newRow
	 * @param parentId
	 * @param node
	 * @param baseKeys
	 * @param isTaskShow
	 * @param rowIndex
	 * @param emptyCell
	 */
	private void fillEntryRowInfo(DynamicObject newRow, Long parentId, TreeNodeObj node, List<String> baseKeys,
			boolean isTaskShow, int rowIndex,  Map<String, List<Integer>> emptyCell) {
		int allCount = node.getAllCount();
		newRow.set(baseKeys.get(0), node.getFname());
		newRow.set(baseKeys.get(1), allCount);
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, allCount);
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(2), rowIndex, node.getNotStart());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(3), rowIndex, node.getStarting());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(4), rowIndex, node.getSubmitted());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(5), rowIndex, node.getInComplete());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(6), rowIndex, node.getAudited());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(7), rowIndex, node.getOverdue());
		setAndSelCellInfo(emptyCell, newRow, baseKeys.get(8), rowIndex, node.getReadOnly());

		// Finish rate is (readOnly + audited) × 100 / total, rounded UP to 2 decimals and suffixed
		// with "%". For example, 1 of 3 gives 33.333… which becomes "33.34%"; a total of 0 gives
		// "0.00%".
		BigDecimal cate = allCount == 0 ? new BigDecimal("0.00")
				: new BigDecimal((node.getReadOnly() + node.getAudited()) * 100)
						.divide(new BigDecimal(allCount), 2, RoundingMode.UP);

		newRow.set(baseKeys.get(9), cate + "%");
		newRow.set("id", node.getFid());
		newRow.set("pid", parentId);
		if (isTaskShow) {
			if (node.getBeginDate() != null) {
				newRow.set("taskbegindate", node.getBeginDate());
			}
			if (node.getEndDate() != null) {
				newRow.set("taskenddate", node.getEndDate());
			}
			if (node.getSubTaskStatus() != null) {
				newRow.set("subtaskstatus", node.getSubTaskStatus().getValue());
			}
		}
	}

	/**
	 * 初始化树之前需调用，清空树亦清除树加载标志
	 */
	public void cleanAllEntry() {
		this.getModel().deleteEntryData(ORGTREENTRYENTITY);
		this.getModel().deleteEntryData(TASKTREENTRYENTITY);

		markEntryLoaded(ORGTREENTRYENTITY, false);
		markEntryLoaded(TASKTREENTRYENTITY, false);
	}

	/**
	 * A tree counts as loaded when the page cache holds a non-empty value under its entry key plus
	 * "_load".
	 */
	private boolean entryLoaded(String entryKey) {
		return notEmpty(getPageCache().get(entryKey + "_load"));
	}

	private void markEntryLoaded(String entryKey, boolean loaded) {
		if (loaded) {
			getPageCache().put(entryKey + "_load", "1");
		} else {
			getPageCache().remove(entryKey + "_load");
		}
	}

	@Override
	public void tabSelected(TabSelectEvent tabSelectEvent) {
		// Uses the same routing as a filter search; if the tab's tree is already loaded,
		// initEntryData returns without rebuilding on either path.
		setAsyncSignByCache();
		if(StringUtils.isBlank(CacheUtils.get(this.getPageCache(), ASYNC)) || NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
			//异步
			showAsyncForm(this, TAB_SELECTED);
		}else {
			//同步
			this.callInitEntryData();
		}
	}

	private void initEntityTree(Map<Long, TreeNodeObj> entityNodeMap) {
		// The old search source is removed first, so an empty result leaves no stale nodes for
		// search to match.
		this.getView().getPageCache().remove(CACHE_ENTITY_MEMBER_NODE);

		IDataModel model = this.getModel();
		// beginInit suppresses change events while rows are rebuilt; the early returns below call
		// endInit before leaving.
		model.getDataEntity(true);
		model.beginInit();
		model.deleteEntryData("orgtreeentryentity");

		if (entityNodeMap == null || entityNodeMap.isEmpty()) {
			model.endInit();
			return;
		}

		Long modelId = getModelId();
		Long orgViewId = getOrgViewId();
		// Org members come from the model and org view; with none found the grid stays empty after
		// endInit.
		List<Object[]> orgObjectArrayList = TaskProcessUtil.queryOrgMemberList(modelId, orgViewId);
		if (orgObjectArrayList.size() == 0) {
			model.endInit();
			return;
		}

		// A null permission set means no restriction, so every member is kept; otherwise only
		// readable members become nodes.
		Set<Long> readPermMembIds = DimMembPermHelper.getReadPermMembIds(SysDimensionEnum.Entity.getNumber(), modelId,
				getBizModelId(), orgViewId, true);// 获取用户在该处视图对应体系的权限成员id，
		
		
		Map<String, TreeNode> orgTreeNodeMap = new LinkedHashMap<>(orgObjectArrayList.size());
		for (Object[] orgObjectArray : orgObjectArrayList) {
			Long memberId = ObjUtils.getLong(orgObjectArray[1]);// 有权限限制时只保留有权限的成员，否则构造所有节点
			if (readPermMembIds != null && !readPermMembIds.contains(memberId)) {
				continue;
			}
			orgTreeNodeMap.put(String.valueOf(memberId),
					TaskProcessUtil.createOrgTreeNode(orgObjectArray, modelId, orgViewId, false));
		}
		if (orgTreeNodeMap.isEmpty()) {
			model.endInit();
			return;
		}

		// The node count is taken before building the tree and is passed to insertNode2Entry along
		// with the entity node map.
		int rows = orgTreeNodeMap.size();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId("0");
		root.setText("root");
		TreeNode orgTreeNode = TaskProcessUtil.buildOrgTreeNode(orgTreeNodeMap, root, modelId, orgViewId);
		TaskProcessUtil.insertNode2Entry(this.getModel(), orgTreeNode, rows, entityNodeMap);
		TreeEntryGrid treeEntry = this.getControl(ORGTREENTRYENTITY);
		// The tree is collapsed first and then the first row is expanded one level and selected
		// once the view is updated.
		treeEntry.setCollapse(true);
		treeEntry.expandOne(0);
		setStateColor(ORGTREENTRYENTITY);

		model.endInit();
		getModel().updateCache();
		this.getView().updateView(ORGTREENTRYENTITY);
		treeEntry.selectRows(0);

		// 添加缓存
		String cacheTreeNode = SerializationUtils.toJsonString(root);
		this.getView().getPageCache().put(CACHE_ENTITY_MEMBER_NODE, NewGzipUtils.compress(cacheTreeNode));
	}

	/**
	 * Clears old results for both trees, then matches the trimmed, lower-cased text as a substring
	 * of node names in the active tree, and focuses and caches the hits for memberSearch.
	 */
	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		clearSearchCache();
		String text = searchEnterEvent.getText().trim().toLowerCase();
		String currentEntryKey = getCurrentEntryKey();
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			// 体系树（TreeEntryGrid）获取全部节点
			String memberNodeCache = getPageCache().get(CACHE_ENTITY_MEMBER_NODE);
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(memberNodeCache)) {
				return;
			}
			Object nodeCacheObj = NewGzipUtils.unCompress(memberNodeCache);
			if (nodeCacheObj == null) {
				return;
			}

			TreeNode root = SerializationUtils.fromJsonString((String) nodeCacheObj, TreeNode.class);
			List<TreeNode> searchNodeList = root.getChildren();
			List<Long> searchResult = new ArrayList<>(16);
			// Top-level nodes are tested here, while setOrgSearchIds adds matches from each node's
			// subtree.
			searchNodeList.forEach(node -> {
				Long id = IDUtils.toLong(node.getId());
				String name = node.getText();
				if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(name) && name.toLowerCase().contains(text)) {
					searchResult.add(id);
				}
				TaskProcessUtil.setOrgSearchIds(node, searchResult, text);
			});
			if (searchResult.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u5339\u914d\u9879\u3002", "DimensionManagerList_52",
						"epm-eb-formplugin", new Object[0]));
				return;
			}
			// 切换到第一行搜索记录
			Long focusId = searchResult.get(0);
			// 判断当前选中的行是否在搜索的结果中
			Long selectMemberId = getSelectMemberId();
			if (searchResult.contains(selectMemberId)) {
				focusId = selectMemberId;
			}
			expandAndSelectRow(currentEntryKey, focusId, null);

			// 缓存搜索结果
			getPageCache().put(CACHE_ENTITY_FOCUS_ID, focusId.toString());
			getPageCache().put(CACHE_ENTITY_SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResult));
		} else if (TASKTREENTRYENTITY.equals(currentEntryKey)) {
			// 任务维树
			String taskNodeCache = getPageCache().get(CACHE_TASK_NODE);
			if (kd.epm.eb.common.utils.StringUtils.isEmpty(taskNodeCache)) {
				return;
			}
			TreeNodeObj rootNode = (TreeNodeObj) SerializationUtils.deSerializeFromBase64(taskNodeCache);
			Map<Long, TreeNodeObj> searchResultMap = new LinkedHashMap<>(16);
			// The LinkedHashMap keeps hits in tree traversal order, and its first key becomes the
			// initial focus.
			TaskProcessUtil.setTaskSearchIds(rootNode, searchResultMap, text);
			if (searchResultMap.size() == 0) {
				this.getView().showTipNotification(ResManager.loadKDString("\u672a\u627e\u5230\u5339\u914d\u9879\u3002", "DimensionManagerList_52",
						"epm-eb-formplugin", new Object[0]));
				return;
			}

			// 切换到第一行搜索记录
			Long focusId = searchResultMap.keySet().stream().findFirst().get();
			expandAndSelectRow(currentEntryKey, focusId, searchResultMap);

			// 缓存搜索结果
			getPageCache().put(CACHE_TASK_FOCUS_ID, focusId.toString());
			getPageCache().put(CACHE_TASK_SEARCH_RESULT, SerializationUtils.serializeToBase64(searchResultMap));
		}
	}

	/**
	 * 点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		String clickKey = ((Control) evt.getSource()).getKey();
		switch (clickKey) {
		case "searchbefore":
		case "searchnext":
			memberSearch(clickKey);
			break;
		}
	}

	/**
	 * 成员上一条、下一条跳转
	 * 
	 * @param key
	 */
	private void memberSearch(String key) {
		String focusId;
		String result;
		String currentEntryKey = getCurrentEntryKey();
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			// 体系树
			focusId = getPageCache().get(CACHE_ENTITY_FOCUS_ID);
			result = getPageCache().get(CACHE_ENTITY_SEARCH_RESULT);
		} else {
			// 任务树
			focusId = getPageCache().get(CACHE_TASK_FOCUS_ID);
			result = getPageCache().get(CACHE_TASK_SEARCH_RESULT);
		}

		if (kd.epm.eb.common.utils.StringUtils.isEmpty(focusId) || kd.epm.eb.common.utils.StringUtils.isEmpty(result)) {
			return;
		}

		Map<Long, TreeNodeObj> searchResultMap = null;
		List<Long> searchResult;
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			searchResult = (List<Long>) SerializationUtils.deSerializeFromBase64(result);
		} else {
			searchResultMap = (Map<Long, TreeNodeObj>) SerializationUtils.deSerializeFromBase64(result);
			// Task hits are cached as a map; its keys in insertion order form the list to step
			// through.
			searchResult = searchResultMap.keySet().stream().collect(Collectors.toList());
		}

		Long focusRowId = Long.parseLong(focusId);
		int i = searchResult.indexOf(focusRowId);
		if (i == -1) {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u641c\u7d22\u5931\u8d25\u3002", "DimensionManagerList_53", "epm-eb-formplugin", new Object[0]));
			return;
		}

		if ("searchbefore".equals(key)) {
			if (--i < 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u5df2\u7ecf\u662f\u7b2c\u4e00\u6761", "DimensionManagerList_54", "epm-eb-formplugin", new Object[0]));
				return;
			}
		} else if ("searchnext".equals(key)) {
			i++;
			if (i > searchResult.size() - 1) {
				this.getView().showTipNotification(
						ResManager.loadKDString("\u5df2\u662f\u6700\u540e\u4e00\u884c\u6570\u636e\u3002", "DimensionManagerList_55", "epm-eb-formplugin", new Object[0]));
				return;
			}
		}
		focusRowId = searchResult.get(i);
		expandAndSelectRow(currentEntryKey, focusRowId, searchResultMap);
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			// 体系树
			getPageCache().put(CACHE_ENTITY_FOCUS_ID, focusRowId.toString());
		} else {
			// 任务树
			getPageCache().put(CACHE_TASK_FOCUS_ID, focusRowId.toString());
		}
	}

	/**
	 * 展开并选中成员树中对应的节点
	 * 
	 * @param currentEntryKey 当前树类型
	 * @param focusRowId      待聚焦的行
	 * @param searchResultMap 搜索结果，当搜索结果中心选中的行在体系树时不需要此参数。 只用于任务树设置父节点并展开树
	 */
	private void expandAndSelectRow(String currentEntryKey, Long focusRowId, Map<Long, TreeNodeObj> searchResultMap) {
		List<Long> parentList = new ArrayList<>(16);
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			parentList = TaskProcessUtil.getOrgParentIds(getModelId(), getOrgViewId(), focusRowId);
		} else {
			// 任务树
			parentList.add(focusRowId);
			if (searchResultMap != null) {
				TaskProcessUtil.setTaskParentIds(searchResultMap.get(focusRowId), parentList);
			}
		}

		List<Integer> expendRows = new ArrayList<>(parentList.size());
		TreeEntryGrid treeEntryGrid = this.getControl(currentEntryKey);
		for (int j = parentList.size() - 1; j > 0; j--) {// 从0开始会展开当前节点，这里不需要
			Long parentId = parentList.get(j);
			int rowIndex = getEntryEntityRow(parentId, currentEntryKey);
			expendRows.add(rowIndex);
		}
		treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());

		int rowIndex = getEntryEntityRow(focusRowId, currentEntryKey);
		treeEntryGrid.selectRows(rowIndex);
	}

	/**
	 * 获取当前选中行的成员id
	 * 
	 * @return
	 */
	private Long getSelectMemberId() {
		TreeEntryGrid treeEntry = this.getControl(ORGTREENTRYENTITY);
		int[] selectRows = treeEntry.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			// 选中第一行
			DynamicObject[] entities = treeEntry.getEntryData().getDataEntitys();
			if (entities != null && entities.length > 0) {
				treeEntry.selectRows(0);
			}
			selectRows = new int[] { 0 };
		}
		DynamicObject object = this.getModel().getEntryRowEntity(ORGTREENTRYENTITY, selectRows[0]);
		if (object != null) {
			return object.getLong("id");
		}
		return 0L;
	}

	/**
	 * 获取id所在行
	 * 
	 * @param id 成员id
	 * @return
	 */
	private int getEntryEntityRow(Long id, String currentEntryKey) {
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(currentEntryKey);
		for (DynamicObject object : entryEntity) {
			if (id == object.getLong("id")) {
				return object.getInt("seq") - 1;
			}
		}

		return -1;
	}

	/**
	 * Search state for both trees is cleared so a new search never mixes with old focus ids.
	 */
	private void clearSearchCache() {
		this.getView().getPageCache().remove(CACHE_ENTITY_FOCUS_ID);
		this.getView().getPageCache().remove(CACHE_ENTITY_SEARCH_RESULT);
		this.getView().getPageCache().remove(CACHE_TASK_FOCUS_ID);
		this.getView().getPageCache().remove(CACHE_TASK_SEARCH_RESULT);
	}

	/**
	 * 给单元格文字添加颜色
	 */
	private void setStateColor(String currentEntryKey) {
		List<CellStyle> styleList = getCellStyleList(currentEntryKey);
		if (CollectionUtils.isEmpty(styleList)) {
			return;
		}
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl(currentEntryKey);
		entryGrid.setCellStyle(styleList);
	}

	/**
	 * In the task tree, names of closed subtasks turn grey. Every count cell is coloured: black
	 * for 0, red for non-zero not-started, starting or overdue counts, and blue for other non-zero
	 * counts.
	 */
	private List<CellStyle> getCellStyleList(String currentEntryKey) {
		int allCount = this.getModel().getEntryRowCount(currentEntryKey);
		List<CellStyle> styleList = new ArrayList<>(allCount);

		if (TASKTREENTRYENTITY.equals(currentEntryKey)) {
			// 完成状态是关闭
			for (int i = 0; i < allCount; i++) {
				if (SubTaskStatusEnum.CLOSE.getValue().equals(this.getModel().getValue("subtaskstatus", i))) {
					CellStyle style = new CellStyle();
					style.setFieldKey("name1");
					style.setRow(i);
					style.setForeColor("#999999");
					styleList.add(style);
				}
			}
		}

		List<String> stateList;
		if (ORGTREENTRYENTITY.equals(currentEntryKey)) {
			stateList = Lists.newArrayList("all", "nostart", "startting", "commited", "incomplete", "audited",
					"overdue", "readonly");
		} else {
			stateList = Lists.newArrayList("all1", "nostart1", "startting1", "commited1", "incomplete1", "audited1",
					"overdue1", "readonly1");
		}

		String forceColor;
		for (String state : stateList) {
			for (int i = 0; i < allCount; i++) {
				// Count cells are read as Integer, matching the ints written by fillEntryRowInfo.
				Integer counts = (Integer) this.getModel().getValue(state, i);
				if (counts == 0) {
					forceColor = "black";
				} else if (state.startsWith("nostart") || state.startsWith("startting")
						|| state.startsWith("overdue")) {
					forceColor = "#fb2323";
				} else {
					forceColor = "#16b0f1";
				}
				CellStyle style = new CellStyle();
				style.setFieldKey(state);
				style.setRow(i);
				style.setForeColor(forceColor);
				styleList.add(style);
			}
		}

		return styleList;
	}
	
	/**
	 * Runs the deferred action after showAsyncForm. For a tab or filter change with a blank flag,
	 * the flag is decided here first from the report count, so later actions know whether to go
	 * async.
	 */
	@Override
	public void asyncTask(String actionIdString, Map<String, Object> paramMap) {
		switch (actionIdString) {
		case TAB_SELECTED:
		case FILTER_CONTAINER_SEARCH_CHANGE:
	        if (StringUtils.isBlank(CacheUtils.get(this.getPageCache(), ASYNC))) {
	            if (needAsyncBoolean()) {
	                CacheUtils.put(this.getPageCache(), ASYNC, NEED_ASYNC);
	            } else {
	                CacheUtils.put(this.getPageCache(), ASYNC, NOT_NEED_ASYNC);
	            }
	        }
			this.callInitEntryData();
	        break;
		case OPEN_TASK_DETAIL:
			Integer rowIndexInteger = Convert.toInt(paramMap.get(ROW_INDEX));
            String fieldNameString = ObjUtils.getString(paramMap.get(FIELD_NAME));
			openTaskDetail(fieldNameString, rowIndexInteger);
			break;
		case REFRESH:
			// Refresh clears both trees before reloading, just as the synchronous refresh does.
			cleanAllEntry();
			this.callInitEntryData();
	        break;
		case EXPORT:
			callExportData();
			break;
		}
		
	}
	
	/**
	 * 是否需要异步
	 * @return
	 */
	public boolean needAsyncBoolean() {
		Long modelIdLong = getModelId();
		if(ObjUtils.nullOrZero(modelIdLong)) {
			return false;
		}
		String countString = Cache.get().get("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong);
		Integer countInteger = null;
		if(StringUtils.isBlank(countString)) {
			//无缓存查询计算
			SqlBuilder sqlBuilder = new SqlBuilder();
			sqlBuilder.append("select count(fmodel) count from t_eb_reportprocess where ");
			sqlBuilder.append("fmodel = ?", modelIdLong);
			
			try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(), DbUtils.EPM_DBROUTE, sqlBuilder);) {
				if(dataSet != null && dataSet.hasNext()) {
					countInteger = dataSet.next().getInteger("count");
				}
			}
			
			//缓存
			if(countInteger != null) {
				// Only a non-null count is cached, so a failed query is retried on the next call.
				Cache.get().set("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong, ObjUtils.getString(countInteger), 4, TimeUnit.HOURS);
			}
		}else {
			countInteger = Convert.toInt(countString);
		}
		
		return countInteger != null && countInteger > BgParamUtils.loadIntParam("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT", 500000, 10000, 100_000_000);
	}
	
	/**
	 * Sets the page flag only from an already-cached count and does not query; with no cached
	 * count the flag keeps its current value, possibly blank.
	 */
	public void setAsyncSignByCache() {
		Long modelIdLong = getModelId();
		if(ObjUtils.nullOrZero(modelIdLong)) {
			return;
		}
		String countString = Cache.get().get("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT" + modelIdLong);
		if(StringUtils.isNotBlank(countString)) {
			Integer countInteger = Convert.toInt(countString);
			Boolean needAsyncBooleanByCache = countInteger != null && countInteger > BgParamUtils.loadIntParam("EPM_PARAM_TASK_MONITOR_ASYNC_WHEN_REPORT_COUNT", 500000, 10000, 100_000_000);
			if(Boolean.TRUE.equals(needAsyncBooleanByCache)) {
				// The flag is rewritten only when it differs from the computed value.
				if(!NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
					CacheUtils.put(this.getPageCache(), ASYNC, NEED_ASYNC);
				}
			}else {
				if(!NOT_NEED_ASYNC.equals(CacheUtils.get(this.getPageCache(), ASYNC))) {
					CacheUtils.put(this.getPageCache(), ASYNC, NOT_NEED_ASYNC);
				}
			}
		}
	}
	
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);

        //默认关闭回调
        if (ViewPluginTaskHelper.defaultAsyncCallBack(e, this.getView())) {
            return;
        }
    }
}
