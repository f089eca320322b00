/*
 * Drives a dimension management page with three areas: a view tree, a paged list of view members,
 * and a tree grid of members for one view. Clicking a view-tree node either refreshes the paged
 * list for a group or reloads the member grid for a view. For the dimensions that isLoadLimit
 * selects, the member grid loads at most getLimitCount() siblings at a time. A placeholder row
 * with a negative id stands for the rest, and loadLimit, loadLimitSearch and loadExpandedNode use
 * it to fetch more rows, place search targets and restore expanded branches. Requests share state
 * only through page-cache keys such as currentNodeKey, tag, oldNodeKey, switchNodeKey, selectnode
 * plus a view id, searchResult, currentFocus, treeTarget and hasPermIds. Search works on
 * serialized dimension and view trees and on a full member query, and the up/down buttons step
 * through the cached results.
 */
package kd.epm.eb.formplugin.dimension;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.events.CreateListColumnsListener;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.business.quote.CheckQuote;
import kd.epm.eb.business.quote.MemberQuote;
import kd.epm.eb.business.quote.QuoteBuilder;
import kd.epm.eb.business.quote.QuoteCheckResult;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.TreeEntryEntityUtils;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.entity.property.CustomPropertyUtils;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.DimShowPropertyEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSelectFields;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewGroupTypeEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSelectFieldsEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewShowProperyEnum;
import kd.epm.eb.common.enums.memberQuote.MemberTypeEnum;
import kd.epm.eb.common.permission.FunPermissionHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.cube.dimension.entitys.DimManagerInfo;
import kd.epm.eb.formplugin.customtree.CustomTreeBuilder;
import kd.epm.eb.formplugin.customtree.CustomTreeEvent;
import kd.epm.eb.formplugin.customtree.model.Node;
import kd.epm.eb.formplugin.customtree.model.NodeTag;
import kd.epm.eb.formplugin.customtree.model.TreeConfig;
import kd.epm.eb.formplugin.customtree.model.TreeModel;
import kd.epm.eb.olap.service.view.ViewGroupManager;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.NotNull;

/**
 * Registers itself with the paged list as data provider, filter and column listener, so
 * group-level browsing gets its filters, row post-processing and hidden columns from this class.
 */
public class DimensionManagerList extends BaseDimensionManager implements CreateListDataProviderListener, SetFilterListener, CreateListColumnsListener {

    /**
     * 左 - 维度分析视图树
     */
    private static final String SPLIT_OUTSIDE = "splitcontainer_outside";
    /**
     * Inner split container; setSplitVisible passes its flag straight to hidePanel for the left
     * panel of the container named here.
     */
    private static final String SPLIT_INSIDE = "splitcontainer_inside";

    /**
     * 搜索控件
     */
    private static final String SEARCH_DIMENSION = "searchdim";
    /**
     * Enter on searchdim or searchview goes to searchDimAndView; Enter on any other search
     * control, including searchmember, goes to searchMember.
     */
    private static final String SEARCH_VIEW = "searchview";
    private static final String SEARCH_MEMBER = "searchmember";

    /**
     * Previous/next button keys; click sends the dimension and view keys to
     * dimAndViewSearchOperate and the member keys to memberSearchOperate, and each one moves
     * through the cached searchResult list.
     */
    private static final String DIM_PREVIOUS = "updim";
    private static final String VIEW_PREVIOUS = "upview";
    private static final String MEMBER_PREVIOUS = "upmember";
    private static final String DIM_DOWN = "downdim";
    private static final String VIEW_DOWN = "downview";
    private static final String MEMBER_DOWN = "downmember";

    /**
     * Page-cache key for the Base64-serialized TreeNode root built by initViewTree;
     * searchDimAndView and dimAndViewSearchOperate deserialize it instead of querying again.
     */
    public static final String CACHE_VIEWTREE = "viewTreeCache";

    public static final String TREEENTRYENTITY = "treeentryentity";
    public static final String BILLLISTAP = "billlistap";

    /**
     * 搜索后的目标对象，方法是view还是member
     */
    private static final String CACHE_SEARCHTARGET = "treeTarget";

    /**
     * 刷新分页列表时清空原有过滤条件的标记
     */
    private static final String BILLLISTAP_CLEAR_FILTERS = "BILLLISTAP_CLEAR_FILTERS";


    /**
     * Filled lazily by getLimitCount; loadExpandedNode raises it for a while and puts the old
     * value back in a finally block, so other code reads the raised value only during that call.
     */
    public Integer limitCount = null;

    /**
     * Resolves the page size once per plugin instance from the default value of the
     * dimmanagerlimitsize field of eb_global_param. A missing value, a value below 5, or an
     * exception while reading all fall back to 1000. For example, a configured 3 gives 1000 and a
     * configured 200 gives 200.
     */
    public Integer getLimitCount() {
        if (limitCount == null) {
            try {
                limitCount = (Integer) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dimmanagerlimitsize", () -> 1000);
                // The lower bound keeps the capped queries useful, since they ask for
                // getLimitCount() + 1 or + 2 rows and a tiny page would be mostly placeholder.
                if (limitCount == null || limitCount < 5) {
                    limitCount = 1000;
                }
            } catch (Exception ignore) {
                // The read failure is logged and swallowed so that the tree still loads with the
                // default page size.
                log.warn(ignore);
                limitCount = 1000;
            }
        }
        return limitCount;
    }

    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        // Base initialization runs first so the base class's own listeners are in place before
        // this class adds more.
        super.initialize();

        //视图树
        TreeView viewTree = getControl("viewtree");
        // View-tree node clicks reach viewTreeNodeClick, which records the clicked view on
        // dimInfo.
        viewTree.addTreeNodeClickListener(this);

        //视图分页按钮
        BillList billList = getControl(BILLLISTAP);
        // Every refresh of the paged list first calls setFilter, then createListColumns and
        // createListDataProvider, so all three shape what the list shows.
        billList.addSetFilterListener(this);
        billList.addCreateListDataProviderListener(this);
        billList.addCreateListColumnsListener(this);

        // Hyperlink cells of the paged list go to hyperLinkClick, where memberref opens the
        // relation dialog.
        billList.addHyperClickListener(this);
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Only the navigation keys are handled in click below; the remaining buttons registered
        // here are left to the base class through super.click.
        addClickListeners("btn_addview", "btn_editview", "btn_copyview", "btn_delview",
                DIM_PREVIOUS, VIEW_PREVIOUS,
                DIM_DOWN, VIEW_DOWN,
                MEMBER_PREVIOUS, MEMBER_DOWN,
                "btn_batchmodify", "btn_cut", "btn_paste","btn_customproperty",
                "btn_bailorg");

        Search searchDim = this.getControl(SEARCH_DIMENSION);
        searchDim.addEnterListener(this);

        Search searchView = this.getControl(SEARCH_VIEW);
        searchView.addEnterListener(this);

