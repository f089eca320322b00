package kd.epm.eb.formplugin.reportscheme;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.tree.EbTreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.RptSchemeStatusEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.domain.ReportProcess;
import kd.epm.eb.common.reportprocess.entity.dto.ReportProcessQuote;
import kd.epm.eb.common.reportprocess.service.impl.ReportProcessServiceImpl;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.compress.NewGzipUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.dto.ReportPreparationSchemeAssignFilter;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener, BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener, IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage, ApproveBillEditSupport, TreeNodeCheckListener {


	private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);

	private final List<ReportProcess> reportProcessList = new ArrayList<>(16);


	/**
	 * 递归处理z节点所有子节点是否有分配的模板
	 * 如果没有分配的模板, 则节点需要被删除
	 */
	private void templateCatalogNodeHasTemp(TreeNode catalogNode, List<TreeNode> needToDeleteNodes) {
		if (catalogNode==null || CollectionUtils.isEmpty(catalogNode.getChildren())) {
			return;
		}
		List<TreeNode> children = catalogNode.getChildren();
		for (TreeNode child : children) {
			// Post-order: the child's subtree is processed first, so a "hasTemplate" flag raised
			// on the child by its descendants is seen on the next line. A child whose data is null
			// is neither flagged up nor marked for deletion.
			templateCatalogNodeHasTemp(child, needToDeleteNodes);
			Map<String,String> data = (Map<String,String>)child.getData();
			if(data==null){
				continue;
			}
			String hasTemplate = data.get("hasTemplate");
			// One child with a template is enough to flag this node. Every child without the flag
			// goes into needToDeleteNodes.
			if(StringUtils.equals("1",hasTemplate)){
				Map<String,String> data1 = (Map<String,String>)catalogNode.getData();
				data1.put("hasTemplate","1");
			}else{
				needToDeleteNodes.add(child);
			}
		}
	}


	private void buildOrgTree(){
		TreeView orgTreeView = this.getControl("orgtree");
		orgTreeView.deleteAllNodes();
		deleteAllNodeInCache("orgtab");
		TreeNode node = this.buildOrgNodes();
		orgTreeView.updateNode(node);
		orgTreeView.addNode(node);
		orgTreeView.expand(node.getId());
		Map<String,TreeNode> treeNodesCache = new HashMap<>(16);
		// The id-to-node map must be rebuilt from the same root that is cached under "orgtree",
		// because rebuildOrgTreeCache restores it from that key.
		cacheAllNode(node,treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
		cacheTreeNode("orgtree",node);
		List<TreeNode> children = node.getChildren();
		// The first child gets focus and the export/import buttons are shown only when the scheme
		// has at least one entity node. Otherwise the root is focused and the buttons are hidden
		// and disabled.
		if (CollectionUtils.isNotEmpty(children)) {
			TreeNode treeNode = children.get(0);
			focusLeftTreeNode(orgTreeView, treeNode);
			orgTreeView.expand(treeNode.getId());
			this.getView().setEnable(Boolean.TRUE, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
			this.getView().setVisible(true, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
		}else{
			focusLeftTreeNode(orgTreeView,node);
			this.getView().setEnable(Boolean.FALSE, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
			this.getView().setVisible(false, new String[]{"btn_export_data", "btn_batch_import_data", "btn_exportbyorg"});
		}
	}


	private void cacheTreeNode(String cacheKey, TreeNode node) {
		String compress = NewGzipUtils.compress(node);
		getPageCache().put(cacheKey, compress);
	}





	private TreeNode getTreeNode(String  cacheKey){
		String cacheData = getPageCache().get(cacheKey);
		if (StringUtils.isEmpty(cacheData) ) {
			return null;
		}
		return (TreeNode) NewGzipUtils.unCompress(cacheData);
	}


	/**
	 * Restores the id-to-node map from the compressed root cached under "orgtree". It does nothing
	 * if that tree was never cached or was cleared.
	 */
	private void rebuildOrgTreeCache() {
		String orgTreeRootNodeStr = getPageCache().get("orgtree");
		if (StringUtils.isEmpty(orgTreeRootNodeStr) ) {
			return;
		}
		TreeNode rootNode = getTreeNode("orgtree");
		Map<String,TreeNode> treeNodesCache = new HashMap<>(16);
		cacheAllNode(rootNode,treeNodesCache);
		setOrgTreeNodesCacheMap(treeNodesCache);
	}

	/**
	 * Leaves return at the top, but every child is put into the map by its parent's loop before
	 * recursing. So every node below the root is still indexed by id, which is the member number.
	 * The root itself is indexed only when it has children.
	 */
	private void cacheAllNode(TreeNode node,Map<String, TreeNode> treeNodesCache) {
		if (node==null || CollectionUtils.isEmpty(node.getChildren())) {
			return;
		}
		treeNodesCache.put(node.getId(), node);
		List<TreeNode> children = node.getChildren();
		for (TreeNode child : children) {
			treeNodesCache.put(child.getId(), child);
			cacheAllNode(child,treeNodesCache);
		}
	}

	/**
	 * 删除缓存的树
	 */
	private void deleteAllNodeInCache(String tabName){
		 // The tab name "orgtab" clears the cache key "orgtree". The other two names clear keys of
		 // the same or matching name.
		 if ("orgtab".equals(tabName)) {
			getPageCache().remove("orgtree");
		}else if("templatetab".equals(tabName)){
			getPageCache().remove("templatetree");
		}else if("templatecatalogtree".equals(tabName)){
		   getPageCache().remove("templatecatalogtree");
		}
	}

	/**
	 * 初始化默认显示的被填报主体数据
	 */
	private TreeNode buildOrgNodes() {
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		TreeNode rootNode = getReportPreparationListHelper().getEntityRootNode(getModelCacheHelper(), getSchemeOrgViewId());
		if (modelCacheHelper==null) {
			// The root is built before the helper null check, so callers always get a root node,
			// possibly with no children.
			return rootNode;
		}
		Long schemeId = getSchemeId();
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		if (CollectionUtils.isEmpty(entityIdSet)) {
			return rootNode;
		}
		Map<Long,TreeNode> treeNodeMap = new HashMap<>(16);
		Long schemeOrgViewId = getSchemeOrgViewId();
		Set<Long> disableMemberIds = new HashSet<>(entityIdSet.size());
		// First pass: create a node for every entity that resolves to a member. This lets the
		// second pass find a parent node no matter what order the set iterates in.
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member==null) {
				continue;
			}
			if (member.isDisable()){
				disableMemberIds.add(member.getId());
			}

			Long parentId = member.getParentId();
			TreeNode treeNode = buildOrgTreeNode(parentId, schemeId + "", entityId,member.getName(),member.getNumber());
			treeNodeMap.put(entityId, treeNode);
		}
		//找出方案对应的创建日期
		DynamicObject schemeObj = getCurrentSchemeAssign();
		// With no scheme assignment or no create date, createtime stays 0. In that case disabled
		// members are dropped only if their disable time is before the epoch.
		long createtime = 0l;
		if (schemeObj!=null) {
			Date createDate = schemeObj.getDate("createdate");
			if(createDate!=null){
				createtime = createDate.getTime();
			}
		}
		QFilter qFilter = new QFilter("id", "in", disableMemberIds);
		DynamicObjectCollection disableMembers = QueryServiceHelper.query(SysDimensionEnum.Entity.getMemberTreemodel(), "id,number,disabledate", qFilter.toArray());
		Map<Long, DynamicObject> disableMembersMap = disableMembers.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e));
		//构建树的结构
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), schemeOrgViewId, entityId);
			if (member==null) {
				continue;
			}
			if(member.isDisable()){
				DynamicObject memberObj = disableMembersMap.get(entityId);
				// A disabled member with no stored disable date counts as disabled at
				// Long.MAX_VALUE, so it stays in the tree.
				long disabletime = Long.MAX_VALUE;
				if (memberObj!=null) {
					Date disabledate = memberObj.getDate("disabledate");
					if (disabledate!=null) {
						disabletime = disabledate.getTime();
					}
				}
				// Example: a member disabled one day before the scheme assignment was created is
				// skipped. One disabled on the same millisecond or later is kept.
				if (disabletime < createtime) {//禁用时间 小于 方案创建日期, 则被填报主体失效, 不纳入到树形结构
					continue;
				}
			}

			Long parentId = member.getParentId();
			TreeNode parentNode = treeNodeMap.get(parentId);
			TreeNode node = treeNodeMap.get(entityId);
			node.setCheckable(true);
			if (parentNode==null) {//在本方案对应的填报主体中，不能找到父节点信息
				//向上查找直到找到方案中的父节点为止
				Member orgParentMember = null;
				// The first ancestor, in the order getParents returns them, that is also in the
				// scheme's entity set becomes the attach point.
				List<Member> parents = modelCacheHelper.getParents(schemeOrgViewId, member, false);
				for (Member parent : parents) {
					if (entityIdSet.contains(parent.getId())) {
						orgParentMember = parent;
						break;
					}
				}
				// With no ancestor in the scheme, the node is hung directly under the root.
				if (orgParentMember==null){
					//如果还是找不到, 就直接将其归入根节点下
					rootNode.addChild(node);
				}else{
					TreeNode node1 = treeNodeMap.get(orgParentMember.getId());
					if (node1==null) {
						rootNode.addChild(node);
					}else{
						node1.addChild(node);
					}
				}

			}else{
				//如果节点能找到父节点, 就直接将其组织结构放到正确的位置
				parentNode.addChild(node);
			}
		}
		//修改树结构的顺序, 保持和维度管理器上的成员顺序保持一致
		sortOrgNodeByDimManger(rootNode, getOrgNumberSeqOfDeep());

		return rootNode;
	}


	private void sortOrgNodeByDimManger(TreeNode node, Map<String, Integer> entityViewMemberSeq) {

		if(node==null||CollectionUtils.isEmpty(node.getChildren())){
			return;
		}

		List<TreeNode> children = node.getChildren();

		for(TreeNode child : children){
			if (child!=null) {
				// Nodes from buildOrgTreeNode carry no parent id, so it is filled in here, walking
				// down from the root.
				child.setParentid(node.getId());
			}
			sortOrgNodeByDimManger(child,entityViewMemberSeq);
		}
		// Siblings are ordered by the sequence that getOrgNumberSeqOfDeep gives for each node id
		// (member number). Children are sorted after their own subtrees have been handled.
		children.sort((o1, o2)->{
			String number1 = o1.getId();
			String number2 = o2.getId();
			if(number1==null||number2==null){
				return -1;
			}
			Integer seq1 = entityViewMemberSeq.get(number1);
			Integer seq2 = entityViewMemberSeq.get(number2);
			if(seq1==null||seq2==null){
				return -1;
			}

			if(seq1.compareTo(seq2)==0){
				return -1;
			}

			return seq1.compareTo(seq2);
		});
	}

	/**
	 * A hyperlink quote takes precedence over the search field: sourceId is the scheme, sourceId2
	 * the assignment and sourceId3 the org view. With neither, 0 is returned.
	 */
	public Long getSchemeId(){
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return 0L;
		}
		return ((DynamicObject)schemecondition).getLong("id");
	}

	private ReportProcessQuote getHyperLinkQuote(Long processId){
		String s = this.getPageCache().get("HYPERLINK_REPORTPROCESSQUOTE_" + processId);
		if (StringUtils.isNotEmpty(s)) {
			return SerializationUtils.fromJsonString(s, ReportProcessQuote.class);
		}
		return null;
	}

	private DynamicObject getSchemeObj(){
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return null;
		}
		return (DynamicObject)schemecondition;
	}

	protected Long getSchemeOrgViewId() {
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId3();
			}
		}
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition==null) {
			return 0L;
		}
		return ((DynamicObject)schemecondition).getLong("orgview.id");
	}

	public Long getSchemeBizRange(){
		Object schemecondition = this.getModel().getValue("schemecondition");
		if (schemecondition == null) {
			return 0L;
		}
		return ((DynamicObject) schemecondition).getLong("bizrange.id");
	}

	/**
	 * 构造由number和成员组成的成员map
	 */
	private Map<String, Member> buildOrgMemberMap() {
		Set<Long> entityIdSet = getReportPreparationListLocal().getEntityIdSet();
		Map<String, Member> orgMemberMap = new HashMap<>(16);
		IModelCacheHelper modelCacheHelper = getModelCacheHelper();
		if (modelCacheHelper==null) {
			return orgMemberMap;
		}
		for (Long entityId : entityIdSet) {
			Member member = modelCacheHelper.getMember(SysDimensionEnum.Entity.getNumber(), getSchemeOrgViewId(), entityId);
			if (member==null) {
				continue;
			}
			orgMemberMap.put(member.getNumber(), member);
		}
		return orgMemberMap;
	}


	private TreeNode buildOrgTreeNode(Long parentId,  String schemeId, Long orgId,String nodeName,String number) {
		EbTreeNode treeNode = new EbTreeNode();
		treeNode.setId(number);
		treeNode.setText(nodeName);
		return treeNode;
	}


	/**
	 * 根据流程中的被填报主体信息, 知道流程中的被填报主体的最近的被填报主值父节点
	 * @param entity 流程中的被填报主体
	 * @param orgMemberMap 方案中的被填报主体信息
	 */
	private Member getOrgParentMember(Member entity,Map<String, Member> orgMemberMap) {
		if (orgMemberMap==null||entity==null) {
			return null;
		}
		List<Member> allParentMembers = new ArrayList<>(16);
		for (Member value : orgMemberMap.values()) {
			// Only members at a smaller level than the entity can be its ancestors, so equal or
			// deeper levels are skipped.
			if (value==null||value.getId().equals(entity.getId()) || value.getLevel()>=entity.getLevel()) {
				continue;
			}
			//value的所有子级递归，找一下有没有entity，如果有的话就记录
			Member member = compareAllChildIsParent(value, entity);
			if (member==null) {
				continue;
			}
			allParentMembers.add(value);
		}
		//当所有父成员中拥有最大level的成员就是最近的父成员
		return allParentMembers.stream().max(Comparator.comparing(Member::getLevel)).orElse(null);
	}

	/**
	 * Returns a non-null member when entity lies anywhere below parent. Only whether the result is
	 * null is used by the caller.
	 */
	private Member compareAllChildIsParent(Member parent,Member entity){
		if (parent==null||entity==null) {
			return null;
		}
		List<Member> children = parent.getChildren();
		if (CollectionUtils.isEmpty(children)) {
			return parent.getId().equals(entity.getId()) ? parent : null;
		}
		for (Member child : children) {
			if (child.getId().equals(entity.getId())) {
				return parent;
			}
			Member member = compareAllChildIsParent(child, entity);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	/**
	 * 查询框赋值
	 * @param yearId 年份
	 * @param versionId 版本
	 * @param datatypeId 数据类型
	 * @param schemeId 方案
	 * @param schemeAssignId 分配id
	 */
	private void setSearchValue(Long yearId, Long versionId, Long datatypeId, Long schemeId, Long schemeAssignId) {
		this.getModel().setValue("year", yearId);
		this.getModel().setValue("version", versionId);
		this.getModel().setValue("datatype", datatypeId);
		this.getModel().setValue("schemecondition", schemeId);
		this.getModel().setValue("schemeassign", schemeAssignId);
	}



	private void initSearchValue() {
		ReportPreparationSchemeAssignFilter listFilter = getDefaultSchemeAssignFilter();
		if (listFilter==null) {
			setSearchValue(null, null, null, null, null);
			return;
		}
		setSearchValue(listFilter.getPeriodId(),
				listFilter.getVersionId(),
				listFilter.getDataTypeId(),
					listFilter.getSchemeId(),
				listFilter.getSchemeAssignId());
	}

	/**
	 * 获取当前方案分配数据
	 */
	public Long getCurrentSchemeAssignId() {
		if (isFromHyperLink(getCurrentReportProcessId())) {
			ReportProcessQuote hyperLinkQuote = getHyperLinkQuote(getCurrentReportProcessId());
			if (hyperLinkQuote!=null) {
				return hyperLinkQuote.getSourceId2();
			}
		}
		DynamicObject currentSchemeAssign = getCurrentSchemeAssign();
		if (currentSchemeAssign!=null) {
			return currentSchemeAssign.getLong("id");
		}
		return 0L;
	}

	private DynamicObject getDefaultSchemeAssignRecord() {
		QFilter filter = new QFilter("model", "=", getModelId());
		filter.and("defaultassign", "=", "1");
		filter.and("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber());
		filter.and("applyscope", "!=", "2");
		// Query failures are logged and turned into null, the same result as having no default
		// assignment.
		try {
            return  QueryServiceHelper.queryOne("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
        } catch (Exception exception) {
            log.error("getListFilter error:");
            log.error(exception);
            return null;
        }
	}

	private DynamicObjectCollection getSchemeAssignRecord() {
		QFilter filter = new QFilter("model", "=", getModelId()).and(new QFilter("scheme.status", "!=", RptSchemeStatusEnum.DISABLE.getNumber()));
		try {
			return  QueryServiceHelper.query("eb_schemeassign", "id, scheme, year, datatype, version", filter.toArray());
		} catch (Exception exception) {
			log.error("getListFilter error:");
			log.error(exception);
			return null;
		}
	}

	/**
	 * 从报表审批传递上来的任务，按任务重新设置查询区域
	 */
	private void initSearchValueFromApprove(){
		List<Long> rptProcessIdListFromApprove = getRptProcessIdListFromApprove();
		if(CollectionUtils.isEmpty(rptProcessIdListFromApprove)){
			return;
		}
		// Only the first process found sets period, version and data type. If no assignment
		// matches those values together with the model and scheme, the search area is left as it
		// was.
		List<ReportProcess> reportProcessList = ReportProcessServiceImpl.getInstance().getReportProcessList(new HashSet<>(rptProcessIdListFromApprove));
		if(CollectionUtils.isEmpty(reportProcessList)){
			return;
		}
		//获取到第一个
		ReportProcess reportProcess = reportProcessList.get(0);
		Long schemeIdFromApprove = getSchemeIdFromApprove();

		QFilter qFilter = new QFilter("model", "=", getModelId());
		qFilter.and("scheme", "=", schemeIdFromApprove);
		qFilter.and("year", "=", reportProcess.getPeriodId());
		qFilter.and("version", "=", reportProcess.getVersionId());
		qFilter.and("datatype", "=", reportProcess.getDataTypeId());
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign", "id", qFilter.toArray());
		if(dynamicObject!=null){
			setSearchValue(reportProcess.getPeriodId(),
					reportProcess.getVersionId(),
					reportProcess.getDataTypeId(),
					schemeIdFromApprove,
					dynamicObject.getLong("id"));
		}
	}

	private Long getSchemeIdFromApprove(){
		// The scheme id passed from approval is read from the page cache entry "source".
		String s = this.getPageCache().get("source");
		return IDUtils.toLong(s);
	}
}
