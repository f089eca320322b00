package kd.epm.eb.olap.service.view.handler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.xssf.eventusermodel.XSSFReader;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.common.utils.GlobalIdUtil;
import kd.epm.eb.common.utils.LogStats;
import kd.epm.eb.common.utils.excelImport.BgWorkBook;
import kd.epm.eb.common.utils.fileImport.entity.Header;
import kd.epm.eb.common.utils.fileImport.entity.ImportEntity;
import kd.epm.eb.common.utils.tree.TreeMoveUtils;
import kd.epm.eb.olap.service.view.context.MemberOperEnum;
import kd.epm.eb.olap.service.view.context.SaveMemberContext;
import kd.epm.eb.olap.service.view.valid.ValidResult;

/**
 * Imports the members of a dimension from Excel books made from the import template: each sheet's
 * rows below its header row (the columns as the sheet's template header names them: number, show
 * number, name, parent number, aggregation) become members of the dimension, new ones under their
 * parent (a member of the dimension or a row before them; the dimension's root when none is
 * given), and, when the context allows updates, existing ones updated. A row is refused when its
 * number or name is missing, its number breaks the rules of member numbers or is already there
 * (adding only) or its parent is not found; a sheet's errors go to its check result by row, and
 * nothing is saved while any row is refused.
 */
public class MemberExcelImportHandler {
    /** The index of the template's header row; the members follow it. */
    private static final int HEADER_ROW = 2;

    private final SaveMemberContext context;
    private final List<String> saveMemberNumbers = new ArrayList<>();

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    public SaveMemberContext getContext() {
        return context;
    }

    /** The numbers of the members saved. */
    public List<String> getSaveMemberNumbers() {
        return saveMemberNumbers;
    }

