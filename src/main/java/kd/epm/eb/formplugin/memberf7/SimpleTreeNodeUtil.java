/*
 * Converts trees between the platform TreeNode, a lighter SimpleTreeNode and a compact string, and
 * fills SimpleTreeNodes with dimension members read from a model cache. A tree can be stored with
 * serialTree, rebuilt with deSerialTree, given new children by expandMemberNode2Cache and turned
 * back into TreeNode by switchTreeNode. The opened flag links these steps. A node built from a
 * member is left unopened when it has children that can be shown but are not loaded yet. Expansion
 * fills such nodes, and switchTreeNode gives them an empty child list.
 */
package kd.epm.eb.formplugin.memberf7;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.IterateBreakType;
import kd.epm.eb.common.enums.ShowTypeEnum;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.memberf7.entity.SimpleTreeNode;

/**
 * 使用一个简单的树结构与tree控件交互
 * @see SimpleTreeNode
 */
public class SimpleTreeNodeUtil {
	/**
	 * Id and text of the fixed root node that getRootSimpleNode builds.
	 */
	public static final String T_RootNodeId = "0";
	public static final String T_RootNodeTEXT = "root";
	/**
	 * Recursive copy that keeps only the id, checkability (the inverse of disabled) and the opened
	 * state; a null root gives null.
	 */
	public static SimpleTreeNode buildTree(TreeNode root) {
		SimpleTreeNode node = null;
		if (root != null) {
			node = new SimpleTreeNode(root.getId());
			node.setCheckAble(!root.isDisabled());
			if (root.getChildren() != null) {
				List<SimpleTreeNode> childNodeList = new LinkedList<>();
				for (TreeNode childNode : root.getChildren()) {
					SimpleTreeNode child = buildTree(childNode);
					if (child != null) {
						childNodeList.add(child);
					}
				}
				// An empty child list is not set, so a node without kept children gets no list of
				// its own.
				if (!childNodeList.isEmpty()) {
					node.setChildren(childNodeList);
				}
			}
			// Opened is false only when the source has a child list that is empty, which is the
			// same placeholder that switchTreeNode writes for unopened nodes.
			node.setOpened(root.getChildren() == null || !root.getChildren().isEmpty());
		}
		return node;
	}

	/**
	 * 该方法只考虑全量加载的情况，虚拟维不会用于增量加载
	 */
	public static void buildVrTree(boolean showDisable, SimpleTreeNode parentNode,
								   Set<Long> existMembers, List<Member> secondLevelMembers) {
		for (Member childMember : secondLevelMembers) {
			childMember.iterateLevel(_member -> {
				// Because && binds tighter than ||, the "._inv" number check skips a member even
				// when existMembers is null.
				if (_member != null && (showDisable || !_member.isDisable())) {
					// 不在已有成员中或为虚拟成员时跳过
					if (existMembers != null && !existMembers.contains(_member.getId())
							|| _member.getNumber().endsWith("._inv")) {
						return true;
					}
					// Every accepted member becomes a direct child of parentNode, whatever its
					// level, so the result is flat.
					parentNode.addChild(buildSimpleTreeNode(_member, showDisable));
					return false;
				}
				return false;
			});
		}
	}
	/**
	 * 构建标准的维度树节点
	 */
	public static SimpleTreeNode buildSimpleTreeNode(Member member, boolean showDisable) {
		SimpleTreeNode simpleTreeNode = buildSimpleTreeNode(member.getId(), member.getName(),
				member.getNumber(), member.getShowNumber(), member.getSeq(), false);
		// Left unopened when the member has at least one child that may be shown, so it can be
		// expanded later.
		simpleTreeNode.setOpened(!checkUsableChild(member, showDisable));
		return simpleTreeNode;
	}

