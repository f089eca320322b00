/*
 * Works out which members of each model dimension an ERP scheme uses, keeps them in the scheme
 * context as a map of dimension number to view (or dataset) id to member ids, and lets the user
 * edit them through a dimension tree, a view tree, a member tree and an entry grid. afterBindData
 * either starts an asynchronous job, when isNeedReload reports that the template set changed, or
 * calls loadData directly; loadData builds the dimension tree, and with reparsing it first
 * rebuilds the selection through reloadSelectMember from templates, parameter members and formula
 * members. A dimension click stores the grid rows of the previous dimension into the context and
 * loads the view tree; a view click fills the grid and rebuilds the member F7 tree. The page cache
 * carries the state shared between requests: the current dimension, the serialized dimension and
 * view trees, and the F7 parameter. addMember and removeMember change only the grid, and
 * storeCurrSelected copies the grid back into the context.
 */
package kd.epm.eb.formplugin.erp.helper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.erp.dto.DisSchemeContext;
import kd.epm.eb.business.erp.enums.BizEntityLoadProperty;
import kd.epm.eb.business.erp.helper.ErpCommonHelper;
import kd.epm.eb.business.erp.helper.ErpExamineHelper;
import kd.epm.eb.business.erp.templateparse.ErpSchemeTemplateParserHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginAsyncDefaultTask;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.memberf7.NewF7Utils;
import kd.epm.eb.business.tree.MemberTreeBuilder;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.impl.View;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.DimensionViewConstant;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MemberSourceEnum;
import kd.epm.eb.common.enums.dimensionEnums.ViewMemberSourceEnum;
import kd.epm.eb.common.member.f7.MemberF7Parameter;
import kd.epm.eb.common.utils.BgDimensionServiceHelper;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.SqlBatchUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.erp.constant.ErpFormPluginConstant;
import kd.epm.eb.formplugin.erp.scheme.dimension.ErpSchemeDimensionFormPlugin;
import kd.epm.eb.formplugin.erp.service.ErpRuleFormpluginService;
import kd.epm.eb.formplugin.utils.BizRuleGroup.DataSetTreeCommon;
import kd.epm.eb.spread.template.ITemplateModel;
import kd.epm.eb.spread.template.TemplateModelHelper;
import kd.epm.epbs.common.bean.IContext;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;

/**
 * Every method is static and takes the form plugin as its first argument, reading its view, model,
 * page cache and scheme context; apart from the logger the class keeps no state of its own.
 */
public class ErpSchemeDimensionHelper implements ErpFormPluginConstant {

    /**
     * Used to log the dimension and the resulting view-to-members map each time the grid is stored
     * into the context or reloaded from it.
     */
    private final static Log log = LogFactory.getLog(ErpSchemeDimensionHelper.class);

