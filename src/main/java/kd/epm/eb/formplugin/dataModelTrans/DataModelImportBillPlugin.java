/*
 * Drives the import of an exported budget-model file (.json, or .zip in an older or an index-based
 * layout) into the system from a form page. afterUpload and afterRemove keep the uploaded file
 * descriptors in the page cache, and click, under a tenant-wide lock, reads the form options and
 * routes each file to doImportPrepare or doImportPrepareV2. Those methods read the model rows,
 * check that the model type fits the current application and look for dimension or number clashes.
 * They record frommodelid, tomodelid, isExist and logShowNumberAndName in the page cache, then end
 * in a confirm dialog or a rename form. confirmCallBack and closedCallBack resume from those
 * dialogs and call doImport, which hands a request built from the cached values to
 * DataModelImportController. The task outcome arrives in closedCallBack as the
 * dataModelImportTaskAction return data, and is turned into log files, a detail page or a status
 * returned to the parent view.
 */
package kd.epm.eb.formplugin.dataModelTrans;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.lang.Lang;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.erp.receive.ErpMappingRelationService;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.ModelServiceHelper;
import kd.epm.eb.common.utils.NewEbAppUtil;
import kd.epm.eb.common.utils.ObjectSerialUtil;
import kd.epm.eb.common.utils.compress.ZipFileUtil;
import kd.epm.eb.common.utils.convert.Convert;
import kd.epm.eb.formplugin.AbstractFormPlugin;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelImportController;
import kd.epm.eb.formplugin.dataModelTrans.controller.DataModelTransportLogController;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportRequest;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;
import kd.epm.eb.formplugin.dataModelTrans.enums.ImportModelTypeEnum;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelImportMain;
import kd.epm.eb.formplugin.dataModelTrans.importmodel.service.DataModelReadJsonFile;
import kd.epm.eb.formplugin.dataModelTrans.specialfeild.DMSpecialFeildTemplate;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelUtil;
import kd.epm.eb.model.permission.MemberPermHelper;
import kd.epm.eb.model.utils.ModelUtil;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Form plugin that takes BeforeF7SelectListener events to narrow the model picker and
 * UploadListener events to track the attachment panel's files; registerListener attaches it to
 * both controls and to the confirm button.
 */
public class DataModelImportBillPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, UploadListener {

    /**
     * Logger used by every method here, including the static filter builder; it is created with
     * DataModelImportMain as its category, so its entries are filed under that class.
     */
    private static Log log = LogFactory.getLog(DataModelImportMain.class);
    private static final String KEY_ATTACHMENTPANEL = "attachment";
    private static final String MODEL_KEY = "model";
    private static final String CONTR_ISBREAKIMPORT = "isbreakimport";
    private static final String RADIOAP_IMPORT = "import";
    private static final String IMPORTVARIABLESET = "importvariableset";
    /**
     * Values of the "import" radio group: "20" makes the target-model picker visible and mandatory
     * in click and propertyChanged, while any other value means a new model is created.
     */
    private static final String HAS_MODEL_IMPORT = "20";
    private static final String NO_MODEL_IMPORT = "10";
    /**
     * Import-type codes, per the inline comment in click: "1" override, "2" incremental, "3" new;
     * the prepare methods compare against the literals "1" and "2", so changing these values also
     * means changing those checks.
     */
    private static final String OVERRIDE_IMPORT = "1";
    private static final String ADD_IMPORT = "2";
    private static final String IMPORT_TYPE = "importtype";
    private static final String NEW_IMPORT = "3";
    /**
     * Page-cache key for the chosen import type, written by click before any file is prepared and
     * read back by confirmCallBack and the modelNumberResetAction callback, which run in later
     * requests.
     */
    private static final String IMPORT_TYPE_CACHE_KEY = "importCacheKey";
    /**
     * Upload descriptors, each a map with at least "url" and "name"; the page-cache entry "urls"
     * is the lasting copy, and click, getDataModelImportRequest and afterRemove reload this field
     * from it before use.
     */
    private List<Object> urls;
    private static final String BTN_SURE = "btnsure";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Upload and removal on the attachment panel are routed to afterUpload and afterRemove,
        // which maintain the cached file list.
        AttachmentPanel attachmentPanel = (AttachmentPanel) this.getView().getControl(KEY_ATTACHMENTPANEL);
        attachmentPanel.addUploadListener(this);

        this.addClickListeners(new String[]{BTN_SURE});

