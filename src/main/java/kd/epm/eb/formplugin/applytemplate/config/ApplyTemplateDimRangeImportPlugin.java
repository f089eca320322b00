/*
 * Validates an uploaded Excel sheet of dimension ranges for apply templates, and builds the blank
 * template to download. The form's custom parameters supply all inputs as Base64-serialized
 * objects: dimension configs, view ids, business model id, table relationships and main-table
 * column keys. The download path turns configs, relationships and column keys into a workbook. The
 * import path reads sheet 0 from the fourth row on and checks each cell against its header entry.
 * Fully valid, non-duplicate rows go back to the parent view; failed cells are recorded into the
 * inherited errorBook, which is offered as an error file.
 */
package kd.epm.eb.formplugin.applytemplate.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.common.Pair;
import kd.epm.eb.common.applyTemplate.entity.ApplyTemplateDimCfgEntity;
import kd.epm.eb.common.applyTemplate.entity.dto.DimRangeImportTemplate;
import kd.epm.eb.common.applyTemplate.entity.tableconfig.BizTableConfig;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.cache.DimMembPermHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.ebcommon.common.util.ThrowableHelper;
import kd.epm.eb.common.permission.enums.DimMembPermType;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.applybill.fileImport.BgApplyBillImportBasePlugin;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ApplyTemplateDimRangeImportPlugin extends BgApplyBillImportBasePlugin {


    private static final Log log = LogFactory.getLog(ApplyTemplateDimRangeImportPlugin.class);

    /**
     * Maps a dimension number to the view id used to look up its members; returns an empty map
     * when the "viewIds" parameter is absent.
     */
    private Map<String, Long> getDimensionViewIdMap() {
        Map<String, Object> customParams = getView().getFormShowParameter()
                .getCustomParams();
        Object obj= customParams.get("viewIds");
        if(obj!=null){
            return SerializationUtils.deSerializeFromBase64(obj.toString());
        }
        return new HashMap<>(16);
    }

    /**
     * 获取业务模型id
     *
     * @return busModelId
     */
    private Long getBusModelId() {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object busModelIdObj = customParams.get("busModelId");
        if (busModelIdObj != null) {
            return IDUtils.toLong(busModelIdObj.toString());
        }
        // A missing "busModelId" parameter yields 0, which is still passed to the read-permission
        // lookup during import.
        return 0L;
    }

    /**
     * 找到维度列
     *
     * @return result
     */
    private List<ApplyTemplateDimCfgEntity> getDimCfgList() {
        List<ApplyTemplateDimCfgEntity> result = new ArrayList<>(16);
        Object obj = this.getView().getFormShowParameter().getCustomParam("dimCfgList");
        // Without the "dimCfgList" parameter the list stays empty, so neither the template nor the
        // import has any dimension columns.
        if (obj != null) {
            result = SerializationUtils.deSerializeFromBase64(obj.toString());
        }
        return result;
    }


    @Override
    public void downLoadTemplate() {
        // The template layout depends on all three parameters; the column-key map is passed to
        // both the template builder and the workbook builder.
        List<ApplyTemplateDimCfgEntity> dimCfgList = getDimCfgList();
        HashMap<String, List<BizTableConfig>> relationshipCorrespondence = getRelationship();
        HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplateNew(dimCfgList,relationshipCorrespondence,hcolumnkeyMap);
        XSSFWorkbook xssfWorkBook = ExcelHelper.createExportXssfWorkNew(importTemplate,hcolumnkeyMap);
        // Only I/O failures while writing the download are caught; they are logged and rethrown as
        // a business exception carrying the cause text.
        try {
            ExcelHelper.downloadExcel(xssfWorkBook, importTemplate.getFileName(), getView());
        } catch (IOException e) {
            log.error(e);
            throw new KDBizException(ResManager.loadResFormat("下载模板发生异常：%1。", "ApplyTemplateDimRangeImportPlugin_0", "epm-eb-formplugin", new Object[]{ThrowableHelper.toString(e)}));
        }
    }

    /**
     * The keys of this map are the codes that an import row's main budget cell must give inside
     * square brackets.
     */
    private HashMap<String, String> gethcolumnkeyMap() {
        HashMap<String, String> hcolumnkeyMap = new HashMap<>(16);
        Object obj = this.getView().getFormShowParameter().getCustomParam("hcolumnkeyMap");
        if (obj != null) {
            hcolumnkeyMap = SerializationUtils.deSerializeFromBase64(obj.toString());
        }
        return hcolumnkeyMap;
    }
    /**
     * Each value list holds table configs; import gathers their tab numbers as the set of valid
     * business plan table codes.
     */
    private HashMap<String, List<BizTableConfig>> getRelationship() {
        HashMap<String, List<BizTableConfig>> relationship = new HashMap<>(16);
        Object obj = this.getView().getFormShowParameter().getCustomParam("relationship");
        if (obj != null) {
            relationship = SerializationUtils.deSerializeFromBase64(obj.toString());
        }
        return relationship;
    }


    @Override
    public void importFileData(InputStream inputStream) {

        // The import reads its header layout from createImportTemplate, which takes only the
        // dimension configs; the download uses createImportTemplateNew.
        XSSFWorkbook workbook = getWorkBook(inputStream);
        IModelCacheHelper modelCacheHelper = ModelCacheContext.getOrCreate(this.getModelId());
        //创建返回给父页面的数据
        List<List<Map<String, String>>> returnDataToParent = new ArrayList<>(16);
        //所有维度列
        List<ApplyTemplateDimCfgEntity> dimCfgList = this.getDimCfgList();
        //导入模板
        DimRangeImportTemplate importTemplate = ExcelHelper.createImportTemplate(dimCfgList);
        // A row is accepted only if it yields this many valid entries: one per header that has a
        // dimension number or is the "*状态" status header, plus 2 for the main budget and business
        // plan columns. For example, 3 dimension headers plus status give 4 + 2 = 6.
        List<Map<String, String>> headerMapList = importTemplate.getHeaderMapList();
        //必填列的数据
        long count = headerMapList.stream()
                .filter(e -> (StringUtils.isNotEmpty(e.get("number")) ||
                        ResManager.loadKDString("*状态", "ApplyTemplateDimRangeImportPlugin_1", "epm-eb-formplugin", new Object[0]).equals(e.get("value")))).count() + 2;
        Set<String> importSet = new HashSet<>(16);
        XSSFSheet sheetAt = workbook.getSheetAt(0);
        // 从第4行开始,到最后一行
        int lastRowNum = sheetAt.getLastRowNum();
        Map<String, Long> dimensionViewIdMap = getDimensionViewIdMap();
        HashMap<String, List<BizTableConfig>> relationshipMap = getRelationship();
        Set<String> bizNumSet = new HashSet<>(16);
        // Flattens the tab numbers of every relationship list into one set, so a business plan
        // code is valid if any relationship lists it.
        for (List<BizTableConfig> innerList : relationshipMap.values()) {
            for (BizTableConfig inner : innerList) {
               bizNumSet.add(inner.getTabNumber());
            }
        }
        Long busModelId = getBusModelId();
        // Index 3 is the fourth sheet row; the rows above hold the template header.
        for (int i = 3; i <= lastRowNum; i++) {
            XSSFRow xssfRow = ExcelHelper.createXssfRow(sheetAt, i);
            List<Map<String, String>> rowData = new ArrayList<>(16);
            // Each header entry adds at most one entity to rowData when its cell passes; any
            // failure records an error and adds nothing, so rowData falls short of count.
            headerLoop:
            for (Map<String, String> map : headerMapList) {
                Map<String, String> entity = new HashMap<>(16);
                String number = map.get("number");
                String colIndexStr = map.get("colIndex");
                String rowIndexStr = map.get("rowIndex");
                String id = map.get("id");
                //数据列
                int colIndex = Integer.parseInt(colIndexStr);
                int rowIndex = Integer.parseInt(rowIndexStr);
                XSSFCell xssfCell = ExcelHelper.createXssfCell(xssfRow, colIndex);
                Object value = ExcelHelper.convertCellValueToString(xssfCell);
                // Null and an empty string both count as empty, so blank cells fail every
                // required-column check below.
                boolean valueNotEmpty = value != null && !"".equals(value.toString());

                //第一列【主表预算信息】
                if(colIndex == 0 &&rowIndex !=1){
                    if(valueNotEmpty){
                        String valueString = value.toString();
                        // The code is taken from between the first "[" and the first "]"; for
                        // "Budget[B01]" it is "B01". A value with no brackets, or with "]" before
                        // "[", is reported as a missing column.
                        int startIndex = valueString.indexOf('[');
                        int endIndex = valueString.indexOf(']');
                        if(startIndex!=-1&&endIndex!=-1&&endIndex>startIndex){
                            String extractedValue = valueString.substring(startIndex + 1, endIndex);
                            HashMap<String, String> hcolumnkeyMap = gethcolumnkeyMap();
                            if(hcolumnkeyMap.get(extractedValue)==null){
                                recordErrorInfo(sheetAt, xssfRow,  ResManager.loadResFormat("主表预算信息列“%1”不存在，请下载模板查看。", "ApplyTemplateDimRangeImportPlugin_11", "epm-eb-formplugin", new Object[]{value}));
                            }else{
                                entity.put("mainbudgetinfo", extractedValue);
                                rowData.add(entity);
                            }
                        }else{
                            recordErrorInfo(sheetAt, xssfRow,  ResManager.loadResFormat("主表预算信息列“%1”不存在，请下载模板查看。", "ApplyTemplateDimRangeImportPlugin_11", "epm-eb-formplugin", new Object[]{value}));
                        }
                    }else{
                        recordErrorInfo(sheetAt, xssfRow,  ResManager.loadKDString("主表预算信息列不能为空。", "ApplyTemplateDimRangeImportPlugin_8", "epm-eb-formplugin", new Object[0]));
                    }
                }
                //第二列【业务计划表】
                if(colIndex == 1){
                    if(valueNotEmpty){
                        String valueString = value.toString();
                        // All comma-separated codes must be known tab numbers; for "T1,T2", an
                        // unknown T2 fails the whole cell, while the stored value remains the
                        // original string.
                        String[] businessPlanArray = valueString.split(",");
                        if(!bizNumSet.containsAll(Arrays.asList(businessPlanArray))){
                            recordErrorInfo(sheetAt, xssfRow,  ResManager.loadKDString("业务计划表编码不存在。", "ApplyTemplateDimRangeImportPlugin_9", "epm-eb-formplugin", new Object[0]));
                        }else{
                            entity.put("businessplansheet", valueString);
                            rowData.add(entity);
                        }
                    }else{
                        recordErrorInfo(sheetAt, xssfRow,  ResManager.loadKDString("业务计划表列不能为空。", "ApplyTemplateDimRangeImportPlugin_10", "epm-eb-formplugin", new Object[0]));
                    }
                }
                //最后一列为状态 状态不能为空
                if (colIndex == importTemplate.getMaxCol()) {
                    // Status is checked on the header whose column index equals the template's
                    // maximum column, so it must be the last column.
                    if (valueNotEmpty) {
                        entity.put("status", value.toString());
                        rowData.add(entity);
                    } else {
                        recordErrorInfo(sheetAt, xssfRow, ResManager.loadKDString("状态不能为空", "ApplyTemplateDimRangeImportPlugin_2", "epm-eb-formplugin", new Object[0]));
                    }
                }


                //维度列
                if (StringUtils.isNotEmpty(number)) {
                    //多选维度
                    if (valueNotEmpty) {
                        String memberNumberStr = value.toString();
                        String[] memberNumberArray = memberNumberStr.split(",");
                        for (String memberNumber : memberNumberArray) {
                            // When a dimension has no view id, or an empty one, the lookup uses
                            // view 0.
                            Long viewId = dimensionViewIdMap.get(number);
                            if (IDUtils.isEmptyLong(viewId)) {
                                viewId = 0L;
                            }
                            Member member = modelCacheHelper.getMember(number, viewId, memberNumber);
                            if (member == null) {
                                recordErrorInfo(sheetAt, xssfRow,  ResManager.loadResFormat("维度编码“%1”的成员“%2”不存在。", "ApplyTemplateDimRangeImportPlugin_3", "epm-eb-formplugin", new Object[]{number,memberNumber}));
                                // Jumping to the next header drops this whole cell at its first
                                // bad member, so later members in the same cell are not checked.
                                continue headerLoop;
                            }
                            // The permission set is fetched again for every member; a null result
                            // skips the check, while a non-null set must contain the member's id.
                            Set<Long> permMembIds = DimMembPermHelper.getPermMembIds(number, this.getModelId(), busModelId, null, DimMembPermType.READ, true);
                            if (permMembIds != null && !permMembIds.contains(member.getId())) {
                                recordErrorInfo(sheetAt, xssfRow,  ResManager.loadResFormat("维度编码“%1”的成员“%2”没有读取权限。", "ApplyTemplateDimRangeImportPlugin_12", "epm-eb-formplugin", new Object[]{number,memberNumber}));
                                continue headerLoop;
                            }
                        }
                        entity.put("dimNumber", number);
                        entity.put("dimId", id);
                        entity.put("memberNum", memberNumberStr);
                        rowData.add(entity);
                    } else {
                        recordErrorInfo(sheetAt, xssfRow, ResManager.loadResFormat("维度编码“%1”不能为空。", "ApplyTemplateDimRangeImportPlugin_4", "epm-eb-formplugin", new Object[]{number}));
                    }
                }
            }
            // Rows with any failed cell never reach the duplicate check or the returned data, even
            // though their other cells passed.
            if (rowData.size() == count) {
                // Status is left out of the duplicate key. Each remaining entry becomes
                // "memberNum|mainbudgetinfo|businessplansheet" with absent parts rendered as
                // "null", joined by ";" in header order. For example, budget "B01", tables "T1"
                // and member "M1" give "null|B01|null;null|null|T1;M1|null|null".
                String dimString = rowData.stream().filter(e ->
                        (StringUtils.isNotEmpty(e.get("memberNum")) || StringUtils.isNotEmpty(e.get("mainbudgetinfo")) || StringUtils.isNotEmpty(e.get("businessplansheet")))).map(e -> e.get("memberNum")+"|"+e.get("mainbudgetinfo")+"|"+e.get("businessplansheet")).collect(Collectors.joining(";"));
                if (importSet.contains(dimString)) {
                    recordErrorInfo(sheetAt, xssfRow, ResManager.loadKDString("该行数据与其他待导入的数据冲突。", "ApplyTemplateDimRangeImportPlugin_5", "epm-eb-formplugin", new Object[0]));
                } else {
                    returnDataToParent.add(rowData);
                    importSet.add(dimString);
                }
            }
        }
        // The import counts as fully failed only when errors were recorded and no row was
        // accepted; an empty sheet with no errors goes down the success path with empty data.
        boolean isAllErr = isAllError(importSet);
        String errFileName = ResManager.loadKDString("关联业务计划-导入数据错误详情", "ApplyTemplateDimRangeImportPlugin_6", "epm-eb-formplugin", new Object[0]);
        if (isAllErr) {
            downLoadFailFile(errFileName, Boolean.TRUE);
        } else {
            //有数据导入成功，则先返回。
            Map<String, Object> retData = new HashMap<>(16);
            // Data rows run from index 3 to lastRowNum, so there are lastRowNum - 2 of them; with
            // lastRowNum 5, status is true only when all 3 rows were accepted.
            retData.put("status", importSet.size() == lastRowNum - 2);
            retData.put("retData", returnDataToParent);
            // The error file is offered alongside the partial result before the data is returned
            // and the form closes.
            if (errorBook.getNumberOfSheets() != 0) {
                downLoadFailFile(errFileName, Boolean.FALSE);
            }
            this.getView().returnDataToParent(retData);
            this.getView().close();
        }
    }

    /**
     * Reads the inherited errorBook, so it must be called after every row has been processed.
     */
    private boolean isAllError(Set<String> importSet) {
        return errorBook.getNumberOfSheets() != 0 && importSet.size() == 0;
    }

    @Override
    protected Pair<Integer, Integer> getTitleRow() {
        return new Pair<>(2, 2);
    }
}