        Search searchMember = this.getControl(SEARCH_MEMBER);
        searchMember.addEnterListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        try {
            super.afterCreateNewData(e);

            // A datasetDimId parameter means the page was opened for one dimension; the view tree
            // then stays visible only for dimensions listed in View.NoViewDimNums.
            Object datasetDimId = super.getView().getFormShowParameter().getCustomParam("datasetDimId");
            if (datasetDimId != null) {  //有数据集
                Dimension dimension = getIModelCacheHelper().getDimension(IDUtils.toLong(datasetDimId));
                // For any other dimension, and also when no datasetDimId is given, hideViewTree
                // runs and the member grid is hidden.
                if (!View.NoViewDimNums.contains(dimension.getNumber())) {
                    hideViewTree();
                    this.getView().setVisible(Boolean.FALSE, TREEENTRYENTITY);
                }
            } else {
                hideViewTree();
                this.getView().setVisible(Boolean.FALSE, TREEENTRYENTITY);
            }
        } catch (KDBizException ex) {
            // Business exceptions pass through unchanged; any other exception is logged and
            // replaced by a localized KDBizException that carries the request trace id. Every
            // event handler in this class that catches exceptions uses the same pattern.
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Handles three cell links. memberref in the paged list opens the relation dialog for the
     * focused row. memberref1 opens it for the member selected in the grid. number on a
     * placeholder row loads the next batch. Any other link falls back to the base class.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        try {
            // Read before branching because a negative id marks a placeholder row: setLimitObject
            // stores the negated id of the last loaded sibling there.
            Long selectId = getSelectMemberId();
            String fieldName = evt.getFieldName();
            //点击列表查看关系
            if ("memberref".equals(fieldName)) {
                // The focused row's primary key is an eb_viewmember id, so the member is loaded
                // from that entity to obtain its number and view.
                BillList billList = (BillList) evt.getSource();
                Long focusRowPkId = (Long) billList.getFocusRowPkId();

                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(focusRowPkId, "eb_viewmember");
                showMemberRelation(dynamicObject.getString("number"), dynamicObject.getLong("view.id"));
                //成员
            } else if ("memberref1".equals(fieldName)) {
                // dimInfo is refreshed and setMemberId is called before the member's number and
                // view id are read.
                dimInfo = this.getDimManagerInfo();
                setMemberId();
                showMemberRelation(dimInfo.getMember().getNumber(), dimInfo.getViewId());
                //模拟懒加载
            } else if (selectId < 0 && "number".equals(fieldName)) {
                // The placeholder row is replaced by the next page of siblings; insertid is null,
                // so loadLimit works out the anchor row itself.
                this.loadLimit(evt.getRowIndex(), null);
            } else {
                super.hyperLinkClick(evt);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Orders two members by level, then dseq, then number, with a null object sorting first.
     * loadLimitSearch uses it to decide where an unloaded member falls among rows that are already
     * shown.
     */
    private int compare(DynamicObject dseqobj, DynamicObject thisobj) {
        if (dseqobj == null && thisobj == null) {
            return 0;
        }
        if (dseqobj == null) {
            return -1;
        }
        if (thisobj == null) {
            return 1;
        }
        // Level is compared before dseq, so a shallower member always sorts ahead of a deeper one
        // whatever its dseq.
        int result = ConvertUtils.compareValue(dseqobj.getInt("level"), thisobj.getInt("level"));
        if (result != 0) {
            return result;
        }
        result = ConvertUtils.compareValue(dseqobj.getInt("dseq"), thisobj.getInt("dseq"));
        if (result != 0) {
            return result;
        }
        return ConvertUtils.compareValue(dseqobj.getString("number"), thisobj.getString("number"));
    }

    /**
     * Inserts one member that is not yet loaded into a capped branch and returns its new row, or
     * -1. It scans below parentRow for the placeholder of parentId and uses that placeholder's
     * negated id to find the last loaded sibling. It then moves forward past rows that sort before
     * the target and calls loadLimit in single-insert mode.
     */
    private int loadLimitSearch(int parentRow, Long id, Long parentId) {
        // Ordering fields of the target come from the cache; an unknown id ends the search with -1
        // before any row is scanned.
        DynamicObject dseqobj = BusinessDataServiceHelper.loadSingleFromCache(id, getEntityNumber(dimInfo), "dseq,level,number,parent.id");
        if (dseqobj == null) {
            return -1;
        }
        // idIndex maps each scanned row's id (as a string) to its row, so a placeholder can find
        // the row of the sibling whose id it negates.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
         /*
          *用于记录父id和出现的左树行号 id为负的parentId不唯一时，需要记录最大的
          */
        Map<String, Integer> idIndex = new HashMap<>(16);
        //最后一个父id出现行
        int clickRowIndex = -1;
        //对应最后一个父行号的idIndex
        int matchIndex = -1;
        // pids collects parentId plus every descendant met so far, so that placeholders of nested
        // expanded branches do not end the scan early.
        Set<Long> pids = new HashSet<>(16);
        pids.add(parentId);
        // The scan starts below the parent row and stops at the first placeholder that belongs to
        // parentId, or at the last row of the grid.
        for (int rowIndex = parentRow + 1; rowIndex < entryEntity.size(); rowIndex++) {
            DynamicObject thisRow = entryEntity.get(rowIndex);
            idIndex.put(String.valueOf(thisRow.getLong("id")), rowIndex);
            //id为负表示懒加载的占位行
            if (thisRow.getLong("id") < 0) {
                //得包含父id或者子id出现过
                if (!IDUtils.equals(thisRow.getLong("pid"), parentId) && !pids.contains(thisRow.getLong("pid"))) {
                    // A placeholder whose pid is neither parentId nor a collected descendant means
                    // the scan has left the parent's block without finding its placeholder.
                    return -1;
                }
                //遍历到最后的父行出现，则忽略以后的中断出现，直接以最后的父行为准
                if (IDUtils.equals(thisRow.getLong("pid"), parentId) || rowIndex == entryEntity.size() - 1) {
                    // Reaching the last row also stops the scan, so a trailing placeholder of a
                    // descendant is used as the end of the block.
                    clickRowIndex = rowIndex;
                    // Example: a placeholder with id -345 and pid 10 says the last loaded child of
                    // 10 has id 345; if idIndex maps "345" to row 7, matchIndex becomes 7.
                    if (idIndex.containsKey(String.valueOf(0 - thisRow.getLong("id")))) {
                        matchIndex = idIndex.get(String.valueOf(0 - thisRow.getLong("id")));
                    }
                    break;
                }
            } else if (pids.contains(thisRow.get("pid"))) {
                // A regular row whose parent was already collected is a deeper descendant; its id
                // is added so its own placeholders are accepted later.
                pids.add(thisRow.getLong("id"));
            }
        }
        //没有父行号
        if (clickRowIndex < 0 || matchIndex < 0) {
            // Both the end of the block and the anchor sibling are needed; without either, there
            // is no known place to insert.
            return -1;
        }
        // The insert row starts at the last loaded sibling and moves forward over each row that
        // sorts at or before the target, stopping at the first row that sorts after it.
        int insertRowIndex = matchIndex;
        // 上一个父行号和当前父行号之间行里的dseq,level比较，
        for (int rowIndex = matchIndex + 1; rowIndex < clickRowIndex; rowIndex++) {
            DynamicObject thisRow = entryEntity.get(rowIndex);
            // Every row between the anchor and the placeholder is loaded from the cache with the
            // same four fields so compare sees the same data for both sides.
            DynamicObject thisObj = BusinessDataServiceHelper.loadSingleFromCache(thisRow.getLong("id"), getEntityNumber(dimInfo), "dseq,level,number,parent.id");
            if (compare(dseqobj, thisObj) < 0) {
                break;
            }
            insertRowIndex = rowIndex;
        }
        // loadLimit inserts the single member after insertRowIndex; the grid is scanned again
        // because rows have moved.
        loadLimit(insertRowIndex, id);
        return getEntryEntityRow(id);
    }

    /**
     * Two modes. With insertid null, rowKey is a placeholder: the next limit+1 siblings after the
     * last loaded one are queried, then either the placeholder is removed or it now points at the
     * new last row. With insertid set, only that member is queried and inserted after rowKey,
     * under rowKey's parent.
     */
    private void loadLimit(int rowKey, Long insertid) {
        dimInfo = this.getDimManagerInfo();
        // Row 0 is the tree root and is never a placeholder; dimensions that isVirtual rejects are
        // left unchanged.
        if (rowKey <= 0 || !isVirtual(dimInfo)) {
            return;
        }
        DynamicObject thisObj = getModel().getEntryRowEntity(TREEENTRYENTITY, rowKey);
        // In single-insert mode the new row goes straight after rowKey; in placeholder mode the
        // loop below replaces this with the anchor row.
        int insertRow = rowKey;
        if (insertid == null) {
            // Searches upward for the row whose id plus the placeholder id is zero. Example:
            // placeholder -345 at row 12 and id 345 at row 9 give insertRow 9.
            for (int rowIndex = rowKey - 1; rowIndex > 0; rowIndex--) {
                if (thisObj.getLong("id") + getModel().getEntryRowEntity(TREEENTRYENTITY, rowIndex).getLong("id") == 0) {
                    insertRow = rowIndex;
                    break;
                }
            }
        }
        // The parent for every inserted row is the pid of rowKey's row, that is, the placeholder's
        // parent or the parent of the row the member goes after.
        long parentId = thisObj.getLong("pid");
        // qid is the anchor member: in placeholder mode it is the negated placeholder id,
        // otherwise the member being inserted.
        Long qid = insertid;
        if (insertid == null) {
            qid = 0L - thisObj.getLong("id");
        }
        // The anchor's ordering fields decide which siblings come after it; if the anchor no
        // longer exists, nothing changes.
        DynamicObject dseqobj = QueryServiceHelper.queryOne(getEntityNumber(dimInfo), "dseq,level,number,parent", new QFilter("id", "=", qid).toArray());
        if (dseqobj == null) {
            return;
        }
        int level = dseqobj.getInt("level");
        //如果不为同父，则只查询
        boolean isLeve2 = level == 2 || parentId != dseqobj.getLong("parent");

        DynamicObjectCollection _members = null;
        // Placeholder mode pages forward from the anchor; a throwaway parent object carrying only
        // parentId is enough for getQueryChildrenBuilder.
        if (insertid == null) {
            int dseq = dseqobj.getInt("dseq");
            DynamicObject parent = BusinessDataServiceHelper.newDynamicObject(getEntityNumber(dimInfo));
            parent.set("id", parentId);
            QFBuilder builder = getLimitBuilder(dseqobj, dseq, level, parent, isLeve2);

            // One row more than the limit is asked for, so that the extra row shows whether still
            // more siblings remain.
            _members = QueryServiceHelper.query(getEntityNumber(dimInfo), getSelectFields(dimInfo), builder.toArray(), isLeve2 ? getMemberTreeOrderBy() : "dseq,number", getLimitCount() + 1);
        } else {
            QFBuilder builder = new QFBuilder("id", "=", insertid);
            // Single-insert mode asks for exactly one row by id.
            _members = QueryServiceHelper.query(getEntityNumber(dimInfo), getSelectFields(dimInfo), builder.toArray(), isLeve2 ? getMemberTreeOrderBy() : "dseq,number", 1);
        }

        // Keyed by the reloaded member id, holding grid rows that were under it; they are
        // reinserted below it after the batch insert so expanded subtrees survive.
        LinkedHashMap<Long, DynamicObjectCollection> childs = new LinkedHashMap<>(16);
        if (_members != null && !_members.isEmpty()) {
            // A full page means more rows remain. Example with limit 1000: 1001 rows arrive, the
            // 1001st is dropped, and the placeholder id becomes minus the id of row 1000.
            if (_members.size() > getLimitCount() && getLimitCount() > 0) {
                _members.remove(_members.size() - 1);
                thisObj.set("id", 0 - _members.get(_members.size() - 1).getLong("id"));
            } else if (insertid == null) {
                // A short page means the branch is complete, so the placeholder row is deleted;
                // this happens only in placeholder mode.
                this.getModel().deleteEntryRow(TREEENTRYENTITY, rowKey);
            }
            if (insertid == null) {
                // Siblings fetched by this page may already be shown below the anchor, for example
                // after an earlier loadLimitSearch; they and their descendants are removed here so
                // the batch insert does not add them twice.
                Set<Long> ids = new HashSet<>(_members.size());
                _members.forEach(f -> ids.add(f.getLong("id")));
                List<Integer> removeIndexes = new ArrayList<>(16);
                DynamicObjectCollection entries = getModel().getEntryEntity(TREEENTRYENTITY);
                //数据 行号 ：id ： pid  保存id,和当前行的子行数据
                Map<Long, Long> removeParentIds = new HashMap<>(16);
                // The walk stops at the first row that is not a fetched sibling, not under one,
                // and not a child of parentId.
                for (int rowIndex = insertRow + 1; rowIndex < entries.size(); rowIndex++) {
                    DynamicObject obj = entries.get(rowIndex);
                    if (ids.contains(obj.getLong("id"))) {
                        removeIndexes.add(rowIndex);
                        removeParentIds.put(obj.getLong("id"), obj.getLong("id"));
                    } else if (removeParentIds.containsKey(obj.getLong("pid"))) {
                        removeIndexes.add(rowIndex);
                        Long pid = removeParentIds.get(obj.getLong("pid"));
                        removeParentIds.put(obj.getLong("id"), pid);
                        childs.computeIfAbsent(pid, f -> new DynamicObjectCollection()).add(obj);
                    } else if (!IDUtils.equals(parentId, entries.get(rowIndex).getLong("pid"))) {
                        break;
                    }
                }
                // Rows are deleted from the highest index down so the indexes still to delete keep
                // pointing at the same rows.
                for (int i = removeIndexes.size() - 1; i >= 0; i--) {
                    getModel().deleteEntryRow(TREEENTRYENTITY, removeIndexes.get(i));
                }
            }
        }
        // An empty array is used when the query returned null, so the later insert calls still
        // receive an array.
        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        reGetMember(members, getSelectFields(dimInfo));
        // The anchor row's group flag is read before the batch insert and written back after it,
        // so the anchor row keeps its flag.
        boolean isGroup = getModel().getEntryRowEntity(TREEENTRYENTITY, insertRow).getBoolean("isgroupnode");
        // New rows go in after insertRow with parentId as their parent and the properties chosen
        // by getProperties.
        TreeEntryEntityUtils.batchInsertTreeEntryRows(getModel(), members, getProperties(dimInfo), insertRow, parentId, dimInfo.getDimension().getNumber());
        getModel().getEntryRowEntity(TREEENTRYENTITY, insertRow).set("isgroupnode", isGroup);
        EntryProp entryProp = (EntryProp) getModel().getProperty(TREEENTRYENTITY);
        // Saved subtrees go back under their reloaded ancestors; an ancestor that no longer has a
        // row is skipped and its saved rows are not inserted.
        for (Map.Entry<Long, DynamicObjectCollection> ce : childs.entrySet()) {
            int rowIndex = getEntryEntityRow(ce.getKey());
            if (rowIndex < 0) {
                continue;
            }
            getModel().batchInsertEntryRow(entryProp, rowIndex, ce.getValue());
        }
        TreeEntryGrid treeEntry = this.getControl(TREEENTRYENTITY);
        // When the page cache holds a non-empty expandAll value, the grid view is not refreshed
        // here.
        String expandAll = this.getPageCache().get("expandAll");
        if (StringUtils.isEmpty(expandAll)) {
            getView().updateView(TREEENTRYENTITY);
        }
        // The model cache is updated before the placeholder's row is selected again.
        getModel().updateCache();
        this.selectRows(treeEntry, rowKey);
    }

    /**
     * Builds the filter for members that come after the anchor in tree order: a higher dseq, or an
     * equal dseq with a greater number, at the anchor's level. For the flat level-2 query, any
     * deeper level is added with or.
     */
    protected QFBuilder getLimitBuilder(DynamicObject dseqobj, int dseq, int level, DynamicObject parent, boolean isLeve2) {
        QFBuilder builder = null;
        if (isLeve2) {
            // Without a view on dimInfo, view id 0 is passed to the view-level builder.
            long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0;
            builder = getQueryMemberBuilderV2(dimInfo, viewId, true);
        } else {
            builder = getQueryChildrenBuilder(dimInfo, parent);
        }
        // Example: anchor dseq 7, number A10, level 3 gives (dseq > 7 or (dseq = 7 and number >
        // A10)) and level = 3.
        QFilter filter = new QFilter("dseq", ">", dseq);
        QFilter filter1 = new QFilter("dseq", "=", dseq);
        filter1.and("number", ">", dseqobj.getString("number"));
        filter = filter.or(filter1);
        filter = filter.and("level", "=", level);
        // The flat view query also returns deeper members, so they are let through with an or on
        // level greater than the anchor's.
        if (isLeve2) {
            filter = filter.or("level", ">", level);
        }
        builder.add(filter);
        return builder;
    }

    /**
     * 查看关系弹窗
     */
    private void showMemberRelation(String number, Long view) {
        // Opens eb_viewmember_ref as a modal form for one member number within a view. The page id
        // is built from the current page id, and the dialog's result comes back through
        // closedCallBack under closeMemberRelation.
        Map<String, Object> openParameter = new HashMap<>();
        openParameter.put("formId", "eb_viewmember_ref");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
        showParameter.setCustomParam("model", getModelId());
        showParameter.setCustomParam("dimension", getDimManagerInfo().getDimensionId());
        showParameter.setCustomParam("view", view);
        showParameter.setCustomParam("number", number);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // A fixed suffix gives the same page id for every relation dialog opened from this page.
        showParameter.setPageId(getView().getPageId() + "_" + "eb_viewmember_ref");
        showParameter.setCloseCallBack(new CloseCallBack(this, "closeMemberRelation"));
        getView().showForm(showParameter);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // Delegates to the base class; only the exception wrapping is added here.
        try {
            super.itemClick(evt);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }

    @Override
    public void click(EventObject evt) {
        try {
            super.click(evt);

            // The base click runs first; only the previous/next keys are handled in this method.
            Control source = (Control) evt.getSource();
            String clickKey = source.getKey();

            // Dimension and view navigation share a method that checks the cached search target;
            // member navigation is kept apart because it may need to expand branches.
            switch (clickKey) {
                case DIM_PREVIOUS:
                case VIEW_PREVIOUS:
                case DIM_DOWN:
                case VIEW_DOWN:
                    dimAndViewSearchOperate(clickKey);
                    break;
                case MEMBER_PREVIOUS:
                case MEMBER_DOWN:
                    memberSearchOperate(clickKey);
                    break;
                default:
                    break;
            }

            // dimInfo is written back to the page cache after every click so the next request sees
            // any change made by the handlers.
            this.cacheDimManagerInfo();
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Adds nothing to the base F7 handling.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        super.beforeF7Select(evt);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        try {
            super.closedCallBack(evt);

            String actionId = evt.getActionId();
            // After any view or view-group dialog closes, the view tree is rebuilt from the
            // database.
            switch (actionId) {
                case "addView":
                case "editView":
                case "addViewGroup":
                case "editViewCloseBack":
                case "addViewCloseBack":
                    initViewTree();
                    break;
                case "closeMemberRelation":
                    // The relation dialog returns a map with tarviewid and tarid; when the user
                    // closed it without choosing, nothing changes.
                    Object returnData = evt.getReturnData();
                    if (returnData != null) {
                        Long tarviewid = (Long) ((Map) returnData).get("tarviewid");
                        // The target view becomes the current node before the tree rebuild, so
                        // initViewTree highlights it.
                        this.getPageCache().put("currentNodeKey", tarviewid.toString());
                        Long tarid = (Long) ((Map) returnData).get("tarid");
                        // The view tree is rebuilt, the member grid is shown, and the member tree
                        // of the target view is loaded with tarid, which expands the target's
                        // ancestors and selects it.
                        refreshViewTree();
                        viewNodeVisible();
                        initMemberTreeV2(tarviewid.toString(), tarid);
                    }
                    break;
                default:
                    break;
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        try {
            super.confirmCallBack(evt);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Process, Scenario, Account, Period and Year numbers, returned by getHideDims.
     */
    public static final Set<String> hideDims = new HashSet<>();
    /**
     * Public copies of the DimensionViewConstant lists, assigned once in the static block.
     */
    public static final List<String> CHANGETYPE_VIEW_PRESET_LEVEL_ONE;
    public static final List<String> CHANGETYPE_VIEW_ALL_PRESET;
    public static final List<String> INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE;
    public static final List<String> INTERNALCOMPANY_VIEW_ALL_PRESET;

    static {
        hideDims.add(SysDimensionEnum.Process.getNumber());
        hideDims.add(SysDimensionEnum.Scenario.getNumber());
        hideDims.add(SysDimensionEnum.Account.getNumber());
        hideDims.add(SysDimensionEnum.Period.getNumber());
        hideDims.add(SysDimensionEnum.Year.getNumber());
        CHANGETYPE_VIEW_PRESET_LEVEL_ONE = DimensionViewConstant.CHANGETYPE_VIEW_PRESET_LEVEL_ONE;
        CHANGETYPE_VIEW_ALL_PRESET = DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET;
        INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE = DimensionViewConstant.INTERNALCOMPANY_VIEW_PRESET_LEVEL_ONE;
        INTERNALCOMPANY_VIEW_ALL_PRESET = DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET;
    }

    @Override
    protected Set<String> getHideDims() {
        return DimensionManagerList.hideDims;
    }

    /**
     * Builds the view tree passing EnumTime.A; in initViewTree that value is only written to the
     * log.
     */
    public void initViewTree() {
        this.initViewTree(EnumTime.A);
    }

    /**
     * Same build passing EnumTime.C, used after the relation dialog returns a target view.
     */
    public void refreshViewTree() {
        this.initViewTree(EnumTime.C);
    }

    /**
     * Converts the TreeNode tree from getViewTreeRootV2 into custom-tree nodes for groups, folders
     * and views, picks the current node and its tag, saves both to the page cache and sends one
     * rebuild event. The current node is the cached currentNodeKey, or the first group when none
     * is cached.
     */
    protected void initViewTree(EnumTime clickTime) {
        log.info("initViewTree - " + clickTime.name());
        dimInfo = this.getDimManagerInfo();
        // The root is also serialized into the page cache on the next line so that
        // searchDimAndView can search without another query.
        TreeNode root = getViewTreeRootV2(dimInfo);
        //缓存视图树信息，搜索用
        getPageCache().put(CACHE_VIEWTREE, SerializationUtils.serializeToBase64(root));
        // dimInfo is cached here because getViewTreeRootV2 reads it and later requests rely on the
        // same snapshot.
        this.cacheDimManagerInfo();

        TreeConfig treeConfig = new TreeConfig();
        treeConfig.setDefaultExpandAll(true);
        List<TreeNode> rootChildren = root.getChildren();

        // The root node gets an add-view-group operation.
        NodeTag rootTag = CustomTreeBuilder.createRootNodeTag();
        rootTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增视图分组", "DimensionManagerList_41",
                "epm-eb-formplugin", new Object[0]), "addViewGroup"));

        // Group nodes start with no operations.
        NodeTag groupTag = CustomTreeBuilder.createGroupNodeTag();

        //旧模型或非变动类型的系统维度允许在分组下新增
        if (!NewEbAppUtil.isNewEbModel(getModelId()) ||
                (!SysDimensionEnum.ChangeType.getNumber().equals(getDimManagerInfo().getDimension().getNumber()) && getDimManagerInfo().getDimension().isSysDimension())) {
            // Add-group and add-view operations on groups are given only for old models, or for
            // new-model system dimensions other than change type.
            groupTag.addOp(CustomTreeBuilder.groupAddOp(ResManager.loadKDString("新增视图分组", "DimensionManagerList_41",
                    "epm-eb-formplugin", new Object[0]), "addViewGroup"));
            groupTag.addOp(CustomTreeBuilder.leafAddOp(ResManager.loadKDString("新增视图", "DimensionManagerList_40",
                    "epm-eb-formplugin", new Object[0]), "addView"));
        }


        // Folder nodes only allow adding a view.
        NodeTag dirTag = CustomTreeBuilder.createGroupNodeTag();
        dirTag.addOp(CustomTreeBuilder.leafAddOp(ResManager.loadKDString("新增视图", "DimensionManagerList_40",
                "epm-eb-formplugin", new Object[0]), "addView"));

        // View leaves keep the default leaf operations of CustomTreeBuilder.
        NodeTag viewTag = CustomTreeBuilder.createLeafNodeTag();

        treeConfig.setTag(CustomTreeBuilder.buildDefaultTagMap(rootTag, groupTag, viewTag,dirTag));

        // tag starts as group and changes only when the cached key matches a folder or a view; it
        // tells refreshListOrViewMember whether to show the list or the member grid.
        String currentNodeKey = this.getPageCache().get("currentNodeKey");
        String tag = "group";
        Node rootNode = CustomTreeBuilder.createRootNode(root.getId(), "0", root.getText());

        // Every top-level child of the root is a group node, whether or not it has children.
        for (TreeNode group : rootChildren) {
            List<TreeNode> groupChildren = group.getChildren();
            boolean hasChild = CollectionUtils.isNotEmpty(groupChildren);
            Node groupNode = CustomTreeBuilder.createGroupNode(group.getId(), rootNode.getId(), group.getText(), !hasChild);
            rootNode.addChild(groupNode);
            // With no cached key, the first group becomes current and its tag is group.
            if (currentNodeKey == null) {
                tag = "group";
                currentNodeKey = group.getId();
            } else if (group.getId().equals(currentNodeKey)) {
                tag = "group";
            }

            if (hasChild) {

                for (TreeNode dir : groupChildren) {

                    // Type 2 marks a folder; getViewTreeRootV2 copies the type from the view-group
                    // record, and views carry no type.
                    if ("2".equals(dir.getType())) { // 文件夹情况
                        if (dir.getId().equals(currentNodeKey)) {
                            tag = "dir";
                        }
                        List<TreeNode> dirChildren = dir.getChildren();
                        boolean dirHasChild = CollectionUtils.isNotEmpty(dirChildren);
                        Node dirNode = CustomTreeBuilder.createDirNode(dir.getId(), groupNode.getId(), dir.getText(), !dirHasChild);
                        groupNode.addChild(dirNode);

                        if (dirHasChild) {
                            for (TreeNode view : dirChildren) {
                                if (view.getId().equals(currentNodeKey)) {
                                    tag = "view";
                                }
                                Node viewNode = CustomTreeBuilder.createLeafNode(view.getId(), dir.getId(), view.getText());
                                dirNode.addChild(viewNode);
                            }
                        }

                    } else {

                        // Children of a group that are not folders are views placed directly under
                        // the group.
                        if (dir.getId().equals(currentNodeKey)) {
                            tag = "view";
                        }
                        Node viewNode = CustomTreeBuilder.createLeafNode(dir.getId(), groupNode.getId(), dir.getText());
                        groupNode.addChild(viewNode);
                    }



                }
            }

        }
        // The chosen key and tag are written to the page cache and the tree config together, so
        // the client highlight and the server state agree.
        treeConfig.setCurrentNodeKey(currentNodeKey);
        getPageCache().put("tag", tag);
        getPageCache().put("currentNodeKey", currentNodeKey);

        TreeModel treeModel = new TreeModel();
        // Only the root's children are sent, so the root itself is never shown.
        treeModel.setData(rootNode.getChildren());
        treeModel.setConfig(treeConfig);
        // The tree is not updated in place: each call sends one rebuild event with the full model.
        CustomTreeEvent.getInstance().sendRebuild(this.getView(), treeModel);
    }

    /**
     * Handles events from the custom view tree: nodeClick, addView, editView, delView,
     * addViewGroup and delViewGroup, each reading the clicked node from the data field of the JSON
     * arguments.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        try {
            String name = e.getEventName();
            String eventArgs = e.getEventArgs();
            if ("nodeClick".equals(name)) {
                // A node click clears the cut cache and the switchNodeKey entry before switching
                // nodes.
                clearCutCache();
                getPageCache().remove("switchNodeKey");
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    // The previous key is kept as oldNodeKey so refreshListOrViewMember can store
                    // the outgoing grid's rows under it.
                    getPageCache().put("oldNodeKey", getPageCache().get("currentNodeKey"));
                    //记录选中节点Key
                    getPageCache().put("currentNodeKey", node.getId());
                    getPageCache().put("tag", node.getTag());
                    refreshListOrViewMember(node.getId(), node.getTag(), true);
                }
            } else if ("addView".equals(name)) {
                String entiryNumber;
                // Permission is checked against the dimension manager form that matches the model
                // type; a result of 0 shows the no-permission message and stops.
                if (NewEbAppUtil.isNewEbModel(getModelId())) {
                    entiryNumber = "epm_dimensionmanager_nbg";
                } else {
                    entiryNumber = "epm_dimensionmanager";
                }
                int i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), this.getBizAppId(), entiryNumber, "47156aff000000ac");
                if (i == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common", new Object[0]));
                    return;
                }
                FormShowParameter showParameter = getFormShowParameterV2();
                showParameter.setCaption(ResManager.loadKDString("视图 - 新增", "DimensionManagerList_87",
                        "epm-eb-formplugin", new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, "addView"));

                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    // The clicked group's id is passed to the view form so the new view is created
                    // in that group.
                    showParameter.setCustomParam("viewGroup", node.getId());
                }
                getView().showForm(showParameter);
            } else if ("editView".equals(name)) {
                FormShowParameter showParameter = getFormShowParameterV2();
                showParameter.setStatus(OperationStatus.EDIT);
                showParameter.setCaption(ResManager.loadKDString("视图 - 修改", "DimensionManagerList_86",
                        "epm-eb-formplugin", new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, "editView"));
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    showParameter.setCustomParam("viewId", node.getId());
                }
                getView().showForm(showParameter);
            } else if ("delView".equals(name)) {
                // 删除视图
                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    // The node id is parsed as the view id; when checkDimQuote finds the view
                    // referenced, the delete stops after its message is shown.
                    long viewId = Long.parseLong(node.getId());
                    // When the view is not referenced, currentNodeKey is set to it so the delView
                    // action reads the view from the page cache.
                    if (this.checkDimQuote(viewId)) {
                        return;
                    }else {
                        getPageCache().put("currentNodeKey", node.getId());
                        executeAction("delView");
                    }
                }
            } else if ("addViewGroup".equals(name)) {

                // Adding a view group uses the same permission check as adding a view.
                String entiryNumber;
                if (NewEbAppUtil.isNewEbModel(getModelId())) {
                    entiryNumber = "epm_dimensionmanager_nbg";
                } else {
                    entiryNumber = "epm_dimensionmanager";
                }
                int i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), getModelId(), this.getBizAppId(), entiryNumber, "47156aff000000ac");
                if (i == 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前用户没有操作的权限。", "CubeExportApi_0", "epm-eb-common", new Object[0]));
                    return;
                }

                if (StringUtils.isNotEmpty(eventArgs)) {
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    getPageCache().put("currentNodeKey", node.getId());
                    // The parent group id and the DIM group type are stored in the page cache for
                    // the btn_addview action.
                    getPageCache().put("groupType", ViewGroupTypeEnum.DIM.getIndex());
                }
                executeAction("btn_addview");
            }else if("delViewGroup".equals(name)){

               if (StringUtils.isNotEmpty(eventArgs)) {
                    // The group to delete is passed through currentNodeKey, then the btn_delview
                    // action runs.
                    Node node = JSON.parseObject(eventArgs).getObject("data", Node.class);
                    getPageCache().put("currentNodeKey", node.getId());
                }
                executeAction("btn_delview");
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }


    /**
     * Does nothing for folders. For a group it shows the paged list and marks its filters for
     * reset. For a view it reloads the member grid and tries to restore expanded branches: capped
     * dimensions rebuild them from the saved rows of this view, other dimensions replay the grid's
     * expanded node ids.
     */
    @Override
    public void refreshListOrViewMember(String id, String tag, boolean switchview) {


        if ("dir".equals(tag)) {
            return;
        } else {
            // The outgoing grid rows are saved under oldNodeKey before anything else changes the
            // grid.
            DynamicObjectCollection oldobjs = getModel().getEntryEntity(TREEENTRYENTITY);
            cacheOldExpand(oldobjs, getPageCache().get("oldNodeKey"));
            if ("group".equals(tag)) {
                // Group mode hides the member grid and its panels and shows the list.
                getView().setVisible(false, TREEENTRYENTITY, "buttonpanel", "flexpanelap31");
                getView().setVisible(true, BILLLISTAP);
                // setFilter reads and removes this flag on the next list refresh, clearing filters
                // left from the previous group.
                CacheUtils.setBoolean(getPageCache(), BILLLISTAP_CLEAR_FILTERS, true);
                //刷新分页按钮
                initBillList();
            } else {

                TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
                // The focus row and expanded ids are read before the grid is rebuilt, because the
                // rebuild replaces all rows.
                int focusRowIndex = this.getModel().getEntryCurrentRowIndex(TREEENTRYENTITY);
                List<String> expandIds = treeEntry.getExpandNodes();
                if (expandIds == null) {
                    expandIds = new ArrayList<>();
                }
                Map<Long, ExpandNode> nodes = new LinkedHashMap<>(10);
                ExpandNode root = null;
                // Only capped dimensions keep a snapshot of rows, since their branches cannot be
                // reopened by simply expanding node ids.
                boolean isLoadLimit = isLoadLimit(this.getDimManagerInfo());
                if (isLoadLimit) {
                    if (switchview) {
                        // On a real view switch, the snapshot saved earlier for the target view
                        // replaces the current rows, and the target key is kept as switchNodeKey.
                        String curNodeId = this.getPageCache().get("currentNodeKey");
                        this.getPageCache().put("switchNodeKey", curNodeId);
                        String selectStr = this.getPageCache().get("selectnode" + curNodeId);
                        if (StringUtils.isNotEmpty(selectStr)) {
                            List<String> selectids = NewGzipUtils.unCompressFormBase64(selectStr);
                            oldobjs = new DynamicObjectCollection(oldobjs.getDynamicObjectType(), this.getModel().getDataEntityType().createInstance());
                            for (String str : selectids) {
                                // Each saved entry is id!pid. Example: 345!10 gives id 345 and pid
                                // 10; an entry with no ! gets pid 0.
                                String[] split = str.split("!");
                                DynamicObject obj = oldobjs.addNew();
                                obj.set("id", IDUtils.toLong(split[0]));
                                obj.set("pid", split.length > 1 ? IDUtils.toLong(split[1]) : 0L);
                            }
                        }
                    }
                    // buildNodes links the snapshot rows by pid and returns the first row as root.
                    root = buildNodes(nodes, oldobjs);
                }
                //clear old permids
                removeHasPermIds();
                // The cached permitted ids are dropped first so getHasPermIds queries again for
                // the new view, then the grid is shown and loaded.
                this.viewNodeVisible();
                initMemberTreeV2(id, null);
                treeEntry = getControl(TREEENTRYENTITY);
                List<Integer> rowIndexs = new ArrayList<>();
                if (isLoadLimit) {

                    // The new rows are indexed the same way, and loadExpandedNode reloads every
                    // snapshot branch that the fresh grid lacks.
                    if (root != null) {
                        Map<Long, ExpandNode> newNodes = new LinkedHashMap<>(10);
                        buildNodes(newNodes, this.getModel().getEntryEntity(TREEENTRYENTITY));
                        loadExpandedNode(root, newNodes);
                    }
                } else {
                    // The loop runs once per expanded id; each pass expands the first matching row
                    // not yet handled.
                    DynamicObjectCollection objs = null;
                    Set<String> _expandIdSet = new LinkedHashSet<>(expandIds);
                    // objs is set to null after each load so the next pass reads the grid again,
                    // because loading children moves the rows below.
                    for (int i = 0; i < _expandIdSet.size(); i++) {
                        int row = -1;
                        if (objs == null) {
                            objs = this.getModel().getEntryEntity(TREEENTRYENTITY);
                        }
                        for (int j = 0; j < objs.size(); j++) {
                            if (_expandIdSet.contains(objs.get(j).getString("id"))) {
                                row = j;
                                if (!rowIndexs.contains(row)) {
                                    rowIndexs.add(row);
                                    break;
                                } else {
                                    row = -1;
                                }
                            }
                        }
                        if (row >= 0) {
                            Map<String, Object> map = new HashMap<>();
                            map.put("rowkey", row);
                            map.put("id", objs.get(row).get("id"));
                            // Loading children for the row expands it on the server side; the row
                            // is expanded on the client afterward through expandOne.
                            treeEntry.loadChildrenData(map);
                            objs = null;
                        }
                    }
                }
                // When nothing was reopened, only the root row is expanded.
                if (kd.epm.eb.common.utils.CollectionUtils.isEmpty(rowIndexs)) {
                    treeEntry.expandOne(0);
                } else {
                    treeEntry.expandOne(rowIndexs.stream().mapToInt(Integer::intValue).toArray());
                }
                afterRefreshMemberExpandOne(treeEntry, focusRowIndex);
                this.clearCache();
            }
        }
    }

    /**
     * 缓存dim->view树的展开项，切换时加载旧值
     */
    private void cacheOldExpand(DynamicObjectCollection oldobjs, String oldNodeId) {
        // Saves the grid as compressed id!pid strings under selectnode plus the outgoing node id;
        // without a node id or rows nothing is saved.
        if (StringUtils.isNotEmpty(oldNodeId) && oldobjs != null) {
            List<String> selectids = new ArrayList<>();
            for (DynamicObject entity : oldobjs) {
                selectids.add(entity.getLong("id") + "!" + entity.getLong("pid"));
            }
            this.getPageCache().put("selectnode" + oldNodeId, NewGzipUtils.compressToBase64(selectids));
        }
    }

    /**
     * Indexes rows by id and attaches each to its parent by pid, in grid order; the first row is
     * returned as root. A later row with the same id replaces the earlier entry in the map.
     */
    protected ExpandNode buildNodes(Map<Long, ExpandNode> nodes, DynamicObjectCollection oldobjs) {
        ExpandNode root = null;
        if (oldobjs != null) {
            for (DynamicObject obj : oldobjs) {
                ExpandNode node = new ExpandNode();
                if (root == null) {
                    root = node;
                }
                node.setId(obj.getLong("id"));
                node.setPid(obj.getLong("pid"));
                nodes.put(node.getId(), node);
            }
            // Rows whose parent is not in the map stay detached and are reached only if another
            // path leads to them.
            for (ExpandNode node : nodes.values()) {
                ExpandNode parent = nodes.get(node.getPid());
                if (parent != null) {
                    parent.getChilds().add(node);
                }
            }
        }
        return root;
    }

    /**
     * Walks the saved snapshot recursively and reloads each branch of the new grid that the
     * snapshot shows as opened. It loads the first page of children or the next page after a
     * placeholder, then places the remaining saved children one by one with loadLimitSearch.
     */
    protected void loadExpandedNode(ExpandNode node, Map<Long, ExpandNode> newNodes) {
        if (node == null || node.getChilds().isEmpty()) {
            return;
        }
        ExpandNode newnode = newNodes.get(node.getId());
        // A snapshot node with no row in the new grid, or with no saved children, is skipped
        // together with its subtree.
        int rowKey = getEntryEntityRow(node.getId());
        if (rowKey < 0) {
            return;
        }
        if (newnode == null) {
            newnode = new ExpandNode();
            newnode.setId(node.getId());
        }
        // The page size is raised below and put back in the finally block, so only this branch's
        // queries use the larger size.
        int oldLimitCount = getLimitCount();
        try {
            // The count returned by calcLimitCount is used as the number of children to bring back
            // in one query.
            int oldloadcount = node.calcLimitCount();
            // 做懒加载
            if (newnode.getChilds().isEmpty()) {
                // With no children in the new grid, the limit is raised to at least that count and
                // the row's children are queried.
                limitCount = Math.max(limitCount, oldloadcount);
                TreeNodeEvent evt = new TreeNodeEvent(this.getControl(TREEENTRYENTITY));
                evt.setRowKey(rowKey);
                queryTreeNodeChildren(evt);
            } else if (newnode.getChilds().get(newnode.getChilds().size() - 1).getId() < 0) {
                // Example: saved count 1500 and 1001 new children, the last one a placeholder,
                // gives max(1000, 1500 - 1001 + 1) = 1000, so the next page loads 1000 more.
                limitCount = Math.max(limitCount, oldloadcount - newnode.getChilds().size() + 1);
                if (limitCount > 0) {
                    this.loadLimit(getEntryEntityRow(newnode.getChilds().get(newnode.getChilds().size() - 1).getId()), null);
                }
            }
            int parentrow = rowKey;
            // Saved children beyond that count that are still missing are placed individually
            // under this parent.
            for (int i = oldloadcount; i < node.getChilds().size(); i++) {
                Long id = node.getChilds().get(i).getId();
                int rowIndex = getEntryEntityRow(id);
                if (rowIndex < 0) {
                    this.loadLimitSearch(parentrow, id, node.getId());
                }
            }
        } finally {
            // Restores the configured page size even when a load throws.
            limitCount = oldLimitCount;
        }

        // Children are handled after their parent so their rows exist when they are looked up.
        for (ExpandNode child : node.getChilds()) {
            loadExpandedNode(child, newNodes);
        }
    }

    /**
     * Shows the member grid and its panels, hides the paged list, and sets the import and more
     * buttons. In a new model: custom dimensions hide import, change type hides more, other system
     * dimensions show both. In an old model change type hides both; the rest show both.
     */
    private void viewNodeVisible() {
        this.getView().setVisible(true, TREEENTRYENTITY, "buttonpanel", "flexpanelap31");
        // In a new model the custom-dimension and change-type branches each leave the other button
        // as it was.
        if (NewEbAppUtil.isNewEbModel(getModelId())) {
            if (!this.getDimManagerInfo().getDimension().isSysDimension()) {
                getView().setVisible(false, "btn_memberimport");
            } else if (SysDimensionEnum.ChangeType.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())) {
                this.getView().setVisible(false, "btn_more");
            } else {
                this.getView().setVisible(true, "btn_memberimport");
                this.getView().setVisible(true, "btn_more");
            }
        } else if (SysDimensionEnum.ChangeType.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())) {
            // 变动类型隐藏导入及更多按钮
            this.getView().setVisible(false, "btn_memberimport");
            this.getView().setVisible(false, "btn_more");
        } else {
            this.getView().setVisible(true, "btn_memberimport");
            this.getView().setVisible(true, "btn_more");
        }
        // The paged list is hidden in every case.
        this.getView().setVisible(false, BILLLISTAP);
    }

    /**
     * 初始化分页列表
     */
    protected void initBillList() {
        // Refreshing the list runs setFilter, createListColumns and createListDataProvider again,
        // sorted by number.
        BillList billList = getControl(BILLLISTAP);

        //默认按照编码排序
        billList.setOrderBy("number");
        //初始化
        billList.refresh();
    }

    /**
     * 初始化成员树结构
     *
     * @param id 视图id
     */
    @Override
    protected void initMemberTreeV2(String id, Long tarId) {
        // Rebuilds the grid for one view between beginInit and endInit, and then expands and
        // selects. With a target member id, the target's ancestors are expanded and the target row
        // is selected; without one, the first row is selected.
        dimInfo = this.getDimManagerInfo();

        Long viewId = IDUtils.toLong(id);
        // The view is set on dimInfo and cached first, because the builders, field lists and
        // properties below all read it.
        dimInfo.setView(viewId);
        this.cacheDimManagerInfo();

        String selectFields = this.getSelectFields(dimInfo);
        String[] properties = this.getProperties(dimInfo);
        QFBuilder builder;
        // Without a target the virtual flag is true, which limits admins on virtual dimensions to
        // levels 1 and 2; with a target it is false, so deeper ancestors can load.
        if (tarId == null) {
            builder = getQueryMemberBuilderV2(dimInfo, viewId, true);
        } else {
            builder = getQueryMemberBuilderV2(dimInfo, viewId, false);
        }
        // isVirtual controls collapse and tree building, while isLoadLimit controls paging.
        boolean isVirtual = isVirtual(dimInfo);
        boolean isLoadLimit = isLoadLimit(dimInfo);

        //初始化构建成员树结构实体
        this.getModel().beginInit();

        //清空
        this.getModel().deleteEntryData(TREEENTRYENTITY);
        DynamicObjectCollection _members;
        if (isLoadLimit) {
            // Capped dimensions fetch limit+2 rows; when all limit+2 arrive, the last row becomes
            // a placeholder pointing at the row before it. Example with limit 1000: row 1002 gets
            // id minus the id of row 1001.
            _members = QueryServiceHelper.query(this.getEntityNumber(dimInfo), selectFields, builder.toArray(), this.getMemberTreeOrderBy(), getLimitCount() + 2);
            if (_members != null && _members.size() >= getLimitCount() + 2) {
                DynamicObject last = _members.get(_members.size() - 1);
                setLimitObject(last, _members.get(_members.size() - 2));
            }
        } else {
            _members = QueryServiceHelper.query(this.getEntityNumber(dimInfo), selectFields, builder.toArray(), this.getMemberTreeOrderBy());
        }
        // A null query result ends the method here, before the tree is built.
        if(_members == null) {
            return;
        }
        DynamicObject[] members = _members != null ? _members.toArray(new DynamicObject[_members.size()]) : new DynamicObject[0];
        // reGetMember may return a different array, which is the one used to build the tree.
        members = reGetMember(members, selectFields);
        // The returned root's id is used as the fallback ancestor in findHasLoadParent.
        DynamicObject root = TreeEntryEntityUtils.buildMemberTree(this.getModel(), members, properties, isVirtual, viewId, dimInfo.getDimension().getNumber());

        TreeEntryGrid treeEntry = getControl(TREEENTRYENTITY);
        // Virtual dimensions start collapsed with only the root expanded.
        if (isVirtual) {
            treeEntry.setCollapse(true);
            treeEntry.expandOne(0);
        } else {
            treeEntry.setCollapse(false);
        }
        int entryEntityRow = 0;
        List<Long> parentList = new ArrayList<>(16);
        List<Integer> expendRows = new ArrayList<>(16); //所有需要展开的树节点行号
        // parentList holds the target first and then its ancestors; index 0 is the target, so the
        // loop expands from the topmost ancestor down to the direct parent.
        if (tarId != null) {
            entryEntityRow = getEntryEntityRow(tarId);
            Map<Long, DynamicObject> map = new HashMap<>(_members.size());
            for (DynamicObject member : _members) {
                map.put(member.getLong("id"), member);
            }
            // An ancestor missing from the loaded members is replaced by the root id, so the chain
            // always ends at a row that exists.
            findHasLoadParent(map, tarId, parentList, root.getLong("id"));
            int row;
            for (int i = parentList.size() - 1; i > 0; i--) {
                Long parentId = parentList.get(i);
                row = getEntryEntityRow(parentId);
                expendRows.add(row);
                beforeSearchMemberExpandNode();
                expendOneEvevt(row, treeEntry);
            }
        }
        // 先隐藏全部显示字段，再显示当前属性字段
        DimShowPropertyEnum showProp = DimShowPropertyEnum.getEnumBySign("all");
        // Every show field is hidden first, and then only the current properties are shown.
        String[] allShowFields = showProp.getShowlist();
        this.getView().setVisible(Boolean.FALSE, allShowFields);
        this.getView().setVisible(Boolean.TRUE, properties);
        // The ERP-control column appears only on old forms, for dimensions other than
        // BudgetPeriod, when the model has an ERP control mapping.
        this.getView().setVisible(!this.isNewEbForm() && !SysDimensionEnum.BudgetPeriod.getNumber().equals(dimInfo.getDimension().getNumber())
                && ErpMappingRelationService.getInstance().isExistErpControl(dimInfo.getModelId()), "treeiserpcontrol");
        // endInit comes before updateView so the client receives the finished rows once.
        this.getModel().endInit();
        this.getView().updateView(TREEENTRYENTITY);
        // Client expansion waits until after updateView; then the target row is selected, or row 0
        // without a target.
        if(CollectionUtils.isNotEmpty(parentList)) {
            treeEntry.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        }
        treeEntry.selectRows(entryEntityRow);
    }

    /**
     * Turns an extra row into a placeholder: its id becomes the negated id of the row before it,
     * and it is marked as a leaf so it cannot expand. Example: previous id 345 gives -345, and
     * loadLimit later reads 345 as its anchor.
     */
    private void setLimitObject(DynamicObject dynamicObject, DynamicObject prev) {
        dynamicObject.set("id", 0 - prev.getLong("id"));
        dynamicObject.set("isleaf", true);
    }

    /**
     * Paging applies to every non-system dimension and to the Account, Entity and InternalCompany
     * system dimensions.
     */
    protected boolean isLoadLimit(DimManagerInfo dimInfo) {
        String dimNumber = dimInfo.getDimension().getNumber();
        return !dimInfo.getDimension().isSysDimension() || SysDimensionEnum.Account.getNumber().equals(dimNumber)
                || SysDimensionEnum.Entity.getNumber().equals(dimNumber)
                || SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber);
    }

    /**
     * Children of capped dimensions come in pages of getLimitCount() ordered by dseq and number; a
     * full limit+1 result makes the last row a placeholder.
     */
    @Override
    protected DynamicObjectCollection queryChildMembers(String parentId, DimManagerInfo dimInfo, QFBuilder builder) {
        // Uncapped dimensions keep the base query without a page size.
        if (!isLoadLimit(dimInfo)) {
            return super.queryChildMembers(parentId, dimInfo, builder);
        }
        //限制数量为getLimitCount()个
        DynamicObjectCollection _members = QueryServiceHelper.query(getEntityNumber(dimInfo), getSelectFields(dimInfo), builder.toArray(), "dseq,number", getLimitCount() + 1);
        if (_members != null && _members.size() >= getLimitCount() + 1) {
            DynamicObject last = _members.get(_members.size() - 1);
            setLimitObject(last, _members.get(_members.size() - 2));
        }
        return _members;
    }


    /**
     * Asks the quote service whether the view is referenced anywhere; if so it shows a message
     * with the service's details, and it returns that answer so the caller can stop the delete.
     */
    private boolean checkDimQuote(Long viewId) {
        CheckQuote checkQuote = QuoteBuilder.build(this.getModelId(), this.getDimManagerInfo().getDimensionId(), viewId, MemberTypeEnum.VIEW);
        QuoteCheckResult check = MemberQuote.get().checkQuoteResult(checkQuote);
        if (check.isHasQuote()) {
            this.getView()
                    .showMessage(ResManager.loadKDString("视图已被引用，不允许删除。", "ViewDeleteAction_0", "epm-eb-formplugin", new Object[0]),
                            check.getMsg(), MessageTypes.Default);
        }
        return check.isHasQuote();
    }

    /**
     * 获取弹出维度视图的参数
     */
    protected FormShowParameter getFormShowParameterV2() {
        // New-view dialog defaults: eb_dimensionview in ADDNEW status as a modal with model and
        // dimensionId; callers change status, caption and callback.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_dimensionview");
        showParameter.setStatus(OperationStatus.ADDNEW);
        showParameter.setCustomParam("model", this.getModelId());
        showParameter.setCustomParam("dimensionId", this.getDimManagerInfo().getDimensionId());
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    @Override
    public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
        // Wraps the standard provider: fetches the page through super.getData after a permission
        // check and changes display values on each row.
        args.setListDataProvider(new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {

                DynamicObjectCollection allRows = null;
                try {
                    int i;
                    // The permission item checked depends on whether the model is a new-style
                    // model.
                    if (NewEbAppUtil.isNewEbModel(DimensionManagerList.this.getModelId())) {
                        i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), DimensionManagerList.this.getModelId(), DimensionManagerList.this.getBizAppId(), "epm_dimensionmanager_nbg", "48+NHKD557+B");
                    } else {
                        i = FunPermissionHelper.checkItemPermission(UserUtils.getUserId(), DimensionManagerList.this.getModelId(), DimensionManagerList.this.getBizAppId(), "epm_dimensionmanager", "48+MGFYI=S01");
                    }
                    // Without permission, super.getData(0, 0) is returned in place of the
                    // requested page.
                    if (i == 0) {
                        return super.getData(0, 0);
                    } else {
                        allRows = super.getData(start, limit);
                        for (DynamicObject row : allRows) {
                            // memberref has no stored text, so each row receives the localized
                            // view label to act as the link.
                            if (row.containsProperty("memberid") && row.containsProperty("memberref")) {
                                row.set("memberref", ResManager.loadKDString("查看", "DimensionManagerList_90", "epm-eb-formplugin", new Object[]{}));
                            }
                            // When refview has no name, the row shows its own view in that column.
                            if (row.containsProperty("refview") && row.containsProperty("view")) {
                                if (StringUtils.isEmpty(row.getString("refview.name"))) {
                                    row.set("refview", row.getDynamicObject("view"));
                                }
                            }
                            // The disable value is inverted for display. Example: stored true is
                            // shown as false.
                            if (row.containsProperty("disable")) {
                                if (row.getBoolean("disable")) {
                                    row.set("disable", false);
                                } else {
                                    row.set("disable", true);
                                }
                            }
                        }
                        return allRows;
                    }
                } catch (KDBizException ex) {
                    throw ex;
                } catch (Exception ex) {
                    AbstractDimFormPlugin.log.error(ex);
                    throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
                }

            }
        });
    }

