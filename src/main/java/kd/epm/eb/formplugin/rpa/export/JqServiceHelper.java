/*
 * Rewrites check-formula results (DBFModel) into their table-import form, and parses
 * spreadsheet-style cell addresses. processExamineRemark looks up each model's formula, stamps the
 * table, the formula number and a row, column or float members, and drops models whose formula is
 * unknown. parseJQCellCoordinate splits a letter-plus-digit address and converts the letters
 * through convertColumnToNumber.
 */
package kd.epm.eb.formplugin.rpa.export;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.epm.eb.business.rpa.RpaConstants;
import kd.epm.eb.business.rpa.model.DBFModel;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.StringUtils;

public class JqServiceHelper {

    /**
     * Changes the given list in place and returns it, but a null or empty input returns an
     * immutable empty list instead. The jqexaminetype value decides which position is set: ROW
     * writes jqRow unchanged, COL writes jqCol plus one, and NORMAL writes float members only when
     * floatDyObj is present and the value list is not empty.
     */
    public static List<DBFModel> processExamineRemark(List<DBFModel> dbfModels, Map<String, DynamicObject> formulaMap, String jqTableNumber, int jqRow, int jqCol, DynamicObject floatDyObj, List<String> floatMemValues) {
        if (CollectionUtils.isEmpty(dbfModels)) {
            return Collections.emptyList();
        }
        // Models with no matching formula are collected here and removed after the loop, because
        // removing them inside forEach would change the list while it is being iterated.
        List<DBFModel> removeList = new ArrayList<>(16);
        dbfModels.forEach(m -> {
            DynamicObject formulaObj = formulaMap.get(m.getFormulaNumber());
            if (formulaObj != null) {
                m.setTableNumber(jqTableNumber.toUpperCase());
                m.setFormulaNumber(formulaObj.getString("jqexamine"));
                String jqExamineType = formulaObj.getString("jqexaminetype");
                if (RpaConstants.JQExamineType.ROW.getValue().equals(jqExamineType)) {
                    m.setRow(jqRow);
                } else if (RpaConstants.JQExamineType.COL.getValue().equals(jqExamineType)) {
                    m.setColumn(jqCol + 1);
                } else if (RpaConstants.JQExamineType.NORMAL.getValue().equals(jqExamineType)) {
                    if (floatDyObj != null && CollectionUtils.isNotEmpty(floatMemValues)) {
                        m.setFloatMembers(floatMemValues);
                        m.setFloatDbfFileName(floatDyObj.getString("jqdbffile"));
                    }
                }
            } else {
                removeList.add(m);
            }
        });
        dbfModels.removeAll(removeList);
        return dbfModels;
    }

    /**
     * Returns {row, column} with the row first, or null for blank input or for anything that is
     * not uppercase letters followed by digits. For example, "B12" gives {12, 2} and lowercase
     * "b12" gives null. Digits too long for an int make parseInt throw.
     */
    public static int[] parseJQCellCoordinate(String coordinate) {
        if (StringUtils.isBlank(coordinate)) {
            return null;
        }
        // 正则表达式，用于匹配字母部分和数字部分
        String regex = "([A-Z]+)(\\d+)";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(coordinate);

        if (!matcher.matches()) {
            return null;
        }

        String columnPart = matcher.group(1);
        String rowPart = matcher.group(2);

        // 将字母部分转换为数字
        int columnNumber = convertColumnToNumber(columnPart);
        // 将数字部分转换为整数
        int rowNumber = Integer.parseInt(rowPart);

        return new int[]{rowNumber, columnNumber};
    }

    private static int convertColumnToNumber(String column) {
        int columnNumber = 0;
        for (int i = 0; i < column.length(); i++) {
            char c = column.charAt(i);
            // Letters count in base 26 with A=1 and no zero digit: "AA" gives 1, then 1*26+1 = 27.
            columnNumber = columnNumber * 26 + (c - 'A' + 1);
        }
        return columnNumber;
    }
}