    /**
     * Entry point after the form binds its data: it picks between a blocking background parse and
     * a direct reload of the stored selection.
     */
    public static void afterBindData(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        if (isNeedReload(erpSchemeDimensionFormPlugin)) {
            // The job cannot be stopped or moved to the background; its task receives the page id,
            // this plugin's class name, a true flag and the key async_open as a base64-serialized
            // ViewPluginTaskParam, and closing it fires the plugin's DEFAULT_ASYNC_CLOSE_CALLBACK.
            new RealTimeJobBuilder()
                    .setCanStop(false)
                    .setShowClose(true)
                    .setCanBackground(false)
                    .setJobTitle(ResManager.loadKDString("解析数据中，请勿关闭页面。", "ErpSchemeReceiveMainHelper_1", "epm-eb-formplugin"))
                    .setTaskClassName(ViewPluginAsyncDefaultTask.class.getName())
                    .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(
                            new ViewPluginTaskParam(erpSchemeDimensionFormPlugin.getView().getPageId(), erpSchemeDimensionFormPlugin.getClass().getName(), true, "async_open")))
                    .showForm(erpSchemeDimensionFormPlugin, new CloseCallBack(erpSchemeDimensionFormPlugin, "DEFAULT_ASYNC_CLOSE_CALLBACK"));
        } else {
            // No reparse here: the dimension tree is built from whatever selection the scheme
            // context already holds.
            loadData(erpSchemeDimensionFormPlugin, false);
        }
    }

    /**
     * 重新加载上次解析模板的维度
     */
    public static void loadData(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin,boolean isNeedReload) {
        // The selection map in the context is keyed by dimension number, then by view id (dataset
        // id for Account), with a list of member ids per view.
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        // The model cache is looked up by the scheme's model id and resolves dimensions, views,
        // datasets and members for the rest of the load.
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(schemeContext.getSchemeBean().getModelId());
        // Only a reparse changes the context's selection; without it the tree reflects the stored
        // selection unchanged.
        if (isNeedReload) {
            reloadSelectMember( erpSchemeDimensionFormPlugin,  schemeContext, modelCacheHelper);
        }
        //解析已选模板的维度
        TreeNode root = new TreeNode();
        root.setId("root");
        List<Dimension> dimList = modelCacheHelper.getDimensionList();
        for(Dimension dimension: dimList) {
            // The budget period dimension never gets a node, matching reloadSelectMember, which
            // also drops it from the parsed dimensions.
            if(SysDimensionEnum.BudgetPeriod.getNumber().equals(dimension.getNumber())) {
                continue;
            }
            // With no selection map every other dimension is listed; otherwise only dimensions
            // that have a key in the map, even one whose only entry is an empty placeholder list
            // such as view 0.
            if(schemeContext.getSelectedMemberIds() == null
                    || schemeContext.getSelectedMemberIds().containsKey(dimension.getNumber())) {
                TreeNode dimensionNode  = new TreeNode();
                dimensionNode.setId(dimension.getNumber());
                dimensionNode.setText(String.valueOf(dimension.getName()));
                root.addChild(dimensionNode);
            }
        }
        // Left null, so setTree is given no node id to select.
        String selectNode = null;
        //树数据
        cacheDimensionTree(erpSchemeDimensionFormPlugin, root);
        //树加载
        ErpSearchTreeHelper.setTree(erpSchemeDimensionFormPlugin, root,
                new HashSet<>(schemeContext.getSelectedMemberIds().keySet()),
                getDimensionTreeView(erpSchemeDimensionFormPlugin), selectNode);
        // Switches between the grid and the empty-state panel depending on whether the grid has
        // rows.
        setRightStatus(erpSchemeDimensionFormPlugin);
    }

    /**
     * 重新解析成员
     */
    public static void reloadSelectMember(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper) {
        // 取当前的选择的模板
        boolean isParsedMember = false;
        if (!isParsedMember) {
            // Before parsing, the earlier selection is cleared except for Entity: its
            // view-to-members map is put back under the same key, so Entity members survive a
            // reparse while other dimensions are rebuilt from the templates, parameters and
            // formulas.
            if (schemeContext.getSelectedMemberIds() != null) {
                Map<Long, List<Long>> entity = schemeContext.getSelectedMemberIds().get(SysDimensionEnum.Entity.getNumber());
                schemeContext.getSelectedMemberIds().clear();
                if (entity != null) {//只保留实体成员
                    schemeContext.getSelectedMemberIds().put(SysDimensionEnum.Entity.getNumber(), entity);
                }
            }
        }
        // Records a copy of the template ids that this parse used under eb_member; isNeedReload
        // compares the current template selection with it. For example, if templates {1,2} are
        // recorded and the user later adds template 3, the comparison fails and the next load
        // reparses.
        schemeContext.getLastParseParam().put("eb_member", schemeContext.getSelectedTemplateIds() == null ? new HashSet<>(1) : new HashSet<>(schemeContext.getSelectedTemplateIds()));
        // Collects the dataset of each template; these decide which dimensions get default entries
        // below and also serve as the view ids of the Account dimension.
        Set<Long> dataSetIds = new HashSet<>(16);
        // Maps dimension number to the view ids that the templates reference, filled by
        // parseDimensionViews and read when a dimension has no entry yet.
        Map<String, Set<Long>> dimensionViews = new HashMap<>(16);
        // One parser is shared by all templates; setTemplateModel points it at each template
        // before ErpSchemeTemplateParserHelper walks that template with the model cache.
        ErpSchemeDimensionParser parser = new ErpSchemeDimensionParser(schemeContext, modelCacheHelper);
        if(schemeContext.getSelectedTemplateIds() != null) {
            for(Long templateId: schemeContext.getSelectedTemplateIds()) {
                Pair<ITemplateModel, String> templatePair = TemplateModelHelper.getTemplateModel(String.valueOf(templateId));
                // A template that cannot be loaded, or that has no model, adds no dataset, views
                // or members and is passed over without error.
                if(templatePair != null && templatePair.getKey() != null) {
                    dataSetIds.add(templatePair.getKey().getTemplateBaseInfo().getDatasetID());
                    parseDimensionViews(dimensionViews, templatePair);
                    if (!isParsedMember) {
                        parser.setTemplateModel(templatePair.getKey());
                        ErpSchemeTemplateParserHelper.parseTemplateModel(templatePair.getKey(), modelCacheHelper, parser);
                    }
                }
            }
            if (!isParsedMember) {
                //参数成员
                Map<String, Map<Long, Set<Long>>> memberIds = ErpRuleFormpluginService.getInstance().parseMemberMap(schemeContext.getSchemeBean().getModelId(), schemeContext.getSchemeBean().getBizModelId(), schemeContext.getSelectedTemplateIds());
                if (memberIds != null) {
                    for (Map.Entry<String, Map<Long, Set<Long>>> entry : memberIds.entrySet()) {
                        // Except for Entity, the dimension key is created before the null skip. So a
                        // dimension named by the parameter members gets an entry, even when no
                        // members are added to it.
                        if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                            continue;
                        }
                        Map<Long, List<Long>> members = schemeContext.getSelectedMemberIds().computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
                        if (entry.getValue() == null || SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                            continue;
                        }
                        for (Map.Entry<Long, Set<Long>> entry1 : entry.getValue().entrySet()) {
                            // A view list is created when first needed; a null member set for a
                            // view still leaves that empty list in place.
                            List<Long> _memberIds = members.computeIfAbsent(entry1.getKey(), k -> new ArrayList<>(16));
                            if (entry1.getValue() != null) {
                                _memberIds.addAll(entry1.getValue());
                            }
                        }
                    }
                }
                // 查询公式成员及参数
                memberIds = ErpExamineHelper.getFormulaDimMemMap(schemeContext);
                if (memberIds != null) {
                    for (Map.Entry<String, Map<Long, Set<Long>>> entry : memberIds.entrySet()) {
                        // This applies the same merge rule to formula members: Entity is skipped,
                        // the key is created for other dimensions, and null values are skipped.
                        if (SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                            continue;
                        }
                        Map<Long, List<Long>> members = schemeContext.getSelectedMemberIds().computeIfAbsent(entry.getKey(), k -> new HashMap<>(16));
                        if (entry.getValue() == null || SysDimensionEnum.Entity.getNumber().equals(entry.getKey())) {
                            continue;
                        }
                        for (Map.Entry<Long, Set<Long>> entry1 : entry.getValue().entrySet()) {
                            List<Long> _memberIds = members.computeIfAbsent(entry1.getKey(), k -> new ArrayList<>(16));
                            if (entry1.getValue() != null) {
                                _memberIds.addAll(entry1.getValue());
                            }
                        }
                    }
                }
            }
            if (!isParsedMember) {
                // Preset removal and the referenced-view expansion run before deduplication, so
                // lists that gained referenced members are then also deduplicated and cleared of
                // descendants by distinctMembers.
                addRefViewMemberAndRemovePreset(schemeContext, modelCacheHelper);
                distinctMembers(schemeContext, modelCacheHelper);
            }
        }

        // The union of the dimensions of all template datasets, without budget period; only these
        // dimensions get default entries and the referenced-view pass below.
        Set<String> dimNumbers = new HashSet<>(16);
        for(Long dataSetId : dataSetIds) {
            dimNumbers.addAll(modelCacheHelper.getDataSet(dataSetId).getDimensionList());
        }
        dimNumbers.remove(SysDimensionEnum.BudgetPeriod.getNumber());
        // Guarantees a map to write into when no selection existed before the parse.
        if(schemeContext.getSelectedMemberIds() == null) {
            schemeContext.setSelectedMemberIds(new HashMap<String, Map<Long, List<Long>>>(16));
        }
        for(String dimNumber : dimNumbers) {
            // Only dimensions with no entry yet are initialised; dimensions already filled by
            // parsing, or the retained Entity entry, keep their own views.
            if(schemeContext.getSelectedMemberIds().get(dimNumber) == null) { //全新
                Map<Long, List<Long>> viewMembers = new HashMap<>(16);
                schemeContext.getSelectedMemberIds().put(dimNumber, viewMembers);
                Set<Long> viewIds = dimensionViews.get(dimNumber);
                // Entity ignores the template views: it takes every view of the view group that
                // the business model binds to Entity, in order of creation date.
                if(SysDimensionEnum.Entity.getNumber().equals(dimNumber)) {
                    viewIds = new HashSet<>(16);
                    dimensionViews.put(dimNumber, viewIds);
                    Long viewGroupId = modelCacheHelper.getViewGroupByBusModelAndDimNumber(schemeContext.getSchemeBean().getBizModelId(), dimNumber);
                    QFilter qFilter = new QFilter("viewgroup", "=", viewGroupId);
                    try (
                            DataSet ds = QueryServiceHelper.queryDataSet("queryEntityView", "eb_dimensionview", "id",
                                    qFilter.toArray(), "createdate")
                    ) {
                        while (ds !=null && ds.hasNext()) {
                            viewIds.add(ds.next().getLong("id"));
                        }
                    }
                } else if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    viewIds = dataSetIds;
                    dimensionViews.put(dimNumber, viewIds);
                }
                // View id 0 marks a dimension without views; loadDimensionView treats a map whose
                // only key is 0 as viewless and hides the view tree.
                if(viewIds == null || viewIds.isEmpty()) {//无视图的维度，初始化一个0
                    viewMembers.put(0L, new ArrayList<>(16));
                } else {
                    for(Long viewId: viewIds) {
                        viewMembers.put(viewId, new ArrayList<>(16));
                    }
                }
            }
        }
        // Second pass: for each parsed dimension it adds further views of the business model's
        // view group that hold the same members as the views already selected.
        Iterator<Map.Entry<String, Map<Long, List<Long>>>> iterator = schemeContext.getSelectedMemberIds().entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Map<Long, List<Long>>> entry = iterator.next();
            if (!dimNumbers.contains(entry.getKey())) {
                continue;
            }
            // 处理父层级的成员，从而处理对应的视图及视图下的成员
            if (View.NoViewDimNums.contains(entry.getKey()) || entry.getValue().isEmpty()) {
                continue;
            }
            // Allowed views are those of the dimension's view group for the business model plus
            // the views of its direct child groups (one level, found through parent.id); without a
            // group id the allowed set stays empty and no view is added.
            Long groupId = modelCacheHelper.getViewGroupsByBusModel(schemeContext.getSchemeBean().getBizModelId()).get(entry.getKey());
            Set<Long> groupViews = new HashSet<>(16);
            if (IDUtils.isNotNull(groupId)) {
                Set<Long> groupIds = new HashSet<>(16);
                groupIds.add(groupId);
                try (
                        DataSet ds = QueryServiceHelper.queryDataSet("queryChildGroups", BizEntityLoadProperty.EB_VIEWGROUP.getEntityNumber(),
                                "id", new QFilter("parent.id", "=", groupId).toArray(), null);
                ) {
                    while (ds !=null && ds.hasNext()) {
                        groupIds.add(ds.next().getLong("id"));
                    }
                }
                try (
                        DataSet ds1 = QueryServiceHelper.queryDataSet("queryViewGroupView", BizEntityLoadProperty.EB_DIMENSION_VIEW.getEntityNumber(),
                                "id", new QFilter("viewgroup.id", "in", groupIds).toArray(), null);
                ) {
                    while (ds1 != null && ds1.hasNext()) {
                        groupViews.add(ds1.next().getLong("id"));
                    }
                }
            }
            // Finds distinct view ids whose rows for a member are not INNER_REF, for members that
            // appear as INNER_REF rows in one of the dimension's current views in this model.
            // Parameter order must follow the placeholders: INNER_REF for the outer filter, then
            // model id, dimension id, INNER_REF, then one value per current view id.
            SqlBuilder builder = new SqlBuilder();
            builder.append("select distinct fviewid from t_eb_viewmember where fmembersource <> ? ", ViewMemberSourceEnum.INNER_REF.getIndex());
            List<Object> params = new ArrayList<>(16);
            params.add(schemeContext.getSchemeBean().getModelId());
            params.add(modelCacheHelper.getDimension(entry.getKey()).getId());
            params.add(ViewMemberSourceEnum.INNER_REF.getIndex());
            params.addAll(entry.getValue().keySet());
            builder.append("and fmemberid in (select fmemberid from t_eb_viewmember where fmodelid = ? and fdimensionid = ? and fmembersource = ? and fviewid in(" + SqlBatchUtils.getBatchParamsSql(entry.getValue().size()) + "))",
                    params.toArray());
            try (DataSet ds = queryDataSet("querySourceView", BgBaseConstant.epm, builder)) {
                while (ds != null && ds.hasNext()) {
                    Long viewId = ds.next().getLong("fviewid");
                    // A found view is added only when it belongs to the allowed group views and
                    // has no entry yet, with an empty member list. For example, with current views
                    // {101} and results 101 and 205, where 205 is in the group, the map becomes
                    // {101: [...], 205: []}.
                    if (!groupViews.contains(viewId) || entry.getValue().get(viewId) != null) {
                        continue;
                    }
                    entry.getValue().put(viewId, new ArrayList<>(16));
                }
            }
        }
        // The changed context is written back through the plugin so later requests see the new
        // selection.
        erpSchemeDimensionFormPlugin.cacheSchemeContext(schemeContext);
    }

    /**
     * SQL查询
     * @param algoKey 查询标识
     * @param dbRoute 数据库名称
     * @param sb 查询语句
     */
    public static DataSet queryDataSet(String algoKey, DBRoute dbRoute, SqlBuilder sb) {
        // Thin wrapper that runs a built SQL statement on the given database route and returns the
        // resulting data set, which the caller must close.
        return DB.queryDataSet(algoKey, dbRoute, sb);
    }


    /**
     * Walks the member list of each view of each dimension, dropping ids the model cache cannot
     * resolve and members counted as preset; for each member kept in a multi-view dimension, every
     * member from its getAllMembers list is handed to addRefViewMember. Returns without change on
     * a null context, a null or empty map or a null cache.
     */
    private static void addRefViewMemberAndRemovePreset(DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper) {
        if (schemeContext == null || schemeContext.getSelectedMemberIds() == null || schemeContext.getSelectedMemberIds().isEmpty() || modelCacheHelper == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, List<Long>>> entry : schemeContext.getSelectedMemberIds().entrySet()) {// 维度
            // 维度视图为空不需要处理
            if (entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            // The view ids are copied first because addRefViewMember can put new view keys into
            // the same map during the loop; views added this way are not walked in this pass.
            Set<Long> viewIds = new HashSet<>(entry.getValue().keySet());
            Dimension dimension = modelCacheHelper.getDimension(entry.getKey());
            // Preset numbers normally come per dimension number; a user-defined dimension instead
            // uses just its own number and its none number.
            Set<String> presetNumbers = ErpCommonHelper.getPersetNumbers(entry.getKey());
            // 自定义维度是找自己的预制&自定义预制
            if (BgDimensionServiceHelper.hasUserDefinedDimension(dimension)) {
                presetNumbers = new HashSet<>(2);
                presetNumbers.add(dimension.getNumber());
                presetNumbers.add(dimension.getNoneNumber());
            }
            for (Long oldviewId : viewIds) {
                // 返回的数据集会有维度的视图
                if (entry.getValue().get(oldviewId) == null || entry.getValue().get(oldviewId).isEmpty()) {
                    continue;
                }
                Iterator<Long> it = entry.getValue().get(oldviewId).iterator();
                while (it.hasNext()) {
                    Long memberId = it.next();
                    Long viewId = oldviewId;
                    if (SysDimensionEnum.Account.getNumber().equals(entry.getKey())) {
                        // Account members are looked up in view 0 because its map keys are dataset
                        // ids rather than dimension views; getRemoveIds and setRowObject follow
                        // the same rule.
                        viewId = 0L;
                    }
                    Member m = modelCacheHelper.getMember(entry.getKey(), viewId, memberId);
                    // An id the model cache cannot resolve is removed from the selection rather
                    // than kept as a dangling id.
                    if (m == null) {
                        it.remove();
                        continue;
                    }
                    // Dimensions in View.NoViewDimNums only drop members whose dimension-level
                    // source is preset and get no referenced-view expansion.
                    if (View.NoViewDimNums.contains(entry.getKey())) {// 单视图
                        // 账户及实体
                        if (MemberSourceEnum.PRESET.getIndex().equals(m.getSource())) {
                            it.remove();
                        }
                        continue;
                    }

                    // 多视图
                    // 单据模型类别无关成员全部为预置成员
                    if (presetNumbers != null && presetNumbers.contains(m.getNumber())) {
                        it.remove();
                        continue;
                    }

                    if (SysDimensionEnum.ChangeType.getNumber().equals(entry.getKey()) && DimensionViewConstant.CHANGETYPE_VIEW_ALL_PRESET.contains(m.getNumber())) {// 变动类型维度存在成员引用情况，特殊处理
                        it.remove();
                        continue;
                    }
                    if (SysDimensionEnum.InternalCompany.getNumber().equals(entry.getKey()) && DimensionViewConstant.INTERNALCOMPANY_VIEW_ALL_PRESET.contains(m.getNumber())) {// 内部公司维度存在成员引用情况，特殊处理
                        it.remove();
                        continue;
                    }
                    // 预制成员全部去掉
                    if (ViewMemberSourceEnum.PRESET.getIndex().equals(m.getSource())) {
                        it.remove();
                        continue;
                    }
                    // 存在引用成员，且引用成员不为当前视图
                    for (Member child : m.getAllMembers()) {
                        // The original view id, not the view-0 lookup used for Account, is passed,
                        // so a referenced view is compared against the view the member was
                        // selected in.
                        addRefViewMember(schemeContext, modelCacheHelper, entry.getKey(), oldviewId, entry.getValue(), child);
                    }
                }
            }
        }
    }

    /**
     * 处理维度下的引用成员
     */
    private static void addRefViewMember(DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper, String dimNumber, Long viewId, Map<Long, List<Long>> memberIds, Member member) {
        if (member == null || !IDUtils.isNotNull(member.getRefViewId()) || viewId.equals(member.getRefViewId())
                || ViewMemberSourceEnum.OUTER_REF.getIndex().equals(member.getSource())) {
            return;
        }
        List<Long> ids = memberIds.computeIfAbsent(member.getRefViewId(), k -> new ArrayList<>(16));
        if (ids.contains(member.getId())) {
            return;
        }
        ids.add(member.getId());
        // 取引用成员的引用成员
        Member m = modelCacheHelper.getMember(dimNumber, member.getRefViewId(), member.getId());
        addRefViewMember(schemeContext, modelCacheHelper, dimNumber, member.getRefViewId(), memberIds, m);
    }

    /**
     * 维度内成员去重
     */
    private static void distinctMembers(DisSchemeContext schemeContext, IModelCacheHelper modelCacheHelper) {
        if (schemeContext == null || schemeContext.getSelectedMemberIds() == null || schemeContext.getSelectedMemberIds().isEmpty() || modelCacheHelper == null) {
            return;
        }
        for (Map.Entry<String, Map<Long, List<Long>>> entry : schemeContext.getSelectedMemberIds().entrySet()) {
            for (Map.Entry<Long, List<Long>> entry1 : entry.getValue().entrySet()) {
                // 维度视图为空不需要处理
                if (entry1.getValue() == null || entry1.getValue().isEmpty()) {
                    continue;
                }
                List<Long> members = entry1.getValue();
                Set<Long> membersSet = new HashSet<>(members.size());
                Iterator<Long> iterator = members.iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    if (membersSet.contains(id)) {
                        iterator.remove();
                        continue;
                    }
                    membersSet.add(id);
                }

                // 获取需要去除的id
                Set<Long> removeIds = getRemoveIds(entry.getKey(), entry1.getKey(), modelCacheHelper, membersSet );
                if( removeIds!= null){
                    members.removeAll(removeIds);
                }
            }
        }
    }

    /**
     * 从维度解析的视图，需要去掉中间状态的视图
     *
     * @param dimensionViews    维度提取
     */
    private static void parseDimensionViews( Map<String, Set<Long>> dimensionViews, Pair<ITemplateModel, String> templatePair) {
        // Collects each template's view ids per dimension. A key with an underscore after its
        // first character is cut at that underscore, so a key like Foo_2 counts as Foo, while a
        // leading underscore keeps the key whole. Ids that IDUtils.isNull flags are kept only for
        // dimensions in View.NoViewDimNums.
        if(templatePair.getKey().getDimensionView() == null) {
            return;
        }
        for(Map.Entry<String, Long> entry: templatePair.getKey().getDimensionView().entrySet()) {
            String dimNumber = entry.getKey();
            int index = dimNumber.indexOf('_');
            if(index > 0) {
                dimNumber = dimNumber.substring(0, index);
            }
            if(IDUtils.isNull(entry.getValue()) && !View.NoViewDimNums.contains(dimNumber) ) {
                continue;
            }
            dimensionViews.computeIfAbsent(dimNumber, k -> new HashSet<>(16)).add(entry.getValue());
        }

    }
    /**
     * Saved under dimTreeCache so searchDimension can search the full tree built at load time.
     */
    public static void cacheDimensionTree(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNode root) {
        erpSchemeDimensionFormPlugin.getPageCache().put("dimTreeCache", SerializationUtils.serializeToBase64(root));
    }

    /**
     * Saved under viewTreeCache by loadDimensionView, for searchView to read back.
     */
    public static void cacheViewTree(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNode root) {
        erpSchemeDimensionFormPlugin.getPageCache().put("viewTreeCache", SerializationUtils.serializeToBase64(root));
    }

    /**
     * 树数据
     */
    public static TreeNode getViewTree(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        // When the cache gives no tree, an empty root with id root is returned so the search still
        // has a node to work on.
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(erpSchemeDimensionFormPlugin.getPageCache().get("viewTreeCache"));
        if(root == null) {
            root = new TreeNode();
            root.setId("root");
        }
        return root;
    }

    /**
     * 树数据
     */
    public static TreeNode getDimensionTree(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        // Same fallback as getViewTree, using the dimension tree cached by loadData.
        TreeNode root = (TreeNode) SerializationUtils.deSerializeFromBase64(erpSchemeDimensionFormPlugin.getPageCache().get("dimTreeCache"));
        if(root == null) {
            root = new TreeNode();
            root.setId("root");
        }
        return root;
    }

    /**
     * 是否需要重新解析模板，首次初始化场景及新增或减少了模板
     */
    public static boolean isNeedReload(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        // Reload rules: with no context there is nothing to parse; with no or an empty selection
        // the templates must be parsed; otherwise a reparse is needed exactly when the selected
        // template ids differ from those recorded under eb_member at the last parse.
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        if (schemeContext == null) {
            return false;
        }
        if (schemeContext.getSelectedMemberIds() == null || schemeContext.getSelectedMemberIds().isEmpty()) {
            return true;
        }
        return !schemeContext.getSelectedTemplateIds().equals(schemeContext.getLastParseParam().get("eb_member"));
    }

    /**
     * Account rows show their view in the dataset column, and all other dimensions use the view
     * column.
     */
    public static String getViewField(String dimNumber){
        return SysDimensionEnum.Account.getNumber().equals(dimNumber) ? "dataset" : "view";
    }

    /**
     * Adds the members checked in the member tree for the focused view to the grid. It merges them
     * with the ids already in the grid for that view, drops the ids getRemoveIds reports, deletes
     * existing rows that the merge now rules out, adds the InternalCompany sub-members and appends
     * rows for the rest; the context is not updated until storeCurrSelected runs.
     */
    public static void addMember(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        String dimNumber = getCurrentDimension(erpSchemeDimensionFormPlugin);
        // The focused view-tree node is the view, or for Account the dataset, that the new rows
        // belong to; it is 0 when the dimension has no views.
        Long viewId = IDUtils.toLong(getViewTreeView(erpSchemeDimensionFormPlugin).getTreeState().getFocusNodeId());
        TreeView memberTreeView = getMemberTreeView(erpSchemeDimensionFormPlugin);
        List<String> checkedNodeIds = memberTreeView.getTreeState().getCheckedNodeIds();
        if(checkedNodeIds == null || checkedNodeIds.isEmpty()) {
            erpSchemeDimensionFormPlugin.getView().showTipNotification(ResManager.loadKDString("请选择维度成员。", "MemberRangeF7_0", "epm-eb-formplugin"));
            return;
        }
        // Model changes between beginInit and endInit are made in one go, and updateView below
        // refreshes the grid afterwards.
        erpSchemeDimensionFormPlugin.getModel().beginInit();
        DynamicObjectCollection entity = erpSchemeDimensionFormPlugin.getModel().getEntryEntity("entryentitydimension");
        if(entity == null) {
            return;
        }
        getViewField(dimNumber);
        Set<Long> selectedmemberIds = new HashSet<Long>(10);
        for(DynamicObject row : entity) {
            // When the focused view id is null per IDUtils, row view ids are not read and every
            // row is compared as view 0.
            Long currViewId = 0L;
            if(IDUtils.isNotNull(viewId)) {
                currViewId = IDUtils.toLong(row.get("viewid"));
            }
            if( IDUtils.equals(viewId , currViewId)) {
                selectedmemberIds.add(row.getLong("id"));
            }
        }
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(erpSchemeDimensionFormPlugin.getSchemeContext().getSchemeBean().getModelId());
        List<Long> allMemberIds = IDUtils.toLongs(checkedNodeIds);
        // Removing and then re-adding the ids already in the grid yields the union without
        // duplicates, with existing ids last. Example: checked [4,5] and grid {5,9} give [4] and
        // then [4,5,9].
        allMemberIds.removeAll(selectedmemberIds);
        allMemberIds.addAll(selectedmemberIds);
        // 获取需要去除
        Set<Long> removeIds= getRemoveIds(dimNumber,viewId,modelCacheHelper,allMemberIds);
        // This leaves only new ids that survive filtering, and narrows removeIds to rows already
        // in the grid. Example: checking parent 4 while its child 9 is already listed gives
        // allMemberIds [4] and removeIds {9}, so the row for 9 is deleted.
        allMemberIds.removeAll(removeIds);
        allMemberIds.removeAll(selectedmemberIds);
        removeIds.retainAll(selectedmemberIds);
        if(!removeIds.isEmpty()) {
            List<Integer> removeIndexes = new ArrayList<>(16);
            // Scans from the last row back, so the collected indexes run from high to low.
            for (int i=entity.size()-1; i>=0; i--) {
                Long currViewId = 0L;
                if(IDUtils.isNotNull(viewId)) {
                    currViewId = IDUtils.toLong(entity.get(i).get("viewid"));
                }
                if(IDUtils.equals(viewId, currViewId)) {
                    if(removeIds.contains(entity.get(i).getLong("id"))) {
                        removeIndexes.add(i);
                    }
                }
            }
            int[] indexes = new int[removeIndexes.size()];
            for(int i=0; i<removeIndexes.size(); i++) {
                indexes[i] = removeIndexes.get(i);
            }
            if(!removeIndexes.isEmpty()){
                erpSchemeDimensionFormPlugin.getModel().deleteEntryRows("entryentitydimension", indexes);
            }
        }
        // Runs after the removal filter, so the direct children of the ICEntity and ICOEntity
        // nodes are added even though getRemoveIds would count them as descendants.
        specialHandleForICMembers(dimNumber, checkedNodeIds, modelCacheHelper, viewId, allMemberIds);
        if(!allMemberIds.isEmpty()) {
            String viewName = "";
            String dataSetName = "";
            // The view or dataset name is resolved once and written on every new row; without a
            // focused view both names stay empty.
            if(IDUtils.isNotNull(viewId)) {
                if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    dataSetName = modelCacheHelper.getDataSet(viewId).getName();
                } else {
                    viewName = modelCacheHelper.getDimension(dimNumber).getView(viewId).getName();
                }
            }
            // All new rows are created in one batch after the current last row, and setRowObject
            // fills them in order from that index.
            int startIndex = erpSchemeDimensionFormPlugin.getModel().getEntryRowCount("entryentitydimension");
            erpSchemeDimensionFormPlugin.getModel().batchCreateNewEntryRow("entryentitydimension",  allMemberIds.size());
            for (Long id : allMemberIds) {
                startIndex = setRowObject(erpSchemeDimensionFormPlugin, dimNumber, viewId, modelCacheHelper, viewName, dataSetName, startIndex, id);
            }
        }
        erpSchemeDimensionFormPlugin.getModel().endInit();
        erpSchemeDimensionFormPlugin.getView().updateView("entryentitydimension");
        setRightStatus(erpSchemeDimensionFormPlugin);
    }

    //特殊处理内部公司
    public static void specialHandleForICMembers(String dimNumber, List<String> checkedNodeIds, IModelCacheHelper modelCacheHelper, Long viewId, List<Long> allMemberIds) {
        if(CollectionUtils.isEmpty(checkedNodeIds) || modelCacheHelper == null || allMemberIds == null) {
            return;
        }
        if(!SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
            return;
        }
        for(String id : checkedNodeIds) {
            Long memberId = IDUtils.toLong(id);
            Member member = modelCacheHelper.getMember(dimNumber, viewId, memberId);
            if(member == null ||(!"ICEntity".equals(member.getNumber()) && !"ICOEntity".equals(member.getNumber()))) {
                continue;
            }
            List<Member> members = modelCacheHelper.getMember(dimNumber, viewId, memberId, RangeEnum.DIRECTSUB_EXCLUDE.getIndex());//获取直接下级成员
            if(CollectionUtils.isEmpty(members)) {
                continue;
            }
            List<Long> directSubIds =  members.stream().map(member1 -> member1.getId()).collect(Collectors.toList());
            allMemberIds.addAll(directSubIds);
        }
    }

    /**
     * Builds the set of ids to drop from a candidate list: every resolvable candidate that counts
     * as preset, plus every member of its getAllMembers list other than the same object, so a
     * chosen parent displaces chosen descendants. Unresolvable ids are neither removed nor
     * expanded. Example: candidates [1,2], where member 1 lists members 1, 2 and 3, give {2,3}
     * when neither is preset.
     */
    @NotNull
    private static Set<Long> getRemoveIds(String dimNumber,Long viewId,IModelCacheHelper modelCacheHelper,Collection<Long> allMemberIds) {
        Set<Long> removeIds= new HashSet<>(19);
        for (Long id : allMemberIds) {
            // 过滤预制成员，并去除子成员
            Member member = modelCacheHelper.getMember(dimNumber, SysDimensionEnum.Account.getNumber().equals(dimNumber) ? Long.valueOf(0L) : viewId, id);
            if (member == null) {
                continue;
            }
            boolean isPreset = false;
            // Preset means a dimension-level preset source for dimensions in View.NoViewDimNums,
            // and a view-level preset source otherwise; InternalCompany also counts the numbers in
            // INTERNAL_COMPANY_MEMBER_PRESET.
            if (View.NoViewDimNums.contains(dimNumber)) {// 单视图
                // 账户及实体
                isPreset = MemberSourceEnum.PRESET.getIndex().equals(member.getSource());
            } else {// 多视图
                isPreset = ViewMemberSourceEnum.PRESET.getIndex().equals(member.getSource());
                if (!isPreset && SysDimensionEnum.InternalCompany.getNumber().equals(dimNumber)) {
                    isPreset = DimensionViewConstant.INTERNAL_COMPANY_MEMBER_PRESET.contains(member.getNumber());
                }
            }
            if (isPreset) {
                removeIds.add(id);
            }

            List<Member> childs =  member.getAllMembers();
            if(childs == null){
                continue;
            }
            childs.forEach(f->{
                // Compared by reference, so only the very same member object is left out of the
                // removal set.
                if(  member != f ){
                    removeIds.add(f.getId());
                }
            });
        }
        return removeIds;
    }

    /**
     * Writes a member into grid row startIndex and returns the next index; sortfield receives the
     * index after the increment, that is the 1-based position. Example: startIndex 3 fills row 3
     * with sortfield 4 and returns 4. An unresolved member skips its pre-created row, which stays
     * blank, and the index still advances by one.
     */
    private static int setRowObject(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, String dimNumber, Long viewId, IModelCacheHelper modelCacheHelper, String viewName, String dataSetName, int startIndex, Long id) {
        Member member = modelCacheHelper.getMember(dimNumber,SysDimensionEnum.Account.getNumber().equals(dimNumber) ? Long.valueOf(0L) : viewId, id);
        if(member == null) {
            return startIndex+1;
        }
        DynamicObject row = erpSchemeDimensionFormPlugin.getModel().getEntryRowEntity("entryentitydimension", startIndex++);
        row.set("id", member.getId());
        row.set("name", member.getName());
        row.set("number", member.getNumber());
        row.set("viewid", viewId);
        row.set("view", viewName);
        row.set("dataset", dataSetName);
        row.set("sortfield", startIndex);
        return startIndex;
    }

    /**
     * Deletes the selected grid rows, or shows a tip when none are selected; the scheme context
     * changes only when the grid is stored later.
     */
    public static void removeMember(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        EntryGrid entryGrid = erpSchemeDimensionFormPlugin.getView().getControl("entryentitydimension");
        int[] rows = entryGrid.getSelectRows();
        if(rows == null || rows.length == 0) {
            erpSchemeDimensionFormPlugin.getView()
                    .showTipNotification(ResManager.loadKDString("请选择一条数据。",
                            "DimensionSelect_0", "epm-eb-formplugin"));
            return;
        }
        erpSchemeDimensionFormPlugin.getModel().deleteEntryRows("entryentitydimension", rows);
    }

    /**
     * Returns true for any input.
     */
    public static boolean validate(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, IContext iContext) {
        return true;
    }

    /**
     * Stores the grid into the context under the current dimension and then returns the context
     * held by the plugin.
     */
    public static DisSchemeContext storeData(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, DisSchemeContext schemeContext, IContext iContext) {
        storeCurrSelected(erpSchemeDimensionFormPlugin, getCurrentDimension(erpSchemeDimensionFormPlugin));
        return erpSchemeDimensionFormPlugin.getSchemeContext();
    }

    /**
     * The grid is shown only while it has rows; otherwise the flexpanelapempty panel is shown in
     * its place.
     */
    public static void setRightStatus(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        boolean hasSelected = erpSchemeDimensionFormPlugin.getModel().getEntryRowCount("entryentitydimension") > 0;
        erpSchemeDimensionFormPlugin.getView().setVisible(hasSelected, new String[]{"entryentitydimension"});
        erpSchemeDimensionFormPlugin.getView().setVisible(!hasSelected, new String[]{"flexpanelapempty"});
    }

    /**
     * The dimension, view and member trees use the control keys dimtree, viewtree and treedleft,
     * which treeNodeClick also uses for dispatch.
     */
    public static TreeView getDimensionTreeView(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return (TreeView)erpSchemeDimensionFormPlugin.getControl("dimtree");
    }

    public static TreeView getViewTreeView(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return (TreeView)erpSchemeDimensionFormPlugin.getControl("viewtree");
    }

    public static TreeView getMemberTreeView(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return (TreeView)erpSchemeDimensionFormPlugin.getControl("treedleft");
    }

    /**
     * Routes a click by the key of the source control; a view click made by the user stores the
     * grid before reloading it.
     */
    public static void treeNodeClick(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNodeEvent e) {
        String k = ((Control)e.getSource()).getKey();
        if ("dimtree".equals(k))  {
            dimensionTreeNodeClick(erpSchemeDimensionFormPlugin , e);
        } else if ("viewtree".equals(k)) {
            viewTreeNodeClick(erpSchemeDimensionFormPlugin, e,true );
        } else if("treedleft".equals(k)) {
            memberTreeNodeClick(erpSchemeDimensionFormPlugin, e);
        }
    }

    /**
     * Only node ids below zero are handled: the currently checked node ids are passed to the
     * cached F7 parameter as id@index pairs with the ALL range index, loadLimit loads that node
     * into the member tree, and the event is cancelled so default click handling does not run.
     * Example: checked ["11","12"] become ["11@n","12@n"] with n the ALL index.
     */
    public static void memberTreeNodeClick(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNodeEvent evt) {
        if (IDUtils.toLong(evt.getNodeId()) < 0) {
            MemberF7Parameter f7Parameter = erpSchemeDimensionFormPlugin.getF7Parameter();
            List<String> checkNodes = getMemberTreeView(erpSchemeDimensionFormPlugin).getTreeState().getCheckedNodeIds();
            if(checkNodes == null || checkNodes.isEmpty()) {
                f7Parameter.setSelectIds((List<String>) null);
            } else {
                List<String> selectIds = new ArrayList<>(checkNodes.size());
                checkNodes.forEach(f -> selectIds.add(f + "@" + RangeEnum.ALL.getIndex()));
                f7Parameter.setSelectIds(selectIds);

            }
            TreeView memberTreeView = getMemberTreeView(erpSchemeDimensionFormPlugin);
            //异步加载数据
            MemberTreeBuilder.get(f7Parameter)
                    .loadLimit(memberTreeView, (String) evt.getNodeId(),erpSchemeDimensionFormPlugin.getPageCache());
            evt.setCancel(true);
        }
    }

    /**
     * Refills the grid for a view and rebuilds the member tree for it. The dimension is read from
     * the dimension tree's focus state, not from the event, and needStore is false when
     * loadDimensionView triggers the click, since dimensionTreeNodeClick has already stored the
     * grid.
     */
    public static void viewTreeNodeClick(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNodeEvent e, boolean needStore) {
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        if(schemeContext == null || schemeContext.getSchemeBean() == null) {
            return;
        }
        Long modelId = schemeContext.getSchemeBean().getModelId();
        String dimensionnumber = getDimensionTreeView(erpSchemeDimensionFormPlugin).getTreeState().getFocusNodeId();
        if (needStore) {
            storeCurrSelected(erpSchemeDimensionFormPlugin, dimensionnumber);
        }
        loadCurrSelected(erpSchemeDimensionFormPlugin, dimensionnumber, IDUtils.toLong(e.getNodeId()));
        MemberF7Parameter f7Param = NewF7Utils.singleF7(modelId,
                NewF7Utils.getDimension(modelId, dimensionnumber), ListSelectedRow.class.getName());
        f7Param.setBusModelId(schemeContext.getSchemeBean().getBizModelId());
        Long viewId = IDUtils.toLong(e.getNodeId());
        // For Account the clicked node is a dataset, so the F7 is limited by dataset; otherwise by
        // view; with view 0 neither limit is set.
        if (IDUtils.isNotNull(viewId)) {
            if (SysDimensionEnum.Account.getNumber().equals(dimensionnumber)) {
                f7Param.setDatasetId(viewId);
            } else {
                f7Param.setViewId(viewId);
            }
        }
        // InternalCompany disables exactly ICTotal and ICNone in the tree; other dimensions
        // disable the preset numbers of the dimension and view from ErpCommonHelper.
        if (SysDimensionEnum.InternalCompany.getNumber().equals(dimensionnumber)) {
            Set<String> disableNumbers = new HashSet<>(16);
            disableNumbers.add("ICTotal");
            disableNumbers.add("ICNone");
            f7Param.setDisableNumbers(disableNumbers);
        } else {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Set<String> presetNumber = ErpCommonHelper.getPersetNumbers(dimensionnumber, viewId, modelCacheHelper);
            f7Param.setDisableNumbers(presetNumber);
        }
        f7Param.setCutTree(false);
        f7Param.setSwitchViewBySelMem(false);
        f7Param.setFunctionType(1);
        f7Param.setVerifyPermission(false);
        f7Param.setVerifyManagerPermission(false);
        f7Param.setShowLeaf(true);
        f7Param.setCanSelectRoot(false);
        // Enables limited loading only when TreeView has a setNotifyFoldingStatus(boolean) method;
        // getMethod throws instead of returning null, so the comparison is true whenever the
        // method exists and the catch turns the flag off otherwise.
        try {
            f7Param.setLoadLimit(TreeView.class.getMethod("setNotifyFoldingStatus", boolean.class) != null);
        } catch (NoSuchMethodException | java.lang.SecurityException ex) {
            f7Param.setLoadLimit(false);
        }
        // The parameter is checked and loaded before it is cached, so memberTreeNodeClick and
        // queryChildNode reuse the loaded parameter from the page cache.
        f7Param.check();
        f7Param.loadData();
        erpSchemeDimensionFormPlugin.cacheF7Parameter(erpSchemeDimensionFormPlugin.getPageCache(), f7Param);
        LogStats logStats = new LogStats("erp-dimension");
        MemberTreeBuilder builder = getMemberTreeBuilder(f7Param, logStats);
        TreeView treeView = getMemberTreeView(erpSchemeDimensionFormPlugin);
        builder.buildTree(treeView, erpSchemeDimensionFormPlugin.getPageCache());
    }

    /**
     * Builds the member tree with its root shown and without updating the dataset.
     */
    @NotNull
    private static MemberTreeBuilder getMemberTreeBuilder(MemberF7Parameter f7Param, LogStats logStats) {
        MemberTreeBuilder builder = MemberTreeBuilder.get(f7Param, logStats);
        builder.setShowRoot(true);
        builder.setUpdateDataset(false);
        return builder;
    }

    public static void dimensionTreeNodeClick (ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin,  TreeNodeEvent e) {
        //取当前所选维度，保存之前维度已选成员
        String currDimension = getCurrentDimension(erpSchemeDimensionFormPlugin);
        // A click on the dimension already shown does nothing, so the grid is neither stored nor
        // reloaded.
        if(e.getNodeId().equals(currDimension)) {
            return;
        }
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        if(schemeContext == null) {
            return;
        }
        if(currDimension != null) {
            // The grid still holds the previous dimension's rows, so they are stored before the
            // current dimension changes.
            storeCurrSelected(erpSchemeDimensionFormPlugin, currDimension);
        }
        setCurrentDimension(erpSchemeDimensionFormPlugin, (String) e.getNodeId());
        // Read before loadDimensionView moves the focus to the new dimension's default view.
        Long oldViewId = IDUtils.toLong(getViewTreeView(erpSchemeDimensionFormPlugin).getTreeState().getFocusNodeId());
        Long viewId = loadDimensionView(erpSchemeDimensionFormPlugin, schemeContext, (String) e.getNodeId());
        // When the default view id equals the one focused before, the grid is filled again for the
        // new dimension, in addition to the fill that loadDimensionView triggers through
        // viewTreeNodeClick, which takes the dimension from the dimension tree's focus state.
        if(oldViewId != null && oldViewId.equals(viewId)) {
            loadCurrSelected(erpSchemeDimensionFormPlugin, (String) e.getNodeId(), viewId);
        }
        // The dataset column is shown only for Account, and the view column is hidden for
        // dimensions in View.NoViewDimNums.
        erpSchemeDimensionFormPlugin.getView().setVisible(SysDimensionEnum.Account.getNumber().equals(e.getNodeId()), new String[]{"dataset"});
        erpSchemeDimensionFormPlugin.getView().setVisible(!View.NoViewDimNums.contains(e.getNodeId()), new String[]{"view"});
        erpSchemeDimensionFormPlugin.getView().updateView("entryentitydimension");
    }

    /**
     * 加载维度的视图树，返回默认选中的视图ID
     */
    private static Long loadDimensionView(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, DisSchemeContext schemeContext, String dimNumber) {
        // Returns view 0 without touching the view tree when the plugin, the context, its
        // selection map or the dimension number is missing.
        if(erpSchemeDimensionFormPlugin == null  || schemeContext == null || schemeContext.getSelectedMemberIds() == null || StringUtils.isEmpty(dimNumber)) {
            return 0L;
        }
        Map<Long, List<Long>> viewMembers = schemeContext.getSelectedMemberIds().get(dimNumber);
        TreeView viewTreeView = getViewTreeView(erpSchemeDimensionFormPlugin);
        TreeNode root = new TreeNode("", "0", "root");
        SplitContainer split = (SplitContainer)erpSchemeDimensionFormPlugin.getControl("splitcontainerap1");
        // A dimension without an entry, or whose only key is the 0 placeholder, hides the view
        // tree and the left split panel, caches a bare root, and still clicks view 0 so the member
        // tree and grid load.
        if(viewMembers == null || (viewMembers.size() == 1 && viewMembers.containsKey(0L))) {//无视图，隐藏左边树
            erpSchemeDimensionFormPlugin.getView().setVisible(false, new String[]{"viewtree" });
            split.hidePanel(SplitDirection.left, true);
            cacheViewTree( erpSchemeDimensionFormPlugin,  root);
            viewTreeView.deleteAllNodes();
            viewTreeView.addNode(root);
            viewTreeView.updateNode(root);
            viewTreeNodeClick(erpSchemeDimensionFormPlugin, new TreeNodeEvent(viewTreeView, "", "0"), false);
            return 0L;
        }
        split.hidePanel(SplitDirection.left, false);
        erpSchemeDimensionFormPlugin.getView().setVisible(true, new String[]{"viewtree"});
        //查询视图树形结构
        if(SysDimensionEnum.Account.getNumber().equals(dimNumber)) {//账户维度，查询数据集
            // For Account, DataSetTreeCommon builds the model's dataset tree and leaves it in the
            // page cache under treelist; it is read and removed here and pruned to the selected
            // datasets. Without a cached tree, the selected datasets are listed flat under the
            // root in order of creation date.
            DataSetTreeCommon dataSetobj = new DataSetTreeCommon();
            dataSetobj.setCache_focusnodeid("focusnodeid");
            dataSetobj.setCache_headnodeid("headnodeid");
            dataSetobj.setTreeViewctrlName("viewtree");
            dataSetobj.initTree(null, schemeContext.getSchemeBean().getModelId(), true,
                    erpSchemeDimensionFormPlugin);
            String dataSetStr  = erpSchemeDimensionFormPlugin.getPageCache().get("treelist");
            erpSchemeDimensionFormPlugin.getPageCache().remove("treelist");
            if(StringUtils.isNotEmpty(dataSetStr)) {
                root = (TreeNode) SerializationUtils.deSerializeFromBase64(dataSetStr);
                processTreeNode(root, viewMembers);
            } else {
                QFilter qFilter = new QFilter("id", "in", new HashSet<>(viewMembers.keySet()));
                try (
                        DataSet ds = QueryServiceHelper.queryDataSet("queryDataSet", "eb_dataset", "id,name",
                                qFilter.toArray(), "createdate")
                ) {
                    while (ds != null && ds.hasNext()) {
                        Row row = ds.next();
                        root.addChild(new TreeNode("0", row.getString("id"), row.getString("name")));
                    }
                }
            }
        } else {
            // Other dimensions list their selected views flat under the root, ordered by creation
            // date.
            QFilter qFilter = new QFilter("id", "in", new HashSet<>(viewMembers.keySet()));
            try (
                    DataSet ds = QueryServiceHelper.queryDataSet("queryView", "eb_dimensionview", "id,name",
                            qFilter.toArray(), "createdate")
            ) {
                while (ds != null && ds.hasNext()) {
                    Row row = ds.next();
                    root.addChild(new TreeNode("0", row.getString("id"), row.getString("name")));
                }
            }
        }
        cacheViewTree( erpSchemeDimensionFormPlugin,  root);
        viewTreeView.deleteAllNodes();
        viewTreeView.addNode(root);
        viewTreeView.updateNode(root);
        viewTreeView.expand(root.getId());
        // With no view nodes left there is nothing to focus, so view 0 is returned and no view
        // click is made.
        if(root.getChildren() == null || root.getChildren().isEmpty()) {
            return 0L;
        }
        // The first enabled node is focused and clicked without storing, and its id becomes the
        // returned default view.
        TreeNode node = getFirstChildNode(root);
        if(node != null) {
            viewTreeView.focusNode(node);
            viewTreeNodeClick(erpSchemeDimensionFormPlugin, new TreeNodeEvent(viewTreeView, node.getParentid(), node.getId()), false);
            return IDUtils.toLong(node.getId());
        }
        return 0L;
    }

    /**
     * 获取第一个可用节点
     */
    private static TreeNode getFirstChildNode(TreeNode root) {
        // Depth-first, pre-order search for the first enabled node; disabled nodes such as dataset
        // groups are searched into rather than returned. Example: root with children [group A
        // (disabled) holding dataset 7, dataset 9] returns dataset 7.
        if(root == null || root.getChildren() == null || root.getChildren().isEmpty()) {
            return null;
        }
        for(TreeNode child : root.getChildren()) {
            if(!child.isDisabled()){
                return child;
            }
            TreeNode node = getFirstChildNode(child);
            if(node != null) {
                return node;
            }
        }
        return null;
    }

    /**
     * 内存过滤掉没用的节点
     */
    private static void processTreeNode(TreeNode node, Map<Long, List<Long>> viewMembers) {
        // Enables only nodes whose data map has type dataset; every other node, including the
        // root, is disabled and opened. Children are pruned after their own recursion: an enabled
        // child stays only when its id is a key of viewMembers, and a disabled child stays only
        // while it still has children, so a group emptied of datasets is removed by its parent.
        if(node == null || viewMembers == null) {
            return;
        }
        if(node.getData() instanceof Map) {
            Map<String, String> dataMap = (Map<String, String>)node.getData();
            node.setDisabled(!"dataset".equals(dataMap.get("type")));
        } else {
            node.setDisabled(true);
        }
        if(node.getChildren() == null || node.getChildren().isEmpty()) {
            return;
        }
        node.setIsOpened(true);
        Iterator<TreeNode> it = node.getChildren().iterator();
        while(it.hasNext()) {
            TreeNode child = it.next();
            processTreeNode(child, viewMembers);
            if(!child.isDisabled()) {
                if(!viewMembers.containsKey(IDUtils.toLong(child.getId()))) {
                    it.remove();
                }
                continue;
            }
            if(child.getChildren()== null || child.getChildren().isEmpty()) {
                it.remove();
                continue;
            }
        }
    }

    /**
     * Rebuilds the view-to-members map of the given dimension from the grid rows. The existing
     * lists are cleared in place, so view keys remain and a view whose members were all removed
     * keeps its node in the view tree; each row is then appended under its viewid, creating a list
     * for an unknown view. The context is cached afterwards, also when the grid is empty.
     */
    private static void storeCurrSelected(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, String currDimension) {
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        if(schemeContext == null) {
            return;
        }
        if(schemeContext.getSelectedMemberIds() == null) {
            schemeContext.setSelectedMemberIds(new HashMap<String, Map<Long, List<Long>>>(16));
        }
        log.info("erp-currSelected-store-currDimension=" + currDimension);
        Map<Long, List<Long>> selectedMemberIds = schemeContext.getSelectedMemberIds().get(currDimension);
        for(List<Long> list : selectedMemberIds.values()) {
            list.clear();
        }
        DynamicObjectCollection entity = erpSchemeDimensionFormPlugin.getModel().getEntryEntity("entryentitydimension");
        if(entity == null || entity.isEmpty()) {
            erpSchemeDimensionFormPlugin.cacheSchemeContext(schemeContext);
            return;
        }
        for(DynamicObject dynamicObject : entity) {
            Long _viewId = IDUtils.toLong(dynamicObject.getString("viewid"));
            Long id = IDUtils.toLong(dynamicObject.getString("id"));
            selectedMemberIds.computeIfAbsent(_viewId, k->new ArrayList<Long>(16)).add(id);
        }
        erpSchemeDimensionFormPlugin.cacheSchemeContext(schemeContext);
        log.info("erp-currSelected-store-map=" + JSONUtils.toString(selectedMemberIds));
    }

    /**
     * Clears the grid and reloads the dimension's selection from the context with rows sorted by
     * sortfield: the given view's members first, then those of every other view, so the current
     * view's members head the list.
     */
    private static void loadCurrSelected(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, String dimensioNumber, Long viewId) {
        DisSchemeContext schemeContext = erpSchemeDimensionFormPlugin.getSchemeContext();
        if(schemeContext == null) {
            return;
        }
        log.info("erp-currSelected-load-dimension=" + dimensioNumber);
        EntryGrid entryGrid = (EntryGrid) erpSchemeDimensionFormPlugin.getControl("entryentitydimension");
        entryGrid.setRowSort("sortfield", 1);
        erpSchemeDimensionFormPlugin.getModel().beginInit();
        erpSchemeDimensionFormPlugin.getModel().deleteEntryData("entryentitydimension");
        Map<Long, List<Long>> selectedMemberIds = schemeContext.getSelectedMemberIds().get(dimensioNumber);
        if(selectedMemberIds != null && !selectedMemberIds.isEmpty()) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(schemeContext.getSchemeBean().getModelId());
            //先加载当前视图已选的
            loadCurrSelected(erpSchemeDimensionFormPlugin,modelCacheHelper,selectedMemberIds, dimensioNumber, viewId , true);
            //加载其他视图已选的
            loadCurrSelected(erpSchemeDimensionFormPlugin,modelCacheHelper, selectedMemberIds, dimensioNumber, viewId, false);
        }
        erpSchemeDimensionFormPlugin.getModel().endInit();
        setRightStatus(erpSchemeDimensionFormPlugin);
        erpSchemeDimensionFormPlugin.getView().updateView("entryentitydimension");
    }

    /**
     * Appends grid rows for one pass over the views: with isEqual true only the given view, with
     * isEqual false all other views; empty lists are skipped. Names are resolved per view: Account
     * rows get the dataset name, other rows the view name, and view 0 leaves the view name empty.
     */
    private static void loadCurrSelected(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, IModelCacheHelper modelCacheHelper,
                                         Map<Long, List<Long>> selectedMemberIds, String dimensioNumber, Long viewId, boolean isEqual) {
        for (Map.Entry<Long, List<Long>> entry : selectedMemberIds.entrySet()) {
            if(entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            if(isEqual && !IDUtils.toLong(entry.getKey()).equals(viewId)){
                continue;
            }
            if(!isEqual && IDUtils.toLong(entry.getKey()).equals(viewId)) {
                continue;
            }
            String viewName = "";
            String dataSetName = "";
            if(SysDimensionEnum.Account.getNumber().equals(dimensioNumber)) {
                dataSetName = modelCacheHelper.getDataSet(entry.getKey()).getName();
            } else if(IDUtils.isNotNull(entry.getKey())) {
                viewName = modelCacheHelper.getDimension(dimensioNumber).getView(entry.getKey()).getName();
            }
            int startIndex = erpSchemeDimensionFormPlugin.getModel().getEntryRowCount("entryentitydimension");
            erpSchemeDimensionFormPlugin.getModel().batchCreateNewEntryRow("entryentitydimension", entry.getValue().size());
            for ( Long id : entry.getValue() ){
                startIndex = setRowObject( erpSchemeDimensionFormPlugin,  dimensioNumber,  entry.getKey(),  modelCacheHelper,  viewName,  dataSetName,  startIndex, id);
            }
        }
    }

    /**
     * The current dimension lives in the page cache under currDimension so it survives between
     * requests.
     */
    private static String getCurrentDimension(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return erpSchemeDimensionFormPlugin.getPageCache().get("currDimension");
    }

    private static void setCurrentDimension(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, String dimension) {
        erpSchemeDimensionFormPlugin.getPageCache().put("currDimension", dimension);
    }

    public static void propertyChanged_view(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, PropertyChangedArgs e) {

    }
    /**
     * The dimension and view search boxes use the control keys searchdim and searchview.
     */
    public static Search getDimensionSearch(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return erpSchemeDimensionFormPlugin.getControl("searchdim");
    }

    public static Search getViewSearch(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin) {
        return erpSchemeDimensionFormPlugin.getControl("searchview");
    }

    /**
     * Searches the tree cached when the dimension tree was built rather than the control's current
     * nodes, and passes the no-match message text from the resource MemberSingleTreeF7_2.
     */
    public static void searchDimension(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, SearchEnterEvent evt) {
        TreeNode dimTree =  getDimensionTree(erpSchemeDimensionFormPlugin);
        TreeView treeView = getDimensionTreeView(erpSchemeDimensionFormPlugin);
        ErpSearchTreeHelper.doSearch(erpSchemeDimensionFormPlugin, evt, dimTree,treeView, ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
    }

    /**
     * Same search as searchDimension, over the view tree cached by loadDimensionView.
     */
    public static void searchView(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, SearchEnterEvent evt) {
        TreeNode dimTree =  getViewTree(erpSchemeDimensionFormPlugin);
        TreeView treeView = getViewTreeView(erpSchemeDimensionFormPlugin);
        ErpSearchTreeHelper.doSearch(erpSchemeDimensionFormPlugin, evt, dimTree, treeView, ResManager.loadKDString("未找到匹配项", "MemberSingleTreeF7_2", "epm-eb-formplugin"));
    }

    /**
     * Loads the children of an expanded member-tree node with the cached F7 parameter, keeping
     * node data in the page cache under CACHE_F7_TREE_MEMBER_NODE_DATA. A null node id loads
     * nothing, and any exception is shown as an error notification instead of being thrown.
     */
    public static void queryChildNode(ErpSchemeDimensionFormPlugin erpSchemeDimensionFormPlugin, TreeNodeEvent evt) {
        TreeView treeView = (TreeView) evt.getSource();
        String nodeId = (String) evt.getNodeId();
        try {
            if (nodeId != null) {
                MemberTreeBuilder.get(erpSchemeDimensionFormPlugin.getF7Parameter()).stepLoadTree(treeView,
                        Collections.singletonList(nodeId),
                        "CACHE_F7_TREE_MEMBER_NODE_DATA",
                        null, null,erpSchemeDimensionFormPlugin.getPageCache());
            }
        } catch (Exception e) {
            erpSchemeDimensionFormPlugin.getView().showErrorNotification(e.getMessage());
        }
    }
}
