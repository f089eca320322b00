/*
 * Collects the attachments filed against one model's report processes. It either packs the file
 * contents into a zip stream or records them as named download links on per-key download
 * parameters. For each key of attachmentMap, writeAttachment queries that key's process ids in
 * batches, resolves each attachment's stored path and gives it a name that is unique within the
 * key. Whether downloadParamMap is null decides which output is used.
 */
package kd.epm.eb.formplugin.rpa.export;

import com.google.common.collect.Lists;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqAttachment;
import kd.epm.eb.formplugin.regularreport.helper.dto.JqDownloadParam;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.spread.utils.AttachmentHelper;

public class RpaAttachmentHelper {
    private static final Log log = LogFactory.getLog(RpaAttachmentHelper.class);
    /**
     * Folder key under which every attachment link is filed in a JqDownloadParam's attachment map.
     */
    public static final String ATTACHMENT_PATH = "FBWD";

    /**
     * Any exception in the loop is caught and only logged. A single failing query, decode or
     * download therefore skips all remaining work without the caller being told. The method never
     * closes zipOut.
     */
    public static void writeAttachment(Long model, ZipOutputStream zipOut, Map<String, List<Long>> attachmentMap, LinkedHashMap<String, JqDownloadParam> downloadParamMap) {
        try {
            Set<String> existsFiles = new HashSet<>(16);
            for (Map.Entry<String, List<Long>> entry : attachmentMap.entrySet()) {
                if (entry.getValue() != null && !entry.getValue().isEmpty()) {
                    // Name tracking restarts for each key, so a file name can repeat across keys
                    // but not within one key's folder or link list.
                    existsFiles.clear();
                    // Each query's in-list holds at most 1000 process ids; for example, 2500 ids
                    // run three queries of 1000, 1000 and 500.
                    List<List<Long>> partions = Lists.partition(entry.getValue(), 1000);
                    for (List<Long> ids : partions) {
                        QFBuilder qfBuilder = new QFBuilder("modelid", "=", model);
                        qfBuilder.and("reportprocess", "in", ids);
                        qfBuilder.and("attachmentcount", ">", 0);
                        List<Object> attachmentIds = QueryServiceHelper.queryPrimaryKeys("eb_reportattachment",
                                qfBuilder.toArray(), null, -1);
                        if (attachmentIds != null && !attachmentIds.isEmpty()) {
                            Map<String, List<Map<String, Object>>> attachmentList = AttachmentServiceHelper.getAttachments("eb_reportattachment", attachmentIds.toArray(),
                                    "attachmentpanelap", false);
                            if (attachmentList != null && !attachmentList.isEmpty()) {
                                for (Map.Entry<String, List<Map<String, Object>>> entry1 : attachmentList.entrySet()) {
                                    for (Map<String, Object> attachment : entry1.getValue()) {
                                        String realPath = AttachmentHelper.getRealPath(attachment);
                                        if (realPath == null) {
                                            continue;
                                        }
                                        // The stored path is URL-encoded and is decoded as UTF-8
                                        // before it feeds the download URL or the file fetch.
                                        realPath = URLDecoder.decode(realPath, "utf-8");
                                        String name = attachment.get("name").toString();
                                        // The name splits at its first dot, so "a.tar.gz" keeps
                                        // ".tar.gz" as its tail, while a name starting with a dot,
                                        // such as ".env", becomes all tail.
                                        int index = name.indexOf(".");
                                        String first;
                                        String end;
                                        if (index < 0) {
                                            first = name;
                                            end = "";
                                        } else if (index == 0) {
                                            first = "";
                                            end = name;
                                        } else {
                                            first = name.substring(0, index);
                                            end = name.substring(index);
                                        }
                                        // The counter starts at 1 and rises until a free name is
                                        // found: a second "a.txt" becomes "a(1).txt" and a third
                                        // becomes "a(2).txt".
                                        index = 1;
                                        while (existsFiles.contains(name)) {
                                            name = first + "(" + index + ")" + end;
                                            index++;
                                        }
                                        // The name is reserved even when downloadParamMap has no
                                        // entry for this key and nothing is recorded for the
                                        // attachment.
                                        existsFiles.add(name);
                                        // A non-null map puts the whole call in link mode, so no
                                        // zip entry is written for any attachment.
                                        if (downloadParamMap != null) {
                                            JqDownloadParam jqDownloadParam = downloadParamMap.get(entry.getKey());
                                            if (jqDownloadParam != null) {
                                                if (jqDownloadParam.getAttachments() == null) {
                                                    jqDownloadParam.setAttachments(new HashMap<>(16));
                                                }
                                                JqAttachment jqAttachment = new JqAttachment(name, UrlService.getAttachmentDownloadUrl(realPath));
                                                jqDownloadParam.getAttachments().computeIfAbsent(ATTACHMENT_PATH, f -> new ArrayList<>(16)).add(jqAttachment);
                                            }
                                        } else {
                                            // The zip path puts the key between two localized
                                            // folder labels, as label1/key/label2/name, and the
                                            // file bytes are streamed straight into that entry.
                                            String fileName = FormPluginTipUtils.rpaAttachment1() + "/" + entry.getKey() + "/" + FormPluginTipUtils.rpaAttachment2() + "/" + name;
                                            zipOut.putNextEntry(new ZipEntry(fileName));
                                            FileServiceFactory.getAttachmentFileService().download(realPath, zipOut, "");
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error(e.getMessage(), e);
        }
    }
}
