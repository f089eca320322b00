/*
 * Runs an Excel import of budget report data as a scheduled background task and records its
 * progress and outcome in the eb_exportfilelist import log. The public execute copies the job
 * parameters into the custom parameters of a form view and into its page cache, clamps the limits,
 * and then calls the private execute. That method creates the log row, runs ImportManager on a
 * pool thread with a time limit, and turns any failure into an error message. It then reports the
 * result map back to the scheduler and writes the final status. The getters read parameters back
 * from the form view, and getImportStreamFromCache resolves the uploaded files from the temporary
 * file cache.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.MessageHandler;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.constant.BgBaseConstant;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.common.utils.cache.Cache;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.domain.ImportBaseManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportErrorManager;
import kd.epm.eb.formplugin.report.excel.domain.ImportManager;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelFileInfo;
import kd.epm.eb.formplugin.report.excel.entity.ImportExcelResult;
import kd.epm.eb.spread.report.excel.constant.ReportImportTypeEnum;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.time.DateUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * The fields formView, pageCache, the limits, loginIp and traceId are set only in
 * execute(RequestContext, Map). Every other method depends on that call having run first.
 */
public class BgmReportImportDataTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(BgmReportImportDataTask.class);

    /**
     * Formats the timestamp that updateCache stores under the importprocess_ key.
     */
    public SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private IFormView formView;
    private IPageCache pageCache;
    // 超时时间，默认900s
    private Long timeout = 900L;
    // 导入Sheet限制，默认20
    private int maxSheetCount = 20;
    // 导入单元格数限制，默认500000
    private int maxCellCount = 500000;
    // 上次更新缓存时间，每5分钟更新
    private Date lastUpdate;
    /**
     * These hold the login IP and trace id that the worker thread copies into its own
     * RequestContext, so its logs carry the caller's values.
     */
    private String loginIp="";
    private String traceId="";

    /**
     * Returning null means the task registers no message handler with the scheduler.
     */
    @Override
    public MessageHandler getMessageHandle() {
        return null;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        // A null map ends the task at once, with no log row, progress report or result data.
        if (map == null) {
            return;
        }
        // The form view only carries parameters. Each map entry is stored as a custom parameter
        // under the same key, and the private getters read it back from there.
        POIExportCommand poiExportCommand = new POIExportCommand();
        IFormView view = poiExportCommand.initFormView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // 导入参数
        formShowParameter.setCustomParam("importType", map.get("importType"));
        formShowParameter.setCustomParam("currentEntityId", map.get("currentEntityId"));
        formShowParameter.setCustomParam("currentPeriodId", map.get("currentPeriodId"));
        formShowParameter.setCustomParam("currentVersionId", map.get("currentVersionId"));
        formShowParameter.setCustomParam("currentDataTypeId", map.get("currentDataTypeId"));
        formShowParameter.setCustomParam("modelId", map.get("modelId"));
        formShowParameter.setCustomParam("bizRange", map.get("bizRange"));
        formShowParameter.setCustomParam("schemeId", map.get("schemeId"));
        formShowParameter.setCustomParam("currentTemplateNumber", map.get("currentTemplateNumber"));
        formShowParameter.setCustomParam("currentDataUnit", map.get("currentDataUnit"));
        formShowParameter.setCustomParam("current_taskp", map.get("current_taskp"));
        formShowParameter.setCustomParam("current_task", map.get("current_task"));
        formShowParameter.setCustomParam("filterCache", map.get("filterCache"));
        formShowParameter.setCustomParam("userRole",map.get("userRole"));
        formShowParameter.setCustomParam("currentEntityViewId", map.get("currentEntityViewId"));
        formShowParameter.setCustomParam("defaultPageDimMap", map.get("defaultPageDimMap"));
        formShowParameter.setCustomParam("processtype", map.get("processtype"));
        formShowParameter.setCustomParam("processId", map.get("processId"));
        formShowParameter.setCustomParam("taskprocessId", map.get("taskprocessId"));
        formShowParameter.setCustomParam("importDataType", map.get("importDataType"));
        formShowParameter.setCustomParam("importSource", map.get("importSource"));
        formShowParameter.setCustomParam("sysCurVarMemberMap", map.get("sysCurVarMemberMap"));

        view.cacheFormShowParameter();
        this.formView = view;
        this.pageCache = view.getPageCache();

        // The fileUrl entry is a JSON list of temp-file download URLs, which
        // getImportStreamFromCache parses later.
        this.pageCache.put("fileUrl", (String) map.get("fileUrl"));
        Object timeout = map.get("timeout");
        if (timeout != null) {
            // The value is in seconds and is capped at 21600, which is six hours. For example,
            // "30000" becomes 21600 and "600" stays 600. Math.min sets only an upper bound, and a
            // non-numeric value throws NumberFormatException before any import work starts.
            this.timeout = Math.min(Long.parseLong(timeout.toString()), 21600L);
        }
        Object maxsheet = map.get("maxsheet");
        if (maxsheet != null) {
            // The caller may lower or raise the sheet limit, but never above 100. For example,
            // "150" becomes 100.
            this.maxSheetCount = Math.min(Integer.parseInt(maxsheet.toString()), 100);
        }
        Object maxcell = map.get("maxcell");
        if (maxcell != null) {
            // The cell limit is capped at 5,000,000, so "8000000" becomes 5000000 while the
            // default stays 500000.
            this.maxCellCount = Math.min(Integer.parseInt(maxcell.toString()), 5000000);
        }

        // 记录导入来源及日志追踪id
        loginIp = map.get("loginIP")==null? RequestContext.get().getLoginIP():map.get("loginIP")+"";
        // If the map carries no loginIP or traceId, the values come from the scheduler thread's
        // current RequestContext.
        traceId = map.get("traceId")==null? RequestContext.get().getTraceId():map.get("traceId")+"";

        // 执行导入逻辑
        this.execute();
    }

    /**
     * Creates the import log row with the IMPORT_ING status and file type '2'. It stores the saved
     * id in the page cache as errorFileId, which updatePercent, updateCache,
     * getImportStreamFromCache and the final status update all use to find the row.
     */
    private void saveImportLogEntry() {
        DynamicObject dy = BusinessDataServiceHelper.newDynamicObject("eb_exportfilelist");
        String fileName = ResManager.loadKDString("导入日志","BgmReportImportDataTask_2", "epm-eb-formplugin", new Object[0]);
        dy.set("model", getModelId());
        dy.set("fileName", fileName);
        dy.set("creater", UserUtils.getUserId());
        dy.set("createdate", TimeServiceHelper.now());
        dy.set("downloadcount", 0);
        dy.set("status", ExportFileStatusEnum.IMPORT_ING.getIndex());
        dy.set("filetype", '2');
        dy.set("modifier", UserUtils.getUserId());
        dy.set("modifydate", TimeServiceHelper.now());
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{dy});
        pageCache.put("errorFileId", ((DynamicObject)save[0]).getString("id"));
    }

    /**
     * Sends progress to the scheduler, with a message only when one is given, and refreshes the
     * cache heartbeat. For progress below 100 it also writes the percentage, such as "40%", to the
     * log row.
     */
    public void updatePercent(int process, String message, Map<String, Object> customData) {
        if (StringUtils.isNotEmpty(message)) {
            this.feedbackProgress(process, message, customData);
        } else {
            this.feedbackProgress(process);
        }
        // 更新缓存
        updateCache();

        String exportFileId = formView.getPageCache().get("errorFileId");
        // A value of 100 is skipped here because the private execute writes the closing state of
        // the row itself, including the failure status and error message.
        if (StringUtils.isNotBlank(exportFileId) && process != 100) {
            DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?",
                    new Object[]{TimeServiceHelper.now(), process + "%", IDUtils.toLong(exportFileId)});
        }
    }

    /**
     * Refreshes the importprocess_<errorFileId> cache entry, which lives for two days, with the
     * current time. The first call always writes. Later calls write only when more than five
     * minutes have passed since the last write, which limits cache traffic when progress is
     * reported often.
     */
    private void updateCache() {
        String exportFileId = formView.getPageCache().get("errorFileId");
        if (lastUpdate == null) {
            lastUpdate = TimeServiceHelper.now();
            Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
        } else {
            // For example, with lastUpdate at 10:00, a call at 10:04 writes nothing, while a call
            // at 10:06 writes and moves lastUpdate to 10:06.
            Date temp = DateUtils.addMinutes(lastUpdate, 5);
            Date now = TimeServiceHelper.now();
            if (temp.compareTo(now) < 0) {
                Cache.get().set("importprocess_" + exportFileId, simpleDateFormat.format(TimeServiceHelper.now()), 2, TimeUnit.DAYS);
                this.lastUpdate = now;
            }
        }
    }

    public static ReentrantLock reentrantLock = new ReentrantLock(true);
    /**
     * Runs the whole import. It creates the log row, runs the import on the pool with the timeout
     * and collects the result map. It then reports that map and finishes the log row. Whatever
     * happens, the scheduler gets custom data and a progress of 100, and the cache heartbeat is
     * removed.
     */
    private void execute() {
    	Map<String, Object> returnDataMap = new HashMap<>(16);
        boolean isSuccess = true;
        try{
        	// The log row has to exist before any progress is reported, since every later step
        	// finds it through errorFileId.
        	saveImportLogEntry();

        	updatePercent(0, ResManager.loadKDString("任务执行中，请耐心等待。","BgmReportImportDataTask_0", "epm-eb-formplugin", new Object[0]), null);

        	Date now = TimeServiceHelper.now();
        	// The import runs on a separate pool so this thread can give up after the timeout. The
        	// worker returns an ImportExcelResult in every case instead of throwing checked
        	// failures.
        	Future<?> submit = EpmThreadPools.importDataThreadPool.submit(() -> {
                // Pool threads do not inherit this thread's context, so the caller's IP and trace
                // id are set again here.
                RequestContext.getOrCreate().setLoginIP(loginIp);
                RequestContext.getOrCreate().setTraceId(traceId);

                try{
                    log.info(   "---importdata ip:"+ loginIp);
                    log.info("---importdata traceId:"+traceId);
                    return handleImportData();
                } catch (Exception e) {
                    ImportExcelResult result = new ImportExcelResult();
                    result.setCode("exception");
                    result.setData(e);
                    return result;
                }
            });
            try {
                // The get call waits at most timeout seconds. A wrapped Error reaches the outer
                // catch as an ExecutionException, whose message is the cause's text, for example
                // "java.lang.OutOfMemoryError: Java heap space".
                ImportExcelResult importExcelResult = (ImportExcelResult) submit.get(timeout, TimeUnit.SECONDS);
                if (importExcelResult.getData() instanceof Exception) {
                    // An IOException from the import is reported to the user as a wrong file
                    // format rather than with its own text.
                    if (importExcelResult.getData() instanceof IOException) {
                        throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请上传excel文件。", "BgmReportImportDataPlugin_51", "epm-eb-formplugin"));
                    }
                    throw (Exception) importExcelResult.getData();
                }
                if (importExcelResult.getData() instanceof Map) {
                    returnDataMap = (Map<String, Object>)importExcelResult.getData();
                }
            } catch (TimeoutException e) {
                // Cancelling with true interrupts the worker thread, so a late result is never
                // used. The thrown KDBizException then drives the failure path below.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("导入数据超时，请重试。","BgmReportImportDataPlugin_002", "epm-eb-formplugin"));
            }
        	log.info("---导入数据耗费：" + (TimeServiceHelper.now().getTime() - now.getTime()));
        }catch (Exception e){
        	isSuccess = false;
        	//记录异常日志
            log.error(e);
            returnDataMap.put("success",false);
            String message = e.getMessage();
            // A message containing "Java heap space" is replaced with the localized out-of-memory
            // text. This covers an OutOfMemoryError in the worker that arrives wrapped as an
            // ExecutionException.
            if(StringUtils.isNotEmpty(message) && message.contains("Java heap space")){
                message = ResManager.loadKDString("操作失败：内存溢出，请检查配置。","BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]);
            }
            else if(StringUtils.isEmpty(message)){
                // 可能没有错误提示
                message = ResManager.loadResFormat("导入失败，请联系管理员：%1。","BgmReportImportDataTask_5", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()});
            }
            // The error file URL and id are read from the page cache, so the user can still reach
            // the log row after a failure.
            returnDataMap.put("errorMessage",message);
            returnDataMap.put("errorFileUrl",pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId",pageCache.get("errorFileId"));
        }
        catch (java.lang.OutOfMemoryError error){
            // This branch covers an OutOfMemoryError raised on this thread itself, which the
            // Exception branch cannot catch because it is an Error.
            log.error(error);
            isSuccess = false;
            returnDataMap.put("success",false);
            returnDataMap.put("errorMessage",ResManager.loadKDString("操作失败：内存溢出，请检查配置。","BgmReportImportDataTask_3", "epm-eb-formplugin", new Object[0]));
            returnDataMap.put("errorFileUrl",pageCache.get("errorFileUrl"));
            returnDataMap.put("errorFileId",pageCache.get("errorFileId"));
        }
        // The import itself can report failure without throwing, by putting success=false in its
        // result map. That also marks the run as failed.
        Object success = returnDataMap.get("success");
        if(success instanceof Boolean){
            if(!(Boolean) success){
                isSuccess = false;
            }
        }

        // The result map reaches the scheduler before the final progress of 100 is sent.
        this.feedbackCustomdata(returnDataMap);

        updatePercent(100, ResManager.loadKDString("执行完成", "BgmReportImportDataTask_1", "epm-eb-formplugin", new Object[0]), null);

        String exportFileId = formView.getPageCache().get("errorFileId");
        if (StringUtils.isNotEmpty(exportFileId)) {
        	String errorMessage = "";
        	if(returnDataMap.get("errorMessage")!=null) {
        		errorMessage = returnDataMap.get("errorMessage").toString();
        		// The error message is cut to its first 2000 characters before it is stored. For
        		// example, a 2500-character message keeps characters 0 to 1999.
        		if(errorMessage.length()>2000)
        			errorMessage = errorMessage.substring(0,2000);
        	}
        	// A failed run sets the IMPORT_FAIL status and the error message on the row. A
        	// successful run only sets the progress to "100%", and this method leaves the status
        	// unchanged.
        	if(!isSuccess) {
        		DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fstatus = ? ,ferrormsg = ? where fid = ?",
        				new Object[]{TimeServiceHelper.now(), ExportFileStatusEnum.IMPORT_FAIL.getIndex(), errorMessage, IDUtils.toLong(exportFileId)});
        	}
        	else {
        		DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set fmodifydate = ? ,fprogress = ?  where fid = ?",
        				new Object[]{TimeServiceHelper.now(), "100%", IDUtils.toLong(exportFileId)});
        	}
            // The heartbeat entry is dropped once the row holds the final state.
            Cache.get().remove("importprocess_" + exportFileId);
        }
    }

    /**
     * 导入类型，默认批量导入
     */
    private ReportImportTypeEnum getImportType() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importType = formShowParameter.getCustomParam("importType");
        if (importType == null) {
            return ReportImportTypeEnum.IMPORT_BATCH;
        }
        // The parameter holds a ReportImportTypeEnum serialized as Base64 text, which is decoded
        // here. A missing parameter means a batch import.
        return (ReportImportTypeEnum) SerializationUtils.deSerializeFromBase64(importType.toString());
    }

    /**
     * 获取当前选中的组织维度
     */
    private Long getCurrentEntityId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentEntityId = formShowParameter.getCustomParam("currentEntityId");
        // IDUtils converts the raw custom parameter into a Long id.
        return IDUtils.toLong(currentEntityId);
    }

    private Long getCurrentPeriodId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentPeriodId = formShowParameter.getCustomParam("currentPeriodId");
        return IDUtils.toLong(currentPeriodId);
    }

    /**
     * 获取当前选中的版本维度
     */
    private Long getCurrentVersionId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentVersionId = formShowParameter.getCustomParam("currentVersionId");
        return IDUtils.toLong(currentVersionId);
    }

    /**
     * 获取当前选中的数据类型维度
     */
    private Long getCurrentDataTypeId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataTypeId = formShowParameter.getCustomParam("currentDataTypeId");
        return IDUtils.toLong(currentDataTypeId);
    }

    /**
     * The value 0 means "not resolved yet", so getModelId keeps reading the parameter until it
     * finds a non-zero id.
     */
    private Long modelId = 0L;

    public Long getModelId() {
        // Once a non-zero id has been read it is reused, and later changes to the parameter are
        // ignored.
        if (modelId != 0L){
            return modelId;
        }
        Object modelId = formView.getFormShowParameter().getCustomParam("modelId");
        if (modelId != null) {
            String temp = modelId.toString();
            // An empty string or "0" leaves the field at 0, so the method returns 0 and the next
            // call reads the parameter again.
            if (StringUtils.isNotEmpty(temp) && !"0".equals(temp))
                this.modelId = Long.valueOf(temp);
        }
        return this.modelId;
    }

    private Long getSchemeBizRange() {
        // A missing bizRange becomes 0 rather than going through IDUtils.
        Object bizRange = formView.getFormShowParameter().getCustomParam("bizRange");
        if (bizRange == null) {
            return 0L;
        }
        return IDUtils.toLong(bizRange);
    }

    private Long getSchemeId() {
        Object schemeId = formView.getFormShowParameter().getCustomParam("schemeId");
        if (schemeId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeId);
    }

    private Long getSchemeAssignId() {
        // A missing schemeAssignId becomes 0.
        Object schemeAssignId = formView.getFormShowParameter().getCustomParam("schemeAssignId");
        if (schemeAssignId == null) {
            return 0L;
        }
        return IDUtils.toLong(schemeAssignId);
    }

    /**
     * Rebuilds the map from each dimension key to its member conditions out of the JSON text in
     * sysCurVarMemberMap. A missing parameter gives an empty map.
     */
    private Map<String, List<MemberCondition>> getSysCurVarMember() {
        Object sysCurVarMemberMap = formView.getFormShowParameter().getCustomParam("sysCurVarMemberMap");
        if (sysCurVarMemberMap == null) {
            return new HashMap<>(16);
        }
        Map<String, List<MemberCondition>> result = new HashMap<>(16);
        JSONObject jsonObject = JSON.parseObject(sysCurVarMemberMap.toString());
        for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            // Only array values are kept. For example, {"A":[{...},{...}],"B":"x"} gives A with
            // two MemberCondition entries and drops B.
            if (entry.getValue() instanceof JSONArray) {
                JSONArray jsonArray = (JSONArray) entry.getValue();
                List<MemberCondition> memberConditions = new ArrayList<>(jsonArray.size());
                for (Object obj : jsonArray) {
                    // Each array element is treated as a JSON object and converted field by field
                    // into a MemberCondition.
                    memberConditions.add(((JSONObject) obj).toJavaObject(MemberCondition.class));
                }
                result.put(entry.getKey(), memberConditions);
            }
        }
        return result;
    }


    private ImportManager initImportManager() {
        // Java evaluates arguments from left to right, so the uploaded files are resolved before
        // the base manager is built. A missing or unparsable upload therefore fails before any
        // model cache is loaded.
        return new ImportManager(this.getImportStreamFromCache(pageCache), initImportBaseManager());
    }

    /**
     * Gathers every parameter, the limits and this task into one ImportBaseManager, which
     * ImportManager then uses.
     */
    private ImportBaseManager initImportBaseManager() {
        ImportBaseManager importBaseManager = new ImportBaseManager();
        importBaseManager.setImportErrorManager(new ImportErrorManager());
        importBaseManager.setImportTypeEnum(this.getImportType());
        importBaseManager.setFormView(formView);
        importBaseManager.setCurrentPeriodId(getCurrentPeriodId());
        importBaseManager.setCurrentDataTypeId(getCurrentDataTypeId());
        importBaseManager.setCurrentVersionId(getCurrentVersionId());
        importBaseManager.setCurrentEntityId(getCurrentEntityId());
        importBaseManager.setCurrentEntityViewId(getCurrentEntityViewId());
        importBaseManager.setModelId(getModelId());
        importBaseManager.setCurrentReportProcessId(getProcessId());
        importBaseManager.setTaskProcessId(getTaskProcessId());
        importBaseManager.setCurrentTemplateNumber(this.getCurrentTemplateNumber());
        importBaseManager.setCurrentDataUnit(this.getCurrentDataUnit());
        // This reads the modelId field, not the getter. It depends on getModelId having already
        // filled that field, which saveImportLogEntry and the setModelId line above both do.
        importBaseManager.setModelCacheHelper(this.getModelCacheHelper(modelId));
        importBaseManager.setSchemeId(getSchemeId());
        importBaseManager.setSchemeAssignId(getSchemeAssignId());
        importBaseManager.setSchemeBizRange(getSchemeBizRange());
        importBaseManager.setProcessType(getProcessType());
        // Passing this task gives the import code access to its public methods, such as
        // updatePercent and feedBackProgress.
        importBaseManager.setBgmReportImportDataTask(this);
        importBaseManager.setMaxSheetCount(this.maxSheetCount);
        importBaseManager.setMaxCellCount(this.maxCellCount);
        importBaseManager.setImportDataTypeEnum(this.getImportDataTypeEnum());
        importBaseManager.setImportSource(getImportSource());
        importBaseManager.setSysCurVarMember(getSysCurVarMember());
        return importBaseManager;
    }


    private ImportExcelResult handleImportData() {
        // 初始化操作类
        log.info("begin importData,traceId:"+RequestContext.get().getTraceId());
        ImportManager importManager = initImportManager();
        return importManager.execute();
    }

    private ImportDataTypeEnum getImportDataTypeEnum() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importDataType = formShowParameter.getCustomParam("importDataType");
        if (importDataType==null){
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        }
        // A code that getEnumByCode does not recognize falls back to value_cover_import, the same
        // as a missing parameter.
        ImportDataTypeEnum importDataTypeEnum = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
        if (importDataTypeEnum==null){
            return ImportDataTypeEnum.value_cover_import;
        }
        return importDataTypeEnum;
    }

    private IModelCacheHelper modelCacheHelper1 = null;
    /**
     * The helper is created on the first call and then reused, so any modelId passed to a later
     * call is ignored.
     */
    private IModelCacheHelper getModelCacheHelper(Long modelId){
        if (modelCacheHelper1 == null) {
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            this.modelCacheHelper1 = modelCacheHelper;
        }
        return this.modelCacheHelper1;
    }


    /**
     * 报表主键:number
     */
    private String getCurrentTemplateNumber() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentTemplateNumber = formShowParameter.getCustomParam("currentTemplateNumber");
        if (currentTemplateNumber == null) {
            return "";
        }
        return currentTemplateNumber.toString();
    }

    /**
     * 获得当前数据单位
     */
    private String getCurrentDataUnit() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object currentDataUnit = formShowParameter.getCustomParam("currentDataUnit");
        if (currentDataUnit == null) {
            return "";
        }
        return currentDataUnit.toString();
    }

    private Long getCurrentEntityViewId() {
        return IDUtils.toLong(formView.getFormShowParameter().getCustomParam("currentEntityViewId"));
    }

    private String getProcessType() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processtype = formShowParameter.getCustomParam("processtype");
        // A missing processtype or importSource gives an empty string rather than null.
        return processtype == null ? "" : processtype.toString();
    }

    private Long getProcessId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object processId = formShowParameter.getCustomParam("processId");
        return IDUtils.toLong(processId);
    }

    private Long getTaskProcessId() {
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object taskprocessId = formShowParameter.getCustomParam("taskprocessId");
        return IDUtils.toLong(taskprocessId);
    }

    private String getImportSource(){
        FormShowParameter formShowParameter = formView.getFormShowParameter();
        Object importSource = formShowParameter.getCustomParam("importSource");
        return importSource == null ? "" : importSource.toString();
    }

    /**
     * 获取上传的文件解析后的io流数据
     */
    public List<ImportExcelFileInfo> getImportStreamFromCache(IPageCache pageCache) {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        String fileUrl = pageCache.get("fileUrl");
        List<ImportExcelFileInfo> result = new ArrayList<>(16);
        if (fileUrl != null) {
            // The value in the page cache is a JSON array of URL strings. An empty array returns
            // an empty list at once.
            List<String> urls = SerializationUtils.fromJsonString(fileUrl, List.class);
            if (CollectionUtils.isEmpty(urls)){
                return result;
            }
            try {
                InputStream inputStream;
                Set<String> fileNames = new HashSet<>(16);
                int index = 0;
                for (String url : urls) {
                    // The cache key is carried in the URL's query string. The query is split on
                    // "&" and each pair on "=", so for example "configKey=k&id=5" gives configKey
                    // "k" and id "5".
                    String[] reqParams = new URL(url).getQuery().split("&");
                    Map<String, String> map = new HashMap<>(16);
                    for (String param : reqParams) {
                        String[] p = param.split("=");
                        map.put(p[0], p[1]);
                    }
                    // The configKey and id parameters together locate the uploaded content in the
                    // temp file cache.
                    TempFileCacheDownloadable.Content content = fileCache.get(map.get("configKey"), map.get("id"));
                    inputStream = content.getInputStream();
                    ImportExcelFileInfo importExcelFileInfo = new ImportExcelFileInfo();
                    String filename = content.getFilename();
                    // 重名文件追加序号
                    if (fileNames.contains(content.getFilename())){
                        importExcelFileInfo.setFileName(filename + "_" + index);
                    }else {
                        importExcelFileInfo.setFileName(filename);
                        fileNames.add(filename);
                    }
                    importExcelFileInfo.setInputStream(inputStream);
                    importExcelFileInfo.setLength(content.getLength());
                    result.add(importExcelFileInfo);
                    // The index counts every URL, so the suffix is the file's zero-based position
                    // in the list.
                    index++;
                }
            } catch (MalformedURLException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadKDString("上传文件解析失败。","BgmReportImportDataPlugin_52", "epm-eb-formplugin"));
            }
        }
        // 检查是否上传了文件
        if (result.size() == 0) {
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。","BgmReportImportDataPlugin_53", "epm-eb-formplugin"));
        }
        else if(result.size() == 1) {
            // Only a single-file import names the log row after its file. With several files the
            // row keeps the default log name.
            String exportFileId = pageCache.get("errorFileId");
            if (StringUtils.isNotBlank(exportFileId)) {
                DB.update(BgBaseConstant.epm, "update t_eb_exportfilelist set ffilename = ? where fid = ?",
                        new Object[]{result.get(0).getFileName(), IDUtils.toLong(exportFileId)});
            }
        }
        return result;
    }

    /**
     * Forwards a bare progress value to the scheduler, without the cache heartbeat and log row
     * update that updatePercent performs.
     */
    public void feedBackProgress(int progress) {
        this.feedbackProgress(progress);
    }

}
