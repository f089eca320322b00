/*
 * Loads task packages with getSelTaskPackage, then getRefTaskProcessInfoByPackage reads their
 * tasks and those tasks' processes, each process holding its TaskInfo and package. getStatus puts
 * each process into one state column, judged against a single "now" per call. buildTaskTree and
 * getEntityNodeMap then count processes per node, up through every ancestor. For the org view,
 * queryOrgMemberList, createOrgTreeNode and buildOrgTreeNode build a TreeNode tree.
 * insertNode2Entry writes that tree into the monitor's rows, taking its counts from the map
 * getEntityNodeMap builds, and the search and parent helpers return ids in these trees.
 */
package kd.epm.eb.formplugin.task.process;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.common.enums.BgTaskStateEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.formplugin.task.process.pojo.TaskInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskPackage;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcess;
import kd.epm.eb.formplugin.task.process.pojo.TaskProcessFilterInfo;
import kd.epm.eb.formplugin.task.process.pojo.TaskStatus;
import kd.epm.eb.formplugin.task.process.pojo.TreeNodeObj;

/**
 * The task processes the task monitor shows, read from the task packages chosen (eb_tasklist,
 * eb_task, eb_taskprocess), their states, and the trees it shows them in: by package, org and
 * task, or by org.
 *
 * The state of a process is its "state" (the report states of BgTaskStateEnum): not started or
 * not prepared, started (saved), submitted (in approval), incomplete, audited (completed) and read
 * only; a process past its task's deadline and neither submitted, audited nor read only is overdue.
 */
public final class TaskProcessUtil {

    /**
     * The key of the entry the org rows are written into.
     */
    private static final String ORG_ENTRY = "orgtreeentryentity";

    private TaskProcessUtil() {
    }

    public static Date getNowDate() {
        // The current time from TimeServiceHelper, which serves as "now" when deadlines are
        // compared.
        return TimeServiceHelper.now();
    }

    /** The task packages with these ids, by id. */
    public static Map<Long, TaskPackage> getSelTaskPackage(Set<Long> taskPackageIds) {
        // An empty or null id set returns an empty map without querying. Otherwise packages keep
        // the order the query returns them in.
        Map<Long, TaskPackage> packages = new LinkedHashMap<>(16);
        if (taskPackageIds == null || taskPackageIds.isEmpty()) {
            return packages;
        }
        for (DynamicObject row : QueryServiceHelper.query("eb_tasklist", "id,name,number,bizmodel,orgview",
                new QFilter("id", "in", taskPackageIds).toArray())) {
            TaskPackage taskPackage = new TaskPackage();
            taskPackage.setId(row.getLong("id"));
            taskPackage.setName(row.getString("name"));
            taskPackage.setNumber(row.getString("number"));
            taskPackage.setBizModelId(row.getLong("bizmodel"));
            taskPackage.setOrgViewId(row.getLong("orgview"));
            packages.put(taskPackage.getId(), taskPackage);
        }
        return packages;
    }

