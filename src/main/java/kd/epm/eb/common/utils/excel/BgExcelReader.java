package kd.epm.eb.common.utils.excel;

public class BgExcelReader {
}
