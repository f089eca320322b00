package kd.epm.eb.formplugin.dataModelTrans;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.eb.formplugin.dataModelTrans.entity.DataModelImportResult;

/**
 * What the model import page does with the client and with an import's logs: the log files are
 * kept as downloadable files.
 */
public final class DataModelFormCommon {
    private static final Log log = LogFactory.getLog(DataModelFormCommon.class);
    private static final int DOWNLOAD_TIMEOUT = 5 * 60;

    private DataModelFormCommon() {
    }

    public static IClientViewProxy getClientViewProxy(IFormView view) {
        return view.getService(IClientViewProxy.class);
    }

    /**
     * Keeps the statements' values of the import (per kind: insert, update, delete) as the file
     * "name_sql.txt"; its url goes to the page cache as "sqlLogUrl". Nothing when there are none.
     */
    public static void logSqlToFile(DataModelImportResult result, String logFileName, IFormView view) {
        Map<String, List<Object[]>> sqlValues = result == null ? null : result.getSqlValues();
        if (sqlValues == null || sqlValues.isEmpty()) {
            return;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, List<Object[]>> kind : sqlValues.entrySet()) {
            for (Object[] values : kind.getValue()) {
                text.append(kind.getKey()).append(": ").append(Arrays.toString(values)).append('\n');
            }
        }
        String url = saveFile(logFileName + "_sql.txt", text.toString());
        view.getPageCache().put("sqlLogUrl", url);
        log.info("model import sql log: " + url);
    }

    /** Keeps the import's tips, one a line, as the file "name.txt"; its url, or "" when there are none. */
    public static String logTipInfoToFile(DataModelImportResult result, String logFileName, IFormView view) {
        if (result == null || result.getTipInfos() == null || result.getTipInfos().isEmpty()) {
            return "";
        }
        StringBuilder text = new StringBuilder();
        for (Object tip : result.getTipInfos()) {
            text.append(tip).append('\n');
        }
        return saveFile(logFileName + ".txt", text.toString());
    }

    private static String saveFile(String name, String text) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache()
                .saveAsUrl(name, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), DOWNLOAD_TIMEOUT);
    }
}
