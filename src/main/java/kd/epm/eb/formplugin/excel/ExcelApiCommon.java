package kd.epm.eb.formplugin.excel;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;

/**
 * Keys and helpers shared by the Excel add-in's web API: the keys of its answers, the page cache
 * keys of a confirm it must replay, and the page ids of the forms it runs on the server.
 */
public final class ExcelApiCommon {

    /** Key of the error of an answer. */
    public static final String KEY_ERROR = "error";
    /** Key of a message the add-in shows. */
    public static final String KEY_MESSAGE = "message";
    /** Page cache key of a confirm the add-in shows for the server ("!"-joined: method, key, buttons, message, title). */
    public static final String CACHE_CALLBACKMETHOD = "excel_callbackmethod";
    /** Prefix of the button texts of such a confirm. */
    public static final String CACHE_CALLBACKBUTTON = "excel_callbackbutton";

    private ExcelApiCommon() {
    }

    /** Logs a step of the API, with the user who called it. */
    public static void doLog(String message, Log log) {
        if (log != null) {
            log.info("ExcelApi[" + RequestContext.get().getCurrUserId() + "]: " + message);
        }
    }

    /** The page id under which the API keeps this form for the current user. */
    public static String getPageCacheId(String formId) {
        return "excelapi_" + formId + "_" + RequestContext.get().getCurrUserId();
    }
}
