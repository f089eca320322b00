/*
 * Builds an Excel file with a template's multi-language cell texts and sends it to the client for
 * download. getFileImportUtils defines the sheet layout: the template number, then the cell, then
 * one column per enabled language. exportData fills that layout from the stored rows, writing one
 * sheet row per cell, sorted by the cell's y and then its x. TemplateMultiLangImportPlugin uses
 * the same layout to read uploads and to write error files, so the import side depends on the
 * column order set here.
 */
package kd.epm.eb.formplugin.template.templateview.lang;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.inte.api.EnabledLang;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.business.template.lang.TemplateMultiLangDao;
import kd.epm.eb.common.memberimport.LanguageHelper;
import kd.epm.eb.common.utils.ExcelUtils;
import kd.epm.eb.common.utils.Point;
import kd.epm.eb.common.utils.fileImport.FileImportUtils;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public class TemplateMultiLangExportHelper {

    /**
     * Exports the texts of every enabled language for one template. Rows are written only for
     * cells that have at least one stored text. With no stored data, the file is still saved with
     * only what createImportTemplate produced.
     */
    public static void exportData(long modelId, long templateId, String templateNumber,
            IFormView formView) {

        List<EnabledLang> enabledLangList = LanguageHelper.getEnabledLangList();
        // 语种列值长度数
        int langSize = enabledLangList.size();

        FileImportUtils instance = TemplateMultiLangExportHelper.getFileImportUtils(enabledLangList);
        Workbook sxssfWorkBook = instance.createImportTemplate();
        Sheet sheet = sxssfWorkBook.getSheetAt(0);

        // Data rows start at sheet row index 3, which is the row the import plugin starts reading
        // from. An AtomicInteger is used because the counter is advanced inside the forEach
        // lambda, where a plain local int could not be changed.
        AtomicInteger rowIndex = new AtomicInteger(3);
        // 查询全部语种数据
        DynamicObjectCollection dataList =
                TemplateMultiLangDao.getInstance().queryByLang(modelId, templateId, null);

        // key: cell, value: map<langnumber, content>
        Map<String, Map<String, String>> multiLangList =
                new TreeMap<>((o1, o2) -> {
                    // 先按 y 排序，再按 x 排序。
                    Point point1 = ExcelUtils.pos2Point(o1);
                    Point point2 = ExcelUtils.pos2Point(o2);
                    // Cells are sorted by y first, so a cell with y=2 comes before any cell with
                    // y=3 whatever their x values; two codes with equal x and y fall under one
                    // key.
                    if (point1.y != point2.y) {
                        return Integer.compare(point1.y, point2.y);
                    }
                    return Integer.compare(point1.x, point2.x);
                });
        if (CollectionUtils.isNotEmpty(dataList)) {
            for (DynamicObject dyObj : dataList) {
                // 单元格编码
                String cell = dyObj.getString("cell");
                // Groups the query rows by cell code. If two rows have the same cell and language,
                // the later row's text replaces the earlier one.
                Map<String, String> langMap =
                        multiLangList.computeIfAbsent(cell, k -> new HashMap<>(langSize));
                // 语种编码
                langMap.put(dyObj.getString("langnumber"), dyObj.getString("content"));
            }
        }

        if (MapUtils.isNotEmpty(multiLangList)) {
            multiLangList.forEach((cell, langMap) -> {
                Row row = sheet.createRow(rowIndex.getAndIncrement());
                int cellIndex = 0;
                Cell cell1 = row.createCell(cellIndex++);
                cell1.setCellValue(templateNumber);
                Cell cell2 = row.createCell(cellIndex++);
                cell2.setCellValue(cell);
                // Language columns follow the enabledLangList order used by getFileImportUtils for
                // the headers, so each text sits under its language's heading. A language with no
                // stored text for this cell gets null.
                for (EnabledLang enabledLang : enabledLangList) {
                    Cell langCell = row.createCell(cellIndex++);
                    langCell.setCellValue(langMap.get(enabledLang.getNumber()));
                }
            });
        }

        // The file name is the template number and the current date, joined by an underscore.
        String url = instance.saveFileAsUrl(sxssfWorkBook, templateNumber + "_" + TimeServiceHelper.formatDate(new Date()));
        // The download action is sent only when saving returned a non-empty URL.
        if (StringUtils.isNotEmpty(url)) {
            formView.getService(IClientViewProxy.class)
                    .addAction("download", url);
        }
    }

    /**
     * Defines the sheet layout shared by export, import and the error file. Key "0" is the
     * template number, "1" is the cell, and keys from "2" on are the enabled languages in list
     * order, so three languages give headers keyed 0 to 4. The LinkedHashMap keeps this insertion
     * order.
     */
    public static FileImportUtils getFileImportUtils(List<EnabledLang> enabledLangList) {
        ImportEntity importEntity = new ImportEntity();
        importEntity.setSheetTitle(ResManager.loadKDString("模板样式多语言导入",
                "TemplateMultiLangHelper_0", "epm-eb-formplugin"));
        importEntity.setSheetNotes(ResManager.loadKDString("该导入操作是全量覆盖导入，文件内单元格与数据库的数据做对比：不存在新增，存在则更新，数据库存在但文件内不存在的单元格，则做删除。",
                "TemplateMultiLangHelper_1", "epm-eb-formplugin"));

        int headerIndex = 0;
        Map<String, Header> headerMap = new LinkedHashMap<>(16);
        // 第0列
        headerMap.put(String.valueOf(headerIndex++),
                new Header(ResManager.loadKDString("模板编码", "TemplateMultiLangHelper_2",
                        "epm-eb-formplugin"), ResManager.loadKDString(
                        "必填项，导入时必须与当前模板一致",
                        "TemplateMultiLangHelper_16", "epm-eb-formplugin")));
        // 第1列
        headerMap.put(String.valueOf(headerIndex++),
                new Header(ResManager.loadKDString("单元格", "TemplateMultiLangHelper_3",
                        "epm-eb-formplugin"), ResManager.loadKDString("必填项",
                        "TemplateMultiLangHelper_4", "epm-eb-formplugin")));
        // 语种列
        for (EnabledLang enabledLang : enabledLangList) {
            headerMap.put(String.valueOf(headerIndex++),
                    new Header(enabledLang.getName(), null));
        }
        importEntity.setSheetHeaderMap(headerMap);

        return FileImportUtils.getInstance(importEntity);
    }
}