    public void execute(List<ImportEntity> importHeads, List<BgWorkBook> workbooks, List<ValidResult<String>> validResults,
                        LogStats stats) throws Exception {
        String entity = context.getMemberModel();
        Long modelId = context.getModel().getId();
        Long dimensionId = context.getDimensionId();
        Map<String, DynamicObject> members = new LinkedHashMap<>();
        for (DynamicObject member : BusinessDataServiceHelper.load(entity, "id,number,name,parent,longnumber,level,dseq,isleaf",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("dimension", "=", dimensionId)})) {
            members.put(member.getString("number").toUpperCase(), member);
        }
        List<DynamicObject> toSave = new ArrayList<>();
        boolean ok = true;
        int sheetIndex = 0;
        for (BgWorkBook workbook : workbooks) {
            XSSFReader.SheetIterator sheets = workbook.getSheetIterator();
            while (sheets.hasNext()) {
                ValidResult<String> valid = new ValidResult<>();
                validResults.add(valid);
                ImportEntity head = sheetIndex < importHeads.size() ? importHeads.get(sheetIndex) : importHeads.get(importHeads.size() - 1);
                sheetIndex++;
                try (InputStream data = sheets.next()) {
                    BgWorkBook.BgSheet sheet = workbook.parse(sheets.getSheetName(), data);
                    for (Map.Entry<Integer, String[]> row : sheet.getRows().entrySet()) {
                        if (row.getKey() <= HEADER_ROW) {
                            continue;
                        }
                        String error = importRow(values(head, row.getValue()), members, toSave, modelId, dimensionId);
                        if (error != null) {
                            valid.getValidResultMap().put(String.valueOf(row.getKey()), error);
                        }
                    }
                }
                ok = ok && valid.isOk();
            }
        }
        if (ok && !toSave.isEmpty()) {
            SaveServiceHelper.save(toSave.toArray(new DynamicObject[0]));
            for (DynamicObject member : toSave) {
                if (member.getString("number") != null && !saveMemberNumbers.contains(member.getString("number"))) {
                    saveMemberNumbers.add(member.getString("number"));
                }
            }
        }
        if (stats != null) {
            stats.addInfo("import " + context.getDimNumber() + ": " + saveMemberNumbers.size() + " saved.");
        }
    }

    /** The row's values by the field each column of the template stands for. */
    private static Map<String, String> values(ImportEntity head, String[] row) {
        Map<String, String> values = new HashMap<>();
        for (Map.Entry<String, Header> column : head.getSheetHeaderMap().entrySet()) {
            String field = column.getValue().getColumnNum();
            int col = Integer.parseInt(column.getKey());
            String value = col < row.length ? row[col] : null;
            if (field != null && value != null && !value.isEmpty()) {
                values.put(field, value);
            }
        }
        return values;
    }

    /** Adds or updates the member of the row; the reason when the row is refused. */
    private String importRow(Map<String, String> values, Map<String, DynamicObject> members, List<DynamicObject> toSave,
                             Long modelId, Long dimensionId) {
        String number = values.get("number");
        String name = values.get("name");
        if (name == null) {
            name = values.entrySet().stream().filter(e -> e.getKey().startsWith("name.")).map(Map.Entry::getValue).findFirst().orElse(null);
        }
        if (number == null) {
            return ResManager.loadKDString("编码不能为空。", "MemberExcelImportHandler_0", "epm-eb-olap");
        }
        if (name == null) {
            return ResManager.loadKDString("名称不能为空。", "MemberExcelImportHandler_1", "epm-eb-olap");
        }
        if (!TreeMoveUtils.isLegalNumber(number)) {
            return ResManager.loadResFormat("编码%1不合规。", "MemberExcelImportHandler_2", "epm-eb-olap", number);
        }
        DynamicObject member = members.get(number.toUpperCase());
        if (member != null) {
            if (context.getOperationType() == MemberOperEnum.ADD) {
                return ResManager.loadResFormat("编码%1已存在。", "MemberExcelImportHandler_3", "epm-eb-olap", number);
            }
            member.set("name", name);
            setOthers(member, values);
            if (!toSave.contains(member)) {
                toSave.add(member);
            }
            return null;
        }
        String parentNumber = values.getOrDefault("parent.number", context.getDimNumber());
        DynamicObject parent = members.get(parentNumber.toUpperCase());
        if (parent == null) {
            return ResManager.loadResFormat("上级成员%1不存在。", "MemberExcelImportHandler_4", "epm-eb-olap", parentNumber);
        }
        member = BusinessDataServiceHelper.newDynamicObject(context.getMemberModel());
        member.set("id", GlobalIdUtil.genGlobalLongId());
        member.set("model", modelId);
        member.set("dimension", dimensionId);
        member.set("number", number);
        member.set("name", name);
        member.set("shownumber", values.getOrDefault("shownumber", number));
        member.set("parent", parent.getLong("id"));
        member.set("longnumber", parent.getString("longnumber") + "!" + number);
        member.set("level", parent.getInt("level") + 1);
        member.set("dseq", nextSeq(parent, members.values()));
        member.set("isleaf", true);
        setOthers(member, values);
        if (parent.getBoolean("isleaf")) {
            parent.set("isleaf", false);
            if (!toSave.contains(parent)) {
                toSave.add(parent);
            }
        }
        members.put(number.toUpperCase(), member);
        toSave.add(member);
        return null;
    }

    private static void setOthers(DynamicObject member, Map<String, String> values) {
        if (values.containsKey("aggoprt")) {
            member.set("aggoprt", values.get("aggoprt"));
        }
        if (values.containsKey("shownumber")) {
            member.set("shownumber", values.get("shownumber"));
        }
    }

    /** The position after the parent's last child. */
    private static int nextSeq(DynamicObject parent, Iterable<DynamicObject> members) {
        int seq = 0;
        long parentId = parent.getLong("id");
        for (DynamicObject member : members) {
            if (member.getLong("parent") == parentId) {
                seq = Math.max(seq, member.getInt("dseq"));
            }
        }
        return seq + 1;
    }
}
