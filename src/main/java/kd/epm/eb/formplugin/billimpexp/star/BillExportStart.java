package kd.epm.eb.formplugin.billimpexp.star;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The export of bills to the sheet their import reads: row 0 the entity or entry of each column,
 * row 1 the field key ("account.number" for a base data field), row 2 the titles, the data from
 * row 3; a bill's header on the row of its entry's first row. The columns are the fields of the
 * entity's metadata (the header's, then the entry's) but the hidden ones. With the parameter
 * "exportCategory" it exports the entry's rows of the page's bill ("dataModel"), else the bills
 * selected in the page's list (EXPORTBILLLISTKEY).
 */
public class BillExportStart {
    private static final int DATA_ROW = 3;
    private static final Set<String> NOT_EXPORTED = new HashSet<>(Arrays.asList("id", "seq"));

    private final String billKey;
    private final String entryKey;
    private final Collection<String> hiddenColumns;

    public BillExportStart(String billKey, String entryKey, Collection<String> hiddenColumns) {
        this.billKey = billKey;
        this.entryKey = entryKey;
        this.hiddenColumns = hiddenColumns;
    }

    /** Exports the bills (or the page's bill's rows) that the parameters name and offers the book for download. */
    public void exportData(IFormView view, Map<String, Object> params) {
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(billKey);
        boolean entryOnly = params.get("exportCategory") != null;
        List<ExcelCol> headCols = entryOnly ? new ArrayList<>(0) : columns(billType, 0);
        IDataEntityProperty entry = billType.getProperties().get(entryKey);
        DynamicObjectType entryType = entry instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) entry).getItemType() : null;
        List<ExcelCol> entryCols = entryType == null ? new ArrayList<>(0) : columns(entryType, headCols.size());
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            Row groups = sheet.createRow(0);
            Row keys = sheet.createRow(1);
            Row titles = sheet.createRow(2);
            for (ExcelCol col : headCols) {
                header(groups, keys, titles, col, billKey);
            }
            for (ExcelCol col : entryCols) {
                header(groups, keys, titles, col, entryKey);
            }
            int rowIndex = DATA_ROW;
            for (DynamicObject bill : bills(view, params, billType, entryOnly)) {
                DynamicObjectCollection rows = entryType == null ? new DynamicObjectCollection() : bill.getDynamicObjectCollection(entryKey);
                Row first = sheet.createRow(rowIndex++);
                write(first, headCols, bill);
                for (int i = 0; i < rows.size(); i++) {
                    write(i == 0 ? first : sheet.createRow(rowIndex++), entryCols, rows.get(i));
                }
            }
            WriteExcelUtil.downFile(view, book, ResManager.loadResFormat("%1导出数据.xlsx", "BillExportStart_0", "epm-eb-formplugin", billKey));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The page's bill (entryOnly), else the bills selected in the page's list. */
    private static List<DynamicObject> bills(IFormView view, Map<String, Object> params, DynamicObjectType billType, boolean entryOnly) {
        if (entryOnly) {
            return Collections.singletonList(((IDataModel) params.get("dataModel")).getDataEntity(true));
        }
        BillList list = view.getControl(String.valueOf(params.get("EXPORTBILLLISTKEY")));
        return Arrays.asList(BusinessDataServiceHelper.load(list.getSelectedRows().getPrimaryKeyValues(), billType));
    }

    /** The columns of the type's fields (not its entries, nor the hidden ones), from the column index. */
    private List<ExcelCol> columns(DynamicObjectType type, int firstIndex) {
        List<ExcelCol> cols = new ArrayList<>(16);
        for (IDataEntityProperty property : type.getProperties()) {
            String name = property.getName();
            if (property instanceof DynamicCollectionProperty || NOT_EXPORTED.contains(name) || hiddenColumns.contains(name)) {
                continue;
            }
            String title = property instanceof DynamicProperty && ((DynamicProperty) property).getDisplayName() != null
                    ? ((DynamicProperty) property).getDisplayName().toString() : name;
            int index = firstIndex + cols.size();
            cols.add(property instanceof BasedataProp ? new BaseDataCol(name, title, index)
                    : property instanceof DecimalProp ? new DecimalCol(name, title, index) : new ExcelCol(name, title, index));
        }
        return cols;
    }

    private static void header(Row groups, Row keys, Row titles, ExcelCol col, String group) {
        groups.createCell(col.getColIndex()).setCellValue(group);
        keys.createCell(col.getColIndex()).setCellValue(col instanceof BaseDataCol ? col.getKey() + ".number" : col.getKey());
        titles.createCell(col.getColIndex()).setCellValue(col.getTitle());
    }

    /** The data's values in the columns (a base data field's "number name", as the import reads it). */
    private static void write(Row row, List<ExcelCol> cols, DynamicObject data) {
        for (ExcelCol col : cols) {
            Object value = col.getVal(data);
            if (value != null) {
                row.createCell(col.getColIndex()).setCellValue(value.toString());
            }
        }
    }
}
