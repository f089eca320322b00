package kd.epm.eb.formplugin.dataModelTrans.util;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.FieldInfo;
import kd.bos.logging.Log;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.eb.formplugin.dataModelTrans.config.DataModelTransEnum;
import kd.epm.eb.formplugin.dataModelTrans.constant.DataModelConstant;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelCurrentLine;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportParam;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelInnerParam;

/**
 * Helpers of the model transfer: its log lines, which tables are main tables, how numbers are
 * compared, its error records, and the conversion of a file value to its column's type.
 */
public final class DataModelUtil {

    /** The entity the errors of a model import are saved to. */
    public static final String ERR_LOG_ENTITY = "eb_datamodel_errlog";

    private DataModelUtil() {
    }

    public static void doLog(String message, Log log) {
        if (log != null) {
            log.info(DataModelConstant.CON_LOG_REFIX + message);
        }
    }

    /** Logs the message with the milliseconds since start (when start is set). */
    public static void doLogTimeEnd(long start, String message, Log log) {
        if (start > 0) {
            doLog(message + (System.currentTimeMillis() - start) + "ms", log);
        } else {
            doLog(message, log);
        }
    }

    /** Whether the table is a main table of the transfer (filtered by model, keyed by id and number). */
    public static boolean isMainTable(String tableName) {
        if (tableName == null) {
            return false;
        }
        DataModelTransEnum transEnum = DataModelTransEnum.getEnumByTableName(tableName);
        return transEnum != null && transEnum.getIsMainTable() == 1;
    }

    /**
     * The number as the transfer compares it: numbers match whatever their case, so they are
     * compared upper-cased (the form does not change this).
     */
    public static String getUpperOrLowerFieldValue(String formId, String value) {
        return value == null ? null : value.toUpperCase(Locale.ROOT);
    }

    /** A new error record of this import, not yet saved. */
    public static DynamicObject createErrLog(DataModelImportParam importParam, String errorType, String errorSource,
            String errorInfo) {
        DynamicObject errLog = BusinessDataServiceHelper.newDynamicObject(ERR_LOG_ENTITY);
        errLog.set("frommodel", importParam.getFromModelID());
        errLog.set("tomodel", importParam.getToModelID());
        errLog.set("filename", importParam.getFileName());
        errLog.set("errortype", errorType);
        errLog.set("errorsource", errorSource);
        errLog.set("errorinfo", errorInfo);
        errLog.set("creator", RequestContext.get().getCurrUserId());
        errLog.set("createtime", TimeServiceHelper.now());
        return errLog;
    }

    /**
     * The value of the current field as its column stores it: numbers, dates and texts from the
     * text the file holds. An empty text is 0 for a number column and null for a date column.
     */
    public static Object getFieldByInfo(DataModelInnerParam innerParam, DataModelCurrentLine currentLine,
            FieldInfo fieldInfo, Object value) {
        String type = fieldInfo.getDataType() == null ? "" : fieldInfo.getDataType().toLowerCase(Locale.ROOT);
        if (value == null) {
            return null;
        }
        if (!(value instanceof String)) {
            return value;
        }
        String text = (String) value;
        if (type.startsWith("bigint") || type.startsWith("long")) {
            return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
        }
        if (type.startsWith("int") || type.startsWith("smallint") || type.startsWith("tinyint")) {
            return text.isEmpty() ? 0 : new BigDecimal(text).intValue();
        }
        if (type.startsWith("decimal") || type.startsWith("numeric") || type.startsWith("double")
                || type.startsWith("float")) {
            return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
        }
        if (type.startsWith("date") || type.startsWith("timestamp")) {
            return text.isEmpty() ? null : toTimestamp(text);
        }
        return text;
    }

    private static Timestamp toTimestamp(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss.S", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                Date date = new SimpleDateFormat(pattern).parse(text);
                return new Timestamp(date.getTime());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return new Timestamp(Long.parseLong(text));
    }
}
