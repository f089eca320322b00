/*
 * Imports dimension member mapping data from uploaded files and offers a template to download.
 * Upload and remove events keep a base64-serialized list of uploaded file URLs in the page cache
 * under file_url. The OK button starts a real-time job running JobDimMemberMappingImportTask with
 * this page's id and class name. taskImport reads that URL list, fetches each file from the
 * temporary file cache and imports it through handleInputStream. handleInputStream reports each
 * file's outcome in the errorFlag field, which taskImport reads right after every call. Lock
 * caches are then reloaded for the business models collected. Only when no file failed is
 * "success" returned to the parent and the form closed.
 */
package kd.epm.eb.formplugin.mapping;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.common.cache.control.BgLockCacheServiceHelper;
import kd.epm.eb.control.utils.BgMemMappingServiceHelper;
import kd.epm.eb.formplugin.mapping.task.JobDimMemberMappingImportTask;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class DimMappingImportPlugin extends AbstractFormPlugin implements UploadListener {
    private final static Log log = LogFactory.getLog(DimMappingImportPlugin.class);
    /**
     * Result of the latest handleInputStream call: true when importByStream reported failure.
     * Because it is shared, each file's result must be read before the next file is handled.
     */
    private boolean errorFlag = false;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The template download button starts hidden.
        this.getView().setVisible(Boolean.FALSE, "btndownload");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = (AttachmentPanel) this.getControl("attachmentpanelap");
        // Uploads and removals in the attachment panel reach afterUpload and afterRemove.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {
            asyncImport();
        } else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {

            InputStream inputStream = null;
            try {
                // Reads the template from the classpath and publishes it as a temporary cached
                // file. The client gets a download action only when a URL comes back. The stream
                // is closed in finally, and a failure to close is only logged.
                inputStream = this.getClass().getClassLoader().getResourceAsStream("whiteset/whiteset_template.xlsx");
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                        .saveAsUrl(ResManager.loadKDString("控制白名单导入模板.xlsx","DimMappingImportPlugin_1","epm-eb-formplugin"), inputStream, 10000);
                if (StringUtils.isNotEmpty(url)) {
                    IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
                    proxy.addAction("download", url);
                }

            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        log.error(e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Imports one file's content using the settings deserialized from the importMessageMap form
     * parameter. Messages are appended to errorMsg and business model ids are added to
     * bussModelIds. importByStream returns true on success, so errorFlag is set to its negation.
     * On success the value of primaryKeyValue must parse as a long.
     */
    public void handleInputStream(TempFileCacheDownloadable.Content content, StringBuilder errorMsg, Set<Long> bussModelIds) {
        Map<String, String> importMessageMap = (Map<String, String>) SerializationUtils
                .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("importMessageMap"));
        this.errorFlag = !DimMappingImportUtils.get().importByStream(this.getView(), this.getModel(), content,
                importMessageMap, errorMsg, bussModelIds);
        // 如果导入成功，则尝试清除缓存。
        if (!errorFlag) {
            BgMemMappingServiceHelper.clearCacheByMapping(Long.valueOf(importMessageMap.get("primaryKeyValue")));
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        processUpload(evt, false);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        processUpload(evt, true);
    }

    /**
     * Keeps the page-cached URL list in step with the attachment panel: each URL in the event is
     * appended on upload and removed on removal. Adding does not check for duplicates, and
     * List.remove drops only the first match. So if a URL is added twice and removed once, one
     * copy remains. The list is written back to file_url after every event.
     */
    private void processUpload(UploadEvent evt, boolean isRemove) {
        // 本次保存的url
        String urles = "";
        // 之前保存的url集合
        List<String> urls = null;
        // 获取文件返回的url
        if (this.getPageCache().get("file_url") == null) {
            urls = new ArrayList<>(16);
        } else {
            urls = (List<String>) SerializationUtils.deSerializeFromBase64(this.getPageCache().get("file_url"));
        }
        for (Object url : evt.getUrls()) {
            // 保存本次、之前所有的url
            urles = (String) ((Map) url).get("url");
            if (isRemove) {
                urls.remove(urles);
            } else {
                urls.add(urles);
            }
        }
        this.getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String keyString = e.getActionId();
        // Only the import job's callback is handled; its return data goes to ViewPluginTaskHelper
        // together with this view.
        switch (keyString) {
            case "import_closecallback":
                ViewPluginTaskHelper.callBack(e.getReturnData(), this.getView());
                break;
            default:
                break;
        }
    }

    /**
     * 实时导入
     */
    public void asyncImport() {
        // The job cannot be stopped or moved to the background, and it shows a close button.
        // viewPluginTaskParam carries this page's id and this plugin's class name, serialized to
        // base64. Closing the job form triggers import_closecallback.
        new RealTimeJobBuilder().setCanStop(false).setShowClose(true).setCanBackground(false).setJobTitle(ResManager.loadKDString("导入数据中，请勿关闭页面。","DimMappingImportPlugin_73","epm-eb-formplugin")).setTaskClassName(JobDimMemberMappingImportTask.class.getName())
                .addCustomParams("viewPluginTaskParam",
                        SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                .showForm(this, new CloseCallBack(this, "import_closecallback"));
    }

    /**
     * Runs the import over every uploaded file. A missing or empty URL list stops the import with
     * a message to upload first. Every exception, including the ones raised here, is logged and
     * rethrown as KDBizException with the same message.
     */
    public void taskImport() {
        String file_url;
        StringBuilder errorMsg;
        Set<Long> bussModelIds;
        TempFileCacheDownloadable.Content content;
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory()
                .getTempFileCache();
        try {
            file_url = this.getPageCache().get("file_url");
            if (file_url == null) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据。","DimMappingImportPlugin_0","epm-eb-formplugin"));
            }
            List<String> file_urls = (List<String>) SerializationUtils.deSerializeFromBase64(file_url);
            if (file_urls == null || file_urls.isEmpty()) {
                throw new KDBizException(ResManager.loadKDString("请先上传导入数据。","DimMappingImportPlugin_0","epm-eb-formplugin"));
            }
            boolean hsError = false;
            errorMsg = new StringBuilder();
            bussModelIds = new HashSet<>(10);
            for (String s : file_urls) {
                // The cached file is found by the configKey and id query parameters of its URL.
                // Each parameter is split at '=' into a key and a value.
                URL url = new URL(s);
                String[] reqParams = url.getQuery().split("&");
                Map<String, String> map = new HashMap<>(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                content = null;
                try {
                    content = fileCache.get(map.get("configKey"), map.get("id"));
                } catch (Exception e) {
                    log.error("import.error", e);
                    throw new KDBizException(ResManager.loadKDString("文件获取失败，可能文件过大，请重新上传。","DimMappingImportPlugin_67","epm-eb-formplugin"));
                }
                // Files that are no longer in the cache are skipped without an error.
                if (content == null) {
                    continue;
                }
                handleInputStream(content, errorMsg, bussModelIds);
                // errorFlag holds one file's result, so it is copied into hsError before the next
                // file overwrites it. One failed file, for example the second of three, keeps the
                // form open.
                if (errorFlag) {
                    hsError = true;
                }
            }

            // 刷新内存
            if (!bussModelIds.isEmpty()) {
                Map<String, String> importConfigMap = (Map<String, String>) SerializationUtils
                        .deSerializeFromBase64((String) this.getView().getFormShowParameter().getCustomParam("importMessageMap"));
                String modelIdText = importConfigMap.get("modelId");
                Long modelId = null;
                try {
                    modelId = Long.parseLong(modelIdText);
                } catch (Exception e) {
                    log.error("import.error", e);
                    throw new KDBizException(e.getMessage());
                }

                for (Long bussModelId : bussModelIds) {
                    BgLockCacheServiceHelper.reloadCache(modelId, bussModelId);
                }
            }

            // Only a run in which no file failed returns success to the parent and closes the
            // form.
            if (!hsError) {
                this.getView().setReturnData("success");
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
            // Collected messages are shown whenever there are any, whether or not the form was
            // closed.
            if (errorMsg.length() > 0) {
                this.getView().showErrorNotification(errorMsg.toString());
            }
        } catch (Exception e) {
            System.out.println(ExceptionUtils.getStackTrace(e));
            log.error("import.error", e);
            throw new KDBizException(e.getMessage());
        }
    }
}
