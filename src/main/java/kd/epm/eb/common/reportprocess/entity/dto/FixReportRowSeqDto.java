/*
 * Mutable holder of a row sequence setting: a column index, a start number, prefix and suffix
 * strings, and a Boolean flag for total rows. Every field is boxed or a String, so each starts
 * null until set.
 */
package kd.epm.eb.common.reportprocess.entity.dto;

public class FixReportRowSeqDto {
    private Integer seqcol;
    private Integer seqstart;
    private String seqPrefix;
    private String seqSuffix;
    private Boolean totalRowNeedSeq;

    public Integer getSeqcol() {
        return seqcol;
    }

    public void setSeqcol(Integer seqcol) {
        this.seqcol = seqcol;
    }

    public Integer getSeqstart() {
        return seqstart;
    }

    public void setSeqstart(Integer seqstart) {
        this.seqstart = seqstart;
    }

    public String getSeqPrefix() {
        return seqPrefix;
    }

    public String getSeqSuffix() {
        return seqSuffix;
    }

    /**
     * Returns the boxed Boolean, so a caller using it in a condition must handle null first, or
     * unboxing throws a NullPointerException.
     */
    public Boolean isTotalRowNeedSeq() {
        return totalRowNeedSeq;
    }

    public void setTotalRowNeedSeq(Boolean totalRowNeedSeq) {
        this.totalRowNeedSeq = totalRowNeedSeq;
    }

    public void setSeqSuffix(String seqSuffix) {
        this.seqSuffix = seqSuffix;
    }

    public void setSeqPrefix(String seqPrefix) {
        this.seqPrefix = seqPrefix;
    }
}
