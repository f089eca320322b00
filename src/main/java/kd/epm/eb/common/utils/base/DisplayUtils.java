package kd.epm.eb.common.utils.base;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.common.ebcommon.common.enums.MemberDisplayTypeEnum;

/** The text a report shows for a member in each display type (MemberDisplayTypeEnum). */
public class DisplayUtils {
    private static final String SEPARATOR = " ";

    public static MemberDisplayTypeEnum getMemberDisplayTypeEnum(int index) {
        return MemberDisplayTypeEnum.getMemberDisplayTypeByIndex(index);
    }

    /** Whether the display type shows the long name or long number. */
    public static boolean displayLongNameNumberBoolean(int index) {
        return isLong(getMemberDisplayTypeEnum(index));
    }

    /** The display choices (their button keys) that show long names or numbers. */
    public static List<String> getLongNameNumberKeyStringList() {
        List<String> keys = new ArrayList<>();
        for (MemberDisplayTypeEnum type : MemberDisplayTypeEnum.values()) {
            if (isLong(type)) {
                keys.add(type.getBtnKey());
            }
        }
        return keys;
    }

    /** The long form of the display type; other types show the long name. */
    public static String getLongNameNumberString(int index, String longName, String longNumber, String separator) {
        String sep = separator == null ? SEPARATOR : separator;
        switch (getMemberDisplayTypeEnum(index)) {
            case LONGNUMBER:
                return longNumber;
            case LONGNAMENUMBER:
                return longName + sep + longNumber;
            case LONGNUMBERNAME:
                return longNumber + sep + longName;
            default:
                return longName;
        }
    }

    public static String getNotLongDisplayString(int index, String name, String number, String simpleName) {
        return getNotLongDisplayString(getMemberDisplayTypeEnum(index), name, number, simpleName);
    }

    /** The short form of the display type; a missing simple name falls back to the name. */
    public static String getNotLongDisplayString(MemberDisplayTypeEnum type, String name, String number, String simpleName) {
        String simple = simpleName == null || simpleName.isEmpty() ? name : simpleName;
        switch (type) {
            case NUMBER:
                return number;
            case NAMEANDNUMBER:
                return name + SEPARATOR + number;
            case NUMBERANDNAME:
                return number + SEPARATOR + name;
            case SIMPLENAME:
                return simple;
            case SIMNAMENUMBER:
                return simple + SEPARATOR + number;
            case NUMBERSIMNAME:
                return number + SEPARATOR + simple;
            default:
                return name;
        }
    }

    private static boolean isLong(MemberDisplayTypeEnum type) {
        return type == MemberDisplayTypeEnum.LONGNUMBER || type == MemberDisplayTypeEnum.LONGNAME
                || type == MemberDisplayTypeEnum.LONGNAMENUMBER || type == MemberDisplayTypeEnum.LONGNUMBERNAME;
    }
}
