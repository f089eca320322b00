/*
 * Runs one queued report export job. Constructing the consumer records the job's data requests in
 * the helper's cache, keyed by the current user and model. Running it executes a POIExportCommand
 * on a separate thread pool and waits up to the request's timeout. Any failure is logged and
 * written to the export log as a failed status, with a message ending in the trace id. Once
 * doExport passes its early checks, the job's cache entry is removed whether the export succeeds
 * or fails.
 */
package kd.epm.eb.formplugin.report.excel.mq.consumer;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.trace.util.TraceIdUtil;
import kd.epm.eb.common.enums.status.ExportFileStatusEnum;
import kd.epm.eb.common.thread.EpmThreadPools;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.formplugin.report.excel.command.POIExportCommand;
import kd.epm.eb.formplugin.report.excel.helper.ReportExportJobCacheHelper;
import kd.epm.eb.formplugin.report.excel.service.ExportLogService;
import kd.epm.eb.spread.report.excel.entity.request.ReportExportTaskRequest;

public class ReportExportConsumer implements Runnable{

    private static final Log log= LogFactory.getLog(ReportExportConsumer.class);

    private ReportExportTaskRequest reportExportTaskRequest = null;

    public ReportExportTaskRequest getReportExportTaskRequest() {
        return reportExportTaskRequest;
    }

    /**
     * A null request leaves the field null, which makes doExport a no-op; a job without data
     * requests is neither cached nor exported.
     */
    public ReportExportConsumer(ReportExportTaskRequest reportExportTaskRequest){

        if(reportExportTaskRequest == null){
            return;
        }
        this.reportExportTaskRequest = reportExportTaskRequest;
        if(CollectionUtils.isNotEmpty(this.reportExportTaskRequest.getExportDataRequests())){
            ReportExportJobCacheHelper.cache(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(this.reportExportTaskRequest.getModelId()),this.reportExportTaskRequest);
        }
    }

    @Override
    public void run() {
        doExport();
    }

    public void doExport(){
        if(reportExportTaskRequest == null){
            return;
        }
        if(CollectionUtils.isEmpty(reportExportTaskRequest.getExportDataRequests())){
            return;
        }
        // The trace id is read from the calling thread's context and passed to the worker, which
        // sets it on its own thread before executing the command.
        String traceId = RequestContext.get().getTraceId();
        try {
            log.info("reportExport:traceId:"+traceId);
            log.info("reportExport:tenantId:"+RequestContext.get().getTenantId());
            log.info("reportExport:userName:"+RequestContext.get().getUserName());
            POIExportCommand poiExportCommand = new POIExportCommand(reportExportTaskRequest);
            poiExportCommand.setReqTraceId(traceId);
            Future<?> submit = null;
            try {
                submit = EpmThreadPools.exportConsumerExecuteThreadPool.submit(new ExportRunnable(traceId,poiExportCommand));
                // Blocks for at most getExportTimeout seconds, so a zero timeout fails unless the
                // task has already finished. Exceptions thrown by the command arrive here as the
                // cause of an ExecutionException.
                submit.get(reportExportTaskRequest.getExportTimeout(),TimeUnit.SECONDS);
            }catch (TimeoutException e){
                // Cancels with interruption, then raises the timeout as a business exception that
                // the outer catch turns into a failed status.
                submit.cancel(true);
                throw new KDBizException(ResManager.loadKDString("\u5bfc\u51fa\u8d85\u65f6\uff0c\u8bf7\u91cd\u8bd5\u3002", "POIExportCommand_002", "epm-eb-formplugin"));
            }
        } catch (Exception e) {
            log.info("ReportExportConsumer reportExportTaskRequest:"+ SerializationUtils.toJsonString(reportExportTaskRequest));
            log.error(e.getMessage(),e);
            // The detail text is chosen in this order: the message of a KDBizException cause, such
            // as one wrapped by ExecutionException; "Timeout Interrupted" when this thread was
            // interrupted; otherwise the exception's own message. The trace id is appended after a
            // comma.
            String exceptionInfo = ResManager.loadResFormat("\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u8054\u7cfb\u7ba1\u7406\u5458\u5904\u7406\uff1a%1\u3002",
                    "POIExportCommand_02", "epm-eb-formplugin", 
                    new Object[]{((e.getCause() instanceof KDBizException) ? e.getCause().getMessage() :
                            (e instanceof InterruptedException) ? "Timeout Interrupted" : e.getMessage()) + ", " + traceId});

            log.info("--export consumer doExport update failed");
            ExportLogService.getInstance().updateExportFileStatus(reportExportTaskRequest.getExportLogId() + "" ,
                    null,ExportFileStatusEnum.EXPORT_FAIL.getIndex(), exceptionInfo);
        }finally {
            // Runs on success and on failure alike, dropping the in-flight record the constructor
            // added; the key is recomputed from the current request context.
            ReportExportJobCacheHelper.remove(ReportExportJobCacheHelper.getReportExportJobInfoCacheKey(reportExportTaskRequest.getModelId()),reportExportTaskRequest);
        }
    }

    /**
     * Sets the originating request's trace id on the pool thread before executing the command.
     */
    static class ExportRunnable implements Runnable {
        private final String traceId;
        private final POIExportCommand poiExportCommand;

        public ExportRunnable(final String traceId, final POIExportCommand poiExportCommand) {
            this.traceId = traceId;
            this.poiExportCommand = poiExportCommand;
        }

        @Override
        public void run() {
            TraceIdUtil.setCurrentTraceId(traceId);
            poiExportCommand.execute();
        }
    }
}
