/*
 * Builds and rewrites the header area of the entrusted-organization import/export Excel workbook.
 * getBillTile supplies the column titles, and modifyTitleRow writes them into the first sheet of a
 * BgExcelWriter along with the template name and the required-field note. addOrgViewInfoSheet
 * appends a separate sheet that lists the model's organization views. The class is used through
 * one shared instance and holds no other state.
 */
package kd.epm.eb.formplugin.bailorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.eb.business.bailorg.BailOrgService;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.excel.BgExcelWriter;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * @Description 委托组织工具类
 **/
public class BailOrgUtil {

    private static final BailOrgUtil instance = new BailOrgUtil();

    public static BailOrgUtil getInstance(){
        return instance;
    }

    /**
     * 获取单据行标题
     * @param isEbModel
     * @return
     */
    public List<String> getBillTile(boolean isEbModel){
        List<String> titles = new ArrayList<>(10);
        // Organization view columns come first only outside the EB model case, so false yields six
        // titles and true yields four, starting at the budget organization code.
        if(!isEbModel){
            titles.add(ResManager.loadKDString("组织视图编码*","BailOrgUtil_1","epm-eb-formplugin", new Object[0]));
            titles.add(ResManager.loadKDString("组织视图名称","BailOrgUtil_2","epm-eb-formplugin", new Object[0]));
        }
        titles.add(ResManager.loadKDString("预算组织编码*","BailOrgUtil_3","epm-eb-formplugin", new Object[0]));
        titles.add(ResManager.loadKDString("预算组织名称","BailOrgUtil_4","epm-eb-formplugin", new Object[0]));
        titles.add(ResManager.loadKDString("受托组织编码*","BailOrgUtil_5","epm-eb-formplugin", new Object[0]));
        titles.add(ResManager.loadKDString("受托组织名称","BailOrgUtil_6","epm-eb-formplugin", new Object[0]));
        return titles;
    }

    /**
     * 修改标题行
     * @param excelWriter
     * @param isErrorExcel
     * @param isEbModel
     */
    public void modifyTitleRow(BgExcelWriter excelWriter,boolean isErrorExcel,boolean isEbModel){
        // Error workbooks have an extra leading column, so every write here is shifted one cell to
        // the right: with isEbModel false the six titles land in columns 1 to 6 instead of 0 to 5.
        int startColIndex = isErrorExcel ? 1 : 0;
        List<String> billTile = getBillTile(isEbModel);
        // Rows 0, 2 and 3 of the first sheet, and their cells at these indexes, must already
        // exist, because the getRow and getCell results are used directly.
        Sheet sheetAt = excelWriter.getWorkbook().getSheetAt(0);
        //模板名称修改为委托组织导入模板
        Row row1 = sheetAt.getRow(0);
        row1.getCell(startColIndex).setCellValue(ResManager.loadKDString("委托组织导入模板","BailOrgUtil_13","epm-eb-formplugin", new Object[0]));//这里设置值
        //修改必填项颜色描述
        Row row2 = sheetAt.getRow(2);
        row2.getCell(startColIndex).setCellValue(ResManager.loadKDString("红色*必填","DimensionRelationUploadPlugin_20","epm-eb-formplugin", new Object[0]));
        //给标题赋值
        Row row = sheetAt.getRow(3);
        for (int i = 0; i < billTile.size(); i++) {
            row.getCell(i+startColIndex).setCellValue(billTile.get(i));//这里设置值
        }
        excelWriter.getWorkbook().setSheetName(0,ResManager.loadKDString("委托关系导出数据","BailOrgUtil_14","epm-eb-formplugin", new Object[0]));
    }

    /**
     * 添加委托组织视图信息sheet页
     */
    public void addOrgViewInfoSheet(BgExcelWriter excelWriter, Long modelId){
        // Each view of the Entity dimension comes back as an array whose first two items are
        // written as code and name; when the list is empty no sheet is added at all.
        List<Object[]> dimensionViews = BailOrgService.getInstance().getDimensionViews(modelId, "Entity");
            if(CollectionUtils.isNotEmpty(dimensionViews)){
                excelWriter.createSheet(ResManager.loadKDString("组织视图","BailOrgUtil_7","epm-eb-formplugin", new Object[0]));
                excelWriter.createRow(new Object[]{"",ResManager.loadKDString("视图编码","BailOrgUtil_10","epm-eb-formplugin", new Object[0]),ResManager.loadKDString("视图名称","BailOrgUtil_11","epm-eb-formplugin", new Object[0])});
                // 數據賦值
                for (Object[] object : dimensionViews) {
                    excelWriter.createRow(new Object[]{"", object[0], object[1]});
                }
            }
    }
}
