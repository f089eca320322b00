/*
 * Holds the string keys shared by the RPA form plugins. These include control identifiers for
 * buttons and the bill list, field and parameter names used to read scheme data and pass values
 * between pages, cache keys for report cell data, and a relative path for an exported file. As
 * interface fields, each is implicitly public static final. Callers match against the literal
 * values, so changing a value changes every lookup that uses it.
 */
package kd.epm.eb.formplugin.rpa.constant;

public interface RpaPluginConstants {


    /**
     * Some values differ from their constant names, such as BTN_SURE holding "btn_ok", so
     * comparisons with control keys depend on the value rather than the name.
     */
    String BTN_SAVE = "btn_save";
    String BTN_NEW = "btn_new";
    String BTN_DEL = "btn_del";
    String BTN_SURE = "btn_ok";
    String SAVE = "save";
    String CLOSE = "close";

    String BTN_ADD = "btn_add";
    String BTN_DELETE = "btn_delete";
    String BTN_MODIFY = "btn_modify";
    String BTN_MOVE = "btn_move";
    String BTN_COPY = "btn_copy";
    String BTN_ENABLE = "btn_enable";
    String BTN_DISABLE = "btn_disable";
    String BTN_REFRESH = "btn_refresh";
    String BTN_EXPORT = "btn_export";
    String BTN_DOWN_TEMP = "btn_downtemp";
    String BTN_IMPORT = "btn_import";
    String BTN_RPA = "btn_rpa";
    String BTN_SHEET_MAPPING = "btn_sheetmapping";
    String BTN_FLOAT_MAPPING = "btn_floatmapping";
    String BTN_FORMULA_MAPPING = "btn_formulamapping";
    String BTN_ENTITY = "btn_entity";

    String BTN_ADD_CATE = "btn_addcate";
    String BTN_DELETE_CATE = "btn_deletecate";
    String BTN_MODIFY_CATE = "btn_modifycate";
    String BTN_LOG = "btn_log";
    String BTN_SHOW_LOG = "btn_showlog";

    String BTN_SYNC_TASK_LOG = "btn_synctasklog";

    String BILL_LIST = "billlistap";
    String PK_ID = "id";
    String NUMBER = "number";
    String MODEL = "model";
    String BIZ_MODEL = "bizmodel";
    String DATASET = "dataset";
    /**
     * These camel-case keys differ in letter case from the lowercase field keys above, so the two
     * groups cannot stand in for each other as lookup keys.
     */
    String RPA_SCHEME_ID = "schemeId";
    String TASK_ID = "taskId";
    String DATA_TYPE = "datatype";
    String VERSION = "version";
    String PERIOD = "period";
    String ENTITY="entity";
    String TEMPLATE="template";
    String RPA_INTEGRATION = "rpaintegration";
    String INTEGRATION_ID = "integrationId";
    String CATE_ID = "cateId";
    String SHEET_MAPPING_ID = "sheetMappingId";
    String IS_ZIP_EXPORT = "isZipExport";
    String SHEET_NAME = "sheetName";
    String JQ_REPORT = "JQReportData";
    String CLOSE_CALLBACK = "closeCallback";
    String DELETE_CONFIRM = "deleteConfirm";
    String EB_REPORT_CELL_DATA = "eb_report_cell_data";
    String EB_REPORT_CELL_DATA_1 = "eb_report_cell_data_1";
    String JQ_REPORT_CELL_DATA = "jq_report_cell_data";
    String JQ_REPORT_CELL_DATA_1 = "jq_report_cell_data_1";
    String EB_CACHE_DATA = "eb_cache_data";
    String LIGHT_ROWS = "light_rows";
    String LIGHT_COLS = "light_cols";

    // 导出临时文件
    String EXPORT_TEMP_PATH = "rpa/rpaEntityRef.xlsx";
    String EXPORT_FILE_NAMES = "exportFileNames";
}
