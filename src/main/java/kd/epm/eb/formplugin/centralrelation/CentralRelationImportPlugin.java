/*
 * Runs an import dialog that turns an uploaded Excel sheet into CentralRelationRecord objects and
 * returns them to the form that opened it. Upload and removal events keep a JSON list of
 * attachment URLs in the page cache under file_url, and importData requires that entry to be
 * non-blank. The OK button reads the rows, checks the header, drops blank rows and validates every
 * row against the model cache, view map, permissions and member property cache. Any error sends
 * back a workbook of the rows with their messages instead of returning records. Column positions
 * follow the iteration order of the range's dimension set.
 */
package kd.epm.eb.formplugin.centralrelation;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.centralrelation.CentralRelationService;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.cache.propertycache.MemberPropCacheService;
import kd.epm.eb.common.cache.propertycache.entity.MemberPropCache;
import kd.epm.eb.common.centralrelation.CentralRelationRecord;
import kd.epm.eb.common.dao.formula.MemberCondition;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.entity.property.CustomPropertyValue;
import kd.epm.eb.common.enums.RangeEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.DimensionViewServiceHelper;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.BgExcelReader;
import kd.epm.eb.formplugin.AbstractBasePlugin;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 归口关系导入插件
 *
 */
public class CentralRelationImportPlugin extends AbstractBasePlugin implements UploadListener {

    /**
     * Used to log download failures before they are rethrown as business exceptions.
     */
    protected static Log log = LogFactory.getLog(CentralRelationImportPlugin.class);

    /**
     * 取消操作按钮标识符
     */
    private static final String BTN_CANCEL = "btncancel";
    /**
     * 下载模板按钮标识符
     */
    private static final String BTN_DOWNLOAD = "btndownload";
    /**
     * 确定按钮标识符
     */
    private static final String BTN_OK = "btnok";

