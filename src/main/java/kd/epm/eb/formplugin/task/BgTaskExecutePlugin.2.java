package kd.epm.eb.formplugin.task;
import com.google.common.base.Stopwatch;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.FilterContainerInitListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.filter.FilterServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.adjust.budgetform.BudgetFormHelper;
import kd.epm.eb.business.approvetype.ApproveUtils;
import kd.epm.eb.business.taskflow.TaskFlowServiceHelper;
import kd.epm.eb.business.userselect.TaskExecuteUserSelect;
import kd.epm.eb.business.userselect.UserSelectUtils;
import kd.epm.eb.common.approveBill.Entity.ApproveBillStatus;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.constant.BgTaskExecuteConstant;
import kd.epm.eb.common.enums.task.SubTaskStatusEnum;
import kd.epm.eb.common.log.BcmLogFactory;
import kd.epm.eb.common.log.WatchLogger;
import kd.epm.eb.common.pageinteraction.MainPage;
import kd.epm.eb.common.params.ParamEnum;
import kd.epm.eb.common.params.ParamQueryServiceHelper;
import kd.epm.eb.common.permission.EBPermission;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserSelectServiceHelperNew;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;
import kd.epm.eb.formplugin.approveBill.ApproveBillEditSupport;
import kd.epm.eb.formplugin.approveBill.ApproveOptimization;
import kd.epm.eb.formplugin.centralaudit.CentralOptimization;
import kd.epm.eb.formplugin.component.IBaseEntryGridListPage;
import kd.epm.eb.formplugin.customstatustab.ICustomStatusTabAp;
import kd.epm.eb.formplugin.report.submission.controller.ReportSubmitRangeController;
import kd.epm.eb.formplugin.task.command.BgTaskExecuteHelper;
import kd.epm.eb.formplugin.task.command.IBgTaskExecutePlugin;
import kd.epm.eb.formplugin.task.command.IRptMutexSupport;
import kd.epm.eb.formplugin.utils.ITreeSearchVirtual;
import kd.epm.eb.model.utils.UserSelectUtil;
import kd.epm.eb.spread.utils.ReportHelper;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 预算任务执行 界面插件
 */

