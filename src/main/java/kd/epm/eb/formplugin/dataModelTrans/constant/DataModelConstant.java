/*
 * Shared constants for data model export and import: upper-case column names, lower-case table
 * names and JSON keys, operation words, a log prefix and task action keys. Two of the values are
 * computed once when the class is initialized, so reading either of them loads the enum or class
 * it comes from.
 */
package kd.epm.eb.formplugin.dataModelTrans.constant;

import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.util.DataModelCommon;

/**
 * @Description 常量
 */
public class DataModelConstant {
    /**
     * Equals the number of constants declared in DataModelTransEnum, so it grows or shrinks
     * whenever that enum gains or loses a constant.
     */
    public static final int ARRAYDEFAULTSIZE = DataModelTransEnum.values().length;
    public static final int INITSIZE = 16;
    public static final String CON_FNUMBER = "FNUMBER";
    public static final String CON_FNAME = "FNAME";
    public static final String CON_FID = "FID";
    public static final String CON_FDETAILID = "FDETAILID";
    public static final String CON_FENTRYID = "FENTRYID";
    public static final String CON_T_EB_MODEL = "t_eb_model";
    public static final String CON_T_EB_MODEL_L = "t_eb_model_l";
    public static final String CON_T_EB_DIMENSION = "t_eb_dimension";
    public static final String CON_TOMODELID = "tomodelid";
    public static final String CON_FROMMODELID = "frommodelid";
    /**
     * Holds four characters (backslash, r, backslash, n) rather than a real line break; read as a
     * Java regex, it matches a carriage return followed by a line feed.
     */
    public static final String CON_RETURN="\\r\\n";
    public static final String CON_LOG_REFIX = "epm_dataModel_import: ";
    /**
     * Fully qualified name of DataModelCommon, not of this class.
     */
    public static final String CLASSNAME = DataModelCommon.class.getName();
    public static final String CON_TABLENAME="tablename";
    public static final String CON_FIELDTYPE="fieldtype";
    public static final String CON_FIELDSHOWNAME="fieldshowname";
    public static final String CON_FIELDDBNAME="fielddbname";
    public static final String CON_FATHERTABLE="fathertable";
    public static final String CON_FIELDNUMBER="fieldnumber";
    public static final String CON_FATHERRELATIONFIELD="fatherrelationfield";
    /**
     * Same text as CON_FNUMBER; DEFAULT_CON_FID likewise equals CON_FID.
     */
    public static final String DEFAULT_CON_FNUMBER="FNUMBER";
    public static final String DEFAULT_CON_FID="FID";
    public static final String CON_VALUE="value";
    public static final String CON_SEC="sec";
    public static final String INSERT="insert";
    public static final String DELETE="delete";
    public static final String UPDATE="update";
    public static final String MODELTYPE = "MODELTYPE";

    public static final String DATASET_DIM_TABLE_NAME = "t_eb_datasetdim";
    public static final String VIEWENTRY_TABLE_NAME = "t_eb_viewentry";

    //任务中心任务标题
    public static final String DATAMODELEXPORTTASKACTION = "dataModelExportTaskAction";

    public static final String DATAMODELIMPORTTASKACTION = "dataModelImportTaskAction";
}
