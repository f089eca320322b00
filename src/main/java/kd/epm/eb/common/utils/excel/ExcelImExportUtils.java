package kd.epm.eb.common.utils.excel;

public class ExcelImExportUtils {
    public static class Sheet {
    }
}
