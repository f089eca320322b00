/*
 * Runs a saved version copy scheme: it loads the scheme record, shows it on the form, checks it,
 * and then copies OLAP cube data from a source version and audit trail into a target version on a
 * worker thread. The call chain is start, then checkVersionCopyRunning, the lock check and check.
 * If the target already holds data, the user confirms through copy_comfirm and beginExecute runs
 * with hasData true, so execute clears the target range first. Otherwise beginExecute runs
 * directly with hasData false. The worker and the form share state only through page cache keys:
 * progress percent, failure message and record id, which onProgress polls. When a memberMap custom
 * parameter is passed, the form runs in validation mode: it shows only the progress panels, starts
 * automatically and returns a result string to its parent.
 */
package kd.epm.eb.formplugin.versioncopy;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.ComputingCommandInfo;
import kd.bos.olap.dataSources.OlapConnection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.versioncopy.VersionCopySchemeExecuteEntity;
import kd.epm.eb.business.versioncopy.VersionCopyService;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dataset;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.elasticsearch.OlapDataAuditEventEnum;
import kd.epm.eb.common.elasticsearch.OlapDataAuditService;
import kd.epm.eb.common.enums.CopyDataEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.lazytree.versionCopy.VersionCopyUtils;
import kd.epm.eb.common.olapdao.BgmdShrekDao;
import kd.epm.eb.common.olapdao.OlapContext;
import kd.epm.eb.common.olapdao.SaveDataContext;
import kd.epm.eb.common.shrek.controller.ShrekOlapServiceHelper;
import kd.epm.eb.common.shrek.util.ShrekOlapUtils;
import kd.epm.eb.common.utils.CommonServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.ConvertUtils;
import kd.epm.eb.common.utils.DatasetServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.MetricUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.param.BgParamUtils;
import kd.epm.eb.common.utils.threadpool.EBThreadPoolExecutor;
import kd.epm.eb.common.versioncopy.CopyConditionTypeEnum;
import kd.epm.eb.common.versioncopy.CopyConstent;
import kd.epm.eb.common.versioncopy.VersionCopyConditionDto;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.olap.service.AlgoCalcUtils;
import kd.epm.epbs.business.log.trace.OlapTraceServiceHelper;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Implements ProgresssListener so the inline progress bar calls onProgress, which reads the
 * percentage that the worker thread writes into the page cache.
 */
public class VersionCopyExecutePlugin extends AbstractFormPlugin implements ProgresssListener {

    /**
     * Column list for loading the scheme in getSchemeDynamicObject. It includes the trial, period
     * and data type entry collections used by legacy schemes, plus dimmemberjson, which holds the
     * serialized condition list used by newer schemes.
     */
    private final String SELECT_FILEDS = "schemetype,"
        + "schemename,"
        + "effectivedate,"
        + "expirationdate," + "businessmodel," + "srcversion,"
        + "ent_srctrial," + "ent_srctrial.srctrial," + "tarversion,"
        + "ent_tartrial," + "ent_tartrial.tartrial," + "datalock," + "schemenum,"
        + "billstatus," + "model,"
        + "ent_period," + "ent_period.period,"
        + "ent_datatype," + "ent_datatype.datatype," + "orgview,"
        + "dimmemberjson";

    /**
     * Header fields that setViewEnable makes read-only in normal mode, so the scheme's identity
     * and versions can be viewed but not edited here.
     */
    private static final String[] TEXT_FILEDS =
        {"schemenum", "schemename", "srcversion", "srctrialname", "tarversion", "tartrialname"};
    private static final String SCHEME_NUM = "schemenum";
    private static final String SCHEME_NAME = "schemename";
    private static final String SRC_VERSION = "srcversion";
    private static final String SRC_VERSION_ID = "srcversionid";
    private static final String SRC_TRIAL_NAME = "srctrialname";
    private static final String TAR_VERSION = "tarversion";
    private static final String TAR_VERSION_ID = "tarversionid";
    private static final String TAR_TRIAL_NAME = "tartrialname";
    private static final String EXECUTE_BTN = "execute";

    private static final String BIZ_MODEL = "bizmodel";
    private static final String DATA_TYPE = "datatype";
    private static final String PERIOD = "period";

    private static final String SRC_TRIAL_ENT = "src_trial_ent";
    private static final String DIM_TRIAL_SRC = "dim_trial_src";
    private static final String TAR_TRIAL_ENT = "tar_trial_ent";
    private static final String DIM_TRIAL_TAR = "dim_trial_tar";

    private static final String DYNAMIC_DATA = "dynamicdata";

    /**
     * checkVersionCopyRunning compares this with the seconds since the newest record's lasttime. A
     * gap of 1199 seconds still counts as running. A gap of 1200 or more makes the record be
     * marked failed so a new run may start.
     */
    private static final int HEART_RATE = 1200;// 单位秒，心跳20分钟，即20分钟内没有心跳则认为失败。

    /**
     * Sentinel returned by check and checkOlapData when the target range already has cube data.
     * start tells it apart from real error texts and asks for confirmation instead of showing a
     * tip.
     */
    private static final String FLAG_MSG = "existOlapData";

    /**
     * ---================ 页面控制 ================---
     */
    private static final String PROGRESS_PAGE = "progresspage";
    /**
     * Holds a decimal percentage string written by execute, doExecute, handleFailed and
     * saveExecuteLog. onProgress truncates it to an int, and any value of 100 or more ends the run
     * on screen.
     */
    private static final String CACHEKEY_PROGRESS = "cache_progress";// 缓存进度，边验证边复制用

    // 分页面显示,默认显示第一页
    private static final String FLEXPANNELAP = "flexpanelap";
    private static final String FLEXPANNELAP1 = "flexpanelap1";
    private static final String FLEXPANNELAP2 = "flexpanelap2";
    private static final String FLEXPANNELAP9 = "flexpanelap9";
    private static final String FLEXPANNELAP111 = "flexpanelap111";
    private static final String FLEXPANNELAP9112 = "flexpanelap112";
    // 分页面按钮控制
    private static final String BACK_RUN = "buttonap1";
    private static final String CLOSE = "close";
    // 边校验边复制分页显示
    private static final String PROGRESS = "progressbarap";
    /**
     * execute stores the new record id under this key right after creating it; handleFailed reads
     * the same key to mark that record failed.
     */
    private static final String RECORD_ID = "recordid";// 边校验边复制记录id
    /**
     * Written by saveExecuteLog on failure or cancellation and by handleFailed. onProgress in
     * validation mode returns it to the parent instead of the success string.
     */
    private static final String FAIL_MSG = "failmessage";// 校验失败异常信息

    /**
     * 维度、值界面信息--处理历史的一对一维度
     */
    private static final String ENTRYENTITY = "entryentity";
    private static final String DIM = "dim";
    private static final String MEMBER = "member";
    private static final String DIMVIEW = "dimview";
    //配置好的版本复制
    private static   List<VersionCopyConditionDto> versionCopyConditionDtos = null;
    private static final Log log = LogFactory.getLog(VersionCopyExecutePlugin.class);
    /**
     * Static flag reloaded from the OPEN_COPY_LOG parameter at each beginExecute. When true,
     * cleanOlapData logs each delete range as JSON, and the flag is passed on to
     * VersionCopyService.copyData.
     */
    private static boolean openLog = false;

