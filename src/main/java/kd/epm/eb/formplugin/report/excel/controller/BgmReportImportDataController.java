/*
 * Builds the background job form that imports report data from an uploaded file, through a single
 * shared instance. getJobFormInfo resolves the import type, falling back to cover import, and
 * writes an operation log with it. It then fills a job that names the import task class, taking
 * the caller's customParams plus the file URL, page ids, form config and request trace data as its
 * parameters. It wraps that job in a form that can run in the background.
 */
package kd.epm.eb.formplugin.report.excel.controller;

import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.form.FormConfig;
import kd.bos.form.IFormView;
import kd.bos.lang.Lang;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.report.excel.constants.ImportDataTypeEnum;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.UserUtils;

public class BgmReportImportDataController {

    private static final Log log = LogFactory.getLog(BgmReportImportDataController.class);

    /**
     * The holder class creates the single instance when getInstance is first called; JVM class
     * initialisation makes that creation thread-safe.
     */
    private static class InnerClass {
        private final static BgmReportImportDataController INSTANCE = new BgmReportImportDataController();
    }

    public static BgmReportImportDataController getInstance() {
        return InnerClass.INSTANCE;
    }

    private BgmReportImportDataController() {
    }

    /**
     * params must hold a mutable map under "customParams". That map is changed in place and
     * becomes the job's parameters, so the caller sees the added keys.
     */
    public JobFormInfo getJobFormInfo(Map<String, Object> params, IFormView formView, Long modelId) {
        log.info("begin getJobFormInfo.");
        Map<String, Object> customParams = (Map<String, Object>) params.get("customParams");
        ImportDataTypeEnum importDataTypeEnum = getImportDataTypeEnum(customParams);
        // The operation log is written when the form is built, regardless of how the job later
        // ends.
        writeHandleLog(importDataTypeEnum);
        JobInfo jobInfo = new JobInfo();
        jobInfo.setRunByLang(Lang.get());
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(modelId, "epm_model");
        String mainTitle = ResManager.loadKDString("导入数据", "ReportPreparationListPlugin_excel_03", "epm-eb-formplugin");
        Object model = dynamicObject.get("name");
        // The job name combines the localized "import data" title with the model's name.
        String name = ResManager.loadResFormat("%1-体系：%2", "BgmReportImportDataPlugin_56", "epm-eb-formplugin", mainTitle, model);
        jobInfo.setTaskClassname("kd.epm.eb.formplugin.report.excel.controller.BgmReportImportDataTask");
        jobInfo.setName(name);
        // A random id is generated per call and kept in the page cache under "taskId" for this
        // page.
        jobInfo.setId(UUID.randomUUID().toString());
        formView.getPageCache().put("taskId", jobInfo.getId());
        jobInfo.setCanStop(true);
        jobInfo.setCaption(name);
        jobInfo.setFailNotify(true);
        // The job itself times out after 5 minutes (300000 ms), while the job form below allows
        // 1200000 ms, which is 20 minutes.
        jobInfo.setTimeout(5 * 60 * 1000);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setRunByUserId(UserUtils.getUserId());
        jobInfo.setAppId(formView.getFormShowParameter().getServiceAppId());
        customParams.put("fileUrl", params.get("fileUrl"));
        customParams.put("pageId", formView.getPageId());
        customParams.put("appId", formView.getFormShowParameter().getServiceAppId());
        FormConfig formConfig = formView.getFormShowParameter().getFormConfig();
        customParams.put("formConfig", formConfig.getEntityTypeId());
        customParams.put("parentPageId", formView.getFormShowParameter().getPageId());
        customParams.put("rootPageId", formView.getFormShowParameter().getRootPageId());
        // Login IP and trace id are read from the current request context and passed in the job
        // parameters.
        String loginIP = RequestContext.getOrCreate().getLoginIP();
        String traceId = RequestContext.getOrCreate().getTraceId();
        customParams.put("loginIP", loginIP);
        customParams.put("traceId", traceId);
        jobInfo.setParams(customParams);
        // The job is given both to the constructor and to setJobInfo.
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setJobInfo(jobInfo);
        jobFormInfo.setCanBackground(true);
        jobFormInfo.setTimeout(1200000);
        jobFormInfo.setClickClassName("kd.epm.eb.formplugin.report.excel.controller.ReportExportTaskClick");
        jobFormInfo.setParentPageId(formView.getFormShowParameter().getPageId());
        jobFormInfo.setRootPageId(formView.getFormShowParameter().getRootPageId());
        log.info("end getJobFormInfo.");
        return jobFormInfo;
    }

    /**
     * A missing or unrecognised code falls back to value_cover_import, so an unknown code string
     * imports as a cover import.
     */
    private ImportDataTypeEnum getImportDataTypeEnum(Map<String, Object> customParams) {
        Object importDataType = customParams.get("importDataType");
        if (importDataType == null) {
            log.info("importDataType is null.");
            return ImportDataTypeEnum.value_cover_import;
        }
        ImportDataTypeEnum enumByCode = ImportDataTypeEnum.getEnumByCode(importDataType.toString());
        if (enumByCode == null) {
            return ImportDataTypeEnum.value_cover_import;
        }
        return enumByCode;
    }

    /**
     * The log detail fills its %1$s placeholder with the import type's description.
     */
    private void writeHandleLog(ImportDataTypeEnum importDataTypeEnum) {
        MultiLangEnumBridge mle = new MultiLangEnumBridge("导入数据",
                "BgmReportImportDataTask_005_01", "epm-eb-formplugin");
        MultiLangEnumBridge mle_detail = new MultiLangEnumBridge("导入数据，%1$s。", "BgmReportImportDataTask_005", "epm-eb-formplugin");
        AppLogInfo logInfo = OperationLogUtil.buildLogInfo(ApplicationTypeEnum.BGM.getAppnum(),
                "bgm_importdata", null, "import", mle, mle_detail, new String[]{importDataTypeEnum.getDesc()});
        OperationLogUtil.log(logInfo);
    }
}
