/*
 * Imports budget control rules from uploaded Excel workbooks and serves the matching blank
 * template for download. Uploads store the file URLs and their xls or xlsx types in the page
 * cache, the OK button starts a background job, and doImport later reads those cache entries back
 * and hands each workbook to handleInputStream. That method checks the fixed header rows, then
 * walks the data rows, validating every cell and copying each row with its error messages into a
 * parallel error workbook. Rows without errors become eb_bgcontrolrulemain records, with account,
 * dimension and group entries, which are then saved. The fields modelId, bussModelId and the two
 * error flags carry state between these steps, so the template and header checks must run before
 * any row is saved.
 */
package kd.epm.eb.formplugin.control;

import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.tempfile.TempFileCacheDownloadable;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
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
import kd.bos.orm.impl.ORMImpl;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskHelper;
import kd.epm.eb.business.job.viewplugintask.ViewPluginTaskParam;
import kd.epm.eb.business.servicehelper.DimensionServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.BaseCache;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.dao.rulecontrol.GroupDimensionPojo;
import kd.epm.eb.common.dao.rulecontrol.OboMemberRangePojo;
import kd.epm.eb.common.dao.rulecontrol.RuleControlImportDataPojo;
import kd.epm.eb.common.entity.property.CustomProperty;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.ApplicationTypeEnum;
import kd.epm.eb.common.enums.ImportEnum;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.BusinessModelServiceHelper;
import kd.epm.eb.common.utils.CommonUtils;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.JSONUtils;
import kd.epm.eb.common.utils.ModelUtils;
import kd.epm.eb.common.utils.NumberCheckUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.common.utils.QFBuilder;
import kd.epm.eb.common.utils.UserUtils;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.control.utils.BgControlUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.control.action.asynctask.RuleControlImportTask;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;
import kd.epm.eb.model.utils.ModelUtil;
import kd.epm.epbs.common.util.job.RealTimeJobBuilder;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.SpreadsheetVersion;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.NumberToTextConverter;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.jetbrains.annotations.NotNull;

/**
 * Form plugin that also listens to the attachment panel's uploads and, through AllotOrg, exposes
 * the organisation members and business model of the row being saved.
 */
public class RuleControlImportPlugin extends AbstractFormPlugin implements UploadListener, AllotOrg {

    private static final Log log = LogFactory.getLog(RuleControlImportPlugin.class);

    /**
     * Dimension number used to fetch the account dimension from the model's number-keyed dimension
     * map.
     */
    private static final String ACCOUNT = "Account";

    /**
     * Dimension number used to fetch the organisation dimension whose members fill the
     * applicable-range column.
     */
    private static final String ENTITY = "Entity";

    /**
     * How many leading cells isEmptyRow inspects; a row whose only content sits at column 30 or
     * later is treated as empty and skipped.
     */
    private static final int columnMax = 30;

    /**
     * Set by recordErroTip whenever any cell of any row fails; nothing in the class clears it, so
     * one bad row in any uploaded file makes doImport report failure instead of closing.
     */
    private boolean erroFlag = false;

    /**
     * Cleared at the start of each data row and set by recordErroTip; when it is still false after
     * all checks, the row is saved and counted as a success.
     */
    private boolean rowErrorFlag = false;

    /**
     * Taken from the system code in the workbook's second row; rule queries, view-member queries,
     * group sequence lookup and the saved record all read it, so it must be set before any row is
     * processed.
     */
    private long modelId;

    /**
     * Set by checkBusinessModel only for BGMD or BG models; for other models it keeps its default
     * of 0, and that value is written into every saved rule and used in the existing-rule query.
     */
    private long bussModelId;

    /**
     * Label that column 0 of the workbook's second row must match, case-insensitively, for
     * CheckFormat to accept the template.
     */
    public static String getHeadModelNumber() {
        return FormPluginTipUtils.getHeadModelNumber();
    }

    /**
     * Label that column 0 of the workbook's third row must match, case-insensitively, for
     * CheckFormat to accept the template.
     */
    public static String getHeadBussNumber(){
        return FormPluginTipUtils.getHeadBussNumber();
    }

    /**
     * Organisation members of the row currently being saved; cleared before each row and refilled
     * by saveRuleControlData, and getCheckedOrg returns this same list, so readers see only the
     * current row's members.
     */
    private List<OrgMemberDto> getDtoMembers = new ArrayList<>(16);

