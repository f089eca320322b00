/*
 * Exports a model's control rules into the rule import template and gives a chosen set of
 * organisations to the selected rules. doExport reads the template's header row to find each
 * dimension's column and the start of the period block. It then has writeRule fill one row per
 * rule, turning stored ids into member names and numbers through the model cache. doOrgAllotForm
 * fills checkedOrgs before it validates and saves, so getCheckedOrg returns the organisations of
 * the latest call.
 */
package kd.epm.eb.formplugin.control;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.IClientViewProxy;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.eb.business.utils.ImportAndExportUtil;
import kd.epm.eb.common.cache.IModelCacheHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.central.OrgMemberDto;
import kd.epm.eb.common.enums.RuleControlTypeEnum;
import kd.epm.eb.common.enums.RulePeriodClassifyEnum;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.utils.IDUtils;
import kd.epm.eb.common.utils.OperationLogUtil;
import kd.epm.eb.control.utils.BgControlRuleUtils;
import kd.epm.eb.ebBusiness.sql.util.DateTimeUtils;
import kd.epm.eb.formplugin.utils.FormPluginTipUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * The list of the control rules (eb_bgcontrolrulemain) of the model and business model that it was
 * opened with ("model", "bussmodel"). Its background jobs: the rules exported to the import
 * template's layout (BgControlRuleUtils), and the organisations the user chose given to the rules
 * selected.
 */
public class RuleControlListPlugin extends AbstractListPlugin implements AllotOrg {
    private static final String PROJECT = "epm-eb-formplugin";
    /**
     * showorgrange gets the joined organisation names only when they are shorter than this many
     * characters; otherwise it is set to null.
     */
    private static final int MAX_SHOW_LENGTH = 600;

    /**
     * Cleared and refilled on each doOrgAllotForm call; getCheckedOrg hands out this same list.
     */
    private final List<OrgMemberDto> checkedOrgs = new ArrayList<>(16);

    /**
     * Writes the rules selected (none selected: all the list's rules) into the import template and
     * offers the file to download.
     */
    public void doExport() {
        Long modelId = getModelId();
        Long bussModelId = getBussModelId();
        XSSFWorkbook workbook = BgControlRuleUtils.createWorkBook(modelId, bussModelId);
        Sheet sheet = workbook.getSheetAt(0);
        // Row index 3 is the header row, whose cell texts carry the field keys; data rows start
        // right below it.
        Row header = sheet.getRow(3);
        Map<String, Integer> dimCols = new HashMap<>(16);
        int periodCol = 0;
        for (int col = 0; col < header.getLastCellNum(); col++) {
            String text = header.getCell(col).getStringCellValue();
            // A key such as "a#DIM.number" maps dimension number DIM (between the last '#' and the
            // last '.') to this column; writeRule puts member numbers there and names one column
            // to the left.
            if (text.endsWith(".number") && text.contains("#")) {
                dimCols.put(text.substring(text.lastIndexOf('#') + 1, text.lastIndexOf('.')), col);
            } else if (text.equals(FormPluginTipUtils.getPeriodClassifyCn())) {
                // If no header cell matches, periodCol stays 0 and the period block is written
                // from the first column.
                periodCol = col;
            }
        }
        IModelCacheHelper modelCache = ModelCacheContext.getOrCreate(modelId);
        // Counts rows from 4, so rowIndex - 4 at the end is the number of rules written, which the
        // log message reports.
        int rowIndex = 4;
        for (DynamicObject main : loadRules()) {
            Row row = sheet.createRow(rowIndex++);
            writeRule(row, main, modelCache, dimCols, periodCol);
        }
        try {
            // writeFile returns the URL that the client's download action fetches; an IOException
            // becomes a KDException, so nothing is logged.
            String url = ImportAndExportUtil.writeFile(workbook, ResManager.loadKDString("控制方式", "RuleControlListPlugin_91", PROJECT));
            getView().getService(IClientViewProxy.class).addAction("download", url);
        } catch (IOException e) {
            throw new KDException(e, BosErrorCode.systemError);
        }
        OperationLogUtil.log(getView().getFormShowParameter().getAppId(), "eb_bgcontrolrulemain", null, "export",
                new MultiLangEnumBridge("导出", "RuleControlListPlugin_81", PROJECT),
                new MultiLangEnumBridge("导出成功，共%1$s条。", "RuleControlListPlugin_82", PROJECT), new String[]{String.valueOf(rowIndex - 4)});
    }

