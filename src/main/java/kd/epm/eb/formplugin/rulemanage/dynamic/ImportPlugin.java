/*
 * A general import dialog. It receives an ImportPojo as JSON in a custom parameter and keeps it in
 * the page cache, then adds and drops file entries as attachments are uploaded or removed. On OK
 * it checks the file count, file names and extensions, and can run a checker class loaded by name.
 * It then returns the pojo to the parent inside a ReturnDataToParentPojo and closes. The page
 * cache is the only state shared between events, and each handler reads the pojo, changes it and
 * puts it back. The other handlers read the cached pojo without a null check, so
 * afterCreateNewData must store it first.
 */
package kd.epm.eb.formplugin.rulemanage.dynamic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.pojo.ImportCheckPojo;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.ReturnDataToParentPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.utils.base.CacheUtils;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.LambdaUtils;
import kd.epm.eb.common.utils.base.ObjUtils;
import kd.epm.eb.formplugin.AbstractListPlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用导入界面
 */
@SuppressWarnings("unused")
public class ImportPlugin extends AbstractListPlugin implements UploadListener {

    private static final Log log = LogFactory.getLog(ImportPlugin.class);

    public static final String eb_import = "eb_import";
    public static final String download_template = "download_template";
    public static final String attachmentpanelap = "attachmentpanelap";