    /**
     * Counts data rows that passed every check; when errors exist, a non-zero count switches the
     * tip to a partial-failure message.
     */
    private Integer successDataNum = 0;



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

    }

    /**
     * Wires the OK and template buttons to click, and this plugin to the attachment panel so
     * upload and afterRemove keep the page cache in step with the attached files.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btndownload");
        AttachmentPanel attach = this.getControl("attachmentpanelap");
        attach.addUploadListener(this);

    }

    /**
     * Passes the job's result back to the view only for the callback id that click registers when
     * it starts the import job.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("ruleControlImport".equals(closedCallBackEvent.getActionId())) {
            ViewPluginTaskHelper.callBack(closedCallBackEvent.getReturnData(), this.getView());
        }
    }

    /**
     * OK starts the import as a real-time job that cannot be stopped, closed or sent to the
     * background; the task receives the page id and this plugin's class name as a serialized
     * ViewPluginTaskParam, and the close callback routes to closedCallBack.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ("btnok".equals(((Button) evt.getSource()).getKey())) {

            

            RealTimeJobBuilder realTimeJobBuilder = new RealTimeJobBuilder();
            realTimeJobBuilder.setCanStop(false).setShowClose(false).setCanBackground(false)
                    .setJobTitle(ResManager.loadKDString("控制方式导入","RuleControlListPlugin_90",
                            "epm-eb-formplugin",new Object[0]))
                    .setTaskClassName(RuleControlImportTask.class.getName())
                    .addCustomParams("viewPluginTaskParam", SerializationUtils.serializeToBase64(new ViewPluginTaskParam(this.getView().getPageId(), this.getClass().getName())))
                    .showForm(this.getView(),
                            new CloseCallBack(this, "ruleControlImport"));
            
        } else if ("btndownload".equals(((Button) evt.getSource()).getKey())) {
            // The template URL is pushed to the client as a download action only when handleExport
            // produced a non-empty address.
            String url = handleExport();
            if (StringUtils.isNotEmpty(url)) {
                this.getView().getService(IClientViewProxy.class).addAction("download", url);
            }
        }
    }

    /**
     * Reads the uploaded files recorded by upload, parses each one in turn and then either returns
     * "success" to the parent and closes, or shows a tip and writes an operation log; any
     * exception is logged and rethrown as a KDBizException with the same message.
     */
    public void doImport() {
        TempFileCacheDownloadable fileCache = (TempFileCacheDownloadable) CacheFactory.getCommonCacheFactory().getTempFileCache();
        try {
            // The cache value is a Base64-serialized list of temp-file URLs; a missing entry means
            // nothing was uploaded.
            String file_url = getPageCache().get("file_url");
            
            if(file_url == null){
                throw new KDBizException(ResManager.loadKDString("请导入数据。","RuleControlImportPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            List<String> file_urls = SerializationUtils.deSerializeFromBase64(file_url);
            
            if(file_urls.isEmpty()){
                throw new KDBizException(ResManager.loadKDString("请导入数据。","RuleControlImportPlugin_0", "epm-eb-formplugin", new Object[0]));
            }
            String fileTypes = getPageCache().get("fileType");
            // Types are a JSON list read by the same index as the URLs, so entry i decides how
            // file i is parsed.
            List<String> types = SerializationUtils.fromJsonString(fileTypes, List.class);
            // True in add mode, where a rule number that already exists is an error; otherwise
            // existing rules with the same number are loaded and overwritten.
            Boolean isAdd = ImportEnum.IMPORTTYPE_NEW.getIndex().equals(getModel().getValue("radiogroupfield"));
            for (int i = 0; i < file_urls.size(); i++) {
                // The temp-file URL's query string is split on '&' and then '=' into a map; its
                // configKey and id parameters locate the cached upload.
                String[] reqParams = new URL(file_urls.get(i)).getQuery().split("&");
                Map<String, String> map = new HashMap(reqParams.length);
                for (String param : reqParams) {
                    String[] p = param.split("=");
                    map.put(p[0], p[1]);
                }
                TempFileCacheDownloadable.Content content = null;
                // Any failure to fetch the cached content becomes a re-upload message; the number
                // of uploaded files is logged for diagnosis.
                try{
                     content = fileCache.get(map.get("configKey"), map.get("id"));
                }catch (Exception e){
                    log.error("uploadfilesize:"+file_urls.size());
                    throw new KDBizException(ResManager.loadKDString("文件获取失败，请重新上传。","RuleControlImportPlugin_74", "epm-eb-formplugin", new Object[0]));
                }

                if (content != null) {
                    InputStream inputStream = content.getInputStream();

                    // Only an explicit "xls" type selects the old binary format; any other value,
                    // including null, is parsed as xlsx.
                    if(types.get(i)!=null && types.get(i).equals("xls")){
                        handleInputStream(inputStream,"xls",isAdd);
                    }else{
                        handleInputStream(inputStream,"xlsx",isAdd);
                    }
                }
            }

            // erroFlag spans all files, so success is reported only when no row in any uploaded
            // workbook recorded an error.
            if(!erroFlag){
                this.getView().setReturnData("success");
                this.getView().returnDataToParent("success");
                this.getView().close();
            }
            else {
                String message = ResManager.loadKDString("导入出错，详细信息请查看导出文件。", "RuleControlImportPlugin_37", "epm-eb-formplugin", new Object[0]);
                if (successDataNum > 0){
                    message = ResManager.loadKDString("部分导入出错，详细信息请查看文件。","RuleControlImportPlugin_77", "epm-eb-formplugin", new Object[0]);
                }

                this.getView().showTipNotification(message);

                MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
                MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入失败，%1$s。", "RuleControlImportPlugin_99", "epm-eb-formplugin");
                OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "import", opName, opDesc,
                        new String[]{message});
            }

        } catch (Exception e) {
            // Failures from parsing, template checks or saving all land here, are written to the
            // operation log with the exception message, and are rethrown so the job reports the
            // failure.
            log.error(e);

            MultiLangEnumBridge opName = new MultiLangEnumBridge("导入", "RuleControlListPlugin_80", "epm-eb-formplugin");
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("导入失败，%1$s。", "RuleControlImportPlugin_99", "epm-eb-formplugin");
            OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "import", opName, opDesc,
                    new String[]{e.getMessage()});

            throw new KDBizException(e.getMessage());
        }

    }

    /**
     * Builds the template for the model and business model the form was opened with, stores it as
     * a temp file and returns its download URL; an IOException while writing becomes a
     * system-error KDException.
     */
    private String handleExport() {
        Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
        Long bussModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel"));
        XSSFWorkbook workBook = BgControlRuleUtils.createWorkBook(modelId, bussModelId);
        try {
            return ImportAndExportUtil.writeFile(workBook, ResManager.loadKDString("控制方式导入模板", "RuleControlImportPlugin_51", "epm-eb-formplugin"));
        } catch (IOException ex) {
            throw new KDException(ex, BosErrorCode.systemError);
        }
    }

    /**
     * Returns the non-preset control dimensions configured in eb_bgmcontroldimension for the
     * model, narrowed to the business model when one is given, sorted by their sequence; a null or
     * zero model, a model that is neither BGMD nor BG, or a missing configuration gives an empty
     * list.
     */
    private List<Dimension> getBusinessModelList(Long modelid, Long bussmodelid) {
        List<Dimension> dimensions = new ArrayList<>(10);

        if (modelid != null && modelid != 0) {
            if (this.checkBgmdModel(modelid) || ModelUtil.isBGModel(modelid)) {
                // 控制维度
                dimensions = new ArrayList<>(10);
                DynamicObject model = ModelUtils.getModel(modelid);
                QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
                if(IDUtils.isNotEmptyLong(bussmodelid)){
                    qFilter.and(new QFilter("businessmodel", "=", bussmodelid));
                }
                DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", new QFilter[]{qFilter});
                if (query == null) {
                    return dimensions;
                }

                DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
                IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelid);
                for (DynamicObject dynamicObject : entryEntity) {
                    long dimId = dynamicObject.getLong("dimensionid");
                    Dimension dimension = modelCache.getDimension(dimId);
                    if (!dimension.isPreset()) {
                        dimensions.add(dimension);
                    }
                }

                dimensions.sort(Comparator.comparingInt(BaseCache::getSeq));
            }

            return dimensions;
        } else {
            return dimensions;
        }
    }

    /**
     * True only when the model's report type equals the BGMD application type; a zero id returns
     * false without loading the model.
     */
    private boolean checkBgmdModel(Long modelid) {
        if (modelid != 0L) {
            DynamicObject model = ModelUtils.getModel(modelid);
            if (ApplicationTypeEnum.BGMD.getIndex().equals(model.get("reporttype"))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Parses one workbook: validates the template, resolves model and business model, maps the
     * header columns, then validates and saves each data row while mirroring it into
     * errorWorkbook, and finally offers that workbook for download when any error was recorded.
     */
    private void handleInputStream(InputStream inputStream,String fileType,Boolean isAdd) {

        try {
            Workbook sourceWorkbook, errorWorkbook;

            if("xls".equals(fileType)){
                 sourceWorkbook = new HSSFWorkbook(inputStream);
                 errorWorkbook = new HSSFWorkbook();
            }else{
                 sourceWorkbook = new XSSFWorkbook(inputStream);
                 errorWorkbook = new XSSFWorkbook();
            }
            // The error sheet repeats the source layout shifted one column to the right, because
            // copyRow writes source column i into column i + 1 and recordErroTip keeps column 0
            // for messages.
            Sheet errorSheet = errorWorkbook.createSheet();
            Sheet firstSheet = sourceWorkbook.getSheetAt(0);
            //校验模板格式
            CheckFormat(firstSheet);
            // Counts header cells in the fourth row from column 0 up to the first missing cell;
            // that width is copied for every data row, e.g. header cells 0 to 24 present and 25
            // missing gives 25.
            int columnNum = 0;
            Row columnNameRow = firstSheet.getRow(3);
            for (; ; columnNum++) {
                Cell cell = columnNameRow.getCell(columnNum);
                if (cell == null) {
                    break;
                }
            }

            /* 处理错误信息表头 */
            creatErroBookHead(errorSheet, firstSheet, columnNum);
            /* 处理错误信息表头end */
            int rowIndex = 1;
            /*处理模型编码，若模型编码存在尾随换行符，抛出异常,模型值不对，也抛出异常**/
            Row modelNumRow = firstSheet.getRow(rowIndex);

            // Only the label and value columns of the system-code row are copied into the error
            // sheet.
            Row errorRow = errorSheet.createRow(rowIndex);
            copyRow(errorRow, modelNumRow, errorSheet, 2);
            int numColNumber = 1;
            Cell modelNumCell = modelNumRow.getCell(numColNumber);
            if (modelNumCell == null || CellType.BLANK.equals(modelNumCell.getCellType())) {
                throw new KDBizException(ResManager.loadKDString("体系编码不允许为空。", "RuleControlImportPlugin_18", "epm-eb-formplugin", new Object[0]));
            }
            if (!CellType.STRING.equals(modelNumCell.getCellType()) && !CellType.NUMERIC.equals(modelNumCell.getCellType())) {
                throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]));
            }

            // getCellValue trims the text, so surrounding spaces are dropped, but a line break
            // inside the code is rejected outright.
            String modelNumber = getCellValue(modelNumCell);
            if (modelNumber.indexOf('\r') >= 0 || modelNumber.indexOf('\n') >= 0) {
                throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]));
            }

            // The system is found by its display number, and the three detail flags loaded here
            // decide the expected period classification.
            QFilter qModel = new QFilter("shownumber", "=", modelNumber);
            DynamicObject model = BusinessDataServiceHelper.loadSingleFromCache("epm_model", "id,name,shownumber,isdetailtomonth,isdetailtoqrt,isdetailtohalfyear", new QFilter[]{qModel});
            if(model == null){
                throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码。", "RuleControlImportPlugin_21", "epm-eb-formplugin", new Object[0]));
            }
            String modelPeriodClassify = getModelPeriodClassify(model);

            // The field is assigned before checkBusinessModel and the later query helpers run,
            // because all of them filter by it.
            modelId = model.getLong("id");
            Long sourceModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            // The workbook may only import into the system the form was opened for.
            if (modelId != sourceModelId) {
                throw new KDBizException(ResManager.loadKDString("导入的体系不是当前选中的体系", "RuleControlImportPlugin_54", "epm-eb-formplugin", new Object[0]));
            }
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            // EB systems take their dimension columns from the system's user-defined dimensions,
            // while BGMD and BG systems take them from the business model's control-dimension
            // configuration.
            boolean ebModelFlag = modelCacheHelper.getModelobj().isModelByEB();
            boolean bgModel = ModelUtil.isBGModel(modelId);
            boolean bgmdOrBgModelFlag =  CommonUtils.isBgmdModel(modelId) || bgModel;

            Map<String, Dimension> dimensionMapByNum = modelCacheHelper.getDimensionMap();

            rowIndex += 1;
            Row bussModelNumRow = firstSheet.getRow(rowIndex);
            Row errorRow2= errorSheet.createRow(rowIndex);
            copyRow(errorRow2, bussModelNumRow, errorSheet, 2);
            // For EB and BG systems the business-model row has no meaning, so it is hidden in the
            // error sheet rather than removed.
            if (ebModelFlag || ModelUtil.isBGModel(modelId)){
                errorRow2.setZeroHeight(true);
            }
            // Only BGMD and BG systems check the business-model row, and this call is what assigns
            // the bussModelId field used by every later step.
            if (bgmdOrBgModelFlag){
                checkBusinessModel(numColNumber, bgModel, bussModelNumRow,
                        IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel")));
            }
            rowIndex += 1;
            /* 处理第四行数据 */
            Row headerRow = firstSheet.getRow(rowIndex);
            // Dimension headers are searched from column 3 onward, after the rule number, group
            // name and group-dimension columns.
            int userDefinedColNumber = 3;
            Set<String> userDefinedDimNumberSet = new HashSet<>(16);

            // Keyed by dimension id; it limits which control-dimension entries
            // getControlUserDefinedDimMap accepts.
            Map<Long, DynamicObject> businessModelDimIdAndDim = this.getBusinessModelDimidAndDim(ebModelFlag, bgmdOrBgModelFlag);
            Map<String, DynamicObject> userDefinedDimMap = new HashMap<>(businessModelDimIdAndDim.size());
            if (ebModelFlag) {
                // For EB systems, header dimension numbers are checked against the user-defined
                // dimensions keyed by number; duplicate numbers keep the later entry.
                userDefinedDimMap = DimensionServiceHelper.getUserDefineDimensionList(modelId, true).stream().collect(Collectors.toMap(e -> e.getString("number"), Function.identity(), (key1, key2) -> key2));
            }
            if (bgmdOrBgModelFlag) {
                // For BGMD and BG systems, the map is replaced by the configured control
                // dimensions, keyed by dimension number.
                userDefinedDimMap = getControlUserDefinedDimMap(businessModelDimIdAndDim, modelCacheHelper);
            }

            List<String> userDefinedDimIdList = new ArrayList<>(16);
            // This local id shadows the field but holds the same value, since the workbook's
            // system was already required to match the form parameter.
            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            if (bgmdOrBgModelFlag) {
                // The order of this list fixes each dimension's 1-based slot, which later becomes
                // the suffix of the userdefinedN fields and the obodimindex of group dimensions.
                userDefinedDimIdList = getBusinessModelList(modelId, bussModelId).stream().map(e -> e.getId().toString()).collect(Collectors.toList());
            } else {
                userDefinedDimIdList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true).stream().map(e -> String.valueOf(e.getLong("id"))).collect(Collectors.toList());
            }

            int userDefineColTotal = 0;
            // Walks the header row until the period-classification header; a blank cell before it
            // means the template is wrong, and each header ending in "number" must name a known
            // dimension or addToUserDefinedDimNumberSet throws.
            while (true) {
                Cell headerCell = headerRow.getCell(userDefinedColNumber);
                if (CellType.BLANK.equals(headerCell.getCellType())) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }

                String headerValue = getCellValue(headerCell);
                if (headerValue.equalsIgnoreCase(FormPluginTipUtils.getPeriodClassifyCn())) {
                    break;
                } else {
                    if (headerValue.endsWith("number")) {
                        addToUserDefinedDimNumberSet(userDefinedDimNumberSet, userDefinedDimMap, headerValue);
                    }
                    userDefinedColNumber++;
                    userDefineColTotal++;
                }
            }


            // Data starts on the fifth row; a missing fifth row means the template carries no
            // content at all.
            rowIndex += 1;
            Row firstDataRow = firstSheet.getRow(rowIndex);
            if (firstDataRow == null) {
                throw new KDBizException(ResManager.loadKDString("导入模板中内容不允许为空。", "RuleControlImportPlugin_36", "epm-eb-formplugin", new Object[0]));
            }


            // Maps dimension numbers to view ids of the business model; for EB systems it stays
            // empty and the lookups below fall back to view 0.
            Map<String, Long> viewIds = new HashMap<>(16);
            if (bgmdOrBgModelFlag) {
                viewIds = BusinessModelServiceHelper.getViewIds(bussModelId, true);
            }

            // Ids of rules saved from this workbook, written to the operation log when the walk
            // ends.
            List<Long> mainIdList = new ArrayList<>(16);
            int validCnt = 0;
            int nrow = rowIndex;
            Set<String> ruleNumberSet = new HashSet<>(16);
            // First pass: collects the non-empty rule numbers of every row up to the first missing
            // row, so existing rules can be loaded with a single query.
            while(true){
                Row row = firstSheet.getRow(nrow++);
                if(this.isBreak(row)){
                    break;
                }
                Cell numberCell = row.getCell(0);
                String ruleNumber = getCellValue(numberCell);
                if(kd.epm.eb.common.utils.StringUtils.isNotEmpty(ruleNumber)){
                    ruleNumberSet.add(ruleNumber);
                }
            }
            // Existing rules are matched by system, business model and number, then keyed by
            // number for the per-row lookup.
            QFilter q = new QFilter("model", "=", modelId);
            q.and("bussmodel","=",this.getBussModelId());
            q.and("number","in",ruleNumberSet);
            Map<Object, DynamicObject> ruleDynamicObjects = BusinessDataServiceHelper.loadFromCache("eb_bgcontrolrulemain", new QFilter[]{q});
            Map<String,DynamicObject> dynamicObjectMap = ruleDynamicObjects.values().stream().collect(Collectors.toMap(k -> k.getString("number"), v -> v));

            // Numbers seen so far in this workbook; adding a number twice marks the later row as a
            // duplicate.
            Set<String> repeatNumber = new HashSet<>(ruleNumberSet.size());
            // Second pass: one iteration per data row, ending at the first physically missing row.
            while (true) {
                rowErrorFlag = false;
                DynamicObject controlRuleMain = null;
                RuleControlImportDataPojo saveIm = new RuleControlImportDataPojo();

                Row dataRow = firstSheet.getRow(rowIndex);
                // At the end, saved rows are logged; if nothing was saved and every row was empty,
                // the whole file is rejected; any recorded error offers the error workbook for
                // download.
                if (this.isBreak(dataRow)) {
                    // 判断mainIdList是否为空，为空则未成功导入，提示。不为空则成功导入，日志记录成功。
                    if (CollectionUtils.isNotEmpty(mainIdList)) {
                        MultiLangEnumBridge opName = new MultiLangEnumBridge("导入保存", "RuleControlImportPlugin_3", "epm-eb-formplugin");
                        MultiLangEnumBridge opDesc = new MultiLangEnumBridge("编号%1$s，保存成功。", "RuleControlImportPlugin_100", "epm-eb-formplugin");
                        OperationLogUtil.log(getBizAppId(), getBizEntityNumber(), null, "save", opName, opDesc,
                                new String[]{JSONUtils.toString(mainIdList)});
                    } else {
                        // validCnt counts only non-empty rows, so a file whose rows are all blank
                        // reaches this message, while rows that all failed do not.
                        if (validCnt < 1) {
                            throw new KDBizException(ResManager.loadKDString("检测到excel无有效数据，请检查。", "RuleControlImportPlugin_98", "epm-eb-formplugin", new Object[0]));
                        }
                    }
                    // 存在错误时下载错误信息文件
                    if (erroFlag) {
                        this.getView().getService(IClientViewProxy.class).addAction("download",
                                writeFile(errorWorkbook, ResManager.loadKDString("数据导入出错详情", "DimMappingImportPlugin_16", "epm-eb-formplugin", new Object[0])));
                    }
                    break;
                }

                // Present but blank rows are skipped without being counted or copied to the error
                // sheet.
                if (this.isEmptyRow(dataRow)) {
                    rowIndex += 1;
                    continue;
                }
                validCnt++;
                // The error row uses the same index as the data row, so messages line up with the
                // source row when the file is opened.
                Row errorRowNext = errorSheet.createRow(rowIndex);
                copyRow(errorRowNext, dataRow, errorSheet, columnNum);
                int colNumber = 0;

                // Column 0 holds the rule number; a blank, malformed or repeated number is
                // recorded but the row is still checked further, so every problem is reported
                // together.
                Cell ruleNumCell = dataRow.getCell(colNumber++);
                String ruleNumber = getCellValue(ruleNumCell);
                if (StringUtils.isEmpty(ruleNumber)) {
                    recordErroTip(errorRowNext, ResManager.loadKDString("编码不允许为空;", "RuleControlImportPlugin_101", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }else {
                    String errNumber = NumberCheckUtils.checkNumberRule(ruleNumber);
                    if (StringUtils.isNotEmpty(errNumber)){
                        recordErroTip(errorRowNext, ResManager.loadKDString("编码不符合规范;", "RuleControlImportPlugin_102", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    if(!repeatNumber.add(ruleNumber)){
                        recordErroTip(errorRowNext, ResManager.loadKDString("不允许导入相同编码;", "RuleControlImportPlugin_104", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                }
                // In add mode an existing number is an error; in update mode the stored rule is
                // reused so the save overwrites it instead of creating a new one.
                if(dynamicObjectMap.containsKey(ruleNumber)){
                    if(isAdd){
                        recordErroTip(errorRowNext, ResManager.loadKDString("相同体系下存在相同编码。", "RuleControlImportPlugin_103", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }else {
                        controlRuleMain = dynamicObjectMap.get(ruleNumber);
                    }
                }
                saveIm.setNumber(ruleNumber);

                // Column 1 holds the group name; when it is non-blank the row describes a grouped
                // rule, which changes how accounts and dimension members are expanded and saved.
                ruleNumCell = dataRow.getCell(colNumber++);
                String groupName = getCellValue(ruleNumCell);
                if (StringUtils.isNotBlank(groupName) && groupName.length() > 20) {
                    recordErroTip(errorRowNext, ResManager.loadKDString("分组名称应小于等于20个字符。", "RuleControlImportPlugin_58", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }
                saveIm.setGroupName(groupName);

                //处理分组维度
                Map<Long,Integer> userDefinedDimIdIndexMap = new HashMap<>(16);
                for (int i = 0; i < userDefinedDimIdList.size(); i++) {
                    userDefinedDimIdIndexMap.put(IDUtils.toLong(userDefinedDimIdList.get(i)), i+1);
                }
                List<GroupDimensionPojo> groupDimensions = new ArrayList<>(16);
                // Column 2 lists group dimensions as comma-separated "name#number" pairs and is
                // read only when a group name is present.
                ruleNumCell = dataRow.getCell(colNumber++);
                String groupDims = this.getCellValue(ruleNumCell);
                List<String> groupDimNumbers = new ArrayList<>(16);
                List<Long> groupDimIds = new ArrayList<>(16);
                if (StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(groupDims)) {
                    this.checkNotExistGroupDim(errorWorkbook, modelCacheHelper, userDefinedDimIdList, errorRowNext, userDefinedDimIdIndexMap, groupDimensions, groupDims, groupDimNumbers, groupDimIds);
                }

                // 处理分组维度（逐一分组维度）
                boolean oboDimErrorFlag = false;
                ruleNumCell = dataRow.getCell(colNumber++);
                String oboDimStr = this.getCellValue(ruleNumCell);
                String oboDimNumber = "";
                List<Long> oboDimIds = new ArrayList<>(16);
                if (StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(oboDimStr)) {
                    oboDimErrorFlag = this.isOboDimErrorFlag(errorWorkbook, modelCacheHelper, userDefinedDimIdList, errorRowNext, userDefinedDimIdIndexMap, groupDimensions, groupDimNumbers, oboDimErrorFlag, oboDimStr, oboDimIds);
                }
                saveIm.setGroupDimensions(groupDimensions);

                // 跳过该列
                colNumber++;
                //处理科目
                ruleNumCell = dataRow.getCell(colNumber++);
                // Column 4 is skipped and column 5 holds comma-separated account numbers.
                List<Member> accountMemberList = new ArrayList<>(16);

                // Wrong cell types and a blank account cell are recorded as errors, but parsing
                // continues so the rest of the row is still checked.
                if (ruleNumCell != null && !CellType.BLANK.equals(ruleNumCell.getCellType())) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && !CellType.NUMERIC.equals(ruleNumCell.getCellType())) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                } else {
                    recordErroTip(errorRowNext, ResManager.loadKDString("科目编码不能为空;", "RuleControlImportPlugin_24", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }

                Dimension accountDimension = dimensionMapByNum.get(ACCOUNT);
                String accountNum = getCellValue(ruleNumCell);
                if (StringUtils.isNotBlank(accountNum)) {
                    if (accountNum.indexOf('\r') >= 0 || accountNum.indexOf('\n') >= 0) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    // The numbers go into a set, so repeating an account number in the cell has no
                    // effect.
                    String[] accountNums = accountNum.split(",");
                    if (accountNums.length > 0) {
                        Set<String> accountNumSet = new HashSet<>(accountNums.length);
                        accountNumSet.addAll(Arrays.asList(accountNums));
                        // Dataset ids of the business model; for BGMD and BG systems, accounts
                        // outside these datasets are dropped and then reported as missing.
                        List<Long> datasetIds = BusinessModelServiceHelper.getInstance().queryDataSetIds(bussModelId);
                        List<Member> accounts = modelCacheHelper.getMembers(accountDimension, null, accountNumSet);
                        // No account found at all is reported with the full list of numbers typed.
                        if (accounts.isEmpty()){
                            recordErroTip(errorRowNext, ResManager.loadResFormat("体系内没有以下科目成员:%1;", "RuleControlImportPlugin_59", "epm-eb-formplugin", new Object[]{StringUtils.join(accountNumSet, ",")}), errorWorkbook);
                        }
                        if(bgmdOrBgModelFlag){
                            accounts.removeIf(e -> !datasetIds.contains(e.getDatasetId()));
                        }
                        //查找模型中不存在的科目
                        Map<String, Member> accountMap = accounts.stream().collect(Collectors.toMap(BaseCache::getNumber, Function.identity(), (key1, key2) -> key2));
                        int accountSize = accountNumSet.size();
                        Set<String> noExistSet = new HashSet<>(accountNumSet.size());
                        for(String account : accountNumSet){
                            if(!accountMap.containsKey(account)){
                                noExistSet.add(account);
                            }
                        }
                        accountNumSet.removeAll(noExistSet);
                        if(noExistSet.size()>0){
                            String noExistAccount = StringUtils.join(noExistSet,",");
                            if(bgmdOrBgModelFlag){
                                recordErroTip(errorRowNext, FormPluginTipUtils.getNoExistAccountCnByBgm() + noExistAccount + ";", errorWorkbook);
                            }
                            if(ebModelFlag){
                                recordErroTip(errorRowNext, FormPluginTipUtils.getNoExistAccountCnByEb() + noExistAccount + ";", errorWorkbook);
                            }
                        }
                        // Accounts are kept only when every typed number resolved; grouped rules
                        // store the leaves under each account, and distinct removes leaves shared
                        // by overlapping accounts.
                        if (accountNumSet.size() == accountSize){
                            if (StringUtils.isBlank(saveIm.getGroupName())) {
                                accountMemberList.addAll(accounts);
                            }else {
                                for (Member account : accounts) {
                                    accountMemberList.addAll(account.getLeaf());
                                }
                            }
                        }
                        accountMemberList = accountMemberList.stream().distinct().collect(Collectors.toList());
                    }
                    // Set even when empty, so the saved rule's account entries are rebuilt only
                    // from accounts that resolved.
                    saveIm.setAccountMemberList(accountMemberList);
                }

                // Filled with dimension id string → member id strings; the header row is re-read
                // on each data row to find which dimension each member column belongs to.
                Map<String, List<String>> userDefinedIdMap = new HashMap<>(16);
                Row threeRow = firstSheet.getRow(3);
                List<OboMemberRangePojo> oboMemberRanges = new ArrayList<>(16);

                // Starts from the column after the account and returns the period-classification
                // column, e.g. column 6 with two dimensions gives 10; with no dimension columns
                // the period classification is read from column 6.
                if (userDefinedDimNumberSet.size() > 0) {
                    colNumber = dealUserDefinedDimNumberSet(errorWorkbook, modelCacheHelper, ebModelFlag, bgmdOrBgModelFlag, dimensionMapByNum, userDefinedDimNumberSet, viewIds, saveIm, dataRow, errorRowNext, colNumber, groupName, groupDimIds, oboDimErrorFlag, oboDimIds, userDefinedIdMap, threeRow, oboMemberRanges);
                }
                saveIm.setOboMemberRanges(oboMemberRanges);
                // 校验分组维度与维度成员
                if (StringUtils.isNotBlank(groupName)) {
                    this.dealGroupName(errorWorkbook, modelCacheHelper, errorRowNext, groupDimensions, groupDimIds, userDefinedIdMap,oboMemberRanges);
                }


                //处理明细期间分类
                ruleNumCell = dataRow.getCell(colNumber);
                if (ruleNumCell != null && !CellType.BLANK.equals(ruleNumCell.getCellType())) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && !CellType.NUMERIC.equals(ruleNumCell.getCellType())) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                } else {
                    recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类不能为空;", "RuleControlImportPlugin_26", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }
                String periodClassify = getCellValue(ruleNumCell);
                RulePeriodClassifyEnum rulePeriodClassifyEnum = null;

                // Compared case-insensitively with the name derived from the system's detail flags
                // in getModelPeriodClassify.
                boolean modelPeriodClassifyFlag = modelPeriodClassify.equalsIgnoreCase(periodClassify);
                if (StringUtils.isNotBlank(periodClassify)) {
                    if(!modelPeriodClassifyFlag){
                        recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类需与体系的一致，请确认;", "RuleControlImportPlugin_63", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    if (periodClassify.indexOf('\r') >= 0 || periodClassify.indexOf('\n') >= 0) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    if (StringUtils.isNotBlank(periodClassify)) {
                        rulePeriodClassifyEnum = RulePeriodClassifyEnum.valueOfName(periodClassify);
                        if (rulePeriodClassifyEnum == null) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("未定义的明细期间分类;", "RuleControlImportPlugin_27", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                        }
                        saveIm.setPeriodClassify(rulePeriodClassifyEnum == null ? "" : rulePeriodClassifyEnum.getIndex());
                    }
                }

                //处理控制方式
                colNumber++;
                // The control type, in the column after the period classification, must name a
                // RuleControlTypeEnum value; its index is stored, or "" when unknown.
                ruleNumCell = dataRow.getCell(colNumber);
                if (ruleNumCell != null && !CellType.BLANK.equals(ruleNumCell.getCellType())) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && !CellType.NUMERIC.equals(ruleNumCell.getCellType())) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                } else {
                    recordErroTip(errorRowNext, ResManager.loadKDString("控制方式不能为空;", "RuleControlImportPlugin_28", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }
                String controlType = getCellValue(ruleNumCell);
                RuleControlTypeEnum ruleControlTypeEnum = null;
                if (StringUtils.isNotBlank(controlType)) {
                    if (controlType.indexOf('\r') >= 0 || controlType.indexOf('\n') >= 0) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    if (StringUtils.isNotEmpty(controlType)) {
                        ruleControlTypeEnum = RuleControlTypeEnum.valueOfName(controlType);
                        if (ruleControlTypeEnum == null) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("未定义的控制方式;", "RuleControlImportPlugin_29", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                        }
                        saveIm.setControlType(ruleControlTypeEnum == null ? "" : ruleControlTypeEnum.getIndex());
                    }
                }
                // The pairing is checked only when both values parsed and the period matches the
                // system: month allows every control type, while quarter and half-year allow the
                // shorter lists in dealQuarter and dealHalfYear.
                if (rulePeriodClassifyEnum != null && ruleControlTypeEnum != null && modelPeriodClassifyFlag) {
                    if(RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName().equalsIgnoreCase(periodClassify)){
                        List<String> controlTypeList = new ArrayList<>(16);
                        for (RuleControlTypeEnum ruleControlTypeEnum1 : RuleControlTypeEnum.values()){
                            controlTypeList.add(ruleControlTypeEnum1.getName());
                        }
                        if(!controlTypeList.contains(controlType)) {
                            recordErroTip(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                        }
                    }
                    if(RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName().equalsIgnoreCase(periodClassify)) {
                        this.dealQuarter(errorWorkbook, errorRowNext, controlType);
                    }
                    if(RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName().equalsIgnoreCase(periodClassify)) {
                        this.dealHalfYear(errorWorkbook, errorRowNext, controlType);
                    }

                }

                //处理柔性系数
                colNumber++;
                // The flexibility coefficient must be a number that, rounded to two decimals, lies
                // above 0 and at most 9.99.
                ruleNumCell = dataRow.getCell(colNumber);
                if (ruleNumCell == null || CellType.BLANK.equals(ruleNumCell.getCellType())) {
                    recordErroTip(errorRowNext, ResManager.loadKDString("柔性系数不能为空;", "RuleControlImportPlugin_31", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }

                String coefficient = getCellValue(ruleNumCell);

                if (StringUtils.isNotBlank(coefficient)) {
                    if (coefficient.indexOf('\r') >= 0 || coefficient.indexOf('\n') >= 0) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                    BigDecimal coefficientBd = null;
                    try{
                        // Rounding is half-up to two decimals, e.g. "9.994" → 9.99 is accepted,
                        // "9.995" → 10.00 and "0.004" → 0.00 are rejected; the text as typed, not
                        // the rounded value, is stored.
                        coefficientBd = new BigDecimal(coefficient);
                        coefficientBd = coefficientBd.setScale(2, RoundingMode.HALF_UP);
                        if(coefficientBd.equals(BigDecimal.ZERO)){
                            recordErroTip(errorRowNext, ResManager.loadKDString("请按要求检查柔性系数的数据合规性;", "RuleControlImportPlugin_97", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                        }else {
                            if (coefficientBd.compareTo(new BigDecimal("9.99")) > 0 || coefficientBd.compareTo(BigDecimal.ZERO) <= 0) {
                                recordErroTip(errorRowNext, ResManager.loadKDString("请按要求检查柔性系数的数据合规性，范围大于0小于10且只能保留两位小数;", "RuleControlImportPlugin_53", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                            }
                            saveIm.setCoefficient(coefficient);
                        }
                    }catch (Exception e){
                        // Non-numeric text makes the BigDecimal constructor throw, which is caught
                        // here and recorded as a per-row error rather than aborting the file.
                        log.error(e);
                        recordErroTip(errorRowNext, ResManager.loadKDString("柔性系数请输入数字型的内容。","RuleControlImportPlugin_75", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                }

                //处理是否超预算
                colNumber++;
                // The over-budget cell accepts only the localized yes or no text, stored as "1" or
                // "0".
                ruleNumCell = dataRow.getCell(colNumber);
                if (ruleNumCell != null && !CellType.BLANK.equals(ruleNumCell.getCellType())) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && !CellType.NUMERIC.equals(ruleNumCell.getCellType())) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                } else {
                    recordErroTip(errorRowNext, ResManager.loadKDString("是否允许超预算不能为空;", "RuleControlImportPlugin_32", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }
                String isBeyond = getCellValue(ruleNumCell);
                if (StringUtils.isNotBlank(isBeyond)  ) {
                    if (isBeyond.indexOf('\r') >= 0 || isBeyond.indexOf('\n') >= 0) {
                        recordErroTip(errorRowNext, ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }

                    List<String> isBeyondList = new ArrayList<>(16);
                    isBeyondList.add(FormPluginTipUtils.getYesCn());
                    isBeyondList.add(FormPluginTipUtils.getNoCn());
                    if(isBeyondList.contains(isBeyond)){
                        saveIm.setIsBeyond((isBeyond.equalsIgnoreCase(FormPluginTipUtils.getYesCn())) ? "1" : (isBeyond.equalsIgnoreCase(FormPluginTipUtils.getNoCn())) ? "0" : "");
                    }else {
                        recordErroTip(errorRowNext, ResManager.loadKDString("是否允许超预算只允许填是或者否;", "RuleControlImportPlugin_42", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                    }
                }

                //处理适用范围
                colNumber++;
                // Columns after the over-budget cell hold, in order, a skipped column, the
                // applicable range, a skipped column and the property list; with two dimensions
                // these are columns 14 and 16.
                ruleNumCell = dataRow.getCell(colNumber++);
                List<Member> orgRangeMemberList = new ArrayList<>(16);
                String orgRangeNum = getCellValue(ruleNumCell);
                // 定义组织成员
                List<OrgMemberDto> orgMemberDtos = new ArrayList<>(16);
                Dimension orgRangeDimension = dimensionMapByNum.get(ENTITY);
                // The organisation lookup uses the business model's view for the entity dimension,
                // or view 0 when none is configured.
                Long viewId = viewIds.get(orgRangeDimension.getNumber()) == null ? 0L : viewIds.get(orgRangeDimension.getNumber());
                if (StringUtils.isNotBlank(orgRangeNum)) {
                    setOrgRangeList(errorWorkbook, modelCacheHelper, ebModelFlag, bgmdOrBgModelFlag, saveIm, errorRowNext, orgRangeMemberList, orgRangeNum, orgMemberDtos, orgRangeDimension, viewId);
                }

                //处理属性
                colNumber++;
                ruleNumCell = dataRow.getCell(colNumber++);
                String propNum = getCellValue(ruleNumCell);
                if (StringUtils.isNotBlank(propNum)) {
                    // Property matches add organisation entries of type "2" next to the type "1"
                    // members from the range column, into the same orgMemberDtos list.
                    dealNotFoundPro(errorWorkbook, modelId, errorRowNext, orgMemberDtos, orgRangeDimension, viewId, propNum);
                }
                    // Set even when both columns were empty, so the saved rule's organisation
                    // entries reflect only this row.
                    saveIm.setOrgMember(orgMemberDtos);

                //处理分组维度组合编码
                colNumber = colNumber + 2;
                // Two further columns are skipped before the group-member combination, e.g. column
                // 19 with two dimensions; it is read only for grouped rules.
                ruleNumCell = dataRow.getCell(colNumber);
                String curGroupMemberStr = getCellValue(ruleNumCell);
                if (StringUtils.isNotBlank(groupName) && StringUtils.isNotBlank(curGroupMemberStr)){
                    dealGroupMember(errorWorkbook, modelCacheHelper, userDefinedDimIdList, viewIds, saveIm, errorRowNext, groupDimIds, accountDimension, curGroupMemberStr);
                }
                //说明
                colNumber++;
                // The description follows the combination column; blank becomes "" and longer than
                // 255 characters is an error.
                ruleNumCell = dataRow.getCell(colNumber);
                String illustrate = getCellValue(ruleNumCell);
                if (!StringUtils.isNotBlank(illustrate)) {
                    illustrate = "";
                }
                //校验“说明”字数是否合法
                if (illustrate.length() > 255) {
                    recordErroTip(errorRowNext, ResManager.loadKDString("说明的字数不能超过255个字符。", "RuleControlImportPlugin_76", "epm-eb-formplugin", new Object[0]), errorWorkbook);
                }
                saveIm.setIllustrate(illustrate);

                //生效日期
                colNumber++;
                // The effective date accepts either a date-formatted numeric cell, where a serial
                // value of 0 or less is ignored, or text in yyyy/MM/dd form; unparsable text
                // throws ParseException and aborts the whole file.
                ruleNumCell = dataRow.getCell(colNumber);
                Date effectiveDate = null;
                if (ruleNumCell != null) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && DateUtil.isCellDateFormatted(ruleNumCell)) {
                        double numericDate = ruleNumCell.getNumericCellValue();
                        if (numericDate > 0) {
                            effectiveDate = DateUtil.getJavaDate(numericDate);
                            saveIm.setEffectiveDate(effectiveDate);
                        }
                    } else {
                        String dateText = getCellValue(ruleNumCell);
                        if (StringUtils.isNotBlank(dateText)) {
                            effectiveDate = DateTimeUtils.parseDate(dateText, "yyyy/MM/dd");
                            saveIm.setEffectiveDate(effectiveDate);
                        }
                    }
                }

                //失效日期
                colNumber++;
                // The expiry date is read the same way from the next column.
                ruleNumCell = dataRow.getCell(colNumber);
                Date invalidDate = null;
                if (ruleNumCell != null) {
                    if (!CellType.STRING.equals(ruleNumCell.getCellType()) && DateUtil.isCellDateFormatted(ruleNumCell)) {
                        double numericDate = ruleNumCell.getNumericCellValue();
                        if (numericDate > 0) {
                            invalidDate = DateUtil.getJavaDate(ruleNumCell.getNumericCellValue());
                            saveIm.setInvalidDate(invalidDate);
                        }
                    } else {
                        String dateText = getCellValue(ruleNumCell);
                        if (StringUtils.isNotBlank(dateText)) {
                            invalidDate = DateTimeUtils.parseDate(dateText, "yyyy/MM/dd");
                            saveIm.setInvalidDate(invalidDate);
                        }
                    }
                }

                // An expiry date without an effective date is discarded, so such a rule is saved
                // with neither date.
                boolean effectiveDateBlankFlag = effectiveDate == null && invalidDate != null;
                if(effectiveDateBlankFlag){
                    saveIm.setInvalidDate(null);
                }

                // 校验生效日期、失效日期
                if(effectiveDate != null && invalidDate != null){
                    checkEffectiveAndInvalidData(errorWorkbook, errorRowNext, effectiveDate, invalidDate);
                }

                // Clearing here keeps getCheckedOrg from returning members of the previous row
                // while this row is saved.
                getDtoMembers.clear();
                List<String> errorList = new ArrayList<>(16);
                // Only rows without errors are saved; validation messages returned by the save
                // step are written to the error row, which also marks the row as failed before the
                // success count below.
                if (!rowErrorFlag){
                    errorList = saveRuleControlData(controlRuleMain, saveIm, userDefinedDimIdList, userDefinedIdMap, mainIdList);
                }
                if (!errorList.isEmpty()) {
                    recordErroTip(errorRowNext, kd.epm.eb.common.utils.StringUtils.join(errorList,","), errorWorkbook);
                }

                rowIndex += 1;

                // 判断是否通过了校验
                if (!rowErrorFlag) {
                    this.successDataNum++;
                }
            }

        } catch (ParseException pe) {
            log.error(pe);
            throw new KDBizException(ResManager.loadKDString("导入模板中生效日期、失效日期格式不正确。", "RuleControlImportPlugin_56", "epm-eb-formplugin", new Object[0]));
        } catch (Exception e){
            log.error(e);
            throw new KDBizException(e.getMessage());
        }

    }
    /**
     * Both dates are reduced to calendar days in the server's default zone before comparing, so
     * time of day does not matter.
     */
    public void checkEffectiveAndInvalidData(Workbook errorBook, Row errorRowNext, Date effectiveDate, Date invalidDate){
        ZoneId zoneId = ZoneId.systemDefault();
        LocalDate effectiveLocalDate = effectiveDate.toInstant().atZone(zoneId).toLocalDate();
        LocalDate invalidLocalDate = invalidDate.toInstant().atZone(zoneId).toLocalDate();
        if(effectiveLocalDate.isAfter(invalidLocalDate)){
            recordErroTip2(errorRowNext, ResManager.loadKDString("生效日期晚于失效日期;", "RuleControlImportPlugin_35", "epm-eb-formplugin", new Object[0]), errorBook);
        }
    }

    /**
     * Resolves the group-member combination cell: position 0 is the account, and positions 1..n
     * are the group dimensions in the order of userDefinedDimIdList rather than the order typed,
     * e.g. list [A, B] gives "1001#a1#b1" → account 1001, A a1, B b1.
     */
    public void dealGroupMember(Workbook errorBook, IModelCacheHelper modelCacheHelper, List<String> userDefinedDimIdList, Map<String, Long> viewIds, RuleControlImportDataPojo saveIm, Row errorRowNext, List<Long> groupDimIds, Dimension accountDimension, String curGroupMemberStr) {
        Map<Integer, String> groupDimMap = new HashMap<>(16);
        groupDimMap.put(0, accountDimension.getNumber());
        int groupIndex = 1;
        Long userDefinedDimId = 0L;
        for(String userDefinedDimIdStr : userDefinedDimIdList) {
            userDefinedDimId = IDUtils.toLong(userDefinedDimIdStr);
            if(groupDimIds.contains(userDefinedDimId)){
                groupDimMap.put(groupIndex, modelCacheHelper.getDimension(userDefinedDimId).getNumber());
                groupIndex++;
            }
        }
        List<List<Long>> curGroupMemberIds = new ArrayList<>(16);
        String[] curGroupMembers = curGroupMemberStr.split(",");
        String number = "";
        boolean notExist = false;
        String notExistNumber = "";
        Set<Member> groupAccountSet = new HashSet<>(16);
        // After a combination with an unknown member, the remaining combinations are not parsed;
        // within that combination the last unknown number is the one reported.
        for (String curGroupMember : curGroupMembers){
            List<Long> curGroupMemberId = new ArrayList<>(16);
            if (notExist){
                break;
            }
            String[] numberArray = curGroupMember.split("#");
            for (int i = 0; i < numberArray.length; i++) {
                number = numberArray[i];
                Member member = modelCacheHelper.getMember(groupDimMap.get(i), viewIds.get(groupDimMap.get(i)), number);
                if (member == null) {
                    notExist = true;
                    notExistNumber = number;
                } else {
                    if (i == 0) {
                        groupAccountSet.add(member);
                    }
                    curGroupMemberId.add(member.getId());
                }
            }
            curGroupMemberIds.add(curGroupMemberId);
        }
        if (notExist){
            recordErroTip2(errorRowNext, ResManager.loadResFormat("分组维度组合编码中%1成员在当前维度视图下不存在;", "RuleControlImportPlugin_89", "epm-eb-formplugin", new Object[]{notExistNumber}), errorBook);
        }else {
            // On success the combinations replace any account expansion done earlier, and the
            // accounts become the distinct members found in position 0.
            saveIm.setCurGroupMemberIds(curGroupMemberIds);
            saveIm.setAccountMemberList(new ArrayList<>(groupAccountSet));
        }
    }

    /**
     * Resolves the comma-separated property column: "property!value" finds that value of that
     * property, while a bare token is tried as a value of every property of the organisation
     * dimension and adds every match; unmatched tokens are listed in one error.
     */
    public void dealNotFoundPro(Workbook errorBook, Long modelId, Row errorRowNext, List<OrgMemberDto> orgMemberDtos, Dimension orgRangeDimension, Long viewId, String propNum) {
        // 属性值处理
        MemberPropCache propCache = MemberPropCacheService.getOrCreate(modelId);
        Set<String> proNums = Arrays.stream(propNum.split(",")).collect(Collectors.toSet());
        List<String> notFoundPro = new ArrayList<>(16);
        for (String pro : proNums){
            // 属性是否找到
            Boolean hasProp = false;
            // 属性为指定属性相
            if (pro.contains("!")){
                CustomPropertyValue propValue = propCache.getPropertyValue(orgRangeDimension.getNumber(), pro.split("!")[0], pro.split("!")[1]);
                if (propValue != null){
                    hasProp = true;
                    orgMemberDtos.add(new OrgMemberDto(propValue.getId(), propValue.getNumber(), propValue.getName(), "2", viewId));
                }
            } else {
                List<CustomProperty> propertiesDim = propCache.getPropertiesByDim(orgRangeDimension.getId());
                for (CustomProperty customProperty : propertiesDim){
                    CustomPropertyValue propValue = propCache.getPropertyValue(orgRangeDimension.getNumber(), customProperty.getNumber(), pro);
                    if (propValue != null){
                        hasProp = true;
                        orgMemberDtos.add(new OrgMemberDto(propValue.getId(), propValue.getNumber(), propValue.getName(), "2", viewId));
                    }
                }
            }
            if (!hasProp){
                notFoundPro.add(pro);
            }
        }
        if (!notFoundPro.isEmpty()){
            recordErroTip2(errorRowNext, ResManager.loadResFormat("未找到属性：%s。", "RuleControlImportPlugin_80", "epm-eb-formplugin", new Object[]{StringUtils.join(notFoundPro,"、")}), errorBook);
        }
    }


    /**
     * Resolves the comma-separated organisation numbers in the given view; members are added, as
     * type "1" entries, only when every number resolved, and the range list is set on the row even
     * when it stays empty.
     */
    public void setOrgRangeList(Workbook errorBook, IModelCacheHelper modelCacheHelper, boolean ebModelFlag, boolean bgmdOrBgModelFlag, RuleControlImportDataPojo saveIm, Row errorRowNext, List<Member> orgRangeMemberList, String orgRangeNum, List<OrgMemberDto> orgMemberDtos, Dimension orgRangeDimension, Long viewId) {
        String[] orgRangeNums = orgRangeNum.split(",");
        if (orgRangeNums.length > 0) {
            Set<String> orgRangeNumSet = new HashSet<>(orgRangeNums.length);
            orgRangeNumSet.addAll(Arrays.asList(orgRangeNums));
            List<Member> memDys = modelCacheHelper.getMembers(orgRangeDimension, viewId, orgRangeNumSet);

            if(memDys.isEmpty() && orgRangeNumSet.size() > 0){
                recordErroTip2(errorRowNext, ResManager.loadResFormat("该体系或默认维度视图下没有以下组织成员:%1;", "RuleControlImportPlugin_65", "epm-eb-formplugin", new Object[]{StringUtils.join(orgRangeNumSet, ",")}), errorBook);
            }
            if (!memDys.isEmpty()){
                //查找模型中不存在的适用范围
                Map<String, Member> orgRangeMap = memDys.stream().collect(Collectors.toMap(BaseCache::getNumber, Function.identity(), (key1, key2) -> key2));
                int orgRangeSize = orgRangeNumSet.size();
                Set<String> noExistSet = new HashSet<>(orgRangeNumSet.size());
                for(String orgRange : orgRangeNumSet){
                    if(!orgRangeMap.containsKey(orgRange)){
                        noExistSet.add(orgRange);
                    }
                }
                orgRangeNumSet.removeAll(noExistSet);
                if(noExistSet.size()>0){
                    String noExistAccount = StringUtils.join(noExistSet,",");
                    // Both the BGMD/BG and EB messages are written when both flags are true, each
                    // with the same missing numbers.
                    if (bgmdOrBgModelFlag) {
                        recordErroTip2(errorRowNext, FormPluginTipUtils.getNoExistEntityCnByBgm() + noExistAccount + ";",errorBook);
                    }
                    if (ebModelFlag) {
                        recordErroTip2(errorRowNext, FormPluginTipUtils.getNoExistEntityCnByEb() + noExistAccount + ";", errorBook);
                    }
                }
                if (orgRangeNumSet.size() == orgRangeSize){
                    for (Member memDy : memDys){
                        orgRangeMemberList.add(memDy);
                        orgMemberDtos.add(new OrgMemberDto(memDy.getId(), memDy.getNumber(), memDy.getName(), "1", viewId));
                    }
                }
            }
        }
        saveIm.setOrgRangeList(orgRangeMemberList);
    }

    /**
     * With half-year detail periods, only half-year and yearly control types are accepted.
     */
    public void dealHalfYear(Workbook errorBook, Row errorRowNext, String controlType) {
        List<String> controlTypeList = new ArrayList<>(16);
        controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
        controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
        if(!controlTypeList.contains(controlType)) {
            recordErroTip2(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]), errorBook);
        }
    }

    /**
     * With quarterly detail periods, quarterly, yearly, cumulative-quarter and half-year control
     * types are accepted.
     */
    public void dealQuarter(Workbook errorBook, Row errorRowNext, String controlType) {
        List<String> controlTypeList = new ArrayList<>(16);
        controlTypeList.add(RuleControlTypeEnum.CONTROL_QUARTER.getName());
        controlTypeList.add(RuleControlTypeEnum.CONTROL_YEAR.getName());
        controlTypeList.add(RuleControlTypeEnum.TOTAL_QUARTER.getName());
        controlTypeList.add(RuleControlTypeEnum.CONTROL_HALF_YEAR.getName());
        if(!controlTypeList.contains(controlType)) {
            recordErroTip2(errorRowNext, ResManager.loadKDString("明细期间分类和控制方式的对应关系不对;", "RuleControlImportPlugin_30", "epm-eb-formplugin", new Object[0]), errorBook);
        }
    }

    /**
     * Checks that each ordinary group dimension received members, that every dimension with
     * members is a group dimension, and marks one-by-one group dimensions that had member ranges
     * typed.
     */
    public void dealGroupName(Workbook errorBook, IModelCacheHelper modelCacheHelper, Row errorRowNext, List<GroupDimensionPojo> groupDimensions, List<Long> groupDimIds, Map<String, List<String>> userDefinedIdMap, List<OboMemberRangePojo> oboMemberRanges) {
        List<String> notMembersGroupDim = new ArrayList<>(16);
        for(Long groupDimId : groupDimIds){
            if(CollectionUtils.isEmpty(userDefinedIdMap.get(IDUtils.toString(groupDimId)))){
                notMembersGroupDim.add(modelCacheHelper.getDimension(groupDimId).getNumber());
            }
        }
        // The missing-members message is skipped when the row already failed, because failed
        // member columns also leave empty lists here.
        if (!rowErrorFlag && CollectionUtils.isNotEmpty(notMembersGroupDim)){
            String notMembersGroupDimJoin = StringUtils.join(notMembersGroupDim, ",");
            recordErroTip2(errorRowNext, ResManager.loadResFormat("分组维度%1未填写维度成员;", "RuleControlImportPlugin_87", "epm-eb-formplugin", new Object[]{notMembersGroupDimJoin}), errorBook);
        }
        for (Map.Entry<String, List<String>> entry : userDefinedIdMap.entrySet()){
            Long userDefinedDimId = IDUtils.toLong(entry.getKey());
            List<String> userDefinedMemberNumbers = entry.getValue();
            if (CollectionUtils.isNotEmpty(userDefinedMemberNumbers)){
                if (!groupDimIds.contains(userDefinedDimId)){
                    recordErroTip2(errorRowNext, ResManager.loadKDString("分组维度与分组维度成员未一一对应，请检查;", "RuleControlImportPlugin_88", "epm-eb-formplugin", new Object[0]), errorBook);
                }
            }
        }
        // Member ranges are grouped by their one-by-one dimension so each group dimension can
        // check whether it received any range.
        Map<Long, List<OboMemberRangePojo>> grpOboMemberRangeMap = oboMemberRanges.stream().collect(Collectors.groupingBy(k -> k.getOboDim()));
        // 处理分组维度是否有成员范围成员录入
        for (GroupDimensionPojo groupDimension : groupDimensions){
            if (groupDimension.getOboDim()){
                if (CollectionUtils.isNotEmpty(grpOboMemberRangeMap.get(groupDimension.getGroupDim()))){
                    groupDimension.setMemberRange(true);
                }
            }
        }
    }

    /**
     * Each pass steps two columns: it reads the dimension header in the next column, handles that
     * column's members, then skips the column after it; a pass that finds the
     * period-classification header stops early without stepping.
     */
    public int dealUserDefinedDimNumberSet(Workbook errorBook, IModelCacheHelper modelCacheHelper, boolean ebModelFlag, boolean bgmdOrBgModelFlag, Map<String, Dimension> dimensionMapByNum, Set<String> userDefinedDimNumberSet, Map<String, Long> viewIds, RuleControlImportDataPojo saveIm, Row row, Row errorRowNext, int colNumber, String groupName, List<Long> groupDimIds, boolean oboDimErrorFlag, List<Long> oboDimIds, Map<String, List<String>> userDefinedIdMap, Row threeRow, List<OboMemberRangePojo> oboMemberRanges) {
        for (int i = 0; i < userDefinedDimNumberSet.size(); i++) {
            List<String> userDefinedMemIdList = new ArrayList<>(16);
            Dimension userDefinedDim = null;
            String[] userDefinedNums;
            Cell cell;
            colNumber++;
             cell = threeRow.getCell(colNumber);
            String userDefinedDimNum = getCellValue2(cell);

            if (StringUtils.isNotBlank(userDefinedDimNum)) {
                if (userDefinedDimNum.equalsIgnoreCase(FormPluginTipUtils.getPeriodClassifyCn())) {
                    break;
                } else {
                    if (!userDefinedDimNum.endsWith("number")) {
                        throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                    }

                    // The dimension number is the text between the first '#' and the first '.',
                    // e.g. "X#D1.number" gives "D1"; headers without both marks, or naming no
                    // known dimension, leave the column unread.
                    int start = userDefinedDimNum.indexOf("#");
                    int end = userDefinedDimNum.indexOf(".");
                    if (start != -1 && end != -1) {
                        userDefinedDimNum = userDefinedDimNum.substring(start + 1, end);
                    } else {
                        colNumber++;
                        continue;
                    }

                    userDefinedDim = dimensionMapByNum.get(userDefinedDimNum);
                    if (userDefinedDim == null) {
                        colNumber++;
                        continue;
                    }
                }
            } else {
                colNumber++;
                continue;
            }


            cell = row.getCell(colNumber);
            String userDefinedDimNumStr = getCellValue(cell);
            if (StringUtils.isNotBlank(userDefinedDimNumStr)) {
                userDefinedNums = userDefinedDimNumStr.split(",");
                // Each dimension's members are looked up in that dimension's business-model view,
                // or view 0.
                Long viewId = viewIds.get(userDefinedDimNum) == null ? 0L : viewIds.get(userDefinedDimNum);
                // A one-by-one group dimension without a clash takes "member#range" pairs; any
                // other dimension in a grouped rule must be one of the ordinary group dimensions.
                if (StringUtils.isNotBlank(groupName) && !oboDimErrorFlag && oboDimIds.contains(userDefinedDim.getId())){
                    addToNoExistSet(errorBook, modelCacheHelper, ebModelFlag, bgmdOrBgModelFlag, errorRowNext, oboMemberRanges, userDefinedDim, userDefinedNums, viewId);
                }else {
                    if (StringUtils.isNotBlank(groupName) && !groupDimIds.contains(userDefinedDim.getId())){
                        recordErroTip(errorRowNext, ResManager.loadResFormat("已填写维度成员的维度%1不在分组维度内;", "RuleControlImportPlugin_91", "epm-eb-formplugin", new Object[]{userDefinedDim.getName()}), errorBook);
                        colNumber++;
                        continue;
                    }

                    addToUserDefinedIdMap(errorBook, modelCacheHelper, ebModelFlag, bgmdOrBgModelFlag, saveIm, errorRowNext, userDefinedIdMap, userDefinedMemIdList, userDefinedDim, userDefinedDimNum, userDefinedNums, viewId);
                }
            }
            colNumber++;

        }
        return colNumber;
    }

    /**
     * Resolves one dimension's comma-separated member numbers and always records the result, even
     * an empty list, under the dimension id so dealGroupName and the save step can see it.
     */
    public void addToUserDefinedIdMap(Workbook errorBook, IModelCacheHelper modelCacheHelper, boolean ebModelFlag, boolean bgmdOrBgModelFlag, RuleControlImportDataPojo saveIm, Row errorRowNext, Map<String, List<String>> userDefinedIdMap, List<String> userDefinedMemIdList, Dimension userDefinedDim, String userDefinedDimNum, String[] userDefinedNums, Long viewId) {
        Set<String> userDefinedNumSet = new HashSet<>(userDefinedNums.length);
        userDefinedNumSet.addAll(Arrays.asList(userDefinedNums));
        List<Member> memDys = modelCacheHelper.getMembers(userDefinedDim, viewId, userDefinedNumSet);
        if (memDys.isEmpty() && userDefinedNumSet.size() > 0) {
            recordErroTip(errorRowNext, ResManager.loadResFormat("该体系或默认维度视图下没有以下自定义维度成员:%1;", "RuleControlImportPlugin_64", "epm-eb-formplugin", new Object[]{StringUtils.join(userDefinedNumSet, ",")}), errorBook);
        }
        if (!memDys.isEmpty()) {
            // The returned list replaces the local one because dealMemDys may build a new list.
            userDefinedMemIdList = dealMemDys(errorBook, modelCacheHelper, ebModelFlag, bgmdOrBgModelFlag, saveIm, errorRowNext, userDefinedMemIdList, userDefinedDim, userDefinedDimNum, viewId, userDefinedNumSet, memDys);
        }
        userDefinedIdMap.put(userDefinedDim.getId().toString(), userDefinedMemIdList);
    }

    /**
     * Lists numbers missing from the found members; member ids are produced only when every typed
     * number resolved, otherwise the returned list stays as passed in.
     */
    public List<String> dealMemDys(Workbook errorBook, IModelCacheHelper modelCacheHelper, boolean ebModelFlag, boolean bgmdOrBgModelFlag, RuleControlImportDataPojo saveIm, Row errorRowNext, List<String> userDefinedMemIdList, Dimension userDefinedDim, String userDefinedDimNum, Long viewId, Set<String> userDefinedNumSet, List<Member> memDys) {
        Map<String, Member> userDefinedMap = memDys.stream().collect(Collectors.toMap(BaseCache::getNumber, Function.identity(), (key1, key2) -> key2));
        int userDefinedSize = userDefinedNumSet.size();
        Set<String> noExistSet = new HashSet<>(userDefinedNumSet.size());
        for(String userDefined : userDefinedNumSet){
            if(!userDefinedMap.containsKey(userDefined)){
                noExistSet.add(userDefined);
            }
        }
        userDefinedNumSet.removeAll(noExistSet);
        if(noExistSet.size()>0){
            String noExistUserDefined = StringUtils.join(noExistSet, ",");
            String userDefinedDimName = modelCacheHelper.getDimension(userDefinedDimNum).getName();
            if (bgmdOrBgModelFlag) {
                recordErroTip(errorRowNext, FormPluginTipUtils.getImportCn() + userDefinedDimName + FormPluginTipUtils.getNoExistCnByBgm() + noExistUserDefined + ";", errorBook);
            }
            if (ebModelFlag) {
                recordErroTip(errorRowNext, FormPluginTipUtils.getImportCn() + userDefinedDimName + FormPluginTipUtils.getNoExistCnByEb() + noExistUserDefined + ";", errorBook);
            }
        }
        if (userDefinedNumSet.size() == userDefinedSize){
            userDefinedMemIdList = dealUserDefinedMemIdList(errorBook, ebModelFlag, bgmdOrBgModelFlag, saveIm, errorRowNext, userDefinedMemIdList, userDefinedDim, viewId, userDefinedNumSet, memDys, userDefinedMap);
        }
        return userDefinedMemIdList;
    }

    /**
     * Ungrouped rules accept exactly one member per dimension; grouped rules store all leaf
     * members, taken from the view hierarchy for BGMD/BG systems or the model tree for EB systems,
     * with duplicates removed.
     */
    public List<String> dealUserDefinedMemIdList(Workbook errorBook, boolean ebModelFlag, boolean bgmdOrBgModelFlag, RuleControlImportDataPojo saveIm, Row errorRowNext, List<String> userDefinedMemIdList, Dimension userDefinedDim, Long viewId, Set<String> userDefinedNumSet, List<Member> memDys, Map<String, Member> userDefinedMap) {
        if (StringUtils.isBlank(saveIm.getGroupName())){
            if (userDefinedNumSet.size() > 1){
                recordErroTip(errorRowNext, ResManager.loadKDString("新增控制方式自定义维度成员不能大于一;", "RuleControlImportPlugin_52","epm-eb-formplugin", new Object[0]), errorBook);
            }else {
                for (String userDefinedNum : userDefinedNumSet){
                    Member userDefined = userDefinedMap.get(userDefinedNum);
                    userDefinedMemIdList.add(IDUtils.toString(userDefined.getId()));
                }
            }
        }else {
            if (bgmdOrBgModelFlag) {
                userDefinedMemIdList = this.getViewMemberLeafIds(userDefinedDim, memDys, viewId, userDefinedNumSet);
            }
            if (ebModelFlag) {
                for (String userDefinedNum : userDefinedNumSet) {
                    Member userDefined = userDefinedMap.get(userDefinedNum);
                    List<Member> leaf = userDefined.getLeaf();
                    userDefinedMemIdList.addAll(leaf.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
                }
            }
            userDefinedMemIdList = userDefinedMemIdList.stream().distinct().collect(Collectors.toList());
        }
        return userDefinedMemIdList;
    }

    /**
     * Parses "member#range" tokens for a one-by-one group dimension; the range must be the ALL or
     * ALL_DETAIL index, and found members become OboMemberRangePojo entries tied to the dimension
     * id.
     */
    public void addToNoExistSet(Workbook errorBook, IModelCacheHelper modelCacheHelper, boolean ebModelFlag, boolean bgmdOrBgModelFlag, Row errorRowNext, List<OboMemberRangePojo> oboMemberRanges, Dimension userDefinedDim, String[] userDefinedNums, Long viewId) {

        String number = "";
        Member oboMember = null;
        String range = "";
        Set<String> noExistSet = new HashSet<>(userDefinedNums.length);
        for (String oboMemRange : userDefinedNums){
            if (!oboMemRange.contains("#")){
                recordErroTip(errorRowNext, ResManager.loadResFormat("%1维度的成员%2未按维度成员编码#维度成员范围编码的格式填写逐一成员分组的维度成员及范围;", "RuleControlImportPlugin_90", "epm-eb-formplugin", new Object[]{userDefinedDim.getName(),oboMemRange}), errorBook);
                continue;
            }
            String[] numberAndRange = oboMemRange.split("#");
            number = numberAndRange[0];
            range = numberAndRange[1];
            // The range text is parsed as an integer, so a non-numeric range throws and aborts the
            // file through the outer handler.
            int rangeIndex = Integer.parseInt(range);
            if (rangeIndex != RangeEnum.ALL.getIndex() && rangeIndex != RangeEnum.ALL_DETAIL.getIndex()){
                recordErroTip(errorRowNext, ResManager.loadResFormat("%1的范围不在允许范围内。", "RuleControlImportPlugin_96", "epm-eb-formplugin", new Object[]{number}), errorBook);
            }else {
            oboMember = modelCacheHelper.getMember(userDefinedDim.getNumber(), viewId, number);
            if (oboMember != null){
                oboMemberRanges.add(new OboMemberRangePojo(oboMember.getId(), oboMember.getNumber(), oboMember.getName(), range, userDefinedDim.getId()));
            }else {
                noExistSet.add(number);
            }
            }
        }
        if(noExistSet.size()>0){
            String noExistOboMember = StringUtils.join(noExistSet,",");
            if (bgmdOrBgModelFlag) {
                recordErroTip(errorRowNext, FormPluginTipUtils.getNoExistOboMemberCnByBgm() + noExistOboMember + ";", errorBook);
            }
            if (ebModelFlag) {
                recordErroTip(errorRowNext, FormPluginTipUtils.getNoExistOboMemberCnByEb() + noExistOboMember + ";", errorBook);
            }
        }
    }

    /**
     * Parses the one-by-one group dimensions as "name#number" pairs; each must exist and be among
     * the row's allowed dimensions, and one already listed as an ordinary group dimension sets the
     * returned flag, so checkNotExistGroupDim must run first to fill groupDimNumbers.
     */
    public boolean isOboDimErrorFlag(Workbook errorBook, IModelCacheHelper modelCacheHelper, List<String> userDefinedDimIdList, Row errorRowNext, Map<Long, Integer> userDefinedDimIdIndexMap, List<GroupDimensionPojo> groupDimensions, List<String> groupDimNumbers, boolean oboDimErrorFlag, String oboDimStr, List<Long> oboDimIds) {
        List<String> notExistGroupDim = new ArrayList<>(16);
        String[] oboDimArray = oboDimStr.split(",");
        String[] nameAndNumber;
        for (String oboDim : oboDimArray){
            nameAndNumber = oboDim.split("#");
            if (nameAndNumber != null && nameAndNumber.length >= 2) {
                String oboDimNumber = nameAndNumber[1];
                Dimension dimension = modelCacheHelper.getDimension(oboDimNumber);
                if (dimension != null) {
                    if (userDefinedDimIdList.contains(IDUtils.toString(dimension.getId()))) {
                        oboDimIds.add(dimension.getId());
                        groupDimensions.add(new GroupDimensionPojo(dimension.getId(), true, IDUtils.toLong(userDefinedDimIdIndexMap.get(dimension.getId())), false));
                    } else {
                        notExistGroupDim.add(dimension.getNumber());
                    }
                } else {
                    recordErroTip(errorRowNext, ResManager.loadResFormat("逐一分组维度%1在体系内不存在;", "RuleControlImportPlugin_83", "epm-eb-formplugin", new Object[]{oboDimNumber}), errorBook);
                }
                if (groupDimNumbers.contains(oboDimNumber)) {
                    oboDimErrorFlag = true;
                    recordErroTip(errorRowNext, ResManager.loadResFormat("逐一分组维度%1在分组维度中已存在。", "RuleControlImportPlugin_95", "epm-eb-formplugin", new Object[]{oboDimNumber}), errorBook);
                }
            }else {
                recordErroTip(errorRowNext, ResManager.loadKDString("分组维度（逐一分组维度）维度名称与维度编码间隔符请使用#;", "RuleControlImportPlugin_92", "epm-eb-formplugin", new Object[0]), errorBook);
            }
        }
        if (CollectionUtils.isNotEmpty(notExistGroupDim)) {
            String notExistControlDimJoin = StringUtils.join(notExistGroupDim, ",");
            recordErroTip(errorRowNext, ResManager.loadResFormat("逐一分组维度%1不在预算控制维度的自定义维度内。", "RuleControlImportPlugin_93", "epm-eb-formplugin", new Object[]{notExistControlDimJoin}), errorBook);
        }
        return oboDimErrorFlag;
    }

    /**
     * Extracts the dimension number from a header such as "X#D1.number" and adds "D1"; a header
     * without both marks or naming an unknown dimension stops the import as a template error.
     */
    public void addToUserDefinedDimNumberSet(Set<String> userDefinedDimNumberSet, Map<String, DynamicObject> userDefinedDimMap, String value) {
        int start = value.indexOf("#");
        int end = value.indexOf(".");
        if (start != -1 && end != -1) {
            value = value.substring(start + 1, end);
            if (!userDefinedDimMap.containsKey(value)){
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }
        }else {
            throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
        }
        userDefinedDimNumberSet.add(value);
    }

    /**
     * Public entry to recordErroTip, so it sets both error flags like every other error report.
     */
    public void recordErroTip2(Row errorRow, String errorString, Workbook errorBook) {
        recordErroTip(errorRow, errorString, errorBook);
    }

    /**
     * Parses the ordinary group dimensions as "name#number" pairs; unknown, preset or disallowed
     * numbers are reported together, and accepted ones fill the pojo list, the number list and the
     * id list in typed order.
     */
    public void checkNotExistGroupDim(Workbook errorBook, IModelCacheHelper modelCacheHelper, List<String> userDefinedDimIdList, Row errorRowNext, Map<Long, Integer> userDefinedDimIdIndexMap, List<GroupDimensionPojo> groupDimensions, String groupDims, List<String> groupDimNumbers, List<Long> groupDimIds) {
        String[] groupDimArray = groupDims.split(",");
        List<String> notExistGroupDim = new ArrayList<>(16);
        for (String groupDim : groupDimArray){
            String[] nameAndNumber = groupDim.split("#");
            String dimNumber = nameAndNumber[1];
            Dimension dimension = modelCacheHelper.getDimension(dimNumber);
            if (dimension == null || dimension.isPreset() || !userDefinedDimIdList.contains(IDUtils.toString(dimension.getId()))) {
                notExistGroupDim.add(dimNumber);
            } else {
                groupDimensions.add(new GroupDimensionPojo(dimension.getId(), false, IDUtils.toLong(userDefinedDimIdIndexMap.get(dimension.getId())), false));
                groupDimNumbers.add(dimNumber);
                groupDimIds.add(dimension.getId());
            }
        }
        if (CollectionUtils.isNotEmpty(notExistGroupDim)) {
            String notExistControlDimJoin = StringUtils.join(notExistGroupDim, ",");
            recordErroTip(errorRowNext, ResManager.loadResFormat("分组维度%1不在预算控制维度的自定义维度内;", "RuleControlImportPlugin_86", "epm-eb-formplugin", new Object[]{notExistControlDimJoin}), errorBook);
        }
    }

    /**
     * For BGMD systems the code in column 1 of the business-model row is resolved within the
     * current system, while BG systems take the form's business model; either way the result must
     * equal the form's business model, and bussModelId is set as a side effect.
     */
    public void checkBusinessModel(int numColNumber, boolean bgModel, Row bussModelNumRow, Long sourceBussModelId) {
        if (!bgModel){
        Cell bussModelNumCell = bussModelNumRow.getCell(numColNumber);
        if (bussModelNumCell == null || CellType.BLANK.equals(bussModelNumCell.getCellType())) {
            throw new KDBizException(ResManager.loadKDString("业务模型编码不允许为空。", "RuleControlImportPlugin_22", "epm-eb-formplugin", new Object[0]));
        }

        if (!CellType.STRING.equals(bussModelNumCell.getCellType()) && !CellType.NUMERIC.equals(bussModelNumCell.getCellType())) {
            throw new KDBizException(ResManager.loadKDString("请填入文本型的内容;", "RuleControlImportPlugin_19", "epm-eb-formplugin", new Object[0]));
        }

        String bussModelNumber = getCellValue(bussModelNumCell);
        if (bussModelNumber.indexOf('\r') >= 0 || bussModelNumber.indexOf('\n') >= 0) {
            throw new KDBizException(ResManager.loadKDString("数据存在换行符;", "RuleControlImportPlugin_20", "epm-eb-formplugin", new Object[0]));
        }

        QFilter qBussModel1 = new QFilter("number", "=", bussModelNumber);
        QFilter qBussModel2 = new QFilter("model", "=", modelId);
        DynamicObject businessModel = BusinessDataServiceHelper.loadSingleFromCache("eb_businessmodel", "id,name,number", new QFilter[]{qBussModel1, qBussModel2});
        if (businessModel == null) {
            throw new KDBizException(ResManager.loadKDString("不存在相应的业务模型编码。", "RuleControlImportPlugin_23", "epm-eb-formplugin", new Object[0]));
        }

        bussModelId = businessModel.getLong("id");

        }else{
            bussModelId = sourceBussModelId;
        }

        if (bussModelId != sourceBussModelId) {
            throw new KDBizException(ResManager.loadKDString("导入的业务模型不是当前选中的业务模型", "RuleControlImportPlugin_55", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Expands members to leaf ids using the view hierarchy when view members exist, and falls back
     * to the model tree otherwise. Children are found among all enabled view rows of the
     * dimension in that view.
     */
    private List<String> getViewMemberLeafIds(Dimension dimension, List<Member> memDys, Long viewId, Set<String> userDefinedNumSet) {
        List<String> leafMemberIds = new ArrayList<>(16);
        if (dimension == null || CollectionUtils.isEmpty(memDys) || CollectionUtils.isEmpty(userDefinedNumSet)) {
            return leafMemberIds;
        }
        // View rows for the found members decide whether the view hierarchy is used; with no
        // enabled view rows the model tree's leaves are used instead.
        List<Long> memberIds = memDys.stream().map(BaseCache::getId).collect(Collectors.toList());
        Collection<DynamicObject> objects = getViewMembersByMemberIds(dimension, viewId, memberIds);
        if (CollectionUtils.isNotEmpty(objects)) {
            Map<String, DynamicObject> userDefinedMap = objects.stream()
                    .collect(Collectors.toMap(e -> e.getString("number"), Function.identity(), (key1, key2) -> key2));
            // All enabled view rows of the dimension are grouped by parent id so the recursion can
            // find children without further queries.
            Map<Long, List<DynamicObject>> userDefinedGroupByParentMap = getViewMembersOfDimension(dimension, viewId).stream()
                    .collect(Collectors.groupingBy(e -> e.getLong("parent.id")));

            Set<DynamicObject> leafSet = new HashSet<>(userDefinedNumSet.size());
            for (String num : userDefinedNumSet) {
                DynamicObject userDefined = userDefinedMap.get(num);
                // Non-leaf members are expanded to the leaf rows beneath them, while leaf members
                // are kept as they are; the set removes leaves reached from overlapping parents.
                if (!userDefined.getBoolean("isleaf")) {
                    long level = userDefined.getLong("level");
                    long id = userDefined.getLong("id");
                    List<DynamicObject> leafObjects = new ArrayList<>(userDefinedMap.size());
                    this.getDynamicObjectChildren(level, leafObjects, id, userDefinedGroupByParentMap);
                    leafSet.addAll(leafObjects);
                } else {
                    leafSet.add(userDefined);
                }
            }
            // The stored ids are the model member ids of the view rows, not the view row ids.
            leafMemberIds.addAll(leafSet.stream().map(e -> e.getString("memberid")).collect(Collectors.toList()));
        } else {
            Map<String, Member> userDefinedMap = memDys.stream()
                    .collect(Collectors.toMap(BaseCache::getNumber, Function.identity(), (key1, key2) -> key2));
            for (String userDefinedNum : userDefinedNumSet) {
                Member userDefined = userDefinedMap.get(userDefinedNum);
                List<Member> leaf = userDefined.getLeaf();
                leafMemberIds.addAll(leaf.stream().map(e -> IDUtils.toString(e.getId())).collect(Collectors.toList()));
            }
        }
        return leafMemberIds;
    }

    /**
     * Loads enabled view rows of the given members in one dimension and view of the current
     * system; empty input returns an empty list without querying.
     */
    private @NotNull Collection<DynamicObject> getViewMembersByMemberIds(Dimension dimension, Long viewId, List<Long> memberIds) {
        Collection<DynamicObject> objects = new ArrayList<>(16);
        if (dimension == null || CollectionUtils.isEmpty(memberIds)) {
            return objects;
        }
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("view", "=", viewId));
        builder.add(new QFilter("enable", "=", "1"));
        builder.add(new QFilter("memberid", "in", memberIds));
        objects = BusinessDataServiceHelper.loadFromCache("eb_viewmember",
                "id, memberid, name, number, longnumber, level, parent.id, aggoprt,dseq,isleaf", builder.toArrays()).values();
        return objects;
    }

    /**
     * Loads every enabled view row of the dimension in the given view of the current system.
     */
    private Collection<DynamicObject> getViewMembersOfDimension(Dimension dimension, Long viewId) {
        QFBuilder builder = new QFBuilder();
        builder.add(new QFilter("model", "=", modelId));
        builder.add(new QFilter("dimension", "=", dimension.getId()));
        builder.add(new QFilter("view", "=", viewId));
        builder.add(new QFilter("enable", "=", "1"));
        return BusinessDataServiceHelper.loadFromCache("eb_viewmember",
                "id, memberid, name, number, longnumber, level, parent.id, aggoprt,dseq,isleaf", builder.toArrays()).values();
    }

    /**
     * Returns the classification whose detail flag is the only one set, e.g. only quarterly gives
     * quarter; no flag or several flags fall back to month, and a null model is reported as an
     * unknown system.
     */
    private String getModelPeriodClassify(DynamicObject model) {
        if (model != null) {
            if (model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt") && ! model.getBoolean("isdetailtohalfyear")){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
            }else if (!model.getBoolean("isdetailtomonth") && model.getBoolean("isdetailtoqrt") && ! model.getBoolean("isdetailtohalfyear")){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_QUARTER.getName();
            }else if (!model.getBoolean("isdetailtomonth") && !model.getBoolean("isdetailtoqrt") && model.getBoolean("isdetailtohalfyear")){
                return RulePeriodClassifyEnum.IS_DETAIL_TO_HALF_YEAR.getName();
            }else {
                return  RulePeriodClassifyEnum.IS_DETAIL_TO_MONTH.getName();
            }
        }else {
            throw new KDBizException(ResManager.loadKDString("不存在相应的体系编码。", "RuleControlImportPlugin_21", "epm-eb-formplugin", new Object[0]));
        }
    }

    /**
     * Collects leaf rows under a parent depth-first through the parent-grouped map, recursing into
     * non-leaf children with their own level; a level of 0 or a parent without children adds
     * nothing.
     */
    private void getDynamicObjectChildren(long level, List<DynamicObject> leafObjects,  long account, Map<Long, List<DynamicObject>> groupByParentMap) {
        if (level == 0L) {
            return;
        }

        List<DynamicObject> objects = groupByParentMap.get(account);

        if (CollectionUtils.isNotEmpty(objects)) {
            for (DynamicObject object : objects) {
                if (object.getBoolean("isleaf")) {
                    leafObjects.add(object);
                } else {
                    this.getDynamicObjectChildren(object.getLong("level"), leafObjects, object.getLong("id"), groupByParentMap);
                }
            }
            level = level - 1;
        }
    }

    /**
     * Reads the control-dimension configuration of the current system and business model and maps
     * dimension number to its entry row, keeping only dimensions present in the given id map.
     */
    private Map<String, DynamicObject> getControlUserDefinedDimMap(Map<Long, DynamicObject> businessModelDimIdAndDim, IModelCacheHelper cacheHelper){
        Map<String, DynamicObject> userDefinedDimMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("model", "=", modelId);
        QFilter qFilter2 = new QFilter("businessmodel", "=", bussModelId);
        String fields = "id,model.id,businessmodel.id,entryentity.id,entryentity.dimensionid";
        DynamicObject controlDimension = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", fields,
                new QFilter[]{qFilter,qFilter2});
        if (controlDimension == null) {
            return userDefinedDimMap;
        }
        DynamicObjectCollection entries = controlDimension.getDynamicObjectCollection("entryentity");
        if (entries != null) {
            for (DynamicObject entry : entries) {
                long dimensionid = entry.getLong("dimensionid");
                if (businessModelDimIdAndDim.containsKey(dimensionid)) {
                    Dimension dimension = cacheHelper.getDimension(dimensionid);
                    if (dimension != null) {
                        userDefinedDimMap.put(dimension.getNumber(), entry);
                    }
                }

            }
        }
        return userDefinedDimMap;
    }

    /**
     * For BGMD or BG systems, maps the non-preset configured control dimensions by id; for EB
     * systems, maps every user-defined dimension by id instead; a zero system id returns an empty
     * map.
     */
    private Map<Long, DynamicObject> getBusinessModelDimidAndDim(boolean ebModelFlag, boolean bgmdModelFlag) {
        Map<Long, DynamicObject> objectMap = new HashMap<>(16);
        if (modelId == 0L){
            return objectMap;
        }

        if (bgmdModelFlag || ModelUtil.isBGModel(modelId)) {
            DynamicObject model = ModelUtils.getModel(modelId);
            QFilter qFilter = new QFilter("model", "=", model.getLong("id"));
            if(IDUtils.isNotEmptyLong(bussModelId)){
                qFilter.and(new QFilter("businessmodel", "=", bussModelId));
            }
            DynamicObject query = BusinessDataServiceHelper.loadSingleFromCache("eb_bgmcontroldimension", new QFilter[]{qFilter});
            if (query == null) {
                return objectMap;
            }

            IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
            DynamicObjectCollection entryEntity = query.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : entryEntity) {
                long dimId = dynamicObject.getLong("dimensionid");
                Dimension dimension = modelCache.getDimension(dimId);
                if (!dimension.isPreset()) {
                    objectMap.put(dimId,dynamicObject);
                }
            }
        }
        if (ebModelFlag) {
            List<DynamicObject> userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);
            objectMap = userDefineDimensionList.stream().collect(Collectors.toMap(e -> e.getLong("id"), Function.identity(), (key1, key2) -> key2));
        }
        return objectMap;
    }

    //保存导入出来的数据
    private List<String> saveRuleControlData(DynamicObject main, RuleControlImportDataPojo saveIm, List<String> userDefinedDimIdList, Map<String, List<String>> userDefinedIdMap, List<Long> mainIdList) {
        if (main == null) {
            // A new rule gets a globally generated id up front, so it can be added to mainIdList
            // after saving.
            main = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulemain");
            Long mainId = DBServiceHelper.genGlobalLongId();
            main.set("id", mainId);
        }

        main.set("model", modelId);
        main.set("bussmodel", bussModelId);
        main.set("number", saveIm.getNumber());
        main.set("periodclassify", saveIm.getPeriodClassify());
        main.set("controltype", saveIm.getControlType());
        main.set("coefficient", saveIm.getCoefficient());
        main.set("isbeyond", saveIm.getIsBeyond());
        main.set("illustrate", saveIm.getIllustrate());
        main.set("effectivedate", saveIm.getEffectiveDate());
        main.set("invaliddate", saveIm.getInvalidDate());
        // Default flag, creator and creation time are written on updates too, so an overwritten
        // rule shows the importing user and the import time.
        main.set("isdefault", 0);
        main.set("creater", UserUtils.getUserId());
        main.set("createdate", TimeServiceHelper.now());

        // 明细科目处理
        List<Member> accountMemberList = saveIm.getAccountMemberList();
        if (CollectionUtils.isNotEmpty(accountMemberList)) {
            String showAccount = accountMemberList.stream().map(Member::getName).collect(Collectors.joining(","));
            // The comma-joined account names are shown only when they stay under 600 characters;
            // the account entries are always replaced by the row's accounts.
            if (StringUtils.isNotEmpty(showAccount) && showAccount.length() < 600){
                main.set("showaccount",showAccount);
            }
            DynamicObjectCollection childAccounts = main.getDynamicObjectCollection("accounts");
            childAccounts.clear();

            for (Member account : accountMemberList) {
                DynamicObject rowAccount = new DynamicObject(childAccounts.getDynamicObjectType());
                rowAccount.set("account", account.getId());
                childAccounts.add(rowAccount);
            }
        }

        //生成适用范围显示值
        List<Member> orgRangeList = saveIm.getOrgRangeList();
        if(CollectionUtils.isNotEmpty(orgRangeList)){
            String showOrg = orgRangeList.stream().map(Member::getName).collect(Collectors.joining(","));
            if (StringUtils.isNotEmpty(showOrg) && showOrg.length() < 600){
                main.set("showorgrange",showOrg);
            }
        }

        //处理分组信息
        DynamicObjectCollection groupUserDefineDims = main.getDynamicObjectCollection("groupdims");
        groupUserDefineDims.clear();

        DynamicObjectCollection oboMemRanges = main.getDynamicObjectCollection("obomemranges");
        oboMemRanges.clear();

        DynamicObjectCollection groupMems = main.getDynamicObjectCollection("dimentions");
        groupMems.clear();
        if (StringUtils.isNotBlank(saveIm.getGroupName())) {
            //处理分组维度
            List<GroupDimensionPojo> groupDimensions = saveIm.getGroupDimensions();
            // Collects only ordinary group dimensions; one-by-one dimensions are saved as flags
            // and ranges, not as member columns.
            Set<Long> groupDimSet = new HashSet<>(16);
            if (CollectionUtils.isNotEmpty(groupDimensions)){
                for (GroupDimensionPojo groupDimension : groupDimensions) {
                    DynamicObject rowDimention = new DynamicObject(groupUserDefineDims.getDynamicObjectType());
                    rowDimention.set("groupdim", groupDimension.getGroupDim());
                    rowDimention.set("isobodim", groupDimension.getOboDim());
                    rowDimention.set("obodimindex", groupDimension.getDimIndex());
                    rowDimention.set("ismemberrange", groupDimension.getMemberRange());
                    groupUserDefineDims.add(rowDimention);
                    if (!groupDimension.getOboDim()){
                        groupDimSet.add(groupDimension.getGroupDim());
                    }
                }
            }
            //分组维度成员范围
            List<OboMemberRangePojo> oboMemberRanges = saveIm.getOboMemberRanges();
            if (CollectionUtils.isNotEmpty(oboMemberRanges)){
                for (OboMemberRangePojo oboMemberRange : oboMemberRanges){
                    DynamicObject rowDimention = new DynamicObject(oboMemRanges.getDynamicObjectType());
                    rowDimention.set("obomember", oboMemberRange.getOboMember());
                    rowDimention.set("obodim", oboMemberRange.getOboDim());
                    rowDimention.set("memrange", oboMemberRange.getMemRange());
                    oboMemRanges.add(rowDimention);
                }
            }

            //分组维度的成员
            List<List<Long>> curGroupMemberIds = saveIm.getCurGroupMemberIds();
            // Position 0 of each combination is the account, so the account dimension id fills the
            // first slot of the index list.
            List<Long> groupDimByIndex = new ArrayList<>(userDefinedDimIdList.size());
            IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(modelId);
            Dimension account = modelCacheHelper.getDimension(SysDimensionEnum.Account.getNumber());
            groupDimByIndex.add(account.getId());

            //建立分组维度与分组成员分录的对应关系
            if (CollectionUtils.isEmpty(curGroupMemberIds)) {
                List<Long> accountIds = accountMemberList.stream().map(BaseCache::getId).collect(Collectors.toList());
                curGroupMemberIds.add(accountIds);
                for (int i = 0; i < 7; i++) {
                    List<Long> tempList = new ArrayList<>(16);
                    if (userDefinedDimIdList.size() > i) {
                        String userDefinedDimId = userDefinedDimIdList.get(i);
                        if (StringUtils.isNotBlank(userDefinedDimId) &&
                                CollectionUtils.isNotEmpty(userDefinedIdMap.get(userDefinedDimId))) {
                            tempList.addAll(IDUtils.toLongs(userDefinedIdMap.get(userDefinedDimId)));
                        } else {
                            tempList.add(0L);
                        }
                    } else {
                        tempList.add(0L);
                    }
                    curGroupMemberIds.add(tempList);
                }
                curGroupMemberIds = Lists.cartesianProduct(curGroupMemberIds);
                groupDimByIndex.addAll(IDUtils.toLongs(userDefinedDimIdList));
            } else {
                // With typed combinations, the index list holds the ordinary group dimensions in
                // list order, the same order dealGroupMember used to read them.
                for (int i = 0; i < userDefinedDimIdList.size(); i++) {
                    Long dimId = IDUtils.toLong(userDefinedDimIdList.get(i));
                    if (groupDimSet.contains(dimId)) {
                        groupDimByIndex.add(dimId);
                    }
                }
            }

            Map<Long,Integer> userDefinedDimIdIndexMap = new HashMap<>(16);
            for (int i = 0; i < userDefinedDimIdList.size(); i++) {
                userDefinedDimIdIndexMap.put(IDUtils.toLong(userDefinedDimIdList.get(i)), i+1);
            }
            // Each combination becomes one entry: position 0 is the group account, and each later
            // non-zero id goes into userdefinedN with its dimension id, N being that dimension's
            // 1-based position; placeholder zeros are left unset.
            for (List<Long> curGroupMemberId : curGroupMemberIds){
                DynamicObject rowDynamicObject = new DynamicObject(groupMems.getDynamicObjectType());
                for (int i = 0; i < curGroupMemberId.size(); i++) {
                    if (i > 0) {
                        if (IDUtils.isNotEmptyLong(curGroupMemberId.get(i))) {
                            Long dimId = groupDimByIndex.get(i);
                            Integer index = userDefinedDimIdIndexMap.get(dimId);
                            rowDynamicObject.set("userdefineddimid" + index, dimId);
                            rowDynamicObject.set("userdefined" + index,  curGroupMemberId.get(i));
                        }
                    } else {
                        rowDynamicObject.set("groupaccount", curGroupMemberId.get(i));
                    }
                }
                groupMems.add(rowDynamicObject);
            }

        } else {
            List<DynamicObject> dimRows = new ArrayList<>(16);
            List<List<String>> lists = new ArrayList<>(7);
            DynamicObjectCollection childDimentions = main.getDynamicObjectCollection("dimentions");
            if (CollectionUtils.isNotEmpty(userDefinedDimIdList)) {

                Map<Integer, String> userDefinedDimIdMap = new HashMap<>(16);
                // Builds seven slot lists from the first seven dimensions; a slot with no
                // dimension stays empty, and a dimension without parsed members makes its slot
                // null.
                for (int i = 1; i <= 7; i++) {
                    List<String> userDefineIdList = new ArrayList<>(16);
                    if (i <= userDefinedDimIdList.size()) {
                       String userDefinedDimId = userDefinedDimIdList.get(i - 1);
                       userDefinedDimIdMap.put(i, userDefinedDimId);
                       userDefineIdList = userDefinedIdMap.get(userDefinedDimId);
                    }
                    lists.add(userDefineIdList);
                }

                // The row count is the product of the non-empty lists, for example 2 and 3 members
                // give 6 rows. getNewRows fills them, one slot per list.
                int rowLength = 1;
                for (List<String> list : lists) {
                    if (list != null && !list.isEmpty()) {
                        rowLength = rowLength * list.size();
                    }
                }
                for (int i = 0; i < rowLength; i++) {
                    // Scratch objects of the user-defined entry type hold the userdefinedN values
                    // that getNewRows writes before they are copied into real entry rows.
                    DynamicObject newRow = new ORMImpl().newDynamicObject("eb_bgcontrolruledefineds");
                    dimRows.add(newRow);
                }

                getNewRows(dimRows, lists, 0);

                // Only slots that received a value are copied, together with the dimension id of
                // that slot.
                for (int i = 0; i < dimRows.size(); i++) {
                    DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());
                    for (int j = 1; j <= 7; j++) {
                        if (dimRows.get(i).get("userdefined" + j) != null) {
                            rowDimention.set("userdefined" + j, dimRows.get(i).get("userdefined" + j));
                            rowDimention.set("userdefineddimid" + j, userDefinedDimIdMap.get(j));
                        }
                    }
                    childDimentions.add(rowDimention);
                }
            } else {
                // A system without dimension columns still saves one empty dimension entry.
                DynamicObject rowDimention = new DynamicObject(childDimentions.getDynamicObjectType());
                childDimentions.add(rowDimention);
            }
        }

        List<String> result = new ArrayList<>(16);
        // The row's organisation members are exposed through getCheckedOrg before validation and
        // setOrg read them.
        getDtoMembers.addAll(saveIm.getOrgMember());
        DynamicObject group = null;
        Set<Long> deleteGroupId = new HashSet<>(16);

        // 处理规则组
        if (StringUtils.isNotBlank(saveIm.getGroupName())) {
            // An existing group is renamed; a new group gets a generated id, the next sequence
            // number and a link from the rule.
            if (main.get("group") != null) {
                Long groupId = main.getLong("group.id");
                group = BusinessDataServiceHelper.loadSingle(groupId, "eb_bgcontrolrulegroup");
                group.set("groupname", saveIm.getGroupName());
            } else {
                long groupId = DBServiceHelper.genGlobalLongId();
                main.set("group", groupId);
                group = BusinessDataServiceHelper.newDynamicObject("eb_bgcontrolrulegroup");
                group.set("groupname", saveIm.getGroupName());
                int groupSeq = this.initGourpseq();
                group.set("groupseq", groupSeq);
                group.set("id", groupId);
            }
        } else if (main.get("group") != null) {
            main.set("group", null);
            deleteGroupId.add(main.getLong("group.id"));
        }
        
        // Errors are deduplicated and returned without saving anything or deleting the old group.
        List<String> errorList = this.valideBeforeSave(new DynamicObject[]{main});
        if (!errorList.isEmpty()) {
            errorList = errorList.stream().distinct().collect(Collectors.toList());
            // 校验未通过，直接返回
            return errorList;
        }
        // 设置组织成员
        setOrg(main);

        // 保持分组规则数据更新
        if (StringUtils.isEmpty(saveIm.getGroupName()) && !deleteGroupId.isEmpty()) {
            // The unlinked group is deleted only after validation succeeded.
            DeleteServiceHelper.delete("eb_bgcontrolrulegroup", new QFilter[]{new QFilter("id", "in", deleteGroupId)});
        }
        if (group != null) {
            // The group is saved before the rule, so the rule's group reference points at a stored
            // group.
            SaveServiceHelper.save(new DynamicObject[]{group});
        }
        // 保存主数据
        SaveServiceHelper.save(new DynamicObject[]{main});
        mainIdList.add(main.getLong("id"));

        return result;
    }

    /**
     * For the list at index with size s and R rows, element j is written into row i*s + j for
     * every i below R/s, so values repeat in order down the rows, e.g. [a, b] over 6 rows gives a,
     * b, a, b, a, b in that slot; then the next list is handled.
     */
    private List<DynamicObject> getNewRows(List<DynamicObject> dataRows, List<List<String>> lists, int index) {
        if (index < lists.size()) {
            List<String> userdefinedList = lists.get(index);
            int bigSize = dataRows.size();
            if (CollectionUtils.isNotEmpty(userdefinedList)) {
                int smallSize = userdefinedList.size();

                if (smallSize > 0) {
                    for (int i = 0; i < bigSize / smallSize; i++) {
                        for (int j = 0; j < userdefinedList.size(); j++) {
                            int indexRow = i * smallSize + j;
                            DynamicObject newRow = dataRows.get(indexRow);
                            newRow.set("userdefined" + (index + 1), userdefinedList.get(j));
                            dataRows.set(indexRow, newRow);
                        }
                    }
                }
            }
            getNewRows(dataRows, lists, index + 1);
        }

        return dataRows;
    }

    /**
     * Returns one more than the highest non-zero group sequence among groups linked to any rule of
     * the current system, e.g. sequences 2 and 5 give 6, or 1 when none exist.
     */
    private int initGourpseq() {
        Long bussmodelId = null;
        int maxSeq = 1;
        QFilter qf = new QFilter("model", "=", modelId);
        DynamicObjectCollection mains = QueryServiceHelper.query("eb_bgcontrolrulemain",
                "id,bussmodel,model,group,controltype,periodclassify,coefficient,isbeyond,isfreetype,effectivedate,invaliddate,illustrate",
                new QFilter[]{qf});
        // 查询已有分组的最大序号
        if (mains.size() > 0) {
            List<Long> groupIds = new ArrayList<>(16);
            for (DynamicObject main : mains) {
                groupIds.add(main.getLong("group"));
            }
            QFilter qfGroup = new QFilter("id", "in", groupIds);
            DynamicObjectCollection groups = QueryServiceHelper.query("eb_bgcontrolrulegroup",
                    "id,groupname,groupseq",
                    new QFilter[]{qfGroup});
            for (DynamicObject doc : groups) {
                if (doc.getInt("groupseq") != 0 && doc.getInt("groupseq") >= maxSeq) {
                    maxSeq = doc.getInt("groupseq") + 1;
                }
            }
        }

        return maxSeq;
    }

    /*获取单元格值*/
    public String getCellValue2(Cell cell){
       return getCellValue(cell);
    }
    /**
     * Reads text cells trimmed and numeric cells through POI's number-to-text conversion, e.g.
     * 1001.0 gives "1001"; null, blank and other cell types give "".
     */
    private String getCellValue(Cell cell) {
        String value = "";
        if (cell != null && (CellType.STRING.equals(cell.getCellType()) || CellType.NUMERIC.equals(cell.getCellType())) ) {
            if (CellType.NUMERIC.equals(cell.getCellType())) {
                value = cell != null ? NumberToTextConverter.toText(cell.getNumericCellValue()).trim() : null;
            } else {

                String text = cell != null ? cell.getStringCellValue() : null;
                if ( text != null) {
                    value = text.trim();
                }
            }
        }
        return value;
    }

    private static final String[] searchCols = { "showbizmember", "showbizmemberext","showdimmember","bushowdimmember"};

    /**
     * Sets both error flags and appends the message to column 0 of the error row, creating that
     * cell in red on first use; the text is cut to the Excel 2007 maximum cell length.
     */
    private void recordErroTip(Row errorRow, String errorString, Workbook errorBook) {
        erroFlag = true;
        rowErrorFlag = true;
        if (errorRow != null) {
            Cell cell = errorRow.getCell(0);
            if(cell == null){
                cell = errorRow.createCell(0);
                setRedFont(errorBook, cell);
            }
            String cellValue = cell.getStringCellValue();
            if (isEmptyString(cellValue)) {
                cellValue = errorString;
            } else {
                cellValue += errorString;
            }
            cellValue = BgControlUtils.subCellString(cellValue, SpreadsheetVersion.EXCEL2007.getMaxTextLength());
            cell.setCellValue(cellValue);
        }
    }
    private void setRedFont(Workbook errorBook, Cell cell) {
        CellStyle  style = errorBook.createCellStyle();
        Font font = errorBook.createFont();
        // Colour index 10 is red in POI's indexed palette.
        font.setColor((short) 10);
        style.setFont(font);
        cell.setCellStyle(style);
    }

    /**
     * Only a physically missing row ends the walk; blank rows are handled by isEmptyRow instead.
     */
    private boolean isBreak(Row row) {
        if (row == null) {
            return true;
        }
        return false;
    }
    /**
     * A row is empty when none of its first 30 cells renders to a non-empty string; a formula or
     * boolean cell counts as content.
     */
    private boolean isEmptyRow(Row row) {
        if (row == null) {
            return true;
        } else {
            boolean isEmpty = true;

            for(int i = 0; i < columnMax; ++i) {
                Cell cell = row.getCell(i);
                String cellValue = this.cellValueToString(cell);
                if (kd.epm.eb.common.utils.StringUtils.isNotEmpty(cellValue)) {
                    isEmpty = false;
                    break;
                }
            }

            return isEmpty;
        }
    }

    /**
     * Numbers render as Java doubles, booleans as true or false and formulas as their formula
     * text; blank and error cells give null.
     */
    private String cellValueToString(Cell cell) {
        if (cell == null) {
            return null;
        } else {
            String content = null;
            switch(cell.getCellType()) {
                case NUMERIC:
                    Double doubleValue = cell.getNumericCellValue();
                    content = doubleValue.toString();
                    break;
                case STRING:
                    content = cell.getStringCellValue();
                    break;
                case BOOLEAN:
                    Boolean booleanValue = cell.getBooleanCellValue();
                    content = booleanValue.toString();
                    break;
                case FORMULA:
                    content = cell.getCellFormula();
            }

            return content;
        }
    }
    //创建错误信息表头
    private void creatErroBookHead(Sheet errorSheet, Sheet firstSheet, int columnNum) {
        for (int i = 0; i < 4; i++) {
            Row errorxssfRow = errorSheet.createRow(i);
            if (i == 3) {
                errorxssfRow.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "RuleControlImportPlugin_17", "epm-eb-formplugin", new Object[0]));
            }
            copyRow(errorxssfRow, firstSheet.getRow(i), errorSheet, columnNum);
        }
    }
    /**
     * Copies columnNum cells one column to the right and widens every copied column to 5000 units;
     * missing source cells become empty strings.
     */
    private void copyRow(Row errorxssfRow, Row row, Sheet errorSheet, int columnNum) {
        for (int i = 0; i < columnNum; i++) {
            errorSheet.setColumnWidth(i, 5000);
            Cell xssfCell = row.getCell(i);
            Cell newCell = errorxssfRow.createCell(i + 1);
            if (xssfCell == null) {
                newCell.setCellValue("");
            } else {
                copyCell(xssfCell, newCell);
            }
        }

    }
    /**
     * Text is copied as is, date-formatted numbers as yyyy/MM/dd text, and other numbers as plain
     * number text.
     */
    private void copyCell(Cell xssfCell, Cell newCell) {

        if (CellType.STRING.equals(xssfCell.getCellType())) {
            newCell.setCellValue(xssfCell.getStringCellValue());
            if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
                newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
            }
        } else {
            if (DateUtil.isCellDateFormatted(xssfCell)) {
                Date date = DateUtil.getJavaDate(xssfCell.getNumericCellValue());
                newCell.setCellValue(DateTimeUtils.format(date, "yyyy/MM/dd"));
            } else {
                if (CellType.NUMERIC.equals(xssfCell.getCellType())) {
                    newCell.setCellValue(NumberToTextConverter.toText(xssfCell.getNumericCellValue()).trim());
                }
            }
        }
    }

    /**
     * Requires the system-code label, the business-model label and, in the fourth row, exactly the
     * expected header cells for the form's system; extra trailing cells are allowed, and any
     * failure, including missing cells, becomes the generic template message.
     */
    private void CheckFormat(Sheet firstSheet) {
        try{

            Row xssfRow1 = firstSheet.getRow(1);
            if(xssfRow1 == null || !getHeadModelNumber().equalsIgnoreCase(xssfRow1.getCell(0).getStringCellValue())) {
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }

            Row xssfRow2 = firstSheet.getRow(2);
            if(xssfRow2 == null || !getHeadBussNumber().equalsIgnoreCase(xssfRow2.getCell(0).getStringCellValue())){
                throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
            }

            Row xssfRow3 = firstSheet.getRow(3);
            if(xssfRow3 == null){
                throw new KDBizException(ResManager.loadKDString("未获取到表头行，请检查数据。", "RuleControlImportPlugin_16", "epm-eb-formplugin", new Object[0]));
            }

            Long modelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
            Long bussModelId = IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("bussmodel"));
            boolean bgmdModelFlag = CommonUtils.isBgmdModel(modelId);
             List<Dimension> businessModelList = new ArrayList<>(16);
            List<DynamicObject> userDefineDimensionList = new ArrayList<>(16);
            // EB systems build the expected header from user-defined dimensions, while BGMD and BG
            // systems use the configured control dimensions of the business model.
            if (!bgmdModelFlag && !ModelUtil.isBGModel(modelId)) {
                userDefineDimensionList = DimensionServiceHelper.getUserDefineDimensionList(modelId, true);

            }else {
                businessModelList = getBusinessModelList(modelId, bussModelId);
            }
            List<String> headerList = BgControlRuleUtils.getHeaderList(modelId, bgmdModelFlag, businessModelList, userDefineDimensionList);

            for(int i = 0; i < headerList.size(); i++) {
                if (xssfRow3.getCell(i) == null || !xssfRow3.getCell(i).getStringCellValue().equals(headerList.get(i))) {
                    throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
                }
            }
            }catch (Exception e){
            log.error(e);
           throw new KDBizException(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "RuleControlImportPlugin_15", "epm-eb-formplugin", new Object[0]));
        }

    }

    private boolean isEmptyString(String value) {

        return value == null || value.length() == 0;
    }

    /**
     * 将工作簿写入临时文件并返回下载地址
     */
    public static String writeFile(Workbook wb, String fileName) throws IOException {
        ByteArrayOutputStream outStream = null;
        ByteArrayInputStream inStream = null;
        try {
            outStream = new ByteArrayOutputStream();
            wb.write(outStream);
            outStream.flush();
            inStream = new ByteArrayInputStream(outStream.toByteArray());
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", inStream, 10000);
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }

            if (inStream != null) {
                try {
                    inStream.close();
                } catch (IOException e) {
                    log.error(e);
                }
            }

        }
    }

    /**
     * Appends each uploaded file's URL to the cached list, and appends "xls" or "xlsx" to the type
     * list when the file name ends with that extension in lower or upper case.
     */
    @Override
    public void upload(UploadEvent evt) {
        String urles = "";
        List<String> urls = null;
        List<String> fileType = new ArrayList<>(16);
        if(getPageCache().get("file_url") == null){
            urls = new ArrayList<>(16);
        }else{
            urls = SerializationUtils.deSerializeFromBase64(getPageCache().get("file_url"));

        }
        if(getPageCache().get("fileType") == null){
            fileType = new ArrayList<>(16);
        }else{
            fileType = SerializationUtils.fromJsonString(getPageCache().get("fileType"), List.class);
        }
        for(Object url : evt.getUrls()){
            Map<String,String> fileInfo = (Map<String,String>)url;
            urls.add(fileInfo.get("url"));
            if(fileInfo.get("name")!=null && (fileInfo.get("name").endsWith("xls")||fileInfo.get("name").endsWith("XLS"))){
                fileType.add("xls");
            }else if(fileInfo.get("name")!=null && (fileInfo.get("name").endsWith("xlsx")||fileInfo.get("name").endsWith("XLSX"))){
                fileType.add("xlsx");
            }
        }
        getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
        getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
    }


    /**
     * Removing a file drops its URL and the type entry at the same position.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String urles ="";
        List<String> urls = null;
        if(getPageCache().get("file_url") != null){
            urls = (List<String>) SerializationUtils.deSerializeFromBase64(getPageCache().get("file_url"));
            List<String> fileType = getPageCache().get("fileType") == null ? new ArrayList<>(16)
                    : SerializationUtils.fromJsonString(getPageCache().get("fileType"), List.class);

            for(Object url: evt.getUrls()){
                urles = ((Map<String,String>)url).get("url");
                // Only the first matching URL is removed, together with the type stored at the
                // same position when one exists.
                int idx = urls.indexOf(urles);
                if(idx >= 0){
                    urls.remove(idx);
                    if(idx < fileType.size()){
                        fileType.remove(idx);
                    }
                }
            }
            getPageCache().put("file_url", SerializationUtils.serializeToBase64(urls));
            getPageCache().put("fileType", SerializationUtils.toJsonString(fileType));
        }
    }

    /**
     * Application id written into every operation log entry of this plugin.
     */
    public String getBizAppId() {
        return this.getView().getFormShowParameter().getAppId();
    }

    /**
     * Entity name written into every operation log entry of this plugin.
     */
    public String getBizEntityNumber() {
        return this.getModel().getDataEntityType().getName();
    }

    /**
     * Returns the live list that saveRuleControlData refills for each row, not a copy.
     */
    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        return this.getDtoMembers;
    }

    /**
     * Also used in the existing-rule query of handleInputStream, so it must already be set by
     * checkBusinessModel for BGMD and BG systems.
     */
    @Override
    public Long getBussModelId() {
        return this.bussModelId;
    }
}
