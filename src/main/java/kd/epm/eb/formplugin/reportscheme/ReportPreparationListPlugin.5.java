package kd.epm.eb.formplugin.reportscheme;
import com.google.common.collect.Lists;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.common.approveBill.Entity.ApproveBillInfo;
import kd.epm.eb.common.approveBill.Entity.ApproveBillSubMitInfo;
import kd.epm.eb.common.enums.AttachementTypeEnum;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.reportprocess.entity.dto.RptSubmitResult;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveBillUtil;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.approveBill.CommitCommandBGMReportOrg;
import kd.epm.eb.formplugin.approveBill.CommitCommandUtil;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.report.RptPluginCommonLogic;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.reportscheme.command.IReportBySchemePlugin;
import kd.epm.eb.formplugin.reportscheme.custom.MyEntryGridControl;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.baseplugin.AbstractReportPlugin;
import kd.epm.eb.spread.utils.ReportHelper;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

public class ReportPreparationListPlugin extends AbstractListPlugin implements SearchEnterListener, TabSelectListener,
    BeforeF7SelectListener, AfterF7SelectListener, ClickListener, ItemClickListener, TreeNodeClickListener,
    IReportBySchemePlugin, IRptMutexSupport, FilterContainerInitListener, EntryGridBindDataListener, MainPage,
    ApproveBillEditSupport, TreeNodeCheckListener {

  protected AbstractReportPlugin abstractReportPlugin = null;
  private static final Log log = LogFactory.getLog(ReportPreparationListPlugin.class);
  
  private boolean isNeedPropertyChange = true;
  private boolean isNeedTabSelect = true;

  @Override
  public void closedCallBack(ClosedCallBackEvent evt) {
    super.closedCallBack(evt);
    try {
      String key = evt.getActionId();
      log.info("closedCallBack:{}", key);
      if ("modelclick".equals(key)) {
        if (evt.getReturnData() instanceof ListSelectedRowCollection) {
          ListSelectedRowCollection returnData = (ListSelectedRowCollection) evt.getReturnData();
          // An empty selection ends here; the finally block still runs.
          if (returnData == null || returnData.size() <= 0) {
            return;
          }
          Long modelId = IDUtils.toLong(returnData.get(0).getPrimaryKeyValue());
          // Picking the model already cached under "modelid" changes nothing; only a different
          // model clears the tab manager, selection caches and filters and reloads the page.
          if (!modelId.toString().equals(getPageCache().get("modelid"))) {
            getRptPluginCommonLogic().clearTabManager();
            clearSelectCache();
            removeLastSelectCache();
            // The flag is held false only while values are set from code here and at the
            // org-all-children reset below, and is set back to true right after each block.
            isNeedPropertyChange = false;
            // 更新后清空筛选条件
            setSearchValue(null, null, null, null, null);
            isNeedPropertyChange = true;
            
            getModel().setValue("model", (Object) modelId);
            getPageCache().put("modelid", modelId.toString());
            ((Label) getControl("modellabel")).setText(returnData.get(0).getName());
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);

            // 刷新页面数据
            BgTaskExecuteHelper.hideExamineBtn(getView(), this.getModelId());
            clearFilterConditionValue();
            Tab lefttab = (Tab) this.getControl("lefttab");
            lefttab.activeTab("orgtab");
            getPageCache().put("currentTab", "orgtab");
            
            isNeedPropertyChange = false;
            getModel().setValue("orgallchilden", Boolean.valueOf(false));
            putOrgAllChildChkValue(Boolean.valueOf(false));
            isNeedPropertyChange = true;
            
            initPageData(true, true);
            // 放在initPageData后再恢复
            getPageCache().put("currentTab", ""); 
            ReportHelper.setLongNameNumDisVisible(this.getModelId(), getView());
          }
        }
      } else if ("floatpasteupdate".equals(key) || "insertFloatRows".equals(key) || "customSort".equals(key)) {
        getReportProcessPlugin().closedCallBack(evt);
        return;
      } else if ("callback_upload_attchement".equals(key) || "currency_convert".equals(key) || "exportReport".equals(key)) {
        getRptPluginCommonLogic().closedCallBack(evt);
        return;
      } else if ("callback_upload_cell_attchement".equals(key)) { // 批注
        Object backData = evt.getReturnData();
        setCellTag(backData);
        return;
      } else  if ("DIM_FORM_CLOSE".equals(key)) {
        Object res = evt.getReturnData();
        // Return data, when present, must be a Boolean; only true shows the notice, while the
        // workflow status refresh runs either way.
        if (res != null && (boolean)res) {
          getView().showSuccessNotification(ResManager.loadKDString("审批单创建成功。",
                  "BgTaskExecutePlugin_17", "epm-eb-formplugin", new Object[0]));
        }
        workFlowStatusChanged();
        return;
      } else if ("importData".equals(key)) {
        handleImportCloseCallBack(evt);
        return;
      } else if ("refreshCell".equals(key)) {
        if (abstractReportPlugin != null) {
          clickRefresh();
        }
        return;
      }else if ("commit".equals(key)) {
        Object returnData = evt.getReturnData();
        afterCommitRpt(returnData);
        return;
      }else if ("closeTip".equals(key)) {
        this.getView().close();
        return;
      }else if ("importDataCloseCallBack".equals(key)) {
        endImportDataCloseCallBack(evt);
      }else if ("exportReportList".equals(key)) {
          exportReportList(evt);
          return;
      }else if ("exportCloseCallBack".equals(key)) {
        handleExportCloseCallBack(evt.getReturnData());
        return;
      }else if ("examineCheckReport".equals(key)) {
        examineCheckReportCallBack(evt);
        return;
      }
      else if ("exportReportByOrg".equals(key)) {
        exportReportByOrg(evt);
        return;
      } else if ("callback_float_pagedim".equals(key)) {
        RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        return;
      } else if ("examineCheckResult".equals(key)) {
        String returnData = (String)evt.getReturnData();
        // The designer is shown again whatever the result; the commit only continues on "success"
        // and with a bill cached under "currBill".
        showInContainerDesigner(ShowType.InContainer, Collections.singletonList(getCurrentReportProcessId()));
        if (!"success".equals(returnData)) {
          return;
        }
        String currBill = getPageCache().get("currBill");
        if (StringUtils.isEmpty(currBill)) {
          return;
        }
        ApproveBillInfo approveBillInfo = getApproveBillInfo();
        // A central bill commits directly; any other bill is read from the cached JSON and
        // confirmed through the dimension range form.
        if (approveBillInfo != null && approveBillInfo.isCentralBill()) {
          handleCommit("commit", true);
          return;
        }
        ApproveBillSubMitInfo bgmBill = (ApproveBillSubMitInfo) SerializationUtils.fromJsonString(currBill, ApproveBillSubMitInfo.class);
        CommitCommandUtil.showConfirmFormWithCloseCallBack(bgmBill, getView(), "bgm_dimrangeselect", this);
        return;
      } else if ("needCheckMetricNotNull".equals(key)) {
        Object returnData = evt.getReturnData();
        if (returnData != null && "needCheckMetricNotNull".equals(returnData)) {
          this.handleCommit("needCheckMetricNotNull");
        }
        return;
      } else if ("btn_batchcancel".equals(key)) {
        ApproveOptimization.getInstance().batchCancelBills(this.getView(), evt.getReturnData(), this.getPluginName());
        return;
      } else if ("OperationResult".equals(key)) {
        clickRefresh();
        return;
      } else if ("btn_batchapprove".equals(key)) {
        if (ApproveOptimization.getInstance().isApproveConfirm(evt.getReturnData())) {
          this.getView().showSuccessNotification(ResManager.loadKDString("审批成功", "ReportPreparationListPlugin_46", "epm-eb-formplugin", new Object[0]));
          this.clickRefresh();
        }
        return;
      } else if ("btn_reject".equals(key)) {
        if (ApproveOptimization.getInstance().needRejectClose(evt.getReturnData())) {
          this.getView().returnDataToParent("rejectAndClosePage");
          this.getView().close();
        }
        return;
      } else if (key.startsWith("filter_") || key.startsWith("syscurvar_")) {
        RptPluginCommonLogic.getInstance(this).closedCallBack(evt);
        return;
      } else if ("btn_batchapprove_tip".equals(key)) {
        Object retData = evt.getReturnData();
        if (retData == null) {
          return;
        }
        // Return data is a JSON string read back as a map; null or empty means there is nothing to
        // approve.
        Map<String,String> approveMap = (Map<String, String>) SerializationUtils.fromJsonString(retData.toString(), HashMap.class);
        if (approveMap == null || approveMap.size() == 0) {
          return;
        }
        // Permission for the central report view is checked before the approval list opens.
        getRptPluginCommonLogic().checkPerm("btn_viewcentralreport_l", getView().getFormShowParameter().getFormId()); // 权限验证
        CentralOptimization.getInstance().openCentralApproveList(this.getView(), approveMap, this.getPluginName(), this.getModelId(), true); 
        return;
      } else if ("notpromptconfirm".equals(key)) {
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          CommitCommandUtil.doCommitByNotPromptConfirm(returnDataMap, this.getModelId(), this.getUserId(), this.getPageCache(), this.getView(), this);
        }
        return;
      } else if ("orgcommit_notpromptconfirm".equals(key)) {
        // 组织树提交不再提示
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
          String result = (String)returnDataMap.get("result");
          if ("true".equals(result)) {
            this.doOrgCommit();
          }
        }
        return;
      } else if ("examineFloatClose".equals(key) || "examineResultClose".equals(key)) {
        if (getReportProcessPlugin() == null) {
          return;
        }
        this.getPageCache().remove("currentFloatId");
        this.changeSplRuleStatus(true);
        return;
      }else if ("reportExportAddActionId".equals(key)){
        ApproveOptimization.getInstance().handleCloseCallback(getView(), getModelId(), evt.getReturnData());
        return;
      } else if ("batch_examine".equals(key)) {
        ListSelectedRowCollection retData = (ListSelectedRowCollection) evt.getReturnData();
        if (retData == null) {
          return;
        }
        // The selected org ids are cached as JSON for the examine command; the entry is removed
        // when the report commit task callback arrives.
        getPageCache().put("examineOrgIds", JsonUtils.getJsonString(retData.getPrimaryKeyValues()));
        getCommitPlugin("examinecheck_inlist").execute(this);
        return;
      }
      else if ("submitRangeCallBackId".equals(key)) {
        // 选择指标范围回调
        Object returnData = evt.getReturnData();
        if (returnData instanceof String) {
          RptSubmitResult rptSubmitResult = (RptSubmitResult) SerializationUtils.fromJsonString(returnData.toString(), RptSubmitResult.class);
          OperationResult operationResult = (OperationResult) SerializationUtils.fromJsonString(rptSubmitResult.getOpResult(), OperationResult.class);
          getView().showOperationResult(operationResult);
          if (org.apache.commons.lang3.StringUtils.isNotEmpty(rptSubmitResult.getPassiveCommitMsg())) {
            getView().showMessage("", rptSubmitResult.getPassiveCommitMsg(), MessageTypes.Default);
          }
          // 刷新指标范围选择：只有成功的提交，才会刷新
          if (operationResult.isSuccess()) {
            TreeNode treeNode = getOrgTreeFocusNode();
            ReportSubmitRangeController.getInstance().orgCommitVisible(getView(), "orgtree", true, true, treeNode);
            ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), true);
          }
          refreshReportList();
        }
        return;
      }else if ("batchcommit_notpromptconfirm".equals(key)) {
        // 批量提交 不再提示
        Object returnData = evt.getReturnData();
        if (returnData instanceof Map) {
          Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
          ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
          String result = (String)returnDataMap.get("result");
          if ("true".equals(result)) {
            this.doSingleOrgListCommit("btn_batchcommit");
          }
        }
        return;

      } else if ("batchcommit_multi_notpromptconfirm".equals(key)) {
        Object returnData = evt.getReturnData();
        if (!(returnData instanceof Map)) {
          return;
        }
        Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
        ApproveBillUtil.saveUserSelNotPrompt(returnDataMap, this.getModelId(), this.getUserId());
        String result = (String) returnDataMap.get("result");
        if (!"true".equals(result)) {
          return;
        }
        MyEntryGridControl control = (MyEntryGridControl) getControl("billlist_entity");
        int[] selectRowsIndex = control.getSelectRows();
        // An empty selection shows a tip and commits nothing.
        if (selectRowsIndex.length == 0) {
          this.getView().showTipNotification(ResManager.loadKDString("请选择要提交的报表。", "ReportPreparationListPlugin_59",
              "epm-eb-formplugin", new Object[0]));
          return;
        }

        // Groups the selected rows by entity; a set per entity drops repeated process ids. Rows
        // (entity 1, process 10), (1, 11), (1, 10), (2, 10) give {1: [10, 11], 2: [10]}.
        Map<Long, Set<Long>> entityReportProcessMap = new HashMap<>(16);
        for (int selectRow : control.getSelectRows()) {
          DynamicObject entryRowEntity = getModel().getEntryRowEntity("billlist_entity", selectRow);
          long entityId = entryRowEntity.getLong("process.entity.id");
          long reportProcessId = entryRowEntity.getLong("process.id");
          Set<Long> reportProcessIds = entityReportProcessMap.computeIfAbsent(entityId, t -> new HashSet<>(16));
          reportProcessIds.add(reportProcessId);
        }
        this.doMultiOrgCommit(entityReportProcessMap);
        return;
      } else if ("schemeassign".equals(key)) {
        // 方案分配关系作为参数填充
        refreshBySchemeAssign(evt.getReturnData());
        return;
      } else if ("btn_showsetting".equals(key)) {
          // 表格展示设置回调
          showSettingCallback(evt.getReturnData());
          return;
      } else if ("closeAdjustRecord".equals(key)) {
        // 调整记录窗口关闭后回调
        if (this.getPageCache().get("adjustrecord_page_id") == null) {
          getReportProcessPlugin().removeRemarkCol("remarkAdjrecord", true);
        }
        return;
      } else if ("enumSelectCloseCallBack".equals(key)) {
        getReportProcessPlugin().closedCallBack(evt);
        return;
      } else if ("ReportCommitTaskCallBack".equals(key)) {
        // 报告提交异步任务回调
        ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
        // A full refresh is triggered only when the cached flag is "1".
        if ("1".equals(this.getPageCache().get("isCentralBill"))) {
          // 刷新
          this.itemClick(new ItemClickEvent(this, "refresh", ""));
        }
        this.getPageCache().remove("examineOrgIds");
        return;
      } else if ("ReportSaveTaskCallBack".equals(key)) {
        // 保存异步任务回调
        handleSaveTaskCallBack(evt);
        return;
      } else if ("ExamineCheckTaskCallBack".equals(key)) {
        // 审核检查异步任务回调
        ViewPluginTaskHelper.callBack(evt.getReturnData(), getView());
        showInContainerDesigner(ShowType.InContainer, Lists.newArrayList(getCurrentReportProcessId()));
        return;
      }
    } finally {
      if (this.getReportProcessPlugin() != null) {
        this.getReportProcessPlugin().endSpreadProxy();
      }
    }
  }

  /**
   * 表格展示设置回调
   */
  private void showSettingCallback(Object returnData) {
      // Anything but a Map is ignored; each value is passed as an item key to the report process
      // plugin, in the map's iteration order.
      if (!(returnData instanceof Map)) { return;}
      Map<String, String> map = (Map<String, String>) returnData;
      AbstractReportPlugin plugin = getReportProcessPlugin();
      if (plugin != null){
        map.values().forEach(key -> plugin.itemClick(new ItemClickEvent(this, key, "")));
      }
  }

  /**
   * 方案分配关系界面选择后，需要刷新界面
   */
  private void refreshBySchemeAssign(Object returnData) {
    // 为空不处理
    if (returnData == null) {
      return;
    }
    // 设置方案分配关系
    this.getModel().setValue("schemeassign", returnData);

    // 方案分配关系未变化时不刷新
    Long schemeAssignId = IDUtils.toLong(returnData);
    Long currSchemeAssignId = getCurrentSchemeAssignId();
    if (!IDUtils.isNotNull(schemeAssignId) || schemeAssignId.equals(currSchemeAssignId)) {
      return;
    }

    DynamicObject dynamicObject = QueryServiceHelper.queryOne("eb_schemeassign",
        "id, scheme, year, datatype, version", new QFilter[] {new QFilter("id", "=", schemeAssignId)});
    if (dynamicObject == null) {
      return;
    }
    
    isNeedPropertyChange = false;
    // 方案变更时清空下级勾选情况
    this.getModel().setValue("orgallchilden", Boolean.valueOf(false));
    putOrgAllChildChkValue(Boolean.valueOf(false));
    isNeedPropertyChange = true;

    // orgtree切换至组织树
    isNeedTabSelect = false;
    Tab lefttab = (Tab) this.getControl("lefttab");
    lefttab.activeTab("orgtab");
    getPageCache().put("currentTab", "orgtab");

    Long yearId = dynamicObject.getLong("year");
    Long versionId = dynamicObject.getLong("version");
    Long datatypeId = dynamicObject.getLong("datatype");
    long schemeId = dynamicObject.getLong("scheme");
    // All five search values come from the one scheme-assign record and the returned id.
    setSearchValue(yearId, versionId, datatypeId, schemeId, schemeAssignId);
    
    clearSelectCache();
    removeLastSelectCache();
    
    // 强制重新加载
    initPageData(true, true);
    getRptPluginCommonLogic().clearTabManager();
    isNeedTabSelect = true;
    getPageCache().put("currentTab", "");
  }
  
  /**
   * 获取组织树的点击节点
   */
  private TreeNode getOrgTreeFocusNode() {
    TreeNode root = getTreeNode("orgtree");
    if (root != null) {
      // The focused node id is read from the page cache; with no org tree root the result is null.
      return root.getTreeNode(getPageCache().get("orgtreeleftTreeFocusId"));
    }
    return null;
  }

  private void doOrgCommit() {
    // Set before the command runs so the commit sees the metric check request.
    this.getView().getFormShowParameter().setCustomParam("needCheckMetricNotNull", true);
    CommitCommandBGMReportOrg commitCmd = new CommitCommandBGMReportOrg("orgcommit");
    commitCmd.execute(this);
  }

  /**
   * 设置cell tag
   */
  private void setCellTag(Object backData) {
    log.info("setCellTag:{}", backData);
    if (backData != null) {
      // Return data is a Base64 string holding a serialized map; an empty "memberskey" leaves
      // every tag as it is.
      Map<String, Object> data = (Map<String, Object>) SerializationUtils.deSerializeFromBase64((String) backData);
      String memberskey = (String) data.get("memberskey");
      String remark = (String) data.get("remark");
      log.info("setCellTag : memberskey:{} ,remark:{}", memberskey, remark);
      if (!kd.bos.util.StringUtils.isEmpty(memberskey)) {
        this.getReportProcessPlugin().refreCellTags(memberskey, remark, true); // 传入单元格为批注的标签
      }
    } else {
      // With no return data, the tag is cleared only if the most recently modified cell attachment
      // for this model and report, whose memberskey contains the cached key, has no remark and no
      // attachments.
      String memberskey = (String) this.getPageCache().get("memberskey");
      if (kd.bos.util.StringUtils.isNotEmpty(memberskey)) {
        String reportProcessId = this.getPageCache().get("current_report_id");
        if (kd.bos.util.StringUtils.isNotEmpty(reportProcessId)) {
          Long modelId = getModelId();
          QFilter filter = new QFilter("modelid", "=", modelId);
          filter.and(new QFilter("reportprocess", "=", IDUtils.toLong(reportProcessId)));
          filter.and(new QFilter("type", "=", AttachementTypeEnum.CELL.getValue()));
          DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("", "eb_reportattachment",
                  "id,memberskey,remark,attachmentcount", filter.toArray(), "modifytime desc",1);
          if (CollectionUtils.isNotEmpty(dynamicObjects)) {
            Iterator<DynamicObject> iterator = dynamicObjects.stream().
                filter(e -> e.getString("memberskey") !=null && e.getString("memberskey").contains(memberskey)).iterator();
            while (iterator.hasNext()) {
              DynamicObject next = iterator.next();
              String remark = next.getString("remark");
              int attachmentcount = next.getInt("attachmentcount");
              String memberskey1 = next.getString("memberskey");
              if (kd.bos.util.StringUtils.isEmpty(remark) && attachmentcount == 0) {
                this.getReportProcessPlugin().refreCellTags(memberskey1, "", false);
              }
            }
          }

        }
      }

    }

  }
 
}
