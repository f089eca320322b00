/*
 * Checks the data sheet of a fixed report before saving. It finds rows whose row-dimension member
 * combination is incomplete or whose values lack members, and rows that repeat another row's
 * combination. A Builder supplies the form view, the area manager, the set of already loaded
 * combinations and the refreshed rows. validate() then fills joinerGroup and strSet with row
 * numbers, and areasStyleList with cell highlights. joinerRepeatHandler() copies the duplicate
 * pairs into joinerRepeat, and isFromItemClickSave() reads both joiners to decide whether to stop
 * the save and show a confirm dialog.
 */
package kd.epm.eb.formplugin.report.reportview;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.epm.eb.common.utils.CollectionUtils;
import kd.epm.eb.common.utils.StringUtils;
import kd.epm.eb.formplugin.excel.ExcelApiCommon;
import kd.epm.eb.spread.command.rangedefined.CellArea;
import kd.epm.eb.spread.command.style.AreasStyle;
import kd.epm.eb.spread.command.style.CellStyleInfo;
import kd.epm.eb.spread.template.afix.multimanager.MultiAreaManager;
import kd.epm.eb.spread.template.spreadmanager.CellDimMember;
import kd.epm.eb.spread.template.spreadmanager.sheet.ECell;
import kd.epm.eb.spread.template.spreadmanager.sheet.ISheet;

public class FixReportProcessValidate {
    private MultiAreaManager multiAreaManager;
    /**
     * Row numbers (1-based, joined by SPLIT_01) of rows that fail the completeness check; only
     * validateDimensionGroup adds to it.
     */
    private StringJoiner joinerGroup;
    /**
     * Duplicate row pairs such as "5&8"; they reach this joiner only through
     * joinerRepeatHandler().
     */
    private StringJoiner joinerRepeat;
    /**
     * Single-cell background styles for flagged cells, serialized into the page cache when the
     * save is stopped.
     */
    private List<AreasStyle> areasStyleList;
    private IFormView iFormView;
    /**
     * Each duplicate pair is held as "lower&higher" 1-based row numbers; because this is a set,
     * the same pair found twice is kept once.
     */
    private Set<String> strSet = new HashSet<>();
    /**
     * Combination strings (member numbers joined by "#") that are already loaded; a row whose
     * complete combination is in here is not flagged.
     */
    private Set<String> loadNumberSet = new HashSet<>();
    /**
     * Only rows whose index plus the value area's row_start is in this set are checked for
     * completeness; the Builder can replace this default empty set.
     */
    protected  Set<Integer> refreshedRows = new HashSet<>(16);
    private static final String SPLIT_01 = "、";
    private static final String SPLIT_02 = "#";
    private static final String SPLIT_03 = "&";
    public  static final String BACK_COLOR = "#FF8888";
    public  static final String BACK_COLOR_FFF = "#FFA07A";
    public  static final String REFRESH_BOOLEAN_CACHEKEY = "refresh_boolean_CacheKey";
    public  static final String AREA_STYLE_LIST_CACHE_KEY = "areaStyleListCacheKey";

    public static final String REPEAT_CONFIRM = "repeat_confirm";

    /**
     * Both checks append to the same areasStyleList; duplicate pairs go only to strSet and are not
     * in joinerRepeat until joinerRepeatHandler() runs.
     */
    public void validate() {
        //检查当维度成员组合不完整时给出提醒
        validateDimensionGroup(multiAreaManager, joinerGroup,areasStyleList);
        //校验重复的维度成员组合
        validateDimensionGroupRepeat(multiAreaManager, areasStyleList);
    }