    /**
     * 维度视图数据组织 由于维度视图结构多样化 需要多一层文件夹
     *
     * @param dimInfo 维度管理信息
     */
    protected TreeNode getViewTreeRootV2(@NotNull DimManagerInfo dimInfo) {

        // Builds the view tree: type 1 groups under the root, then views and folders under each
        // group ordered by createdate with nulls first, then views inside folders. Without any
        // group records, the root is returned with an empty child list.
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        String selectFields = "id,name,number,parent,usage,dseq,baseview,viewgroup,createdate,source";

        // Group records are ordered by source descending, then createdate ascending, and that
        // order decides the order of groups.
        DynamicObjectCollection query = queryAllViewGroup(modelId, dimensionId);

        // The root has an empty id; initViewTree maps it to a root node with parent 0.
        TreeNode root = new TreeNode("", "root", "");
        if (CollectionUtils.isEmpty(query)) {
            root.setChildren(new ArrayList<>(16));
            return root;
        }

        // 分类Map
        Map<Long, List<DynamicObject>> parentMap = query.stream().collect(Collectors.groupingBy(d -> d.getLong("parent")));

        // Only type 1 records become top-level groups; every other record is placed only through
        // its parent.
        List<DynamicObject> groupList = query.stream().filter(x -> "1".equals(x.getString("type"))).collect(Collectors.toList());

        // Views come from DimensionServiceHelper with the field list above.
        List<DynamicObject> dims = queryAllView(modelId, dimensionId, selectFields);

        // Views are grouped by viewgroup, which can be a group id or a folder id.
        Map<Long, List<DynamicObject>> groupBy = dims.stream().collect(Collectors.groupingBy(d -> d.getLong("viewgroup")));

        // Each view list is sorted by createdate with nulls first, so views inside folders follow
        // that order too.
        for (List<DynamicObject> value : groupBy.values()) {
            value.sort((o1, o2) -> {
                Date createtime1 = o1.getDate("createdate");
                Date createtime2 = o2.getDate("createdate");
                return Comparator.nullsFirst(Comparator.<Date>naturalOrder()).compare(createtime1, createtime2);
            });
        }

        for (DynamicObject dynamicObject : groupList) {

            long id = dynamicObject.getLong("id");
            String name = dynamicObject.getString("name");
            // ROOT -分类
            TreeNode treeNode = new TreeNode("root", id + "", name);
            treeNode.setLongText(name);
            treeNode.setData(dynamicObject);
            root.addChild(treeNode);

            // 分类下的维度列表、文件夹列表
            List<DynamicObject> viewList = groupBy.computeIfAbsent(id, x -> Lists.newArrayList());
            // computeIfAbsent also stores empty lists in both maps for groups that have no
            // children.
            List<DynamicObject> dirList = parentMap.computeIfAbsent(id, x -> Lists.newArrayList());
            // 维度或文件夹 - 根据创建时间正序排列
            List<DynamicObject> createdate = Stream.concat(viewList.stream(), dirList.stream())
                    .sorted(Comparator.comparing((DynamicObject x) -> x.getDate("createdate"), Comparator.nullsFirst(Comparator.<Date>naturalOrder()))).collect(Collectors.toList());

            // Views and folders of one group are merged into a single list ordered by createdate,
            // so they appear mixed on the tree.
            if (CollectionUtils.isNotEmpty(createdate)) {
                // 维度或文件夹
                for (DynamicObject viewOrdir : createdate) {

                    // Group records carry a type column from queryAllViewGroup, while the view
                    // field list has none, so the presence of type is what marks a folder.
                    if (viewOrdir.containsProperty("type")) { // 文件夹 字段


                        long dirId = viewOrdir.getLong("id");
                        String dirName = viewOrdir.getString("name");
                        // 分类 -文件夹
                        TreeNode dirNode = new TreeNode(id + "", dirId + "", dirName);
                        dirNode.setLongText(dirName);
                        dirNode.setData(viewOrdir);
                        dirNode.setType(viewOrdir.getString("type"));
                        treeNode.addChild(dirNode);

                        // 文件夹下维度
                        List<DynamicObject> viewChildList = groupBy.get(dirId);
                        // A folder's views come from the views grouped under the folder id.
                        if (CollectionUtils.isNotEmpty(viewChildList)) {
                            for (DynamicObject view : viewChildList) {
                                long viewId = view.getLong("id");
                                String viewName = view.getString("name");
                                // 文件夹 -维度
                                TreeNode viewNode = new TreeNode(dirNode.getId() + "", viewId + "", viewName);
                                viewNode.setLongText(viewName);
                                viewNode.setData(view);
                                dirNode.addChild(viewNode);
                            }
                        }

                    } else {
                        // 维度
                        long viewId = viewOrdir.getLong("id");
                        String viewName = viewOrdir.getString("name");

                        // A view placed directly in a group gets the parent id root, even though
                        // the node is added under the group.
                        TreeNode viewNode = new TreeNode("root", viewId + "", viewName);
                        viewNode.setLongText(viewName);
                        viewNode.setData(viewOrdir);
                        treeNode.addChild(viewNode);
                    }

                }
            }
        }
        return root;
    }

