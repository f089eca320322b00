package kd.epm.eb.business.erp.dto.receive;

/**
 * The mapping of a received record to the record it becomes in the receiving model.
 */
public class ErpMappingRelationInsertPojo {

    private Long targetbizidLong;
    private String targetbiznumberString;

    public Long getTargetbizidLong() {
        return targetbizidLong;
    }

    public void setTargetbizidLong(Long targetbizidLong) {
        this.targetbizidLong = targetbizidLong;
    }

    public String getTargetbiznumberString() {
        return targetbiznumberString;
    }

    public void setTargetbiznumberString(String targetbiznumberString) {
        this.targetbiznumberString = targetbiznumberString;
    }
}