    /**
     * Returns false and opens the confirm dialog when the page-cache flag is "true" or the caller
     * forces the check, and either joiner has content; otherwise it returns true. The flag is
     * cleared as soon as it is acted on, so a later call does not see it.
     */
    boolean isFromItemClickSave(String repeatConfirmAction, boolean needCheckRepeatAndComplete) {
        String isFromSave = getView().getPageCache().get("isFromItemClickSave");
        if ("true".equals(isFromSave) || needCheckRepeatAndComplete) {
            getView().getPageCache().put("isFromItemClickSave", null); //清空isFromItemClickSave
            boolean bol1 = joinerGroup.length() != 0;
            boolean bol2 = joinerRepeat.length() != 0;
            if (bol1 || bol2) {
                StringBuilder stringBuilder = new StringBuilder();
                if (bol1) {
                    String groupStr = ResManager.loadResFormat("存在维度组合或数值为空的行：%1。",
                            "FixReportProcess_19","epm-eb-formplugin",
                            new Object[]{joinerGroup.toString()});
                    stringBuilder.append(groupStr).append("\n");
                    // The whole style list, holding both kinds of highlight, is cached here; the
                    // next branch writes the same value under the same key.
                    String s1 = SerializationUtils.serializeToBase64(areasStyleList);
                    getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s1);
                }
                if (bol2) {
                    String repeatStr = ResManager.loadResFormat("存在维度组合重复的行：%1。",
                            "FixReportProcess_20","epm-eb-formplugin",
                            new Object[]{joinerRepeat.toString()});
                    stringBuilder.append(repeatStr);
                    String s1 = SerializationUtils.serializeToBase64(areasStyleList);
                    getView().getPageCache().put(AREA_STYLE_LIST_CACHE_KEY, s1);
                }
                confirmFormView(stringBuilder.toString(), repeatConfirmAction);
                getView().getPageCache().put(REFRESH_BOOLEAN_CACHEKEY, "false");
                return false;
            }
        }
        return true;
    }

    /**
     * The body text depends on which joiners are non-empty: both messages joined by a newline, or
     * just the one that applies. The row lists built by the caller arrive as the title. The only
     * caller calls this with at least one joiner non-empty, so msg is not left empty.
     */
    private void confirmFormView(String title, String repeatConfirmAction) {
        String msg = "";
        boolean bol1 = joinerGroup.length() != 0;
        boolean bol2 = joinerRepeat.length() != 0;
        if (bol1 && bol2) {
            StringBuilder sb = new StringBuilder();
            sb.append(ResManager.loadKDString("存在维度组合不全或数值为空的行，继续保存将会清空数据。", "FixReportProcess_26","epm-eb-formplugin")).append("\n");
            sb.append(ResManager.loadKDString("存在维度组合重复的行，继续保存将只会存储最后编辑的数据。", "FixReportProcess_27","epm-eb-formplugin"));
            msg = sb.toString();
        } else {
            if (bol1) {
                msg =  ResManager.loadKDString("存在维度组合不全或数值为空的行，继续保存将会清空数据。", "FixReportProcess_26","epm-eb-formplugin");
            }
            if (bol2) {
                msg =  ResManager.loadKDString("存在维度组合重复的行，继续保存将只会存储最后编辑的数据。", "FixReportProcess_27","epm-eb-formplugin");
            }
        }
        //弹出框按钮设置
        java.util.Map<Integer, String> btnNames = new HashMap<>(16);
        String back = ResManager.loadKDString("重新编辑", "FixReportProcess_23","epm-eb-formplugin");
        String save = ResManager.loadKDString("继续保存", "FixReportProcess_24","epm-eb-formplugin");
        // Cancel is labelled re-edit and Yes continue saving; the answer comes back through the
        // REPEAT_CONFIRM callback, with repeatConfirmAction as its custom value.
        btnNames.put(MessageBoxResult.Cancel.getValue(), back);
        btnNames.put(MessageBoxResult.Yes.getValue(), save);
        getView()
                .showConfirm(msg, title, MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener(REPEAT_CONFIRM), btnNames,
                        repeatConfirmAction);
        // The dialog's details are also kept in the page cache as one "!"-separated string:
        // callback name, callback id, button-key prefix plus the button map's text, message and
        // title.
        getView().getPageCache().put(ExcelApiCommon.CACHE_CALLBACKMETHOD, StringUtils.join(
                Arrays.asList("confirmCallBack", REPEAT_CONFIRM,
                        ExcelApiCommon.CACHE_CALLBACKBUTTON + btnNames, msg, title).toArray(),
                "!"));
    }

    /**
     * 校验维度的成员组合【1、当存在维度成员组合不完整需要提醒。且将缺失的维度成员组合和行对应。返回行信息】
     * 【2、当存在维度成员组合数据值为空的时候，需要标色提醒】
     */
    private void validateDimensionGroup(MultiAreaManager multiAreaManager, StringJoiner joinerGroup,
                                        List<AreasStyle> areasStyleList) {
        //获取数值区域起始位置
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        // Number of row-partition dimensions; a row counts as complete only when its member count
        // m + k equals this.
        int dimGroupSize = multiAreaManager.getRowpartitionDims().size();
        // 行分割区域起始位置
        int row_start = valueAreaStart.getRow_start();
        int col_start = valueAreaStart.getCol_start();
        // 获取sheet
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        // 最大行
        int maxRowCount = sheet.getMaxRowCount();
        // Declared outside the loop, so a row with no scope cell keeps the range type of the last
        // row that had one.
        int rangeType = 0;
        // Runs up to and including maxRowCount; empty rows and rows not in refreshedRows are
        // skipped.
        for (int row = sheet.getValueAreaRowStart(); row <= maxRowCount; row++) {
            List<ECell> rowCells = sheet.getRow(row);
            if(rowCells.size() == 0){
                continue;
            }
            //判断行
            if(refreshedRows.contains(row_start+row)){
                // Per-row counters: i counts plain cells with a value but no member, m plain cells
                // with a member, k floating cells with both value and member, and j floating cells
                // without a member (their columns go to colList). newRow is the 1-based sheet row.
                int i = 0, j = 0, k = 0;
                int m =0, newRow = 0;
                StringJoiner tempJoiner = new StringJoiner(SPLIT_02);
                List<Integer> colList = new ArrayList<>(16);
                if(CollectionUtils.isNotEmpty(rowCells)) {
                    Optional<ECell> scope = rowCells.stream()
                            .filter(x -> x.getUserObject("scope") != null && x.getUserObject("rangeType") != null)
                            .findFirst();
                    if(scope.isPresent()) {
                        rangeType = (Integer)scope.get().getUserObject("rangeType");
                    }
                }
                for (ECell temp : rowCells) {
                    // Cells marked as property cells take part in no count.
                    if("1".equals(temp.getUserObject("isproperty"))) continue;// 过滤掉属性行
                    //简单单元格处理逻辑
                    if(!temp.isFloatCell()) {
                        //简单单元格直接取number
                        Object number = temp.getUserObject("number");
                        if (number !=null) {
                            m++;
                            tempJoiner.add(number.toString());
                        } else {
                            //表示 不存在已经选择的维度, 就得考虑是否是空行或者有值
                            Object value = temp.getValue();
                            if(value != null) {
                                i++;
                            }
                        }
                        continue;
                    }
                    // Each floating cell overwrites this, so it ends as the last floating cell's
                    // row; it stays 0 when the row has no floating cell, and that blocks flagging
                    // below.
                    newRow = temp.getRow() + valueAreaStart.getData_row_start() + 1;
                    if (temp.hasUserObject() && temp.getValue() != null) {
                        Object number = temp.getUserObject("number");
                        if (Objects.isNull(number)) {
                            // A floating cell with a value but no member counts as missing only
                            // when no member was loaded for it.
                            if (StringUtils.isEmpty((String) temp.getUserObject("numberLoaded"))) {
                                j++;
                                colList.add(temp.getCol());
                            }
                        } else {
                            k++;
                            tempJoiner.add(number.toString());
                        }
                    } else {
                        j++;
                        colList.add(temp.getCol());
                    }
                }
                int all = m + k;
                //已加载且完整的组合不需要重复设置和提示
                if(!loadNumberSet.contains(tempJoiner.toString()) || all != dimGroupSize) {
                    // A row is flagged when a plain cell with a bare value sits beside a floating
                    // cell without a member, or when floating members exist and no plain cell has
                    // a bare value. Example: 3 dimensions with k = 2, j = 1, i = 0 gives true.
                    boolean bol = (i > 0 && j > 0) || (k > 0 && i==0);
                    if( bol && rangeType == 0 && newRow > 0 ) {
                        if (CollectionUtils.isNotEmpty(colList)) {
                            // When members fall short of dimGroupSize, each missing column is
                            // coloured at 0-based row newRow - 1. In the example, all = 2 < 3, so
                            // the one column in colList is coloured. When all reaches dimGroupSize
                            // nothing is coloured, but the row is still listed.
                            if(all < dimGroupSize){
                                //最后一种情况，行部维度有缺，但是仍然存在部分底色问题。如行部维度有4个，结果只有3个分行错层，此时第4维度缺失，
                                //根据维度分区的标色逻辑，存在数据值的第一列单元格应该也标色。
                                for (Integer integer : colList) {
                                    areasStyleList.add(setRepeatSpreadColor(newRow - 1, integer + col_start, BACK_COLOR_FFF));
                                }
                            }
                        } else {
                            // No floating cell is missing, so the row's first data column is
                            // coloured instead.
                            areasStyleList.add(setRepeatSpreadColor(newRow - 1, valueAreaStart.getData_col_start(), BACK_COLOR_FFF));
                        }
                        StringJoiner joiner = new StringJoiner(SPLIT_01);
                        joiner.add(String.valueOf(newRow));
                        // Merging a one-element joiner appends the row number to joinerGroup with
                        // the "、" separator.
                        joinerGroup.merge(joiner);
                    }
                }
            }
        }
    }

    /**
     * 校验维度的重复组合
     *
     */
    private void validateDimensionGroupRepeat(MultiAreaManager multiAreaManager,
                                              List<AreasStyle> areasStyleList) {
        //获取数值区域起始位置
        MultiAreaManager.ValueArea valueAreaStart = multiAreaManager.getValueAreaStart();
        multiAreaManager.getRowpartitionDims().size();
        // 获取sheet
        ISheet sheet = multiAreaManager.getData().getDataSheet();
        Map<String, Integer[]> map = new HashMap<>(16);
        // 最大行
        int maxRowCount = sheet.getMaxRowCount();
        int rangeType = 0;
        // This pass stops before maxRowCount and looks at every non-empty row, not only the
        // refreshed ones.
        for (int row = sheet.getValueAreaRowStart(); row < maxRowCount; row++) {
            //判断行
            List<ECell> rowCells = sheet.getRow(row);
            if(rowCells.size() == 0){
                continue;
            }
            if(CollectionUtils.isNotEmpty(rowCells)) {
                Optional<ECell> scope = rowCells.stream()
                        .filter(x -> x.getUserObject("scope") != null && x.getUserObject("rangeType") != null)
                        .findFirst();
                if(scope.isPresent()) {
                    rangeType = (Integer)scope.get().getUserObject("rangeType");
                }
            }
            // 范围类型为1时不校验重复组合
            if(rangeType == 1){
                continue;
            }
            // This is a 0-based sheet row; it is reported as indexRow + 1.
            int indexRow = valueAreaStart.getData_row_start() + row;
            StringJoiner joiner = new StringJoiner(SPLIT_02);
            int i = 0;
            // Every member number in the row is joined by "#", from plain and floating cells
            // alike; i counts only the floating cells that carry one.
            for (ECell rowCell : rowCells) {
                Object numberObj;
                if (rowCell.hasUserObject()) {
                    // 若单元格有加载过维度成员number则取出来
                    numberObj = rowCell.getUserObject("number");
                    if(numberObj != null) {
                        //存在浮动单元格则i++
                        if(rowCell.isFloatCell()){
                            i++;
                        }
                        String number = String.valueOf(numberObj);
                        joiner.add(number);
                    }
                }
            }

            // Rows whose members sit only in plain cells are not entered, so they are never
            // reported as duplicates. The trailing row number keeps each row a distinct key, e.g.
            // "A#B#3".
            if(joiner.length() > 0 && i > 0){
                //以行号结尾作为key，后续去掉行号比较组合是否重复
                joiner.add(String.valueOf(indexRow));
                // The value holds the 0-based row and the value area's start column, which is the
                // cell later coloured.
                map.put(joiner.toString(),new Integer[]{indexRow,valueAreaStart.getCol_start()});
            }
        }
        //重复组合逻辑判断
        repeatMapHandler(map, areasStyleList);
    }

    /**
     * Strips the trailing "#row" from each key and re-inserts it by combination; a non-null put
     * result means an earlier entry had the same combination. Example: "A#B#4" and "A#B#7" both
     * become "A#B", giving pair "5&8" and red cells at rows 4 and 7. With three equal rows, each
     * later row pairs with the one before it in HashMap iteration order.
     */
    private void repeatMapHandler(Map<String, Integer[]> indexMap, List<AreasStyle> areasStyleList) {
        if (indexMap == null || indexMap.isEmpty()) {
            return;
        }
        Map<String, Integer[]> map = new HashMap<>(16);
        Set<Map.Entry<String, Integer[]>> entries = indexMap.entrySet();
        for (Map.Entry<String, Integer[]> entity : entries) {
            String key = entity.getKey();
            int i = key.lastIndexOf(SPLIT_02);
            String substring = key.substring(0, i);
            Integer[] value = entity.getValue();
            Integer[] put = map.put(substring, value);
            if (put != null) {
                //加入重复组合提醒信息, 数组排序
                List<Integer> integers = Arrays.asList(put[0] + 1, value[0] + 1);
                // Arrays.asList gives a fixed-size list, which still allows sort; sorting makes
                // both orders of a pair produce the same strSet entry.
                integers.sort(Integer::compareTo);
                StringJoiner joiner = new StringJoiner(SPLIT_03);
                integers.forEach(integer -> joiner.add(String.valueOf(integer)));
                strSet.add(joiner.toString());
                // A row that appears in several pairs gets one style entry per pair.
                areasStyleList.add(setRepeatSpreadColor(put[0], put[1], BACK_COLOR));
                areasStyleList.add(setRepeatSpreadColor(value[0], value[1], BACK_COLOR));

            }
        }
    }


    /**
     * Returns true when every non-null member is a leaf; an empty or all-null map also gives true,
     * through the reduce seed.
     */
    private boolean validateMemberIsLeaf(Map<String, CellDimMember> map) {
        List<CellDimMember> list = new ArrayList<>(16);
        Set<Map.Entry<String, CellDimMember>> entries = map.entrySet();
        for (Map.Entry<String, CellDimMember> entity : entries) {
            CellDimMember value = entity.getValue();
            if (value != null) {
                list.add(value);
            }
        }
        Boolean reduce = list.stream().map(CellDimMember::isIsleaf).reduce(true, (a, b) -> a && b);
        return reduce;
    }

    /**
     * joinerRepeat is never cleared, so calling this twice adds each pair again.
     */
    void joinerRepeatHandler() {
        strSet.forEach(joinerRepeat::add);
    }


    /**
     * 生成单个单元格的底色样式
     */
    private AreasStyle setRepeatSpreadColor(int row, int col, String color) {
        // Styles one cell (a 1 x 1 area) at the given 0-based row and column with the given
        // background colour.
        AreasStyle areasStyle = new AreasStyle();
        CellArea cellArea = new CellArea(row, col, 1, 1);
        areasStyle.setRange(Collections.singletonList(cellArea));
        CellStyleInfo cellStyleInfo = new CellStyleInfo();
        areasStyle.setStyle(cellStyleInfo);
        cellStyleInfo.setBkc(color);
        return areasStyle;
    }


    /**
     * Each Builder wraps one new validator with empty joiners and style list; build() hands back
     * that same instance every time.
     */
    public static class Builder {

        private final FixReportProcessValidate validate;

        Builder(IFormView iFormView) {
            this.validate = new FixReportProcessValidate();
            this.validate.joinerGroup = new StringJoiner(SPLIT_01);
            this.validate.joinerRepeat = new StringJoiner(SPLIT_01);
            this.validate.areasStyleList = new ArrayList<>(16);
            this.validate.iFormView = iFormView;
        }

        Builder multiAreaManager(MultiAreaManager multiAreaManager) {
            this.validate.multiAreaManager = multiAreaManager;
            return this;
        }

        /**
         * Replaces the default set with the caller's set; the validator only reads it.
         */
        Builder loadNumberSet(Set<String> loadNumberSet){
            this.validate.loadNumberSet = loadNumberSet;
            return this;
        }

        /**
         * Replaces the default set; rows outside it are not checked for completeness.
         */
        Builder refreshedRows(Set<Integer> refreshedRows){
            this.validate.refreshedRows = refreshedRows;
            return this;
        }

        public FixReportProcessValidate build() {
            return validate;
        }

    }

    private IFormView getView() {
        return iFormView;
    }

}