    /**
     * 查询所有视图分组
     */
    protected DynamicObjectCollection queryAllViewGroup(long modelId, long dimensionId) {
        // Reads every view group and folder of one dimension in one model.
        QFilter qFilter = new QFilter("dimension", "=", dimensionId).and("model", "=", modelId);
        return QueryServiceHelper.query("eb_dimensionview_group",
                "id,number,name,parent,type,createdate", qFilter.toArray(), "source desc,createdate asc");
    }

    /**
     * After the base switch, saves the rows of the view that was shown before (switchNodeKey).
     * Dimensions without views, or when isEB() is true, show the member grid directly. Other
     * dimensions reset the current node, rebuild the view tree, refresh the list and show it, and
     * decide whether the add-view button is visible.
     */
    @Override
    protected void dimTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        try {
            super.dimTreeNodeClick(evt, dimInfo, focusNode);
            String dimNumber = dimInfo.getDimension().getNumber();
            DynamicObjectCollection oldobjs = getModel().getEntryEntity(TREEENTRYENTITY);
            // The key is removed right after saving, so a later dimension switch does not save
            // rows under a stale view.
            this.cacheOldExpand(oldobjs, getPageCache().get("switchNodeKey"));
            this.getPageCache().remove("switchNodeKey");

            // In this branch the member grid stands alone: import and the list are hidden and the
            // inner left panel is hidden too.
            if (View.NoViewDimNums.contains(dimNumber) || isEB()) {

                //不需要设置视图
                this.getView().setVisible(false, "btn_memberimport");
                this.getView().setVisible(true, TREEENTRYENTITY, "buttonpanel", "flexpanelap31");
                this.getView().setVisible(false, BILLLISTAP);
                this.setSplitVisible(SPLIT_INSIDE, Boolean.TRUE);

            } else {
                // Removing currentNodeKey makes initViewTree pick the first group, whose members
                // the refreshed list then shows.
                this.getPageCache().remove("currentNodeKey");
                initViewTree();
                //刷新分页按钮
                initBillList();
                //需要设置视图
                hideViewTree();
                this.getView().setVisible(false, TREEENTRYENTITY, "buttonpanel", "flexpanelap31");
                this.getView().setVisible(true, BILLLISTAP);
                // In a new model the add-view button is hidden for Entity, change type and
                // non-system dimensions; in an old model it is hidden only for change type.
                if (NewEbAppUtil.isNewEbModel(getModelId())) {
                    if (SysDimensionEnum.Entity.getNumber().equals(dimNumber) || !dimInfo.getDimension().isSysDimension() || SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                        this.getView().setVisible(false, "btn_addview");
                    } else {
                        this.getView().setVisible(true, "btn_addview");
                    }
                } else {
                    if (SysDimensionEnum.ChangeType.getNumber().equals(dimNumber)) {
                        // 变动类型去掉创建视图操纵
                        this.getView().setVisible(false, "btn_addview");
                    } else {
                        this.getView().setVisible(true, "btn_addview");
                    }
                }
            }

            // The custom-property button follows whether the dimension defines custom properties.
            this.getView().setVisible(CustomPropertyUtils.hasCustomProperty(dimNumber), "btn_customproperty");
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }


