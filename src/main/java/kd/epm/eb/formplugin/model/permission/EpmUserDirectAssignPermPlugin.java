/*
 * Adapts the direct user permission-assignment form so that its function-permission and data-rule
 * trees use EpmAllFuncPermTreeUtil, filtered to a chosen set of apps and to the model selected in
 * orglist. initialize resolves the app list, the permission dimension and the selected model id,
 * then builds both tree helpers from them. initialAllFuncPermTree builds the full tree once and
 * caches its JSON in the page cache. Later calls reuse that JSON, trimming bgrp cloud nodes
 * whenever bgrp is outside the app list. beforeClick on the add-node button unchecks the selected
 * cloud and app nodes of the model's apps, then loads their children. getLeftEntryFilter hides
 * models that are limited for the chosen user.
 */
package kd.epm.eb.formplugin.model.permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.formplugin.plugin.UserDirectAssignPermPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.model.permission.MemberPermHelper;

public class EpmUserDirectAssignPermPlugin extends UserDirectAssignPermPlugin {

    /**
     * Id of the tree's root node, used as the parent id when loading a cloud node's children.
     */
    private static final String rootNodeIdStr = "root#FIRST";

    @Override
    public void initialize() {

        initialVariable();

        String queryString = RequestContext.get().getQueryString();
        // Requests whose query string contains entryRowClick use the full fixed app list instead
        // of the cached one.
        boolean isRowClick = queryString != null && queryString.contains("entryRowClick");

        Long curSelDimObjId = getCurSelDimObjId();
        String appNumsStr ;
        if(isRowClick ){
            appNumsStr ="eb,bgmd,bgc,bgm,bgbd,bgrp";
        }else{
            appNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        }

        allFuncPermTreeUtil = new EpmAllFuncPermTreeUtil(allFuncPermTreeView, appNumsStr, getPermDimType(), curSelDimObjId);
        dataRuleTreeUtil = new EpmAllFuncPermTreeUtil(dataRuleTreeView, appNumsStr, getPermDimType(), curSelDimObjId, false);

        /* 根据传入的应用编码过滤树节点 */
        Set<String> appIds = getAppIds(appNumsStr);
        // Both trees are filtered by the same id set. App numbers without metadata add no id.
        allFuncPermTreeUtil.setFilterAppIds(appIds);
        dataRuleTreeUtil.setFilterAppIds(appIds);

        addListener();
        initializeDataPermCache();
    }

