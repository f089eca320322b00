/*
 * Holds a single boxed Long, targetbizidLong, which can only be read through its getter.
 */
package kd.epm.eb.common.orm.erp;

public class EbErpMappingrelation {
    private Long targetbizidLong;

    public Long getTargetbizidLong() {
        return targetbizidLong;
    }
}