    public static final String url = "url";
    /**
     * Key of the model field whose value is copied into the pojo's import type when OK is clicked.
     */
    public static final String import_type = "import_type";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The form must have an AttachmentPanel under this key, or the cast fails.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(attachmentpanelap);
        attachmentPanel.addUploadListener(this);
        addClickListeners(new String[]{"btnok", download_template});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The parent passes the pojo as JSON under the ImportPojo class name as the parameter key.
        String contentString = this.getView().getFormShowParameter().getCustomParam(ImportPojo.class.getName());
        ImportPojo importPojo = JsonUtils.readValue(contentString, ImportPojo.class);
        CacheUtils.put(getPageCache(), importPojo);
        // Boolean.TRUE.equals treats null as false, so the template button is hidden unless
        // support is set explicitly to true.
        if(!Boolean.TRUE.equals(importPojo.getSupportDownloadTemplateBoolean())) {
            this.getView().setVisible(false, download_template);
        }
    }

    @Override
    public void afterUpload(UploadEvent evt) {
        // Each entry is expected to be a map carrying at least "name" and "url".
        Object[] uploadFileMapObjectArray = evt.getUrls();
        if(ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
            return;
        }
        ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();
        // The list is created on the first upload, sized to that upload's file count.
        if(uploadFilePojoList == null) {
            uploadFilePojoList = new ArrayList<>(uploadFileMapObjectArray.length);
            importPojo.setUploadFilePojoList(uploadFilePojoList);

        }
        for(Object uploadFileMapObject : uploadFileMapObjectArray) {
            // Entries that are not maps are skipped without an error.
            if (uploadFileMapObject instanceof Map) {
                Map<String, Object> uploadFileMap = (Map) uploadFileMapObject;

                UploadFilePojo uploadFilePojo = new UploadFilePojo();
                uploadFilePojo.setNameString(ObjUtils.getString(uploadFileMap.get("name")));
                uploadFilePojo.setUrlString(ObjUtils.getString(uploadFileMap.get("url")));

                uploadFilePojoList.add(uploadFilePojo);
            }
        }
        // The changed pojo is put back into the page cache, where the next remove, upload or OK
        // click reads it from.
        CacheUtils.put(this.getPageCache(), importPojo);
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        Object[] uploadFileMapObjectArray = evt.getUrls();
        if(ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
            return;
        }
        // Collects the urls of the removed attachments and drops blank ones; if nothing remains,
        // the cached list is left as it is.
        Set<String> urlStringSet = Arrays.stream(uploadFileMapObjectArray)
                .filter(item -> item instanceof  Map)
                .map(item -> {
                    Map<String, Object> uploadFileMap = (Map) item;
                    return ObjUtils.getString(uploadFileMap.get("url"));
                })
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
        if(CollectionUtils.isEmpty(urlStringSet)) {
            return;
        }

        ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();

        if(CollectionUtils.isEmpty(uploadFilePojoList)) {
            return;
        }
        // Keeps only files whose url was not removed. For example, urls a, b, c with b removed
        // leaves a and c.
        uploadFilePojoList = uploadFilePojoList.stream()
                .filter(item -> !urlStringSet.contains(item.getUrlString()))
                .collect(Collectors.toList());
        importPojo.setUploadFilePojoList(uploadFilePojoList);
        CacheUtils.put(this.getPageCache(), importPojo);
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control) evt.getSource();
        switch (control.getKey()) {
            case "btnok": {
                LambdaUtils.run(() -> {
                    ImportPojo importPojo = CacheUtils.get(getPageCache(), ImportPojo.class);
                    // With no files uploaded, the dialog shows a tip and stays open without
                    // returning anything.
                    if(CollectionUtils.isEmpty(importPojo.getUploadFilePojoList())) {
                        this.getView().showTipNotification(ResManager.loadKDString(
                                "请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    importPojo.setImportTypeString(ObjUtils.getString(this.getModel().getValue(import_type)));

                    LambdaUtils.run(() -> {
                        List<UploadFilePojo> uploadFilePojoList = importPojo.getUploadFilePojoList();

                        // A null or non-positive maximum means no limit. For example, a maximum of
                        // 2 with 3 files throws the "at most 2 files" message.
                        if (importPojo.getMaximumQuantityInteger() != null
                                && importPojo.getMaximumQuantityInteger() > 0
                                && importPojo.getMaximumQuantityInteger() < importPojo.getUploadFilePojoList().size()) {
                            throw new KDBizException(ResManager.loadResFormat(
                                    "请上传不超过“%1”个文件。",
                                    "ImportPlugin_3", "epm-eb-formplugin", importPojo.getMaximumQuantityInteger()));
                        }

                        for(UploadFilePojo uploadFilePojo : uploadFilePojoList) {
                            if(StringUtils.isBlank(uploadFilePojo.getNameString())) {
                                throw new KDBizException(ResManager.loadKDString(
                                        "请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin", new Object[0]));
                            }
                            // An empty set of supported types lets any extension pass; only the
                            // blank-name check applies.
                            if(CollectionUtils.isEmpty(importPojo.getSupportFileTypeStringSet())) {
                                continue;
                            }
                            // The extension is the text after the last dot, so "plan.xlsx" gives
                            // "xlsx". A name without a dot gives the whole name, and the
                            // comparison is case-sensitive.
                            String typeString = uploadFilePojo.getNameString().substring(
                                    uploadFilePojo.getNameString().lastIndexOf(".") + 1);
                            if(!importPojo.getSupportFileTypeStringSet().contains(typeString)) {
                                throw new KDBizException(ResManager.loadResFormat(
                                        "请上传支持的文件类型：%1。",
                                        "ImportPlugin_2", "epm-eb-formplugin",
                                        String.join(",", importPojo.getSupportFileTypeStringSet())));
                            }
                        }
                    });
                    // The optional checker is loaded by class name and created through its
                    // no-argument constructor. It must implement Function<ImportCheckPojo,
                    // Boolean> and gets the pojo and this view.
                    if(StringUtils.isNotBlank(importPojo.getCheckClassNameString())){
                        try {
                            @SuppressWarnings("unchecked")
                            Class<Function<ImportCheckPojo, Boolean>> clazz =
                                    (Class<Function<ImportCheckPojo, Boolean>>)Class.forName(
                                            importPojo.getCheckClassNameString());
                            Function<ImportCheckPojo, Boolean> importCheckPojoFunction = clazz.newInstance();
                            ImportCheckPojo importCheckPojo = new ImportCheckPojo();
                            importCheckPojo.setImportPojo(importPojo);
                            importCheckPojo.setFormView(this.getView());
                            Boolean passBoolean = importCheckPojoFunction.apply(importCheckPojo);
                            // A null or false result shows the error-log notice and keeps the
                            // dialog open.
                            if(!Boolean.TRUE.equals(passBoolean)) {
                                this.getView().showErrorNotification(ResManager.loadKDString(
                                        "导入文件有误，请查看错误日志。",
                                        "ImportPlugin_4", "epm-eb-formplugin",new Object[0]));
                                return;
                            }
                        }
                        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
                            LambdaUtils.doNothing(e);
                        }
                        catch (KDBizException kdBizException) {
                            throw kdBizException;
                        }
                        catch (Throwable throwable) {
                            //NoClassDefFoundError
                            log.error("import_throwable", throwable);
                            this.getView().showErrorNotification(ResManager.loadKDString(
                                    "导入文件有误，请联系管理员。",
                                    "ImportPlugin_5", "epm-eb-formplugin",new Object[0]));
                            return;
                        }
                    }
                    // The type is the button key ("btnok") and the param is the pojo JSON,
                    // including the files and import type. The parent tells the OK result from a
                    // template request by this type.
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));
                    this.getView().returnDataToParent (JsonUtils.getJsonString(returnDataToParentPojo));
                    this.getView().close();
                });
            }
            break;
            // Returns the same wrapper with type download_template and the cached pojo, then
            // closes, leaving the download to the parent.
            case download_template: {
                LambdaUtils.run(() -> {
                    ReturnDataToParentPojo returnDataToParentPojo = new ReturnDataToParentPojo();
                    returnDataToParentPojo.setTypeString(control.getKey());
                    ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);
                    returnDataToParentPojo.setParamString(JsonUtils.getJsonString(importPojo));

                    this.getView().returnDataToParent (JsonUtils.getJsonString(returnDataToParentPojo));
                    this.getView().close();
                });
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        Object[] uploadFileMapObjectArray = evt.getUrls();
        if(ArrayUtils.isEmpty(uploadFileMapObjectArray)) {
            return;
        }
        ImportPojo importPojo = CacheUtils.get(this.getPageCache(), ImportPojo.class);

        // A null or blank message means every file passed, so the upload goes ahead through the
        // default handling.
        String cancelMessageString = getCancelMessageString(uploadFileMapObjectArray, importPojo);
        if(StringUtils.isBlank(cancelMessageString)) {
            UploadListener.super.upload(evt);
        }
        else {
            evt.setCancel(true);
            evt.setCancelMsg(cancelMessageString);
        }
    }

    /**
     * 获得取消的消息，如果没有返回null
     *
     * @param uploadFileMapObjectArray uploadFileMapObjectArray
     * @param importPojo importPojo
     *
     * @return String
     */
    public static String getCancelMessageString(Object[] uploadFileMapObjectArray, ImportPojo importPojo) {
        for(Object uploadFileMapObject : uploadFileMapObjectArray) {
            if (uploadFileMapObject instanceof Map) {
                Map<String, Object> uploadFileMap = (Map) uploadFileMapObject;
                String fileNameString = ObjUtils.getString(uploadFileMap.get("name"));
                if(StringUtils.isBlank(fileNameString)) {
                    return ResManager.loadKDString(
                            "请上传正确的文件。", "ImportPlugin_1", "epm-eb-formplugin", new Object[0]);
                }
                if(CollectionUtils.isEmpty(importPojo.getSupportFileTypeStringSet())) {
                    continue;
                }
                String typeString = fileNameString.substring(
                        fileNameString.lastIndexOf(".") + 1);
                if(!importPojo.getSupportFileTypeStringSet().contains(typeString)) {
                    return ResManager.loadResFormat(
                            "请上传支持的文件类型：%1。",
                            "ImportPlugin_2", "epm-eb-formplugin",
                            String.join(",", importPojo.getSupportFileTypeStringSet()));
                 }
            }
        }
        // Reached when no file failed, including when no entry is a map.
        return null;
    }
}
