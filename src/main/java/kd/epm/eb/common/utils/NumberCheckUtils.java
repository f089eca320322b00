package kd.epm.eb.common.utils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;

/** Checks of the numbers (codes) users give to members, rules and the like. */
public class NumberCheckUtils {
    private static final int MAX_LENGTH = 50;
    /** Words that the formulas and the cube use and that no number may be. */
    private static final Set<String> RESERVED = new HashSet<>(Arrays.asList(
            "AND", "OR", "NOT", "IF", "ELSE", "THEN", "NULL", "TRUE", "FALSE", "IN", "SUM", "ALL", "NONE"));

    /** The error of the number, or null when it is valid: not blank, not too long, letters, digits, "_", "-" and "." only. */
    public static String checkNumberRule(String number) {
        if (number == null || number.trim().isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "NumberCheckUtils_0", "epm-eb-common");
        }
        if (number.length() > MAX_LENGTH) {
            return ResManager.loadKDString("编码长度不能超过%1。", "NumberCheckUtils_1", "epm-eb-common", MAX_LENGTH);
        }
        if (!number.matches("[A-Za-z0-9_.\\-]+")) {
            return ResManager.loadKDString("编码只能包含字母、数字、“_”、“-”和“.”。", "NumberCheckUtils_2", "epm-eb-common");
        }
        return null;
    }

    /** Whether the number is a reserved word. */
    public static boolean checkReservedWordNumber(String number) {
        return number != null && RESERVED.contains(number.trim().toUpperCase(Locale.ROOT));
    }
}