    /**
     * The task processes of the tasks of these packages, narrowed by the filter (packages, tasks,
     * orgs, and with onlyTargetStatus its state); with withUsers, their executors and watchers.
     */
    public static List<TaskProcess> getRefTaskProcessInfoByPackage(Map<Long, TaskPackage> taskPackageMap, Long modelId,
            Long bizModelId, TaskProcessFilterInfo filterInfo, boolean withUsers, boolean onlyTargetStatus) {
        List<TaskProcess> processes = new ArrayList<>(16);
        if (taskPackageMap == null || taskPackageMap.isEmpty()) {
            return processes;
        }
        // The keys are copied so that retainAll never changes the caller's map. With packages
        // {1,2,3} and a filter of {2,9}, only package 2 is read.
        Set<Long> packageIds = new HashSet<>(taskPackageMap.keySet());
        if (filterInfo != null && filterInfo.getTaskPackageIds() != null && !filterInfo.getTaskPackageIds().isEmpty()) {
            packageIds.retainAll(filterInfo.getTaskPackageIds());
        }
        QFilter taskFilter = new QFilter("tasklist", "in", packageIds);
        if (filterInfo != null && filterInfo.getTaskIds() != null && !filterInfo.getTaskIds().isEmpty()) {
            taskFilter.and(new QFilter("id", "in", filterInfo.getTaskIds()));
        }
        Map<Long, TaskInfo> tasks = new HashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("eb_task", "id,name,taskseq,tasklist,isclosed,begintime,deadline",
                taskFilter.toArray())) {
            TaskInfo task = new TaskInfo();
            task.setId(row.getLong("id"));
            task.setName(row.getString("name"));
            task.setSeq(row.getInt("taskseq"));
            // Every task points to the package object from the caller's map, so all processes of
            // one package share it.
            task.setTaskPackage(taskPackageMap.get(row.getLong("tasklist")));
            task.setSubTaskStatus(SubTaskStatusEnum.getEnumByValue(row.getString("isclosed")));
            task.setBeginDate(row.getDate("begintime"));
            task.setEndDate(row.getDate("deadline"));
            tasks.put(task.getId(), task);
        }
        // Without tasks there can be no processes, so the process query is skipped.
        if (tasks.isEmpty()) {
            return processes;
        }
        QFilter processFilter = new QFilter("task", "in", tasks.keySet());
        if (filterInfo != null && filterInfo.getOrgIds() != null && !filterInfo.getOrgIds().isEmpty()) {
            processFilter.and(new QFilter("org", "in", filterInfo.getOrgIds()));
        }
        String fields = "id,task,org,template,state";
        // "now" is read once, so every process in this call is judged against the same instant.
        Date now = getNowDate();
        for (DynamicObject row : QueryServiceHelper.query("eb_taskprocess", fields, processFilter.toArray())) {
            TaskProcess process = new TaskProcess();
            process.setId(row.getLong("id"));
            process.setTaskInfo(tasks.get(row.getLong("task")));
            process.setOrgId(row.getLong("org"));
            process.setTempId(row.getLong("template"));
            process.setStatus(row.getString("state"));
            // With users, each process costs two more queries, one for executors and one for
            // watchers.
            if (withUsers) {
                process.setExecUsersId(userIds(row, "executors"));
                process.setWatchUsersId(userIds(row, "watchers"));
            }
            // The state filter applies only when onlyTargetStatus is set and a filter is given. A
            // null or ALL target keeps every process.
            if (onlyTargetStatus && filterInfo != null && !checkMatchStatus(process, now, filterInfo.getTargetStatus())) {
                continue;
            }
            processes.add(process);
        }
        return processes;
    }

    private static List<Long> userIds(DynamicObject row, String field) {
        List<Long> ids = new ArrayList<>(4);
        // Querying the multi-select field's base data id returns one row per user; ids of 0 are
        // left out.
        String column = field + ".fbasedataid";
        for (DynamicObject user : QueryServiceHelper.query("eb_taskprocess", column,
                new QFilter("id", "=", row.getLong("id")).toArray())) {
            long userId = user.getLong(column);
            if (userId != 0L) {
                ids.add(userId);
            }
        }
        return ids;
    }

    /** The state column a process counts in. */
    public static TaskStatus getStatus(TaskProcess process, Date now) {
        String state = process.getStatus();
        TaskStatus status;
        if (BgTaskStateEnum.TEMPSAVE.getNumber().equals(state)) {
            status = TaskStatus.STARTTING;
        } else if (BgTaskStateEnum.UNDERWAY.getNumber().equals(state)) {
            status = TaskStatus.COMMITED;
        } else if (BgTaskStateEnum.INCOMPLETE.getNumber().equals(state)) {
            status = TaskStatus.INCOMPLETE;
        } else if (BgTaskStateEnum.COMPLETED.getNumber().equals(state)) {
            status = TaskStatus.AUDITED;
        } else if (BgTaskStateEnum.READONLY.getNumber().equals(state)
                || BgTaskStateEnum.REPORT_LINK_READONLY.getNumber().equals(state)) {
            status = TaskStatus.READONLY;
        } else {
            // Any other state, including null or unknown values, counts as not started.
            status = TaskStatus.NOSTART;
        }
        Date deadline = process.getTaskInfo() == null ? null : process.getTaskInfo().getEndDate();
        // Only not started, started and incomplete processes can become overdue, and only when the
        // deadline is strictly before now. A saved process due on day 10 and checked on day 11
        // becomes OVERDUE. It then counts only there, so each process falls in exactly one column.
        if (deadline != null && now != null && deadline.before(now) && status != TaskStatus.COMMITED
                && status != TaskStatus.AUDITED && status != TaskStatus.READONLY) {
            status = TaskStatus.OVERDUE;
        }
        return status;
    }

    /** Whether the process counts in this state column (every process counts in ALL). */
    public static boolean checkMatchStatus(TaskProcess process, Date now, TaskStatus targetStatus) {
        return targetStatus == null || targetStatus == TaskStatus.ALL || getStatus(process, now) == targetStatus;
    }

    /**
     * The task tree: root, task packages, their orgs, the tasks of each org; each node counts the
     * processes under it by state.
     */
    public static TreeNodeObj buildTaskTree(List<TaskProcess> processes, Long modelId, Long bizModelId, Long orgViewId) {
        // The counter sits in an array so the lambdas can increment it. The root takes 0, and
        // other nodes take 1, 2, ... in creation order.
        long[] rowId = {1L};
        TreeNodeObj root = new TreeNodeObj(0L, 0L, "root");
        Map<Long, String> orgNames = queryOrgNames(modelId, processes);
        Map<Long, TreeNodeObj> packages = new LinkedHashMap<>(16);
        Map<String, TreeNodeObj> orgs = new LinkedHashMap<>(16);
        Map<String, TreeNodeObj> tasks = new LinkedHashMap<>(16);
        Date now = getNowDate();
        for (TaskProcess process : processes) {
            TaskInfo task = process.getTaskInfo();
            // Processes without a task or package have no place in the tree and are left out of
            // every count.
            if (task == null || task.getTaskPackage() == null) {
                continue;
            }
            TaskPackage taskPackage = task.getTaskPackage();
            TreeNodeObj packageNode = packages.computeIfAbsent(taskPackage.getId(), id -> {
                TreeNodeObj node = new TreeNodeObj(rowId[0]++, id, taskPackage.getName());
                root.addChild(node);
                return node;
            });
            // The keys nest the ids, so one org under two packages gets two nodes. For package 5,
            // org 7 and task 9 the keys are "5!7" and "5!7!9".
            TreeNodeObj orgNode = orgs.computeIfAbsent(taskPackage.getId() + "!" + process.getOrgId(), k -> {
                TreeNodeObj node = new TreeNodeObj(rowId[0]++, process.getOrgId(), orgNames.get(process.getOrgId()));
                packageNode.addChild(node);
                return node;
            });
            TreeNodeObj taskNode = tasks.computeIfAbsent(taskPackage.getId() + "!" + process.getOrgId() + "!" + task.getId(), k -> {
                TreeNodeObj node = new TreeNodeObj(rowId[0]++, task.getId(), task.getName());
                node.setBeginDate(task.getBeginDate());
                node.setEndDate(task.getEndDate());
                node.setSubTaskStatus(task.getSubTaskStatus());
                orgNode.addChild(node);
                return node;
            });
            TaskStatus status = getStatus(process, now);
            // Walks the parent links upward from the task node, so the org, package and root
            // totals each include this process once.
            for (TreeNodeObj node = taskNode; node != null; node = node.getParentNode()) {
                node.count(status);
            }
        }
        return root;
    }

    /**
     * The org nodes of the processes' orgs and of their parent orgs (by the entity member tree),
     * by org id; each counts the processes of its org and of the orgs under it.
     */
    public static Map<Long, TreeNodeObj> getEntityNodeMap(List<TaskProcess> processes, Long modelId, Long orgViewId) {
        Map<Long, TreeNodeObj> nodes = new LinkedHashMap<>(16);
        if (processes == null || processes.isEmpty()) {
            return nodes;
        }
        Map<Long, DynamicObject> members = new HashMap<>(64);
        // All entity members of the model are loaded once, so the walk up the parents needs no
        // further queries.
        for (DynamicObject member : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,name,parent",
                new QFilter("model", "=", modelId).toArray())) {
            members.put(member.getLong("id"), member);
        }
        Date now = getNowDate();
        for (TaskProcess process : processes) {
            TaskStatus status = getStatus(process, now);
            Long orgId = process.getOrgId();
            TreeNodeObj child = null;
            Set<Long> seen = new HashSet<>(8);
            // Walks from the process's org up its parents and counts the process on each one. It
            // stops at a parent of 0, at an org missing from the members (its name then is its
            // id), or at an id seen before, which ends loops.
            while (orgId != null && orgId != 0L && seen.add(orgId)) {
                DynamicObject member = members.get(orgId);
                final Long id = orgId;
                TreeNodeObj node = nodes.computeIfAbsent(orgId,
                        k -> new TreeNodeObj(id, id, member == null ? String.valueOf(id) : member.getString("name")));
                // A node is linked only while it has no parent, so paths walked again by later
                // processes do not attach it twice.
                if (child != null && child.getParentNode() == null) {
                    node.addChild(child);
                }
                node.count(status);
                child = node;
                orgId = member == null ? null : member.getLong("parent");
            }
        }
        return nodes;
    }

    /** Adds the ids of every org under this one. */
    public static void setOrgChildIds(Long orgId, Set<Long> childOrgIds, Map<Long, TreeNodeObj> entityNodeMap) {
        // Recurses through the child nodes, so the ids of every descendant are added, not just the
        // direct children.
        TreeNodeObj node = entityNodeMap == null ? null : entityNodeMap.get(orgId);
        if (node == null || node.getChildNodes() == null) {
            return;
        }
        for (TreeNodeObj child : node.getChildNodes()) {
            childOrgIds.add(child.getExtraId());
            setOrgChildIds(child.getExtraId(), childOrgIds, entityNodeMap);
        }
    }

    /** The nodes under the root whose name contains the text (lower-cased), by row id, in tree order. */
    public static void setTaskSearchIds(TreeNodeObj root, Map<Long, TreeNodeObj> result, String text) {
        if (root == null) {
            return;
        }
        // A null text becomes "", which every named node contains. Matching ignores case, using
        // Locale.ROOT.
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        root.iterate(node -> {
            // The root, with row id 0, is never a match.
            if (node.getFid() != 0L && node.getFname() != null && node.getFname().toLowerCase(Locale.ROOT).contains(lower)) {
                result.put(node.getFid(), node);
            }
        });
    }

    /** Adds the row ids of the node's parents, nearest first, up to (not including) the root. */
    public static void setTaskParentIds(TreeNodeObj node, List<Long> parentIds) {
        if (node == null) {
            return;
        }
        // Stops below the root, whose row id is 0, so the result holds only package, org and task
        // rows.
        for (TreeNodeObj parent = node.getParentNode(); parent != null && parent.getFid() != 0L; parent = parent.getParentNode()) {
            parentIds.add(parent.getFid());
        }
    }

    /** Fills the multi-select user field of the row with these users. */
    public static void fillMultiBaseData(DynamicObject row, String field, Collection<Long> userIds,
            Map<Object, DynamicObject> users) {
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // A user missing from the map still gets an item holding its id, with no base data object.
        DynamicObjectCollection collection = row.getDynamicObjectCollection(field);
        if (collection == null) {
            return;
        }
        for (Long userId : userIds) {
            DynamicObject user = users == null ? null : users.get(userId);
            DynamicObject item = collection.addNew();
            item.set("fbasedataid", user);
            item.set("fbasedataid_id", userId);
        }
    }

    /**
     * The members of the org view (the entity members of the model when there is no view), as
     * rows [view row id, member id, name, number, parent member id], in their order.
     */
    public static List<Object[]> queryOrgMemberList(Long modelId, Long orgViewId) {
        List<Object[]> rows = new ArrayList<>(64);
        // With a view, each view row id is mapped to its member id, or to itself when memberid is
        // 0. Parents are then given as member ids: for row 100 (member 7) and row 101 (member 8,
        // parent 100) the second row becomes [101, 8, ..., 7]. A parent missing from the view
        // keeps its raw value.
        if (orgViewId != null && orgViewId != 0L) {
            DynamicObjectCollection viewRows = QueryServiceHelper.query("eb_viewmember", "id,memberid,name,number,parent,dseq",
                    new QFilter("view", "=", orgViewId).toArray(), "dseq");
            Map<Long, Long> memberOfRow = new HashMap<>(viewRows.size());
            for (DynamicObject row : viewRows) {
                long memberId = row.getLong("memberid");
                memberOfRow.put(row.getLong("id"), memberId == 0L ? row.getLong("id") : memberId);
            }
            for (DynamicObject row : viewRows) {
                Long parent = memberOfRow.get(row.getLong("parent"));
                rows.add(new Object[] {row.getLong("id"), memberOfRow.get(row.getLong("id")), row.getString("name"),
                        row.getString("number"), parent == null ? row.getLong("parent") : parent});
            }
        } else {
            // Without a view, the row id and the member id are both the entity member's id.
            for (DynamicObject row : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(),
                    "id,name,number,parent,dseq", new QFilter("model", "=", modelId).toArray(), "dseq")) {
                rows.add(new Object[] {row.getLong("id"), row.getLong("id"), row.getString("name"), row.getString("number"),
                        row.getLong("parent")});
            }
        }
        return rows;
    }

    /** The tree node of one member row of queryOrgMemberList. */
    public static TreeNode createOrgTreeNode(Object[] row, Long modelId, Long orgViewId, boolean isOpened) {
        // The node id is the member id and its parent id is the parent member id, both as strings;
        // the text is the name.
        TreeNode node = new TreeNode(String.valueOf(row[4]), String.valueOf(row[1]), (String) row[2]);
        node.setIsOpened(isOpened);
        return node;
    }

    /** Hangs each member node under its parent; members whose parent is not there hang under the root. */
    public static TreeNode buildOrgTreeNode(Map<String, TreeNode> nodes, TreeNode root, Long modelId, Long orgViewId) {
        // A node whose parent id is not in the map, or is the node itself, hangs under the root
        // and takes the root's id as its parent. Children appear in the map's iteration order.
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            if (parent == null || parent == node) {
                node.setParentid(root.getId());
                root.addChild(node);
            } else {
                parent.addChild(node);
            }
        }
        return root;
    }

    /**
     * Writes the org tree into the org rows of the monitor, parents first: each row its member id,
     * parent, name and the numbers of task processes by state of its org node.
     */
    public static void insertNode2Entry(IDataModel model, TreeNode root, int rows, Map<Long, TreeNodeObj> entityNodeMap) {
        // collect walks the tree depth-first, parent before children and leaving out the root, so
        // parent rows come before their children. rows only sizes the list.
        List<TreeNode> ordered = new ArrayList<>(rows);
        collect(root, ordered);
        if (ordered.isEmpty()) {
            return;
        }
        // All rows are created in one batch and then filled through the returned row indexes.
        int[] rowIndexes = model.batchCreateNewEntryRow(ORG_ENTRY, ordered.size());
        for (int i = 0; i < ordered.size(); i++) {
            TreeNode node = ordered.get(i);
            int row = rowIndexes[i];
            // Node ids and parent ids are parsed as longs, so the ids of the member nodes and of
            // the root must be numeric strings.
            Long id = Long.valueOf(node.getId());
            model.setValue("id", id, row);
            model.setValue("pid", Long.valueOf(node.getParentid()), row);
            model.setValue("name", node.getText(), row);
            TreeNodeObj counts = entityNodeMap == null ? null : entityNodeMap.get(id);
            int all = counts == null ? 0 : counts.getAllCount();
            model.setValue("all", all, row);
            model.setValue("nostart", counts == null ? 0 : counts.getNotStart(), row);
            model.setValue("startting", counts == null ? 0 : counts.getStarting(), row);
            model.setValue("commited", counts == null ? 0 : counts.getSubmitted(), row);
            model.setValue("incomplete", counts == null ? 0 : counts.getInComplete(), row);
            model.setValue("audited", counts == null ? 0 : counts.getAudited(), row);
            model.setValue("overdue", counts == null ? 0 : counts.getOverdue(), row);
            model.setValue("readonly", counts == null ? 0 : counts.getReadOnly(), row);
            // The finished share is (read only + audited) × 100 / all, to 2 decimals rounded up.
            // One of 3 gives 33.333…, shown as 33.34%; an org with no processes shows 0.00%.
            BigDecimal rate = all == 0 ? new BigDecimal("0.00")
                    : new BigDecimal((counts.getReadOnly() + counts.getAudited()) * 100).divide(new BigDecimal(all), 2, RoundingMode.UP);
            model.setValue("finishrate", rate + "%", row);
        }
    }

    private static void collect(TreeNode node, List<TreeNode> ordered) {
        if (node.getChildren() == null) {
            return;
        }
        for (TreeNode child : node.getChildren()) {
            ordered.add(child);
            collect(child, ordered);
        }
    }

    /** Adds the ids of the nodes under node whose name contains the text (lower-cased). */
    public static void setOrgSearchIds(TreeNode node, List<Long> result, String text) {
        // Matches are collected depth-first in tree order, the node passed in excluded; ids are
        // parsed as longs.
        if (node == null || node.getChildren() == null) {
            return;
        }
        String lower = text == null ? "" : text.toLowerCase(Locale.ROOT);
        for (TreeNode child : node.getChildren()) {
            if (child.getText() != null && child.getText().toLowerCase(Locale.ROOT).contains(lower)) {
                result.add(Long.valueOf(child.getId()));
            }
            setOrgSearchIds(child, result, text);
        }
    }

    /** The member and its parents in the org view, nearest first: [member, parent, ...]. */
    public static List<Long> getOrgParentIds(Long modelId, Long orgViewId, Long memberId) {
        // Maps every member id to its parent member id in the org view, or in the entity tree when
        // there is no view.
        Map<Long, Long> parents = new HashMap<>(64);
        for (Object[] row : queryOrgMemberList(modelId, orgViewId)) {
            parents.put((Long) row[1], (Long) row[4]);
        }
        List<Long> ids = new ArrayList<>(8);
        Set<Long> seen = new HashSet<>(8);
        // With 8 under 7 under 0 the result is [8, 7]. A member not in the list is still returned
        // alone, and a repeated id ends the walk, so loops cannot hang it.
        for (Long id = memberId; id != null && id != 0L && seen.add(id); id = parents.get(id)) {
            ids.add(id);
        }
        return ids;
    }

    /**
     * Looks up the names of the distinct org ids in one query, and skips the query when there are
     * none. Orgs without a member row have no name, so their nodes get a null name.
     */
    private static Map<Long, String> queryOrgNames(Long modelId, List<TaskProcess> processes) {
        Set<Long> orgIds = new HashSet<>(16);
        for (TaskProcess process : processes) {
            orgIds.add(process.getOrgId());
        }
        Map<Long, String> names = new HashMap<>(orgIds.size());
        if (orgIds.isEmpty()) {
            return names;
        }
        for (DynamicObject org : QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,name",
                new QFilter("id", "in", orgIds).toArray())) {
            names.put(org.getLong("id"), org.getString("name"));
        }
        return names;
    }
}
