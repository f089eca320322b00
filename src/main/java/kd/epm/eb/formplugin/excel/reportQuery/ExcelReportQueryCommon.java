package kd.epm.eb.formplugin.excel.reportQuery;

/** The keys of the report query requests of the Excel client. */
public class ExcelReportQueryCommon {
    public static final String KEY_MODELID = "modelId";
    public static final String KEY_DATASETID = "dataSetId";
    /** The number of the dimension whose members the F7 offers. */
    public static final String KEY_F7Key = "F7Key";
}
