package kd.epm.eb.formplugin.task;
import java.util.List;
import java.util.Map;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.lock.LimiterBizEnum;
import kd.epm.eb.common.utils.lock.LimiterLock;
import kd.epm.eb.common.utils.lock.LimiterLockException;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.task.command.ListPanelDraw;
import kd.epm.eb.formplugin.task.multi.TabManager;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.spread.utils.ReportVar.VarException;

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission,
        BgTaskExecuteConstant, HyperLinkClickListener, IBgTaskExecutePlugin, IRptMutexSupport,
        EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage, TreeNodeQueryListener, ITreeSearchVirtual {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);


    @Override
    public void clickTreeNode(TreeNodeEvent evt) {
        // Node ids end in a one-character type code: "1", "2" and "3" are list levels, and "4" is
        // a report that opens a template.
        String nodeId = (String) evt.getNodeId();
        TreeNode root = null;

        // 获取缓存左树
        root = this.getCacheLeftRoot();
        TreeNode node = null;

        if (root != null) {
            // 获取当前点击的节点
            node = this.getTreeNode(root, nodeId);
        }

        // For central bills, the id carries a "!<centralBill>" suffix, and it is removed so the
        // last character is the type again. For example, "100_2!55" becomes "100_2", which is type
        // "2" rather than "5". This only changes the local copy; the cached id keeps the suffix.
        if (isCentralBill() && node != null && node.getData() != null) {
            Map<String, Object> data = (Map<String, Object>) node.getData();

            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));

            if (centralBill != 0L) {
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        // This runs even when the tree cache or the node is missing, so the export buttons always
        // follow the latest click.
        setExportBtnEnableByNodeId(nodeId);

        if (root == null || node == null)
            return;

        // This must be read before cacheNodeInfo overwrites it, because it is the node to fall
        // back to when a report cannot be opened.
        String oldNodeId = (String) this.getPageCache().get("current_node_id");
        // 缓存当前点击的节点信息
        cacheNodeInfo(node, root);

        // 节点类型
        String type = getNodeType(nodeId);
        // The open-report limiter is checked before any panel changes. When it refuses, the
        // previous node is clicked again, or the click is just dropped if none was cached.
        if ("4".equals(type)) {
            // 判断是否超限
            boolean flag = LimiterLock.acquireAndReleas(this.getView(), "LIMIT_REPORT_OPEN_EPM_EB",
                    LimiterBizEnum.REPORT_OPEN);
            if (!flag) {
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(oldNodeId)) {
                    // 超限时，还原原点击
                    this.fireClickTreeNodeAndFocus(oldNodeId);
                }
                return;
            }
        }

        getView().setVisible(true, "flexpanelap14");

        // 根据节点类型展示数据报表
        switch (type) {
            case "1":
            case "2":
            case "3":
                // Batch commit and examine check are only enabled below the task-list level.
                if (type.equalsIgnoreCase("1")) {
                    this.getView().setEnable(Boolean.FALSE, "batch_commit", "examinecheck_inlist");
                } else {
                    this.getView().setEnable(Boolean.TRUE, "batch_commit", "examinecheck_inlist");
                }
                if ("supervisor".equals(getUserRole())) {
                    this.getView().setVisible(false, "ls_assigner");
                } else {
                    this.getView().setVisible(false, "ls_executor");
                }
                // This reads the ids that cacheNodeInfo has just stored, so it must stay after
                // that call.
                getListPanelDraw().updateControls();

                // 刷新数据
                this.initQuery();
                this.resetOtherLab("lab_all");
                //刷新实体
                this.getView().updateView("entryentity");
                if (isShowExamineReportList()) {
                    treeNodeForExamineReport();
                }
                if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
                    //禁用组织提报按钮
                    ReportSubmitRangeController.getInstance().orgCommitEnable(getView(), false);
                }
                break;
            case "4":

                // 数据报表原点击模块显示，并打开对应表样。

                try {
                    getView().setVisible(true, "flexpanelap9", "flexpanelap10");
                    this.showFinReport(node);
                } catch (LimiterLockException ex) {
                    log.error(ex);
                    getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                    this.getView().showErrorNotification(ex.getMessage());
                    if (oldNodeId != null) {
                        // 打开表样超限时，需要定位到原树节点
                        this.fireClickTreeNodeAndFocus(oldNodeId);
                    }
                    return;
                } catch (VarException e1) {
                    log.error(e1);
                    // 根据选择的组织（报表单）无权限查看，将打开的表单关闭
                    this.closeNovalidTab(e1);
                } catch (KDBizException ex) {
                    log.error(ex);
                    getView().setVisible(false, "flexpanelap9", "flexpanelap10");
                    this.getView().showErrorNotification(ex.getMessage());
                    return;
                } catch (Exception ex) {
                    log.error(ex);
                    throw new KDBizException(ThrowableHelper.getMessage(ex));
                }
                this.setParentPageItemVisible(false);
                break;


            default:
                break;

        }

        // Supervisors lose the editing and commit buttons, and everyone else loses the submit
        // buttons.
        if (this.isSupervisorView())
            setItemvisible(false, "save", "commit", "batch_commit", "cancelcommit", "approved", "examine_check", "currency_convert",
                    "btn_export_template", "btn_import_data", "btn_batch_import_data", "orgcommit", "orgbatchcommit");
        else setItemvisible(false, "submits", "submits1");

        setVisibleAndEnable();
        setWeaveVisible(node);
    }

    private ListPanelDraw getListPanelDraw() {
        // The last argument is true only for task-list nodes (id ending in "1"). In org-commit
        // check mode, the checked left-tree orgs are used in place of the cached org and filter.
        String nodeId = (String) this.getPageCache().get("current_node_id");
        if (ReportSubmitRangeController.getInstance().isOrgCommitCheckStatus(getView())) {
            return new ListPanelDraw(this.getModelId(), this.getUserRole(),
                    (String) this.getPageCache().get("current_taskp"), this.getCheckedLeftOrgIds(),
                    (String) this.getPageCache().get("current_task"), this.getView(), nodeId != null && nodeId.endsWith("1"));
        }
        return new ListPanelDraw(this.getModelId(), this.getUserRole(),
                (String) this.getPageCache().get("current_taskp"), (String) this.getPageCache().get("current_org"),
                (String) this.getPageCache().get("current_task"), (String) this.getPageCache().get("filterCache"), this.getView(), nodeId != null && nodeId.endsWith("1"));
    }

    /**
     * 根据节点id,设置导入等按钮是否可用
     */
    private void setExportBtnEnableByNodeId(String nodeId) {
        // A blank id hides the export and import buttons. Without this return, getNodeType would
        // fail on the empty string.
        if (org.apache.commons.lang3.StringUtils.isBlank(nodeId)) {
            this.getView().setEnable(false, "btn_export_data", "btn_batch_import_data");
            this.getView().setVisible(false, "btn_export_data", "btn_batch_import_data");
            return;
        }

        String type = getNodeType(nodeId);
        // When opened from the relation graph, the buttons are left as they are. Otherwise they
        // are shown and enabled only for type "2" nodes.
        if (!isFromRelationGraph()) {
            this.getView().setEnable("2".equals(type), "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
            this.getView().setVisible("2".equals(type), "btn_export_data", "btn_batch_import_data", "btn_batch_export_template");
        }
    }


    /**
     * 根据选择的组织（报表单）无权限查看，将打开的表单关闭
     */
    private void closeNovalidTab(VarException e) {
        String noteid = (String) this.getPageCache().get("current_node_id");
        this.closeTab(noteid);

        TabManager tabManager = getTaskTabManager();
        // When only one tab is open, the tab is released, the manager is re-cached, and the error
        // is thrown. When several tabs are open, only a notification is shown.
        if (tabManager != null && tabManager.getTabCount() == 1) {
            // 已无打开的表单，释放该缓存
            tabManager.releaseTabByKey(noteid);
            this.cacheTaskTabManager();
            throw new KDBizException(e.getMessage());
        } else {
            // 多标签展示时，只需提示无权限
            this.getView().showErrorNotification(e.getMessage());
        }
    }


    /**
     * 更新缓存节点信息
     */
    private void cacheNodeInfo(TreeNode node, TreeNode root) {
        if (node == null || root == null)
            return;

        String nodeId = node.getId();

        IPageCache pageCache = this.getPageCache();

        // The raw id, including any central-bill suffix, is cached, and later clicks compare
        // against it.
        pageCache.put("current_node_id", nodeId);

        if (isCentralBill() && node.getData() != null) {
            Map<String, Object> data = (Map<String, Object>) node.getData();

            Long centralBill = ConvertUtils.toLong(data.get(CentralOptimization.CENTRAL_BILL));

            if (centralBill != 0L) {
                nodeId = nodeId.replace("!" + centralBill, "");
            }
        }

        String parentId = node.getParentid();
        // The parent is searched up to 10 levels deep. Type "4" needs it to be found and to have a
        // parent id of its own.
        TreeNode parentNode = root.getTreeNode(parentId, 10);

        // 节点类型
        String type = getNodeType(nodeId);

        // Each level stores its ids and clears the keys of the levels below it, so no stale report
        // or task id survives a click higher up. Id layouts are: type 1 "taskp_…"; type 2
        // "taskp_org_…"; type 3 "org_task_…" under a task-list parent; type 4 "…_rpt_…" under a
        // type 3 parent.
        switch (type) {
            case "1":
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_org");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "2":
                pageCache.put("current_org", nodeId.split("_")[1]);
                pageCache.put("current_taskp", nodeId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.remove("current_task");
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "3":
                pageCache.put("current_taskp", parentId.split("_")[0]);
                pageCache.put("currentOrgViewId", String.valueOf(getCurrentOrgViewId()));
                pageCache.put("current_org", nodeId.split("_")[0]);
                pageCache.put("current_task", nodeId.split("_")[1]);
                pageCache.remove("current_rpt");
                pageCache.remove("CURRENT_RPT_TEMPLATE_TYPE");
                pageCache.remove("current_processid");
                break;
            case "4":
                String taskp = parentNode.getParentid().split("_")[0];
                String org = parentId.split("_")[0];
                String task = parentId.split("_")[1];

                String rpt = nodeId.split("_")[1];

                pageCache.put("current_taskp", taskp);
                pageCache.put("current_org", org);
                pageCache.put("current_task", task);
                pageCache.put("current_rpt", rpt);

                // A type "4" node is expected to carry data with "rp" and "pi" entries.
                Map<String, Object> dataMpa = (Map<String, Object>) node.getData();
                pageCache.put("CURRENT_RPT_TEMPLATE_TYPE", "eb_templateentity");
                pageCache.put("current_rpt_type", (String) dataMpa.get("rp"));
                pageCache.put("current_processid", IDUtils.toString(dataMpa.get("pi")));
                break;
            default:
                break;
        }
    }


    /**
     * 根据节点ID获取节点类型
     */
    private String getNodeType(String nodeId) {
        // This returns the last character, for example "7_9_3" gives "3". An empty id throws.
        return nodeId.substring(nodeId.length() - 1);
    }


    private void openUserPage(String id) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_personmessage");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("executorid", id);
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(String taskid, String templateId, String orgId) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        formShowParameter.setCustomParam("taskId", taskid);
        formShowParameter.setCustomParam("templateId", templateId);
        formShowParameter.setCustomParam("orgId", orgId);
        // This relies on current_taskp having been cached by an earlier tree click.
        formShowParameter.setCustomParam("tasklistId", IDUtils.toLong(getPageCache().get("current_taskp")));
        this.getView().showForm(formShowParameter);
    }

    private void openSubmitDetailPage(List<QFilter> qFilters) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_submitdetail");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setShowTitle(true);
        formShowParameter.setCustomParam("modelId", getModelId());
        // The filters are passed as a Base64-serialized string, so the opened page must
        // deserialize them the same way.
        formShowParameter.setCustomParam("Qfilters", SerializationUtils.serializeToBase64(qFilters));
        this.getView().showForm(formShowParameter);
    }

}
