package kd.epm.eb.model.utils;

import kd.bos.dataentity.resource.ResManager;

/**
 * Rules for the numbers of dimension members.
 */
public class DimMemberNumberUtil {
    /** Longest member number. */
    static final int MAX_LENGTH = 50;
    /** Characters a member number may not hold. */
    static final String FORBIDDEN = " .!@#$%^&*()+=[]{}|\\;:'\",<>/?`~";

    private DimMemberNumberUtil() {
    }

    /** Why the number is not a valid member number; null when it is. */
    public static String doCheck(String number) {
        if (number == null || number.isEmpty()) {
            return ResManager.loadKDString("编码不能为空。", "DimMemberNumberUtil_0", "epm-eb-business");
        }
        if (number.length() > MAX_LENGTH) {
            return ResManager.loadResFormat("编码长度不能超过%1。", "DimMemberNumberUtil_1", "epm-eb-business", MAX_LENGTH);
        }
        for (char c : number.toCharArray()) {
            if (FORBIDDEN.indexOf(c) >= 0 || Character.isWhitespace(c)) {
                return ResManager.loadResFormat("编码“%1”含有非法字符“%2”。", "DimMemberNumberUtil_2", "epm-eb-business", number, String.valueOf(c));
            }
        }
        return null;
    }
}