	public static SimpleTreeNode buildSimpleTreeNode(Long id, String name, String number, String showNumber,
													 int seq, boolean useId) {
		SimpleTreeNode simpleTreeNode = new SimpleTreeNode();
		simpleTreeNode.setName(name);
		simpleTreeNode.setNumber(showNumber);
		simpleTreeNode.setSeq(seq);
		simpleTreeNode.setCheckAble(true);
		// With useId the node id is the numeric id as text; otherwise it is the member number,
		// which the cache lookups below expect.
		simpleTreeNode.setId(useId ? String.valueOf(id) : number);
		simpleTreeNode.setOpened(true);
		return simpleTreeNode;
	}
	public static SimpleTreeNode buildSimpleTreeNode(Long id, String name, String number, int seq, boolean useId) {
		return buildSimpleTreeNode(id, name, number, number, seq, useId);
	}
	public static SimpleTreeNode getRootSimpleNode() {
		SimpleTreeNode rootNode = new SimpleTreeNode();
		rootNode.setId(T_RootNodeId);
		rootNode.setName(T_RootNodeTEXT);
		rootNode.setCheckAble(false);
		rootNode.setOpened(true);
		return rootNode;
	}

	/**
	 * 现在节点只关注id、checkAble、opened
	 * 自定义的序列化规则：id,checkAble,opened 后接 [子节点...] 或 ;
	 * xx,1,1[xx,1,1;xx,1,1[xx,1,1]]
	 */
	public static SimpleTreeNode deSerialTree(String serialStr) {
		SimpleTreeNode root = null;
		if (StringUtils.isNotEmpty(serialStr)) {
			int length = serialStr.length();
			List<String> nodesVal = new ArrayList<>(4);
			StringBuilder sb = new StringBuilder();
			LinkedList<SimpleTreeNode> parentNodes = new LinkedList<>();
			for (int i = 0; i < length; i++) {
				char c = serialStr.charAt(i);
				// The characters , ; [ ] are always separators, so ids that contain them cannot
				// round-trip.
				if (c != ',' && c != ';' && c != '[' && c != ']') {
					sb.append(c);
				} else {
					nodesVal.add(sb.toString());
					sb.setLength(0);
					// A comma only ends one value; any other separator ends a node or a group.
					if (c != ',') {
						// When one ']' follows another, only one empty value has been read, so no
						// node is built and the second ']' just closes a parent.
						if (nodesVal.size() > 1) {
							SimpleTreeNode node = new SimpleTreeNode();
							node.setId(nodesVal.get(0));
							node.setCheckAble("1".equals(nodesVal.get(1)));
							node.setOpened("1".equals(nodesVal.get(2)));
							if (root == null) {
								root = node;
							}
							// The first node is pushed as the parent whatever separator follows
							// it.
							if (parentNodes.isEmpty()) {
								parentNodes.add(node);
							} else {
								parentNodes.peek().addChild(node);
								if (c == '[') {
									parentNodes.addFirst(node);
								} else if (c == ']') {
									parentNodes.poll();
								}
							}
						} else if (c == ']'){
							parentNodes.poll();
						}
						nodesVal.clear();
					}
				}
			}
		}
		// Empty input gives a blank node rather than null.
		if (root == null) {
			root = new SimpleTreeNode();
		}
		return root;
	}
	public static String serialTree(SimpleTreeNode treeNode) {
		StringBuilder sb = new StringBuilder();
		if (treeNode != null) {
			serialTree(sb, treeNode);
		}
		return sb.toString();
	}
	private static void serialTree(StringBuilder sb, SimpleTreeNode treeNode) {
		if (treeNode != null) {
			sb.append(treeNode.getId())
					.append(',')
					.append(treeNode.checkAble() ? '1' : '0')
					.append(',')
					.append(treeNode.isOpened() ? '1' : '0');
			if (CollectionUtils.isNotEmpty(treeNode.getChildren())) {
				sb.append('[');
				for (SimpleTreeNode childNode : treeNode.getChildren()) {
					serialTree(sb, childNode);
				}
				// Each leaf ends with ';', so the last child's ';' is turned into the closing ']'.
				// If the last child already ended with its own ']', a new one is added, as in
				// "a,1,1[b,1,1[c,1,1]]".
				if (sb.charAt(sb.length() - 1) == ';') {
					sb.setCharAt(sb.length() - 1, ']');
				} else {
					sb.append(']');
				}
			} else {
				sb.append(';');
			}
		}
	}

