/*
 * Queries the period variables of one model through the ORM builder and returns each matching row
 * as an EbPeriodvariable.
 */
package kd.epm.eb.common.helper.rule;

import java.util.List;

import kd.epm.eb.common.orm.EbPeriodvariable;
import kd.epm.eb.common.utils.base.OrmBuilder;

/** Rule helpers. */
public class RuleHelper {

    /** The period variables of a model (t_eb_periodvariable). */
    public static List<EbPeriodvariable> getEbPeriodvariableList(Long modelId) {
        // Only the six listed columns are read, and the equality filter on fmodelid keeps out
        // every other model's variables.
        return OrmBuilder.clazz(EbPeriodvariable.class)
                .field("fid", "fnumber", "fname", "fgrouptype", "fdimensionid", "foffset")
                .whereEqual("fmodelid", modelId)
                .toRowList();
    }
}
