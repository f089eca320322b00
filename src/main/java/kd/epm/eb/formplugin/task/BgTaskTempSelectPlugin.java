/*
 * Shows a selection dialog that lists a model's tasks as a two-level tree, with one parent row per
 * task list and its tasks as leaf rows, and hands the chosen task back to the calling page.
 * afterCreateNewData queries the tasks filtered by the model and business model passed in as
 * custom parameters, builds the tree rows, and caches where the previously chosen task sits;
 * afterBindData then expands and selects that row. The search box collects the row indices whose
 * task name plus number contain the typed text. The up and down images step through those matches
 * using two page cache entries, the match list and the current focus row, so they need a prior
 * search. The OK button returns an id, name and number array, or a "0" marker when nothing is
 * selected.
 */
package kd.epm.eb.formplugin.task;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.QFBuilder;

/**
 * 任务模板选择：按任务清单分组展示模型下的任务，返回选中的任务
 */
public class BgTaskTempSelectPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * 维度下拉框
     */
    private static final String dimension = "dimensioncombo";
    /**
     * 全选按钮
     */
    private static final String isalls = "isalls";

    /**
     * Entry key of the tree grid; every row, parent or leaf, lives in this one entry, with pid
     * linking a leaf to its parent's id and pid 0 marking a top-level row.
     */
    protected static final String treeentryentity = "treeentryentity";

    /**
     * Page cache key for the serialized list of matched row indices from the last search,
     * bracketed by -1 at both ends.
     */
    private static final String ROWLIST = "rowlist";
    /**
     * Page cache key for the serialized row index currently focused among the search matches.
     */
    private static final String FOCUS = "focus";
    /**
     * Custom parameter key for the business model id, which is also used as a query filter.
     */
    public static final String BIZMODEL = "bizmodel";


    @Override
    public void initialize() {
        super.initialize();
        this.addClickListeners("btnok", "imageup", "imagedown");
        this.addItemClickListeners("toolbarap");

        Search se = this.getControl("searchap");
        se.addEnterListener(new SearchEnterListener() {
            @Override
            public void search(SearchEnterEvent event) {
                // An empty entry clears the cached match list, so the up and down images then
                // report that a search is needed.
                if (event.getText() == null || "".equals(event.getText())) {
                    getPageCache().put(ROWLIST, null);

                    getView().showTipNotification(ResManager.loadKDString("请输入编码或名称后按回车键确认。", "BgTaskTempSelectPlugin_6", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                // The text is lower-cased and trimmed here; searchMember compares it against the
                // lower-cased name and number.
                searchMember(event.getText().toLowerCase().trim());
            }
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long bizmodel = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam(BIZMODEL));
        String oldTaskTemp = (String) this.getView().getFormShowParameter().getCustomParam("oldTaskTemp");

        // Tasks must match both the model and the business model, and tasks whose isclosed equals
        // the UNABLE status value are left out.
        QFBuilder qb = new QFBuilder("tasklist.model", "=", modelId);
        qb.add("tasklist.bizmodel", "=", bizmodel);
        qb.add("isclosed", "!=", SubTaskStatusEnum.UNABLE.getValue());

        // Sorted by task list id; grouping in mapTask2List keeps this order within each list, but
        // the order of the lists themselves follows the HashMap.
        DynamicObjectCollection tasks = QueryServiceHelper.query("eb_task",
                "id,name,number,tasklist.name,tasklist.id",
                qb.toArray(), "tasklist.id");
        // With no tasks the tree stays empty and OK is disabled; the index info is not cached, so
        // afterBindData does nothing.
        if (tasks.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("当前业务模型下暂无任务数据。",
                    "BgTaskTempSelectPlugin_7", "epm-eb-formplugin", new Object[0]), 3000);
            this.getView().setEnable(false, "btnok");
        } else {
            IDataModel dataModel = this.getModel();
            dataModel.deleteEntryData(treeentryentity);
            DynamicObject pRow = null;
            DynamicObject cRow = null;
            int index = 0;
            //默认focus模板行
            int oldTaskTempIndex = -1;
            int oldTaskTempParentIndex = -1;

            Map<String, List<DynamicObject>> task2List = this.mapTask2List(tasks);
            // One row per task list plus one per task; rows are then filled in order by index,
            // parent first and then its tasks. For example, 2 lists with 3 and 1 tasks give 6
            // rows: 0 parent, 1-3 tasks, 4 parent, 5 task.
            dataModel.batchCreateNewEntryRow(treeentryentity, task2List.size() + tasks.size());
            for (Map.Entry<String, List<DynamicObject>> entry : task2List.entrySet()) {
                pRow = dataModel.getEntryRowEntity(treeentryentity, index++);
                pRow.set("isleaf", 0);
                pRow.set("listname", entry.getValue().get(0).getString("tasklist.name"));
                pRow.set("id", entry.getKey());
                pRow.set("pid", 0L);
                // The parent index follows each new parent until the old task is found, then
                // freezes, so it ends on the parent holding that task.
                if (oldTaskTempIndex == -1) {
                    oldTaskTempParentIndex = index - 1;
                }
                for (DynamicObject task : entry.getValue()) {
                    String taskName = task.getString("name");
                    String taskId = task.getString("id");
                    if (taskId.equals(oldTaskTemp)) {
                        // index has not been advanced yet, so this is the leaf's own row; in the
                        // example above, a match on the second task of the first list caches 2@0.
                        oldTaskTempIndex = index;
                    }
                    cRow = dataModel.getEntryRowEntity(treeentryentity, index++);
                    cRow.set("isleaf", 1);
                    cRow.set("taskname", taskName);
                    cRow.set("number", task.getString("number"));
                    cRow.set("id", taskId);
                    cRow.set("pid", pRow.get("id"));
                }
            }

            // Cached as "leaf@parent"; leaf is -1 when the old task is absent or not passed.
            this.getPageCache().put("oldTaskTempIndexInfo", oldTaskTempIndex + "@" + oldTaskTempParentIndex);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        String infoStr = this.getPageCache().get("oldTaskTempIndexInfo");
        if (infoStr != null) {
            String[] oldTaskTempIndexInfo = infoStr.split("@");
            // Only a found leaf triggers expansion; the parent part is never used on its own.
            if (!oldTaskTempIndexInfo[0].equals("-1")) {
                TreeEntryGrid treeEntry = this.getControl(treeentryentity);

                treeEntry.expand(Integer.parseInt(oldTaskTempIndexInfo[1]));
                treeEntry.selectRows(Integer.parseInt(oldTaskTempIndexInfo[0]), true);
            }

        }
    }

    /**
     * 按清单分组
     *
     * @param tasks 任务list
     * @return 清单id到任务list的分组
     */
    public Map<String, List<DynamicObject>> mapTask2List(DynamicObjectCollection tasks) {
        // Keyed by task list id as a string; each task is appended to its list in query order.
        Map<String, List<DynamicObject>> task2List = new HashMap<>(16);
        List<DynamicObject> taskList = null;
        for (DynamicObject task : tasks) {
            String listId = task.getString("tasklist.id");
            if (!task2List.containsKey(listId)) {
                taskList = new ArrayList<>(16);
                task2List.put(listId, taskList);
            }
            task2List.get(listId).add(task);
        }
        return task2List;
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {

            TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            int[] selectRows = treeEntry.getSelectRows();

            // The slots hold id, task name and number; the first slot alone is "0" when nothing is
            // selected.
            String[] backData = new String[3];
            if (selectRows.length == 0) {
                backData[0] = "0";
                this.getView().returnDataToParent(backData);
                this.getView().close();
            } else {
                // Only the first selected row counts.
                DynamicObject row = this.getModel().getEntryRowEntity(treeentryentity, selectRows[0]);
                // Parent rows have isleaf 0; selecting one keeps the dialog open with a tip.
                if (row.getString("isleaf").equals("0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择叶子节点。",
                            "BgTaskTempSelectPlugin_1", "epm-eb-formplugin", new Object[0]));
                } else {
                    backData[0] = row.getString("id");
                    backData[1] = row.getString("taskname");
                    backData[2] = row.getString("number");
                    this.getView().returnDataToParent(backData);
                    this.getView().close();
                }
            }
        }
        if ("imageup".equals(key) || "imagedown".equals(key)) {

            // Stepping needs the match list from searchMember; without it a tip is shown.
            String serial = this.getPageCache().get(ROWLIST);
            if (StringUtils.isEmpty(serial)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索相关的内容。",
                        "BgTaskTempSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            List<Integer> list = (List<Integer>) ObjectSerialUtil.deSerializedBytes(serial);
            if (list == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先搜索相关的内容。",
                        "BgTaskTempSelectPlugin_2", "epm-eb-formplugin", new Object[0]));
                return;
            }
            serial = this.getPageCache().get(FOCUS);
            // The current focus row, stored by searchMember or by a previous step.
            int focusrow = (int) ObjectSerialUtil.deSerializedBytes(serial);
            if ("imageup".equals(key)) {
                // The list's leading -1 sentinel means stepping back from the first match yields
                // -1 and stops here. For example, list [-1, 3, 7, -1] with focus 3 gives -1; with
                // focus 7 it gives 3.
                focusrow = list.get(list.indexOf(focusrow) - 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是第一条记录。",
                            "BgTaskTempSelectPlugin_3", "epm-eb-formplugin", new Object[0]));
                    return;
                }

            } else if ("imagedown".equals(key)) {
                // The trailing -1 sentinel likewise stops stepping past the last match.
                focusrow = list.get(list.indexOf(focusrow) + 1);
                if (focusrow == -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前选中的是最后一条记录。",
                            "BgTaskTempSelectPlugin_4", "epm-eb-formplugin", new Object[0]));
                    return;
                }
            }
            // Focus is saved before moving so the next step continues from this row.
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            // The helper's result is passed to expandOne so the focused row is visible before it
            // is selected.
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
            final TreeEntryGrid treeEntry = this.getControl(treeentryentity);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        }

    }


    private void searchMember(String text) {
        List<Integer> list = new ArrayList<>(16);
        // A sentinel before the first match lets imageup detect the start.
        list.add(-1);
        DynamicObjectCollection obj = this.getModel().getEntryEntity(treeentryentity);

        int i = 0;
        for (DynamicObject o : obj) {
            // Matches on task name and number joined, case-insensitively; i counts every row,
            // parents included, so it equals the row index.
            if ((o.getString("taskname") + o.getString("number")).toLowerCase().contains(text.toLowerCase())) {
                list.add(i);
            }
            i++;
        }
        // A sentinel after the last match lets imagedown detect the end.
        list.add(-1);

        final TreeEntryGrid treeEntry = this.getControl(treeentryentity);
        // A size above 2 means at least one real match besides the two sentinels.
        if (list.size() > 2) {
            this.getPageCache().put(ROWLIST, ObjectSerialUtil.toByteSerialized(list));
            // The first match becomes the focus; the tree is collapsed from row 0 before the path
            // to that match is expanded.
            int focusrow = list.get(1);
            this.getPageCache().put(FOCUS, ObjectSerialUtil.toByteSerialized(focusrow));
            int[] eids = TreeEntryEntityUtils.focus(this.getModel(), focusrow);
            treeEntry.collapse(0);
            treeEntry.expandOne(eids);
            treeEntry.selectRows(focusrow);
        } else {
            // With no match, the cached list and focus from an earlier search are left as they
            // were.
            this.getView().showTipNotification(ResManager.loadKDString("暂无相关数据。",
                    "BgTaskTempSelectPlugin_5", "epm-eb-formplugin", new Object[0]));
        }
    }

    private void exitAndReturn(IDataModel model) {
    }

    private void exitAndReturnMul(IDataModel model) {

    }
}