public class BgTaskExecutePlugin extends AbstractListPlugin implements BeforeF7SelectListener, EBPermission, BgTaskExecuteConstant, HyperLinkClickListener
        , IBgTaskExecutePlugin, IRptMutexSupport, EntryGridBindDataListener, FilterContainerInitListener, MainPage, ICustomStatusTabAp, ApproveBillEditSupport, IBaseEntryGridListPage
        , TreeNodeQueryListener, ITreeSearchVirtual {
    private static WatchLogger log = BcmLogFactory.getWatchLogInstance(true, BgTaskExecutePlugin.class);

    private Long modelId = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Model, year and version are settled before the button checks below, which read the model
        // through getModelId().
        ReportSubmitRangeController.getInstance().setVisible(getView());
        boolean isApproveBill = isApproveBill();
        boolean isCentralBill = isCentralBill();
        boolean isBudgetForm = BudgetFormHelper.isBudgetForm(getView());
        boolean isTaskFlow = TaskFlowServiceHelper.isTaskFlow(this.getView());
        if (isApproveBill || isFromRelationGraph() || isBudgetForm || isTaskFlow) {
            // 这些入口统一使用bgm应用
            this.getView().getFormShowParameter().setAppId("bgm");

            //从参数获取模型id
            modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));

            // 获取并缓存单据当前审批流节点名称
            String curAuditNodeName = this.getCurAuditNodeName();
            if (StringUtils.isNotEmpty(curAuditNodeName)) {
                this.getPageCache().put("curAuditNodeName", curAuditNodeName);
            }

        }

        // 获取模型id
        if (IDUtils.isEmptyLong(modelId)) {
            modelId = IDUtils.toLong(UserSelectUtil.getModelIdAfterCreateNewData(this.getView(), "model", false));
        }

        //所有有任务的模型
        Set<Long> modelIds = null;
        if (IDUtils.isNotNull(modelId)) {
            modelIds = getModelIdsByTasks(this.modelId);
        }
        if (modelIds == null || modelIds.isEmpty()) {
            // If the given model has no tasks, the lookup is repeated across all models.
            modelIds = getModelIdsByTasks(null);
        }
        if (!modelIds.isEmpty()) {
            //usersection中查找。
            if (!modelIds.contains(modelId)) {
                //查找usersection是否已经有模型记录，有且在有任务范围内的模型中，不用再去修改
                Map<Object, DynamicObject> userSelects = UserSelectServiceHelperNew.queryUserSelectByTask(this.getView());
                boolean userSelectBreak = false;
                if (userSelects != null && !userSelects.isEmpty()) {
                    for (DynamicObject value : userSelects.values()) {
                        // The first user-select record whose model has tasks wins, in the map's
                        // iteration order.
                        if (modelIds.contains(value.getLong("model.id"))) {
                            modelId = value.getLong("model.id");
                            userSelectBreak = true;
                            break;
                        }
                    }
                }
                //usersection没有或者查找的userselect模型不在有任务范围内，则默认值赋值到模型id字段中
                if (IDUtils.isEmptyLong(modelId) || !modelIds.contains(modelId)) {
                    if (!modelIds.isEmpty() && !userSelectBreak) {
                        // Falls back to the last element in the set's iteration order; with three
                        // models this is index 2.
                        modelId = modelIds.toArray(new Long[0])[modelIds.size() - 1];
                    }
                }
            }
            DynamicObject modelObj = CommonServiceHelper.getDynamicObject("epm_model", "id", IDUtils.toLong(modelId), "id,number,name");
            this.setModelObject(modelObj);
            cacheModelId(modelId);
            // 保存模型选择器
            UserSelectUtil.saveUserSelectWhenModelChange(this.getView(), modelId);
        }

        if (isApproveBill && isFromAuditPage() && !ApproveUtils.getInstance().isExtClassExist()) {
            // The exit button is hidden only for approval bills opened from the audit page when no
            // extension class exists.
            this.setItemvisible(false, "exit");
        }
        this.getPageCache().put("isExamineVisible", "false");
        setItemvisible(false, "lockicon", "treepanelswitchpanelrpt", "unaudit", "unlock");
        BgTaskExecuteHelper.hideExamineBtn(this.getView(), this.getModelId());

        this.queryYear();
        // Year and versions come from the page cache filled by queryYear, so that call must come
        // first. An empty cached year gives null and missing versions give an empty array.
        this.getModel().setValue("year", getOrCacheLastYearId(null));
        this.getModel().setValue("version", getOrCacheLastVersionIds(null));

        Object showtype = this.getView().getFormShowParameter().getCustomParam("isFormBegin");
        String afterCreateNewData = "afterCreateNewData";
        CacheUtils.setBoolean(getPageCache(), afterCreateNewData);
        // An explicit isFormBegin parameter overrides the tab chosen from filter schemes.
        if (showtype != null) {
            setStatus(showtype);
        } else {
            // On the plain task list, a default filter scheme for eb_taskprocess opens the
            // "allnum" tab, and no default opens "notsubmittednum". Every other entry always opens
            // "allnum".
            if (!isApproveBill && !isFromRelationGraph() && !isBudgetForm) {
                List<FilterScheme> filterSchemes = FilterServiceHelper.getSchemeList("eb_taskprocess");
                QFilter defaultFilter = null;
                Optional<FilterScheme> first = filterSchemes.stream().filter(FilterScheme::isDefault).findFirst();
                if (first.isPresent()) {
                    defaultFilter = FilterServiceHelper.getQFilterByFilterScheme(first.get(), "eb_taskprocess", null);
                }
                if (defaultFilter == null) {
                    statusNumberClick("notsubmittednum");
                } else {
                    statusNumberClick("allnum");
                }
            } else {
                statusNumberClick("allnum");
            }
        }


        setVisibleAndEnable();
        //设置按钮是否可见/可用
        setVisibleAndEnableByMag();
        //根据关联方案管理参数设置关联方案按钮是否可见
        setVisibleAndEnableByRelationGraph();

        // A model id of 0 means no model could be resolved.
        if (modelId == null || modelId.longValue() == 0L) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择体系。", "BgTaskExecutePlugin_24", "epm-eb-formplugin", new Object[0]));
        }

        if (isApproveBill && "excel".equals(this.getView().getFormShowParameter().getCustomParam("sourceFrom"))) {
            this.getPageCache().put("sourceFrom", "excel");
            // "sourceFrom" is cached before the simulated click, so it is already present when the
            // examinereport_inlist item is handled.
            ItemClickEvent evt = new ItemClickEvent(this, "examinereport_inlist", "");
            itemClick(evt);
        }

        //处理可视化报表的审批流相关状态或隐藏/显示等
        if (isInProcessApproveBill()) {
            updateApproveBillStatusLabel();
        }

        boolean fromAuditPage = this.isFromAuditPage();
        if (isApproveBill || isBudgetForm) {
            IFormView parentView = this.getView().getParentView();
            // Without a parent view the method returns here, so the button settings below never
            // run and "INITED" is never written.
            if (parentView == null) {
                return;
            }
            String isShowList = parentView.getPageCache().get("isShowList");
            if (StringUtils.isNotEmpty(isShowList) && !isCentralBill()) {
                this.setCollapsible("splitcontainerap", "splitpanelap", true);
            } else {
                Boolean showReport = (Boolean) this.getView().getFormShowParameter().getCustomParam("showReport");
                // The showReport parameter is cast to Boolean and unboxed, so callers reaching
                // this branch must pass it; a missing value throws NullPointerException.
                if (!showReport) {
                    switchLeftSplitContainer(false);
                } else {
                    openRpt(true);
                }
            }

            this.getView().setVisible(!this.isCentralBill(), "btn_tolist");

            //从集中审批列表进入时，不显示返回列表和审批按钮
            if (CentralOptimization.getInstance().isFromCentralList(this.getView())) {
                getView().setVisible(false, "btn_tolist", "approve", "unaudit");
            }
        } else {
            this.getView().setVisible(false, "btn_tolist", "approve", "unaudit");
        }
        //审批意见按钮仅在审批界面显示
        this.setItemvisible(isApproveBill, "btn_approveopinion");
        //审批界面隐藏导入数据和导出模板按钮
        this.setItemvisible(!isApproveBill, "btn_import_data", "btn_export_template");

        this.setItemvisible(!isBudgetForm, "flexpanelap16", "flexpanelap62");

        //接下来处理审批按钮是否显示，审批流的按钮主要为审批、退回、退回重编
        //非审批页面进入或单据状态为退回，则不显示这些按钮

        String billStatus = BgTaskExecuteHelper.getBillStatus(0L, this.getApproveBillId()); // 标准表的单据状态
        //退回可编辑
        boolean rejectOpinion = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG007);
        //审批，退回，退回重编只能在审批页面展示
        if (!fromAuditPage || ApproveBillStatus.REJECT.getNumber().equals(billStatus)) {
            this.getView().setVisible(false, "btn_approve", "btn_reject", "btn_rejectonreport");
            this.getView().setVisible(false, ApproveOptimization.getInstance().getWFRefBtnKeys());
        } else {
            boolean btnAppVisible = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG008);
            this.getView().setVisible(btnAppVisible, "btn_approve");

            boolean rejectOnReport = ParamQueryServiceHelper.getBoolean(this.getModelId(), ParamEnum.BG034);
            boolean fromHasDealPage = this.isFromHasDealPage();
            //退回、退回重编需要按钮不禁用(审批中可点)，否则隐藏
            boolean isSubmit = ("B".equals(billStatus) && (!fromHasDealPage));
            // The reject button shows when either BG034 or BG007 is on, but is enabled only by
            // BG007. With only BG034 set it appears disabled.
            this.getView().setVisible(isSubmit && (rejectOnReport || rejectOpinion), "btn_reject");
            this.getView().setEnable(isSubmit && rejectOpinion, "btn_reject");
            // The rejectonreport button also needs BG034 and is never shown for central bills.
            this.getView().setVisible(isSubmit && rejectOnReport && !isCentralBill(), "btn_rejectonreport");
            // 设置外系统引用按钮可视性
            ApproveOptimization.getInstance().setWfRefBtnVisible(this.getView().getParentView(), this.getView());
        }
        // 设置视图“长名”显示隐藏按钮可见
        ReportHelper.setLongNameNumDisVisible(modelId, this.getView());
        // Recalculation is offered only on the plain task list, never for approval or central
        // bills.
        boolean reCalcVisible = !isCentralBill && !isApproveBill && CommonUtils.btnReCalcVisible(this.getModelId());
        this.getView().setVisible(reCalcVisible, "btn_recalc");

        // Written last, so it is present only after a complete run of this method.
        this.getPageCache().put("INITED", "true");
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////
    // 审批相关
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateApproveBillStatusLabel() {
        // B shows unapprovestatus, C shows incompletestatus and E shows completestatus. Any other
        // status shows none of them, but treepanelswitchrpt is hidden regardless.
        String billStatus = getBillStatus();
        // 未审批存单、审批中、审批完成
        if ("B".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "unapprovestatus");
        } else if ("C".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "incompletestatus");
        } else if ("E".equals(billStatus)) {
            getView().setVisible(true, "approvebillstatus", "completestatus");
        }
        getView().setVisible(false, "treepanelswitchrpt");
    }

    /**
     * 获取年 并且构建可选年份下的版本
     */
    private void queryYear() {
        new QFBuilder("task.model", "=", this.getModelId());
        this.initUserSelectYearAndVersion(null);
    }

    /**
     * 获取并且缓存最近选择年度
     *
     * @param yearId 年度id
     * @return 最近选择年度
     */
    private Long getOrCacheLastYearId(Long yearId) {
        // A null argument reads the cached year and returns null when it is empty. A non-null
        // argument writes it and always returns 0L, not the value.
        String cacheKey = "lastYear";
        if (yearId == null) {
            Long id = IDUtils.toLong(getPageCache().get(cacheKey));
            if (IDUtils.isEmptyLong(id)) {
                id = null;
            }
            return id;
        } else {
            getPageCache().put(cacheKey, String.valueOf(yearId));
            return 0L;
        }
    }

    private Object[] getOrCacheLastVersionIds(Object[] versionIds) {
        String cacheKey = "lastVersionIds";
        // A null argument reads the Base64-serialized cache. A non-null argument writes it, and
        // the write path always returns an empty array.
        if (versionIds == null) {
            String cache = this.getPageCache().get(cacheKey);
            if (notEmpty(cache)) {
                return (Object[]) SerializationUtils.deSerializeFromBase64(cache);
            }
        } else {
            this.getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(versionIds));
        }
        return new Object[]{};
    }

    /**
     * 初始化用户选择的年和版本
     */
    private void initUserSelectYearAndVersion(QFBuilder builder) {
        //获取年 和 版本
        SqlBuilder sql = new SqlBuilder();

        // Collects year, version and task for every task of the current model; the filters below
        // narrow this to what the user may see.
        sql.append("select D.fyearid" + " fyear, D.fversionid"
                        + " fversion,B.fid ftaskid from t_eb_tasklist D inner join t_eb_task B on B.ftasklistid  = D.fid and B.fmodelid  = ? ",
                this.getModelId());
        String idStr = (String) this.getView().getFormShowParameter().getCustomParam("taskProcessIds");
        if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(idStr)) {
            // The join is added only when task process ids are passed, because the A.* conditions
            // below refer to it.
            sql.append(" inner join t_eb_taskprocess A on A.ftaskid = B.fid", new Object[0]);
        }
        if ("supervisor".equals(this.getUserRole())) {
            sql.append(" where B.fid in ("
                    + "select ftaskid from t_eb_taskprocess tet where fid in (select fid from t_eb_taskprosupervisor where fsupervisorid = ?))", UserUtils.getUserId());
        } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
            sql.append(" where B.fid in ("
                    + "select ftaskid from t_eb_taskprocess tet where fid in (select fid from t_eb_taskproces_executors where fbasedataid = ?))", UserUtils.getUserId());
        }
        // When neither role branch above added a WHERE clause, the " and" conditions below extend
        // the ON clause of the last join, so they still narrow the rows.
        if (StringUtils.isNotEmpty(idStr)) {
            sql.append(" and A.ftemplatetype = ?", "eb_templateentity");
            List<Long> ids = IDUtils.toLongs((List<?>) SerializationUtils.fromJsonString(idStr, List.class));
            if (CollectionUtils.isNotEmpty(ids)) {
                sql.appendIn(" and A.fid", ids.toArray());
            }
        } else {
            // 过滤不可打开的任务
            sql.append(" and B.fisclosed <> ?", SubTaskStatusEnum.UNABLE.getValue());
        }


        // LinkedHashMap keeps years in row order, which the fallback below relies on when it takes
        // the first key.
        Map<Long, Set<Long>> canSelectYearToVersionMap = new LinkedHashMap<>(16);
        Set<Long> taskIdSet = new HashSet<>(16);

        Stopwatch stopwatch = Stopwatch.createStarted();

        try (DataSet ds = DB.queryDataSet("initUserSelectYearAndVersion", BgBaseConstant.epm, sql)) {
            if (ds != null) {
                while (ds.hasNext()) {
                    Row next = ds.next();
                    // Groups versions by year; repeated year and version pairs from several tasks
                    // collapse into one entry.
                    Set<Long> versionIds = canSelectYearToVersionMap.computeIfAbsent(next.getLong("fyear"), (k) -> new LinkedHashSet<>(16));
                    versionIds.add(next.getLong("fversion"));

                    taskIdSet.add(next.getLong("ftaskid"));
                }
            }
        }
        log.info("initUserSelectYearAndVersion time: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));

        Long lastYear = 0L;
        Set<Long> lastVersionIds = new LinkedHashSet<>(16);
        TaskExecuteUserSelect userSelect = (TaskExecuteUserSelect) UserSelectUtils.getWholeUserSelect(getView(), TaskExecuteUserSelect.class);
        if (userSelect != null) {
            Long periodId = userSelect.getPeriodId();
            Set<Long> versionIds = userSelect.getVersionIds();

            Set<Long> mVersionIds = canSelectYearToVersionMap.get(periodId);
            // The saved year is kept only if every saved version exists under it. Saved {v1, v2}
            // against a year offering only {v1} is rejected, leaving lastYear 0 and the version
            // set empty. An empty saved set always passes.
            if (mVersionIds != null && mVersionIds.containsAll(versionIds)) {
                lastYear = periodId;
                lastVersionIds = versionIds;
            }
            if (StringUtils.isNotEmpty(userSelect.getShowType())) {
                this.getModel().setValue("showtype", userSelect.getShowType());
            }
        }

        // 单据没有对应usersection的话，使用最新的
        if (IDUtils.isEmptyLong(lastYear) && taskIdSet.size() > 0) {
            SqlBuilder sqlBuilder = new SqlBuilder();
            sqlBuilder.append("select tet.fmodifydate " + "" +
                    ",TL.fyearid fyear" +
                    " from t_eb_taskprocess tet  " +
                    " inner join t_eb_task B on B.fid = tet.ftaskid  " +
                    " inner join t_eb_tasklist  TL  " +
                    "  on B.ftasklistid  = TL.fid " +
                    " where ");
            sqlBuilder.appendIn(" tet. ftaskid", new ArrayList<>(taskIdSet));
            boolean needQuery = false;
            if ("supervisor".equals(this.getUserRole())) {
                needQuery = true;
                sqlBuilder.append("and  tet.fid in ( select fid from t_eb_taskprosupervisor where fsupervisorid = ? ) ;", UserUtils.getUserId());
            } else if (!isApproveBill() && !BudgetFormHelper.isBudgetForm(this.getView())) {
                needQuery = true;
                sqlBuilder.append("and  tet.fid in ( select fid from t_eb_taskproces_executors where fbasedataid = ? );", UserUtils.getUserId());
            }

            if (needQuery) {
                // The same stopwatch is reset so the second log line times only the fallback
                // query.
                stopwatch.reset().start();
                try (DataSet ds = DB.queryDataSet("initUserSelectYearAndVersionafterNoMatch", BgBaseConstant.epm, sqlBuilder)) {
                    if (!ds.isEmpty()) {
                        DataSet dataSet = ds.orderBy(new String[]{"fmodifydate desc"});
                        // Rows are sorted by fmodifydate descending, so the year of the most
                        // recently modified task process wins.
                        lastYear = dataSet.next().getLong("fyear");
                    }
                }
                log.info("initUserSelectYearAndVersionafterNoMatch time: " + stopwatch.elapsed(TimeUnit.MILLISECONDS));
            } else {
                // For approval and budget-form entries no per-user filter applies, so the first
                // year returned by the query is used. The query has no ORDER BY, so this follows
                // database row order. A non-empty taskIdSet guarantees the map has at least one
                // key.
                lastYear = canSelectYearToVersionMap.entrySet().iterator().next().getKey();
            }
        }

        // Results are written to the page cache, where afterCreateNewData reads them back.
        getOrCacheLastYearId(lastYear);
        getOrCacheLastVersionIds(lastVersionIds.toArray());
        getOrCacheCanSelectYearToVersionMap(canSelectYearToVersionMap);
    }


    private Map<Long, Set<Long>> getOrCacheCanSelectYearToVersionMap(Map<Long, Set<Long>> canSelectYearToVersionMap) {
        String cacheKey = "canSelectYearToVersionMapCache";
        // Same read/write switch as the year cache. A miss or a write returns an empty map.
        if (canSelectYearToVersionMap == null) {
            String s = getPageCache().get(cacheKey);
            if (StringUtils.isNotEmpty(s)) {
                return (Map<Long, Set<Long>>) SerializationUtils.deSerializeFromBase64(s);
            }
        } else {
            getPageCache().put(cacheKey, SerializationUtils.serializeToBase64(canSelectYearToVersionMap));
        }
        return new HashMap<>(0);
    }

}