	/**
	 * 从缓存中获取成员信息，展开到树节点上
	 */
	public static List<SimpleTreeNode> expandMemberNode2Cache(SimpleTreeNode rootNode, IModelCacheHelper modelCacheHelper,
													   String dimNumber, Long viewId, boolean showDisable, boolean loadAllChild,
													   Set<String> nodeIds) {
		// 找到每一个目标节点并加载子节点
		List<SimpleTreeNode> matchNodeList = new ArrayList<>(16);
		// The caller's nodeIds set is copied and not changed; targets are removed from the copy as
		// they are handled.
		if (!nodeIds.isEmpty()) {
			Set<String> targetNodeIds = new HashSet<>(nodeIds);
			List<SimpleTreeNode> notEndNodes = new ArrayList<>(16);
			rootNode.iterateAll(treeNode -> {
				IterateBreakType breakType = null;
				if (targetNodeIds.contains(treeNode.getId())) {
					matchNodeList.add(treeNode);
					breakType = loadTreeNodeChild(modelCacheHelper, dimNumber,
							viewId, treeNode, targetNodeIds, showDisable, loadAllChild,
							notEndNodes);
				}
				// 都找到了，返回中止
				if (targetNodeIds.isEmpty()) {
					// Once every target has been handled, the whole traversal stops.
					breakType = IterateBreakType.ALLLOOP;
				}
				return breakType;
			});
			// Unopened descendants found under an already opened target are loaded after the
			// traversal ends, not during it, and each is added to the result.
			if (!notEndNodes.isEmpty()) {
				for (SimpleTreeNode node : notEndNodes) {
					loadTreeNodeChild(modelCacheHelper, dimNumber,
							viewId, node, targetNodeIds, showDisable, loadAllChild,
							new ArrayList<>(1));
					matchNodeList.add(node);
				}
			}
		}
		return matchNodeList;
	}

	/**
	 * Looks up the member by the node id, which must be a member number. It returns CHILDLOOP only
	 * when an opened node is processed with loadAllChild; otherwise it returns null.
	 */
	private static IterateBreakType loadTreeNodeChild(IModelCacheHelper modelCacheHelper,
														   String dimNumber, Long viewId,
														   SimpleTreeNode treeNode, Set<String> targetNodeIds,
														   boolean showDisable, boolean loadAllChild, List<SimpleTreeNode> notEndNodes) {
		// 找到目标,加载子节点用于展示,并从目标集中移除
		// 先从缓存取出找到该节点对应的成员，如果该节点已有子节点，则增量加载
		Member member = modelCacheHelper.getMember(dimNumber, viewId, treeNode.getId());
		IterateBreakType breakType = null;
		// An id with no member is dropped from the targets so that the search can still finish.
		if (member == null) {
			// 没有找到
			CommonServiceHelper.log.info("can not find member:view-{},num-{} ", viewId, treeNode.getId());
			targetNodeIds.remove(treeNode.getId());
		} else {
			if (!treeNode.isOpened()) {
				// 没有子节点，从子节点开展成树
				loadTreeNodeChildByMember(treeNode, member, showDisable, loadAllChild);
			} else if (loadAllChild) {
				// 找到所有未处理的后代节点
				treeNode.iterateAll(childNode -> {
					// Only unopened descendants are collected, because opened ones already hold
					// their children.
					if (!childNode.isOpened()) {
						notEndNodes.add(childNode);
						targetNodeIds.remove(treeNode.getId());
					}
				});
				// 跳过后代节点的遍历
				breakType = IterateBreakType.CHILDLOOP;
			}
			if (loadAllChild) {
				// 不需要逐级展开加载，直接移除
				targetNodeIds.remove(treeNode.getId());
			} else {
				// 逐级展开，移除长编码路径上的所有成员
				for (String pNumber : member.getLongNumber().split("!")) {
					targetNodeIds.remove(pNumber);
				}
			}
		}
		return breakType;
	}

