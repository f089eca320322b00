/*
 * Reads uploaded xlsx files, turns each data row into a template permission record of the model,
 * saves all the records in one call and returns their count to the opening page. openImportPage
 * puts the model id and this class name into the dialog's custom parameters, and execute later
 * reads the model back from them. downImpTemplate writes a workbook holding only the export's
 * title row, whose column order is the one record reads by position. An unknown number or a read
 * failure throws before the save, so one bad row stops the whole import with nothing saved.
 */
package kd.epm.eb.business.memberperm.handler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.bailorg.entity.SimpleObject;
import kd.epm.eb.common.applyTemplate.helper.ExcelHelper;
import kd.epm.eb.common.templateperm.EntityTypeEnum;
import kd.epm.eb.common.templateperm.TemplateTypeEnum;
import kd.epm.eb.common.templateperm.UserTypeEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.UploadUtil;

/**
 * The import of template permissions: opens the import dialog (eb_temppermimport) that runs this
 * handler on the uploaded files; the page that opened it hears "IMPORTPERM" when it closes. A file
 * has the columns of the export (template, user type, user or user group, entity, range, excluded)
 * under a row of titles; each row becomes a permission (eb_templateuser_entity) of the model.
 */
public class TempPermImportHandler extends PermImportHandler {

    /** Form of the import dialog. */
    public static final String IMPORT_FORM = "eb_temppermimport";

    /** Action id of the dialog's close callback. */
    public static final String CALLBACK = "IMPORTPERM";

    /** Opens the import dialog of the model shown on the view, modal, with this handler. */
    public void openImportPage(IFormView view, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(IMPORT_FORM);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("模板权限引入", "TempPermImportHandler_0", "epm-eb-business"));
        parameter.setCustomParam("handlerClass", getClass().getName());
        // The model comes from the opening view's page cache, and execute reads it back from this
        // custom parameter.
        parameter.setCustomParam("model", view.getPageCache().get("model"));
        // The plug-in gets this callback when the dialog closes; the data it carries is the record
        // count that execute returns.
        parameter.setCloseCallBack(new CloseCallBack(plugin, CALLBACK));
        view.showForm(parameter);
    }

    @Override
    public void downImpTemplate(IFormView view) {
        // try-with-resources closes the workbook once the download is done, and an IOException is
        // rethrown as a business exception with its message.
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            XSSFSheet sheet = book.createSheet(ResManager.loadKDString("模板权限", "TempPermExportHandler_1", "epm-eb-business"));
            // The titles come from the export handler, so a filled-in template has the column
            // order record expects: 0 template, 1 user type, 2 user or group, 3 entity, 4 range, 5
            // excluded.
            String[] titles = TempPermExportHandler.titles();
            for (int col = 0; col < titles.length; col++) {
                ExcelHelper.setCellValue(sheet, null, 0, col, titles[col]);
            }
            ExcelHelper.downloadExcel(book, ResManager.loadKDString("模板权限引入模板", "TempPermImportHandler_1", "epm-eb-business"), view);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    @Override
    public void execute(IFormView view, List<SimpleObject> urls) {
        Long modelId = IDUtils.toLong(view.getFormShowParameter().getCustomParam("model"));
        // Records from every file gather here and are saved only after all files are read, so an
        // error in a later file also discards the rows of earlier ones.
        List<DynamicObject> records = new ArrayList<>(16);
        for (SimpleObject url : urls) {
            // Each SimpleObject's number locates the uploaded file and its name labels errors;
            // each file's stream and workbook are closed before the next file is opened.
            try (InputStream in = UploadUtil.getFileInputStream(url.getNumber()); XSSFWorkbook book = new XSSFWorkbook(in)) {
                XSSFSheet sheet = book.getSheetAt(0);
                // Row 0 holds the titles, so reading starts at 1; getLastRowNum is a zero-based
                // inclusive index, hence the <= test.
                for (int rowIndex = 1; rowIndex <= sheet.getLastRowNum(); rowIndex++) {
                    XSSFRow row = sheet.getRow(rowIndex);
                    // Missing rows, and rows whose template cell is blank or only whitespace, are
                    // skipped, so gaps between data rows do no harm.
                    if (row != null && !cell(row, 0).isEmpty()) {
                        records.add(record(modelId, row, url.getName()));
                    }
                }
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        }
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        // The number of saved records is the data the opening plug-in receives through its close
        // callback.
        view.returnDataToParent(records.size());
        view.close();
    }

    /** The permission that a row of the file gives; a number that names nothing is refused with its file and row. */
    private static DynamicObject record(Long modelId, XSSFRow row, String fileName) {
        // Column 1 must equal USERGROUP's code to mean a user group; any other value, a blank one
        // included, makes the row a user.
        boolean group = UserTypeEnum.USERGROUP.getCode().equals(cell(row, 1));
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("eb_templateuser_entity");
        record.set("modelid", modelId);
        // Every imported row gets the budget template type and the ENTITY entity type, whatever
        // the file says.
        record.set("templatetype", TemplateTypeEnum.BUDGET.getCode());
        record.set("templateid", id("eb_templateentity", modelId, row, 0, fileName));
        record.set("usertype", group ? UserTypeEnum.USERGROUP.getCode() : UserTypeEnum.USER.getCode());
        // A null model skips the model filter in id, so users and user groups are looked up by
        // number alone, while templates and entities are looked up within the model.
        record.set("userid", id(group ? "bos_usergroup" : "bos_user", null, row, 2, fileName));
        record.set("entityid", id("epm_entitymembertree", modelId, row, 3, fileName));
        record.set("entitytype", EntityTypeEnum.ENTITY.getCode());
        record.set("entity_range", cell(row, 4));
        // Only the exact text "1" (after trimming) marks the entity as excluded; any other value
        // gives false.
        record.set("entity_exclude", "1".equals(cell(row, 5)));
        return record;
    }

    private static Long id(String entity, Long modelId, XSSFRow row, int col, String fileName) {
        QFilter filter = new QFilter("number", "=", cell(row, col));
        if (modelId != null) {
            filter.and("model", "=", modelId);
        }
        // The match is on the number field equal to the trimmed cell text.
        DynamicObject found = QueryServiceHelper.queryOne(entity, "id", filter.toArray());
        // getRowNum is zero-based, so the message adds 1: the first data row, index 1, is reported
        // as row 2, as a spreadsheet shows it.
        if (found == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件%1$s第%2$s行：编码“%3$s”不存在。",
                    "TempPermImportHandler_2", "epm-eb-business"), fileName, row.getRowNum() + 1, cell(row, col)));
        }
        return found.getLong("id");
    }

    private static String cell(XSSFRow row, int col) {
        // A missing cell reads as "", and every value is trimmed, so " 1 " in column 5 still
        // counts as excluded.
        return row.getCell(col) == null ? "" : ExcelHelper.convertCellValueToString(row.getCell(col)).trim();
    }
}
