/*
 * Answers questions about a model's metric dimension. It gives the numbers of the aggregating
 * metrics, taken from the model cache, and the metric records, queried by number from the metric
 * member table. It also converts both ways between a decimal count and a grouped number format.
 */
package kd.epm.eb.common.utils;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.eb.common.cache.ModelCacheContext;
import kd.epm.eb.common.cache.impl.Dimension;
import kd.epm.eb.common.cache.impl.Member;
import kd.epm.eb.common.enums.SysDimensionEnum;
import kd.epm.eb.common.enums.dimensionEnums.MetricDataTypeEnum;

/** Metrics: which aggregate, their records, and their number formats ("#,##0.00" has 2 decimals). */
public class MetricUtils {

    /** The numbers of the model's metrics that aggregate. */
    public static Set<String> getMetricNumberHasAgg(Long modelId) {
        Set<String> numbers = new LinkedHashSet<>();
        Dimension metric = ModelCacheContext.getOrCreate(modelId).getDimension(SysDimensionEnum.Metric.getNumber());
        // A model whose cache has no metric dimension gives an empty set, not null.
        if (metric != null) {
            for (Member m : metric.getAllMembers()) {
                if (m.hasAgg()) {
                    numbers.add(m.getNumber());
                }
            }
        }
        return numbers;
    }

    public static DynamicObjectCollection getMetricsByNumber(Long modelId, Collection<String> numbers) {
        // Only the metrics of this model whose number is in the collection are returned, with
        // their data type, decimals, unit and aggregate flag.
        return QueryServiceHelper.query(SysDimensionEnum.Metric.getMemberTreemodel(),
                "id,number,name,datatype,decimalnum,unit,isagg",
                new QFilter[]{new QFilter("model", "=", modelId), new QFilter("number", "in", numbers)});
    }

    /** Whether metrics of the data type hold numbers. */
    public static boolean isNumeric(String dataType) {
        return MetricDataTypeEnum.isNumber(dataType);
    }

    /** The number format with the decimals, e.g. 2 gives "#,##0.00". */
    public static String decimal2FormatStr(Integer decimals) {
        StringBuilder format = new StringBuilder("#,##0");
        // Null, zero or a negative count gives "#,##0" with no dot; 3 gives "#,##0.000".
        int count = decimals == null ? 0 : decimals;
        if (count > 0) {
            format.append('.');
            for (int i = 0; i < count; i++) {
                format.append('0');
            }
        }
        return format.toString();
    }

    /** The count of decimals of a number format. */
    public static Integer formatStr2Decimal(String format) {
        // Null, or a format without a dot, has 0 decimals.
        if (format == null) {
            return 0;
        }
        int dot = format.indexOf('.');
        if (dot < 0) {
            return 0;
        }
        int count = 0;
        // Both 0 and # after the first dot count, and any other character ends the count: "0.0#"
        // gives 2, and "#,##0.00%" gives 2.
        for (int i = dot + 1; i < format.length() && (format.charAt(i) == '0' || format.charAt(i) == '#'); i++) {
            count++;
        }
        return count;
    }
}
