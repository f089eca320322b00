/*
 * Lists thirteen tool functions, each constant carrying a name equal to its identifier, and offers
 * static checks that compare a rule function name with RuleFunctionEnum names.
 */
package kd.epm.eb.common.rule.edit;

import kd.epm.eb.common.enums.ruleFunctionEnums.RuleFunctionEnum;

/**
 * 规则公式中的工具函数（公式中写作 "@名称(...)"），及函数编辑界面按规则函数名称的判断。
 */
public enum ToolEnum {
    SumRange("SumRange"),
    AVGRange("AVGRange"),
    AVGRangeS("AVGRangeS"),
    MaxRange("MaxRange"),
    MinRange("MinRange"),
    Max("Max"),
    Min("Min"),
    ABS("ABS"),
    PeriodShift("PeriodShift"),
    Date("Date"),
    Year("Year"),
    Month("Month"),
    DateDif("DateDif");

    /**
     * Same text as the constant's identifier; getName returns this field, not name(), so the two
     * differ if only one is renamed.
     */
    private final String name;

    ToolEnum(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** 规则函数的参数是否显示为维度组合文本（取字符串的 Left、Right：维度组合、字符串函数或固定字符串） */
    public static boolean isDisPlayDimGroupStringFunc(String functionName) {
        // The argument sits on the right of equals, so a null name returns false without throwing;
        // the match is case-sensitive, so a name differing only in case fails.
        return RuleFunctionEnum.Left.getName().equals(functionName) || RuleFunctionEnum.Right.getName().equals(functionName);
    }

    /** 规则函数是否要选维度组合（成员取值、字符串、年度值取数，维度组合显示为各成员名称以 "|" 相连） */
    public static boolean isSelDimGroupFunc(String functionName) {
        // True for Left, Right, Member, Concat and YearValue, so every name passing
        // isDisPlayDimGroupStringFunc also passes here.
        return isDisPlayDimGroupStringFunc(functionName) || RuleFunctionEnum.Member.getName().equals(functionName)
                || RuleFunctionEnum.Concat.getName().equals(functionName) || RuleFunctionEnum.YearValue.getName().equals(functionName);
    }

    /** 取字符串的规则函数是否可以选度量维度（取成员编码、名称） */
    public static boolean canSelMetDimStrFunc(String functionName) {
        // GetNumber and GetName are not among the constants that isSelDimGroupFunc checks.
        return RuleFunctionEnum.GetNumber.getName().equals(functionName) || RuleFunctionEnum.GetName.getName().equals(functionName);
    }
}
