/*
 * Lists analysis-canvas share records in a bill list filtered by a two-node tree: shares received
 * and shares the user made. A tree click stores the node id in the page cache under currNode.
 * getQFilter reads it both in the list's set-filter listener and when refreshing, so every load
 * matches the selected node. Cancelling a share takes two steps: the toolbar button checks the
 * selection and asks for confirmation, then confirmCallBack deletes the selected records,
 * refreshes the list and writes an operation log. Clicking a hyperlink maps the share record to
 * its canvas and opens the design page, first claiming an edit lock if the canvas is in saved
 * status.
 */
package kd.epm.eb.formplugin.analysiscanvas;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasConstants;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasService;
import kd.epm.eb.business.analysiscanvas.AnalysisCanvasShareService;
import kd.epm.eb.business.analysiscanvas.AnalysisLogService;
import kd.epm.eb.business.analysiscanvas.entity.AnalysisCanvas;
import kd.epm.eb.common.utils.CacheServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.xk.XKMerge;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.analysiscanvas.constant.AnalysisCanvasType;
import kd.epm.eb.formplugin.analysiscanvas.helper.AnalysisCanvasControlHelper;

/**
 * 沙盘模拟分享记录列表插件
 */
public class AnalysisCanvasShareListPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

  private static final String TAB = "tab";
  private static final String TREE_NAME = "treeviewap";
  private static final String CURR_NODE = "currNode";
  /**
   * Compared with the cached node id in getQFilter; any other id, including SHARE, gets the sharer
   * filter.
   */
  private static final String RECEIVE = "receive";
  private static final String SHARE = "share";
  /**
   * Callback id that links the confirmation dialog to the branch in confirmCallBack.
   */
  private static final String CONFIRM_CANCEL_SHARE = "confirm_cancel_share";

  /**
   * 表单创建
   * @param e 事件
   */
  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // Both buttons start hidden; initTree then shows the cancel button or not, depending on the
    // focused node.
    this.getView().setVisible(false, "btn_cancelshare", "btn_del");
    initTree();
  }

  /**
   * 注册事件监听
   * @param e 等参数
   */
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    addItemClickListeners("toolbarap");
    TreeView treeView = this.getControl(TREE_NAME);
    treeView.addTreeNodeClickListener(this);
    BillList billList = getControl("billlistap");
    billList.addHyperClickListener(this);
    // This listener runs on every list load, so the list always stays limited to the current node.
    billList.addSetFilterListener(evt -> {
      evt.getQFilters().add(getQFilter());
    });
    billList.setOrderBy("id");
  }

  /**
   * 按钮事件监听
   * @param evt
   */
  @Override
  public void itemClick(ItemClickEvent evt) {
    super.itemClick(evt);
    String operationKey = evt.getItemKey();
    // Item keys other than these two are ignored.
    switch (operationKey) {
      case "btn_cancelshare":
        cancelShare();
        break;
      case "btn_refresh":
        refreshBillList();
        break;
      default:
        break;
    }
  }

  /**
   * 树节点点击事件监听
   * @param evt
   */
  @Override
  public void treeNodeClick(TreeNodeEvent evt) {
    Object nodeId = evt.getNodeId();
    // A click without a node id changes neither the cached node nor the list.
    if (Objects.isNull(nodeId)) {
      return;
    }
    this.getPageCache().put(CURR_NODE, nodeId.toString());
    // Cancelling is only offered outside the received-shares node, because a receiver cannot
    // withdraw someone else's share.
    getView().setVisible(!AnalysisCanvasType.RECEIVE.getValue().equals(nodeId), "btn_cancelshare");
    refreshBillList();
  }

  /**
   * 提示弹窗回调事件
   * @param evt
   */
  @Override
  public void confirmCallBack(MessageBoxClosedEvent evt) {
    super.confirmCallBack(evt);

    String callBackId = evt.getCallBackId();
    // The dialog uses OK/Cancel, and only Yes with the cancel-share callback id deletes anything.
    if (MessageBoxResult.Yes.equals(evt.getResult())) {
      if (CONFIRM_CANCEL_SHARE.equals(callBackId)) {
        BillList billList = getControl("billlistap");
        // 服务端选中行数据集合
        Object[] pkArray = billList.getSelectedRows().getPrimaryKeyValues();
        // 删除分享记录
        AnalysisCanvasShareService.getInstance().delete(pkArray);
        // 刷新列表
        refreshBillList();
        // 日志记录-取消分享
        MultiLangEnumBridge opName = new MultiLangEnumBridge("取消分享", "AnalysisCanvasShareListPlugin_4", "epm-eb-formplugin");
        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("沙盘模拟分享记录ID：%1$s被用户%2$s取消分享成功。", "AnalysisCanvasShareListPlugin_5", "epm-eb-formplugin");
        // The record ids, joined by Arrays.toString, and the current user id fill the %1$s and
        // %2$s slots of the log description.
        AnalysisLogService.getInstance().writeOperateLog(
            this.getView(),
            "cacel_share",
            opName,
            opDesc,
            new String[]{Arrays.toString(pkArray), getUserId().toString()});
        getView().showSuccessNotification(ResManager.loadKDString("分享已取消。", "AnalysisCanvasShareListPlugin_1",
            "epm-eb-formplugin", new Object[0]));
      }
    }

  }

  /**
   * 超链接点击事件监听
   * @param e 事件
   */
  @Override
  public void hyperLinkClick(HyperLinkClickEvent e) {
    super.hyperLinkClick(e);
    // The cast relies on the hyperlink coming from the bill list, whose current row key is the
    // share record id.
    Object pkId = ((BillListHyperLinkClickEvent)e).getCurrentRow().getPrimaryKeyValue();
    // 通过分享记录ID获得画布ID
    openDesignPage(AnalysisCanvasShareService.getInstance().queryCanvasId(IDUtils.toLong(pkId)));
  }

  /**
   * 打开设计界面
   */
  private void openDesignPage(Long id) {
    AnalysisCanvas canvas = AnalysisCanvasService.getInstance().load(id);
    String status = canvas.getStatus();
    // Only canvases in SAVE status are locked; canvases in any other status open without a check.
    if (AnalysisCanvasConstants.Status.SAVE.getValue().equals(status)) {
      // 保存状态的画布需加编辑锁，其他用户编辑中时不允许打开
      String userId = String.valueOf(UserUtils.getUserId());
      String userInfo = AnalysisCanvasControlHelper.getUserInfo();
      // The cache entry holds JSON with userId and userName for the user editing the canvas. If
      // another user holds it, opening is refused; an entry for the same user, or no entry, lets
      // the open go on.
      String fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id, String.class);
      JSONObject getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
      if (getUserInfo != null) {
        if (!getUserInfo.get("userId").equals(userId)) {
          getView().showTipNotification(
              ResManager.loadResFormat("用户：“%1”正在编辑中，请稍后再试。", "AnalysisCanvasListPlugin_55", "epm-eb-formplugin",
                  getUserInfo.get("userName")));
          return;
        }
      }
      String cacheKeyframe = "analysisCanvas:dLock:" + id;
      // The distributed lock only guards the claim step, so two users opening at the same moment
      // cannot both write the entry. The lasting edit lock is the cache entry, which expires after
      // 1800 seconds, and the DLock is released in finally right after writing it.
      DLock dLock = DLock.createReentrant(cacheKeyframe);
      dLock.fastMode();
      boolean locked = dLock.tryLock();
      try {
        if (locked) {
          CacheServiceHelper.put("analysisCanvas:lock:" + id, userInfo,
              1800);
        } else {
          // The cache is read again to name the user who won the race in the notice.
          fromCacheUserInfo = CacheServiceHelper.get("analysisCanvas:lock:" + id,
              String.class);
          getUserInfo = JSONObject.parseObject(fromCacheUserInfo);
          getView().showTipNotification(
              ResManager.loadResFormat("用户：“%1”正在编辑中，请稍后再试。", "AnalysisCanvasListPlugin_55",
                  "epm-eb-formplugin", getUserInfo.get("userName")));
          return;
        }
      } finally {
        dLock.unlock();
      }

    }
    FormShowParameter showParameter = new FormShowParameter();
    IFormView mainView = getView().getMainView();
    // The page id joins the main view's page id and the canvas id. For example, main page "p1" and
    // canvas 42 give "eb_analysiscanvas_design_p1_42", so the same canvas opened from one main
    // view maps to one page. The middle part is empty when there is no main view.
    showParameter.setPageId(
        "eb_analysiscanvas_design" + "_" + (mainView == null ? "" : mainView.getPageId()) + "_" + id);
    showParameter.setFormId("eb_analysiscanvas_design");
    // The design page returns to this plugin under "openDesignCloseCallback" when it closes.
    CloseCallBack closeCallBack = new CloseCallBack(this, "openDesignCloseCallback");
    showParameter.setCloseCallBack(closeCallBack);
    // 用于业务应用应用标识
    XKMerge.setMainNewTabPage(getView(), showParameter, getBizAppId());
    showParameter.setCaption(ResManager.loadResFormat("沙盘模拟-%1", "AnalysisCanvasListPlugin_3",
        "epm-eb-formplugin", canvas.getName()));
    // The design page loads the canvas from this id.
    showParameter.setCustomParam("id", id);
    showParameter.setShowTitle(true);
    getView().showForm(showParameter);
  }

  /**
   * 初始化树节点
   */
  private void initTree() {
    TreeView treeView = this.getControl(TREE_NAME);
    // The tree is rebuilt from scratch, so repeated calls do not duplicate nodes.
    treeView.deleteAllNodes();
    TreeNode root = getRootNode();
    treeView.addNode(root);
    // 获取树节点焦点-我接收到的分享；
    String curNodeId = AnalysisCanvasType.RECEIVE.getValue();
    // The receive node is searched for up to depth 5 below the root.
    TreeNode focusNode = root.getTreeNode(curNodeId, 5);
    // A built event replays a tree click, so the cached node, button visibility and list filter
    // start out on the received-shares node.
    TreeNodeEvent evt = new TreeNodeEvent(this, focusNode.getParentid(), focusNode.getId());
    treeNodeClick(evt);
    // 树节点获取焦点
    treeView.focusNode(focusNode);
  }

  /**
   * 刷新列表
   */
  private void refreshBillList() {
    BillList billList = (BillList) this.getView().getControl("billlistap");
    billList.setFilter(getQFilter());
    billList.setOrderBy("id");
    // Clearing the selection keeps stale rows from a previous node out of a later cancel action.
    billList.setClearSelection(true);
    billList.refresh();
  }

  /**
   * 根据当前树节点获取列表过滤条件
   * @return
   */
  private QFilter getQFilter() {
    QFilter qFilter;
    String currentNode = this.getPageCache().get(CURR_NODE);
    // Received shares are records where the user is the receiver and the status is SUCCESS. Shares
    // the user made are filtered on the sharer only, whatever their status.
    if (RECEIVE.equals(currentNode)) {
      qFilter = new QFilter("receiver", QCP.equals, getUserId());
      qFilter.and("status", QCP.equals, AnalysisCanvasConstants.ShareStatus.SUCCESS.getValue());
    } else {
      qFilter = new QFilter("sharers", QCP.equals, getUserId());
    }
    return qFilter;
  }

  /**
   * 取消分享
   */
  private void cancelShare() {
    BillList billList = (BillList) this.getView().getControl("billlistap");
    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
    // An empty selection stops here with a tip, so no confirmation dialog opens.
    if (selectedRows.size() == 0) {
      this.getView().showTipNotification(ResManager.loadKDString("请选中数据。", "AnalysisCanvasShareListPlugin_2",
          "epm-eb-formplugin", new Object[0]));
      return;
    }
    // Nothing is deleted yet; the deletion happens in confirmCallBack once the user answers Yes.
    this.getView().showConfirm(
        ResManager.loadKDString("取消分享后，此沙盘将不会在被分享人的“沙盘列表”和“接收分享”中显示，是否确定取消分享？",
            "AnalysisCanvasShareListPlugin_3", "epm-eb-formplugin", new Object[0]), MessageBoxOptions.OKCancel,
        new ConfirmCallBackListener(CONFIRM_CANCEL_SHARE, this));
  }

  /**
   * 树节点根节点
   * @return
   */
  private TreeNode getRootNode() {
    TreeNode root = new TreeNode();
    AnalysisCanvasType all = AnalysisCanvasType.ALL;
    root.setId(all.getValue());
    root.setParentid("");
    root.setText(all.getName());
    // 不允许点击根节点
    root.setDisabled(true);
    List<TreeNode> children = new ArrayList<>(16);
    root.setChildren(children);
    // 添加画布类型
    addAnalysisCanvasTypes(children);
    return root;
  }

  /**
   * 添加画布类型
   * @param children
   */
  private void addAnalysisCanvasTypes(List<TreeNode> children) {
    // 树节点--我接收到的分享
    TreeNode createNode = new TreeNode();
    // The receive node is added first, so it appears above the shared-by-me node.
    createNode.setId(AnalysisCanvasType.RECEIVE.getValue());
    createNode.setParentid(AnalysisCanvasType.ALL.getValue());
    createNode.setText(AnalysisCanvasType.RECEIVE.getName());
    children.add(createNode);
    // 树节点--我分享的
    TreeNode privateNode = new TreeNode();
    privateNode.setId(AnalysisCanvasType.SHARE.getValue());
    privateNode.setParentid(AnalysisCanvasType.ALL.getValue());
    privateNode.setText(AnalysisCanvasType.SHARE.getName());
    children.add(privateNode);
  }

}
