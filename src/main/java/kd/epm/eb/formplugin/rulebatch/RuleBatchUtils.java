/*
 * Opens the rule batch form and checks and deletes batches, guards rules that belong to a batch,
 * and turns uploaded workbooks into plan rows. delete does no reference check of its own;
 * deleteRuleBatchCheck is the separate check that throws when rules still use a batch. scopeOf
 * reduces a plan row to its dimension-to-member-numbers map.
 * getNeedCreateNewRuleBatchPlanRowPojoListPair uses that map to drop duplicate rows, and
 * checkRuleBatchMaxCellAmountLong uses it to count the cells a plan writes. Import errors are not
 * thrown; they are collected into one error workbook that is sent to the user as a download.
 */
package kd.epm.eb.formplugin.rulebatch;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.orm.EbBizruleset;
import kd.epm.eb.common.pojo.ImportPojo;
import kd.epm.eb.common.pojo.MemberPojo;
import kd.epm.eb.common.pojo.UploadFilePojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanFormulaPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanRowPojo;
import kd.epm.eb.common.rule.edit.RuleBatchPlanScopePojo;
import kd.epm.eb.common.utils.UploadUtil;
import kd.epm.eb.common.utils.excel.WriteExcelUtil;
import kd.epm.eb.common.utils.base.JsonUtils;
import kd.epm.eb.common.utils.base.OrmBuilder;

/**
 * The rule batches (eb_rulebatch) of a model: opening one (to open, add or copy), and deleting
 * those no business rule belongs to.
 */
public class RuleBatchUtils {
    /**
     * Serves both as the form shown by open and as the entity that delete removes rows from.
     */
    public static final String FORM_ID = "eb_rulebatch";

    private RuleBatchUtils() {
    }

