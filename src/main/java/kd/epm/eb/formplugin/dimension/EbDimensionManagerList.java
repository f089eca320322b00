/*
 * Drives the budget dimension member list: hides the process, scenario and data-type dimensions,
 * restricts member queries to the user's permitted members, drops RatePreset from the Entity
 * dimension and picks query and display fields from the dimension's member model. Member search
 * builds a full tree of enabled members plus share members and collects matches in tree order. It
 * then expands the matched member's ancestors in the grid, selects its row, and keeps the focus id
 * and the match list in the page cache. The previous/next buttons read that cache to step through
 * the matches. The shared dimInfo is reloaded from and written back to the cache around each
 * click.
 */
package kd.epm.eb.formplugin.dimension;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimOperationEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbDimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.EbMemberSelectFields;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.TreeNodeUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;

/**
 * <h1>预算维度的单据列表插件</h1>
 */
public class EbDimensionManagerList extends BaseDimensionManager
{
    private static final String MEMBER_PREVIOUS = "upmember";// 查找上一个
    private static final String MEMBER_DOWN = "downmember";// 查找下一个
    private static final String SEARCH_MEMBER = "searchmember";// 成员查找

    @Override
    public void initialize()
    {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e)
    {
        super.registerListener(e);
        // The previous/next buttons get click handling, the search box gets enter handling (routed
        // to doSearch), and the model field gets F7 handling.
        this.addClickListeners(new String[] {MEMBER_PREVIOUS, MEMBER_DOWN });
        Search searchMember = (Search)this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);