	/**
	 * 从成员的子级展开到树节点上
	 */
	private static void loadTreeNodeChildByMember(SimpleTreeNode treeNode, Member member,
												  boolean showDisable, boolean loadAll) {
		// 加载树
		List<Member> children = member.getChildren();
		if (children != null) {
			for (Member child : children) {
				// 这里会过滤掉虚拟成员
				if (child.getNumber().endsWith("._inv") || (!showDisable && child.isDisable())) {
					continue;
				}
				SimpleTreeNode childNode = buildSimpleTreeNode(child, showDisable);
				treeNode.addChild(childNode);
				if (loadAll) {
					loadTreeNodeChildByMember(childNode, child, showDisable, true);
				}
			}
			if (treeNode.getChildren() != null) {
				// Children are put in member seq order, including any the node already had.
				treeNode.getChildren().sort(Comparator.comparing(SimpleTreeNode::getSeq));
			}
		}
		// Marked opened and changed even when no child was added, so the node is not loaded again.
		treeNode.setOpened(true);
		treeNode.setChanged(true);
	}
	/**
	 * Returns true at the first non-null child that is enabled, or that is disabled while
	 * showDisable is set; null or empty children give false.
	 */
	public static boolean checkUsableChild(Member member, boolean showDisable) {
		boolean hasUsable = false;
		if (member != null) {
			List<Member> children = member.getChildren();
			if (CollectionUtils.isNotEmpty(children)) {
				for (Member child : children) {
					// 不展示禁用时跳过禁用成员
					if (child != null) {
						if (!showDisable && child.isDisable()) {
							continue;
						}
						hasUsable = true;
						break;
					}
				}
			}
		}
		return hasUsable;
	}

	/**
	 * 转换成适合normal展示的树
	 * @param cacheObj 从缓存取name或text时用到
	 * @param dimNumber cache-属性使用{@link kd.epm.eb.common.cache.propertycache.entity.MemberPropCache}
	 */
	public static TreeNode switchTreeNode(SimpleTreeNode treeNode, ShowTypeEnum showType,
										  Object cacheObj, String dimNumber, Long viewId) {
		TreeNode _treeNode = new TreeNode();
		// The text is looked up in the cache only when the node has no name, for example after
		// deSerialTree, which keeps only ids and flags.
		if (StringUtils.isEmpty(treeNode.getName()) && cacheObj != null) {
			String name = null;
			String number = null;
			if (cacheObj instanceof IModelCacheHelper) {
				// 维度或展现属性
				IModelCacheHelper modelCacheHelper = (IModelCacheHelper)cacheObj;
				Member member = modelCacheHelper.getMember(dimNumber, viewId, treeNode.getId());
				if (member != null) {
					name = member.getName();
					number = member.getShowNumber();
				} else {
					// 不是成员时按数据集查找
					Dataset dataSet = modelCacheHelper.getDataSet(IDUtils.toLong(treeNode.getId()));
					if (dataSet != null) {
						name = dataSet.getName();
						number = dataSet.getNumber();
					}
				}
			} else if (cacheObj instanceof MemberPropCache) {
				// 自定义属性
				MemberPropCache propCache = (MemberPropCache) cacheObj;
				Long id = IDUtils.toLong(treeNode.getId());
				CustomProperty property = propCache.getProperty(id);
				if (property != null) {
					name = property.getName();
					number = property.getNumber();
				} else {
					CustomPropertyValue propertyValue = propCache.getPropertyValue(dimNumber, id);
					if (propertyValue != null) {
						name = propertyValue.getName();
						number = propertyValue.getNumber();
					}
				}
			}
			if (name != null || number != null) {
				_treeNode.setText(CommonServiceHelper.buildShowText(number, name, showType));
			} else {
				// The literal text "null" shows that neither the cache nor the node gave a name or
				// number.
				_treeNode.setText("null");
			}
		} else {
			_treeNode.setText(CommonServiceHelper.buildShowText(treeNode.getNumber(), treeNode.getName(), showType));
		}
		_treeNode.setId(treeNode.getId());
		// An unopened node gets an empty child list, and its own children are not converted.
		if (!treeNode.isOpened()) {
			_treeNode.setChildren(new ArrayList<>(1));
		} else if (treeNode.getChildren() != null) {
			for (SimpleTreeNode childNode : treeNode.getChildren()) {
				TreeNode _childNode = switchTreeNode(childNode, showType, cacheObj, dimNumber, viewId);
				_treeNode.addChild(_childNode);
			}
		}
		_treeNode.setDisabled(!treeNode.checkAble());
		return _treeNode;
	}
}