    @Override
    protected void viewTreeNodeClick(TreeNodeEvent evt, DimManagerInfo dimInfo, Map<String, Object> focusNode) {
        super.viewTreeNodeClick(evt, dimInfo, focusNode);

        // The clicked view-tree node id becomes the view on dimInfo.
        if (focusNode != null) {
            Long viewId = Long.valueOf(focusNode.get("id").toString());
            dimInfo.setView(viewId);
        }
    }

    /**
     * 视图树双击
     */
    public void treeNodeDoubleClick(TreeNodeEvent evt) {
    }

    //有权限的父行ID，结果无权限父行ID都去掉,结果不包含根节点
    private Set<Long> hasPermIds = null;

    /**
     * Returns the ids that match the builder's current filters with parent not 0, loaded once and
     * kept both in the field and compressed in the page cache. A cached empty string gives an
     * empty set. removeHasPermIds clears only the page-cache copy.
     */
    public Set<Long> getHasPermIds(DimManagerInfo dimInfo, QFBuilder builder) {
        if (hasPermIds == null) {
            // A cached value that is present but empty is read as an empty set, without another
            // query.
            String cache = this.getPageCache().get("hasPermIds");
            if (cache == null) {
                hasPermIds = new HashSet<>(12);
                // The builder passed in already holds the member-permission filter, so the set
                // contains permitted members other than the root.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryHasPermIds", getEntityNumber(dimInfo),
                        "id", builder.toFilter().and("parent", "!=", 0L).toArray(), null)) {
                    while (ds != null && ds.hasNext()) {
                        hasPermIds.add(ds.next().getLong(0));
                    }
                }
                // The set is saved even when empty, so later requests skip the query.
                this.getPageCache().put("hasPermIds", NewGzipUtils.compressToBase64(hasPermIds));
            } else {
                if (StringUtils.isEmpty(cache)) {
                    hasPermIds = new HashSet<>(12);
                } else {
                    hasPermIds = NewGzipUtils.unCompressFormBase64(cache);
                }
            }
        }
        return hasPermIds;
    }

    /**
     * Removes only the page-cache copy; a field already filled on this instance is kept.
     */
    public void removeHasPermIds() {
        this.getPageCache().remove("hasPermIds");
    }

    /**
     * No behavior added to the base method.
     */
    @Override
    protected void initMemberTree() {
        super.initMemberTree();
    }

    /**
     * 查询是否有管理权限成员 处理
     */
    protected QFBuilder getQueryMemberBuilderV2(DimManagerInfo dimInfo, Long viewId, Boolean isVirtual) {
        // Builds the member filter for a view. Change type uses the given view or the base view.
        // Entity without a view excludes offsetsource 2. Any other dimension with a view filters
        // by it. Non-admins also get permission filters; admins on virtual dimensions may get a
        // level limit.
        try {
            // Starts from the base member filter, which the view and permission conditions below
            // then narrow.
            QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
            long modelId = dimInfo.getModel().getId();
            long dimensionId = dimInfo.getDimension().getId();

            if (this.isChangeType(dimInfo)) {
                if (IDUtils.isNull(viewId)) {
                    viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
                }
                builder.add(new QFilter("view", "=", viewId));

            } else if (this.isEntity(dimInfo) && IDUtils.isNull(viewId)) {
                // Entity without a view excludes rows whose offsetsource is 2.
                builder.add(new QFilter("offsetsource", "!=", "2"));

            } else if (IDUtils.isNotNull(viewId)) {
                // The view filter only applies when a view id is given.
                builder.add("view", "=", viewId);
            }
            //成员权限，决定能看到那些成员
            if (!this.isModelAdmin(dimInfo)) {
                // Non-admins see view rows whose memberid is among the permitted base-view
                // members.
                Set<Long> pmids = getBaseViewHasPermMemberIds(dimInfo, isVirtual(dimInfo));
                builder.add("memberid", "in", pmids);
                // Excluding rows whose parent is a permitted non-root member leaves only the top
                // of each permitted branch. Example: permitted A (id 5, under the root) and B (id
                // 7, under 5) give the set {5, 7}, so A stays and B is dropped.
                if (!getHasPermIds(dimInfo, builder).isEmpty()) {
                    builder.add("parent", "not in", getHasPermIds(dimInfo, builder));
                }
            } else {
                // Admins on virtual dimensions see only levels 1 and 2 when the caller passes
                // true.
                if (isVirtual(dimInfo) && isVirtual) {
                    builder.add("level","in",new int[]{1,2});
                }
            }
            return builder;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * 查询是否有管理权限成员
     *
     * @param dimInfo 维度管理信息
     * @return 查询条件
     */
    @Override
    protected QFBuilder getQueryMemberBuilder(DimManagerInfo dimInfo) {
        // The older member filter: analyze-view members are excluded, change type accepts the view
        // or view 0, and non-admins are filtered on id rather than memberid.
        QFBuilder builder = super.getQueryMemberBuilder(dimInfo);
        // Members whose source is the analyze view never appear in this tree.
        builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        long modelId = dimInfo.getModel().getId();
        long dimensionId = dimInfo.getDimension().getId();
        long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;

        // The view id comes from dimInfo; 0 means no view.
        if (this.isChangeType(dimInfo)) {
            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance().queryBaseViewId(modelId, dimensionId);
            }
            // Change-type members with view 0 appear together with those of the current view.
            builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));
        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            builder.add(new QFilter("offsetsource", "!=", "2"));
        } else if (IDUtils.isNotNull(viewId)) {
            builder.add("view", "=", viewId);
        }

        //成员权限，决定能看到那些成员
        if (!this.isModelAdmin(dimInfo)) {
            // Here the permission set is matched against id directly, without the parent exclusion
            // used in getQueryMemberBuilderV2.
            builder.add("id", "in", getBaseViewHasPermMemberIds(dimInfo, isVirtual(dimInfo)));
        } else {
            // Admins on virtual dimensions are always limited to levels 1 and 2 here, unlike the
            // V2 builder.
            if (isVirtual(dimInfo)) {
                builder.add("level", "in", new int[]{1, 2});
            }
        }
        return builder;

    }


    @Override
    protected QFBuilder getQueryChildrenBuilder(DimManagerInfo dimInfo, DynamicObject parent) {
        try {
            // Child queries get the same source exclusion and view conditions as the member
            // filter.
            QFBuilder builder = super.getQueryChildrenBuilder(dimInfo, parent);
            builder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
            long modelId = dimInfo.getModel().getId();
            long viewId = dimInfo.getView() != null ? dimInfo.getView().getId() : 0L;

            // Change type again accepts the current or base view together with view 0.
            if (this.isChangeType(dimInfo)) {
                if (IDUtils.isNull(viewId)) {
                    viewId = DimensionViewServiceHelper.getInstance()
                            .queryBaseViewId(modelId, dimInfo.getDimension().getId());
                }
                builder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));

            } else if (dimInfo.getView() != null && IDUtils.isNotNull(viewId)) {
                // A view object with a real id filters by that view.
                builder.add("view", "=", viewId);

            } else if (this.isEntity(dimInfo) && dimInfo.getView() != null && IDUtils.isNull(viewId)) {
                // Entity with a view object but no real id excludes offsetsource 2.
                builder.add(new QFilter("offsetsource", "!=", "2"));
            }

            return builder;
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * 获取需要查询的成员字段
     *
     * @param dimInfo 维度管理信息
     * @return 查询字段
     */
    @Override
    protected String getSelectFields(DimManagerInfo dimInfo) {
        // Without a view, member fields of the dimension's member model are selected; with a view,
        // the view-member fields are selected.
        String entityNumber = dimInfo.getDimension().getMembermodel();
        if (dimInfo.getView() == null || IDUtils.isNull(dimInfo.getView().getId())) {
            return MemberSelectFields.getSelectFields(entityNumber);
        } else {
            return ViewMemberSelectFieldsEnum.getSelectFields(entityNumber);
        }
    }

    @Override
    protected String[] getProperties(DimManagerInfo dimInfo) {
        // Chooses the grid columns from the member-model defaults without a view, or the view
        // defaults with one, and then removes columns that do not apply.
        List<String> showList = null;
        if (dimInfo.getView() == null || IDUtils.isNull(dimInfo.getView().getId())) {
            //查询默认值
            DimShowPropertyEnum showProp = DimShowPropertyEnum.getEnumBySign(dimInfo.getDimension().getMembermodel());
            showList = new ArrayList<>(Arrays.asList(showProp.getShowlist()));
        } else {
            // 查询视图默认值
            showList = new ArrayList<>(
                    Arrays.asList(ViewShowProperyEnum.getShowList(dimInfo.getDimension().getMembermodel())));
        }
        // On new forms the Entity dimension drops the orgcata column.
        if (dimInfo.getDimension().getNumber().equals(SysDimensionEnum.Entity.getNumber()) && this.isNewEbForm()) {
            showList.remove("orgcata");
        }

        // cosmic
        if (this.isNewEbForm() && (!dimInfo.getDimension().isSysDimension() || dimInfo.getDimension().getNumber().equals(SysDimensionEnum.ChangeType.getNumber()))) {
            // On new forms, custom dimensions and change type drop the view, showchildren and
            // memberref1 columns.
            showList.remove("view");
            showList.remove("showchildren");
            showList.remove("memberref1");
        }

        // The array order is the visible column order passed on.
        return showList.toArray(new String[0]);
    }






    /**
     * 分栏隐藏
     *
     * @param key
     * @param isHide
     */
    private void setSplitVisible(String key, Boolean isHide) {
        // isHide goes straight to hidePanel on the container's left panel.
        SplitContainer splitContainer = getControl(key);
        splitContainer.hidePanel(SplitDirection.left, isHide);
    }

    /**
     * 隐藏维度树
     */
    protected void hideDimTree() {
        // Hides the outer left panel and leaves the inner one shown.
        setSplitVisible(SPLIT_OUTSIDE, Boolean.TRUE);
        setSplitVisible(SPLIT_INSIDE, Boolean.FALSE);
    }

    /**
     * 隐藏视图树
     */
    protected void hideViewTree() {
        // Passes false for both containers, so hidePanel is asked not to hide either left panel.
        setSplitVisible(SPLIT_INSIDE, Boolean.FALSE);
        setSplitVisible(SPLIT_OUTSIDE, Boolean.FALSE);
    }

    /**
     * 搜索
     */
    @Override
    public void search(SearchEnterEvent evt) {
        // Delegates to the base search with the usual exception wrapping.
        try {
            super.search(evt);
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * 搜索
     */
    @Override
    public void doSearch(SearchEnterEvent evt) {
        try {
            Search source = (Search) evt.getSource();
            String key = source.getKey();

            // The text is trimmed and lowercased once, and every matcher below compares against
            // this form.
            String text = evt.getText().trim().toLowerCase();
            // Dimension and view search work on cached trees; any other control searches members.
            if (SEARCH_DIMENSION.equals(key) || SEARCH_VIEW.equals(key)) {

                searchDimAndView(key, text);
            } else {

                searchMember(text);
            }
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }
    }

    /**
     * Deserializes the cached dimension or view tree, collects matching ids in pre-order, focuses
     * and clicks the first match, and caches the results, the focus and the target for the
     * previous/next buttons.
     */
    private void searchDimAndView(String key, String text) {
        TreeNode root;
        String treeKey;
        String target;
        if (SEARCH_DIMENSION.equals(key)) {
            root = (TreeNode) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
            target = "dim";
        } else {
            root = (TreeNode) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get(DimensionManagerList.CACHE_VIEWTREE));
            treeKey = "viewtree";
            target = "view";
        }

        // A linked list keeps matches in tree order, so next and previous follow the tree from top
        // to bottom.
        List<String> ids = new LinkedList<>();
        List<TreeNode> children = root.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getMatchByTree(ids, text, child);
            }
        }

        // Both searches show the same "no matching dimension" tip when nothing matches.
        if (ids.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到匹配的维度。", "DimensionManagerList_49",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The node is looked up in the deserialized tree, and a click is simulated so the page
        // switches to it.
        TreeNode treeNode = root.getTreeNode(ids.get(0), 20);
        TreeView treeView = getControl(treeKey);
        treeView.focusNode(treeNode);
        treeView.treeNodeClick(treeNode.getParentid(), treeNode.getId());
        // searchResult, currentFocus and treeTarget must all be present for
        // dimAndViewSearchOperate to act.
        getPageCache().put("searchResult", SerializationUtils.serializeToBase64(ids));
        getPageCache().put("currentFocus", ids.get(0));
        getPageCache().put(CACHE_SEARCHTARGET, target);
    }

    /**
     * Adds the node when its display text contains the text. Otherwise it checks the lowercased
     * number of its DynamicObject data, or its lowercased long text when there is no such data.
     * Children are searched in any case.
     */
    private void getMatchByTree(List<String> ids, String text, TreeNode node) {
        // The display text is not lowercased, so a match on it is case-sensitive against the
        // lowercased search text.
        if (node.getText().contains(text)) {
            ids.add(node.getId());
        } else {
            if (node.getData() instanceof DynamicObject) {
                DynamicObject _dimension = (DynamicObject) node.getData();
                if (_dimension.getString("number").toLowerCase().contains(text)) {
                    ids.add(node.getId());
                }
            } else if (node.getLongText() != null && node.getLongText().toLowerCase().contains(text)) {
                ids.add(node.getId());
            }
        }
        List<TreeNode> children = node.getChildren();
        if (children != null) {
            for (TreeNode child : children) {
                getMatchByTree(ids, text, child);
            }
        }
    }

    /**
     * 上面、下一个操作
     */
    private void dimAndViewSearchOperate(String key) {
        // Steps to the previous or next cached match, but only when the button belongs to the tree
        // the cached results came from. At either end it shows a tip and stays in place.
        String target = getPageCache().get(CACHE_SEARCHTARGET);
        String focusId = getPageCache().get("currentFocus");
        String result = getPageCache().get("searchResult");
        // Without an earlier search, the buttons do nothing.
        if (target == null || focusId == null || result == null) {
            return;
        }
        // Dimension buttons ignore view results and view buttons ignore dimension results.
        if (!"dim".equals(target) && (DIM_PREVIOUS.equals(key) || DIM_DOWN.equals(key))) {
            return;
        }
        if (!"view".equals(target) && (VIEW_PREVIOUS.equals(key) || VIEW_DOWN.equals(key))) {
            return;
        }

        boolean isNext = DIM_DOWN.equals(key) || VIEW_DOWN.equals(key);

        List<String> searchResult = (List) SerializationUtils.deSerializeFromBase64(result);
        // If the focus is no longer among the results, the buttons do nothing.
        int i = searchResult.indexOf(focusId);
        if (i == -1) {
            return;
        }

        if (i == 0 && !isNext) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("已经是第一条。", "DimensionManagerList_50",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }
        if (i == searchResult.size() - 1 && isNext) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_51",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        TreeNode root = null;
        String treeKey = null;
        if ("dim".equals(target)) {
            root = (TreeNode) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get("dimTreeCache"));
            treeKey = "dimtree";
        } else if ("view".equals(target)) {
            root = (TreeNode) SerializationUtils
                    .deSerializeFromBase64(getPageCache().get(DimensionManagerList.CACHE_VIEWTREE));
            treeKey = "viewtree";
        }
        if (root == null) {
            return;
        }

        // The focus moves by exactly one match per click.
        if (isNext) {
            focusId = searchResult.get(i + 1);
        } else {
            focusId = searchResult.get(i - 1);
        }
        TreeView control = getControl(treeKey);
        TreeNode focusNode = root.getTreeNode(focusId, 20);
        control.focusNode(focusNode);
        // The simulated click switches the page to the new match, the same way a user click would.
        control.treeNodeClick(focusNode.getParentid(), focusId);
        getPageCache().put("currentFocus", focusId);
    }

    /**
     * Loads every member of the dimension or view, groups them by parent in dseq order, applies
     * permission rehoming, and searches from the root in pre-order. It prefers a match in the
     * selected member's subtree, then expands the focus's ancestors, falling back to
     * loadLimitSearch for capped trees. It caches results and focus.
     */
    private void searchMember(String text) {
        // 获取当前维度所有成员
        DynamicObjectCollection members = getAllSearchMember();
        // 以id获取成员的Map
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }

        // 以parent分组的Map
        Map<Long, List<DynamicObject>> parentKeyMap = members.stream()
                .collect(Collectors.groupingBy((final DynamicObject m) -> m.getLong("parent")));
        //升序
        for (Map.Entry<Long, List<DynamicObject>> entry : parentKeyMap.entrySet()) {
            // Children are sorted by dseq so pre-order matches follow the order shown in the grid.
            entry.getValue().sort(TreeEntryEntityUtils.getMembDseqComparator());
        }
        // 根节点
        DynamicObject root = parentKeyMap.get(0L).get(0);

        //将自己的子节点设置到父节点，以id:parent为Map
        Map<Long, Long> parentMap = new HashMap<>(16);

        // Returns null for admins, which checkHasPermission reads as every member permitted, and
        // may move members under the root.
        Set<Long> pmids = handlePermission(members, root, parentMap);


        //已加载的成员树可能没有全部成员

        for (DynamicObject member : members) {
            // Groups whose parent is absent from the query, such as a parent filtered out by view
            // or source, are moved under the root so the walk from the root still reaches them.
            Long parentId = member.getLong("parent");
            if (parentId == 0 || map.containsKey(parentId)) {
                continue;
            }
            List<DynamicObject> noParentMembers = parentKeyMap.get(parentId);
            if (noParentMembers == null) {
                continue;
            }
            //替换父节点
            parentKeyMap.remove(parentId);
            // Example: members with parent 99 where 99 was not returned end up in the root's child
            // list.
            Long rootId = root.getLong("id");
            List<DynamicObject> twolevel = parentKeyMap.computeIfAbsent(rootId, k -> new ArrayList<>(10));
            twolevel.addAll(noParentMembers);
        }

        //查询目标
        List<Long> searchResult = new LinkedList<>();
        // Each match must contain the text in its number or name and pass the permission check.
        getSearchResult(searchResult, root, parentKeyMap, text, pmids, parentMap);
        if (searchResult.size() == 0) {
            this.getView()
                    .showTipNotification(ResManager.loadKDString("未找到匹配项。", "DimensionManagerList_52",
                            "epm-eb-formplugin", new Object[0]));
            return;
        }

        //展开所有父节点，展开子列表,并高亮查询的成员
        this.getModel().getDataEntity(true);

        Long focusId = searchResult.get(0);
        // 如果当前选中节点或其子孙节点在查询结果中，则优先聚焦该节点
        Long selectMemberId = getSelectMemberId();
        // When the selected member or one of its descendants matches, it becomes the focus, so the
        // search starts where the user is.
        Long matchId = findMatchChild(parentKeyMap, selectMemberId, searchResult);
        if (matchId != null) {
            focusId = matchId;
        }

        List<Long> parentList = new ArrayList<>(16);
        if (root == null) {
            return;
        }
        // Example: focus 30, parent 20, then 10 directly under the root, gives the list [30, 20,
        // 10] when 10 has parent 0.
        findHasLoadParent(map, focusId, parentList, root.getLong("id"));

        List<Integer> expendRows = new ArrayList<>(parentList.size()); //所有需要展开的树节点行号

        // The loop below expands ancestors from the top down, loading each one's children.
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);

        // parents 从最上层开始逐层展开，parentId为需展开的节点id
        for (int i = parentList.size() - 1; i > 0; i--) {

            // Index 0 is the focus itself and is not expanded.
            Long parentId = parentList.get(i);
            int rowIndex = getEntryEntityRow(parentId);
            expendRows.add(rowIndex);
            this.beforeSearchMemberExpandNode();
            expendOneEvevt(rowIndex, treeEntryGrid);
        }
        // A missing focus row in a capped tree means the branch pages did not include it.
        int row = getEntryEntityRow(parentList.get(0));
        // The fallback walks the ancestor chain again from the top and places each missing
        // ancestor with loadLimitSearch under the one before it.
        if (row < 0 && isLoadLimit(this.getDimManagerInfo())) {
            expendRows.clear();
            int parentRow = 0;
            Long prevParentId = 0L;
            // parentRow starts at the root row 0 and prevParentId at 0, which is the first parent
            // looked up.
            for (int i = parentList.size() - 1; i > 0; i--) {

                Long parentId = parentList.get(i);
                int rowIndex = getEntryEntityRow(parentId);
                if (rowIndex < 0) {
                    rowIndex = this.loadLimitSearch(parentRow, parentId, prevParentId);
                }
                TreeNodeEvent evt = new TreeNodeEvent(treeEntryGrid);
                evt.setRowKey(rowIndex);
                // Each placed ancestor also gets its first page of children, so the next ancestor
                // can be found under it.
                queryTreeNodeChildren(evt);
                if (rowIndex >= 0 && !expendRows.contains(rowIndex)) {
                    expendRows.add(rowIndex);
                }

                parentRow = rowIndex;
                prevParentId = parentId;
                // Once an ancestor cannot be placed, the rest of the chain is abandoned.
                if (parentRow < 0) {
                    break;
                }
            }
            // The focus itself is placed last, under its deepest ancestor.
            if (parentRow >= 0) {
                row = getEntryEntityRow(parentList.get(0));
                if (row < 0) {
                    row = loadLimitSearch(parentRow, parentList.get(0), prevParentId);
                }
                if (row >= 0 && !expendRows.contains(row)) {
                    expendRows.add(row);
                }
            }
        }
        // The grid is refreshed before the client expands the rows that were collected.
        this.getView().updateView(TREEENTRYENTITY);
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        // cacheSearchedRow is called with the focus row before afterSearchMember selects it.
        cacheSearchedRow(row);
        afterSearchMember(searchResult, focusId, treeEntryGrid, row);
        // These entries repeat what afterSearchMember has just written.
        getPageCache().put("currentFocus", focusId.toString());
        getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    /**
     * Fills parentMap with id to parent for every member. For non-admins it also reattaches any
     * permitted member whose ancestors are all unpermitted to the root, in both parentMap and the
     * member's parent field. Returns the permitted set in row ids, or null for admins.
     */
    protected Set<Long> handlePermission(DynamicObjectCollection members, DynamicObject root, Map<Long, Long> parentMap) {
        Set<Long> pmids = null;
        Map<Long, Long> memberIdMap = new HashMap<>(16);
        // View members carry memberid, and the base-view permission ids are expressed in it, so a
        // memberid to id map is built for conversion.
        boolean hasMemberId = !members.isEmpty() && members.get(0).containsProperty("memberid");
        for (DynamicObject member : members) {
            Long parentId = member.getLong("parent");
            parentMap.put(member.getLong("id"), parentId);
            if (hasMemberId) {
                memberIdMap.put(member.getLong("memberid"), member.getLong("id"));
            }
        }
        // 普通用户支持权限
        if (!this.isModelAdmin(this.getDimManagerInfo())) {

            // Permitted ids come from the base view and are converted to row ids only when rows
            // carry memberid.
            pmids = getBaseViewHasPermMemberIds(this.getDimManagerInfo(), isVirtual(this.getDimManagerInfo()));
            // Example: permitted base member 501 and a view row with memberid 501 and id 9001 give
            // {9001}; memberids not found in the view are dropped.
            if (hasMemberId && pmids != null && !pmids.isEmpty()) {
                Set<Long> back = pmids;
                pmids = new HashSet<>(pmids.size());
                for (Long memberid : back) {
                    Long id = memberIdMap.get(memberid);
                    if (id != null) {
                        pmids.add(id);
                    }
                }
            }

            // An empty or null permitted set skips rehoming entirely.
            for (DynamicObject member : members) {

                Long parentId = member.getLong("parent");
                if (pmids == null || pmids.isEmpty()) {
                    continue;
                }

                Long id = member.getLong("id");
                //去除root节点
                if (IDUtils.equals(id, root.getLong("id"))) {
                    continue;
                }
                //有权限但上级均无权限的节点，挂到根节点下
                if (pmids.contains(id) && !checkHasPermission(parentId, pmids, parentMap)) {
                    // The rehomed member is written to both places so searches and parent walks
                    // agree.
                    parentMap.put(id, root.getLong("id"));
                    member.set("parent", root.getLong("id"));
                    continue;
                }
            }

        }
        return pmids;
    }


    /**
     * Steps to the previous or next member match. It rebuilds the member map and parent map to
     * find the new focus's ancestors, expands them, and for the down button also runs the paging
     * fallback. Then it selects the focus row and caches the new focus.
     */
    private void memberSearchOperate(String key) {
        String focusid = getPageCache().get("currentFocus");
        String result = getPageCache().get("searchResult");
        String target = getPageCache().get(CACHE_SEARCHTARGET);
        if (focusid == null || result == null || target == null) {
            return;
        }
        // Results from a dimension or view search are ignored here.
        if (!"member".equals(target)) {
            return;
        }

        Long focusRowId = Long.parseLong(focusid);
        List<Long> searchResult = (List) SerializationUtils.deSerializeFromBase64(result);
        // A focus missing from the results shows a failure tip instead of moving.
        int i = searchResult.indexOf(focusRowId);
        if (i == -1) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("搜索失败。", "DimensionManagerList_53", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // The key is compared as a literal; upmember steps back and downmember steps forward, each
        // stopping at the ends.
        if ("upmember".equals(key)) {
            if (--i < 0) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("已经是第一条", "DimensionManagerList_54",
                                "epm-eb-formplugin", new Object[0]));
                return;
            }
        } else if ("downmember".equals(key)) {
            // Incremented before the bound check, so stepping past the last match shows the tip
            // and leaves the focus unchanged.
            i++;
            if (i > searchResult.size() - 1) {
                this.getView()
                        .showTipNotification(ResManager.loadKDString("已是最后一行数据。", "DimensionManagerList_55",
                                "epm-eb-formplugin", new Object[0]));
                return;
            }
        }
        // The focus changes only after the bound checks pass.
        focusRowId = searchResult.get(i);

        // 获取当前维度所有成员
        DynamicObjectCollection members = getAllSearchMember();
        if (members.size() == 0) {
            return;
        }

        // The first member with parent 0 found in level, dseq order is treated as the root.
        this.getModel().getDataEntity(true);
        DynamicObject root = null;
        for (DynamicObject member : members) {
            if (0L == member.getLong("parent")) {
                root = member;
                break;
            }
        }

        Map<Long, Long> parentMap = new HashMap<>(16);
        // Called only for its rehoming side effects on parentMap and member parents.
        handlePermission(members, root, parentMap);
        Map<Long, DynamicObject> map = new HashMap<>(members.size());
        for (DynamicObject member : members) {
            map.put(member.getLong("id"), member);
        }

        // Without a root, 0 stands in as the fallback ancestor id.
        Long rootId = root == null ? 0 : root.getLong("id");
        List<Long> parentList = new ArrayList<>(16);
        // Same ancestor chain as searchMember, with the focus at index 0.
        findHasLoadParent(map, focusRowId, parentList, rootId);

        List<Integer> expendRows = new ArrayList<>(parentList.size()); //所有需要展开的树节点行号
        int row;
        TreeEntryGrid treeEntryGrid = this.getControl(TREEENTRYENTITY);
        // Ancestors are expanded from the top down; the focus itself is not expanded.
        for (int j = parentList.size() - 1; j > 0; j--) {
            Long parentId = parentList.get(j);
            row = getEntryEntityRow(parentId);
            expendRows.add(row);
            expendOneEvevt(row, treeEntryGrid);
        }

        // Only the down button has the paging fallback.
        if (MEMBER_DOWN.equals(key)) {
            int rowIndex = getEntryEntityRow(parentList.get(0));
            // When the focus row is missing in a capped tree, each missing ancestor is placed with
            // loadLimitSearch, its children are loaded, and the focus is placed last.
            if (rowIndex < 0 && isLoadLimit(this.getDimManagerInfo())) {
                expendRows.clear();
                int parentRow = 0;
                Long prevParentId = 0L;
                for (int j = parentList.size() - 1; j > 0; j--) {

                    Long parentId = parentList.get(j);
                    rowIndex = getEntryEntityRow(parentId);

                    if (rowIndex < 0) {
                        rowIndex = this.loadLimitSearch(parentRow, parentId, prevParentId);
                    }

                    TreeNodeEvent evt = new TreeNodeEvent(treeEntryGrid);
                    evt.setRowKey(rowIndex);
                    queryTreeNodeChildren(evt);

                    expendRows.add(rowIndex);
                    parentRow = rowIndex;
                    prevParentId = parentId;
                    if (parentRow < 0) {
                        break;
                    }
                }
                if (parentRow >= 0) {
                    rowIndex = getEntryEntityRow(parentList.get(0));
                    if (rowIndex < 0) {
                        rowIndex = loadLimitSearch(parentRow, parentList.get(0), prevParentId);
                    }
                    expendRows.add(rowIndex);
                }
            }
        }


        // The grid is refreshed, collected rows expanded, and the focus row selected.
        getView().updateView(TREEENTRYENTITY);
        treeEntryGrid.expandOne(expendRows.stream().mapToInt(Integer::intValue).toArray());
        cacheSearchedRow(getEntryEntityRow(parentList.get(0)));
        treeEntryGrid.selectRows(getEntryEntityRow(parentList.get(0)));
        this.getPageCache().put("currentFocus", focusRowId.toString());
        // The hook receives the focus row index, which is -1 when the focus could not be placed.
        afterMemberSearchOperate(getEntryEntityRow(parentList.get(0)));
    }


    @Override
    public int getEntryEntityRow(Long id) {
        // Finds the row of an id by scanning every grid row.
        DynamicObjectCollection entryEntity = getModel().getEntryEntity(TREEENTRYENTITY);
        for (DynamicObject object : entryEntity) {
            // The boxed id is compared by value against each row's id.
            if (id == object.getLong("id")) {
                return object.getInt("seq") - 1;
            }
        }
        // -1 means the id has no row; callers use this to decide whether to load more.
        return -1;
    }

    /**
     * 查询需要加载的父节点
     *
     * @param map
     * @param id
     * @param parentList
     * @param rootId
     */
    protected void findHasLoadParent(Map<Long, DynamicObject> map, Long id, List<Long> parentList, Long rootId) {
        // Adds id, then recurses through parents until a member has parent 0. An ancestor missing
        // from the map adds rootId and stops. An id that is not in the map adds only itself.
        parentList.add(id);
        DynamicObject object = map.get(id);
        if (object != null) {
            Long parentId = object.getLong("parent");
            // A member directly under parent 0 ends the chain without adding rootId.
            if (parentId == 0) {
                return;
            }
            DynamicObject parent = map.get(parentId);
            // A gap in the loaded members is bridged by the root id so the expansion chain still
            // starts at a row that exists.
            if (parent == null) {
                parentList.add(rootId);
            } else {
                findHasLoadParent(map, parentId, parentList, rootId);
            }
        }
    }

    /**
     * 获取树中需要搜索的成员
     *
     * @return
     */
    public DynamicObjectCollection getAllSearchMember() {

        // Reads the dimInfo field directly rather than getDimManagerInfo, so it uses whatever was
        // last assigned to that field.
        long modelId = this.dimInfo.getModel().getId();
        long dimensionId = this.dimInfo.getDimension().getId();
        String memberKey = this.dimInfo.getDimension().getMembermodel();
        Long viewId = this.dimInfo.getViewId();

        // Every enabled member of the model and dimension is loaded, except those whose source is
        // the analyze view.
        QFBuilder qfBuilder = new QFBuilder("model", "=", modelId);
        qfBuilder.add("dimension", "=", dimensionId);
        qfBuilder.add("enable", "=", "1");
        qfBuilder.add("membersource", "!=", MemberSourceEnum.ANALYZE_VIEW.getIndex());
        String selectFields = "id,name,number,parent,dseq";

        // Change type always reads eb_viewmember for the current view, or the base view when none
        // is set, together with view 0.
        if (isChangeType(dimInfo)) {

            if (IDUtils.isNull(viewId)) {
                viewId = DimensionViewServiceHelper.getInstance()
                        .queryBaseViewId(modelId, dimensionId);
            }

            memberKey = "eb_viewmember";
            qfBuilder.add(new QFilter("view", "=", viewId).or("view", "=", 0L));

        } else if (isEntity(dimInfo) && IDUtils.isNull(viewId)) {
            // Entity without a view stays on the member model and excludes offsetsource 2.
            qfBuilder.add(new QFilter("offsetsource", "!=", "2"));
        } else if (IDUtils.isNotNull(viewId)) {
            qfBuilder.add("view", "=", viewId);
            memberKey = "eb_viewmember";
        }
        // memberid is selected only from eb_viewmember, which handlePermission checks through
        // containsProperty.
        if ("eb_viewmember".equals(memberKey)) {
            selectFields += ",memberid";
        }
        // Ordered by level, then dseq, so the first row with parent 0 found in this order is the
        // topmost.
        return QueryServiceHelper.query(memberKey, selectFields, qfBuilder.toArray(), "level,dseq");
    }

    /**
     * Returns id when it is a match; otherwise searches its children in order, depth first, and
     * returns the first match found.
     */
    private Long findMatchChild(Map<Long, List<DynamicObject>> groppByParent, Long id, List<Long> searchResult) {
        if (searchResult.contains(id)) {
            return id;
        }
        List<DynamicObject> objects = groppByParent.get(id);
        if (objects != null) {
            for (DynamicObject object : objects) {
                Long temp = findMatchChild(groppByParent, object.getLong("id"), searchResult);
                if (temp != null) {
                    return temp;
                }
            }
        }
        return null;
    }

    @Override
    protected void clearSearchCache() {
        super.clearSearchCache();
        // Also clearing the target stops every previous/next button until the next search.
        getPageCache().put(CACHE_SEARCHTARGET, null);
    }

    /**
     * Pre-order walk from member through the parent-grouped map, adding each member whose
     * lowercased number or name contains text and which passes the permission check.
     */
    private void getSearchResult(List<Long> searchResult, DynamicObject member,
                                 Map<Long, List<DynamicObject>> groppByParent, String text,
                                 Set<Long> pmids, Map<Long, Long> parentMap) {
        Long id = member.getLong("id");
        String _number = member.getString("number");
        String _name = member.getString("name");

        // Empty numbers and names never match.
        if (((StringUtils.isNotEmpty(_number) && _number.toLowerCase().contains(text))
                || (StringUtils.isNotEmpty(_name) && _name.toLowerCase().contains(text)))
                && checkHasPermission(id, pmids, parentMap)) {
            searchResult.add(id);
        }
        List<DynamicObject> objects = groppByParent.get(id);
        if (objects != null) {
            for (DynamicObject object : objects) {
                getSearchResult(searchResult, object, groppByParent, text, pmids, parentMap);
            }
        }

    }

    /**
     * Permitted when pmids is null or holds the id. An empty set always denies. Otherwise it
     * climbs parentMap, and denies when the parent or the parent's parent is missing. Example:
     * {20} with 30 under 20 and 20 under 10: checking 30 climbs to 20, which is in the set.
     */
    private boolean checkHasPermission(Long id, Set<Long> pmids, Map<Long, Long> parentMap) {
        if (pmids != null && !pmids.contains(id)) {
            if (pmids.isEmpty()) {
                return false;
            }
            Long parent = parentMap.get(id);
            // Because the parent's parent is checked, the climb stops one step before the top
            // entry and denies there.
            if (IDUtils.isNull(parent) || IDUtils.isNull(parentMap.get(parent))) {
                return false;
            }
            return checkHasPermission(parent, pmids, parentMap);
        }
        return true;
    }

    /**
     * Fires the child query for a row as if the user had expanded it.
     */
    public void expendOneEvevt(int row, TreeEntryGrid treeEntry) {
        TreeNodeEvent treeNodeEvent = new TreeNodeEvent(treeEntry);
        treeNodeEvent.setRowKey(row);
        this.queryTreeNodeChildren(treeNodeEvent);
    }


    /**
     * 查询所有视图
     *
     * @param modelId 体系id
     * @param dimensionId 维度id
     * @param selectFields 查询字段
     */
    protected List<DynamicObject> queryAllView(long modelId, long dimensionId,
                                               String selectFields) {
        // Delegates view retrieval to DimensionServiceHelper.
        return DimensionServiceHelper.queryAllView(modelId, dimensionId, selectFields);
    }

    /**
     * Called before each ancestor expansion in searchMember; it does nothing here.
     */
    protected void beforeSearchMemberExpandNode() {
    }

    /**
     * Receives the row found by a member search or navigation step; it does nothing here.
     */
    protected void cacheSearchedRow(int searchedRow) {
    }

    /**
     * Receives the focus row after member navigation; it does nothing here.
     */
    protected void afterMemberSearchOperate(Integer currentRow) {
    }

    /**
     * Selects the found row and caches the focus, the results and the member target for the
     * navigation buttons.
     */
    protected void afterSearchMember(List<Long> searchResult, Long focusId, TreeEntryGrid treeEntryGrid, int row) {
        treeEntryGrid.selectRows(row);
        getPageCache().put("currentFocus", focusId.toString());
        getPageCache().put("searchResult", SerializationUtils.serializeToBase64(searchResult));
        getPageCache().put(CACHE_SEARCHTARGET, "member");
    }

    @Override
    public Map<String, Object> getMainSubParams(Object obj) {
        // Child forms receive the current dimension manager info under dimManagerInfo.
        Map<String, Object> map = new HashMap<>(16);
        map.put("dimManagerInfo", this.getDimManagerInfo());
        return map;
    }


    /**
     * 动态过滤成员
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // Builds the paged list filter: model, the views of the current group, dimension, enabled,
        // and two excluded member sources.
        try {
            // The flag is read and removed in one step, so old filters are cleared only on the
            // first refresh after a group switch.
            if(CacheUtils.getAndRemoveBoolean(getPageCache(), BILLLISTAP_CLEAR_FILTERS)){
                e.getQFilters().clear();
            }
            e.getQFilters().add(new QFilter("model", "=", getModelId()));
            String currentNodeKey = this.getPageCache().get("currentNodeKey");
            // currentNodeKey holds the group id; every view in that group, including views inside
            // its folders as returned by ViewGroupManager, is allowed.
            if (StringUtils.isNotEmpty(currentNodeKey)) {
                long focusView = Long.parseLong(currentNodeKey);
                Set<Long> allView = ViewGroupManager.getInstance().getAllViewByGroupId(Collections.singletonList(focusView));
                e.getQFilters().add(new QFilter("view","in", allView));
            }
            // The dimension filter is added in every case, even when no group is current.
            e.getQFilters().add(new QFilter("dimension", "=", this.getDimManagerInfo().getDimensionId()));
            e.getQFilters().add(new QFilter("enable", "=", "1"));
            // Internal-reference and invisible members never appear in the list.
            e.getQFilters().add(new QFilter("membersource", "not in",
                    Sets.newHashSet(ViewMemberSourceEnum.INNER_REF.getIndex(),
                            ViewMemberSourceEnum.COSMIC_INVISIBLE.getIndex())));
        } catch (KDBizException ex) {
            throw ex;
        } catch (Exception ex) {
            log.error(ex);
            throw new KDBizException(ResManager.loadResFormat("操作出错，请联系管理员【tranceId:%1】。", "EbExamineEditPlugin_75", "epm-eb-formplugin", RequestContext.get().getTraceId()));
        }

    }


    /**
     * 特殊处理 隐藏列
     */
    @Override
    public void createListColumns(BeforeCreateListColumnsArgs args) {
        // In new models, dimensions other than Entity drop the refview.name and memberref columns
        // from the list.
        List<IListColumn> listColumns = args.getListColumns();
        if (NewEbAppUtil.isNewEbModel(getModelId()) && !SysDimensionEnum.Entity.getNumber().equals(this.getDimManagerInfo().getDimension().getNumber())) {

            List<String> hides = Lists.newArrayList("refview.name", "memberref");
            listColumns.removeIf(e-> hides.contains(e.getListFieldKey()));

        }
    }
}
