package kd.epm.eb.common.rule.edit;

/**
 * 规则公式中的工具函数（公式中写作 "@名称(...)"）。范围类函数按维度组合取一组成员，显示为维度组合文本；
 * 取值类函数可以选度量维度。
 */
public enum ToolEnum {
    SumRange("SumRange", true, false),
    AVGRange("AVGRange", true, false),
    AVGRangeS("AVGRangeS", true, false),
    MaxRange("MaxRange", true, false),
    MinRange("MinRange", true, false),
    Max("Max", false, true),
    Min("Min", false, true),
    ABS("ABS", false, true),
    PeriodShift("PeriodShift", false, false),
    Date("Date", false, false),
    Year("Year", false, false),
    Month("Month", false, false),
    DateDif("DateDif", false, false);

    private final String name;
    private final boolean rangeFunc;
    private final boolean metricSelectable;

    ToolEnum(String name, boolean rangeFunc, boolean metricSelectable) {
        this.name = name;
        this.rangeFunc = rangeFunc;
        this.metricSelectable = metricSelectable;
    }

    public String getName() {
        return name;
    }

    /** 函数的参数是否显示为维度组合文本 */
    public static boolean isDisPlayDimGroupStringFunc(String functionName) {
        ToolEnum tool = of(functionName);
        return tool != null && tool.rangeFunc;
    }

    /** 函数是否要选维度组合 */
    public static boolean isSelDimGroupFunc(String functionName) {
        ToolEnum tool = of(functionName);
        return tool != null && tool.rangeFunc;
    }

    /** 函数是否可以选度量维度 */
    public static boolean canSelMetDimStrFunc(String functionName) {
        ToolEnum tool = of(functionName);
        return tool != null && tool.metricSelectable;
    }

    private static ToolEnum of(String functionName) {
        for (ToolEnum tool : values()) {
            if (tool.name.equalsIgnoreCase(functionName)) {
                return tool;
            }
        }
        return null;
    }
}