    private Set<String> getAppIds(String appNumsStr) {
        // Splits the comma-separated numbers and keeps the id of each app whose metadata resolves.
        // An empty or null string gives an empty set.
        Set<String> appIds = new HashSet<>(16);
        if(StringUtils.isNotEmpty(appNumsStr)){
            for (String appNum : appNumsStr.split(",")) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                if(appInfo != null){
                    appIds.add(appInfo.getId());
                }
            }
        }
        return appIds;
    }

    private String getPermDimType() {

        String permDimType = permPageCacheUtil.get("FormShowParam_dimension");
        if (StringUtils.isEmpty(permDimType)) {
            permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit");
            if (StringUtils.isEmpty(permDimType)) {
                permDimType = (String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension");
                if (StringUtils.isEmpty(permDimType)) {
                    IFormView parentView = this.getView().getParentView();
                    if (parentView != null) { // 从父页面取权限维度
                        permDimType = (String) parentView.getFormShowParameter().getCustomParam("FormShowParam_dimension");
                    }
                }
                // 未取到权限维度时默认使用bos_org
                if(StringUtils.isEmpty(permDimType)){
                    permDimType = "bos_org";
                }
            }
        }
        return permDimType;
    }

    private Long getCurSelDimObjId() {
        // Returns -1 when orglist has no focused row or its org_id is empty. Otherwise it parses
        // the string id, and Long.parseLong throws on non-numeric text.
        Long dimObjId = null;
        int focusRow = this.getModel().getEntryCurrentRowIndex("orglist");
        if (focusRow == -1) {
            return -1L;
        }
        String strDimObjId = (String) this.getModel().getValue("org_id", focusRow);
        if (StringUtils.isNotEmpty(strDimObjId)) {
            dimObjId = Long.parseLong(strDimObjId);
            return dimObjId;
        }
        return -1L;
    }


    /**
     * 初始化所有功能权限树，树结构序列化后存入页面缓存
     */
    protected void initialAllFuncPermTree() {
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id"); // 用户id
        if (userId != null) {
            // Records the user being assigned so other steps can read it from the page cache.
            permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }
        String allFuncTreeCache = permPageCacheUtil.get("PGCache_hasInitialAllFuncPermTree");
        String appNumsStr = permPageCacheUtil.get("FormShowParam_appNum");
        boolean containsBgrp =  appNumsStr!=null && appNumsStr.contains(ApplicationTypeEnum.BGRP.getAppnum());
        TreeNode allFuncTree;
        // On the first build, bgrp is appended to the cached app list only for the duration of
        // initTree, and the original value is put back afterwards. This keeps the cached value
        // unchanged while the tree is serialized to JSON for reuse.
        if (StringUtils.isEmpty(allFuncTreeCache)) { // 页面缓存没有
            if(!containsBgrp){
                permPageCacheUtil.put("FormShowParam_appNum",appNumsStr+",bgrp");
            }
            allFuncTree = allFuncPermTreeUtil.initTree(false);
            permPageCacheUtil.put("FormShowParam_appNum",appNumsStr);

            String json = SerializationUtils.toJsonString(allFuncTree);
            permPageCacheUtil.put("PGCache_hasInitialAllFuncPermTree", json);
        } else {
            allFuncTree = SerializationUtils.fromJsonString(allFuncTreeCache, TreeNode.class);
        }
        /*不包含bgrp应用时删除其云节点*/
        if(!containsBgrp){
            AppInfo bgrpInfo = AppMetadataCache.getAppInfoByNumber(ApplicationTypeEnum.BGRP.getAppnum());
            allFuncTree.getChildren().removeIf(node -> node.getId().startsWith(bgrpInfo.getCloudId()));
        }
        showTreeView("tree_allfunctionperm",allFuncTree);
    }


    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String clickKey = control.getKey();
        // Only the add-node button is handled here. Any other key returns after the base handling.
        if(!"btn_addnode".equals(clickKey)){
            return;
        }

        Long curSelDimObjId = getCurSelDimObjId();
        DynamicObject modelObj = BusinessDataServiceHelper.loadSingleFromCache(curSelDimObjId, "epm_model", "reporttype");
        if(modelObj == null){
            throw new KDBizException(ResManager.loadKDString("未获取到体系信息。", "EpmAllFuncPermTreeUtil_0",
                    "epm-eb-formplugin", new Object[0]));
        }
        /*当前体系对应applicationType*/
        String reportType = modelObj.getString("reporttype");
        ApplicationTypeEnum applicationType = ApplicationTypeEnum.getEnumByIndex(reportType);

        AppInfo ebAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.EB.getAppnum());
        AppInfo bgrpAppInfo = AppMetadataCache.getAppInfo(ApplicationTypeEnum.BGRP.getAppnum());

        /*体系类型对应需重新加载节点的应用*/
        Set<String> filterAppIds = new HashSet<>(2);
        Set<String> filterCloudIds = new HashSet<>(2);
        // Node ids are the app id plus "#app" or the cloud id plus "#cloud". EB models target eb,
        // BG models target eb and bgrp, and BGMD models target bgrp. Any other type leaves the
        // sets empty and returns.
        if(applicationType == ApplicationTypeEnum.EB){
            filterAppIds.add(ebAppInfo.getId()+"#app");

            filterCloudIds.add(ebAppInfo.getCloudId()+"#cloud");
        }else if(applicationType == ApplicationTypeEnum.BG){
            filterAppIds.add(ebAppInfo.getId()+"#app");
            filterAppIds.add(bgrpAppInfo.getId()+"#app");

            filterCloudIds.add(ebAppInfo.getCloudId()+"#cloud");
            filterCloudIds.add(bgrpAppInfo.getCloudId()+"#cloud");
        }else if(applicationType == ApplicationTypeEnum.BGMD){
            filterAppIds.add(bgrpAppInfo.getId()+"#app");

            filterCloudIds.add(bgrpAppInfo.getCloudId()+"#cloud");
        }
        if(filterAppIds.isEmpty()){
            return;
        }
        List<Map<String, Object>> selectedNodes = allFuncPermTreeView.getTreeState().getSelectedNodes();
        /*需要重新勾上变更的节点*/
        Set<String> needUnCheckCloudIds = new HashSet<>(16);
        Set<String> needUnCheckAppIds = new HashSet<>(16);

        Set<String> parentNodeIds = new HashSet<>(16);
        // Splits the selected nodes into cloud and app matches, and records every selected node's
        // parent id. A node found among the parent ids already has loaded children, so it is not
        // reloaded.
        for (Map<String, Object> node : selectedNodes) {
            String nodeId = node.get("id").toString();
            if(filterCloudIds.contains(nodeId)){
                needUnCheckCloudIds.add(nodeId);
            }else if(filterAppIds.contains(nodeId)){
                needUnCheckAppIds.add(nodeId);
            }

            String parentId = node.get("parentid").toString();
            parentNodeIds.add(parentId);
        }
        /*云节点下的应用节点未展开，勾选过会丢失，进行设置展开重新加载节点，然后重新勾上*/
        if(needUnCheckCloudIds.size()>0){
            /*重置根节点*/
            allFuncPermTreeView.uncheckNode(rootNodeIdStr);
            // Each matched cloud is unchecked. Unless it already has loaded children, its children
            // are fetched under the root and expanded. Its app node is then loaded through
            // expAppNode and collapsed.
            for (String cloudNodeId : needUnCheckCloudIds) {
                allFuncPermTreeView.uncheckNode(cloudNodeId);
                if(parentNodeIds.contains(cloudNodeId)){
                    // 该节点已是父节点时不再展开
                    continue;
                }
                allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, rootNodeIdStr, cloudNodeId));
                allFuncPermTreeView.expand(cloudNodeId);
                if(cloudNodeId.startsWith(bgrpAppInfo.getCloudId())){
                    expAppNode(bgrpAppInfo, cloudNodeId, null);
                }else if(cloudNodeId.startsWith(ebAppInfo.getCloudId())){
                    expAppNode(ebAppInfo, cloudNodeId, null);
                    List<TreeNode> appNodes = new ArrayList<>(16);
                    // After the eb app node is reloaded, the BGC app node under the same cloud is
                    // checked again.
                    appNodes.add(new TreeNode(cloudNodeId, getAppId(ApplicationTypeEnum.BGC),ResManager.loadKDString("预算控制", "EpmAllFuncPermTreeUtil_1",
                            "epm-eb-formplugin", new Object[0]), true));
                    allFuncPermTreeView.checkNodes(appNodes);
                }
            }
        }

        /*应用节点未展开重新展开*/
        if(needUnCheckAppIds.size()>0){
            // Directly selected app nodes are unchecked. Unless they already have loaded children,
            // they are reloaded under their app's default cloud id.
            for (String appNodeId : needUnCheckAppIds) {
                allFuncPermTreeView.uncheckNode(appNodeId);
                if(parentNodeIds.contains(appNodeId)){
                    // 该节点已是父节点时不再展开
                    continue;
                }
                if(appNodeId.startsWith(bgrpAppInfo.getId())) {
                    expAppNode(bgrpAppInfo, null, appNodeId);
                }else if(appNodeId.startsWith(ebAppInfo.getId()))  {
                    expAppNode(ebAppInfo, null, appNodeId);
                }
            }
        }
    }

    private void uncheckCloudNode(Set<String> parentNodeIds, String cloudNodeId) {
        allFuncPermTreeView.uncheckNode(cloudNodeId);
        if(parentNodeIds.contains(cloudNodeId)){
            // 该节点已是父节点时不再展开
            return;
        }
        allFuncPermTreeUtil.queryTreeNodeChildren(new TreeNodeEvent(this, rootNodeIdStr, cloudNodeId));
        allFuncPermTreeView.expand(cloudNodeId);
    }

    /**
     * 需要设置展开的节点
     * @param appInfo       应用信息
     * @param cloudNodeId    云id
     * @param appNodeId     应用id
     */
    private void expAppNode(AppInfo appInfo, String cloudNodeId, String appNodeId){
        // A null id falls back to one derived from appInfo. For example, an app with cloud id C
        // and app id A gives "C#cloud" and "A#app".
        if (cloudNodeId == null) {
            cloudNodeId = appInfo.getCloudId() + "#cloud";
        }
        if (appNodeId == null) {
            appNodeId = appInfo.getId() + "#app";
        }
        ((EpmAllFuncPermTreeUtil) allFuncPermTreeUtil).queryTreeNodeChildren(new TreeNodeEvent(this, cloudNodeId, appNodeId), true);
        // Collapsing after the load leaves the children present while keeping the node closed.
        allFuncPermTreeView.collapse(appNodeId);
    }

    private String getAppId(ApplicationTypeEnum applicationType){
        // Returns the tree node id of the app, for example "A#app" for an app whose id is A.
        AppInfo appInfo = AppMetadataCache.getAppInfo(applicationType.getAppnum());
        return appInfo.getId() + "#app";
    }


    @Override
    protected List<QFilter> getLeftEntryFilter() {
        List<QFilter> leftEntryFilter = super.getLeftEntryFilter();
        // A null list from the base class is replaced so the model filter can still be added.
        if (leftEntryFilter == null){
            leftEntryFilter = new ArrayList<>(16);
        }
        DynamicObject user = (DynamicObject) this.getModel().getValue("user");
        if(user != null){
            // Passing a null application type asks for limited models of any type. Their ids are
            // excluded with "not in", and an empty result adds no filter.
            Set<Long> modelIds = MemberPermHelper.getLimitedModelListByUser((ApplicationTypeEnum) null,user.getLong("id"));
            if(CollectionUtils.isNotEmpty(modelIds)){
                leftEntryFilter.add(new QFilter("id","not in",modelIds));
            }
        }
        return leftEntryFilter;
    }
}
