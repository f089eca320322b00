package kd.epm.eb.business.executeanalyse;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.form.IFormView;
import kd.epm.eb.common.model.Dimension;

/**
 * Helpers of the budget execution analysis pages and their export.
 */
public class ExecuteAnalyseUtil {
    private static final ExecuteAnalyseUtil INSTANCE = new ExecuteAnalyseUtil();

    public static ExecuteAnalyseUtil getInstance() {
        return INSTANCE;
    }

    private static Long idParam(IFormView view, String key) {
        Object value = view.getFormShowParameter().getCustomParam(key);
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
    }

    /** The model the page was opened for (custom parameter modelId); 0 when none. */
    public Long getModelId(IFormView view) {
        return idParam(view, "modelId");
    }

    /** The business model the page was opened for (custom parameter bizModelId); 0 when none. */
    public Long getBizModelId(IFormView view) {
        return idParam(view, "bizModelId");
    }

    /** The data set the page was opened for (custom parameter datasetId); 0 when none. */
    public Long getDatasetId(IFormView view) {
        return idParam(view, "datasetId");
    }

    /** Removes the temporary files a streamed workbook wrote. */
    public void deleteSXSSFTempFiles(SXSSFWorkbook workbook) {
        if (workbook != null) {
            workbook.dispose();
        }
    }

    /** The dimension with the id among the dimensions; null when none. */
    public Dimension getDimension(List<Dimension> dimensions, Long id) {
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getId(), id)) {
                return dimension;
            }
        }
        return null;
    }

    /** The dimension with the number among the dimensions; null when none. */
    public Dimension getDimension(List<Dimension> dimensions, String number) {
        for (Dimension dimension : dimensions) {
            if (Objects.equals(dimension.getNumber(), number)) {
                return dimension;
            }
        }
        return null;
    }

    /** The dimensions with the number among the dimensions. */
    public List<Dimension> getDimensions(List<Dimension> dimensions, String number) {
        List<Dimension> result = new ArrayList<>(1);
        if (dimensions != null) {
            for (Dimension dimension : dimensions) {
                if (Objects.equals(dimension.getNumber(), number)) {
                    result.add(dimension);
                }
            }
        }
        return result;
    }
}
