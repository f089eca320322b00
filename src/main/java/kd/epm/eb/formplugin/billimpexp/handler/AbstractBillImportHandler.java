package kd.epm.eb.formplugin.billimpexp.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.billimpexp.BillColGroup;
import kd.epm.eb.business.billimpexp.col.BaseDataCol;
import kd.epm.eb.business.billimpexp.col.DecimalCol;
import kd.epm.eb.business.billimpexp.col.ExcelCol;
import kd.epm.eb.common.utils.OperationLogUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * The import of bills (or of the rows of a bill's entry) from an Excel sheet: the import page
 * hands the handler its workbook (importData), the handler's subclass shapes the columns and
 * checks the bills through the hooks. The sheet: row 0 the entity or entry of each column, row 1
 * the field key ("account.number" for a base data field, "adjustdata" for another), row 2 the
 * titles, the data from row 3. A row with a value in a header column starts a bill, the rows of
 * its entries follow on it and the rows after. With the parameter "importCategory" the sheet holds
 * the rows of one entry, each row one "bill" that goes back to the caller (data: row index from 0
 * to row); else the bills are saved.
 */
public abstract class AbstractBillImportHandler {
    /** The first row of data. */
    public static final int DATA_ROW = 3;
    private static final String PROJECT = "epm-eb-formplugin";

    private IFormView view;
    private Map<String, Object> params;
    private String entityKey;
    /** The sheet row that each bill or entry row read comes from. */
    private final Map<DynamicObject, Integer> rowOf = new IdentityHashMap<>(16);
    /** The messages of each sheet row. */
    private final Map<Integer, Set<String>> errors = new TreeMap<>();

    /** Before the import: the import page, its parameters and the entity of the bills. */
    public void init(IFormView formview, Map<String, Object> params, String entityKey) {
        this.view = formview;
        this.params = params;
        this.entityKey = entityKey;
        rowOf.clear();
        errors.clear();
    }

    public IFormView getView() {
        return view;
    }

    /** Whether the bills show the internal company; none unless a handler says so. */
    public boolean isShowIC() {
        return false;
    }

    /** The columns of the bill (or of the entry) that the sheet may hold: a handler removes, retitles or marks them. */
    public void addBillColsInfo(BillColGroup colConfig) {
    }

    /** The filters a base data column's number is looked up with (the base data's entity, the column's key). */
    public void beforeBaseDataQuery(List<QFilter> qFilterList, String baseDataKey, String colKey) {
    }

    /** A bill (or an entry row) read, numbered from 0. */
    public void afterReadOneBill(int billSeq, DynamicObject billObj) {
    }

    /** The bills read without error before they are saved (or handed back): a handler removes those it refuses. */
    public void beforeSaveData(Map<Integer, DynamicObject> billObjs, Workbook book, Map<String, Object> args) {
    }

    /** The text of the import's operation log. */
    public void addOpLog(String entityKey, int sussSize, int errorSize, Collection<DynamicObject> savedBillobjs, StringBuilder logInfo) {
        logInfo.append(ResManager.loadResFormat("导入成功%1条，失败%2条", "AbstractBillImportHandler_0", PROJECT, sussSize, errorSize));
    }

    /** A message for the sheet row that the bill or entry row comes from. */
    public void addErrorLog(DynamicObject dataEntity, String message) {
        Integer row = rowOf.get(dataEntity);
        errors.computeIfAbsent(row == null ? DATA_ROW : row, key -> new LinkedHashSet<>(4)).add(message);
    }

    /**
     * Imports the workbook: "data" (the bills or rows read and kept, by number), "hasError", "success"
     * and "fail" (how many), and with errors "sheets": the workbook with each row's messages in a
     * first column.
     */
    public Map<String, Object> importData(Workbook book) {
        Sheet sheet = book.getSheetAt(0);
        boolean entryMode = params.get("importCategory") != null;
        DynamicObjectType billType = EntityMetadataCache.getDataEntityType(entityKey);
        BillColGroup head = columns(sheet, billType);
        BillColGroup config = entryMode && !head.getChildEntrys().isEmpty() ? head.getChildEntrys().values().iterator().next() : head;
        addBillColsInfo(config);
        Map<Integer, DynamicObject> bills = new LinkedHashMap<>(16);
        Set<Integer> failed = new LinkedHashSet<>(4);
        DynamicObject bill = null;
        int seq = -1;
        for (int r = DATA_ROW; r <= sheet.getLastRowNum(); r++) {
            Row row = sheet.getRow(r);
            if (row == null || isEmpty(row, config)) {
                continue;
            }
            if (entryMode) {
                DynamicObjectType rowType = ((DynamicCollectionProperty) billType.getProperty(config.getEntityKey())).getItemType();
                DynamicObject entry = new DynamicObject(rowType);
                rowOf.put(entry, r);
                seq = r - DATA_ROW;
                if (read(row, config, entry, rowType)) {
                    bills.put(seq, entry);
                } else {
                    failed.add(seq);
                }
                afterReadOneBill(seq, entry);
                continue;
            }
            if (!isEmpty(row, headOnly(config))) {
                if (bill != null) {
                    afterReadOneBill(seq, bill);
                }
                bill = new DynamicObject(billType);
                seq++;
                rowOf.put(bill, r);
                bills.put(seq, bill);
                if (!read(row, headOnly(config), bill, billType)) {
                    failed.add(seq);
                }
            }
            if (bill == null) {
                continue;
            }
            for (BillColGroup entryGroup : config.getChildEntrys().values()) {
                if (isEmpty(row, entryGroup)) {
                    continue;
                }
                DynamicObject entry = bill.getDynamicObjectCollection(entryGroup.getEntityKey()).addNew();
                rowOf.put(entry, r);
                if (!read(row, entryGroup, entry, entry.getDynamicObjectType())) {
                    failed.add(seq);
                }
            }
        }
        if (bill != null) {
            afterReadOneBill(seq, bill);
        }
        failed.forEach(bills::remove);
        int read = bills.size() + failed.size();
        beforeSaveData(bills, book, params);
        Map<String, Object> result = new HashMap<>(8);
        if (!entryMode && !bills.isEmpty()) {
            List<DynamicObject> saved = new ArrayList<>(bills.values());
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
            StringBuilder logInfo = new StringBuilder();
            addOpLog(entityKey, saved.size(), read - saved.size(), saved, logInfo);
            OperationLogUtil.log(view == null ? null : view.getFormShowParameter().getAppId(), entityKey, null, "import",
                    new MultiLangEnumBridge("导入", "AbstractBillImportHandler_1", PROJECT), new MultiLangEnumBridge("%1$s", "AbstractBillImportHandler_2", PROJECT),
                    new String[]{logInfo.toString()});
        }
        result.put("data", bills);
        result.put("success", bills.size());
        result.put("fail", read - bills.size());
        result.put("hasError", !errors.isEmpty());
        if (!errors.isEmpty()) {
            writeErrors(sheet);
            result.put("sheets", book);
        }
        return result;
    }

    /** The groups of the sheet's columns: the bill's header and its entries, by the first two rows and the metadata. */
    private BillColGroup columns(Sheet sheet, DynamicObjectType billType) {
        BillColGroup head = new BillColGroup(entityKey);
        Row groups = sheet.getRow(0);
        Row keys = sheet.getRow(1);
        Row titles = sheet.getRow(2);
        for (int col = 0; keys != null && col < keys.getLastCellNum(); col++) {
            String key = text(keys.getCell(col));
            if (key.isEmpty()) {
                continue;
            }
            String group = groups == null ? entityKey : text(groups.getCell(col));
            BillColGroup target = group.isEmpty() || group.equals(entityKey) ? head
                    : head.getChildEntrys().computeIfAbsent(group, BillColGroup::new);
            DynamicObjectType type = target == head ? billType : itemType(billType, group);
            DynamicProperty property = type == null ? null : type.getProperty(key.split("\\.")[0]);
            String title = titles == null ? key : text(titles.getCell(col));
            ExcelCol column;
            if (property instanceof BasedataProp) {
                column = new BaseDataCol(key, title, col);
            } else if (property instanceof DecimalProp) {
                column = new DecimalCol(key, title, col);
            } else {
                column = new ExcelCol(key, title, col);
            }
            target.getBaseCols().put(key, column);
        }
        return head;
    }

    private static DynamicObjectType itemType(DynamicObjectType billType, String entry) {
        DynamicProperty property = billType.getProperty(entry);
        return property instanceof DynamicCollectionProperty ? ((DynamicCollectionProperty) property).getItemType() : null;
    }

    /** The group's header columns alone. */
    private static BillColGroup headOnly(BillColGroup group) {
        BillColGroup head = new BillColGroup(group.getEntityKey());
        head.getBaseCols().putAll(group.getBaseCols());
        return head;
    }

    /** Reads the group's columns of the row into the data entity; false when a value is missing or unknown. */
    private boolean read(Row row, BillColGroup group, DynamicObject data, DynamicObjectType type) {
        boolean ok = true;
        for (ExcelCol col : group.getBaseCols().values()) {
            String value = text(row.getCell(col.getColIndex()));
            if (value.isEmpty()) {
                if (col.isMustInput()) {
                    addErrorLog(data, ResManager.loadResFormat("%1不能为空。", "AbstractBillImportHandler_3", PROJECT, col.getTitle()));
                    ok = false;
                }
                continue;
            }
            String field = col.getKey().split("\\.")[0];
            DynamicProperty property = type.getProperty(field);
            if (col instanceof BaseDataCol && property instanceof BasedataProp) {
                String baseEntity = ((BasedataProp) property).getBaseEntityId();
                String number = ((BaseDataCol) col).isCombineQ() ? value.split(" ")[0] : value;
                List<QFilter> filters = new ArrayList<>(4);
                filters.add(new QFilter("number", "=", number));
                beforeBaseDataQuery(filters, baseEntity, col.getKey());
                DynamicObject record = QueryServiceHelper.queryOne(baseEntity, "id,number,name", filters.toArray(new QFilter[0]));
                if (record == null) {
                    addErrorLog(data, ResManager.loadResFormat("%1“%2”不存在。", "AbstractBillImportHandler_4", PROJECT, col.getTitle(), number));
                    ok = false;
                } else {
                    data.set(field, record);
                }
            } else if (col instanceof DecimalCol) {
                try {
                    data.set(field, new BigDecimal(value));
                } catch (NumberFormatException e) {
                    addErrorLog(data, ResManager.loadResFormat("%1请填写数值。", "AbstractBillImportHandler_5", PROJECT, col.getTitle()));
                    ok = false;
                }
            } else {
                data.set(field, value);
            }
        }
        return ok;
    }

    /** Whether the row holds no value in the group's columns (nor in its entries'). */
    private static boolean isEmpty(Row row, BillColGroup group) {
        for (ExcelCol col : group.getBaseCols().values()) {
            if (!text(row.getCell(col.getColIndex())).isEmpty()) {
                return false;
            }
        }
        return group.getChildEntrys().values().stream().allMatch(entry -> isEmpty(row, entry));
    }

    private static String text(Cell cell) {
        return cell == null ? "" : new DataFormatter().formatCellValue(cell, cell.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator()).trim();
    }

    /** The messages in a new first column ("错误信息"), red. */
    private void writeErrors(Sheet sheet) {
        int lastCol = 0;
        for (Row row : sheet) {
            lastCol = Math.max(lastCol, row.getLastCellNum());
        }
        sheet.shiftColumns(0, lastCol, 1);
        Row first = sheet.getRow(0) == null ? sheet.createRow(0) : sheet.getRow(0);
        first.createCell(0).setCellValue(ResManager.loadKDString("错误信息", "ImportLogger_1", "epm-eb-business"));
        CellStyle red = sheet.getWorkbook().createCellStyle();
        Font font = sheet.getWorkbook().createFont();
        font.setColor(IndexedColors.RED.getIndex());
        red.setFont(font);
        errors.forEach((rowIndex, messages) -> {
            Row row = sheet.getRow(rowIndex) == null ? sheet.createRow(rowIndex) : sheet.getRow(rowIndex);
            Cell cell = row.createCell(0);
            cell.setCellStyle(red);
            cell.setCellValue(String.join("\n", messages));
        });
    }
}