    /**
     * Gives the organisations chosen (the rows of the organisation F7) to the rules selected, in
     * place of those they had, unless they conflict with the model's other rules.
     */
    public void doOrgAllotForm(DynamicObjectCollection userOrgCol) {
        // Cleared first so only this call's organisations are kept, even when the checks below
        // stop early.
        checkedOrgs.clear();
        userOrgCol.forEach(org -> checkedOrgs.add(new OrgMemberDto(org)));
        // The LinkedHashSet keeps the selection order and drops duplicate keys.
        Set<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toCollection(LinkedHashSet::new));
        // Nothing selected: only a tip, nothing is loaded or saved.
        if (ids.isEmpty()) {
            getView().showTipNotification(ResManager.loadKDString("请选择需要分配组织的控制规则。", "RuleControlListPlugin_83", PROJECT));
            return;
        }
        // showorgrange is added to the selected fields because it is written below.
        DynamicObject[] mains = BusinessDataServiceHelper.load(ControlRuleHelper.MAIN_ENTITY, ControlRuleHelper.MAIN_SELECTFIELDS
                + ",showorgrange", new QFilter("id", "in", ids).toArray());
        // Any error message blocks the whole save; all messages are shown together, one per line.
        List<String> errors = valideBeforeSave(mains);
        if (!errors.isEmpty()) {
            getView().showErrorNotification(String.join("\n", errors));
            return;
        }
        String showOrg = checkedOrgs.stream().map(OrgMemberDto::getName).collect(Collectors.joining(","));
        for (DynamicObject main : mains) {
            // Example: names joined to 599 characters are kept, while 600 or more leave the field
            // null.
            main.set("showorgrange", showOrg.length() < MAX_SHOW_LENGTH ? showOrg : null);
            setOrg(main);
        }
        // All rules are saved in one call, after every one has been changed.
        SaveServiceHelper.save(mains);
        getView().showSuccessNotification(ResManager.loadKDString("分配组织成功。", "RuleControlListPlugin_84", PROJECT));
    }

    @Override
    public List<OrgMemberDto> getCheckedOrg() {
        return checkedOrgs;
    }

    @Override
    public Long getBussModelId() {
        // A missing custom parameter, or one IDUtils.toLong turns into null, gives 0.
        Long bussModelId = IDUtils.toLong(getView().getFormShowParameter().getCustomParam("bussmodel"));
        return bussModelId == null ? 0L : bussModelId;
    }

    /** The rules selected, else the model's (and business model's) rules, by number. */
    private Collection<DynamicObject> loadRules() {
        List<Object> ids = getSelectedRows().stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        // With no selection, every rule of the current model and business model is exported,
        // sorted by number.
        QFilter filter = ids.isEmpty() ? new QFilter("model", "=", getModelId()).and(new QFilter("bussmodel", "=", getBussModelId()))
                : new QFilter("id", "in", ids);
        // The extra fields are the entries and references that writeRule reads.
        DynamicObject[] mains = BusinessDataServiceHelper.load(ControlRuleHelper.MAIN_ENTITY, ControlRuleHelper.MAIN_SELECTFIELDS
                + ",group.groupname,illustrate,groupdims.groupdim,groupdims.isobodim,obomemranges.obomember,obomemranges.obodim,"
                + "obomemranges.memrange,dimentions.groupaccount", filter.toArray(), "number");
        return Arrays.asList(mains);
    }

    /** One rule in the template's columns. */
    private void writeRule(Row row, DynamicObject main, IModelCacheHelper modelCache, Map<String, Integer> dimCols, int periodCol) {
        set(row, 0, main.getString("number"));
        // A rule without a group leaves column 1 blank and yields no combinations (see the check
        // further down).
        DynamicObject group = main.getDynamicObject("group");
        set(row, 1, group == null ? "" : group.getString("groupname"));
        List<String> groupDims = new ArrayList<>(4);
        List<String> oboDims = new ArrayList<>(4);
        // Only non-obo grouping dimensions go here; they decide which members enter a combination
        // below.
        Set<Long> groupDimIds = new LinkedHashSet<>(4);
        for (DynamicObject groupDim : main.getDynamicObjectCollection("groupdims")) {
            Dimension dimension = modelCache.getDimension(idOf(groupDim.get("groupdim")));
            if (dimension != null) {
                (groupDim.getBoolean("isobodim") ? oboDims : groupDims).add(dimension.getName() + "#" + dimension.getNumber());
                if (!groupDim.getBoolean("isobodim")) {
                    groupDimIds.add(dimension.getId());
                }
            }
        }
        set(row, 2, String.join(",", groupDims));
        set(row, 3, String.join(",", oboDims));
        List<Member> accounts = new ArrayList<>(8);
        for (DynamicObject account : main.getDynamicObjectCollection("accounts")) {
            // Accounts not found in the Account dimension are skipped, so the name and number
            // columns stay aligned.
            Member member = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, idOf(account.get("account")));
            if (member != null) {
                accounts.add(member);
            }
        }
        set(row, 4, accounts.stream().map(Member::getName).collect(Collectors.joining(",")));
        set(row, 5, accounts.stream().map(Member::getNumber).collect(Collectors.joining(",")));
        // Keeps, per dimension id, the distinct members of all dimension rows in the order first
        // seen.
        Map<Long, Set<Member>> dimMembers = new HashMap<>(8);
        List<String> combinations = new ArrayList<>(4);
        for (DynamicObject dimRow : main.getDynamicObjectCollection("dimentions")) {
            Member groupAccount = modelCache.getMember(SysDimensionEnum.Account.getNumber(), 0L, idOf(dimRow.get("groupaccount")));
            StringBuilder combination = new StringBuilder(groupAccount == null ? "" : groupAccount.getNumber());
            // Each dimension row has seven slots, userdefineddimid1..7 with members
            // userdefined1..7.
            for (int k = 1; k <= 7; k++) {
                Dimension dimension = modelCache.getDimension(idOf(dimRow.get("userdefineddimid" + k)));
                Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), 0L, idOf(dimRow.get("userdefined" + k)));
                if (member != null) {
                    dimMembers.computeIfAbsent(dimension.getId(), id -> new LinkedHashSet<>(4)).add(member);
                    if (groupDimIds.contains(dimension.getId())) {
                        // Example: group account A1 with grouping-dimension members M1 and M2
                        // gives "A1#M1#M2".
                        combination.append('#').append(member.getNumber());
                    }
                }
            }
            // A combination is kept only when the rule has a group and the group account was
            // found.
            if (group != null && groupAccount != null) {
                combinations.add(combination.toString());
            }
        }
        Map<Long, List<String>> oboRanges = new HashMap<>(4);
        for (DynamicObject range : main.getDynamicObjectCollection("obomemranges")) {
            Dimension dimension = modelCache.getDimension(idOf(range.get("obodim")));
            Member member = dimension == null ? null : modelCache.getMember(dimension.getNumber(), 0L, idOf(range.get("obomember")));
            if (member != null) {
                // Each entry reads "memberNumber#memrange", grouped by dimension id.
                oboRanges.computeIfAbsent(dimension.getId(), id -> new ArrayList<>(4)).add(member.getNumber() + "#" + range.getString("memrange"));
            }
        }
        // Each template dimension gets member names at col - 1 and, at col, its obo ranges if any,
        // else member numbers.
        dimCols.forEach((dimNumber, col) -> {
            Dimension dimension = modelCache.getDimension(dimNumber);
            Collection<Member> members = dimension == null ? new ArrayList<>(0) : dimMembers.getOrDefault(dimension.getId(), new LinkedHashSet<>(0));
            set(row, col - 1, members.stream().map(Member::getName).collect(Collectors.joining(",")));
            List<String> ranges = dimension == null ? null : oboRanges.get(dimension.getId());
            set(row, col, ranges != null ? String.join(",", ranges) : members.stream().map(Member::getNumber).collect(Collectors.joining(",")));
        });
        set(row, periodCol, nameOf(RulePeriodClassifyEnum.values(), main.getString("periodclassify"), RulePeriodClassifyEnum::getIndex,
                RulePeriodClassifyEnum::getName));
        set(row, periodCol + 1, nameOf(RuleControlTypeEnum.values(), main.getString("controltype"), RuleControlTypeEnum::getIndex,
                RuleControlTypeEnum::getName));
        set(row, periodCol + 2, main.getBigDecimal("coefficient") == null ? "" : main.getBigDecimal("coefficient").stripTrailingZeros().toPlainString());
        set(row, periodCol + 3, main.getBoolean("isbeyond") ? FormPluginTipUtils.getYesCn() : FormPluginTipUtils.getNoCn());
        // Organisations of type "2" fill the property columns (periodCol + 6 and + 7), the others
        // the member columns (+ 4 and + 5); periodCol + 8 is left unwritten.
        List<OrgMemberDto> orgs = ControlRuleHelper.getOrgList(new QFilter("controlrulemainid", "=", main.getPkValue()).toArray());
        List<OrgMemberDto> members = orgs.stream().filter(org -> !"2".equals(org.getType())).collect(Collectors.toList());
        List<OrgMemberDto> props = orgs.stream().filter(org -> "2".equals(org.getType())).collect(Collectors.toList());
        set(row, periodCol + 4, members.stream().map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
        set(row, periodCol + 5, members.stream().map(OrgMemberDto::getName).collect(Collectors.joining(",")));
        set(row, periodCol + 6, props.stream().map(OrgMemberDto::getNumber).collect(Collectors.joining(",")));
        set(row, periodCol + 7, props.stream().map(OrgMemberDto::getName).collect(Collectors.joining(",")));
        set(row, periodCol + 9, String.join(",", combinations));
        set(row, periodCol + 10, main.getString("illustrate"));
        set(row, periodCol + 11, dateOf(main.getDate("effectivedate")));
        set(row, periodCol + 12, dateOf(main.getDate("invaliddate")));
    }

    /**
     * Returns the name of the first enum value whose index equals the stored string; a null or
     * unmatched string gives "".
     */
    private static <E> String nameOf(E[] values, String index, Function<E, String> indexOf, Function<E, String> nameOf) {
        for (E value : values) {
            if (indexOf.apply(value).equals(index)) {
                return nameOf.apply(value);
            }
        }
        return "";
    }

    private static String dateOf(Date date) {
        // Null dates give an empty cell; others are written as text in yyyy/MM/dd form.
        return date == null ? "" : DateTimeUtils.format(date, "yyyy/MM/dd");
    }

    /** The id a reference field holds: the record's, or the id itself. */
    private static Long idOf(Object value) {
        // A loaded reference yields its id field, a null value 0, and anything else goes through
        // IDUtils.toLong.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id");
        }
        return value == null ? 0L : IDUtils.toLong(value);
    }

    private static void set(Row row, int col, String text) {
        // createCell replaces any cell already in that column; null text is written as "".
        Cell cell = row.createCell(col);
        cell.setCellValue(text == null ? "" : text);
    }
}