    /** Opens the rule batch form; the pojo (model, batch, open/new/copy) goes as JSON under its class name. */
    public static void open(IFormView view, OpenRuleBatchPojo openRuleBatchPojo) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_ID);
        // The form reads the pojo back under this same key, the pojo's class name.
        parameter.setCustomParam(OpenRuleBatchPojo.class.getName(), JsonUtils.getJsonString(openRuleBatchPojo));
        parameter.setParentPageId(view.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }

    /** Refuses (throws) to delete batches that business rules of the model still belong to. */
    public static void deleteRuleBatchCheck(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        // Nothing to check for a null or empty list, so no query runs.
        if (ruleBatchIdLongList == null || ruleBatchIdLongList.isEmpty()) {
            return;
        }
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "frulebatch")
                .whereEqual("fmodel", modelIdLong)
                .whereIn("frulebatch", ruleBatchIdLongList)
                .toRowList();
        if (!rules.isEmpty()) {
            // The error lists the numbers of every referencing rule, for example "R01,R02".
            String numbers = rules.stream().map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
            throw new KDBizException(ResManager.loadResFormat("规则批次已被业务规则引用，不能删除：%1", "RuleBatchUtils_0",
                    "epm-eb-formplugin", numbers));
        }
    }

    /** Deletes the batches of the model. */
    public static void delete(Long modelIdLong, List<Long> ruleBatchIdLongList) {
        if (ruleBatchIdLongList == null || ruleBatchIdLongList.isEmpty()) {
            return;
        }
        // The model filter restricts the delete to batches of the given model, even when ids from
        // another model appear in the list.
        DeleteServiceHelper.delete(FORM_ID, new QFilter[]{new QFilter("model", "=", modelIdLong),
                new QFilter("id", "in", ruleBatchIdLongList)});
    }

    /**
     * The rules of the ids; refused (throws) when one of them belongs to a rule batch: such rules are
     * changed through their batch.
     */
    public static List<EbBizruleset> checkRuleBatchRule(Collection<Long> ruleIdLongCollection) {
        // The rules are loaded without a model filter, so all the given ids are checked whatever
        // model they belong to.
        List<EbBizruleset> rules = OrmBuilder.clazz(EbBizruleset.class)
                .field("fid", "fnumber", "fname", "fmodel", "fbizctrlrangeid", "frulebatch", "fstatus")
                .whereIn("fid", ruleIdLongCollection)
                .toRowList();
        // A batch id of null or 0 means the rule belongs to no batch. Any rule with another value
        // blocks the whole call.
        String numbers = rules.stream().filter(rule -> rule.getRulebatchLong() != null && rule.getRulebatchLong() != 0L)
                .map(EbBizruleset::getNumberString).collect(Collectors.joining(","));
        if (!numbers.isEmpty()) {
            throw new KDBizException(ResManager.loadResFormat("规则属于规则批次，请在规则批次中操作：%1", "RuleBatchUtils_1",
                    "epm-eb-formplugin", numbers));
        }
        // When nothing blocks, the loaded rules are returned with the queried fields filled, so
        // callers need not query them again.
        return rules;
    }

    /** The most cells that the rules of a batch may write. */
    public static final long MAX_CELL_AMOUNT_LONG = 500000L;

    /**
     * The plan rows of the uploaded files: in each file's first sheet, the first row names the dimensions, each
     * row below is a rule of the batch, its target's members by dimension (numbers, separated by commas). A row
     * naming a dimension or member that the plan's model lacks is in error; a row that the plan holds already is
     * not created again. Left: whether every row passed (else the rows in error, each with its message, go back
     * to the user as a file); right: the rows to create.
     */
    public static Pair<Boolean, List<RuleBatchPlanRowPojo>> getNeedCreateNewRuleBatchPlanRowPojoListPair(IFormView view,
            ImportPojo importPojo, RuleBatchPlanPojo ruleBatchPlanPojo) {
        // The model cache of the plan's model resolves the dimension numbers from the header and
        // the member numbers from the cells.
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(ruleBatchPlanPojo.getModelIdLong());
        // The set is seeded with the plan's existing rows and then grows with every accepted row.
        // A row is skipped when its scope equals the scope of one already in the plan or earlier
        // in the upload. Member order ("A,B" and "B,A") and column order do not matter, because
        // map equality ignores order.
        Set<Map<String, Set<String>>> knownScopes = new HashSet<>(16);
        if (ruleBatchPlanPojo.getRuleBatchPlanRowPojoList() != null) {
            ruleBatchPlanPojo.getRuleBatchPlanRowPojoList().forEach(row -> knownScopes.add(scopeOf(row)));
        }
        List<RuleBatchPlanRowPojo> newRows = new ArrayList<>(16);
        // One in-memory error workbook serves all uploaded files.
        Workbook errorBook = new XSSFWorkbook();
        Sheet errorSheet = errorBook.createSheet();
        DataFormatter formatter = new DataFormatter();
        for (UploadFilePojo file : importPojo.getUploadFilePojoList()) {
            // Both the stream and the workbook are closed by try-with-resources. An IOException
            // stops the whole import as an UncheckedIOException, and the rows gathered so far are
            // lost.
            try (InputStream in = UploadUtil.getFileInputStream(file.getUrlString()); Workbook book = WorkbookFactory.create(in)) {
                Sheet sheet = book.getSheetAt(0);
                FormulaEvaluator evaluator = book.getCreationHelper().createFormulaEvaluator();
                // The header is the first physical row of the first sheet only; its trimmed cell
                // texts are the dimension numbers.
                Row header = sheet.getRow(sheet.getFirstRowNum());
                List<String> dims = new ArrayList<>(header.getLastCellNum());
                header.forEach(cell -> dims.add(formatter.formatCellValue(cell).trim()));
                for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                    Row row = sheet.getRow(r);
                    if (row == null) {
                        continue;
                    }
                    List<String> cells = new ArrayList<>(dims.size());
                    List<RuleBatchPlanScopePojo> scopes = new ArrayList<>(dims.size());
                    String message = null;
                    for (int c = 0; c < dims.size(); c++) {
                        // DataFormatter gives "" for a missing cell. A blank cell adds no scope
                        // for that dimension, so the rule is not narrowed there.
                        String text = formatter.formatCellValue(row.getCell(c), evaluator).trim();
                        cells.add(text);
                        // After the first error the remaining cells are still collected, so the
                        // error row shows the whole input line, but they are not checked. Each row
                        // therefore reports a single message.
                        if (message != null || text.isEmpty()) {
                            continue;
                        }
                        if (modelCache.getDimension(dims.get(c)) == null) {
                            message = ResManager.loadResFormat("体系中不存在维度“%1”。", "RuleBatchUtils_2", "epm-eb-formplugin", dims.get(c));
                            continue;
                        }
                        List<MemberPojo> members = new ArrayList<>(4);
                        // StringUtils.split drops empty pieces, so "A,,B" yields A and B; each
                        // piece is trimmed, and the first unknown member ends the loop.
                        for (String number : StringUtils.split(text, ',')) {
                            Member member = modelCache.getMember(dims.get(c), null, number.trim());
                            if (member == null) {
                                message = ResManager.loadResFormat("维度“%1”中不存在成员“%2”。", "RuleBatchUtils_3", "epm-eb-formplugin",
                                        dims.get(c), number.trim());
                                break;
                            }
                            members.add(new MemberPojo().setMemberIdLong(member.getId()).setMemberNumberString(member.getNumber()));
                        }
                        scopes.add(new RuleBatchPlanScopePojo().setDimensionNumberString(dims.get(c)).setMemberPojoList(members));
                    }
                    if (message != null) {
                        // This holds only before anything has been written, so the header (the
                        // dimensions plus an error message column) goes into row 0 exactly once.
                        // Each failing row is appended below it, with its message in the column
                        // after its cells.
                        if (errorSheet.getLastRowNum() < 0) {
                            writeRow(errorSheet, 0, dims, ResManager.loadKDString("错误信息", "RuleBatchUtils_4", "epm-eb-formplugin"));
                        }
                        writeRow(errorSheet, errorSheet.getLastRowNum() + 1, cells, message);
                        continue;
                    }
                    RuleBatchPlanRowPojo planRow = new RuleBatchPlanRowPojo()
                            .setLeftRuleBatchPlanFormulaPojo(new RuleBatchPlanFormulaPojo().setRuleBatchPlanScopePojoList(scopes));
                    // Set.add returns false for a duplicate scope, so only new scopes become rows.
                    if (knownScopes.add(scopeOf(planRow))) {
                        newRows.add(planRow);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        // When any row failed, the error workbook is downloaded and the left side is FALSE. The
        // valid rows are still returned on the right side.
        if (errorSheet.getLastRowNum() >= 0) {
            WriteExcelUtil.downFile(view, errorBook,
                    ResManager.loadKDString("批量计算-导入数据错误详情", "RuleBatchUtils_5", "epm-eb-formplugin") + ".xlsx");
            return Pair.of(Boolean.FALSE, newRows);
        }
        return Pair.of(Boolean.TRUE, newRows);
    }

    /** Refuses (throws) a plan whose rules write more cells (each row: the product of its dimensions' member counts) than the most. */
    public static void checkRuleBatchMaxCellAmountLong(RuleBatchPlanPojo ruleBatchPlanPojo) {
        // Each row writes the product of its dimensions' member counts, and a dimension with no
        // members counts as 1. Rows of 3×2 and 4 members give 6 + 4 = 10 cells. Only a total
        // strictly above 500000 is refused.
        long cellAmountLong = 0L;
        for (RuleBatchPlanRowPojo row : ruleBatchPlanPojo.getRuleBatchPlanRowPojoList()) {
            long rowCells = 1L;
            for (Set<String> members : scopeOf(row).values()) {
                rowCells *= Math.max(1, members.size());
            }
            cellAmountLong += rowCells;
        }
        if (cellAmountLong > MAX_CELL_AMOUNT_LONG) {
            throw new KDBizException(ResManager.loadResFormat("批量计算的单元格数量%1超过上限%2，请减少成员。", "RuleBatchUtils_6", "epm-eb-formplugin",
                    cellAmountLong, MAX_CELL_AMOUNT_LONG));
        }
    }

    /** A plan row's target: its members' numbers by dimension. */
    private static Map<String, Set<String>> scopeOf(RuleBatchPlanRowPojo row) {
        // Dimension order is kept, and the member numbers are sorted and de-duplicated in a
        // TreeSet. A missing member list gives an empty set, and a repeated dimension keeps its
        // last list.
        Map<String, Set<String>> scope = new LinkedHashMap<>(8);
        if (row.getLeftRuleBatchPlanFormulaPojo() != null && row.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList() != null) {
            for (RuleBatchPlanScopePojo dimScope : row.getLeftRuleBatchPlanFormulaPojo().getRuleBatchPlanScopePojoList()) {
                scope.put(dimScope.getDimensionNumberString(), dimScope.getMemberPojoList() == null ? new TreeSet<>()
                        : dimScope.getMemberPojoList().stream().map(MemberPojo::getMemberNumberString).collect(Collectors.toCollection(TreeSet::new)));
            }
        }
        return scope;
    }

    /**
     * Writes the values into columns 0 to n-1 and the extra text into column n.
     */
    private static void writeRow(Sheet sheet, int rowIndex, List<String> cells, String last) {
        Row row = sheet.createRow(rowIndex);
        for (int c = 0; c < cells.size(); c++) {
            row.createCell(c).setCellValue(cells.get(c));
        }
        row.createCell(cells.size()).setCellValue(last);
    }
}