        // The model base-data field gets this plugin as its F7 listener so beforeF7Select can
        // filter the selectable models.
        BasedataEdit dataEdit = (BasedataEdit) this.getControl(MODEL_KEY);
        dataEdit.addBeforeF7SelectListener(this);
    }


    /**
     * Builds the filter list for the model picker: it starts from the field's own QFilters, adds
     * level = 0 and then appends everything getModelFilter returns, and passes the result to the
     * list form as its filter parameter. Other fields are left untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String key = event.getProperty().getName();
        if (MODEL_KEY.equals(key) && this.getControl(MODEL_KEY) != null) {
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            List<QFilter> qFilterList = ((BasedataEdit) this.getControl(MODEL_KEY)).getQFilters();
            // With no preset filters on the field, a new list is started so the additions below
            // still apply.
            if (qFilterList == null) {
                qFilterList = new ArrayList<>(16);
            }

            // Only rows with level 0 are offered in the picker.
            qFilterList.add(new QFilter("level", "=", 0));

            qFilterList.addAll(getModelFilter(this.getView()));
            showParameter.setListFilterParameter(new ListFilterParameter(qFilterList, null));
        }


    }

    /**
     * Returns the filters that limit which models a view may list. The first is the application
     * filter from ModelUtil; ids reported by ErpMappingRelationService.getControlModelIds are then
     * excluded; finally a per-user id filter is added, but only when the view has a parent. A
     * parent with entity epm_user_assignperm takes its ids from ModelServiceHelper, any other
     * parent from MemberPermHelper. A view without a parent gets no user filter at all.
     */
    public static List<QFilter> getModelFilter(IFormView view) {
        QFilter qf = ModelUtil.getModelQfilterByApp(view);
        
        List<QFilter> modelQFilters = new ArrayList<>();
        modelQFilters.add(qf);

        // The "not in" filter is added only for a non-null, non-empty id list, so nothing is
        // excluded when no model is reported.
        List<Long> modelIds = ErpMappingRelationService.getInstance().getControlModelIds();
        if (modelIds != null && !modelIds.isEmpty()) {
            modelQFilters.add(new QFilter("id", "not in", modelIds));
        }


        // 增加根据当前用户过滤模型数据
        // 模型权限管理
        if (view.getParentView() != null) {
            if ("epm_user_assignperm".equals(view.getParentView().getEntityId())) {
                // Under the epm_user_assignperm parent the id list comes from ModelServiceHelper
                // with a null argument, and the resulting "in" filter restricts the list to those
                // ids.
                Set<Long> ids = ModelServiceHelper.getLimitedModelListByUser(null);
                modelQFilters.add(new QFilter("id", "in", ids));
            } else { // 预算体系过滤可展示的预算体系
                String source = view.getEntityId();
                if (view instanceof ListView && "bos_list".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_templatetreelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                } else if (view instanceof ListView && "bos_treelist".equals(source)) {
                    source = ((ListView) view).getBillFormId();
                }

                // Any other parent view restricts the list to the model ids returned by
                // MemberPermHelper for the current user.
                QFilter superid = new QFilter("id", "in", MemberPermHelper.getLimitedModelListByUser());
                modelQFilters.add(superid);
            }
        }

        return modelQFilters;
    }

    /**
     * A new page starts with the model picker and flexpanelap3 hidden; propertyChanged shows them
     * again once the radio value becomes "20".
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        this.getView().setVisible(Boolean.FALSE, new String[]{MODEL_KEY, "flexpanelap3"});
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }

    /**
     * Handles only the confirm button. It validates the form, loads the cached upload list and
     * hands each acceptable file to a prepare method; the actual import starts later, from a
     * confirm dialog or the rename form.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (BTN_SURE.equals(control.getKey())) {
            // The lock name carries the tenant id, so at most one user per tenant can run this
            // step at a time; try-with-resources closes the lock and the finally block unlocks
            // only when it was acquired.
            try (DLock lock = DLock.create("epm-eb-dataModelImportTask-" + RequestContext.get().getTenantId())) {
                boolean isLock = false;

                try {
                    // 租户维度锁
                    isLock = lock.tryLock();
                    // A lock that could not be taken ends the click with a tip; isLock stays
                    // false, so the finally block does not unlock.
                    if (!isLock) {
                        getView().showTipNotification(ResManager.loadKDString("已有用户正在进行模型传输，请稍后再试。", "DataModelImportTask_002", "epm-eb-formplugin", new Object[0]));
                        return;
                    }

                    // 获取页面内容
                    String importType = NEW_IMPORT;
                    String value = (String) getModel().getValue(RADIOAP_IMPORT);
                    if (HAS_MODEL_IMPORT.equals(value)) {
                        Object model = this.getModel().getValue(MODEL_KEY);
                        if (model == null) {
                            getView().showTipNotification(ResManager.loadKDString("请选择预算体系。", "DataModelImportBillPlugin_10", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        // 导入方式 1：覆盖导入，2：增量导入
                        importType = (String) getModel().getValue(IMPORT_TYPE);
                    }

                    // 获取上传文件（目前支持单文件）
                    if (getPageCache().get("urls") == null) {
                        getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
                        return;
                    }
                    urls = (List<Object>) ObjectSerialUtil.deSerializedBytes((getPageCache().get("urls")));

                    if (urls != null && !urls.isEmpty()) {

                        // Cached before any file is processed, because confirmCallBack and the
                        // rename callback run in later requests and need the same type.
                        getPageCache().put(IMPORT_TYPE_CACHE_KEY, importType);

                        Iterator iterator = urls.iterator();
                        // Files rejected by checkImportFile are skipped after their tip; a
                        // KDBizException from a prepare step breaks the loop, while any other
                        // exception is rethrown and ends the click.
                        while (iterator.hasNext()) { // 逻辑中暂不支持一次上传多文件,故这里先加遍历，仅适用于一个文件的情况
                            Object fileUrl = iterator.next();
                            if (!this.checkImportFile(fileUrl)) {
                                continue;
                            }

                            // The URL and name are cached because doImportPrepare reads fileName
                            // to pick its zip branch and getDataModelImportRequest reads both when
                            // the import is launched.
                            String fileUrlstr = (String) ((Map) fileUrl).get("url");
                            getPageCache().put("fileUrl", fileUrlstr);
                            Map<String, Object> data = (Map) fileUrl;
                            String fileName = ((Map) fileUrl).get("name").toString();
                            getPageCache().put("fileName", fileName);

                            try {
                                // A plain .json file is accepted only when the dmimportpreversion
                                // default of eb_global_param is true; if reading that setting
                                // fails, the warning is logged and the flag stays false, so the
                                // file is rejected with an old-version message.
                                if (fileName.endsWith(".json")) {
                                    boolean dmimportpreversion = false;
                                    try {
                                        dmimportpreversion = (boolean) CommonUtils.getMetaDataFieldDefaultValue("eb_global_param", "dmimportpreversion", () -> false);
                                    } catch (Exception ignore) {
                                        log.warn(ignore);
                                    }
                                    if (!dmimportpreversion) {
                                        throw new KDBizException(ResManager.loadKDString("不支持旧版本的模型文件导入，请重新导出最新版本的模型文件。", "DataModelImportBillPlugin_20", "epm-eb-formplugin", new Object[0]));
                                    }

                                    doImportPrepare(fileUrlstr, importType);
                                } else if (fileName.endsWith(".zip")) {
                                    File file = DataModelReadJsonFile.getInstance().downToTempFile(fileUrlstr);
                                    boolean oldVersion = false;
                                    try (ZipFile zip = new ZipFile(file)) {
                                        ZipEntry indexEntry = zip.getEntry("index.dat");
                                        if (indexEntry == null) {
                                            oldVersion = true;
                                        }
                                    } catch (Exception e) {
                                        log.warn(e);
                                        oldVersion = true;
                                    }
                                    if (oldVersion) {
                                        doImportPrepare(fileUrlstr, importType);
                                    } else {
                                        doImportPrepareV2(fileUrlstr, importType);
                                    }
                                    FileUtils.deleteQuietly(file);
                                }
                            } catch (Exception e) {
                                // Business errors are shown as a tip and stop the loop; other
                                // errors are logged and rethrown as KDBizException. A message
                                // containing "syntax error" becomes a file-format message, "file
                                // is too large" is passed on as it is, and anything else becomes a
                                // generic failure message. The lock is still released by the
                                // finally block.
                                if (e instanceof KDBizException) {
                                    getView().showTipNotification(e.getMessage());
                                    break;
                                } else {
                                    DataModelUtil.doLog("doImportPrepare is exception", log);
                                    log.error(e);
                                    // Syntax error
                                    if (e.getMessage() != null) {
                                        if (e.getMessage().contains("syntax error")) {
                                            throw new KDBizException(ResManager.loadKDString("文件格式不对。", "DataModelImportBillPlugin_18", "epm-eb-formplugin", new Object[0]));
                                        } else if (e.getMessage().contains("file is too large")) {
                                            throw new KDBizException("file is too large");
                                        }
                                    }
                                    throw new KDBizException(ResManager.loadKDString("体系导入发生异常，请联系管理员。", "", "epm-eb-formplugin", new Object[0]));
                                }
                            }
                        }
                    } else {
                        getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
                    }
                } finally {
                    if (isLock) {
                        lock.unlock();
                    }
                }
            }
        }

    }

    /**
     * Accepts a descriptor only when its name is non-blank and ends with ".json" or ".zip"; the
     * comparison is case-sensitive, so "model.ZIP" is rejected with the format tip. Returns false
     * after showing a tip, true otherwise.
     */
    private boolean checkImportFile(Object fileUrl) {
        Map<String, Object> data = (Map) fileUrl;
        String fileName = data.get("name").toString();

        if (StringUtils.isBlank(fileName)) {
            getView().showTipNotification(ResManager.loadKDString("请上传文件", "DataModelImportBillPlugin_0", "epm-eb-formplugin", new Object[0]));
            return false;
        } else if (!fileName.endsWith(".json") && !fileName.endsWith(".zip")) {
            getView().showTipNotification(ResManager.loadKDString("文件仅支持Json、ZIP格式。", "DataModelImportBillPlugin_1", "epm-eb-formplugin", new Object[0]));
            return false;
        } else {
            return true;
        }
    }

    /**
     * Compares the dimensions in the file with those of the target model and returns a message,
     * empty when the import may go ahead. File dimensions (FNUMBER to FSHORTNUMBER) come from
     * epm_dimension.t_eb_dimension, skipping empty rows and rows with a fathertable key. A number
     * present in both with different short numbers is a number clash; a number absent from the
     * target whose short number is used there is a short-number clash. Example: file {D1:A, D2:B},
     * target {D1:X, D3:B} yields number list "D1" and short-number list "B".
     */
    private String checkImportData(JSONObject jsonObj, Long modelID) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> dimMap = new HashMap<>(16);
        JSONObject dimObj = (JSONObject) jsonObj.get("epm_dimension");
        if (dimObj != null) {
            JSONArray jsonArray = dimObj.getJSONArray("t_eb_dimension");
            for (Object js : jsonArray) {
                JSONObject jsonobj = (JSONObject) js;
                if (null != jsonobj && jsonobj.size() > 0 && !(jsonobj.containsKey("fathertable"))) {
                    dimMap.put(jsonobj.getString("FNUMBER"), jsonobj.getString("FSHORTNUMBER"));
                }
            }
        }
        Map<String, String> dimMapfromDB = getDimMapfromDB(modelID);
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbShortNumber = new StringBuilder();
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dbValue = dimMapfromDB.get(entry.getKey());
            // dbValue is null only when the target has no dimension with this number, which is the
            // case the short-number check below relies on.
            if (dbValue != null && !dbValue.equals(entry.getValue())) {
                sbNumber.append(entry.getKey()).append(',');
            } else if (dbValue == null && dimMapfromDB.containsValue(entry.getValue())) {
                sbShortNumber.append(entry.getValue()).append(',');
            }
        }
        // The trailing comma added in the loop is removed by the substring before the list is
        // formatted into the message; entries follow HashMap order, so the order in the message
        // may vary.
        if (StringUtils.isNotEmpty(sbNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在编码%1的维度，但简码不同;", "DataModelImportBillPlugin_7", "epm-eb-formplugin", new Object[]{sbNumber.substring(0, sbNumber.length() - 1)}));
        }

        if (StringUtils.isNotEmpty(sbShortNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在简码%1的维度，但编码不同;", "DataModelImportBillPlugin_8", "epm-eb-formplugin", new Object[]{sbShortNumber.substring(0, sbShortNumber.length() - 1)}));
        }

        // The closing "not allowed" sentence is appended only when at least one clash was found,
        // so a clean comparison returns an empty string, which callers treat as success.
        if (StringUtils.isNotEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("不允许导入。", "DataModelImportBillPlugin_9", "epm-eb-formplugin", new Object[0]));
        }

        return sb.toString();
    }

    /**
     * Applies the same clash rules as checkImportData, but reads the epm_dimension form data
     * through getAllFormData from the unpacked index-based package described by importParam; a
     * change to one rule set should be mirrored in the other.
     */
    private String checkImportDataV2(DataModelImportParam importParam, Long modelId) {
        StringBuilder sb = new StringBuilder();
        Map<String, String> dimMap = new HashMap<>(16);
        JSONObject dimObj = DataModelReadJsonFile.getInstance().getAllFormData(importParam, "epm_dimension");
        if (dimObj != null) {
            JSONArray jsonArray = dimObj.getJSONArray("t_eb_dimension");
            for (Object js : jsonArray) {
                JSONObject jsonobj = (JSONObject) js;
                if (null != jsonobj && jsonobj.size() > 0 && !(jsonobj.containsKey("fathertable"))) {
                    dimMap.put(jsonobj.getString("FNUMBER"), jsonobj.getString("FSHORTNUMBER"));
                }
            }
        }
        Map<String, String> dimMapfromDB = getDimMapfromDB(modelId);
        StringBuilder sbNumber = new StringBuilder();
        StringBuilder sbShortNumber = new StringBuilder();
        for (Map.Entry<String, String> entry : dimMap.entrySet()) {
            String dbValue = dimMapfromDB.get(entry.getKey());
            if (dbValue != null && !dbValue.equals(entry.getValue())) {
                sbNumber.append(entry.getKey()).append(',');
            } else if (dbValue == null && dimMapfromDB.containsValue(entry.getValue())) {
                sbShortNumber.append(entry.getValue()).append(',');
            }
        }
        if (StringUtils.isNotEmpty(sbNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在编码%1的维度，但简码不同;", "DataModelImportBillPlugin_7", "epm-eb-formplugin", new Object[]{sbNumber.substring(0, sbNumber.length() - 1)}));
        }

        if (StringUtils.isNotEmpty(sbShortNumber.toString())) {
            sb.append(ResManager.loadResFormat("导入体系和目标体系都存在简码%1的维度，但编码不同;", "DataModelImportBillPlugin_8", "epm-eb-formplugin", new Object[]{sbShortNumber.substring(0, sbShortNumber.length() - 1)}));
        }

        if (StringUtils.isNotEmpty(sb.toString())) {
            sb.append(ResManager.loadKDString("不允许导入。", "DataModelImportBillPlugin_9", "epm-eb-formplugin", new Object[0]));
        }

        return sb.toString();
    }

    /**
     * Maps dimension number to short number for every dimension of the given model, as read from
     * epm_dimension; if two rows shared a number, the later one would win in the map.
     */
    private Map<String, String> getDimMapfromDB(Long modelID) {

        Map<String, String> dimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelID);
        DynamicObjectCollection list = QueryServiceHelper.query("epm_dimension", "id,number,shortnumber", qFilter.toArray());
        for (DynamicObject dim : list) {
            dimMap.put(dim.getString("number"), dim.getString("shortnumber"));
        }

        return dimMap;
    }

    /**
     * Used when the "test" checkbox is set: the parsed file content is handed to
     * DataModelCommon.downloadJsonFile and the returned URL is sent to the client as a download
     * action instead of being imported.
     */
    private void downLoadEncryFile(JSONObject jsonObj) {
        String url = DataModelCommon.getInstance().downloadJsonFile(jsonObj, "test");

        DataModelFormCommon.getClientViewProxy(getView()).addAction("download", url);
    }


    /**
     * Prepares a .json file or an older .zip (no index.dat). The zip branch treats the package as
     * a main/sub model set, validates every JSON inside it and then either opens the rename form
     * or imports at once. The JSON branch checks the single model, fills the page-cache keys used
     * later by getDataModelImportRequest and ends in a "covermodel" confirm dialog or a tip.
     */
    @SuppressWarnings("unchecked")
    private void doImportPrepare(String fileUrl, String importType) {
        Long selectModelId = this.getModelId();
        DataModelImportParam importParam = new DataModelImportParam(false, importType, ImportModelTypeEnum.DEFAULT);
        importParam.setImportVariableset(Convert.toBool(this.getModel().getValue(IMPORTVARIABLESET),
                false));
        importParam.setFileUrl(fileUrl);
        String fileName = getPageCache().get("fileName");
        Locale locale = Lang.get().getLocale();
        if (StringUtils.isNotEmpty(fileName) && fileName.endsWith(".zip")) {
            //主子体系
            if (!NEW_IMPORT.equals(importType)) {
                getView().showTipNotification(ResManager.loadKDString("主子体系只支持新增体系导入。", "DataModelImportBillPlugin_15", "epm-eb-formplugin", new Object[0]));
                return;
            }
            Object datasource = this.getModel().getValue("datasource");
            if (datasource == null) {
                getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long datasourceId = ((DynamicObject) datasource).getLong("id");
            // isExist is fixed to "0" here because this path only creates new models;
            // getDataModelImportRequest reads it later.
            getPageCache().put("isExist", "0");

            // The first call on a page stores a timestamp in the page cache and later calls reuse
            // it, so readJsonTempFileNamesFromZipFile receives the same value on every retry from
            // this page.
            long timeStamp = TimeServiceHelper.getTimeStamp();
            String currentPageTimeStamp = getPageCache().get("currentPageTimeStamp");
            if (StringUtils.isNotBlank(currentPageTimeStamp)) {
                timeStamp = Long.parseLong(currentPageTimeStamp);
            } else {
                getPageCache().put("currentPageTimeStamp", timeStamp + "");
            }

            List<String> tempFileNames = DataModelReadJsonFile.getInstance().readJsonTempFileNamesFromZipFile(fileUrl, timeStamp);
            // An empty list of temporary file names means the zip holds nothing usable, and it is
            // rejected as not being an exported package.
            if (CollectionUtils.isEmpty(tempFileNames)) {
                getView().showTipNotification(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_16", "epm-eb-formplugin", new Object[0]));
                return;
            }
            int jsonFileSize = tempFileNames.size();
            Long mainModelId = 0L; // 主模型id
            // Collects the show numbers of existing models with reporttype "7"; a file model whose
            // number is in this set is sent to the rename form.
            Set<String> allBgmdModelNumberSet = new HashSet<>(16);
            QFilter qFilter = new QFilter("reporttype", "=", "7");
            DynamicObjectCollection query = QueryServiceHelper.query("epm_model", "shownumber", new QFilter[]{qFilter});
            for (DynamicObject dynamicObject : query) {
                allBgmdModelNumberSet.add(dynamicObject.getString("shownumber"));
            }
            // Insertion order keeps the rename entries in the order of the temporary files, and
            // the TreeMap sorts levels in ascending integer order; a second model with the same
            // FLEVEL replaces the first.
            Map<String, Map<String, String>> tempFileNameShowNumberMap = new LinkedHashMap<>(16);
            Map<Integer, String> modelNumberNameMap = new TreeMap<>(Integer::compareTo);//主子体系重命名时根据体系层级由高到低展示
            List<String> appTypeIsErrorModels = new ArrayList<>(16);//导入zip包内的模型类型与当前应用不一致
            Set<String> modelNumbersFromFile = new HashSet<>(16);
            for (String tempFileName : tempFileNames) {
                try {
                    // Each cached temporary file is extracted; unCompressFile returns the name of
                    // the extracted file, and a null name rejects the whole package.
                    String name = DataModelReadJsonFile.getInstance().unCompressFile(new ZipInputStream(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempFileName)));
                    if (name == null) {
                        DataModelUtil.doLog("name is null.", log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    // Only the base name is kept, so the file is read from the process working
                    // directory; it is read as UTF-8 and deleted once the content has been read.
                    File file = new File(FilenameUtils.getName(name));
                    String jsonStr;
                    try (InputStream inputStream = Files.newInputStream(Paths.get(FilenameUtils.getName(file.getPath())))) {
                        jsonStr = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                        // 读取完删除文件
                        DataModelReadJsonFile.deleteFile(file);
                    }
                    if (StringUtils.isBlank(jsonStr)) {
                        log.info("json file is empty");
                        // 压缩包内存在空的json文件，无法导入
                        throw new KDBizException(ResManager.loadKDString("压缩包内存在空的json文件，无法导入。", "DataModelImportBillPlugin_05", "epm-eb-formplugin", new Object[0]));
                    }
                    // getEncryptJson may return either a String or a JSONObject; a String is
                    // parsed with OrderedField so the key order of the file is kept.
                    Object jsonObj = DataModelReadJsonFile.getInstance().getEncryptJson(jsonStr);
                    JSONObject jsonObject = null;
                    if (jsonObj instanceof String) {
                        jsonObject = JSONObject.parseObject((String) jsonObj, Feature.OrderedField);
                    } else {
                        jsonObject = (JSONObject) jsonObj;
                    }
                    if (jsonObject == null) {
                        DataModelUtil.doLog("jsonObject is null.", log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    Map<String, String> fromModelIDNumber = getModelIDFromJson(jsonObject);
                    // getModelIDFromJson returns null (after an error notification) when the file
                    // has no epm_model data; null or an empty map rejects the package.
                    if (fromModelIDNumber == null || fromModelIDNumber.size() == 0) {
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    // Every file in a main/sub package must carry a mask object: the first file's
                    // mask id becomes mainModelId, each later file must name the same id, and
                    // mask.size must equal the number of temporary files. Example: a package
                    // exported with three models but holding only two JSON files fails the size
                    // check.
                    JSONObject mask = jsonObject.getJSONObject("mask");//该模型是主子体系时会存在
                    if (mask == null) {
                        DataModelUtil.doLog("zip illegality1.", log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    int size = mask.getIntValue("size");
                    if (IDUtils.isEmptyLong(mainModelId)) {
                        mainModelId = mask.getLong("id");
                    }
                    if (!mainModelId.equals(mask.getLong("id"))) {
                        DataModelUtil.doLog("zip illegality2.", log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    if (size != jsonFileSize) {
                        DataModelUtil.doLog("zip illegality3.", log);
                        throw new KDBizException(ResManager.loadKDString("导入文件非原导出的zip文件，不允许导入。", "DataModelImportBillPlugin_01", "epm-eb-formplugin", new Object[0]));
                    }
                    // Files without model data, or whose model table has fewer than two rows, skip
                    // the type and naming checks; otherwise the row at index 1 supplies
                    // FSHOWNUMBER and FLEVEL.
                    JSONObject modelObj = jsonObject.getJSONObject(DataModelTransEnum.model.getFormID());
                    if (modelObj == null) {
                        continue;
                    }
                    JSONArray jsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName());
                    if (jsonArray == null || jsonArray.size() < 2) {
                        continue;
                    }
                    JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                    String fshownumber = jsonObject1.getString("FSHOWNUMBER");
                    modelNumbersFromFile.add(fshownumber);
                    // On a new-EB form the file's model type must equal ApplicationTypeEnum.BG's
                    // index; on any other form it must equal ApplicationTypeEnum.BGMD's index. For
                    // example, with isNewEb true the second clause is true, so only the BG check
                    // decides.
                    boolean isNewEb = isNewEbForm();
                    String modelType = fromModelIDNumber.get("MODELTYPE");
                    if ((!isNewEb || ApplicationTypeEnum.BG.getIndex().equals(modelType))
                            && (isNewEb || ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
                        //校验当前应用和模型类型是否一致
                        DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObject, this.getView()); // 导入的模板数据更新
                        String fname = "";
                        JSONArray modelLJsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName() + "_l");
                        // The localized name is the FNAME whose FLOCALEID equals the current
                        // Locale's string form, such as "zh_CN"; it stays empty when the _l table
                        // has one row or fewer, or when no row matches.
                        if (modelLJsonArray != null && modelLJsonArray.size() > 1) {
                            for (Object o : modelLJsonArray) {
                                JSONObject jsonObjectL = (JSONObject) o;
                                String flocaleid = jsonObjectL.getString("FLOCALEID");
                                if (StringUtils.equals(locale.toString(), flocaleid)) {
                                    fname = jsonObjectL.getString("FNAME");
                                    break;
                                }
                            }
                        }
                        // Only models whose show number already exists in the system need
                        // renaming; their temporary file name is mapped to the number and name
                        // shown in the rename form.
                        if (allBgmdModelNumberSet.contains(fshownumber)) {
                            Map<String, String> map = new HashMap<>(16);
                            map.put("number", fshownumber);
                            map.put("name", fname);
                            tempFileNameShowNumberMap.put(tempFileName, map);
                        }
                        // Keyed by FLEVEL so the smallest level value ends up first; its
                        // "number#name" text is what the import log displays.
                        Integer flevel = jsonObject1.getIntValue("FLEVEL");
                        modelNumberNameMap.put(flevel, fshownumber + "#" + fname);
                    } else {
                        appTypeIsErrorModels.add(fshownumber);
                    }
                } catch (IOException e) {
                    // Read failures become a KDBizException carrying the original message, which
                    // click shows as a tip.
                    log.error(e);
                    throw new KDBizException(e.getMessage());
                }
            }
            // 如果存在当前应用与导入的体系不一致，不允许导入
            if (CollectionUtils.isNotEmpty(appTypeIsErrorModels)) {
                getView().showTipNotification(ResManager.loadResFormat("导入的体系“%1”类型与当前应用不匹配。", "DataModelImportBillPlugin_02", "epm-eb-formplugin", new Object[]{String.join(";", appTypeIsErrorModels)}));
                return;
            }

            // The first TreeMap entry belongs to the smallest FLEVEL, for example level 1 before
            // level 2; it is cached as logShowNumberAndName for log naming.
            Optional<Map.Entry<Integer, String>> first = modelNumberNameMap.entrySet().stream().findFirst();
            String logShowNumberAndName = null;
            if (first.isPresent()) {
                logShowNumberAndName = first.get().getValue();
            }
            if (logShowNumberAndName != null) {
                getPageCache().put("logShowNumberAndName", logShowNumberAndName);
            }
            //如果存在编码相同的体系,跳转下一个页面，给每个导入的相同编码体系重新命名，名称不能重复
            if (tempFileNameShowNumberMap.size() > 0) {
                this.getPageCache().put("tempFileNames", SerializationUtils.serializeToBase64(tempFileNames));
                openModelNumberResetForm(tempFileNameShowNumberMap, modelNumbersFromFile);
            } else {
                doImport(datasourceId, importType, tempFileNames, null, null, ImportModelTypeEnum.MAINSUB, logShowNumberAndName);
            }
        } else { //单个模型的json文件
            // Single-model JSON path: the whole file is read through readJsonFile, and with the
            // test checkbox set it is only downloaded back to the user.
            JSONObject jsonObj = DataModelReadJsonFile.getInstance().readJsonFile(importParam, null);
            if ((boolean) this.getModel().getValue("test")) {
                this.downLoadEncryFile(jsonObj);
                return;
            }
            String fname = "";
            JSONObject modelObj = jsonObj.getJSONObject(DataModelTransEnum.model.getFormID());
            String fshownumber = "";
            if (modelObj != null) {
                JSONArray jsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName());
                if (jsonArray != null && jsonArray.size() >= 2) {
                    JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                    fshownumber = jsonObject1.getString("FSHOWNUMBER");
                }
                JSONArray modelLJsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName() + "_l");
                if (modelLJsonArray != null && modelLJsonArray.size() > 1) {
                    for (Object o : modelLJsonArray) {
                        JSONObject jsonObjectL = (JSONObject) o;
                        String flocaleid = jsonObjectL.getString("FLOCALEID");
                        if (StringUtils.equals(locale.toString(), flocaleid)) {
                            fname = jsonObjectL.getString("FNAME");
                            break;
                        }
                    }
                }
            }
            // A mask object marks a file that belongs to a main/sub export, and such a file cannot
            // be imported on its own.
            Object mask = jsonObj.get("mask");
            if (mask != null) {
                getView().showTipNotification(ResManager.loadResFormat("体系“%1”存在主子体系关系，不允许单独导入单一体系json文件，需导入zip文件。", "DataModelImportBillPlugin_04", "epm-eb-formplugin", new Object[]{fshownumber}));
                return;
            }
            // Cached as "number#name", for example "M001#Plan"; doImport later splits it at "#" to
            // name the log file.
            getPageCache().put("logShowNumberAndName", fshownumber + "#" + fname);
            Map<String, String> fromModelIDNumber = getModelIDFromJson(jsonObj);
            // A null map (no epm_model data, error already shown) or an empty map ends the
            // preparation without a further message.
            if (fromModelIDNumber == null || fromModelIDNumber.size() == 0) {
                return;
            }
            boolean isNewEb = isNewEbForm();
            String modelType = fromModelIDNumber.get("MODELTYPE");
            //校验当前应用和模型类型是否一致
            if ((!isNewEb || ApplicationTypeEnum.BG.getIndex().equals(modelType))
                    && (isNewEb || ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
                String fromModelID = fromModelIDNumber.get("FID");
                String fromModelNumber = fromModelIDNumber.get("FNUMBER");
                this.getPageCache().put("frommodelid", fromModelID);
                this.getPageCache().put("frommodelid", fromModelID);
                // Target-model path: a model is selected and the type is override or incremental,
                // so the selected model becomes tomodelid and isExist is "1". Dimension clashes
                // are reported as a tip; otherwise the user confirms, and the answer is handled in
                // confirmCallBack under "covermodel".
                if (selectModelId > 0L && ("1".equals(importType) || "2".equals(importType))) {
                    boolean isExist = true;
                    getPageCache().put("isExist", "1");
                    getPageCache().put("tomodelid", selectModelId.toString());
                    String returnStr = this.checkImportData(jsonObj, selectModelId);
                    DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObj, this.getView()); // 导入前提示用户特殊字段更新
                    // 释放掉json，防止OOM
                    jsonObj = null;
                    if (StringUtils.isNotEmpty(returnStr)) {
                        getView().showTipNotification(returnStr);
                    } else {
                        String msg = "";
                        if ("1".equals(importType)) {
                            msg = ResManager.loadKDString("是否覆盖导入到目标体系?", "DataModelImportBillPlugin_12", "epm-eb-formplugin", new Object[0]);
                        } else {
                            msg = ResManager.loadKDString("是否增量导入到目标体系?", "DataModelImportBillPlugin_2", "epm-eb-formplugin", new Object[0]);
                        }
                        this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
                    }
                } else {
                    // New-model path: the model is looked up by show number and type, and "0"
                    // means no such model. Example: file number M001 already stored as id 123
                    // gives toModelID "123", isExist true and a failure tip; an unknown number
                    // gives "0", so tomodelid becomes the file's own FID and a create confirmation
                    // is shown.
                    String toModelID = this.isExistAndModelID(fromModelNumber, null, fromModelIDNumber.get("MODELTYPE")).toString();
                    boolean isExist = !toModelID.equalsIgnoreCase("0");
                    getPageCache().put("isExist", isExist ? "1" : "0");
                    if (toModelID.equalsIgnoreCase("0")) {
                        toModelID = fromModelID;
                    }
                    getPageCache().put("tomodelid", toModelID);
                    if (isExist) {
                        this.getView().showTipNotification(ResManager.loadKDString("导入失败，系统中已存在相同编码或名称的体系。", "DataModelImportBillPlugin_3", "epm-eb-formplugin", new Object[0]));
                    } else {
                        DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdate(jsonObj, this.getView()); // 导入前提示用户特殊字段更新
                        this.getView().showConfirm(ResManager.loadResFormat("导入的体系%1不存在，是否创建?", "DataModelImportBillPlugin_5", "epm-eb-formplugin", new Object[]{fromModelNumber}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
                    }
                }
            } else {
                getView().showTipNotification(ResManager.loadKDString("导入的体系类型与当前应用不匹配。", "DataModelImportBillPlugin_03", "epm-eb-formplugin", new Object[0]));
            }
        }
    }

    /**
     * @param fileUrl    zip包存放的路径
     */
    private void doImportPrepareV2(String fileUrl, String importType) {
        Long selectModelId = this.getModelId();
        DataModelImportParam importParam = new DataModelImportParam(false, importType, ImportModelTypeEnum.DEFAULT);
        importParam.setImportVariableset(Convert.toBool(this.getModel().getValue(IMPORTVARIABLESET),
                false));
        importParam.setFileUrl(fileUrl);

        // V2 获取解压文件和index文件
        File zipFile = DataModelReadJsonFile.getInstance().downToTempFile(importParam.getFileUrl());
        try {
            ZipFileUtil.unZipToDir(zipFile, new File(importParam.getTmpDir()));
            File indexFile = new File(importParam.getTmpDir(), "index.dat");
            Object indexJsonStr = DataModelReadJsonFile.getInstance().getEncryptJson(FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8));
            // The index content is cast to String here, so this path relies on getEncryptJson
            // returning text for index.dat; parsing keeps key order.
            JSONObject indexObject = JSONObject.parseObject((String) indexJsonStr, Feature.OrderedField);
            importParam.setIndexObject(indexObject);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // 单模型
        String fname = "";
        Locale locale = Lang.get().getLocale();
        JSONObject modelObj = DataModelReadJsonFile.getInstance().getAllFormData(importParam, DataModelTransEnum.model.getFormID());
        String fshownumber = "";
        if (modelObj != null) {
            JSONArray jsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName());
            if (jsonArray != null && jsonArray.size() >= 2) {
                JSONObject jsonObject1 = jsonArray.getJSONObject(1);
                fshownumber = jsonObject1.getString("FSHOWNUMBER");
            }
            JSONArray modelLJsonArray = modelObj.getJSONArray(DataModelTransEnum.model.getTableName() + "_l");
            if (modelLJsonArray != null && modelLJsonArray.size() > 1) {
                for (Object o : modelLJsonArray) {
                    JSONObject jsonObjectL = (JSONObject) o;
                    String flocaleid = jsonObjectL.getString("FLOCALEID");
                    if (StringUtils.equals(locale.toString(), flocaleid)) {
                        fname = jsonObjectL.getString("FNAME");
                        break;
                    }
                }
            }
        }
        getPageCache().put("logShowNumberAndName", fshownumber + "#" + fname);
        // Extracts FID, show number, model type and name from the model form data; the type then
        // decides whether the application check below passes.
        Map<String, String> fromModelIDNumber = getModelIDFromJsonV2(modelObj);
        boolean isNewEb = isNewEbForm();
        String modelType = fromModelIDNumber.get("MODELTYPE");
        //校验当前应用和模型类型是否一致
        if ((!isNewEb || ApplicationTypeEnum.BG.getIndex().equals(modelType))
                && (isNewEb || ApplicationTypeEnum.BGMD.getIndex().equals(modelType))) {
            String fromModelID = fromModelIDNumber.get("FID");
            String fromModelNumber = fromModelIDNumber.get("FNUMBER");
            this.getPageCache().put("frommodelid", fromModelID);
            this.getPageCache().put("frommodelid", fromModelID);
            // Same branching as the single-JSON path: override or incremental into the selected
            // model with a clash check, or otherwise a lookup by number that either refuses an
            // existing model or asks to create it.
            if (selectModelId > 0L && ("1".equals(importType) || "2".equals(importType))) {
                getPageCache().put("isExist", "1");
                getPageCache().put("tomodelid", selectModelId.toString());
                String returnStr = this.checkImportDataV2(importParam, selectModelId);
                DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdateV2(importParam, this.getView()); // 导入前提示用户特殊字段更新
                if (StringUtils.isNotEmpty(returnStr)) {
                    getView().showTipNotification(returnStr);
                } else {
                    String msg = "";
                    if ("1".equals(importType)) {
                        msg = ResManager.loadKDString("是否覆盖导入到目标体系?", "DataModelImportBillPlugin_12", "epm-eb-formplugin", new Object[0]);
                    } else {
                        msg = ResManager.loadKDString("是否增量导入到目标体系?", "DataModelImportBillPlugin_2", "epm-eb-formplugin", new Object[0]);
                    }
                    this.getView().showConfirm(msg, MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
                }
            } else {
                String toModelID = this.isExistAndModelID(fromModelNumber, null, fromModelIDNumber.get("MODELTYPE")).toString();
                boolean isExist = !toModelID.equalsIgnoreCase("0");
                getPageCache().put("isExist", isExist ? "1" : "0");
                if (toModelID.equalsIgnoreCase("0")) {
                    toModelID = fromModelID;
                }
                getPageCache().put("tomodelid", toModelID);
                if (isExist) {
                    this.getView().showTipNotification(ResManager.loadKDString("导入失败，系统中已存在相同编码或名称的体系。", "DataModelImportBillPlugin_3", "epm-eb-formplugin", new Object[0]));
                } else {
                    DMSpecialFeildTemplate.getInstance().importCheckTemplateUpdateV2(importParam, this.getView()); // 导入前提示用户特殊字段更新
                    this.getView().showConfirm(ResManager.loadResFormat("导入的体系%1不存在，是否创建?", "DataModelImportBillPlugin_5", "epm-eb-formplugin", new Object[]{fromModelNumber}), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("covermodel", this));
                }
            }
        } else {
            getView().showTipNotification(ResManager.loadKDString("导入的体系类型与当前应用不匹配。", "DataModelImportBillPlugin_03", "epm-eb-formplugin", new Object[0]));
        }
        FileUtils.deleteQuietly(zipFile);
        FileUtils.deleteQuietly(new File(importParam.getTmpDir()));
    }

    /**
     * Opens the modal rename form with the set of model numbers in the file (JSON) and the
     * temporary-file-to-{number,name} map (Base64); its close event returns as
     * modelNumberResetAction in closedCallBack.
     */
    private void openModelNumberResetForm(Map<String, Map<String, String>> tempFileNameShowNumberMap, Set<String> modelNumbersFromFile) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("bgmd_modeltransportreset");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCustomParam("modelNumbersFromFile", SerializationUtils.toJsonString(modelNumbersFromFile));
        formShowParameter.setCustomParam("tempFileNameShowNumberMap", SerializationUtils.serializeToBase64(tempFileNameShowNumberMap));
        formShowParameter.setCloseCallBack(new CloseCallBack(this, "modelNumberResetAction"));
        getView().showForm(formShowParameter);
    }

    /**
     * Returns 0 when no model is selected; the prepare methods test for a value above 0 to choose
     * the target-model path.
     */
    @Override
    public Long getModelId() {
        long modelId = 0L;
        DynamicObject model = (DynamicObject) this.getModel().getValue(MODEL_KEY);
        if (model != null) {
            modelId = model.getLong("id");
        }
        return modelId;
    }

    /**
     * Builds the import request from values cached by click and by the prepare methods: fileUrl,
     * isExist, frommodelid, tomodelid and the upload list, so it must run after a prepare step has
     * written them. Empty ids become null, and the form's checkboxes and batch size are copied in.
     */
    private DataModelImportRequest getDataModelImportRequest(long datasourceId, String importType) {
        String fileUrl = this.getPageCache().get("fileUrl");
        boolean isExist = this.getPageCache().get("isExist").equals("1");
        String fromModelID = this.getPageCache().get("frommodelid");
        String toModelID = this.getPageCache().get("tomodelid");
        DataModelImportRequest importRequest = new DataModelImportRequest();
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes((getPageCache().get("urls")));
        importRequest.setUrls(urls);
        importRequest.setImportType(importType);
        importRequest.setFromModelId(StringUtils.isEmpty(fromModelID) ? null : Long.valueOf(fromModelID));
        importRequest.setToModelId(StringUtils.isEmpty(toModelID) ? null : Long.valueOf(toModelID));
        importRequest.setDatasourceId(datasourceId);
        importRequest.setFileUrl(fileUrl);
        importRequest.setExist(isExist);

        // The request file name is the uploaded name plus "_0_" for an existing model or "_1_" for
        // a new one, followed by the current time in yyyy-MM-dd HH:mm:ss format.
        importRequest.setFileName(getPageCache().get("fileName") + (isExist ? "_0_" : "_1_")
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));

        // breakImport is the inverse of the isbreakimport checkbox: a checked box sends false, an
        // unchecked one sends true.
        importRequest.setBreakImport(!(boolean) this.getModel().getValue(CONTR_ISBREAKIMPORT));
        importRequest.setSkipErrData((boolean) this.getModel().getValue("isskiperrdata"));

        importRequest.setSqlBatch(this.getSqlBatch());
        importRequest.setUseSync((boolean) this.getModel().getValue("usesync"));
        return importRequest;
    }

    /**
     * Reads the sqlbatch field as text and parses it when it consists of digits only; a missing
     * value or text such as "5,000" or "-1" falls back to 8000, while "500" yields 500.
     */
    private int getSqlBatch() {
        String sqlBatch = this.getModel().getValue("sqlbatch") == null ? "8000" : this.getModel().getValue("sqlbatch").toString();
        if (StringUtils.isNumeric(sqlBatch)) {
            return Integer.parseInt(sqlBatch);
        } else {
            return 8000;
        }
    }

    /**
     * Derives the log file base name: a ".zip" suffix is cut at its last occurrence, otherwise the
     * name is cut at the first ".json". Then "_has" or "_new" and the target model number are
     * appended. Example: "plan.zip" for a new model numbered M1 gives "plan_new_M1"; "plan.json"
     * into an existing M1 gives "plan_has_M1".
     */
    private String getLogFileName(DataModelImportParam ImportParam) {
        String fileName = org.apache.commons.lang3.StringUtils.substringBeforeLast(ImportParam.getFileName(), ".zip");
        if (ImportParam.getFileName().equals(fileName)) {
            fileName = ImportParam.getFileName().substring(0, ImportParam.getFileName().indexOf(".json"));
        }
        fileName += (ImportParam.isExist() ? "_has" : "_new");
        return fileName + "_" + ImportParam.getToModelNumber();
    }

    /**
     * Writes the SQL log and the tip-info log under the same base name and returns the tip-info
     * file URL, which closedCallBack stores in the transport log when the import stopped.
     */
    private String doLogToFile(DataModelImportResult result, String logFileName) {
        DataModelFormCommon.logSqlToFile(result, logFileName, this.getView());
        return DataModelFormCommon.logTipInfoToFile(result, logFileName, this.getView());
    }

    /**
     * @param datasourceId          数据源id
     * @param importType            导入方式 1：覆盖导入，2：增量导入
     * @param tempFileNames         主子体系导入时缓存文件的内容
     * @param modelNumberResetMap   多模型导入时，编码重复体系重新命名关系
     * @param beforeAfterNumberMap  存在编码重复体系重新命名时编码的映射关系；before:after
     * @param importModelTypeEnum   导入体系类型 单模型/主子体系
     * @param logShowNumberAndName  选取体系改变时，导入错误文件用户显示的编码和名称
     */
    private void doImport(long datasourceId, String importType, List<String> tempFileNames, Map<String, String> modelNumberResetMap,
                          Map<String, String> beforeAfterNumberMap, ImportModelTypeEnum importModelTypeEnum, String logShowNumberAndName) {
        log.info("begin doImport.");
        this.getPageCache().put("doImport", "true");
        DataModelImportRequest dataModelImportRequest = this.getDataModelImportRequest(datasourceId, importType);
        dataModelImportRequest.setTempFileNames(tempFileNames);
        dataModelImportRequest.setModelNumberResetMap(modelNumberResetMap);
        dataModelImportRequest.setBeforeAfterResetNumberMap(beforeAfterNumberMap);
        dataModelImportRequest.setImportModelTypeEnum(importModelTypeEnum);
        dataModelImportRequest.setImportVariableset(Convert.toBool(this.getModel().getValue(IMPORTVARIABLESET),
                false));
        String modelNumber = "";
        String modelName = "";
        if (logShowNumberAndName != null) {
            String[] split = logShowNumberAndName.split("#");
            modelNumber = split[0];
            if (split.length > 1) {
                modelName = split[1];
            }
        }
        DataModelImportController.getInstance().importModel(dataModelImportRequest, this.getView(), this, modelNumber, modelName);
    }

    /**
     * 展示导入详情页面
     */
    private void showDetailPage(Map<String, Map<String, Integer>> map) {
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("eb_importdetail");

        DataModelUtil.doLog("after_saveJson_showDetailPage_map:" + SerializationUtils.toJsonString(map), log);
        formShowParameter.setCustomParam("detail", SerializationUtils.serializeToBase64(map));
        formShowParameter.setParentPageId(this.getView().getPageId());
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        if (NewEbAppUtil.isNewEbApp(getView())) {
            formShowParameter.setCustomParam("newEbForm", "true");
        }
        formShowParameter.setCaption(ResManager.loadKDString("数据模型导入", "DataModelImportBillPlugin_13", "epm-eb-formplugin", new Object[0]));
        CloseCallBack closeCallBack = new CloseCallBack(this, "closeDetail");
        formShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(formShowParameter);
    }


    @Override
    @SuppressWarnings("unchecked")
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String key = evt.getActionId();
        if ("closeDetail".equals(key)) {
            this.getView().returnDataToParent(ResManager.loadKDString("导入成功", "DataModelImportBillPlugin_6", "epm-eb-formplugin", new Object[0]));
            this.getView().close();
        } else if ("dataModelImportTaskAction".equals(key)) {

            // The return data holds a taskinfo JSON string whose data member is itself JSON with
            // status, errorMessage, importModelType, Base64 importParam and importResult, and
            // transportLogId; with no data nothing happens.
            Object returnData = evt.getReturnData();
            try {
                if (returnData != null) {
                    Map<String, Object> backDataMap = (Map<String, Object>) returnData;
                    Map<String, Object> taskInfo = SerializationUtils.fromJsonString((String) backDataMap.get("taskinfo"), HashMap.class);
                    Object data1 = taskInfo.get("data");
                    //当前处于try块中任务状态是未知因此data可能为null
                    if (data1 != null) {
                        JSONObject parse = JSONObject.parseObject(data1.toString());
                        String status = parse.getString("status");
                        String errorMessage = parse.getString("errorMessage");
                        String importModelType = parse.getString("importModelType");
                        String importParamStr = parse.getString("importParam");
                        String importResultStr = parse.getString("importResult");
                        String transportLogId = parse.getString("transportLogId");
                        Map<String, String> returnParentMap = new HashMap<>(16);
                        // Single-model outcome: when importResult is present the SQL and tip logs
                        // are written first. If DataModelCommon judges the import broken off, the
                        // transport log is updated with "0", the error message and the log URL,
                        // and the page stays open. With no added or updated tables the parent gets
                        // a success status and this page closes; otherwise the counts go to the
                        // detail page.
                        if (ImportModelTypeEnum.DEFAULT.getCode().equals(importModelType)) {
                            if (StringUtils.isNotEmpty(importResultStr)) {
                                DataModelImportResult result = (DataModelImportResult) SerializationUtils.deSerializeFromBase64(importResultStr);
                                DataModelUtil.doLog("after_saveJson:", log);
                                Map<String, Integer> addMap = result.getAddMap();
                                Map<String, Integer> updateMap = result.getUpdateMap();
                                if (StringUtils.isNotEmpty(importParamStr)) {
                                    DataModelImportParam importParam = (DataModelImportParam) SerializationUtils.deSerializeFromBase64(importParamStr);
                                    String url = this.doLogToFile(result, this.getLogFileName(importParam));
                                    if (DataModelCommon.getInstance().isBreakImport(result, importParam)) {
                                        DataModelUtil.doLog("after_saveJson_isBreakImport: ture", log);
                                        // 记录导入日志
                                        if (StringUtils.isNotEmpty(url)) {
                                            DataModelTransportLogController.getInstance().updateLog(IDUtils.toLong(transportLogId), "0", errorMessage, url, -1);
                                        }
                                        return;
                                    }
                                }
                                DataModelUtil.doLog("after_saveJson_BreakImport:", log);
                                if (addMap.size() == 0 && updateMap.size() == 0) {
                                    DataModelUtil.doLog("after_saveJson_saveOk:", log);
                                    String tip = ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin", new Object[0]);
                                    returnParentMap.put("status", "success");
                                    returnParentMap.put("message", tip);
                                    this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));
                                    this.getView().close();
                                } else {
                                    // The detail map holds the same addMap and updateMap objects,
                                    // so removing the ignored tables below for a new-EB form also
                                    // removes them from what the detail page shows.
                                    Map<String, Map<String, Integer>> map = new HashMap<>(16);
                                    map.put("add", addMap);
                                    map.put("update", updateMap);
                                    if (this.isNewEbForm()) {
                                        // 新版不展示忽略的表的详情信息
                                        Set<String> newEbIgnoreTables = DataModelTransEnum.getNewEbIgnoreTable();
                                        newEbIgnoreTables.forEach(table -> {
                                            addMap.remove(table);
                                            updateMap.remove(table);
                                        });
                                    }
                                    DataModelUtil.doLog("after_saveJson_showDetailPage:", log);
                                    this.showDetailPage(map);
                                }
                            } else {
                                // Without a result only the task's error message, if any, is
                                // shown.
                                if (StringUtils.isNotEmpty(errorMessage)) {
                                    this.getView().showTipNotification(errorMessage);
                                }
                            }
                        } else {
                            // Main/sub outcome: "success" returns a success status to the parent;
                            // anything else triggers a download of the task's url, returns the
                            // error message and closes this page as well.
                            if ("success".equals(status)) {
                                String tip = ResManager.loadKDString("导入成功。", "DimMemberMapperPlugin_19", "epm-eb-formplugin", new Object[0]);
                                returnParentMap.put("status", "success");
                                returnParentMap.put("message", tip);
                                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));
                                this.getView().close();
                            } else { // error
                                String url = parse.getString("url");
                                DataModelFormCommon.getClientViewProxy(getView()).addAction("download", url);
                                returnParentMap.put("status", "error");
                                returnParentMap.put("message", errorMessage);
                                this.getView().returnDataToParent(SerializationUtils.toJsonString(returnParentMap));
                                this.getView().close();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the task outcome is logged and shown with the request
                // trace id so the logs can be found.
                DataModelUtil.doLog("import closedcallback exception.", log);
                log.error(e);
                // 异常
                this.getView().showTipNotification(ResManager.loadResFormat("发生异常，请联系管理员查看日志【%1】。", "DataModelImportDetail_01", "epm-eb-formplugin", new Object[]{RequestContext.get().getTraceId()}));
            }
        } else if ("modelNumberResetAction".equals(key)) {
            // The rename form returns fileNameAfterNumberMap (temporary file to new number) and
            // beforeAfterNumberMap (old number to new number). The import resumes only if the
            // temporary file names cached by doImportPrepare are still in the page cache; a data
            // source is required only for a new-model import.
            Object returnData = evt.getReturnData();
            if (returnData != null) {
                Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
                Object fileNameAfterNumberMapObj = returnDataMap.get("fileNameAfterNumberMap");
                Map<String, String> fileNameAfterNumberMap = null;
                if (fileNameAfterNumberMapObj != null) {
                    fileNameAfterNumberMap = (Map<String, String>) fileNameAfterNumberMapObj;
                }
                Object beforeAfterNumberMapObj = returnDataMap.get("beforeAfterNumberMap");
                Map<String, String> beforeAfterNumberMap = null;
                if (beforeAfterNumberMapObj != null) {
                    beforeAfterNumberMap = (Map<String, String>) beforeAfterNumberMapObj;
                }
                String tempFileNamesStr = this.getPageCache().get("tempFileNames");
                if (StringUtils.isNotEmpty(tempFileNamesStr)) {
                    List<String> tempFileNames = (List<String>) SerializationUtils.deSerializeFromBase64(tempFileNamesStr);
                    long datasourceId = 0L;
                    String importType = this.getPageCache().get(IMPORT_TYPE_CACHE_KEY);
                    if (NEW_IMPORT.equals(importType)) {
                        Object datasource = this.getModel().getValue("datasource");
                        if (datasource == null) {
                            getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                            return;
                        }
                        datasourceId = ((DynamicObject) datasource).getLong("id");
                    }
                    String logShowNumberAndName = getPageCache().get("logShowNumberAndName");
                    //由于导入错误日志文件名称中用户显示的编码可能与图标重新命名的体系编码不同，需转换
                    String afterLogShowNumberAndName = "";
                    // The cached log name still carries the pre-rename number, so it is mapped
                    // forward. Example: "M001#Plan" with beforeAfterNumberMap {M001: M001A}
                    // becomes "M001A#Plan"; a number not in the map is kept, and an empty cached
                    // value leaves the result empty.
                    if (StringUtils.isNotEmpty(logShowNumberAndName)) {
                        String[] split = logShowNumberAndName.split("#");
                        String beforeNumber = split[0];
                        // 名称为空时拆分结果只有编码
                        String beforeName = split.length > 1 ? split[1] : "";
                        String afterNumber = beforeNumber;
                        if (beforeAfterNumberMap != null && beforeAfterNumberMap.get(beforeNumber) != null) {
                            afterNumber = beforeAfterNumberMap.get(beforeNumber);
                        }
                        afterLogShowNumberAndName = afterNumber + "#" + beforeName;
                    }
                    doImport(datasourceId, importType, tempFileNames, fileNameAfterNumberMap, beforeAfterNumberMap, ImportModelTypeEnum.MAINSUB, afterLogShowNumberAndName);
                }
            }
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("covermodel".equals(callBackId) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            String type = this.getPageCache().get(IMPORT_TYPE_CACHE_KEY);
            if (StringUtils.isEmpty(type)) {
                getView().showTipNotification(ResManager.loadKDString("请选择导入方式。", "DataModelImportBillPlugin_11", "epm-eb-formplugin", new Object[0]));
                return;
            }
            long datasourceId = 0L;
            if (NEW_IMPORT.equals(type)) {
                Object datasource = this.getModel().getValue("datasource");
                if (datasource == null) {
                    getView().showTipNotification(ResManager.loadKDString("请选择数据源", "DataModelImportBillPlugin_14", "epm-eb-formplugin", new Object[0]));
                    return;
                }
                datasourceId = ((DynamicObject) datasource).getLong("id");
            }
            String logShowNumberAndName = getPageCache().get("logShowNumberAndName");
            doImport(datasourceId, type, null, null, null, ImportModelTypeEnum.DEFAULT, logShowNumberAndName);
        }
    }

    // upload listener
    @Override
    public void afterUpload(UploadEvent evt) {
        Object[] fileUrls = evt.getUrls();
        for (Object fileUrl : fileUrls) {
            if (!this.checkImportFile(fileUrl)) {
                continue;
            }
        }
        // The cached list is replaced by this event's entries alone, so the cache holds the files
        // of the latest upload event.
        urls = new ArrayList<>(16);
        Collections.addAll(urls, evt.getUrls());
        getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
    }


    /**
     * Removes from the cached list the first entry whose url equals the url of a removed item. The
     * search stops at the first match over all removed items, so one cached entry is dropped per
     * event, and nothing is dropped when none matches.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        urls = (List<Object>) ObjectSerialUtil.deSerializedBytes((getPageCache().get("urls")));
        Object temp = null;
        for (Object o : evt.getUrls()) {
            for (Object url : urls) {
                if (((Map) o).get("url").equals(((Map) url).get("url"))) {
                    temp = url;
                    break;
                }
            }
            if (temp != null) {
                break;
            }
        }
        urls.remove(temp);
        getPageCache().put("urls", ObjectSerialUtil.toByteSerialized(urls));
    }


    /**
     * Delegates the existence lookup to DataModelCommon; every caller here passes a null name, and
     * a result of 0 is read as "no such model".
     */
    private Long isExistAndModelID(String fromModeNumber, String fromModelName, String modelType) {
        return DataModelCommon.getInstance().isExistAndModelID(fromModeNumber, fromModelName, modelType);
    }

    /**
     * Reads identity fields from an exported model JSON: an empty map for null input, and null
     * after an error notification when epm_model is missing. FID, FSHOWNUMBER (as FNUMBER) and
     * FREPORTTYPE (as MODELTYPE) come from row 1 of t_eb_model when it has more than one row, else
     * row 0; the name comes from row 1 of t_eb_model_l.
     */
    private Map<String, String> getModelIDFromJson(JSONObject jsonObj) {
        Map<String, String> returnMap = new HashMap<>(16);
        if (jsonObj == null) {
            log.info("jsonObj is null.");
            return returnMap;
        }
        JSONObject modelObj = jsonObj.getJSONObject("epm_model");
        if (modelObj == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("不支持的json文件格式，请上传正确的json文件。", "DataModelImportBillPlugin_19", "epm-eb-formplugin", new Object[0]));
            return null;
        }
        int count = modelObj.getJSONArray("t_eb_model").size();
        JSONObject jsonobj;
        if (count > 1) {
            jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(1);
        } else {
            jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(0);
        }

        returnMap.put("FID", jsonobj.getString("FID"));
        returnMap.put("FNUMBER", jsonobj.getString("FSHOWNUMBER"));
        returnMap.put("MODELTYPE", jsonobj.getString("FREPORTTYPE"));

        jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model_l").get(1);

        returnMap.put("name", jsonobj.getString("FNAME"));
        return returnMap;
    }

    /**
     * Same extraction as getModelIDFromJson, but it receives the epm_model form data directly, as
     * returned by getAllFormData for an index-based package, and has no null or missing-form
     * handling.
     */
    private Map<String, String> getModelIDFromJsonV2(JSONObject modelObj) {
        Map<String, String> returnMap = new HashMap<>(16);
        int count = modelObj.getJSONArray("t_eb_model").size();
        JSONObject jsonobj;
        if (count > 1) {
            jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(1);
        } else {
            jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model").get(0);
        }

        returnMap.put("FID", jsonobj.getString("FID"));
        returnMap.put("FNUMBER", jsonobj.getString("FSHOWNUMBER"));
        returnMap.put("MODELTYPE", jsonobj.getString("FREPORTTYPE"));

        jsonobj = (JSONObject) modelObj.getJSONArray("t_eb_model_l").get(1);

        returnMap.put("name", jsonobj.getString("FNAME"));
        return returnMap;
    }

    /**
     * Keeps the visible fields in line with the "import" radio: "20" shows the model picker and
     * flexpanelap3 and hides the data source, while any other value hides the picker and shows the
     * data source, which the new-model paths require.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if (RADIOAP_IMPORT.equals(key)) {
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = (String) changeData.getNewValue();
            if (HAS_MODEL_IMPORT.equals(newValue)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{MODEL_KEY, "flexpanelap3"});
                this.getView().setVisible(Boolean.FALSE, new String[]{"datasource"});
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{MODEL_KEY, "flexpanelap3"});
                this.getView().setVisible(Boolean.TRUE, new String[]{"datasource"});
            }
        }
    }

    @Override
    public boolean isCheckModel() {
        return false;
    }
}