    /**
     * Wires the execute, run-in-background and close buttons to click, and subscribes to progress
     * bar polling.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(EXECUTE_BTN, BACK_RUN, CLOSE);
        ProgressBar progressBar = getControl(PROGRESS);
        progressBar.addProgressListener(this);
    }

    /**
     * The presence of a memberMap custom parameter decides the mode. It is copied into the page
     * cache together with the isValidation flag that isFromValidation tests for the rest of the
     * form's life.
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        // 如果是数据校验页面来的，则不显示第一个分页面
        String memberMap = (String)getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            getPageCache().put("memberMap", memberMap);
            getPageCache().put("isValidation", "true");

            // 只显示最后一个分页面
            getView().setVisible(false, new String[] {FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9});
            // Validation mode shows only the two progress panels and the Close button, because the
            // copy starts on its own and the user only watches it.
            getView().setVisible(true, new String[] {FLEXPANNELAP111, FLEXPANNELAP9112});
            // 按钮控制
            getView().setVisible(false, new String[] {BACK_RUN});
            getView().setVisible(true, new String[] {CLOSE});
        } else {
            getView().setVisible(true, new String[] {FLEXPANNELAP, FLEXPANNELAP1, FLEXPANNELAP2, FLEXPANNELAP9});
            getView().setVisible(false, new String[] {FLEXPANNELAP111, FLEXPANNELAP9112});
            // Normal mode shows the scheme panels and locks the header text fields.
            setViewEnable(TEXT_FILEDS);
        }
    }

    /**
     * Reads the scheme's model through the pkid custom parameter and caches it as model. If the
     * model is empty it shows a tip and stops before any field is filled. All src_ and tar_ F7
     * fields are hidden first, and setDefauleValue later reveals only those used by the scheme's
     * SRC or TAR conditions.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        QFilter qFilter = new QFilter("id", "in", getView().getFormShowParameter().getCustomParam("pkid"));
        DynamicObject dynamicObject =
            QueryServiceHelper.queryOne("eb_versioncopyscheme", "model", qFilter.toArray());
        String modelId = dynamicObject.getString("model");
        if (StringUtils.isEmpty(modelId)) {
            getView().showTipNotification(
                ResManager.loadKDString("体系不存在。", "VersionCopyExecutePlugin_0", "epm-eb-formplugin"));
            return;
        }
        getPageCache().put("model", modelId);

        // 先隐藏所有的F7维度，然后加载完数据在设置F7维度显示
        for (String s : CopyConstent.f7_key) {
            getView().setVisible(false, new String[] {"src_" + s});
            getView().setVisible(false, new String[] {"tar_" + s});
        }
        setDefauleValue();

    }

    /**
     * Dispatches button clicks. Execute starts the checks. Background run asks for confirmation
     * under callback id close_comfirm. Close just closes the form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control)evt.getSource();
        String key = source.getKey();
        if (EXECUTE_BTN.equals(key)) {
            start();
        } else if (BACK_RUN.equals(key)) {
            getView().showConfirm(
                ResManager.loadKDString("是否关闭当前页面在后台运行，请确认。", "VersionCopyExecutePlugin_1",
                    "epm-eb-formplugin"),
                MessageBoxOptions.OKCancel, new ConfirmCallBackListener("close_comfirm", this));
        } else if (CLOSE.equals(key)) {
            getView().close();
        }
    }

    /**
     * 数据校验过程中进度的变化
     */
    @Override
    public void onProgress(ProgressEvent e) {
        String cacheProgress = getPageCache().get(CACHEKEY_PROGRESS);
        int progress = 0;
        if (StringUtils.isNotEmpty(cacheProgress)) {
            progress = Double.valueOf(cacheProgress).intValue();
        }
        if (progress >= 100) {
            progress = 100;
            getView().setVisible(false, new String[] {BACK_RUN});
            getView().setVisible(true, new String[] {CLOSE});
            // 结束后，根据的校验结果返回数据到上一个页面
            if (isFromValidation()) {
                String failMsg = getPageCache().get(FAIL_MSG);
                if (StringUtils.isNotEmpty(failMsg)) {
                    getView().returnDataToParent(failMsg);
                } else {
                    getView().returnDataToParent("executesuccess");
                }
                getView().close();
            }
        }
        e.setProgress(progress);

        Label label = getControl("percent");
        label.setText(progress + "%");
    }