    /**
     * Shared instances: exportUtils builds the template workbooks and checks the header row, and
     * the service supplies the range's dimensions, views, status and business model.
     */
    CentralRelRelationExportUtils exportUtils = CentralRelRelationExportUtils.getInstance();
    CentralRelationService centralRelationService = CentralRelationService.getInstance();

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sets the attachment panel's maxatmcount metadata to 1 and hides the newandcover control
        // once the new form data exists.
        Map<String, Object> dataMap = new HashMap<>(16);
        dataMap.put("maxatmcount", 1);
        getView().updateControlMetadata("attachmentpanelap", dataMap);
        getView().setVisible(false, "newandcover");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The switch in this class's click acts only on the OK and download keys, so the cancel
        // key reaches its default branch.
        addClickListeners(BTN_CANCEL, BTN_DOWNLOAD, BTN_OK);
        AttachmentPanel attach = super.getControl("attachmentpanelap");
        // Registering this plugin on the panel lets upload and afterRemove keep the file_url cache
        // in step with the attachments.
        attach.addUploadListener(this);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                importData();
                break;
            case BTN_DOWNLOAD:
                downImportTemplate();
                break;
            default:
                break;
        }
    }

    /**
     * 下载导入模板
     */
    private void downImportTemplate() {
        // Template columns come from the range's dimension set, which is the same layout that
        // readExcelData and the header check expect later.
        IModelCacheHelper orCreate = ModelCacheContext.getOrCreate(getModelId());
        Set<String> centralRangeDim = centralRelationService.getCentralRangeDim(getCentralRangeId());
        XSSFWorkbook importTemplateExcelBook = exportUtils.getImportTemplateExcelBook(orCreate, centralRangeDim);
        try {
            ExcelHelper.downloadExcel(importTemplateExcelBook
                    , ResManager.loadKDString("归口关系导入模板", "CentralRelationImportPlugin_1", "epm-eb-formplugin", new Object[0])
                    , getView());
        } catch (IOException e) {
            log.error(e);
            // Wraps the IO failure in a business exception that carries its text, so the user sees
            // the cause.
            throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2", "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * 导入归口关系
     */
    private void importData() {
        // Holds the JSON URL list written by upload; a blank value means nothing has been uploaded
        // yet.
        String fileUrl = this.getPageCache().get("file_url");

        if (StringUtils.isBlank(fileUrl)) {
            throw new KDBizException(ResManager.loadKDString("请先上传附件。", "CentralRelationImportPlugin_3", "epm-eb-formplugin", new Object[0]));
        }

        IModelCacheHelper modelCache = getIModelCacheHelper();
        Long centralRangeId = getCentralRangeId();
        // Only the key set is used below, and this one set instance drives reading, the header
        // check, validation and conversion, so their column offsets agree.
        Map<String, Long> centralRangeDimView = centralRelationService.getCentralRangeDimView(centralRangeId);
        Set<String> centralRangeDim = centralRangeDimView.keySet();
        Long centralDimViewId = centralRelationService.getCentralRangeDimViewId(centralRangeId);
        // For each dimension id, maps a view number to a view id, so the view code typed in each
        // non-account group can be resolved.
        Map<Long, Map<String, Long>> dimViewMap = DimensionViewServiceHelper.getInstance().queryDimViewMap(getModelId());

        List<List<String>> dataList = readExcelData(centralRangeDim, fileUrl);

        // Row 0 of the read range is the header; checkTemplateFormat returning true means it does
        // not match the template for these dimensions.
        if (CollectionUtils.isEmpty(dataList) || dataList.get(0) == null ||
                exportUtils.checkTemplateFormat(modelCache, centralRangeDim, dataList.get(0))) {
            getView().showTipNotification(ResManager.loadKDString("上传的文件格式不正确，请下载正确格式的模板。", "", "epm-eb-formplugin", new Object[0]));
            return;
        }

        // Drops the header and then every row whose cells are all empty, so only real data rows
        // are validated and converted.
        dataList.remove(0);
        dataList.removeIf(cells -> cells.stream().allMatch(StringUtils::isEmpty));

        // 校验上传的数据是否有错
        if (checkExcelDataList(dataList, modelCache, centralRangeDim, centralDimViewId, dimViewMap)) {
            // checkExcelDataList has already put a message column at index 0 of every row, so each
            // row is written back with its error text first.
            XSSFWorkbook xssfWorkbook = exportUtils.getExportRrrTemplateExcelBook(modelCache, centralRangeDim);
            // Data rows are written from zero-based row 3 of the error workbook.
            int rowIndex = 3;
            XSSFSheet sheet = xssfWorkbook.getSheetAt(0);
            for (List<String> list : dataList) {
                XSSFRow row = sheet.createRow(rowIndex++);
                for (int i = 0; i < list.size(); i++) {
                    XSSFCell cell = row.createCell(i);
                    cell.setCellValue(list.get(i));
                }
            }
            try {
                getView().showTipNotification(ResManager.loadKDString("导入出错，请查看导入错误详情。", "CentralSchemeImportPlugin_4", "epm-eb-formplugin", new Object[0]));
                ExcelHelper.downloadExcel(xssfWorkbook
                        , ResManager.loadKDString("归口关系导入错误详情", "CentralRelationImportPlugin_4", "epm-eb-formplugin", new Object[0])
                        , getView());
            } catch (IOException e) {
                log.error(e);
                throw new KDBizException(ResManager.loadResFormat("下载Excel发生异常：%1。", "CentralRelationImportPlugin_2", "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(e)}));
            }
            return;
        } else {
            // Each row now has an empty message at index 0, which is why toObj reads the
            // organization at index 1 and the dimensions from index 3.
            List<CentralRelationRecord> mapObjList = toObj(dataList, modelCache, centralRangeDim, centralDimViewId, dimViewMap);
            // toObj makes one record per row, so the list is empty only when no data rows were
            // left after blank rows were removed.
            if (mapObjList.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("请填写有效数据。", "CentralRelationImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                return;
            }
            getView().returnDataToParent(mapObjList);
            getView().close();
        }
    }

    /**
     * 将上传的数据转成对象返回
     *
     * @param dataList
     * @param modelCache
     * @param centralRangeDim
     * @param centralDimViewId
     * @param dimViewMap
     * @return List<CentralRelationRecord>
     */
    private List<CentralRelationRecord> toObj(List<List<String>> dataList, IModelCacheHelper modelCache, Set<String> centralRangeDim, Long centralDimViewId, Map<Long, Map<String, Long>> dimViewMap) {
        List<CentralRelationRecord> records = new ArrayList<>(10);
        // The range status is the fallback when a row's status cell is null.
        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(getCentralRangeId());
        Long centralSchemeId = getCentralSchemeId();
        Long userId = getUserId();
        // One timestamp is used as the modify date of every record and as the default enable date.
        Date now = TimeServiceHelper.now();
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // Strict parsing rejects out-of-range values such as month 13 instead of rolling them into
        // the next year.
        sdf.setLenient(false);

        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());
        for (List<String> list : dataList) {
            CentralRelationRecord record = new CentralRelationRecord();
            records.add(record);
            record.setSchemeId(centralSchemeId);
            record.setModifier(userId);
            record.setModifyDate(now);

            // Index 1 is the organization number because index 0 now holds the validation message;
            // the lookup uses the Entity dimension and the range's view, as the validation did.
            String centralOrgNumber = list.get(1);
            Member centralOrgMember = modelCache.getMember("Entity", centralDimViewId, centralOrgNumber);
            record.setEntityId(centralOrgMember.getId());
            // Dimension groups start at column 3. An account group spans 2 columns and any other
            // group spans 6, with member numbers at offset 0, property numbers at offset 2 and the
            // view number at offset 4.
            int i = 3;
            for (String dimNumber : centralRangeDim) {
                Long dimensionId = modelCache.getDimension(dimNumber).getId();
                String memNums = list.get(i);
                String propNums = "";
                // The account dimension keeps view 0 and reads no property or view cells.
                Long viewId = 0L;
                if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    propNums = list.get(i + 2);
                    String dimViewNum =list.get(i + 4);
                    Map<String, Long> viewMap = dimViewMap.get(dimensionId);
                    viewId = viewMap.get(dimViewNum);
                }

                List<MemberCondition> memberConditions = new ArrayList<>(16);
                // 维度成员不为空时，添加维度成员
                if (StringUtils.isNotEmpty(memNums)) {
                    // Several member numbers are separated by semicolons; a number not found in
                    // the view is skipped here, because validation has already reported it.
                    String[] memNumArr = memNums.split(";");
                    for (String memNum : memNumArr) {
                        Member member = modelCache.getMember(dimNumber, viewId, memNum);
                        if (member != null) {
                            // A leaf member gets the ONLY range and a non-leaf member gets ALL,
                            // stored as the enum index in text form.
                            RangeEnum rangeEnum = member.isLeaf() ? RangeEnum.ONLY : RangeEnum.ALL;
                            MemberCondition condition = new MemberCondition(viewId, member.getId(), member.getNumber(), member.getName(), String.valueOf(rangeEnum.getIndex()));
                            condition.setProp(false);
                            memberConditions.add(condition);
                        }
                    }
                }

                // 属性不为空时，添加属性
                if (StringUtils.isNotEmpty(propNums)) {
                    String[] propNumArr = propNums.split(";");
                    for (String propNum : propNumArr) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propNum);
                        if (propertyValue != null) {
                            // Property values always use the ONLY range and are marked with
                            // setProp(true), unlike member conditions in the same list.
                            MemberCondition condition = new MemberCondition(viewId, propertyValue.getId(), propertyValue.getNumber(), propertyValue.getName(), String.valueOf(RangeEnum.ONLY.getIndex()));
                            condition.setProp(true);
                            memberConditions.add(condition);
                        }
                    }
                }

                // The list is added even when it is empty, so every range dimension appears on the
                // record.
                record.addCentralDimMemberInfo(dimNumber, memberConditions);
                // Example with Account followed by one other dimension: Account uses columns 3 and
                // 4, the other dimension 5 to 10, and then status falls on 11, the enable date on
                // 12 and the disable date on 13.
                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    i = i + 2;
                } else {
                    i = i + 6;
                }
            }
            // A non-null cell gives true only when it equals the localized enabled text; a null
            // cell takes the range status.
            String status = list.get(i++);
            if (status != null) {
                record.setStatus(status.equals(ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0])));
            } else {
                record.setStatus(centralRangeStatus);
            }

            // Text made only of digits is read as an Excel serial day number through POI, and any
            // other text is parsed as yyyy-MM-dd. A value such as 45000.5 is not all digits, fails
            // the date parser and leaves the enable date at now.
            String enableDate = list.get(i++);
            Date formatDate = now;
            if (enableDate != null) {
                try {
                    if (StringUtils.isNumeric(enableDate)) {
                        formatDate = DateUtil.getJavaDate(Double.parseDouble(enableDate));
                    } else {
                        formatDate = sdf.parse(enableDate);
                    }
                } catch (ParseException e) {
                }
            }
            record.setEnableDate(formatDate);

            // The disable date is set only when the cell is non-null, and it becomes null when the
            // text cannot be parsed.
            String disableDate = list.get(i);
            if (disableDate != null) {
                Date date = null;
                try {
                    if (StringUtils.isNumeric(disableDate)) {
                        date = DateUtil.getJavaDate(Double.parseDouble(disableDate));
                    } else {
                        date = sdf.parse(disableDate);
                    }
                } catch (ParseException e) {
                }
                record.setDisableDate(date);
            }
        }

        return records;
    }

    /**
     * 校验导入的数据是否有误
     *
     * @param dataList
     * @param modelCache
     * @param centralRangeDim
     * @param centralDimViewId
     * @param dimViewMap
     * @return true:数据存在错误；false:数据无错误
     */
    private boolean checkExcelDataList(List<List<String>> dataList, IModelCacheHelper modelCache, Set<String> centralRangeDim, Long centralDimViewId, Map<Long, Map<String, Long>> dimViewMap) {
        // Every row is checked instead of stopping at the first error, so the error sheet shows
        // the messages of all rows.
        boolean existErr = false;
        Long centralRangeId = getCentralRangeId();
        // The range's business model scopes the permission lookups and the account membership
        // test.
        Long bizModelId = centralRelationService.getCentralRangeBizModelId(centralRangeId);
        boolean centralRangeStatus = centralRelationService.getCentralRangeStatus(centralRangeId);

        /**有权限的归口维度成员*/
        Set<String> centralDimPermNumbers = DimMembPermHelper.getPermMembNumbers(SysDimensionEnum.Entity.getNumber(), getModelId(), bizModelId, centralDimViewId, DimMembPermType.READ, true);

        // Resolves the semicolon-separated property numbers of each dimension group.
        MemberPropCache memberPropCache = MemberPropCacheService.getOrCreate(getModelId());

        for (List<String> list : dataList) {
            List<String> errTipInfo = new ArrayList<>(5);
            // Index 0 is still the organization number here; the message column is inserted only
            // after this row's checks finish.
            String centralDimMemNum = list.get(0);
            if (StringUtils.isEmpty(centralDimMemNum)) {
                errTipInfo.add(ResManager.loadKDString("请填写归口组织编码。", "CentralRelationImportPlugin_8", "epm-eb-formplugin", new Object[0]));
            }

            /**归口维度成员*/
            Member centralDimMember = modelCache.getMember(SysDimensionEnum.Entity.getNumber(), centralDimViewId, centralDimMemNum);
            // The lookup also runs for an empty number, so an empty cell can produce the missing,
            // not-found and no-permission messages together.
            if (centralDimMember == null) {
                errTipInfo.add(ResManager.loadResFormat("归口组织的成员“%1”不存在。", "CentralRelationImportPlugin_11", "epm-eb-formplugin", new Object[]{centralDimMemNum}));
            }

            /**归口维度有权限的成员*/
            if (centralDimPermNumbers != null && !centralDimPermNumbers.contains(centralDimMemNum)) {
                errTipInfo.add(ResManager.loadResFormat("归口组织的成员“%1”无权。", "CentralRelationImportPlugin_12", "epm-eb-formplugin", new Object[]{centralDimMemNum}));
            }

            // Dimension groups start at column 2 here, one less than in toObj, with the same group
            // widths of 2 or 6 columns.
            int i = 2;
            for (String dimNumber : centralRangeDim) {
                String memNums = list.get(i);
                String propNums = "";
                Long dimensionId = modelCache.getDimension(dimNumber).getId();
                // Stays 0 for the account dimension; for other dimensions it becomes the resolved
                // view id, or null when the view number is unknown.
                Long viewId = 0L;

                if (!SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    propNums = list.get(i + 2);
                    String dimViewNum =list.get(i + 4);
                    // The view code is required only when the group has member or property
                    // numbers.
                    if (StringUtils.isNotEmpty(memNums) || StringUtils.isNotEmpty(propNums)) {
                        if (StringUtils.isEmpty(dimViewNum)) {
                            errTipInfo.add(ResManager.loadResFormat("请填写“%1”的视图编码。", "CentralRelationImportPlugin_13", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName()}));
                        }

                        Map<String, Long> viewMap = dimViewMap.get(dimensionId);
                        viewId = viewMap.get(dimViewNum);
                        if (IDUtils.isNull(viewId)) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的视图“%2”不存在。", "CentralRelationImportPlugin_14", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName(), dimViewNum}));
                        }
                    }
                }

                /**该维度有权的成员编码集合*/
                if (StringUtils.isNotEmpty(memNums) && viewId != null) {
                    // Member checks run only when a view id is known, so an unknown view gives a
                    // single view message rather than one per member; a null permission set skips
                    // the permission test.
                    Set<String> dimPermNumbers = DimMembPermHelper.getPermMembNumbers(dimNumber, getModelId(), bizModelId, viewId, DimMembPermType.READ, true);
                    String[] memNumArr = memNums.split(";");
                    for (String memNum : memNumArr) {
                        Member member = modelCache.getMember(dimNumber, viewId, memNum);
                        if (member == null) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”不存在。", "CentralRelationImportPlugin_15", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName(), memNum}));
                        } else if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                            // An account member must belong, through its dataset, to the range's
                            // business model.
                            if (!isInCurrentBizModelAccount(modelCache, member, bizModelId)) {
                                errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”不在当前归口方案对应的归口管理范围内。", "CentralRelationImportPlugin_6", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName(), memNum}));
                            }
                        }
                        if (dimPermNumbers != null && !dimPermNumbers.contains(memNum)) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的成员“%2”无权。", "CentralRelationImportPlugin_16", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName(), memNum}));
                        }
                    }
                }

                if (StringUtils.isNotEmpty(propNums)) {
                    String[] propNumArr = propNums.split(";");
                    for (String propNum : propNumArr) {
                        CustomPropertyValue propertyValue = memberPropCache.getPropertyValue(dimNumber, propNum);
                        // Each property number must exist for this dimension in the member
                        // property cache.
                        if (propertyValue == null) {
                            errTipInfo.add(ResManager.loadResFormat("维度“%1”的属性“%2”不存在。", "CentralRelationImportPlugin_17", "epm-eb-formplugin", new Object[]{modelCache.getDimension(dimNumber).getName(), propNum}));
                        }
                    }
                }

                if (SysDimensionEnum.Account.getNumber().equals(dimNumber)) {
                    i = i + 2;
                } else {
                    i = i + 6;
                }
            }

            // The status is optional; when filled it must equal the localized enabled or disabled
            // text, and enabled is refused while the range itself is disabled.
            String status = list.get(i);
            if (StringUtils.isNotEmpty(status)) {
                if (!(ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]).equals(status)) &&
                        !(ResManager.loadKDString("禁用", "CentralRelRelationExportUtils_5", "epm-eb-formplugin", new Object[0]).equals(status))) {
                    errTipInfo.add(ResManager.loadKDString("请按要求填写状态。", "CentralRelationImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                } else if (!centralRangeStatus && ResManager.loadKDString("启用", "CentralRelRelationExportUtils_4", "epm-eb-formplugin", new Object[0]).equals(status)) {
                    errTipInfo.add(ResManager.loadKDString("当前归口关系方案的归口管理范围已禁用，不允许启用归口关系。", "CentralRelationSettingPlugin_23", "epm-eb-formplugin", new Object[0]));
                }
            }

            if (!errTipInfo.isEmpty()) {
                // Messages are joined with semicolons and inserted at index 0, which shifts every
                // column right by one for the error sheet and for toObj.
                list.add(0, StringUtils.join(errTipInfo.toArray(), ";"));
                existErr = true;
            } else {
                list.add(0, "");
            }
        }
        return existErr;
    }

    /**
     * 判断科目维度的成员是否在当前方案的归口管理范围内
     *
     * @param modelCache
     * @param member
     */
    private boolean isInCurrentBizModelAccount(IModelCacheHelper modelCache, Member member, Long bizModelId) {
        // A member without a dataset id counts as outside the range; otherwise the business model
        // of its dataset must equal the range's.
        Long datasetId = member.getDatasetId();
        if (IDUtils.isNotEmptyLong(datasetId)) {
            return IDUtils.equals(bizModelId, modelCache.getBusModelByDataSet(datasetId));
        }
        return false;
    }

    /**
     * 读取Excel中的数据
     *
     * @param centralRangeDim
     * @param fileUrl
     */
    private List<List<String>> readExcelData(Set<String> centralRangeDim, String fileUrl) {
        // The last column index is 6 per dimension, minus 4 when Account is among them, plus 4.
        // Three dimensions including Account give 14 and an end column of 18, the disable date
        // column (org 0, column 1, Account 2-3, two groups 4-15, status 16, enable 17, disable
        // 18).
        int dimIndex = 0;
        if (centralRangeDim.contains(SysDimensionEnum.Account.getNumber())) {
            dimIndex = centralRangeDim.size() * 6 - 4;
        } else {
            dimIndex = centralRangeDim.size() * 6;
        }
        int endColIndex = dimIndex + 4;

        // Opens streams for the cached URL list, and the rows of each stream are appended in
        // order.
        List<InputStream> inputStreams = UploadUtil.getFileInputStreams(fileUrl);
        List<List<String>> dataList = new ArrayList<>(10);
        try {
            for (InputStream inputStream : inputStreams) {
                // 读取导入的Excel文件内容
                BgExcelReader excelReader = BgExcelReader.getInstance().readByInputstream(inputStream);
                // Reads from row index 2 onward and from column 0 up to endColIndex; the first row
                // returned is treated as the header.
                List<List<String>> data = excelReader.readString(2, 0, endColIndex);
                dataList.addAll(data);
            }
        } catch (Exception e) {
            // Any read failure, including a file that is not Excel, is turned into this one
            // message.
            throw new KDBizException(ResManager.loadKDString("请上传Excel文档。", "CentralRelationImportPlugin_10", "epm-eb-formplugin", new Object[0]));
        }
        return dataList;
    }


    /**
     * 获取归口关系配置方案ID
     *
     * @return Long
     */
    private Long getCentralSchemeId() {
        // The opening form passes both ids as custom parameters, and IDUtils.toLong converts the
        // raw values.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralSchemeId"));
    }

    /**
     * 获取归口管理范围ID
     *
     * @return Long
     */
    private Long getCentralRangeId() {
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("centralRangeId"));
    }

    @Override
    public Long getModelId() {
        // Overrides the base method so the model id comes from the model custom parameter.
        return IDUtils.toLong(this.getView().getFormShowParameter().getCustomParam("model"));
    }

    @Override
    public void upload(UploadEvent evt) {
        UploadListener.super.upload(evt);
        // Appends the URL of each uploaded file to the JSON list under file_url, and creates the
        // list on the first upload.
        String file_url = this.getPageCache().get("file_url");
        List<String> urls = null;
        if (file_url == null) {
            urls = new ArrayList<>(10);
        } else {
            urls = SerializationUtils.fromJsonString(file_url, List.class);
        }
        for (Object url : evt.getUrls()) {
            urls.add((String) ((Map) url).get("url"));
        }
        this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
    }

    @Override
    public void afterRemove(UploadEvent evt) {
        // Removes the URLs of the removed files from the cached list; when no list is cached,
        // nothing changes.
        String file_url = this.getPageCache().get("file_url");
        if (file_url != null) {
            List<String> urls = SerializationUtils.fromJsonString(file_url, List.class);
            Object[] objects = evt.getUrls();
            for (Object object : objects) {
                String url = (String) ((Map) object).get("url");
                urls.remove(url);
            }
            this.getPageCache().put("file_url", SerializationUtils.toJsonString(urls));
        }
    }
}