        this.addF7SelectListener(this, new String[] {"model" });
    }

    @Override
    public void afterCreateNewData(EventObject e)
    {
        super.afterCreateNewData(e);
        // Both buttons start hidden and disabled on a new form; setBtnVisible later shows the
        // period button again when the selected dimension is a period model with period statuses.
        this.getView().setVisible(Boolean.FALSE, new String[] {"btn_addperiod", "btn_customproperty" });
        this.getView().setEnable(Boolean.FALSE, new String[] {"btn_addperiod", "btn_customproperty" });
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt)
    {
        super.hyperLinkClick(evt);
    }

    @Override
    public void itemClick(ItemClickEvent evt)
    {
        super.itemClick(evt);
    }

    @Override
    public void click(EventObject evt)
    {
        super.click(evt);
        // dimInfo is reloaded before the search step so getAllSearchMember sees the current
        // dimension, and it is cached again afterwards; keys other than previous/next only reach
        // the base handler.
        dimInfo = getDimManagerInfo();
        String key = ((Control)evt.getSource()).getKey();
        switch (key)
        {
            case MEMBER_PREVIOUS:// 向上查找
            case MEMBER_DOWN:// 向下查找
                memberSearchOperate(key);// 搜索结果向上、下查询
                break;
            default:
                break;
        }
        cacheDimManagerInfo();
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt)
    {
        super.beforeF7Select(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt)
    {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        switch (actionId)
        {
            // After the add-period dialog closes, the returned statuses are applied first and the
            // member list is refreshed afterwards.
            case "btn_addperiod":
                updatePeriodStatus(evt);
                refreshMember();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt)
    {
        super.confirmCallBack(evt);
    }

    /**
     * Dimension numbers that getHideDims reports to the base class; the set is filled once by the
     * static block below.
     */
    public static final Set<String> hideEbDims = new HashSet<>();

    static
    {
        hideEbDims.add(SysDimensionEnum.Process.getNumber());
        hideEbDims.add(SysDimensionEnum.Scenario.getNumber());
        hideEbDims.add(SysDimensionEnum.DataType.getNumber());
    }

    @Override
    protected Set<String> getHideDims()
    {
        return EbDimensionManagerList.hideEbDims;
    }

    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo)
    {
        // Non-admins see only permitted member ids (the virtual flag is passed through), admins in
        // virtual mode see only levels 1 and 2, and admins otherwise get no extra filter; the
        // RatePreset exclusion applies in every case.
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // 非系统管理员的查询过滤，过滤权限的成员数据
        if (!isModelAdmin(dimInfo))
        {
            // 获取用户拥有权限的成员ID
            builder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, isVirtual(dimInfo)));
        }
        else if (isVirtual(dimInfo))
        {
            // 系统管理员进入虚拟成员模式只显示顶层节点
            builder.add("level", "in", new int[] {1, 2 });
        }
        if ("Entity".equals(dimInfo.getDimension().getNumber()))
        {
            builder.add("number", "!=", "RatePreset");
        }
        return builder;
    }

    @Override
    protected String getSelectFields(DimManagerInfo dimInfo)
    {
        // 根据成员模型，获取查询字段
        return EbMemberSelectFields.getSelectFields(dimInfo.getDimension().getMembermodel());
    }

    @Override
    protected String[] getProperties(DimManagerInfo dimInfo)
    {
        // 根据成员模型，获取显示字段属性
        EbDimShowPropertyEnum showProp = EbDimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
        return showProp.getShowlist();
    }

    @Override
    protected void setBtnVisible(DimManagerInfo dimInfo)
    {
        super.setBtnVisible(dimInfo);
        String memberKey = dimInfo.getDimension().getMembermodel();
        // Only the period member model is affected: the add-period button is shown and enabled
        // when the model has period statuses and hidden when the list is empty; other models keep
        // the base visibility.
        if ("epm_periodmembertree".equals(memberKey))
        {
            if (dimInfo.getModel().getPeriodStatus().size() == 0)
            {
                this.getView().setVisible(Boolean.FALSE, new String[] {"btn_addperiod" });
            }
            else
            {
                this.getView().setVisible(Boolean.TRUE, new String[] {"btn_addperiod" });
                this.getView().setEnable(Boolean.TRUE, new String[] {"btn_addperiod" });
            }
        }
    }

    @Override
    protected String[] getOperateKeys(String entityNumber)
    {
        return EbDimOperationEnum.getOperateKeys(entityNumber);
    }

    @Override
    protected String[] getOperateAllKeys()
    {
        return EbDimOperationEnum.ALL.getOperateKeys();
    }

    @Override
    public void search(SearchEnterEvent evt)
    {
        super.search(evt);
    }

    @Override
    void doSearch(SearchEnterEvent evt)
    {
        // Trimmed and lowercased so that, with the lowercased number and name in getSearchResult,
        // matching is a case-insensitive substring test.
        String text = evt.getText().trim().toLowerCase();
        searchMember(text);
    }

    private void searchMember(String text)
    {
        // Null when no queried member's number equals the dimension number, so the search silently
        // does nothing.
        TreeNode root = getAllSearchMember();
        if (root == null)
        {
            return;
        }
        // 搜索全树成员
        List<String> searchResult = new ArrayList<>(10);
        // Pre-order walk, so matches are listed parent before children and in sibling order.
        getSearchResult(searchResult, root, text);
        if (searchResult.size() == 0)
        {
            this.getView().showTipNotification(
                ResManager.loadKDString("未找到匹配项。", "EbDimensionManagerList_34", "epm-eb-formplugin", new Object[] {}));
            return;
        }
        // 聚焦当前匹配项的首项
        String focusId = searchResult.get(0);
        // Example: matches [A, B, C] and the selected member S has C beneath it while A and B are
        // not S itself; findMatchChild returns C, so the focus moves to C instead of A.
        long selectMemberId = getSelectMemberId();
        // 根据当前焦点成员查询匹配结果中最接近的
        String matchId = findMatchChild(root, String.valueOf(selectMemberId), searchResult);
        if (matchId != null)
        {
            focusId = matchId;
        }
        // 查出匹配到成员树的父节点
        List<String> parentList = new ArrayList<>(16);
        // Yields [focus, parent, grandparent, ..., root]; index 0 is the member itself and the
        // rest are ancestors.
        findHasLoadParent(root, focusId, parentList);
        // 展开成员的父级节点
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
        // Runs from the root end down to index 1, so each ancestor's children are loaded before
        // the next, lower ancestor's row is looked up; the focus row itself is not expanded.
        for (int i = parentList.size() - 1; i > 0; i--)
        {
            String parentId = parentList.get(i);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            expendOneEvevt(rowIndex, treeEntryGrid);
        }
        // 展开到父节点后定位到对应的成员
        int row = getEntryEntityRow(parentList.get(0));
        // The grid is refreshed before expandOne and selectRows so they act on the newly loaded
        // rows.
        this.getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());// 展开父节点
        treeEntryGrid.selectRows(row);// 选中匹配成员所在行
        // 缓存搜索结果、关注项索引
        this.getPageCache().put("currentFocus", focusId);
        this.getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
    }

    /**
     * 搜索关注项上一个或下一个
     *
     * @param key
     *            向上或向下查找的按钮标识
     */
    private void memberSearchOperate(String key)
    {
        // 使用缓存的上次记录
        String focusid = this.getPageCache().get("currentFocus");
        String result = this.getPageCache().get("searchResult");
        // Without an earlier search there is nothing to step through.
        if (focusid == null || result == null)
            return;
        List<String> searchResult = (List<String>)SerializationUtils.deSerializeFromBase64(result);
        int i = searchResult.indexOf(focusid);
        // The cached focus can be missing from the cached list, for example if the cache entries
        // are out of step; the user gets a failure tip.
        if (i == -1)// 容错
        {
            this.getView().showTipNotification(
                ResManager.loadKDString("搜索失败。", "EbDimensionManagerList_35", "epm-eb-formplugin", new Object[] {}));
            return;
        }

        // Example with 3 matches: at index 0, previous makes i -1 and shows the first-record tip;
        // at index 2, next makes i 3, which exceeds 2, and shows the last-record tip. Any other
        // key leaves i unchanged.
        if (MEMBER_PREVIOUS.equals(key))
        {
            if (--i < 0)
            {
                this.getView().showTipNotification(
                    ResManager.loadKDString("已经是第一条", "EbDimensionManagerList_36", "epm-eb-formplugin", new Object[] {}));
                return;
            }
        }
        else if (MEMBER_DOWN.equals(key))
        {
            i++;
            if (i > searchResult.size() - 1)
            {
                this.getView().showTipNotification(
                    ResManager.loadKDString("这是最后一条记录。", "EbDimensionManagerList_37", "epm-eb-formplugin", new Object[] {}));
                return;
            }
        }
        focusid = searchResult.get(i);
        // The tree is rebuilt from a fresh query instead of cached, then expanded and selected the
        // same way as in searchMember.
        TreeNode root = getAllSearchMember();
        List<String> parentList = new ArrayList<>(16);
        findHasLoadParent(root, focusid, parentList);
        // 展开成员的父级节点
        List<Integer> expendRows = new ArrayList<>(parentList.size());
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
        for (int j = parentList.size() - 1; j > 0; j--)
        {
            String parentId = parentList.get(j);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            expendOneEvevt(rowIndex, treeEntryGrid);
        }
        // 展开到父节点后定位到对应的成员
        this.getView().updateView("treeentryentity");
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());// 展开父节点
        treeEntryGrid.selectRows(getEntryEntityRow(parentList.get(0)));// 选中关注成员所在行
        // 缓存关注项索引
        this.getPageCache().put("currentFocus", focusid);
    }

    /**
     * 通过表行id,查找定位行号
     *
     * @param id
     *            表行id
     * @return 行号，未找到时为-1
     */
    private int getEntryEntityRow(String id)
    {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("treeentryentity");
        for (DynamicObject object : entryEntity)
        {
            // seq is 1-based and rows are 0-based, so seq 5 gives row 4; only rows already loaded
            // into the entry can be found.
            if (id.equals(object.getString("id")))
                return object.getInt("seq") - 1;
        }
        return -1;
    }

    /**
     * 查找成员在已加载节点中的最后一层父节点
     *
     * @param root
     *            根节点
     * @param id
     *            搜索到的成员
     * @param parentList
     *            搜索到成员的父节点ID集合
     */
    private void findHasLoadParent(TreeNode root, String id, List<String> parentList)
    {
        if (root == null || id == null || parentList == null)
        {
            return;
        }
        // The id is added before the lookup, so an id not found in the tree still produces a
        // one-element list.
        parentList.add(id);
        TreeNode node = root.getTreeNode(id, 20);
        if (node != null)
        {
            String parentId = node.getParentid();
            // "0" is the parent id forced onto the root in getAllSearchMember, so the walk ends at
            // the root without adding anything more.
            if ("0".equals(parentId))
            {
                return;
            }
            TreeNode parent = root.getTreeNode(parentId, 20);
            // If a parent id cannot be found under the root, the root id is appended and the walk
            // ends, so the list still finishes at the top.
            if (parent == null)
            {
                parentList.add(root.getId());
                return;
            }
            findHasLoadParent(root, parentId, parentList);
        }
    }

    /**
     * 查询全量的搜索数据，将父节点关联上，并挂接共享成员。
     *
     * @return 根节点
     */
    private TreeNode getAllSearchMember()
    {
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String memberKey = dimInfo.getDimension().getMembermodel();
        // Same filters as the list query (model, dimension, enabled, permissions, RatePreset), but
        // permissions use the non-virtual member set and there is no level restriction, so the
        // search covers the whole tree.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("enable", "=", "1");
        // 获取用户拥有权限的成员ID
        if (!isModelAdmin(dimInfo))
        {
            qfBuilder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, false));
        }
        // 组织维度排除RatePreset成员
        if ("Entity".equals(dimInfo.getDimension().getNumber()))
        {
            qfBuilder.add("number", "!=", "RatePreset");
        }
        String selectFields = "id,name,number,parent,dseq";
        DynamicObjectCollection query =
            QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
        TreeNode root = null;
        Map<String, TreeNode> members = new HashMap<>(query.size());
        for (DynamicObject member : query)
        {
            String number = member.getString("number");
            TreeNode node = TreeNodeUtils.createTreeNodeByObject(member, number,
                new String[] {"id", "name", "number", "parent", "dseq" });
            members.put(member.getString("id"), node);
            if (root == null && dimInfo.getDimension().getNumber().equals(number))
            {
                root = node;
            }
        }
        if (root == null)
        {
            return null;
        }
        // 查询共享节点并按父节点分组
        String shareFields = "id,number,name,parent,dseq,storagetype,isleaf,modifier.name as modifier,modifytime";

        // Share members are grouped by parent id so createTreeContainShare can attach each group
        // under its parent node.
        Map<String, List<TreeNode>> shareMembers =
            DimensionServiceHelper.queryShareMemberGroupByParentId(modelId, dimensionId, shareFields);

        // Marks the root for findHasLoadParent, which stops when it reaches parent id "0".
        root.setParentid("0");

        return TreeNodeUtils.createTreeContainShare(members, root, shareMembers);
    }

    /**
     * 根据查询到的成员，层级向下关联
     *
     * @param root
     *            根节点
     * @param id
     *            当前节点id
     * @param searchResult
     *            搜索到的存在的成员
     * @return 匹配到的成员id，未匹配时为null
     */
    private String findMatchChild(TreeNode root, String id, List<String> searchResult)
    {
        // Depth-first, pre-order: the node itself wins if it matched; otherwise the first match in
        // child order, searched recursively, is returned.
        if (searchResult.contains(id))
        {
            return id;
        }
        // On recursion, root is the child node itself, so the lookup finds the child's own node
        // and descends into its subtree.
        TreeNode treeNode = root.getTreeNode(id, 20);
        if (treeNode != null)
        {
            List<TreeNode> children = treeNode.getChildren();
            if (children != null)
            {
                for (TreeNode child : children)
                {
                    String temp = findMatchChild(child, child.getId(), searchResult);
                    if (temp != null)
                        return temp;
                }
            }
        }
        return null;
    }

    @Override
    protected void setHyperLink(Long viewId)
    {
        TreeEntryGrid treeEntryGrid = (TreeEntryGrid)this.getControl("treeentryentity");
        // Only BudgetPeriod dimensions get their number column rendered as hyperlinks.
        if ("BudgetPeriod".equals(dimInfo.getDimension().getNumber()))
        {
            treeEntryGrid.setColumnProperty("number", "ln", Boolean.TRUE);
        }
    }

    /**
     * 递归左侧树，根据关键字搜索符合的成员
     *
     * @param searchResult
     *            搜索结果
     * @param root
     *            搜索树根节点
     * @param text
     *            搜索关键字
     */
    private void getSearchResult(List<String> searchResult, TreeNode root, String text)
    {
        if (searchResult == null || root == null)
            return;
        String id = root.getId();
        // The data map carries the fields copied from the query row; number or name may be empty,
        // and such values are skipped rather than matched.
        Map<String, Object> data = (HashMap<String, Object>)root.getData();
        String _number = (String)data.get("number");
        String _name = (String)data.get("name");
        // && binds tighter than ||, so a member matches when either its number or its name
        // contains the text.
        if (StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text)
            || StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text))
        {
            searchResult.add(id);
        }
        List<TreeNode> children = root.getChildren();
        if (children != null)
        {
            for (TreeNode child : children)
                getSearchResult(searchResult, child, text);
        }
    }

    /**
     * 展开一行节点
     *
     * @param row
     *            行号
     * @param treeEntry
     *            树形分录控件
     */
    private void expendOneEvevt(int row, TreeEntryGrid treeEntry)
    {
        // A synthetic node event carrying the row key is passed to queryTreeNodeChildren, loading
        // that row's children the same way a user expansion does.
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        queryTreeNodeChildren(treeNodeEvent);
    }

    /**
     * 更新期间成员的内外部状态
     *
     * @param evt
     *            关闭回调事件
     */
    private void updatePeriodStatus(ClosedCallBackEvent evt)
    {
        Object returnData = evt.getReturnData();
        if (returnData == null)
            return;
        dimInfo = getDimManagerInfo();
        // The dialog returns a JSON array of period statuses; those entries are removed from the
        // model's status list, and the button is hidden once none remain.
        List<String> list = SerializationUtils.fromJsonString(returnData.toString(), List.class);
        List<String> periodStatus = dimInfo.getModel().getPeriodStatus();
        periodStatus.removeAll(list);
        if (periodStatus.size() == 0)
        {
            this.getView().setVisible(Boolean.FALSE, new String[] {"btn_addperiod" });
        }
        // Writing dimInfo back to the cache keeps the changed status list for later requests,
        // including the refreshMember call that follows in closedCallBack.
        cacheDimManagerInfo();
    }

}