    /**
     * copy_comfirm with Yes comes from start when target data exists. The entity is rebuilt from
     * the form and passed with hasData true, so execute clears the target range before copying.
     * Any other answer in validation mode closes the form, since that mode has no other screen to
     * return to.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String key = e.getCallBackId();
        if ("copy_comfirm".equals(key) && e.getResult().equals(MessageBoxResult.Yes)) {
            VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
            beginExecute(versionCopyEntity, true);
        } else if (isFromValidation()) {
            // 从边校验边复制页面进入则取消时直接关闭页面
            getView().close();
        }
    }

    /**
     * Only the progress page opened by openCopyProgressPage uses this action id. Its return data
     * is passed up to this form's parent before this form closes as well.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        ListSelectedRowCollection list = null;
        switch (key) {
            case PROGRESS_PAGE:
                getView().returnDataToParent(evt.getReturnData());
                getView().close();
                break;
        }
    }

    /**
     * 开始执行版本复制
     * 
     * @param versionCopyEntity
     */
    private void beginExecute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData) {
        if (null != versionCopyEntity) {

            // Reloaded each run, so a parameter change takes effect on the next execution without
            // a restart.
            openLog = BgParamUtils.loadBooleanParam("OPEN_COPY_LOG");

            // 记录操作日志
            DynamicObject schemeDynamicObject = getSchemeDynamicObject();
            if (schemeDynamicObject != null) {
                MultiLangEnumBridge opName =
                    new MultiLangEnumBridge("版本复制", "VersionCopyExecutePlugin_23", "epm-eb-formplugin");
                // The same action is logged under a different operation name when it is triggered
                // from validation.
                if (isFromValidation()) {
                    opName = new MultiLangEnumBridge("版本数据生效", "VersionCopyExecutePlugin_24", "epm-eb-formplugin");
                }
                MultiLangEnumBridge opDescription = new MultiLangEnumBridge("执行方案名称：%1$s。",
                    "VersionCopyExecutePlugin_25", "epm-eb-formplugin");
                OperationLogUtil.log(getView().getFormShowParameter().getAppId(),
                    getView().getFormShowParameter().getFormId(), "", "execute", opName,
                    opDescription, new String[] {schemeDynamicObject.getString("schemename")});
            }

            // A new pool is built for each execution and gets a single task, so exactly one worker
            // thread runs the copy.
            ExecutorService es = new EBThreadPoolExecutor(2, Runtime.getRuntime().availableProcessors() + 1, 50L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
            // 提交线程任务，异步执行版本复制
            String loginIP = RequestContext.getOrCreate().getLoginIP();

            es.execute(() -> {
                try {
                    RequestContext.getOrCreate().setLoginIP(loginIP);
                    execute(versionCopyEntity, hasData);
                } catch (Exception e) {
                    // Any exception escaping execute, including one rethrown by saveExecuteLog,
                    // ends up here. handleFailed then forces the progress to 100 so the polling UI
                    // stops.
                    handleFailed(versionCopyEntity, e);
                }

            });
            // shutdown refuses further tasks but lets the submitted copy run to completion; it
            // does not wait for it.
            es.shutdown();
            // 如果是从边复制边验证进来的，则在当前页面显示进度
            if (isFromValidation()) {
                updateProcess();
            } else {
                // 打开进度页面
                openCopyProgressPage();
            }
        } else {
            getView().showTipNotification(
                ResManager.loadKDString("方案数据异常。", "VersionCopyExecutePlugin_2", "epm-eb-formplugin"));
        }
    }

    /**
     * Called on the worker thread. If the record id was cached, it marks the record FAILED with
     * the exception message. It then loads the newest eb_copyrecord_entity row for that record and
     * stores the stack trace there. Whether or not a record existed, it sets a generic failure
     * text and progress 100 so onProgress can finish.
     */
    protected void handleFailed(VersionCopySchemeExecuteEntity versionCopyEntity, Exception e) {
        log.error("---beginExecutefail--", e);
        String recordIdStr = getPageCache().get("recordid");
        if (StringUtils.isNotEmpty(recordIdStr)) {
            saveExecuteLog(ResManager.loadResFormat("版本复制执行失败：%1。", "VersionCopyExecutePlugin_18",
                "epm-eb-formplugin", e.getMessage()), CopyDataEnum.FAILED.getIndex(), IDUtils.toLong(recordIdStr),
                versionCopyEntity, true);
        }
        // 记录失败原因
        if (StringUtils.isNotEmpty(recordIdStr)) {
            DynamicObject[] load = BusinessDataServiceHelper.load("eb_copyrecord_entity", "failmsg",
                new QFilter[] {new QFilter("recordid", "=", IDUtils.toLong(recordIdStr))},
                " createdate desc", 1);
            if (null != load && load.length > 0) {
                DynamicObject dynamicObject = load[0];
                String stackTraceStr = CommonServiceHelper.getStackTraceStr(e);
                // Keeps the stored text within 2000 characters. A 2500-character trace, for
                // example, is cut to its first 1997 characters.
                if (stackTraceStr.length() > 2000) {
                    // 超过长度的部分截取。
                    dynamicObject.set("failmsg", stackTraceStr.substring(0, 1997));
                } else {
                    dynamicObject.set("failmsg", stackTraceStr);
                }
                SaveServiceHelper.save(new DynamicObject[] {dynamicObject});
            }
        }
        getPageCache().put(FAIL_MSG, ResManager.loadKDString("复制失败，请在版本复制记录查看失败原因。",
            "VersionCopyExecutePlugin_27", "epm-eb-formplugin"));
        getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100));
    }

    /**
     * 打开进度页面
     */
    private void openCopyProgressPage() {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("eb_copyprogress");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(ResManager.loadKDString("版本复制中", "VersionCopyExecutePlugin_3",
            "epm-eb-formplugin"));
        DynamicObject version1 = (DynamicObject)getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject)getModel().getValue(TAR_VERSION_ID);
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
            .append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4",
                "epm-eb-formplugin", version1.getString("name"), version2.getString("name")));
        showParameter.setCustomParam("msg", stringBuilder.toString());
        CloseCallBack closeCallBack = new CloseCallBack(this, PROGRESS_PAGE);
        showParameter.setCloseCallBack(closeCallBack);
        showParameter.setShowTitle(true);
        getView().showForm(showParameter);
    }

    /**
     * 更新进度条
     * 
     */
    private void updateProcess() {
        DynamicObject version1 = (DynamicObject)getModel().getValue(SRC_VERSION_ID);
        DynamicObject version2 = (DynamicObject)getModel().getValue(TAR_VERSION_ID);

        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder
            .append(ResManager.loadResFormat("正在执行%1到%2的数据复制", "VersionCopyExecutePlugin_4",
                "epm-eb-formplugin", version1.getString("name"), version2.getString("name")));
        ProgressBar progressBar = getControl(PROGRESS);
        progressBar.start();
        progressBar.setPercent(0,
            ResManager.loadKDString("执行中", "VersionCopyExecutePlugin_6", "epm-eb-formplugin"));
        getModel().setValue("msg", stringBuilder.toString());
    }

    /**
     * 执行版本复制
     * 
     * @param versionCopyEntity
     */
    public void execute(VersionCopySchemeExecuteEntity versionCopyEntity, boolean hasData)
        throws InterruptedException, ExecutionException {
        log.info("版本复制开始");
        long start = System.currentTimeMillis();
        // 获取参数缓存
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());

        // With no datasets there is nothing to copy. The method returns before any record is
        // written, so the progress value stays unset.
        if (CollectionUtils.isEmpty(versionCopyEntity.getDateSetList())) {
            log.info("dataset is empty");
            return;
        }
        // For example, 3 datasets give 33.333...% each.
        Double percentOfDataset = 100 / (double)versionCopyEntity.getDateSetList().size();
        Double percent = 0.0000;
        // Passing id 0 makes saveExecuteLog insert a new record and return its generated id. A
        // returned -1 ends the run.
        Long recordId = saveExecuteLog("0%", CopyDataEnum.EXECUTING.getIndex(), 0, versionCopyEntity, true);
        if (recordId == -1) {
            return;
        }
        getPageCache().put(RECORD_ID, recordId.toString());
        // 清除旧数据
        if (hasData) {
            try {
                long startTime = System.currentTimeMillis();
                boolean isCancel = cleanOlapData(versionCopyEntity, modelCache);
                log.info("cleanOlapData time: "+(System.currentTimeMillis()-startTime));
                if (isCancel) {
                    return;
                }
            } catch (Exception e) {
                log.error("---cleanOlapDatafail--", e);
                // A failure while clearing marks the record failed and stops before any copying.
                // The id is read from the recordId key that saveExecuteLog caches.
                saveExecuteLog(
                    ResManager.loadResFormat("数据清除失败：%1。", "VersionCopyExecutePlugin_7",
                        "epm-eb-formplugin", e.getMessage()),
                    CopyDataEnum.FAILED.getIndex(), Long.parseLong(getPageCache().get("recordId")),
                    versionCopyEntity, true);
                return;
            }
        }

        // 获取维度和对应的成员编码
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem =
            getDatasetDimAndMem(modelCache, versionCopyEntity, true);
        int i = 0;
        log.info("共" + versionCopyEntity.getDateSetList().size() + "个数据集--");

        // Default comes from the form metadata, with true as a fallback. When it is false,
        // metricNumbersHasAgg is empty, so buildMetricMap sees no aggregated metric.
        Boolean openfilteragg =
            (Boolean)CommonUtils.getMetaDataFieldDefaultValue("eb_executeversioncopy", "openfilteragg",
                () -> true);
        log.info("openfilteragg:{}", openfilteragg);
        Set<String> metricNumbersHasAgg = openfilteragg ? MetricUtils.getMetricNumberHasAgg(getModelId()) : new HashSet<>(16);

        OlapConnection connection = null;
        try {
            // 按数据集、维度循环执行取数、存数
            for (int i1 = 0; i1 < versionCopyEntity.getDateSetList().size(); i1++) {
                // i is incremented right after this read, so it stays equal to i1 here and then
                // serves as the 1-based count in the log line.
                Long datasetId = versionCopyEntity.getDateSetList().get(i).getId();
                i++;
                log.info("开始复制第" + i + "个数据集----datasetid" + datasetId);
                // Also refreshes lasttime through the heartbeat flag, which keeps
                // checkVersionCopyRunning from treating a long run as timed out.
                saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                    CopyDataEnum.EXECUTING.getIndex(), recordId, versionCopyEntity, true);
                Dataset dataset = Dataset.of(DatasetServiceHelper.loadDatasets(datasetId));

                // 获取业务模型，如果不是条件里选的模型的集，进度条按数据集个数均分
                Long busModelId = null;
                // Only the first business model id of the entity is compared. Datasets that belong
                // to another model are skipped but still add their share of progress.
                if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                    busModelId = versionCopyEntity.getBusinessModelId().get(0);
                    Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(datasetId);
                    if (!busModelId.equals(tarBusModelId)) {
                        percent += percentOfDataset;
                        getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                        continue;
                    }
                }

                Map<String, Set<Member>> memberMap = new HashMap(16);

                // 1.获取维度与方案设置的对应值
                Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(datasetId);
                // A dataset whose account members resolve to nothing is skipped and still counts
                // toward progress.
                if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap)) {
                    // 如果 科目为空，直接返回
                    log.info("account is null " + datasetId);
                    // 进度条按实际处理的数据集均分
                    percent += percentOfDataset;
                    getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
                } else {
                    // A missing allMap leaves memberMap as the empty map created above.
                    if (null != allMap) {
                        memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);
                    }

                    // 根据指标是否聚合拆分指标，聚合则按相关性科目只选末级的处理，未聚合按选中的执行
                    Map<String, Set<Member>> metricMap =
                        VersionCopyService.buildMetricMap(modelCache, metricNumbersHasAgg, memberMap);

                    // The connection is reassigned per dataset; the previous one is closed first and
                    // the last one is closed in the finally block.
                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                    connection = ShrekOlapServiceHelper.getConnection(modelCache.getModelobj(), dataset);
                    // A dataset without metric groups is still copied once, with a null metric
                    // list and the dataset's full share.
                    if (metricMap.isEmpty()) {
                        // 无指标维也要执行
                        percent =
                            doExecute(versionCopyEntity, modelCache, percentOfDataset, percent, dataset,
                                busModelId, memberMap, null, allMap, connection);
                    } else {

                        // For example, a 25% share with 2 groups gives 12.5% per group.
                        double metricpercent = percentOfDataset / metricMap.size();

                        for (Map.Entry<String, Set<Member>> map : metricMap.entrySet()) {
                            // A null percent means doExecute reported a cancellation; the loop
                            // stops and the method returns after the check below.
                            if (percent == null) {
                                break;
                            }
                            if ("noAgg".equals(map.getKey())) {
                                log.info("noAgg");
                                percent =
                                    doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset,
                                        busModelId, memberMap, map.getValue(), allMap, connection);
                            } else {
                                log.info("haAgg");
                                Map<String, Set<Member>> tempMap = new HashMap<>(memberMap.size());

                                // 只要有一个维度的成员全部都是非叶子节点，则跳过
                                boolean isEmptyMember = false;
                                // AuditTrail members are kept as they are. Every other dimension
                                // is reduced to its leaf members: {Total, A, B} with only A and B
                                // as leaves becomes {A, B}. A dimension with no leaves skips the
                                // whole group, which still adds its share.
                                for (Map.Entry<String, Set<Member>> dimMemberMap : memberMap.entrySet()) {
                                    if (dimMemberMap.getKey().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                                        tempMap.put(dimMemberMap.getKey(), dimMemberMap.getValue());
                                        continue;
                                    }

                                    Set<Member> collect = dimMemberMap.getValue().stream().filter(x -> x.isLeaf())
                                        .collect(Collectors.toSet());

                                    if (CollectionUtils.isEmpty(collect)) {
                                        isEmptyMember = true;
                                        break;
                                    }
                                    tempMap.put(dimMemberMap.getKey(), collect);
                                }
                                if (isEmptyMember) {
                                    percent += metricpercent;
                                } else {
                                    percent =
                                        doExecute(versionCopyEntity, modelCache, metricpercent, percent, dataset,
                                            busModelId, tempMap, map.getValue(), allMap, connection);
                                }
                            }
                        }
                    }
                    // A cancellation returns without the success log or the scheme status update;
                    // the finally block still closes the connection.
                    if (percent == null) {
                        return;
                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        // Set to exactly 100 because the summed shares can differ slightly from 100, as with three
        // 33.333...% parts.
        percent = 100.00;
        getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
        // 进度 100%
        saveExecuteLog(
            ResManager.loadKDString("版本复制成功。", "VersionCopyExecutePlugin_8", "epm-eb-formplugin"),
            CopyDataEnum.SUCCESS.getIndex(), recordId, versionCopyEntity, true);
        // Runs only after every dataset completed without cancellation.
        updateSchemeBillStatus();
        log.info("版本复制成功 耗时：{}", (System.currentTimeMillis() - start));
    }

    /**
     * 用以执行版本复制，用户取消时返回null
     */
    @Nullable
    private Double doExecute(VersionCopySchemeExecuteEntity versionCopyEntity,
        IModelCacheHelper modelCache, Double percentOfDataset, Double percent, Dataset dataset,
        Long busModelId, Map<String, Set<Member>> memberMap, Set<Member> metricList,
        Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {

        String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
        Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
        VersionCopyService.buildFilterMap(memberMap, metricList, allMap, filterMap);

        Pair<String, List<Pair<String, Long>>> pageDimInfo =
            VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
        String pageDim = pageDimInfo.getLeft();
        // 一次复制数量限制
        Long dataCnt = VersionCopyUtils.getConfigDataCnt();
        List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();

        // No distinct counts means the filter matches nothing; the share is added and nothing is
        // copied.
        if (distinctCountList.isEmpty()) {
            // 进度条按实际处理的数据集均分
            percent += percentOfDataset;
            getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
            return percent;
        }

        List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);

        // Each page gets an equal slice. For example, a 12.5% share over 5 pages moves the bar
        // 2.5% per page.
        Double subPercent = percentOfDataset / pageList.size();
        // 执行复制操作
        for (List<String> subList : pageList) {

            // The detail row is written before the copy of the same page.
            VersionCopyService.saveExecuteLogDetail(
                Long.parseLong(getPageCache().get("recordId")), busModelId, dataset, pageDim, subList,
                memberMap, log, getModelId());

            copyData(versionCopyEntity, modelCache, dataset, pageDim, subList, memberMap, metricList, allMap,
                    connection);

            percent += subPercent;
            getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(percent));
            // 记录当前复制完成进度，同时检查用户是否已取消复制
            Long cancelFlag =
                saveExecuteLog(ConvertUtils.formatDouble(percent, 2) + "%",
                    CopyDataEnum.EXECUTING.getIndex(), Long.parseLong(getPageCache().get("recordId")),
                    versionCopyEntity, true);
            if (cancelFlag == -1) {
                log.info("用户取消复制");
                return null;
            }
        }
        return percent;
    }

    /**
     * Builds the computing command for one page through VersionCopyService.copyData, which
     * receives the connection and the openLog flag. It then tags the OLAP trace with the scheme
     * number, sets a VersionCopy audit save context and has the audit service enhance the command
     * for this model and cube.
     */
    private void copyData(VersionCopySchemeExecuteEntity versionCopyEntity,
        IModelCacheHelper modelCache, Dataset dataset, String pageDim, List<String> pageMembers,
        Map<String, Set<Member>> memberMap, Set<Member> metricList,
        Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap, @NotNull OlapConnection connection) {
        ComputingCommandInfo computing =
            VersionCopyService.copyData(versionCopyEntity, pageDim, pageMembers, memberMap, metricList,
                allMap, connection, openLog);
        OlapTraceServiceHelper.setTraceOpInfo((String)getModel().getValue(SCHEME_NUM));
        // 审计日志
        OlapContext.setSaveDataContext(new SaveDataContext(OlapDataAuditEventEnum.VersionCopy));
        OlapDataAuditService.getInstance().enhanceCommandWithAudit(modelCache.getModelobj().getNumber(),
            ShrekOlapUtils.getCubeNumber(dataset), computing);
    }

    /**
     * 版本复制执行完成，更新方案为执行
     */
    private void updateSchemeBillStatus() {
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyscheme");
        dynamicObject.set("id", getView().getFormShowParameter().getCustomParam("pkid"));
        dynamicObject.set("billstatus", 1);
        dynamicObject.set("modifier", UserUtils.getUserId());
        dynamicObject.set("modifytime", new Date());
        SaveServiceHelper.update(dynamicObject);
    }

    /**
     * 清除旧数据
     *
     * @return
     */
    protected boolean cleanOlapData(VersionCopySchemeExecuteEntity versionCopyEntity,
        IModelCacheHelper modelCache) {
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem =
            getDatasetDimAndMem(modelCache, versionCopyEntity, false);

        // 组装当前维度下的成员
        List<Dataset> datasets = versionCopyEntity.getDateSetList();
        for (Dataset dataset : datasets) {
            // 获取业务模型，如果不是条件里选的模型的集则跳过
            Long busModelId = null;
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(dataset.getId());
                // Datasets outside the first selected business model are left untouched, matching
                // the skip in execute.
                if (!busModelId.equals(tarBusModelId)) {
                    continue;
                }

            }

            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(dataset.getId());
            if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap) || allMap.size() == 0) {
                continue;
            }
            Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);

            String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
            Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);

            // These two dimensions are left out here because the lines below set them to their
            // target-side values.
            Set<String> excludeSet = Sets.newHashSet(SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber());
            memberMap.forEach((k, v) -> {
                if (!excludeSet.contains(k)) {
                    filterMap.put(k, v.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            });

            filterMap.put(SysDimensionEnum.Version.getNumber(),
                Sets.newHashSet(versionCopyEntity.getVersion_2()));
            // The target trial list is used only when it has more than one entry. With one or
            // none, the AuditTrail members from memberMap are used, if there are any.
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2())
                && versionCopyEntity.getTrial_2().size() > 1) {
                filterMap.put(SysDimensionEnum.AuditTrail.getNumber(),
                    new HashSet<>(versionCopyEntity.getTrial_2()));
            } else if (memberMap.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                Set<Member> members = memberMap.get(SysDimensionEnum.AuditTrail.getNumber());
                Set<String> auditTrialNumber =
                    members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                filterMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrialNumber);
            }
            // 目标方案有子方案类型的维度，也要作为清数据维度
            Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
            if (tarCondition != null && !tarCondition.isEmpty()) {
                for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                    Set<Member> value = entry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        filterMap.put(entry.getKey(),
                            value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }

            }

            // The left value names the paging dimension; the right list feeds getDistinctPageList,
            // which groups its entries into pages no larger than dataCnt.
            Pair<String, List<Pair<String, Long>>> pageDimInfo =
                VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
            String pageDim = pageDimInfo.getLeft();
            // 一次复制数量限制
            Long dataCnt = VersionCopyUtils.getConfigDataCnt();
            List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
            if (distinctCountList.isEmpty()) {
                continue;
            }
            List<List<String>> pageList = VersionCopyUtils.getDistinctPageList(distinctCountList, dataCnt);

            for (List<String> subList : pageList) {
                // 待删除的数据成员范围
                Map<String, Set<String>> deleteRange = Maps.newHashMapWithExpectedSize(filterMap.size());
                filterMap.forEach((k, v) -> {
                    if (pageDim.equals(k)) {
                        deleteRange.put(k, new HashSet<>(subList));
                    } else {
                        deleteRange.put(k, v);
                    }
                });
                BgmdShrekDao.getInstance().delete(modelCache.getModelobj(), cubeNumber, deleteRange);
                if (openLog) {
                    log.info("versioncopy-clear-data:" + JSON.toJSONString(deleteRange));
                }
            }
        }
        return false;
    }

    /**
     * Returns a message that blocks the run, FLAG_MSG when the target already has data, or an
     * empty string when the copy can start directly. Conditions must exist for both DataType and
     * BudgetPeriod. The source and target trial lists must be the same length, and the two version
     * numbers must differ. The OLAP existence probe runs last, only after these cheap checks pass.
     */
    private String check(VersionCopySchemeExecuteEntity versionCopyEntity) {
        List<VersionCopyConditionDto> versionCopyConditionDtoList =
            versionCopyEntity.getVersionCopyConditionDtoList();
        String version_1 = versionCopyEntity.getVersion_1();
        String version_2 = versionCopyEntity.getVersion_2();
        List<String> trialList_1 = versionCopyEntity.getTrial_1();
        List<String> trialList_2 = versionCopyEntity.getTrial_2();
        DynamicObject aimVersion = (DynamicObject)getModel().getValue("tarversionid");
        Long tarVersionId = aimVersion.getLong("id");

        List<MemberCondition> dataTypeCondition = new ArrayList<>(16);
        List<MemberCondition> periodCondition = new ArrayList<>(16);
        // 数据类型和期间都不为空则复制条件有效
        if (CollectionUtils.isNotEmpty(versionCopyConditionDtoList)) {
            // 数据类型
            Optional<VersionCopyConditionDto> dataTypeFind = versionCopyConditionDtoList.stream()
                .filter(x -> x.getDimNumber().equals(SysDimensionEnum.DataType.getNumber())).findFirst();
            if (dataTypeFind.isPresent()) {
                dataTypeCondition = dataTypeFind.get().getConditions();
            }
            // 期间
            Optional<VersionCopyConditionDto> periodFind = versionCopyConditionDtoList.stream()
                .filter(x -> x.getDimNumber().equals(SysDimensionEnum.BudgetPeriod.getNumber())).findFirst();
            if (periodFind.isPresent()) {
                periodCondition = periodFind.get().getConditions();
            }
        }

        // For example, a DataType condition without a BudgetPeriod condition fails here.
        if (CollectionUtils.isEmpty(versionCopyConditionDtoList) || CollectionUtils.isEmpty(dataTypeCondition)
            || CollectionUtils.isEmpty(periodCondition)) {
            return ResManager.loadKDString("版本复制参数未配置完整。", "VersionCopyExecutePlugin_9", "epm-eb-formplugin");
        }

        // 如果设置了线索，源版本成员数量必须和目标版本成员数量相等
        if (trialList_1.size() != trialList_2.size()) {
            return ResManager.loadKDString("线索的维度成员数量不匹配。", "VersionCopyExecutePlugin_10",
                "epm-eb-formplugin");
        }
        // 目标是否与源相同
        if (version_2.equals(version_1)) {
            return ResManager.loadKDString("源版本和目标版本不允许相同。", "VersionCopyExecutePlugin_11",
                "epm-eb-formplugin");
        }

        // 目标版本+目标线索，是否存在olap数据
        String existFlag = checkOlapData(versionCopyEntity, tarVersionId);
        return existFlag;
    }

    /**
     * 
     * 检查目标立方体数据
     *
     * @return 存在：返回 existOlapData,不存在返回""
     */
    private String checkOlapData(VersionCopySchemeExecuteEntity versionCopyEntity, Long tarVersionId) {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem =
            getDatasetDimAndMem(modelCache, versionCopyEntity, false);
        int count = 0;
        for (Dataset dataset : versionCopyEntity.getDateSetList()) {
            // Once one dataset reports data, the rest are not queried.
            if (count > 0) {
                break;
            }

            // 获取业务模型，如果不是条件里选的模型的集则跳过
            Long busModelId = null;
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getBusinessModelId())) {
                busModelId = versionCopyEntity.getBusinessModelId().get(0);
                Long tarBusModelId = DatasetServiceHelper.getBusModelIdByDataset(dataset.getId());
                if (!busModelId.equals(tarBusModelId)) {
                    continue;
                }

            }
            Map<CopyConditionTypeEnum, Map<String, Set<Member>>> allMap = datasetDimAndMem.get(dataset.getId());
            if (VersionCopyApiUtils.checkDataSetAccountIsNull(allMap) || allMap.isEmpty()) {
                continue;
            }
            Map<String, Set<Member>> memberMap = allMap.get(CopyConditionTypeEnum.NORMAL);

            String cubeNumber = AlgoCalcUtils.getCubeNumber(dataset.getId());
            Map<String, Set<String>> filterMap = Maps.newHashMapWithExpectedSize(memberMap.size() + 2);
            Set<String> excludeSet = Sets.newHashSet(SysDimensionEnum.Version.getNumber(),
                SysDimensionEnum.AuditTrail.getNumber());
            memberMap.forEach((k, v) -> {
                if (!excludeSet.contains(k)) {
                    filterMap.put(k, v.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                }
            });
            filterMap.put(SysDimensionEnum.Version.getNumber(),
                Sets.newHashSet(versionCopyEntity.getVersion_2()));
            if (CollectionUtils.isNotEmpty(versionCopyEntity.getTrial_2())
                && versionCopyEntity.getTrial_2().size() > 1) {
                // 只有多个线索才按线索过滤
                filterMap.put(SysDimensionEnum.AuditTrail.getNumber(),
                    new HashSet<>(versionCopyEntity.getTrial_2()));
            } else if (memberMap.get(SysDimensionEnum.AuditTrail.getNumber()) != null) {
                Set<Member> members = memberMap.get(SysDimensionEnum.AuditTrail.getNumber());
                Set<String> auditTrialNumber =
                    members.stream().map(BaseCache::getNumber).collect(Collectors.toSet());
                filterMap.put(SysDimensionEnum.AuditTrail.getNumber(), auditTrialNumber);
            }
            Map<String, Set<Member>> tarCondition = allMap.get(CopyConditionTypeEnum.TAR);
            if (tarCondition != null && !tarCondition.isEmpty()) {
                for (Map.Entry<String, Set<Member>> entry : tarCondition.entrySet()) {
                    Set<Member> value = entry.getValue();
                    if (CollectionUtils.isNotEmpty(value)) {
                        filterMap.put(entry.getKey(),
                            value.stream().map(BaseCache::getNumber).collect(Collectors.toSet()));
                    }
                }

            }

            Pair<String, List<Pair<String, Long>>> pageDimInfo =
                VersionCopyUtils.getPageDimInfo(filterMap, cubeNumber, modelCache);
            List<Pair<String, Long>> distinctCountList = pageDimInfo.getRight();
            if (distinctCountList.isEmpty()) {
                continue;
            }
            count++;
        }
        if (count == 0) {
            return "";
        }
        return FLAG_MSG;
    }

    /**
     * 获取维度和维度对应的成员
     * 
     * @return
     */
    private Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> getDatasetDimAndMem(
        IModelCacheHelper modelCache, VersionCopySchemeExecuteEntity versionCopyEntity,
        boolean isSrcVision) {
        if (isFromValidation()) {
            List<Member> entityNumber = getEntityNumber();
            return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isSrcVision,
                isFromValidation(),
                CollectionUtils.isEmpty(entityNumber) ? new HashSet<>(16) : Sets.newHashSet(entityNumber));
        } else {
            return VersionCopyApiUtils.getDatasetDimAndMem(modelCache, versionCopyEntity, isSrcVision,
                isFromValidation(), null);
        }
    }

    /**
     * 检查是否有方案执行，以及超时时间检查
     * 
     * @return
     */
    private boolean checkVersionCopyRunning(VersionCopySchemeExecuteEntity versionCopyEntity) {
        // 检查是否有方案执行记录，有的话检查执行超时
        DynamicObjectCollection ds = QueryServiceHelper.query("query_top1", "eb_versioncopyrecord",
            "id,lasttime,status", new QFilter[] {new QFilter("model", "=", getModelId())}, "executetime desc",
            1);
        if (ds != null && ds.size() > 0) {
            DynamicObject d = ds.get(0);
            if (CopyDataEnum.EXECUTING.getIndex().equals(d.getString("status"))) {
                Date now = TimeServiceHelper.now();
                // 有执行，和计算心跳时间
                // 心跳时间为空，更新记录为失败，避免老版本数据无心跳无法继续运行
                if (d.getDate("lasttime") == null) {
                    Long id = d.getLong("id");
                    saveExecuteLog(
                        ResManager.loadKDString("版本复制执行失败，最后执行时间为空。", "VersionCopyExecutePlugin_19",
                            "epm-eb-formplugin"),
                        CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);
                    return false;
                }
                Date begin = d.getDate("lasttime");
                // For example, lasttime 10:00:00 and now 10:15:00 give 900 seconds, which is still
                // running. At 10:25:00 the gap is 1500 seconds and the record is marked failed.
                long second = (now.getTime() - begin.getTime()) / 1000;
                if (second < HEART_RATE) {
                    return true;
                }
                // 即上一个方案执行超时了。直接置为失败
                Long id = d.getLong("id");
                saveExecuteLog(
                    ResManager.loadKDString("版本复制执行失败，执行超时。", "VersionCopyExecutePlugin_20",
                        "epm-eb-formplugin"),
                    CopyDataEnum.FAILED.getIndex(), id, versionCopyEntity, true);

            }
        }

        return false;
    }

    /**
     * 方案执行日志
     */
    private Long saveExecuteLog(String msg, String status, long id,
        VersionCopySchemeExecuteEntity versionCopyEntity, boolean isUpdateLastTime) {
        if (CopyDataEnum.FAILED.getIndex().equals(status)) {
            // 失败记录原因
            getPageCache().put(FAIL_MSG, msg);
            // Stored as "100.0"; onProgress parses it through Double and reads 100.
            getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100F));
        }

        DynamicObject record = null;

        // id为0表示保存初次执行的日志到数据库，不为0则更新数据库
        if (id != 0) {
            record = BusinessDataServiceHelper.loadSingle(id, "eb_versioncopyrecord");
            boolean isCancel = record.getBoolean("iscancel");
            // The iscancel flag is read from the stored record, so a cancellation takes effect at
            // the next progress write.
            if (isCancel) {
                status = CopyDataEnum.CANCEL.getIndex();
                msg = ResManager.loadKDString("用户取消执行", "VersionCopyExecutePlugin_12", "epm-eb-formplugin");
                // 落库，并更新进度条
                getPageCache().put(FAIL_MSG, msg);
                getPageCache().put(CACHEKEY_PROGRESS, String.valueOf(100F));
            }

        } else {
            record = BusinessDataServiceHelper.newDynamicObject("eb_versioncopyrecord");
            VersionCopyService.buildExecuteLog(versionCopyEntity, record, getMemberList());
            DynamicObject dynamicObject = getSchemeDynamicObject();
            if (dynamicObject != null) {
                record.set("schemenum", dynamicObject.getString("schemenum"));
                record.set("schemename", dynamicObject.getString("schemename"));
                record.set("businessmodel", dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                record.set("schemetype", dynamicObject.getString("schemetype"));
            }
        }
        record.set("status", status);
        record.set("msg", msg);
        if (isUpdateLastTime) {
            record.set("lasttime", TimeServiceHelper.now());
        }
        try {
            // For a new record the returned object carries the generated id, which replaces the 0
            // passed in.
            DynamicObject[] data = SaveServiceHelper.save(new DynamicObject[] {record});
            if (data != null && data.length > 0) {
                id = data[0].getLong("id");
                // 返回给页面记录ID
                getPageCache().put("recordId", String.valueOf(id));
            }
        } catch (Exception e) {
            log.error("更新心跳时间失败", e);
            throw e;
        }
        return id;
    }

    /**
     * 对版本复制方案对象进行组装
     * 
     * @param
     * @return
     */
    private VersionCopySchemeExecuteEntity createViewsionCopyObj() {
        List<String> trail_1 = new ArrayList<>(16);
        List<String> trail_2 = new ArrayList<>(16);
        List<String> trailName_1 = new ArrayList<>(16);
        List<String> trailName_2 = new ArrayList<>(16);
        List<Long> businessModel = new ArrayList<>(16);

        DynamicObject dynamicObject = getSchemeDynamicObject();
        VersionCopySchemeExecuteEntity versionCopyEntity = null;
        if (null != dynamicObject) {
            // 业务模型
            List<DynamicObject> bizModelList = getObjectListByIds(BIZ_MODEL,
                String.valueOf(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            for (DynamicObject obj : bizModelList) {
                businessModel.add(obj.getLong("id"));
            }
            // 其他维度
            List<VersionCopyConditionDto> versionCopyConditionDtos = new ArrayList<>(16);
            String dimmemberjson = dynamicObject.getString("dimmemberjson");
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                versionCopyConditionDtos =
                    SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
            } else {
                // 处理历史的方案
                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                for (String dimNumber : CopyConstent.DEFAULT_DIM) {
                    Dimension dimension = orCreate.getDimension(dimNumber);
                    String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                        ? "ent_datatype" : "ent_period";
                    String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id"
                        : "period.id";
                    DynamicObjectCollection dynamicObjectCollection =
                        dynamicObject.getDynamicObjectCollection(entityName);
                    if (!dynamicObjectCollection.isEmpty()) {
                        VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                        versionCopyConditionDto.setDimId(dimension.getId());
                        versionCopyConditionDto.setViewId(0L);
                        versionCopyConditionDto.setDimNumber(dimNumber);
                        List<MemberCondition> conditions = new ArrayList<>(16);
                        List<String> names = new ArrayList<>(16);
                        for (DynamicObject object : dynamicObjectCollection) {
                            Member member = orCreate.getMember(dimNumber, null,
                                Long.valueOf(object.getLong(idKey)));
                            if (member == null) {
                                continue;
                            }
                            conditions.add(new MemberCondition(member.getId(), member.getNumber(),
                                member.getName(), null, RangeEnum.ONLY.getIndStr()));
                            names.add(member.getName() + RangeEnum.ONLY.getName());
                        }
                        versionCopyConditionDto.setConditions(conditions);
                        versionCopyConditionDtos.add(versionCopyConditionDto);
                    }
                }
            }
            DynamicObjectCollection trails_1 = getModel().getEntryEntity(SRC_TRIAL_ENT);
            for (DynamicObject trail : trails_1) {
                trail_1.add(trail.getString(DIM_TRIAL_SRC + ".number"));
                trailName_1.add(trail.getString(DIM_TRIAL_SRC + ".name"));

            }
            DynamicObjectCollection trails_2 = getModel().getEntryEntity(TAR_TRIAL_ENT);
            for (DynamicObject trail : trails_2) {
                trail_2.add(trail.getString(DIM_TRIAL_TAR + ".number"));
                trailName_2.add(trail.getString(DIM_TRIAL_TAR + ".name"));

            }
            String version_1 = (String)getValue(SRC_VERSION_ID, "number");
            String version_2 = (String)getValue(TAR_VERSION_ID, "number");
            OrmLocaleValue name_1 = (OrmLocaleValue)getValue(SRC_VERSION_ID, "name");
            OrmLocaleValue name_2 = (OrmLocaleValue)getValue(TAR_VERSION_ID, "name");

            String versionName_1 = name_1.getLocaleValue();
            String versionName_2 = name_2.getLocaleValue();

            // 源线索是否末级
            boolean isLeaf = false;
            // More than one source trial is treated as leaf. A single trial takes the isleaf flag
            // of its member, and no trial leaves it false.
            if (trails_1.size() > 1) {
                isLeaf = true;
            } else if (trails_1.size() == 1) {
                DynamicObject srcTrialObj = trails_1.get(0);
                isLeaf = srcTrialObj.getDynamicObject("dim_trial_src").getBoolean("isleaf");
            }
            DynamicObject orgViewDyn = (DynamicObject)dynamicObject.get("orgview");
            Long viewId = 0L;
            // 如果查看视图选择了维度，则设置为该维度，否则设置为默认实体维度
            if (orgViewDyn != null) {
                viewId = orgViewDyn.getLong("id");
            }
            // 如果查看视图id为0，取业务模型下默认的实体视图
            if (viewId == 0L) {

                IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
                Map<String, Long> viewsByBusModel =
                    orCreate.getViewsByBusModel(dynamicObject.getDynamicObject("businessmodel").getLong("id"));
                if (viewsByBusModel != null) {
                    viewId = viewsByBusModel.getOrDefault(SysDimensionEnum.Entity.getNumber(), 0L);
                }

            }

            versionCopyEntity = new VersionCopySchemeExecuteEntity(businessModel, version_1, version_2,
                trail_1, trail_2, versionCopyConditionDtos, viewId, isLeaf);
            versionCopyEntity.setVersionName_1(versionName_1);
            versionCopyEntity.setVersionName_2(versionName_2);
            versionCopyEntity.setTrialName_1(trailName_1);
            versionCopyEntity.setTrialName_2(trailName_2);
            versionCopyEntity.setVersion_1_id((Long)getValue(SRC_VERSION_ID, "id"));
            versionCopyEntity.setVersion_2_id((Long)getValue(TAR_VERSION_ID, "id"));
            // 缓存源版本信息
            DynamicObject versionObj1 = (DynamicObject)getModel().getValue(SRC_VERSION_ID);
            String version_1_id = versionObj1.getString("id");
            getPageCache().put("version1_id", version_1_id);

            DynamicObject versionObj2 = (DynamicObject)getModel().getValue(TAR_VERSION_ID);
            String version_2_id = versionObj2.getString("id");
            getPageCache().put("version2_id", version_2_id);

            // 组装数据集
            long modelId = dynamicObject.getLong("model.id");
            versionCopyEntity.setModelId(modelId);
            ModelCacheContext.getOrCreate(getModelId());
            // The dataset list is every dataset of the scheme's single business model; execute and
            // the check methods filter it again by business model.
            List<Long> dataSetIdByBusModelIds =
                DatasetServiceHelper.getDataSetIdByBusModelIds(Collections
                    .singleton(dynamicObject.getDynamicObject("businessmodel").getLong("id")));
            List<Dataset> datasets =
                Dataset.of(DatasetServiceHelper.loadDatasets(dataSetIdByBusModelIds.toArray(new Long[0])));
            versionCopyEntity.setDateSetList(datasets);
        }
        return versionCopyEntity;
    }

    /**
     * Splits a comma-separated id string and, for each id, sets it into the given field and reads
     * it back as an object. For example, "12,34" yields two objects and leaves the field holding
     * 34.
     */
    private List<DynamicObject> getObjectListByIds(String propertyName, String ids) {
        String[] split = ids.split(",");
        List<DynamicObject> dynamicObjects = new ArrayList<>(split.length);
        for (String s : split) {
            getModel().setValue(propertyName, s);
            DynamicObject value = (DynamicObject)getModel().getValue(propertyName);
            dynamicObjects.add(value);
        }
        return dynamicObjects;
    }

    /**
     * 设置文本框不可编辑
     * 
     * @param textFields
     */
    private void setViewEnable(String[] textFields) {
        if (textFields.length > 0) {
            for (String textField : textFields) {
                getView().setEnable(false, new String[] {textField});
            }
        }
    }

    /**
     * 设置页面默认值
     */
    private void setDefauleValue() {
        // 获取数据
        DynamicObject dynamicObject = getSchemeDynamicObject();
        if (dynamicObject != null) {
            // 名称
            getModel().setValue(SCHEME_NAME, dynamicObject.getString(SCHEME_NAME));
            // 编码
            getModel().setValue(SCHEME_NUM, dynamicObject.getString(SCHEME_NUM));
            // 源
            getModel().setValue(SRC_VERSION_ID, dynamicObject.getDynamicObject("srcversion").getLong("id"));
            // Trial names are joined with commas into one text field, for example "T1,T2".
            List<String> ent_srctrial = dynamicObject.getDynamicObjectCollection("ent_srctrial").stream()
                .map(x -> x.getString("srctrial.name")).collect(Collectors.toList());
            getModel().setValue(SRC_TRIAL_NAME, String.join(",", ent_srctrial));
            // 目标
            getModel().setValue(TAR_VERSION_ID, dynamicObject.getDynamicObject("tarversion").getLong("id"));
            List<String> ent_tartrial = dynamicObject.getDynamicObjectCollection("ent_tartrial").stream()
                .map(x -> x.getString("tartrial.name")).collect(Collectors.toList());
            getModel().setValue(TAR_TRIAL_NAME, String.join(",", ent_tartrial));

            // 版本名称
            DynamicObject src_version = (DynamicObject)getModel().getValue(SRC_VERSION_ID);
            if (src_version != null) {
                getModel().setValue(SRC_VERSION, src_version.getString("name"));
            }
            DynamicObject tar_version = (DynamicObject)getModel().getValue(TAR_VERSION_ID);
            if (tar_version != null) {
                getModel().setValue(TAR_VERSION, tar_version.getString("name"));
            }
            // 设置线索
            setTrail(dynamicObject, "ent_srctrial", SRC_TRIAL_ENT, DIM_TRIAL_SRC, "srctrial.id");
            setTrail(dynamicObject, "ent_tartrial", TAR_TRIAL_ENT, DIM_TRIAL_TAR, "tartrial.id");
            String dimmemberjson = dynamicObject.getString("dimmemberjson");
            IDataModel dataModel = getModel();
            IModelCacheHelper modelCacheHelper = getIModelCacheHelper();
            int index = 0;
            if (StringUtils.isNotEmpty(dimmemberjson)) {
                List<VersionCopyConditionDto> versionCopyConditionDtos =
                    SerializationUtils.fromJsonStringToList(dimmemberjson, VersionCopyConditionDto.class);
                if (CollectionUtils.isNotEmpty(versionCopyConditionDtos)) {
                    // The grid gets one row per non-TAR condition, so SRC rows appear next to
                    // NORMAL ones. After the grid is built, the list is cut down to NORMAL before
                    // caching.
                    List<VersionCopyConditionDto> copyConditionDtos = versionCopyConditionDtos.stream()
                        .filter(x -> !CopyConditionTypeEnum.TAR.getCode().equals(x.getType()))
                        .collect(Collectors.toList());
                    // 设置对应的维度
                    if (CollectionUtils.isNotEmpty(copyConditionDtos)) {
                        dataModel.deleteEntryData(ENTRYENTITY);
                        dataModel.batchCreateNewEntryRow(ENTRYENTITY, copyConditionDtos.size());
                        // 处理普通的维度对应值
                        buildNormalConditon(modelCacheHelper, index, copyConditionDtos);
                        copyConditionDtos.removeIf(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()));
                        // 缓存普通维度条件
                        cacheVersionCopyConditions(copyConditionDtos);
                    }
                    // 处理非普通类型的维度
                    List<VersionCopyConditionDto> viritionCondition = versionCopyConditionDtos.stream()
                        .filter(x -> !CopyConditionTypeEnum.NORMAL.getCode().equals(x.getType()))
                        .collect(Collectors.toList());
                    // Maps a dimension number to its F7 field suffix. System dimensions use their
                    // lowercase number. A custom dimension takes the first f7_key containing
                    // customize that is not yet taken, and keeps it, so its SRC and TAR conditions
                    // land on the same src_ and tar_ pair.
                    Map<String, String> cacheF7KeyMap = new HashMap<>(viritionCondition.size());
                    if (CollectionUtils.isNotEmpty(viritionCondition)) {
                        for (VersionCopyConditionDto versionCopyConditionDto : viritionCondition) {
                            String dimNumber = versionCopyConditionDto.getDimNumber();
                            SysDimensionEnum sysDimensionEnum =
                                SysDimensionEnum.getEnumByNumberIgnoreCase(dimNumber);
                            String f7Key = "";
                            if (sysDimensionEnum != null) {
                                cacheF7KeyMap.put(dimNumber, sysDimensionEnum.getNumber().toLowerCase(Locale.ROOT));
                                getView()
                                    .setVisible(true, new String[] {"src_" + dimNumber.toLowerCase(Locale.ROOT)});
                                getView()
                                    .setVisible(true, new String[] {"tar_" + dimNumber.toLowerCase(Locale.ROOT)});
                                f7Key = dimNumber.toLowerCase(Locale.ROOT);
                            } else {
                                String s = cacheF7KeyMap.get(dimNumber);
                                if (StringUtils.isNotEmpty(s)) {
                                    f7Key = s;
                                } else {
                                    Collection<String> values = cacheF7KeyMap.values();
                                    Optional<String> customize = CopyConstent.f7_key.stream()
                                        .filter(x -> !values.contains(x) && x.contains("customize")).findFirst();
                                    // Every customize key is already in use, so there is no field
                                    // left to show this dimension.
                                    if (!customize.isPresent()) {
                                        throw new KDBizException(
                                            ResManager.loadKDString("元数据预置维度不足。", "VersionCopySchemePlugin_22",
                                                "epm-eb-formplugin"));
                                    }
                                    f7Key = customize.get();
                                }
                                if (StringUtils.isNotEmpty(f7Key)) {
                                    cacheF7KeyMap.put(dimNumber, f7Key);
                                    getView().setVisible(true, new String[] {"src_" + f7Key});
                                    getView().setVisible(true, new String[] {"tar_" + f7Key});
                                    // 更新F7字段的历史方案维度名称
                                    updateDimTitle(dimNumber, f7Key, "src_");
                                    updateDimTitle(dimNumber, f7Key, "tar_");
                                }
                            }
                            // Only the first condition's member id is shown; SRC conditions go to
                            // the src_ field and all others to the tar_ field.
                            getModel().setValue(
                                CopyConditionTypeEnum.SRC.getCode().equals(versionCopyConditionDto.getType())
                                    ? "src_" + f7Key
                                    : "tar_" + f7Key,
                                versionCopyConditionDto.getConditions().get(0).getId());
                        }
                    }
                }
            } else {
                // 处理旧数据结构的数据
                resolveHistoryScheme(dynamicObject, dataModel, modelCacheHelper, index);

            }
            // 如果来源于数据校验则直接执行
            if (isFromValidation()) {
                start();
            }

        }
    }

    /**
     * Creates two grid rows and fills them starting at index, one per entry of
     * CopyConstent.DEFAULT_DIM, with the dimension locked. Each default dimension's stored members
     * become ONLY conditions, and their names are joined with ";" as the row text. The resulting
     * list is assigned to the static field and cached in the page cache.
     */
    protected void resolveHistoryScheme(DynamicObject dynamicObject, IDataModel dataModel,
        IModelCacheHelper modelCacheHelper, int index) {
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, 2);
        versionCopyConditionDtos = new ArrayList<>(2);
        for (String dimNumber : CopyConstent.DEFAULT_DIM) {
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            getModel().setValue(DIM, dimension.getId(), index);
            getView().setEnable(false, index, new String[] {DIM});
            String entityName = SysDimensionEnum.DataType.getNumber().equals(dimNumber)
                ? "ent_datatype" : "ent_period";
            String idKey = SysDimensionEnum.DataType.getNumber().equals(dimNumber) ? "datatype.id"
                : "period.id";
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
            if (!dynamicObjectCollection.isEmpty()) {
                VersionCopyConditionDto versionCopyConditionDto = new VersionCopyConditionDto();
                versionCopyConditionDto.setDimId(dimension.getId());
                versionCopyConditionDto.setViewId(0L);
                versionCopyConditionDto.setDimNumber(dimNumber);
                List<MemberCondition> conditions = new ArrayList<>(16);
                List<String> names = new ArrayList<>(16);
                for (DynamicObject object : dynamicObjectCollection) {
                    Member member = modelCacheHelper.getMember(dimNumber, null, Long.valueOf(object.getLong(idKey)));
                    if (member == null) {
                        continue;
                    }
                    conditions.add(new MemberCondition(member.getId(), member.getNumber(), member.getName(), null,
                        RangeEnum.ONLY.getIndStr()));
                    names.add(member.getName() + RangeEnum.ONLY.getName());
                }
                versionCopyConditionDto.setConditions(conditions);
                versionCopyConditionDtos.add(versionCopyConditionDto);
                if (CollectionUtils.isNotEmpty(names)) {
                    getModel().setValue(MEMBER, String.join(";", names), index);
                }
            }
            index++;
        }
        cacheVersionCopyConditions(versionCopyConditionDtos);
    }

    /**
     * Sets the caption of the src_ or tar_ F7 field to the dimension's name, so a generic
     * customize field is labelled with the dimension it holds.
     */
    private void updateDimTitle(String dimNumber, String s, String srcPrefix) {
        BasedataEdit basedataEdit = (BasedataEdit)getView().getControl(srcPrefix + s);
        if (basedataEdit != null) {
            Dimension dimension = getIModelCacheHelper().getDimension(dimNumber);
            if (dimension != null) {
                basedataEdit.setCaption(new LocaleString(dimension.getName()));
            }
        }
    }

    /**
     * Writes one grid row per condition, starting at index. The dimension cell stays editable only
     * for non-default, non-variation rows. Member text is each member's name followed by its range
     * name, joined with ";". Variation rows disable the member cell and set neither view nor
     * member text. Conditions whose dimension is not in the cache are skipped without advancing
     * the row.
     */
    private void buildNormalConditon(IModelCacheHelper modelCacheHelper, int index,
        List<VersionCopyConditionDto> copyConditionDtos) {
        for (VersionCopyConditionDto versionCopyConditionDto : copyConditionDtos) {
            Dimension dimension = modelCacheHelper.getDimension(versionCopyConditionDto.getDimNumber());
            if (dimension == null) {
                continue;
            }
            getModel().setValue(DIM, dimension.getId(), index);
            getView()
                .setEnable(
                    !CopyConstent.DEFAULT_DIM.contains(dimension.getNumber())
                        && !versionCopyConditionDto.isVariation(),
                    index, new String[] {DIM});
            List<MemberCondition> conditions = versionCopyConditionDto.getConditions();

            getModel().setValue("variation", versionCopyConditionDto.isVariation(), index);
            List<String> names = new ArrayList<>(16);
            Long viewId = versionCopyConditionDto.getViewId();
            for (MemberCondition condition : conditions) {
                // Members are looked up by number within the condition's view; members no longer
                // found are left out of the text.
                Member member = modelCacheHelper.getMember(dimension.getNumber(), viewId, condition.getNumber());
                if (member == null) {
                    continue;
                }
                RangeEnum rangeByNumber = RangeEnum.getRangeByVal(condition.getRange());
                if (rangeByNumber != null) {
                    names.add(member.getName() + rangeByNumber.getName());
                }
            }
            if (!versionCopyConditionDto.isVariation()) {
                getModel().setValue(DIMVIEW, viewId, index);
                if (CollectionUtils.isNotEmpty(names)) {
                    getModel().setValue(MEMBER, String.join(";", names), index);
                }
            } else {
                getView().setEnable(false, index, new String[] {MEMBER});
            }
            index++;
        }
    }

    /**
     * 缓存版本复制条件
     * 
     * @param versionCopyConditionDtos
     */
    private void cacheVersionCopyConditions(List<VersionCopyConditionDto> versionCopyConditionDtos) {
        if (CollectionUtils.isEmpty(versionCopyConditionDtos)) {
            getPageCache().remove("versionCopyCondition");
        }
        getPageCache().put("versionCopyCondition",
            kd.bos.login.actions.SerializationUtils.toJsonString(versionCopyConditionDtos));
    }

    /**
     * Reads back the cached conditions, or returns an empty list when nothing is cached.
     */
    private List<VersionCopyConditionDto> getVersionCopyConditionDtos() {
        String versionCopyCondition = getPageCache().get("versionCopyCondition");
        if (StringUtils.isNotEmpty(versionCopyCondition)) {
            return kd.bos.login.actions.SerializationUtils.fromJsonStringToList(versionCopyCondition,
                VersionCopyConditionDto.class);
        }
        return new ArrayList<>(16);
    }

    /**
     * 设置线索数据
     * 
     * @param dynamicObject
     * @param entname
     * @param tarTrialEnt
     * @param dimTrialTar
     * @param idpros
     */
    private void setTrail(DynamicObject dynamicObject, String entname, String tarTrialEnt, String dimTrialTar,
        String idpros) {
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entname);
        getModel().deleteEntryData(tarTrialEnt);
        //如果方案中未设置线索，则取审计维度成员
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {
            getModel().batchCreateNewEntryRow(tarTrialEnt, dynamicObjectCollection.size());
            for (int i = 0; i < dynamicObjectCollection.size(); i++) {
                getModel().setValue(dimTrialTar, dynamicObjectCollection.get(i).getLong(idpros), i);
            }
        } else {
            List<Member> trailLeafNode = getTrailLeafNode();
            if (CollectionUtils.isEmpty(trailLeafNode)) {
                return;
            }
            getModel().batchCreateNewEntryRow(tarTrialEnt, trailLeafNode.size());
            for (int i = 0; i < trailLeafNode.size(); i++) {
                Member member = trailLeafNode.get(i);
                getModel().setValue(dimTrialTar, member.getId(), i);
            }
        }
    }

    // 审计维度取数逻辑
    protected List<Member> getTrailLeafNode() {
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(getModelId());
        String businessModel = getPageCache().get("businessModel");
        List<Long> dataSetIdByBusModelIds =
            DatasetServiceHelper.getDataSetIdByBusModelIds(Collections.singleton(IDUtils.toLong(businessModel)));
        List<Member> members = new ArrayList<>();
        for (Long datasetId : dataSetIdByBusModelIds) {
            List<kd.epm.eb.common.model.Dimension> dimensions =
                DatasetServiceHelper.getInstance().listDimensionByDatasetId(datasetId);
            for (kd.epm.eb.common.model.Dimension dim : dimensions) {
                if (dim.getNumber().equals(SysDimensionEnum.AuditTrail.getNumber())) {
                    String number = dim.getNumber();
                    List<Member> dimMembers = modelCache.getMembers(dim.getViewId(), number);
                    members = dimMembers.stream().filter(x -> !x.getNumber().equals("BudgetOccupation"))
                        .collect(Collectors.toList());
                }
            }
        }
        return members;
    }

    /**
     * True only when createNewData has stored the isValidation flag.
     */
    private boolean isFromValidation() {
        String isValidation = getPageCache().get("isValidation");
        return StringUtils.isNotEmpty(isValidation);
    }

    /**
     * Returns the scheme, first from its Base64 copy in the page cache, otherwise by loading it by
     * pkid with SELECT_FILEDS and caching it. Each successful call also refreshes the
     * businessModel key that getTrailLeafNode reads. Returns null when there is no pkid or no
     * matching row.
     */
    private DynamicObject getSchemeDynamicObject() {
        String dataStr = getPageCache().get(DYNAMIC_DATA);
        if (StringUtils.isNotEmpty(dataStr)) {
            DynamicObject dynamicObject =
                (DynamicObject)kd.bos.login.actions.SerializationUtils.deSerializeFromBase64(dataStr);
            if (dynamicObject != null) {
                getPageCache().put("businessModel",
                    dynamicObject.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject;
            }
        }
        Object pkid = getView().getFormShowParameter().getCustomParam("pkid");
        if (pkid != null) {
            String s = String.valueOf(pkid);
            QFilter qFilter = new QFilter("id", "=", Long.valueOf(s));
            DynamicObject[] dynamicObject = BusinessDataServiceHelper.load("eb_versioncopyscheme",
                SELECT_FILEDS, qFilter.toArray());
            if (dynamicObject != null && dynamicObject.length > 0) {
                getPageCache().put(DYNAMIC_DATA,
                    kd.bos.login.actions.SerializationUtils.serializeToBase64(dynamicObject[0]));
                DynamicObject dynamicObject1 = dynamicObject[0];
                getPageCache().put("businessModel",
                    dynamicObject1.getDynamicObject("businessmodel").getString("id"));
                return dynamicObject1;
            }
        }
        return null;
    }

    /**
     * Decodes the Base64 memberMap into a map from dimension number to members and flattens the
     * Entity members depth-first with their children. For example, A with children B and C gives
     * [A, B, C]. Returns null when there are no entity members.
     */
    private List<Member> getEntityNumber() {
        String memberMap = (String)getView().getFormShowParameter().getCustomParam("memberMap");
        Object o = kd.bos.login.actions.SerializationUtils.deSerializeFromBase64(memberMap);
        if (o != null) {
            Map<String, List<Member>> map = (Map<String, List<Member>>)o;
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isEmpty(members)) {
                return null;
            }
            List<Member> collect = new ArrayList<>(16);
            getAllEntityNumber(collect, members);
            return collect;

        }
        return null;
    }

    /**
     * Recursion follows getChildren, so each member comes before its subtree.
     */
    private void getAllEntityNumber(List<Member> collect, List<Member> members) {
        for (Member member : members) {
            collect.add(member);
            if (CollectionUtils.isNotEmpty(member.getChildren())) {
                getAllEntityNumber(collect, member.getChildren());
            }
        }
    }

    /**
     * Collects the getAllMembers result of every Entity member into a LinkedHashSet, which keeps
     * first-seen order and drops repeats. Returns null outside validation mode or when no entity
     * is given; saveExecuteLog passes this set to buildExecuteLog.
     */
    private LinkedHashSet<Member> getMemberList() {
        String memberMap = (String)getView().getFormShowParameter().getCustomParam("memberMap");
        if (StringUtils.isNotEmpty(memberMap)) {
            Map<String, List<Member>> map = (Map<String, List<Member>>)kd.bos.login.actions.SerializationUtils.deSerializeFromBase64(memberMap);
            List<Member> members = map.get(SysDimensionEnum.Entity.getNumber());
            if (CollectionUtils.isNotEmpty(members)) {
                LinkedHashSet<Member> collect = new LinkedHashSet<>(16);
                for (Member member : members) {
                    collect.addAll(member.getAllMembers());
                }
                return collect;
            }
        }
        return null;
    }

    /**
     * Runs the checks in order before starting. First it builds the entity, then refuses if
     * another copy of the model is still running, then refuses if the target range is locked, then
     * runs check. Only after all of these may the copy begin. In validation mode a lock returns a
     * message to the parent instead of throwing.
     */
    private void start() {
        VersionCopySchemeExecuteEntity versionCopyEntity = createViewsionCopyObj();
        if (null != versionCopyEntity) {
            // 检查是否有方案执行，以及执行超时
            if (checkVersionCopyRunning(versionCopyEntity)) {
                if (isFromValidation()) {
                    getView().showTipNotification(
                        ResManager.loadKDString("组织存在正在执行的版本复制任务，请稍后重试。",
                            "VersionCopyExecutePlugin_14", "epm-eb-formplugin"));
                } else {
                    getView().showTipNotification(
                        ResManager.loadKDString("存在正在执行的版本复制任务，请稍后重试。",
                            "VersionCopyExecutePlugin_15", "epm-eb-formplugin"));
                }
                return;
            }

            Map<Long, Map<CopyConditionTypeEnum, Map<String, Set<Member>>>> datasetDimAndMem =
                getDatasetDimAndMem(getIModelCacheHelper(), versionCopyEntity, false);
            // 目标版本数据锁定，不允许执行
            boolean isLock = VersionCopyService.checkDimemsionLock(versionCopyEntity, datasetDimAndMem);
            if (isLock) {
                if (isFromValidation()) {
                    getView().returnDataToParent(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。",
                        "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
                    getView().close();
                } else {
                    throw new KDBizException(ResManager.loadKDString("方案范围内数据已被锁定，不允许进行复制。",
                        "VersionCopyExecutePlugin_26", "epm-eb-formplugin"));
                }
                return;
            }

            String msg = check(versionCopyEntity);
            if (StringUtils.isNotEmpty(msg)) {
                // FLAG_MSG leads to a confirmation; a Yes answer continues in confirmCallBack with
                // hasData true.
                if (!FLAG_MSG.equals(msg)) {
                    getView().showTipNotification(msg);
                } else {
                    getView().showConfirm(ResManager.loadKDString("目标维度组合下已存在数据，继续执行将覆盖已有数据，请确认。",
                        "VersionCopyExecutePlugin_16", "epm-eb-formplugin"), MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("copy_comfirm", this));
                }
            } else {
                // With no data in the target range there is nothing to clear, so hasData is false.
                beginExecute(versionCopyEntity, false);
            }
        }
    }

}
