/*
 * Holds prefix, suffix and format strings for the dimension named by dimNumber. Only prefix and
 * suffix have setters, so dimNumber and format are fixed at construction.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportTotalTitleFormatDto {
    private String dimNumber;
    private String suffix;
    private String prefix;
    private String format;

    /**
     * Leaves all four strings null.
     */
    public FixReportTotalTitleFormatDto() {
    }

    /**
     * The arguments give prefix before suffix, while the fields declare suffix first.
     */
    public FixReportTotalTitleFormatDto(String dimNumber, String prefix, String suffix, String format) {
        this.dimNumber = dimNumber;
        this.prefix = prefix;
        this.suffix = suffix;
        this.format = format;
    }

    public String getDimNumber() {
        return dimNumber;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getPrefix() {
        return prefix;
    }

    public String getFormat() {
        return format;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }
}
